/*
 * Fills the owning activity's track-info fields from the track alone, with artist, album, year and
 * shoutcast set to empty strings; it clears the pending track and task, resets the scroll to the
 * top and swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev14664.app790259;

final class Audioplayer_1592316131_e356fb8596_ShowBasicTrackInfoTask implements Runnable {

    final com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596 owner;
    final AudioItem track;

    Audioplayer_1592316131_e356fb8596_ShowBasicTrackInfoTask(com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596 activity,AudioItem audioItem) {
        owner = activity;
    	track = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrack = null;
        owner.pendingTask = null;
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
