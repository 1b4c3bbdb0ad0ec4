/*
 * Receives the page load result for one audio item and hands it to the activity's showTrackInfo;
 * on error it only records the failing uri in lastBadHtml.
 */
package com.ixlerel.dev14664.app790259;

final class Audioplayer_1592315414_e7cf0b7def_TrackInfoDownloadCallback implements PageLoader.DialogCallback {
    final Audioplayer_1592315414_e7cf0b7def outer;
    final AudioItem item;

    Audioplayer_1592315414_e7cf0b7def_TrackInfoDownloadCallback(Audioplayer_1592315414_e7cf0b7def activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The item captured at construction is passed along, so the display matches the item that
        // was requested.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the stream uri; other error codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = uri;
        }
    }
}
