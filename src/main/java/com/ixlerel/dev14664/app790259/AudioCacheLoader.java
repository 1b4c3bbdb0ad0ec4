package com.ixlerel.dev14664.app790259;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app-private index file FILENAME into a new map on a worker thread and registers it
 * with AudioCacheService under that name before reporting LOADED. The broadcasts echo the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private CacheTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load still running when the service is torn down stops and reports CANCELLED.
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
        // Without an intent there is no file name, so nothing is loaded or reported.
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
        final AudioCacheMap audioCacheMap = new AudioCacheMap();
        final CacheTask task = new CacheCallback();
        // Kept in a field so onDestroy, on the main thread, can cancel the load.
        cacheTask = task;
        String result;
        try {
            audioCacheMap.load(this, fileName, task);
            // A cancelled load leaves a partial map, so it is never registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                // Registered before the broadcast, so a receiver of LOADED can fetch the map by
                // name.
                AudioCacheService.registerCacheMap(fileName, audioCacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        cacheTask = null;
        // The result becomes the action's last part, e.g.
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        final Intent broadcastIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the extras lets a receiver tell which file, and which MERGE_AND_DELETE, the
        // result belongs to.
        broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
