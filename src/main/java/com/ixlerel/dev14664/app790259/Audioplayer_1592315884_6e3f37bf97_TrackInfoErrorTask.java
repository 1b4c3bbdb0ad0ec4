/*
 * Ends a failed track info request by removing dialog 3 from the parent and showing a long toast
 * with the unable_to_get_track_info string. It must run on a thread with a Looper, normally the UI
 * thread, because Toast needs one.
 */
package com.ixlerel.dev14664.app790259;

import android.widget.Toast;

/*package-local*/final class Audioplayer_1592315884_6e3f37bf97_TrackInfoErrorTask implements Runnable {
    Audioplayer_1592315884_6e3f37bf97_TrackInfoErrorTask(Audioplayer_1592315884_6e3f37bf97 parent) {
        this.parent = parent;
    }

    final Audioplayer_1592315884_6e3f37bf97 parent;

    @Override
    public final void run() {
        this.parent.removeDialog(3);
        Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
