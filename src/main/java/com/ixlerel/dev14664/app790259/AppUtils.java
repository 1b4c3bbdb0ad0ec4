package com.ixlerel.dev14664.app790259;

import android.content.Context;

/**
 * What the share text names when there is no track to name ("Listening to %s").
 */
final class AppUtils {
    private AppUtils() {
    }

    /** The string resource of the app's label. */
    static int getListeningSourceId(final Context context) {
        // labelRes is 0 when the label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getListeningSourceName(final Context context, final int id) {
        return context.getString(id);
    }
}
