package com.ixlerel.dev14664.app790259;

/**
 * A running cache load, save or download, polled for cancellation by the worker doing it.
 */
public interface CacheTask {
    /**
     * May be called from a thread other than the worker's, as onStartCommand does on the main
     * thread.
     */
    void cancel();

    boolean isCancelled();
}
