package com.ixlerel.dev14664.app790259;

/**
 * Shows only the item's own title and description, with every fetched field blank.
 */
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
         Audioplayer_1592315156_d985d37f43.dismissTrackInfo(this.parent);
         Audioplayer_1592315156_d985d37f43.showAudioControls(this.parent);
         this.parent.trackInfoTitle = this.itemPrepared.title;
         this.parent.trackInfoArtist = "";
         this.parent.trackInfoAlbum = "";
         this.parent.trackInfoYear = "";
         this.parent.trackInfoShoutcast = "";
         this.parent.trackInfoDescription = this.itemPrepared.description;
         // Runs after all fields are set so the dialog shows this item, not the previous one.
         Audioplayer_1592315156_d985d37f43.initTrackInfoDialog(this.parent);
         this.parent.showingTrackInfo = true;
         this.parent.showDialog(2);
    }
}
