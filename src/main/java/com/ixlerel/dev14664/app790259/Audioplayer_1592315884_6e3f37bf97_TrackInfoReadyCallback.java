/*
 * Handles the metadata result for one list item. It removes dialog 3, fills the parent's track
 * info fields from the item and from the returned TrackInfo when there is one, clears the pending
 * item and metadata task, and shows dialog 2. Title and description always come from the list
 * item, never from the result.
 */
package com.ixlerel.dev14664.app790259;

/*package-local*/final class Audioplayer_1592315884_6e3f37bf97_TrackInfoReadyCallback implements MetadataCallback {
    Audioplayer_1592315884_6e3f37bf97_TrackInfoReadyCallback(Audioplayer_1592315884_6e3f37bf97 parent, AudioItem listItem) {
        this.parent = parent;
        this.listItem = listItem;
    }

    final Audioplayer_1592315884_6e3f37bf97 parent;
    final AudioItem listItem;

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        this.parent.removeDialog(3);
        this.parent.pendingTrackItem = null;
        this.parent.trackInfoTitle = this.listItem.title;
        // With no metadata, artist, album and year are cleared so values from an earlier item are
        // not shown.
        if (result != null) {
            this.parent.trackInfoArtist = result.artist;
            this.parent.trackInfoAlbum = result.album;
            this.parent.trackInfoYear = result.year;
        } else {
            this.parent.trackInfoArtist = "";
            this.parent.trackInfoAlbum = "";
            this.parent.trackInfoYear = "";
        }
        // On this path the shoutcast field is always blanked, whether or not a result arrived.
        this.parent.trackInfoShoutcast = "";
        this.parent.trackInfoDescription = this.listItem.description;
        this.parent.trackInfoScrollY = 0;
        this.parent.showingTrackInfo = true;
        // The metadata task is cleared only after every field is filled, just before the dialog is
        // shown.
        this.parent.metadataTask = null;
        this.parent.showDialog(2);
    }
}
