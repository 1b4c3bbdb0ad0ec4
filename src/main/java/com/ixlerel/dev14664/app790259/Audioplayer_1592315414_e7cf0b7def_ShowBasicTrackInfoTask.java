package com.ixlerel.dev14664.app790259;

/**
 * Fallback runnable that opens dialog 2 from the item alone, without any metadata lookup result.
 */
final class Audioplayer_1592315414_e7cf0b7def_ShowBasicTrackInfoTask
    implements Runnable
{
    final Audioplayer_1592315414_e7cf0b7def outer;
    final AudioItem item;

    Audioplayer_1592315414_e7cf0b7def_ShowBasicTrackInfoTask(Audioplayer_1592315414_e7cf0b7def activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Like the metadata callback, but the artist, album and year are always blank, and
        // the pending task is cleared before the fields are set.
        outer.removeDialog(3);
        outer.pendingItem = null;
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Each opening starts the scroll offset at zero, not where the previous track left it.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
