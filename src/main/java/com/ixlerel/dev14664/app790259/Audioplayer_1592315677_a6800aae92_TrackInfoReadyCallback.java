/*
 * Metadata callback that fills the owner's track info fields from the item and from the TrackInfo
 * when present, then resets the scroll position and flags and shows dialog 2.
 */
package com.ixlerel.dev14664.app790259;

final class Audioplayer_1592315677_a6800aae92_TrackInfoReadyCallback implements MetadataCallback
{
	final Audioplayer_1592315677_a6800aae92 owner;
	final AudioItem item;
	
	Audioplayer_1592315677_a6800aae92_TrackInfoReadyCallback(Audioplayer_1592315677_a6800aae92 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// metadataTask is cleared only after all fields are filled, just before the dialog opens.
		owner.metadataTask = null;
		owner.showDialog(2);
    }
}
