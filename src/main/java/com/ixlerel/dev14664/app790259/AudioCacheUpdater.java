/*
 * Marks one audio cache entry as downloaded in a cache map stored in a file, then reports the
 * outcome to this app through local broadcasts. onCreate creates a quiet notification channel on
 * Android O and later. onStartCommand runs on the main thread: on those versions it puts the
 * service in the foreground with a "saving" notification, and it handles a cancel request at once.
 * onHandleIntent runs queued requests one at a time on a worker thread, loading the map, updating
 * the key and saving it, and sends SAVED, CANCELLED or ERROR with the request's extras. The
 * cacheTask field is shared between both threads so that a cancel or onDestroy can stop a load or
 * save that is running.
 */
package com.ixlerel.dev14664.app790259;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The channel is created and the notification is built with this same id, so the two must
     * match.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Holds the load or save that is running. The worker thread sets and clears it, and
     * onStartCommand and onDestroy cancel it from the main thread.
     */
    private CacheTask cacheTask;
    /**
     * Records whether startForeground was called, so the foreground state is left only once,
     * whether by a cancel, the end of a request or onDestroy.
     */
    private boolean isForeground;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so only receivers inside this app's process
        // get the results.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions get no channel and no
        // foreground notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, secret on the lock screen and no badge, lights or vibration keep the
            // "saving" notice quiet.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            nm.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running on the worker so that it can stop after the service
        // is destroyed.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each start goes into the foreground before super.onStartCommand queues the intent
            // for the worker.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false);
                Notification notification = builder.build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // Cancel is handled here because the worker would only see this intent after the
            // request it is busy with has finished.
            if (action != null && action.equals("com.ixlerel.dev14664.app790259.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The request's extras are copied so that receivers can tell which request was cancelled.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev14664.app790259.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev14664.app790259.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other broadcasts, this one copies extras only when the request has them.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each failure or cancel jump straight to the foreground cleanup at the
        // end.
        handleRequest:
        if (intent != null) {
            final String action = intent.getAction();
            // This needs non-empty filename, key and path extras. If any of them is missing or
            // empty, ERROR is sent and nothing is loaded.
            if ("com.ixlerel.dev14664.app790259.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.AUDIO_CACHE_FILENAME");
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // The task is stored in the field before load starts so that a cancel
                            // arriving meanwhile can reach it.
                            cacheTask = new CacheCallback();
                            // onDestroy on the main thread may null the field while this worker
                            // runs, so the task is checked through a local reference.
                            final CacheTask loadTask = cacheTask;
                            try {
                                audioCacheMap.load(this, filename, loadTask);
                                // A cancelled load sends CANCELLED and skips the save, so the file
                                // is not rewritten.
                                if (loadTask.isCancelled()) {
                                    sendCancelled(intent);
                                    cacheTask = null;
                                    break handleRequest;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException ex) {
                                // a missing cache file is not an error
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                sendError(intent);
                                cacheTask = null;
                                break handleRequest;
                            }
                            // This is reached after a successful load or when the file is missing;
                            // in the latter case the entry goes into the map as load left it.
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setDownloaded(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (filename != null && filename.length() > 0) {
                                cacheTask = new CacheCallback();
                                final CacheTask saveTask = cacheTask;
                                try {
                                    // The save gets a new task of its own, so a cancel during the
                                    // save is seen separately from one during the load.
                                    audioCacheMap.save(this, filename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelled(intent);
                                        break handleRequest;
                                    }
                                    cacheTask = null;

                                    // notify
                                    Intent broadcastIntent = new Intent();
                                    // SAVED is sent only after the save completed without being
                                    // cancelled, and it carries the request's extras.
                                    broadcastIntent.setAction("com.ixlerel.dev14664.app790259.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    localBroadcastManager.sendBroadcast(broadcastIntent);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    sendError(intent);
                                }
                            } else {
                                sendError(intent);
                            }
                        } else {
                            sendError(intent);
                        }
                    } else {
                        sendError(intent);
                    }
                } else {
                    sendError(intent);
                }
            } else if ("com.ixlerel.dev14664.app790259.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Runs after every path, including each break, so the notification is removed when the
        // request ends. The next start puts the service back in the foreground.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }
}
