/*
 * Runnable holding only the activity; run reports a failed track info lookup and, unlike the
 * success paths, leaves pendingItem and pendingTask untouched.
 */
package com.ixlerel.dev14664.app790259;

import android.widget.Toast;

final class Audioplayer_1592315414_e7cf0b7def_TrackInfoErrorTask
    implements Runnable
{
    final Audioplayer_1592315414_e7cf0b7def outer;

    Audioplayer_1592315414_e7cf0b7def_TrackInfoErrorTask(Audioplayer_1592315414_e7cf0b7def activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes the waiting dialog and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
