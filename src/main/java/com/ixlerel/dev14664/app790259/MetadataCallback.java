package com.ixlerel.dev14664.app790259;

/**
 * What a track-info lookup reports to its screen. A screen overrides only the methods its lookup
 * calls; the others do nothing.
 */
interface MetadataCallback {
    /** A live stream's status. */
    default void onMetadataLoaded(final LoadResult result) {
    }

    /** The lookup failed; the message says why. */
    default void onMetadataError(final String message) {
    }

    /**
     * The tags of an asset or remote file ({@link AssetMetadataTask}, {@link RemoteMetadataTask}), or
     * null when the file could not be read. Called on the main thread.
     */
    default void onTrackInfo(final TrackInfo trackInfo) {
    }
}
