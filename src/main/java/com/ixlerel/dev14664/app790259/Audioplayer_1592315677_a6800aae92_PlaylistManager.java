/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is built from one shared prefix.
 * Loading and expanding hand their result both to AudioService and to the static shared playlist.
 * A later expand or save request reads that shared playlist, so it needs an earlier load to have
 * filled it. Every status change is also written to private preferences, so other code in the
 * package can poll progress through readStatus and the is... helpers without binding to the
 * service. A cancel request arrives in onStartCommand on the main thread and flags the loader and
 * expander that the worker thread is using.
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

public class Audioplayer_1592315677_a6800aae92_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist survives between requests and across service instances in the same
     * process. A successful load or expand writes it, as does setSharedPlaylist; expand and save
     * requests read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.";
    }

    /*package-local*/static void setSharedPlaylist(Playlist playlist) {
        Audioplayer_1592315677_a6800aae92_PlaylistManager.sharedPlaylist = playlist;
    }

    /*package-local*/static Playlist getSharedPlaylist() {
        return Audioplayer_1592315677_a6800aae92_PlaylistManager.sharedPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * These three fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread. cancelled is set by a cancel
     * request and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status set on this instance. broadcastError and the not-loaded broadcast send its name,
     * so setStatus must run before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1592315677_a6800aae92_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1592315677_a6800aae92_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here rather than in the constructor because the service context is only usable from
        // onCreate on, and every broadcast method relies on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, because savePlaylist replaces
        // it, so it is not marked cancelled here.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null &&
                    (this.loader.isPending() ||
                            this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is never used for saving, so it is cancelled whatever the status.
        if (this.expander != null &&
                (this.expander.isPending() ||
                        this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation must be handled here rather than in onHandleIntent. The worker thread
        // handles intents one at a time and would reach a queued cancel only after the running
        // load or expand had finished. The cancel intent still goes to super, so it is queued too
        // and then ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME");
                // Defaults to one day when no age is given; 0 or less disables the
                // staleness check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING. When the extra was
                // absent, broadcastError gets null and leaves out the FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // load playlist
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, because a cancelled loader yields
                    // a null playlist that would otherwise be reported as not loaded.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        // playlist found
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast is sent, so
                            // receivers of PLAYLIST_LOADED can read it through getSharedPlaylist.
                            sharedPlaylist = playlist;
                            localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // playlist not found
                        Intent localIntent = new Intent();
                        // Reached when loadPlaylist returned null without a cancel. The STATUS
                        // extra lets receivers tell the reasons apart, for example NOT_FOUND or
                        // STALE.
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.STATUS", this.status.name());
                        localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = Audioplayer_1592315677_a6800aae92_PlaylistManager.sharedPlaylist;
                // Expansion starts from whatever an earlier load or expand left in sharedPlaylist.
                // With none, the request fails with ERROR_EXPANDING and carries no ids.
                if (playlist != null) {
                    String playlistId = playlist.id;
                    final int expandFilesResId = intent.getIntExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int expandTitlesResId = intent.getIntExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int expandDescriptionsResId = intent.getIntExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int expandTrackTypesResId = intent.getIntExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String targetPlaylistFilename = intent.getStringExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME");
                    // A missing filename still passes the empty check; savePlaylist then rejects
                    // it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(targetPlaylistFilename) &&
                            intent.getBooleanExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander is stored in the field before it runs, so
                            // onStartCommand and onDestroy can cancel it mid-run. It starts from
                            // the shared playlist's id and title, and the lines below copy the
                            // remaining metadata.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // Resource ids default to 0 when the extra is absent;
                            // getStringArray then throws Resources.NotFoundException, and
                            // expandedPlaylist stays null.
                            try {
                                // All four arrays are read before expand is called, so a single
                                // bad resource id aborts the whole expansion.
                                final String[] files = res.getStringArray(expandFilesResId);
                                final String[] titles = res.getStringArray(expandTitlesResId);
                                final String[] descriptions = res.getStringArray(expandDescriptionsResId);
                                final String[] trackTypes = res.getStringArray(expandTrackTypesResId);

                                this.expander.description = playlist.description;
                                this.expander.artwork     = playlist.artwork;
                                this.expander.author      = playlist.author;
                                this.expander.language    = playlist.language;

                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } catch (final Resources.NotFoundException e) {
                            }
                        }
                    }
                    // As on the load path, a cancel wins over any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService is told and before the broadcast
                        // is sent.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // update playlist in audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later save request writes the
                            // expanded version.
                            sharedPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs on this same worker thread after the broadcast, so the
                        // status then moves on to SAVING, and after that to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, targetPlaylistFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever sharedPlaylist holds. If it holds nothing, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(sharedPlaylist,
                        intent.getStringExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader, which is kept in the field so it can be
     * cancelled. It returns a playlist only when the load was neither cancelled nor failed and the
     * file is fresh enough, and returns null otherwise. The clock is read before load, so time
     * spent loading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            final long localTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                final long ageMillis = localTime - this.loader.timestamp;
                // Example: a maxAgeMillis of one day and a timestamp 25 hours old give ageMillis
                // above the limit, so the result is STALE. A timestamp in the future gives a
                // negative age, which is also STALE. A maxAgeMillis of 0 skips both tests.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // set playlist in audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported separately as NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. A null playlist, a null or empty
     * filename, or an IOException all end at ERROR_SAVING, with an error broadcast that carries
     * the filename when it is non-null. Replacing the loader field here is why onDestroy leaves
     * the loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the status in memory for broadcasts and persists it for the static readers. commit
     * writes synchronously on the worker thread, so the stored value is current before the next
     * broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.storeStatus("STATUS", status);
    }

    private void storeStatus(String valueName, PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(valueName, status.name());
                editor.commit();
            }
        }
    }

    /*package-local*/static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Returns UNKNOWN until some status has been stored. The stored name is mapped back with
        // valueOf, so renaming or removing a PlaylistStatus constant would make an older stored
        // name throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /*package-local*/static boolean isExpanding(ContextWrapper ctx) {
        // These helpers read the persisted status, which stays in place after the service has been
        // destroyed.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /*package-local*/static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /*package-local*/static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*package-local*/static Intent createLoadIntent(Context ctx, String filename) {
        // An explicit intent for this service, so no intent filter is needed. The zero age it sets
        // overrides the one-day default that onHandleIntent applies when the extra is absent.
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audioplayer_1592315677_a6800aae92_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", filename);
        // no age limit
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Every failure and cancellation shares the ERROR action. Receivers tell them apart by
        // STATUS, and FILENAME or PLAYLIST_ID are added only when non-null.
        final Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }
}
