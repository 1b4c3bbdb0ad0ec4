package com.ixlerel.dev14664.app790259;

/**
 * Told of every state change of a cache entry.
 */
public interface CacheStatusCallback {
    /**
     * Called once per change, with the state the entry moved to.
     */
    void onStatusChanged(String what, CacheItem.CacheState status);
}
