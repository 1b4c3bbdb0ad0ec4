package com.ixlerel.dev14664.app790259;

/**
 * A CacheTask cancelled from another thread.
 */
public class CacheCallback implements CacheTask {
    /**
     * Volatile, so a cancel made on one thread is seen by isCancelled on another.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
