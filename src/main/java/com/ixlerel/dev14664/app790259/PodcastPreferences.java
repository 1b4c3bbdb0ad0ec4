package com.ixlerel.dev14664.app790259;

import android.content.Context;

/**
 * Podcast playback settings. The app has no settings screen, so the defaults hold.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The context is not used, and every caller gets STREAM.
     */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
