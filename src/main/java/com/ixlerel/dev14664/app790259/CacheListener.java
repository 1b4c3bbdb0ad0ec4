package com.ixlerel.dev14664.app790259;

/**
 * Marks a download cache, as AudioCacheService is one.
 */
public interface CacheListener {
}
