/*
 * Runs when metadata for one item is ready. It closes dialog 3, fills the player's track info
 * fields and opens dialog 2. Title and description come from the item, and artist, album and year
 * come from the metadata when there is any. The metadata task is cleared before the dialog is
 * shown.
 */
package com.ixlerel.dev14664.app790259;

final class TrackInfoReadyCallback implements MetadataCallback {
    final Audioplayer_1592315156_d985d37f43 parent;
    final AudioItem itemPrepared;

    TrackInfoReadyCallback(Audioplayer_1592315156_d985d37f43 player, AudioItem item) {
        parent = player;
        itemPrepared = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.parent.removeDialog(3);
        this.parent.pendingItem = null;
        this.parent.trackInfoTitle = this.itemPrepared.title;
        if (trackInfo != null) {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        } else {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }

        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = itemPrepared.description;
        parent.trackInfoScrollY = 0;
        parent.showingTrackInfo = true;
        parent.metadataTask = null;
        parent.showDialog(2);
    }
}
