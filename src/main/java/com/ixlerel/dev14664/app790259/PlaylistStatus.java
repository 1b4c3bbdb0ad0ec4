package com.ixlerel.dev14664.app790259;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences and sent as the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming or removing one breaks values already saved.
     */
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
