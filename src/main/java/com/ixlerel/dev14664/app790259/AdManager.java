package com.ixlerel.dev14664.app790259;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad container empty.
 */
final class AdManager {
    /**
     * Only static members; no instance is ever made.
     */
    private AdManager() {
    }

    /** Would fill contentAdLayout (may be null) with an ad; the stand-in loads none. */
    static void loadContentAd(final Activity activity, final LinearLayout contentAdLayout) {
    }

    /** Would let the next load fetch a new ad; the stand-in keeps none. */
    static void reset() {
    }
}
