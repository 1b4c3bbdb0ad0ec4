/*
 * Fills the parent's track info fields for one list item using only that item's title and
 * description, and blanks the artist, album, year and shoutcast text. It clears the parent's
 * pending item and metadata task references, removes dialog 3, marks the info as showing and then
 * shows dialog 2.
 */
package com.ixlerel.dev14664.app790259;

/*package-local*/final class Audioplayer_1592315884_6e3f37bf97_ShowBasicTrackInfoTask implements Runnable {
    Audioplayer_1592315884_6e3f37bf97_ShowBasicTrackInfoTask(Audioplayer_1592315884_6e3f37bf97 parent, AudioItem listItem) {
        this.parent = parent;
        this.listItem = listItem;
    }

    final Audioplayer_1592315884_6e3f37bf97 parent;
    final AudioItem listItem;

    @Override
    public final void run() {
        this.parent.removeDialog(3);
        this.parent.pendingTrackItem = null;
        // Unlike the TrackInfo listener, this clears the task before the fields are set rather
        // than after.
        this.parent.metadataTask = null;
        this.parent.trackInfoTitle = this.listItem.title;
        this.parent.trackInfoArtist = "";
        this.parent.trackInfoAlbum = "";
        this.parent.trackInfoYear = "";
        this.parent.trackInfoShoutcast = "";
        this.parent.trackInfoDescription = this.listItem.description;
        this.parent.trackInfoScrollY = 0;
        this.parent.showingTrackInfo = true;
        // Every field is set before showDialog, so the dialog reads this item's values.
        this.parent.showDialog(2);
    }
}
