/*
 * Passes a loaded page result, together with its track, to the activity's showTrackInfo. On error
 * codes -3 or -1 it keeps the returned HTML in lastBadHtml, and any other error code is ignored.
 */
package com.ixlerel.dev14664.app790259;

final class Audioplayer_1592316131_e356fb8596_TrackInfoDownloadCallback implements PageLoader.DialogCallback {

    final com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596 owner;
    final AudioItem track;

    Audioplayer_1592316131_e356fb8596_TrackInfoDownloadCallback(com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596 activity, AudioItem audioItem) {
        owner = activity;
    	track = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
