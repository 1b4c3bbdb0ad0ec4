package com.ixlerel.dev14664.app790259;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track: execute(AssetFileDescriptor). The callback's onTrackInfo gets
 * them, or null when the asset cannot be read.
 */
final class AssetMetadataTask extends MetadataTask {
    private final MetadataCallback callback;

    AssetMetadataTask(final MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(final Object... params) {
        final AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can be a slice of a larger file, so the offset and length bound
            // the track.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        } finally {
            // The descriptor is closed on both paths. The retriever may be handed a descriptor
            // that is closed as soon as setDataSource returns.
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(final Object trackInfo) {
        callback.onTrackInfo((TrackInfo) trackInfo);
    }
}
