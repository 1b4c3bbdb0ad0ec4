package com.ixlerel.dev14664.app790259;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audioplayer_1592315677_a6800aae92_ShowBasicTrackInfoTask implements Runnable
{
	final Audioplayer_1592315677_a6800aae92 owner;
	final AudioItem item;

	Audioplayer_1592315677_a6800aae92_ShowBasicTrackInfoTask(Audioplayer_1592315677_a6800aae92 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run()
	{
		// pendingItem is cleared before any field is written.
		owner.removeDialog(3);
		owner.pendingItem = null;
		// Here the task is cleared before the fields are filled, unlike the metadata callback,
		// which clears it afterwards.
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// Artist, album and year are blanked rather than left holding the previous track's values.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The scroll offset restarts at zero for every track shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
