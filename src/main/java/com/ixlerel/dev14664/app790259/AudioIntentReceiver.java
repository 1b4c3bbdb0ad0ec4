/*
 * Broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.ixlerel.dev14664.app790259;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
