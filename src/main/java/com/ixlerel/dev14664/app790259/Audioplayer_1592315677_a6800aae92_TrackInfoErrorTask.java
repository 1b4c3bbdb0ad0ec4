/*
 * Runnable that removes dialog 3 from the owner activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.ixlerel.dev14664.app790259;

import android.widget.Toast;

final class Audioplayer_1592315677_a6800aae92_TrackInfoErrorTask implements Runnable
{
    final Audioplayer_1592315677_a6800aae92 owner;

    Audioplayer_1592315677_a6800aae92_TrackInfoErrorTask(Audioplayer_1592315677_a6800aae92 owner)
    {
        this.owner = owner;
    }

	@Override
    public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
