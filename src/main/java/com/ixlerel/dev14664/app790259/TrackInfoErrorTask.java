package com.ixlerel.dev14664.app790259;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1592315156_d985d37f43 parent;

    TrackInfoErrorTask(Audioplayer_1592315156_d985d37f43 player) {
        parent = player;
    }

    @Override
    public final void run() {
        this.parent.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the message.
        Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
