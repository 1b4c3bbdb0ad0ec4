package com.ixlerel.dev14664.app790259;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file: execute(URL). The callback's onTrackInfo gets them, or null when
 * the file cannot be read.
 */
final class RemoteMetadataTask extends MetadataTask {
    private final MetadataCallback callback;

    RemoteMetadataTask(final MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(final Object... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any RuntimeException here, such as a failed connection or an unsupported source,
            // gives null tags. Only this failure path releases the retriever in this method.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(final Object trackInfo) {
        // null reaches the callback when the file could not be read.
        callback.onTrackInfo((TrackInfo) trackInfo);
    }
}
