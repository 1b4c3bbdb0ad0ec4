/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts carrying the filename,
 * playlist id or status. A load reads a saved playlist, rejects it when it is older than the
 * requested age, and publishes it as the static current playlist. An expand rebuilds that current
 * playlist from four parallel string-array resources and can save the result, while a save writes
 * the current playlist to a file. Every step records a PlaylistStatus both in memory and in
 * SharedPreferences, so static helpers can read progress from any context. A cancel intent is
 * handled on the main thread in onStartCommand, flagging the loader and expander that the worker
 * thread checks after each step.
 */
package com.ixlerel.dev14664.app790259;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager handles loading, expanding and saving of {@code Playlist}s.
 */
public class Audioplayer_1592316131_e356fb8596_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app790259.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * SharedPreferences file holding the last status under the STATUS key; getStatus reads it back
     * without a service instance, so the value outlives this service.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_PREF = "STATUS";

    /**
     * Shared by all instances and by the package-level accessors; set by a successful load or
     * expand and read by expand and save, so an expand or save before any load or
     * setCurrentPlaylist finds null and reports an error.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work; mLoader is reused by both loadPlaylist and
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile boolean mCancelled;
    /**
     * In-memory copy of the persisted status, sent as EXTRA_STATUS in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Creates an IntentService.
    public Audioplayer_1592316131_e356fb8596_PlaylistManager() {
        super("Audioplayer_1592316131_e356fb8596_PlaylistManager");
    }

    private LocalBroadcastManager mBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that belongs to a running save is left alone, so destroying the service does
        // not mark a save as cancelled; pending or running loads and expands are cancelled.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy; the worker thread sees mCancelled and the cancelled loader
        // or expander at its next check.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles incoming intents.
     *
     * @param intent the intent which requests the action: {@code ACTION_LOAD}, {@code ACTION_EXPAND}, {@code ACTION_SAVE}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: even a playlist that loaded fully is
                    // discarded and reported as CANCELLED_LOADING.
                    if (mCancelled
                            || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(reply);
                        }
                    } else {
                        // Reached when loadPlaylist returned null; EXTRA_STATUS tells receivers
                        // why, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                        // loader failed without throwing.
                        final Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, mStatus.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(reply);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res;
                // Local copy so the whole expand works on one playlist even if the static field
                // changes; its id is kept for the broadcasts that follow.
                final Playlist currentPlaylist = Audioplayer_1592316131_e356fb8596_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = currentPlaylist.id;
                Playlist expandedPlaylist = null;
                // Zero stands for a missing resource id; getStringArray with zero throws instead
                // of returning an empty array, which ends the expand in ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this test, so the flag is honoured and savePlaylist
                // later rejects the null name with ERROR_SAVING; only an empty name turns saving
                // off.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrived before any resource was read skips building the expander.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if ((res = getResources()) != null) {
                    // Created before the arrays are read, so a cancel arriving meanwhile reaches
                    // this expander and is detected at the check after the try block.
                    mExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    try {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        final Playlist.PlaylistExpander expander = mExpander;
                        // The track lists come from the resources, while these playlist-level
                        // fields are carried over from the current playlist.
                        expander.description = currentPlaylist.description;
                        expander.artwork = currentPlaylist.artwork;
                        expander.author = currentPlaylist.author;
                        expander.source = currentPlaylist.source;
                        expandedPlaylist = expander.expand(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
                    } catch (Resources.NotFoundException ex) {
                        // expandedPlaylist stays null, which reports ERROR_EXPANDING below.
                    }
                }
                // A cancelled expander is reported as CANCELLED_EXPANDING even if build returned a
                // playlist.
                if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; currentPlaylist is switched to it
                    // afterwards.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1592316131_e356fb8596_PlaylistManager.currentPlaylist = expandedPlaylist;
                        reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        mBroadcastManager.sendBroadcast(reply);
                    }
                    // Saving after the broadcast moves the status on from EXPANDED to SAVING and
                    // then SAVED or ERROR_SAVING, with its own saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is at this moment; savePlaylist sets
                // SAVING again and reports an error for a null playlist or name.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // the caller requested to cancel the current action.
            }
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and passed the age
     * check; otherwise returns null and leaves the reason in mStatus.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        mLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Taken before load so the age is measured from when the load began.
            final long now = System.currentTimeMillis();
            mLoader.load(this, filename);
            if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                // Example: with maxAge one day (86,400,000 ms) and a timestamp two days before
                // now, age is 172,800,000, which exceeds maxAge, so the status becomes STALE and
                // null is returned; a maxAge of 0 turns the check off.
                final long age = now - mLoader.timestamp;
                // A playlist older than maxAge (or dated in the future) is not used
                if (maxAge > 0
                        && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = mLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (final FileNotFoundException e) {
            // File missing from the file system.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            // FileNotFoundException is a subclass of IOException and is caught first, so this
            // branch only sees other I/O failures.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching mLoader; on success
     * sends a saved broadcast, on an IOException an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces mLoader with one wrapping the playlist; because the status is SAVING, onDestroy
        // does not cancel it, but an ACTION_CANCEL still marks it cancelled.
        mLoader = new Playlist.PlaylistLoader(playlist);
        try {
            mLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (final IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Every status change is written through to SharedPreferences so getStatus on another context
     * sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        mStatus = status;
        saveStatus(PLAYLIST_MANAGER_STATUS_PREF, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the write finishes; setStatus is only reached from
                // onHandleIntent, on the worker thread, so the main thread is not held.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context
                .getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PLAYLIST_MANAGER_STATUS_PREF)) {
            status = PlaylistStatus
                    .valueOf(pref.getString(PLAYLIST_MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written by any instance,
     * including a LOADING or EXPANDING left stored if the process ended mid-operation.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request with maxAge 0, which disables the staleness check in loadPlaylist, so
     * a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1592316131_e356fb8596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent reply = new Intent();
        reply.setAction(ACTION_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);

        mBroadcastManager.sendBroadcast(reply);
    }

    /**
     * EXTRA_STATUS carries mStatus so receivers can tell a cancellation from an error; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent reply = new Intent();
        reply.setAction(ACTION_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        mBroadcastManager.sendBroadcast(reply);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
