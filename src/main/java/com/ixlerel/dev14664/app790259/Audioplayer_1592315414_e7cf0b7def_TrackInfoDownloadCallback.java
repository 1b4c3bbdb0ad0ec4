package com.ixlerel.dev14664.app790259;

final class Audioplayer_1592315414_e7cf0b7def_TrackInfoDownloadCallback implements PageLoader.DialogCallback {
    final Audioplayer_1592315414_e7cf0b7def outer;
    final AudioItem item;

    Audioplayer_1592315414_e7cf0b7def_TrackInfoDownloadCallback(Audioplayer_1592315414_e7cf0b7def activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        // Hands the loaded result back to the activity together with the item it was requested
        // for.
        outer.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the returned text; other error codes are ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
