package com.ixlerel.dev14664.app790259;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audioplayer_1592315677_a6800aae92$18 implements Runnable
{
	final Audioplayer_1592315677_a6800aae92 owner;
	final AudioItem item;

	Audioplayer_1592315677_a6800aae92$18(Audioplayer_1592315677_a6800aae92 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, unlike the metadata callback,
		// which prepares it afterwards.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
