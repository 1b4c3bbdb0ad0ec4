package com.ixlerel.dev14664.app790259;

import java.util.Locale;

/**
 * Formats a playback time for the time views: milliseconds as minutes and two-digit seconds,
 * e.g. 83000 gives "1:23".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(final long millis) {
        // Partial seconds are dropped and there is no hour field. For example, 3723000 gives
        // "62:03".
        final long seconds = millis / 1000L;
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
