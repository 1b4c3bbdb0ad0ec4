/*
 * Receives the page load outcome for one list item. A loaded result is passed with the item to the
 * parent's showTrackInfo. An error only records its message in lastBadHtml, and only for response
 * codes -3 and -1; other codes are ignored.
 */
package com.ixlerel.dev14664.app790259;

/*package-local*/final class Audioplayer_1592315884_6e3f37bf97_TrackInfoDownloadCallback implements PageLoader.DialogCallback {
    Audioplayer_1592315884_6e3f37bf97_TrackInfoDownloadCallback(Audioplayer_1592315884_6e3f37bf97 parent, AudioItem listItem) {
        this.parent = parent;
        this.listItem = listItem;
    }

    final Audioplayer_1592315884_6e3f37bf97 parent;
    final AudioItem listItem;

    @Override
    public final void onError(final String resultMsg, final int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.parent.lastBadHtml = resultMsg;
        }
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        this.parent.showTrackInfo(this.listItem, result);
    }
}
