package com.ixlerel.dev14664.app790259;

import android.os.Environment;

public final class Utils {
    private Utils() {
    }

    /**
     * True when the shared storage holding the download cache is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        // Storage mounted read-only counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
