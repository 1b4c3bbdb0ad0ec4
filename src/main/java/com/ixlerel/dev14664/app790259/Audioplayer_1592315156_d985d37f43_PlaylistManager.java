/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist from four string array resources, and saving a playlist to a
 * file. Each job records its progress through setStatus, which keeps a volatile field and a shared
 * preferences entry, and reports the outcome with a local broadcast carrying the filename,
 * playlist id or status. The loaded or expanded playlist is kept in a static field that callers
 * read through getCurrentPlaylist. A CANCEL request is handled in onStartCommand on the calling
 * thread, so it can flag the loader or expander while a job is running.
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

public class Audioplayer_1592315156_d985d37f43_PlaylistManager extends IntentService {

    /**
     * Actions that callers send to start a job; CANCEL is acted on as soon as it arrives rather
     * than in queue order.
     */
    public static final String ACTION_LOAD = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent back when a job ends; these and the request actions all
     * begin with getActionPrefix.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager" +
            ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager" +
            ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager" +
            ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager" +
            ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app790259." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.STATUS";
    /**
     * Static, so the playlist outlives any one service instance and is shared with the static
     * accessors below; null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL request and read by the load and expand jobs, which then end with a
     * cancelled status.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super names the worker thread; the UNKNOWN status set here is kept in
     * memory only and is not written to preferences.
     */
    public Audioplayer_1592315156_d985d37f43_PlaylistManager() {
        super("Audioplayer_1592315156_d985d37f43_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the common start of every ACTION_ string above; the EXTRA_ keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they reach only receivers registered in this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish when the service is destroyed; only a loader that is
        // still loading is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can reach a job that is
            // already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // A CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day; createLoadIntent always sends 0, which
                // turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    // loadPlaylist returns null on any failure and leaves the reason in status.
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);

                    // Cancellation wins over a result: a playlist loaded just before a CANCEL is
                    // still reported as cancelled and is not stored.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistFilename, (String) null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or still LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is an error, and no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, (String) null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist targetPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (targetPlaylist != null) {
                    // Kept so the error broadcasts after the build still name the playlist that
                    // was being expanded.
                    String targetPlaylistId = targetPlaylist.id;
                    boolean save = false;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so save can be true with no filename;
                    // savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }

                    // A CANCEL received before this job started ends it before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast((String) null, targetPlaylist.id);
                        return;
                    } else {
                        if (targetPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so that a CANCEL or onDestroy can reach the
                                // expander while expand runs.
                                playlistExpander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.title);
                                if (playlistExpander != null) {
                                    // The resource id extras default to 0, and getStringArray
                                    // throws Resources.NotFoundException for an id that does not
                                    // exist; expandedPlaylist then stays null and the expand ends
                                    // in ERROR_EXPANDING.
                                    try {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        // Id and title were passed to the constructor; these lines
                                        // copy the target's remaining metadata onto the expander
                                        // before expand builds the new playlist.
                                        playlistExpander.description = targetPlaylist.description;
                                        playlistExpander.author = targetPlaylist.author;
                                        playlistExpander.artwork = targetPlaylist.artwork;
                                        playlistExpander.settings = targetPlaylist.settings;
                                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                    } catch (Resources.NotFoundException ex) {
                                    }
                                }
                            }
                        }
                    }

                    // Checked after the build because a CANCEL can arrive while expand is
                    // running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast((String) null, targetPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service takes the expanded playlist over if it plays this one;
                        // currentPlaylist is switched to the expanded one after that.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs in this same job, so status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast((String) null, targetPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file through a new PlaylistLoader held in the field, so that a CANCEL can flag it.
     * Returns the playlist only when the load is neither cancelled, failed nor stale; otherwise
     * returns null, with status set to the reason.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with a one-day limit of 86,400,000 ms and a file timestamp
                    // 90,000,000 ms before the start, the age exceeds the limit and the playlist
                    // is STALE; a timestamp later than the start gives a negative age and is also
                    // STALE.
                    long age = currentTime - playlistLoader.timestamp;
                    // a non-positive max age disables the staleness check
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the fresh playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a loader built from it. Success sets SAVED and sends a saved
     * broadcast. A null playlist, a null or empty filename or an IOException all fall through to
     * ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so that a CANCEL arriving during the save finds this
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(playlistFilename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(playlistFilename, (String) null);
    }

    /**
     * Every status change is also written to shared preferences, so other components can read it
     * through getStatus without a reference to this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        // This file name and the STATUS key must match the ones read in getStatus.
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread before the job moves on.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last stored status and returns UNKNOWN when none has been stored yet. The stored
     * value is an enum name written by storeStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlerel.dev14664.app790259" +
                ".Audioplayer_1592315156_d985d37f43.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These checks read the stored status, so they reflect the last recorded job step even when
     * the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent addressed to this service class that asks it to load the named
     * file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1592315156_d985d37f43_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when not null, so receivers must allow for absent extras.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
