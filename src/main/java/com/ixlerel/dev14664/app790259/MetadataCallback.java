package com.ixlerel.dev14664.app790259;

/**
 * What a tag lookup ({@link AssetMetadataTask}, {@link RemoteMetadataTask}) reports to its screen.
 */
interface MetadataCallback {
    /** The file's tags, or null when the file could not be read. Called on the main thread. */
    void onTrackInfo(TrackInfo trackInfo);
}
