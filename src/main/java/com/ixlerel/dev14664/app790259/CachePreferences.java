package com.ixlerel.dev14664.app790259;

/**
 * Download cache settings. The app has no settings screen, so the defaults hold: downloaded files
 * are used, and entries left queued are queued again.
 */
final class CachePreferences {
    private CachePreferences() {
    }

    /**
     * Both methods return constants, so branches on false are never taken.
     */
    static boolean isCachingEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
