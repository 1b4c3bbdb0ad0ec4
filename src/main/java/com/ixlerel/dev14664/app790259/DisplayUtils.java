package com.ixlerel.dev14664.app790259;

import android.content.Context;

/**
 * Screen measures for the column grid.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * This comes from resources, so the value can differ with the screen configuration.
     */
    public static boolean isColumnLayoutEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.column_layout_enabled);
    }

    public static int getScreenWidth(final Context context) {
        // This is the current width in pixels, so it changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
