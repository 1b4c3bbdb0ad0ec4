package com.ixlerel.dev14664.app790259;

final class TrackInfoDownloadCallback implements PageLoader.DialogCallback {
    final Audioplayer_1592315156_d985d37f43 parent;
    final AudioItem itemPrepared;

    TrackInfoDownloadCallback(Audioplayer_1592315156_d985d37f43 player, AudioItem item) {
        parent = player;
        itemPrepared = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.parent.showTrackInfo(this.itemPrepared, result);
    }

    @Override
    public final void onError(String htmlPage, int resultCode) {
        // Keeps the stream URI only for result codes -3 (no status page) and -1 (no connection), so
        // the player does not look the stream up again.
        if (resultCode == -3 || resultCode == -1) {
            parent.lastBadHtml = htmlPage;
        }
    }
}
