/*
 * Runs an audio download cache as an Android service: it keeps a map of cached items under a
 * current file name, saves and loads that map through separate saver and loader services, and
 * starts a downloader service for each requested URI. Work goes out as intents started from
 * onStartCommand or the public methods, and results come back as local broadcasts that the four
 * inner receivers registered in onCreate turn into state changes and AudioCache broadcasts of
 * their own. The fields currentFile, savingFile, loadingFile and pendingLoadFile track one save
 * and one load at a time, and hold a load back while the same name is being saved. A counter of
 * active downloads and a set of pending URIs keep the service in the foreground with one shared
 * progress notification, and when the counter drops to zero any unsaved change is saved. Maps are
 * also kept in a static registry by file name, so a registered map can outlive the instance that
 * filled it.
 */
package com.ixlerel.dev14664.app790259;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * In-process broadcast manager set in onCreate; it carries both the results from the helper
     * services and every AudioCache broadcast sent by this class.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name under which the map in cache is loaded and saved; empty until setCurrentCache or
     * switchCache picks one, and SAVE_CACHE or LOAD_CACHE fall back to it when no name is given.
     */
    private String currentFile = "";
    /**
     * Name of the save that was started and has not yet reported SAVED, CANCELLED or ERROR; empty
     * when idle. Only the latest name is held, and saver broadcasts for any other name are
     * ignored.
     */
    private String savingFile;
    /**
     * Name of the load in flight, empty when idle; startLoading ignores a second request for the
     * same name until a loader broadcast clears it.
     */
    private String loadingFile;
    /**
     * Name whose load was held back because a save of that same name was in flight; the saver
     * receiver starts it once that save ends in any way.
     */
    private String pendingLoadFile = "";
    /**
     * Time of the last reported status change or finished load; together with lastSaveTime it
     * decides whether the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Time of the last SAVED broadcast for the current file; 0 until then, so a fresh service with
     * no changes counts as saved.
     */
    private long lastSaveTime;
    /**
     * Number of download requests holding the service in the foreground; each decrement clamps it
     * at zero, and reaching zero saves pending changes and drops the notification.
     */
    private int activeDownloads;
    /**
     * URIs handed to the downloader and not yet finished; null rather than empty when no URI is
     * pending, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private CacheStatusCallback listener;
    /**
     * Static registry of maps keyed by cache file name, shared by all instances and created on
     * first registration; a name maps to at most one map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built lazily by getNotificationBuilder and reused, so the download notification and every
     * progress update share one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast with a formatted
     * message; it is attached to every map the service adopts and detached in onDestroy.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(final String from, final String pathName, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(from, pathName);
            } else {
                AudioCacheService.this.broadcastErrorMessage(from,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, pathName));
            }
        }
    };

    /**
     * The map in use; created at construction, replaced by switchCache or by a merge-only load,
     * and set to null in onDestroy, which is why every public accessor checks it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteCallback);

    /**
     * Capacity passed to every AudioCacheMap this service creates, so a fresh map made on create,
     * on a switch or on first use always gets 1024.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Listener attached to whichever map is current; each report stamps lastChangeTime, so
     * hasUnsavedChanges turns true, and is then rebroadcast as STATUS_CHANGE with the state name
     * and the item.
     */
    private CacheStatusCallback statusListener =
            new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(final String what, final CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            final AudioCacheService audioCacheService = AudioCacheService.this;
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.FILE", what);
            audioCacheService.broadcaster.sendBroadcast(intent);

            // The broadcast goes out first; the in-process listener, when one is set, hears the
            // same change after it.
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(what, status);
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets up the broadcaster and notification manager before anything else, because the receivers
     * and every later notification depend on both.
     */
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the id "audio_cache" must match the
        // one the builder uses in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            // Low importance with no lock-screen content, badge, lights or vibration keeps the
            // ongoing download notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map from an earlier instance is kept. A null map or the EMPTY sentinel is replaced
        // with a fresh map of the default capacity.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        // The listener is attached after the null check so that whichever map is kept or created
        // reports its changes through this instance.
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // sets the field back to null, so registrations never pile up on one instance.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev14664.app790259.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.FileDownloader.broadcast" +
                    ".DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.FileDownloader.broadcast" +
                    ".PROGRESS");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.FileDownloader.broadcast" +
                    ".CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.FileDownloader.broadcast" +
                    ".ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev14664.app790259.AudioCacheSaver" +
                            ".broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.AudioCacheSaver" +
                    ".broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.AudioCacheSaver" +
                    ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcaster.registerReceiver(saverReceiver, intentFilter);
            // Starting with an empty savingFile lets the first save of any name pass the same-name
            // check in startSaving.
            this.savingFile = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev14664.app790259.AudioCacheLoader" +
                            ".broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.AudioCacheLoader" +
                    ".broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.AudioCacheLoader" +
                    ".broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.AudioCacheLoader" +
                    ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcaster.registerReceiver(loaderReceiver, intentFilter);
            // Likewise an empty loadingFile lets the first load of any name through startLoading.
            this.loadingFile = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev14664.app790259.AudioCacheUpdater" +
                            ".broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.AudioCacheUpdater" +
                    ".broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.AudioCacheUpdater" +
                    ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the action; every path returns START_NOT_STICKY, so the system does not
     * restart the service with these commands after it is killed.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fileName;
        final String entry;

        final String action = intent.getAction();
        // START only brings the service up, which runs onCreate and registers the receivers.
        if (action.equals("com.ixlerel.dev14664.app790259.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.ixlerel.dev14664.app790259.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
            // An empty or missing name falls back to currentFile; if that is empty too, the name
            // stays empty and startSaving returns without doing anything.
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    fileName = this.currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // last save; for example lastSaveTime 2000 and lastChangeTime 1500 skip it.
            if (intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    requestSave(fileName);
                }
            } else {
                requestSave(fileName);
            }
        } else if (action.equals("com.ixlerel.dev14664.app790259.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    fileName = this.currentFile;
                }
            }
            // The same fallback to currentFile applies, and startLoading may still hold the load
            // back while that name is being saved.
            startLoading(fileName);
        } else if (!action.equals("com.ixlerel.dev14664.app790259.AudioCache.action.SET_ITEM")) {
            // The downloader options come straight from the command extras; AUTOPLAY_INTENT may be
            // absent, and enqueueDownload copies it on only when present.
            if (action.equals("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD")) {
                entry = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI");
                final boolean overwrite =
                        intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.OVERWRITE", false);
                final boolean autoPlay =
                        intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", false);
                final PendingIntent autoPlayIntent =
                        intent.getParcelableExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT");
                enqueueDownload(entry, overwrite, autoPlay, autoPlayIntent);
            } else {
                // DELETE removes the downloaded file of one URI; the boolean result of deleteCache
                // is not reported back to the sender.
                if (action.equals("com.ixlerel.dev14664.app790259.AudioCache.action.DELETE")) {
                    entry = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra" +
                            ".FROM_URI");
                    deleteCache(entry);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The count rises before startForeground, so every call here must be paired with exactly one
     * later decrement for the notification to go away.
     */
    private void startDownloadForeground(final Notification notification) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when downloads drain and on destroy; it writes to currentFile, so changes are saved
     * under whatever name is current at that moment.
     */
    private void flushCache() {
        if (hasUnsavedChanges()) {
            // lastSaveTime is only updated by the SAVED broadcast.
            startSaving(currentFile, cache);
        }
    }

    /**
     * Unlike flushCache this saves whether or not anything changed, still subject to the guards in
     * startSaving.
     */
    private void requestSave(final String fileName) {
        startSaving(fileName, this.cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still in flight, so
     * repeated requests for one name start only one saver.
     */
    private void startSaving(final String fileName, final AudioCacheMap currentCache) {
        if (fileName == null || fileName.length() <= 0 ||
                currentCache == null || fileName.equals(this.savingFile)) return;
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is put in the static registry first, where
        // getCacheMap can find it by that name.
        registerCacheMap(fileName, currentCache);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FILENAME",
                fileName);
        // Set before the service starts, so a load of this name asked for in the meantime is held
        // back in pendingLoadFile.
        this.savingFile = fileName;
        // Starts the saver as a foreground service on Android O and later and as a plain service
        // before that.
        ContextCompat.startForegroundService(this,
                intent);
    }

    /**
     * Does nothing for an empty name or a name already loading; the loader reports back through
     * AudioCacheLoaderReceiver, which clears loadingFile.
     */
    final void startLoading(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFile)) return;
        // A load of the file being saved waits in pendingLoadFile until the saver reports back.
        if (fileName.equals(this.savingFile)) {
            this.pendingLoadFile = fileName;
            return;
        }
        // The loader is started as a plain service, unlike the saver, which is started as a
        // foreground service.
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FILENAME",
                fileName);
        this.loadingFile = fileName;
        startService(intent);
        // Clears the deferred name when it is the one now being loaded, so the saver receiver does
        // not start it a second time.
        if (fileName.equals(this.pendingLoadFile)) {
            this.pendingLoadFile = "";
        }
    }

    /**
     * A null map unregisters the name, because ConcurrentHashMap accepts no null values; empty
     * names are ignored.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap audioCacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        // The registry is created on first use, so getCacheMap returns null until some map has
        // been registered.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (audioCacheMap != null) {
            cacheMaps.put(fileName, audioCacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, for an empty registry and for an unknown name alike.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the result is handled
     * in the merge branch of AudioCacheLoaderReceiver and does not touch loadingFile.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() > 0) {
            // Names already flagged as not found in shared preferences are skipped, as is the
            // current file, which would merge into itself.
            final boolean notFound = isNotFound(this, fileName);
            if (!notFound && !fileName.equals(this.currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.FILENAME",
                        fileName);
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no registered map for the name, a fresh map takes over and a load is started to fill
     * it. With a registered map, that map is reused. In both cases, when merger is true the
     * previous map's entries are merged into it first.
     */
    private void switchCache(final String fileName, final boolean merger) {
        // The lookup decides the branch; a registered map for this name is reused without another
        // load.
        AudioCacheMap currentCache = getCacheMap(fileName);
        if (currentCache == null) {
            final AudioCacheMap previousCache = this.cache;
            // The previous map is kept in a local so its entries can still be merged in after this
            // field has been replaced.
            this.cache = new AudioCacheMap(defaultCapacity(), this.deleteCallback);
            if (merger && previousCache != null) {
                this.cache.merge(previousCache);
            }
            this.cache.statusListener = this.statusListener;
            registerCacheMap(fileName, this.cache);
            // Registering before loading lets the LOADED handler find this same map; since it is
            // already the current map, its merge is skipped by the identity check.
            startLoading(fileName);
        } else {
            // A reused map may have been detached in onDestroy or may belong to another instance,
            // so both callbacks are attached again.
            currentCache.deleteCallback = this.deleteCallback;
            currentCache.statusListener = this.statusListener;
            if (merger && this.cache != null && currentCache != this.cache) {
                currentCache.merge(this.cache);
            }
            this.cache = currentCache;
        }
        // Set after either branch; the non-merge LOADED handler accepts a load only when its name
        // equals currentFile.
        this.currentFile = fileName;
    }

    /**
     * Switching to the current name does nothing; calling this with a null name throws, as
     * length() is called first.
     */
    public final void setCurrentCache(final String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFile)) {
                    return;
                }
                // With no current name yet, entries gathered before any file was chosen are merged
                // into the new file's map.
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before the switch.
                // For example, going from "a" to "b" saves map A as "a", then starts a load of
                // "b"; switching back to "a" later finds A in the registry and reuses it without
                // loading.
                registerCacheMap(this.currentFile, this.cache);
                this.requestSave(this.currentFile);
            }
            // With a null cache there is nothing to save, so it switches without merging.
            this.switchCache(fileName, false);
        }
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Lazily creates the set; duplicates collapse, so a URI counts once however often it is
     * marked.
     */
    private void markPending(final String cachableFileName) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(cachableFileName);
    }

    /**
     * False for a null URI and when no URI is pending, which lets enqueueDownload and the
     * receivers call it without checks of their own.
     */
    final boolean isPending(final String cachableFileName) {
        return this.pendingDownloads != null &&
                cachableFileName != null && this.pendingDownloads.contains(cachableFileName);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Plain request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(final String cachableFileName) {
        return this.enqueueDownload(cachableFileName, false, false, null);
    }

    /**
     * The builder is built once and then mutated by each caller, so text and progress set for one
     * notification stay for the next build unless set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        return this.notificationBuilder != null ? this.notificationBuilder :
                (this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false));
    }

    public final boolean enqueueDownload(final String cachableFileName,
                                         final boolean overwrite, final boolean autoPlay,
                                         final PendingIntent autoPlayIntent) {
        // A URI already pending returns true at once, without raising the count or posting another
        // notification.
        if (this.isPending(cachableFileName)) return true;

        // Each call that gets this far raises activeDownloads by one and posts the shared download
        // notification in the foreground. The count falls again when a DOWNLOADED, CANCELLED or
        // ERROR broadcast arrives for a pending name or for the current cache, or at the end of
        // this method when nothing was queued.
        startDownloadForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        // result becomes true when the file is already on disk or when a download was queued.
        boolean result = false;
        if (this.cache != null && cachableFileName != null && cachableFileName.length() > 0) {
            // Without overwrite, an entry whose file still exists is reported as already cached
            // and gets no new download.
            if (!overwrite && this.cache.hasEntry(cachableFileName)) {
                String fileName = this.cache.getPath(cachableFileName);
                // An entry whose file has vanished falls through and is downloaded again.
                if (new File(fileName).exists()) {
                    this.cache.setStatus(cachableFileName, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(cachableFileName, fileName);
                    result = true;
                }
            }
            // Needs available storage; without it nothing is queued and false is returned.
            if (!result && Utils.isStorageAvailable()) {
                this.cache.setStatus(cachableFileName, CacheItem.CacheState.QUEUED);
                String path = this.cache.getCacheDir();
                new File(path).mkdirs();
                // The map generates and records the target name before the intent is built, so
                // TO_PATH below reflects it through getPath.
                String fileName = this.cache.generateFileName(cachableFileName);
                this.cache.setFileName(cachableFileName, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI",
                        cachableFileName);
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH",
                        this.cache.getPath(cachableFileName));
                // The downloader is asked for audio types and given text/html as a type to refuse.
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file in use now; the receiver compares this tag
                // with currentFile to decide whether the result belongs to the current map.
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.AUDIO_CACHE_FILENAME", currentFile);
                final long timeStamp = System.currentTimeMillis();
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.TIMESTAMP", timeStamp);
                if (autoPlayIntent != null) {
                    intent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite choice was already
                // applied above by skipping the cached-file check.
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.OVERWRITE",
                        false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev14664.app790259.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Marked only after the service was started; that mark keeps the count raised
                // until a terminal broadcast arrives.
                this.markPending(cachableFileName);
                result = true;
            }
        }
        // A request that queued nothing gets no DOWNLOADED, CANCELLED or ERROR broadcast, so the
        // count raised above falls again here.
        if (!this.isPending(cachableFileName)) {
            // For example, with a count of 0 a request for a file already on disk raises it to 1
            // and lowers it back to 0 here, which also removes the notification.
            this.activeDownloads--;
            if (this.activeDownloads <= 0) {
                this.activeDownloads = 0;
                this.stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Sends a cancel only for items in QUEUED or DOWNLOADING state; the count falls later, when
     * the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String cachableFileName) {
        if (this.cache == null || cachableFileName == null || cachableFileName.length() <= 0) return;
        final CacheItem.CacheState cacheState = this.cache.getStatus(cachableFileName);
        if (cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        // The cancel is sent as an action to the same downloader service, with the same URI and
        // cache tag the request was queued with.
        final Intent intent = new Intent("com.ixlerel.dev14664.app790259.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI",
                cachableFileName);
        final long timeStamp = System.currentTimeMillis();
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.TIMESTAMP", timeStamp);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
    }

    /**
     * Returns true whenever the entry exists and storage is available, even if no file was
     * deleted; false when there is no map, no name, no storage or no entry.
     */
    public final boolean deleteCache(final String cachableFileName) {
        if (this.cache != null &&
                cachableFileName != null && cachableFileName.length() > 0) {
            if (!Utils.isStorageAvailable()) {
                return false;
            }
            if (this.cache.hasEntry(cachableFileName)) {
                final String path = this.cache.getPath(cachableFileName);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback reads this.cache when the result arrives, so it updates
                        // whichever map is current at that moment.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                // On success the entry stays in the map, marked not downloaded
                                // with status READY, and a DELETED broadcast names the removed
                                // path.
                                if (success) {
                                    AudioCacheService.this.cache.setDownloaded(cachableFileName, false);
                                    AudioCacheService.this.cache.setStatus(cachableFileName,
                                            CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(cachableFileName, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(cachableFileName,
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(new String[]{path});
                    } else {
                        // A file already gone gets the same entry reset but no DELETED broadcast.
                        this.cache.setDownloaded(cachableFileName, false);
                        this.cache.setStatus(cachableFileName, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to an empty string when there is no map, which is the case after onDestroy.
     */
    public final String getCachePath() {
        if (this.cache != null) {
            return this.cache.getCacheDir();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(final String cachableFileName) {
        if (this.cache != null) {
            return this.cache.getItem(cachableFileName);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(final String cachableFileName) {
        if (this.cache != null) {
            return this.cache.isCached(cachableFileName);
        }
        return false;
    }

    public final boolean hasEntry(final String cachableFileName) {
        if (this.cache != null) {
            return this.cache.hasEntry(cachableFileName);
        }

        return false;
    }

    /**
     * The setters below are ignored when there is no map; changes they make reach statusListener
     * only through the map itself.
     */
    public final void setEntryDownloaded(final String cachableFileName, final boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(cachableFileName, downloaded);
        }
    }

    public final void setEntryPosition(final String cachableFileName, final int position) {
        if (this.cache != null) {
            this.cache.setPosition(cachableFileName, position);
        }
    }

    public final void setEntryStatus(final String cachableFileName,
                                     final CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setStatus(cachableFileName, cacheState);
        }
    }

    public final void setEntryPositionAndStatus(final String cachableFileName, final int position,
                                                final CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setPositionAndStatus(cachableFileName, position, cacheState);
        }
    }

    public final String getEntryPath(final String cachableFileName) {
        if (this.cache != null) {
            return this.cache.getPath(cachableFileName);
        }
        return "";
    }

    public final String getEntryName(final String cachableFileName) {
        if (this.cache != null) {
            return this.cache.getFileName(cachableFileName);
        }
        return "";
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered before the final flush, so the result of that last save reaches
     * no receiver of this instance.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFile before flushCache lets the final save start even when a save of
            // the same name is still in flight.
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Saves only when a change came after the last save, under the current file name.
        this.flushCache();
        if (this.cache != null) {
            // The map may stay in the static registry, so both callbacks are detached to stop it
            // reporting into this service after it is gone.
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Broadcasts a finished download with the source URI and the local path.
     */
    final void broadcastDownloaded(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH", to);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the file is already on disk, carrying the same extras as
     * DOWNLOADED.
     */
    private void broadcastAlreadyInCache(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast" +
                ".ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH", to);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a finished load or merge by the cache file name.
     */
    final void broadcastLoaded(final String what) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FILENAME",
                what);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, naming the cache file.
     */
    final void broadcastCancelled(final String what) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FILENAME",
                what);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String what, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", what);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, with the item in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String who, final String errorString) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE", errorString);
        intent.putExtra("com.ixlerel.dev14664.app790259.extra.FILE", who);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles the downloader's five results; each is applied only when it belongs to the current
     * cache or its URI is cached in the current map, otherwise only DOWNLOADED acts, by handing
     * the result to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheName =
                    intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.AUDIO_CACHE_FILENAME");

            // True when the request was tagged with the cache file that is still current; a switch
            // of currentFile after queuing makes it false.
            final boolean isCurrentCache =
                    (cacheName != null && cacheName.equals(AudioCacheService.this.currentFile));

            String fileName;
            if ("com.ixlerel.dev14664.app790259.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cache.isCached(fileName))) {
                    String pathName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fileName,
                            CacheItem.CacheState.DOWNLOADING);
                    // A download seen as starting is marked pending, so later enqueueDownload
                    // calls for it return early.
                    AudioCacheService.this.markPending(fileName);

                    final AudioCacheService audioCacheService = AudioCacheService.this;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast" +
                            ".DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI",
                            fileName);
                    broadcastIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH", pathName);
                    audioCacheService.broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.ixlerel.dev14664.app790259.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.isCached(fileName)) {
                        String pathName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH");
                        // The entry is marked downloaded before its status is set, so listeners
                        // hearing DOWNLOADED see the flag already set.
                        AudioCacheService.this.cache.setDownloaded(fileName, true);
                        AudioCacheService.this.cache.setStatus(fileName,
                                CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent travelled with the request; a cancelled
                        // PendingIntent throws CanceledException, which is dropped.
                        if (intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }

                        // Must be read before the URI is removed from the pending set below, or
                        // isPending would always report false here.
                        final boolean updateActiveDownloads = isCurrentCache || AudioCacheService.this.isPending(fileName);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileName);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fileName, pathName);
                        // When the last active download ends, unsaved changes from these downloads
                        // are saved and the notification is removed.
                        if (updateActiveDownloads) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.flushCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A result tagged with another cache file is passed to the updater together
                    // with its KEY and PATH. For example, a download queued under "a" finishing
                    // after a switch to "b" gets isCurrentCache false; if the URI is still pending
                    // the updater's SAVED broadcast later lowers the count, otherwise this block
                    // already did.
                    if (!isCurrentCache) {
                        final String toFile = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH");
                        if (cacheName != null && cacheName.length() > 0 &&
                                fileName != null && fileName.length() > 0 &&
                                toFile != null && toFile.length() > 0) {
                            final Intent updaterIntent =
                                    new Intent(
                                            "com.ixlerel.dev14664.app790259.AudioCacheUpdater" +
                                                    ".action.SET_DOWNLOADED",
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                            // All downloader extras, including autoplay, are copied first; the
                            // three puts after it overwrite any same-named values.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.ixlerel.dev14664.app790259.extra.KEY",
                                    fileName);
                            updaterIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PATH",
                                    toFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                if ("com.ixlerel.dev14664.app790259.FileDownloader.broadcast.PROGRESS"
                        .equals(action)) {
                    fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI");
                    if (fileName != null && fileName.length() > 0 &&
                            (isCurrentCache || AudioCacheService.this.cache.isCached(fileName))) {
                        final long progressBytes =
                                intent.getLongExtra("com.ixlerel.dev14664.app790259.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes =
                                intent.getLongExtra("com.ixlerel.dev14664.app790259.extra.TOTAL_BYTES", 0L);
                        final String toPath =
                                intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH");
                        // Takes the name after the last '/' or, failing that, the last '\\'; for
                        // example "/data/x/song.mp3" gives "song.mp3", and a path with neither is
                        // used whole.
                        String toFile = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                toFile = toPath.substring(pos + 1);
                            } else {
                                toFile = toPath;
                            }
                        }

                        // Byte counts are cast to int for the progress bar, so values above
                        // 2147483647 wrap around.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Using the foreground id replaces the notification posted by
                        // startDownloadForeground rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else {
                    if ("com.ixlerel.dev14664.app790259.FileDownloader.broadcast.CANCELLED"
                            .equals(action)) {
                        fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI");
                        if (fileName != null && fileName.length() > 0 &&
                                (isCurrentCache || AudioCacheService.this.cache.isCached(fileName))) {
                            AudioCacheService.this.cache.setStatus(fileName,
                                    CacheItem.CacheState.CANCELLED);
                            // The status is set for any matching result, but the pending set and
                            // count change only for the current cache or a pending URI.
                            final boolean updateActiveDownloads = isCurrentCache || AudioCacheService.this.isPending(fileName);
                            if (updateActiveDownloads) {
                                if (AudioCacheService.this.pendingDownloads != null) {
                                    AudioCacheService.this.pendingDownloads.remove(fileName);
                                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                        AudioCacheService.this.pendingDownloads = null;
                                    }
                                }
                                AudioCacheService.this.activeDownloads--;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.flushCache();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    } else {
                        if ("com.ixlerel.dev14664.app790259.FileDownloader.broadcast.ERROR"
                                .equals(action)) {
                            fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI");
                            if (fileName != null && fileName.length() > 0 &&
                                    (isCurrentCache || AudioCacheService.this.cache.isCached(fileName))) {
                                AudioCacheService.this.cache.setStatus(fileName,
                                        CacheItem.CacheState.ERROR);
                                // A non-empty message is sent in the FILE extra; otherwise a bare
                                // ERROR goes out.
                                final String errorString =
                                        intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE");
                                if (errorString != null && errorString.length() > 0) {
                                    final AudioCacheService audioCacheService = AudioCacheService.this;
                                    final Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast.ERROR");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcastIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FILE",
                                            errorString);
                                    audioCacheService.broadcaster.sendBroadcast(broadcastIntent);
                                } else {
                                    AudioCacheService.this.broadcastError();
                                }
                                // As with CANCELLED, only current or pending downloads lower the
                                // count, and the pending entry is removed first.
                                final boolean updateActiveDownloads = isCurrentCache || AudioCacheService.this.isPending(fileName);
                                if (updateActiveDownloads) {
                                    if (AudioCacheService.this.pendingDownloads != null) {
                                        AudioCacheService.this.pendingDownloads.remove(fileName);
                                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                            AudioCacheService.this.pendingDownloads = null;
                                        }
                                    }
                                    AudioCacheService.this.activeDownloads--;
                                    if (AudioCacheService.this.activeDownloads <= 0) {
                                        AudioCacheService.this.activeDownloads = 0;
                                        AudioCacheService.this.flushCache();
                                        AudioCacheService.this.stopForeground(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies saver results only for the name in savingFile; each of the three results clears it
     * and then starts any held-back load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14664.app790259.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime is only moved forward when the SAVED file matches the save this
                    // service started and is still the current file. Saves of other names, such as
                    // the file switched away from, leave the dirty state alone.
                    if (fileName.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    }
                    final AudioCacheService audioCacheService = AudioCacheService.this;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast" +
                            ".SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FILENAME",
                            fileName);
                    audioCacheService.broadcaster.sendBroadcast(broadcastIntent);

                    // savingFile is cleared before the held-back load starts, because startLoading
                    // would otherwise hold that same name back again.
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingLoadFile != null &&
                            AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            } else {
                // A cancelled save leaves the dirty state as it was, so a later flush can save
                // again.
                if ("com.ixlerel.dev14664.app790259.AudioCacheSaver.broadcast.CANCELLED"
                        .equals(action)) {
                    final String cancelled = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
                    if (cancelled != null && cancelled.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastCancelled(cancelled);
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.pendingLoadFile != null &&
                                AudioCacheService.this.pendingLoadFile.length() > 0) {
                            AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFile);
                            AudioCacheService.this.pendingLoadFile = "";
                        }
                    }
                } else {
                    // A failed save is reported without a message and, like a cancel, leaves
                    // lastSaveTime unchanged.
                    if ("com.ixlerel.dev14664.app790259.AudioCacheSaver.broadcast.ERROR"
                            .equals(action)) {
                        final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
                        if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.savingFile = "";
                            if (AudioCacheService.this.pendingLoadFile != null &&
                                    AudioCacheService.this.pendingLoadFile.length() > 0) {
                                AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFile);
                                AudioCacheService.this.pendingLoadFile = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remembers in private shared preferences that a cache file should no longer be merged; this
     * class never clears the flag.
     */
    private static void markNotFound(final Context context,
                                     final String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (pref == null) return;

        SharedPreferences.Editor ed = pref.edit();
        if (ed == null) return;

        // Each name gets its own boolean key formed from a fixed prefix and the name.
        ed.putBoolean("notfound_"+fileName, true);
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        ed.apply();
    }

    /**
     * Reads the same key; false for an empty name or a name never flagged.
     */
    private static boolean isNotFound(final Context context,
                                      final String fileName) {
        boolean result = false;
        if (fileName == null || fileName.length() <= 0) return false;

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (pref == null) return false;

        result = pref.getBoolean("notfound_"+fileName, false);
        return result;
    }

    /**
     * Handles loader results; results with MERGE_AND_DELETE come from loadAndMerge, the rest from
     * startLoading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14664.app790259.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
                boolean mergeOnly =
                        intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.MERGE_AND_DELETE", false);
                // Merge results are accepted only for a name other than currentFile whose map is
                // in the registry; otherwise nothing is changed or broadcast.
                if (mergeOnly) {
                    boolean success = false;
                    if (fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFile)) {
                        AudioCacheMap currentCache = getCacheMap(fileName);
                        if (currentCache != null) {
                            currentCache.deleteCallback = deleteCallback;
                            currentCache.statusListener = statusListener;
                            // The current map's entries are merged into the loaded map, which then
                            // becomes the current map under the current name. For example, with
                            // "b" current, merging "a" leaves A holding both sets of entries and
                            // registered as "b".
                            if (currentCache != cache && cache != null) {
                                currentCache.merge(cache);
                            }
                            cache = currentCache;
                            registerCacheMap(currentFile, cache);

                            // The merged source file in the app's private files directory is
                            // deleted in the background; its delete result is not used.
                            File cacheFile = getFileStreamPath(fileName);
                            final String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                    }
                                });
                                fileDeleteTask.execute(new String[]{path});
                            }

                            // The merged name is flagged and dropped from the registry, so
                            // loadAndMerge skips it from now on.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }

                            success = true;
                        }
                    }
                    if (success) {
                        final AudioCacheService audioCacheService = AudioCacheService.this;
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // flush or conditional save writes it under the current name.
                        audioCacheService.lastChangeTime = System.currentTimeMillis();
                        audioCacheService.broadcastLoaded(fileName);
                    }
                } else {
                    // A plain load is applied only while its name is still current; otherwise
                    // loadingFile stays set.
                    if (fileName != null && fileName.length() > 0 &&
                            fileName.equals(AudioCacheService.this.currentFile)) {
                        // switchCache with merge finds the map registered for this name; if
                        // another map has replaced it there, the current entries are merged into
                        // that one and it takes over.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadFile)) {
                            AudioCacheService.this.pendingLoadFile = "";
                        }

                        final AudioCacheService audioCacheService = AudioCacheService.this;
                        audioCacheService.lastChangeTime = System.currentTimeMillis();
                        audioCacheService.broadcastLoaded(fileName);
                        // Cleared last, after the LOADED broadcast, so the same name can be loaded
                        // again.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else {
                // A cancelled load is reported only when it is the load in flight.
                if ("com.ixlerel.dev14664.app790259.AudioCacheLoader.broadcast.CANCELLED"
                        .equals(action)) {
                    final String cancelled = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
                    if (cancelled != null && cancelled.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastCancelled(cancelled);
                        AudioCacheService.this.loadingFile = "";
                    }
                } else {
                    if ("com.ixlerel.dev14664.app790259.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                            .equals(action)) {
                        String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
                        boolean mergeOnly =
                                intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.MERGE_AND_DELETE", false);
                        // A missing merge source is flagged, so loadAndMerge does not ask for it
                        // again; a missing plain load is reported as an error instead.
                        if (mergeOnly) {
                            markNotFound(AudioCacheService.this, fileName);
                        } else {
                            if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                                AudioCacheService.this.broadcastError();
                                AudioCacheService.this.loadingFile = "";
                            }
                        }
                    } else {
                        if (("com.ixlerel.dev14664.app790259.AudioCacheLoader" +
                                ".broadcast.ERROR").equals(action)) {
                            String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FILENAME");
                            boolean mergeOnly =
                                    intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.MERGE_AND_DELETE", false);
                            // Errors of merge-only loads are dropped; a plain load's error is
                            // reported and frees loadingFile.
                            if (!mergeOnly) {
                                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                                    AudioCacheService.this.broadcastError();
                                    AudioCacheService.this.loadingFile = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads tagged with a non-current cache file; KEY
     * carries the URI and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14664.app790259.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.KEY");
                // A result without KEY is dropped.
                if (fileName == null || fileName.length() <= 0) return;

                String pathName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", false);
                // Autoplay for such downloads runs here, after the updater has finished; a
                // cancelled PendingIntent is ignored.
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // ignore
                        }
                    }
                }
                // A URI still pending has held the count raised since its request, so it is
                // removed and the count lowered; the DOWNLOADED receiver had not done so for it.
                if (AudioCacheService.this.isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(fileName, pathName);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.flushCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    // A URI that is no longer pending only gets its DOWNLOADED broadcast; the
                    // count was already settled in the downloader receiver.
                    AudioCacheService.this.broadcastDownloaded(fileName, pathName);
                }
            } else {
                if ("com.ixlerel.dev14664.app790259.AudioCacheUpdater.broadcast.CANCELLED"
                        .equals(action)) {
                    String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.KEY");
                    // Only pending URIs matter here; others already lowered the count, so acting
                    // on them again would lower it twice.
                    if (fileName == null || fileName.length() <= 0 ||
                            !AudioCacheService.this.isPending(fileName)) return;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.flushCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    // An updater error is handled like a cancel: the pending entry goes and the
                    // count falls, with no broadcast.
                    if ("com.ixlerel.dev14664.app790259.AudioCacheUpdater.broadcast.ERROR"
                            .equals(action)) {
                        String fileName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.KEY");
                        if (fileName == null || fileName.length() <= 0 ||
                                !AudioCacheService.this.isPending(fileName)) return;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.flushCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
