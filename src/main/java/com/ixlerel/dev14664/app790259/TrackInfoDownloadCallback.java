package com.ixlerel.dev14664.app790259;

final class TrackInfoDownloadCallback implements AudioPlayerTest.MetadataCallback {
    final Audioplayer_1592315156_d985d37f43 parent;
    final AudioItem itemPrepared;

    TrackInfoDownloadCallback(Audioplayer_1592315156_d985d37f43 player, AudioItem item) {
        parent = player;
        itemPrepared = item;
    }

    @Override
    public final void onDownloadResult(LoadResult result) {
        Audioplayer_1592315156_d985d37f43.showTrackInfo(this.parent, this.itemPrepared, result);
    }

    @Override
    public final void onStatusChanged(String htmlPage, int resultCode) {
        // Keeps the HTML page only for result codes -3 and -1, for later use by the player.
        if (resultCode == 0 - 3 || resultCode == 0 - 1) {
            parent.lastBadHtml = htmlPage;
        }
    }
}
