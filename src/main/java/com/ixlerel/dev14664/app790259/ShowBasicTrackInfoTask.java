/*
 * Opens the track info dialog for one item using only the item's own title and description. It
 * closes dialog 3 and clears the player's pending item and metadata task, then sets
 * showingTrackInfo before showing dialog 2.
 */
package com.ixlerel.dev14664.app790259;

final class ShowBasicTrackInfoTask implements Runnable {
    final Audioplayer_1592315156_d985d37f43 parent;
    final AudioItem itemPrepared;

    ShowBasicTrackInfoTask(Audioplayer_1592315156_d985d37f43 player, AudioItem item) {
        parent = player;
        itemPrepared = item;
    }

    @Override
    public final void run() {
         this.parent.removeDialog(3);
         this.parent.pendingItem = null;
         this.parent.metadataTask = null;
         this.parent.trackInfoTitle = this.itemPrepared.title;
         // Artist, album, year and shoutcast are blanked so that values from an earlier item do
         // not show.
         this.parent.trackInfoArtist = "";
         this.parent.trackInfoAlbum = "";
         this.parent.trackInfoYear = "";
         this.parent.trackInfoShoutcast = "";
         this.parent.trackInfoDescription = this.itemPrepared.description;
         // The dialog shows this item from its top.
         this.parent.trackInfoScrollY = 0;
         this.parent.showingTrackInfo = true;
         this.parent.showDialog(2);
    }
}
