package com.ixlerel.dev14664.app790259;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under FILENAME to that app-private file on a worker
 * thread. It is started as a foreground service, so each start goes foreground on the
 * "audio_cache" channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    private CacheTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the worker thread gets the intent, because a service started
        // in the foreground must call startForeground soon after it starts.
        final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        // Later starts reuse the same id, so they replace this notification.
        startForeground(R.id.audio_cache_saver_notification, notification);
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A save still running when the service is torn down stops and reports CANCELLED.
     */
    @Override
    public void onDestroy() {
        // Read into a local once, because the worker thread clears the field.
        final CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
        // Null when no map is registered under this name, and the result then stays ERROR.
        final AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (audioCacheMap != null) {
            final CacheTask task = new CacheCallback();
            cacheTask = task;
            try {
                audioCacheMap.save(this, fileName, task);
                // A cancelled save never opens the file, so the file keeps its last saved
                // contents.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException ex) {
                // An I/O failure leaves the result as ERROR.
                ex.printStackTrace();
            }
            cacheTask = null;
        }
        final Intent broadcastIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
