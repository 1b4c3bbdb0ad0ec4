/*
 * Takes the metadata result for one track, writes the title, artist, album, year and description
 * into the owning activity, clears the pending track and task, resets the scroll and swaps dialog
 * 3 for dialog 2.
 */
package com.ixlerel.dev14664.app790259;

final class Audioplayer_1592316131_e356fb8596_TrackInfoReadyCallback implements MetadataCallback {

    final com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596 owner;
    final AudioItem track;

    Audioplayer_1592316131_e356fb8596_TrackInfoReadyCallback(com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596 activity, AudioItem audioItem) {
        owner = activity;
    	track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        owner.removeDialog(3);
        owner.pendingTrack = null;
        owner.trackInfoTitle = track.title;

        // A null result is accepted: artist, album and year become empty strings, so values from
        // an earlier track are not left behind.
        if (t != null) {
            owner.trackInfoArtist = t.artist;
            owner.trackInfoAlbum = t.album;
            owner.trackInfoYear = t.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTask = null;
        owner.showDialog(2);
    }
}
