/*
 * Closes dialog 3 on the owning activity and shows a long toast with the unable_to_get_track_info
 * string; the only state it holds is the activity.
 */
package com.ixlerel.dev14664.app790259;

import android.widget.Toast;

final class Audioplayer_1592316131_e356fb8596_TrackInfoErrorTask implements Runnable {

    final com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596 owner;

    Audioplayer_1592316131_e356fb8596_TrackInfoErrorTask(com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
