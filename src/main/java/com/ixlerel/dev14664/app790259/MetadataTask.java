package com.ixlerel.dev14664.app790259;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup, held by a screen while its "getting track info" dialog is up and cancelled
 * with it. The parameter is a URL or an AssetFileDescriptor, by task. Results reach the callback on
 * the main thread, and never after a cancel.
 */
abstract class MetadataTask extends AsyncTask<Object, Void, Object> {

    /**
     * The artist, album and year tags of the retriever's data source, which the caller has set; the
     * retriever is released.
     */
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        try {
            // extractMetadata returns null for a missing tag, so any field of the TrackInfo may be
            // null.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            release(retriever);
        }
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            // The IOException is only logged, so readTags' finally never replaces the result or
            // the exception already under way.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
