/*
 * Metadata callback that fills the activity's track info fields for one item and opens dialog 2 in
 * place of dialog 3. The title and description always come from the item; the artist, album and
 * year come from the metadata, or are blank when it is null.
 */
package com.ixlerel.dev14664.app790259;

final class Audioplayer_1592315414_e7cf0b7def_TrackInfoReadyCallback implements MetadataCallback {
    final Audioplayer_1592315414_e7cf0b7def outer;
    final AudioItem item;

    Audioplayer_1592315414_e7cf0b7def_TrackInfoReadyCallback(Audioplayer_1592315414_e7cf0b7def activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path, so a value from an earlier stream is not
        // shown.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending task is cleared only after all fields are set, just before the dialog opens.
        outer.pendingTask = null;
        outer.showDialog(2);
    }
}
