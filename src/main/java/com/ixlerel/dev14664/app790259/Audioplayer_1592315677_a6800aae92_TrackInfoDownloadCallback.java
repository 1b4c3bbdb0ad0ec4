package com.ixlerel.dev14664.app790259;

/**
 * Download listener for the track-info lookup of one item.
 */
final class Audioplayer_1592315677_a6800aae92_TrackInfoDownloadCallback implements PageLoader.DialogCallback
{
	final Audioplayer_1592315677_a6800aae92 owner;
	final AudioItem item;
	
	Audioplayer_1592315677_a6800aae92_TrackInfoDownloadCallback(Audioplayer_1592315677_a6800aae92 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onLoaded(LoadResult data)
	{
		// The item fixed at construction goes back with the result, so the owner can tell which
		// item it belongs to.
		owner.showTrackInfo(item, data);
	}

	@Override
    public final void onError(String streamUri, int error)
	{
		// Only error codes -3 and -1 record the stream URI in lastBadHtml; other errors are ignored.
		if (error == -3 || error == -1)
		{
			owner.lastBadHtml = streamUri;
		}
	}
}
