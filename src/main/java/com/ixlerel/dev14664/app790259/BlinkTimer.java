package com.ixlerel.dev14664.app790259;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next tick is posted only after task returns normally, so a throwing task ends
            // the repetition.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /** Starting a running timer restarts its interval. */
    void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not immediately.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
