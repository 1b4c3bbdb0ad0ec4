/*
 * Drives one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and forwards play, pause, seek, skip, shuffle and repeat actions to a bound AudioService while
 * mirroring that service's state in the controls. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop undoes all of it, so service calls
 * first check for a null or unconnected service. Playlists that must be expanded go through a
 * separate playlist manager service, whose answers arrive as broadcasts handled by
 * PlaylistManagerReceiver, while CacheSyncTask reconciles download-cache entries with the files on
 * disk and with the service's playback state. Shuffle and repeat choices persist in shared
 * preferences, and context-menu actions set tracks as ringtone, notification or alarm sounds after
 * a write-settings and storage permission sequence, or open a track information dialog filled by
 * background metadata tasks.
 */
package com.ixlerel.dev14664.app790259;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, its own row-click listener and
 * its own context-menu populator for the PlaylistAdapter, which is why the adapter is built with
 * this passed three times. The lifecycle order matters: onCreate builds the views and starts
 * loading the playlist, onStart connects the services and receivers, and onStop disconnects them
 * and drops cached view references.
 */
public class Audioplayer_1592315156_d985d37f43
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnContextMenuPopulator {

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five service actions and unregistered in onStop, so updates only
     * arrive while the screen is started. Every broadcast is handled on the main thread through
     * LocalBroadcastManager, so the UI can be touched directly here.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            // Another screen may own the playlist the service is playing; its state, position and
            // text broadcasts are ignored so they never overwrite this screen's controls.
            if (!Audioplayer_1592315156_d985d37f43.this.isThisPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED".equals(string)) {
                String string2 = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.STATE");
                // The state extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for any other string, including null.
                switch (AudioService.PlaybackState.valueOf(string2)) {
                    case Preparing:
                    {
                        // While a track prepares, the title is taken from the service, the pause
                        // button is shown, the elapsed time blinks and the progress restarts at
                        // 0:00, since no position is known yet.
                        if (Audioplayer_1592315156_d985d37f43.this.audioService != null) {
                            Audioplayer_1592315156_d985d37f43.this.setTrackTitle(Audioplayer_1592315156_d985d37f43.this.audioService.getNowPlayingText());
                        }
                        Audioplayer_1592315156_d985d37f43.this.setPlayButtonsVisible(true);
                        Audioplayer_1592315156_d985d37f43.this.startTimeBlink();
                        if (Audioplayer_1592315156_d985d37f43.this.seekBar != null) {
                            Audioplayer_1592315156_d985d37f43.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1592315156_d985d37f43.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // A stopped service has no position, so the seek bar and elapsed time go
                        // back to zero and the play button returns.
                        Audioplayer_1592315156_d985d37f43.this.resetProgress();
                        Audioplayer_1592315156_d985d37f43.this.setPlayButtonsVisible(false);
                        Audioplayer_1592315156_d985d37f43.this.startTimeBlink();
                        // The title is blanked unless it already shows the no-track text; for
                        // example a title of "Song A" becomes "" while the no-track message stays
                        // as it is.
                        if (Audioplayer_1592315156_d985d37f43.this.statusText != null && !Audioplayer_1592315156_d985d37f43.this.statusText.equals(Audioplayer_1592315156_d985d37f43.this.getString(R.string.no_track))) {
                            Audioplayer_1592315156_d985d37f43.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing re-reads duration, position and title from the service and
                        // restarts the once-per-second progress updater through
                        // updatePlayerControls.
                        Audioplayer_1592315156_d985d37f43.this.updatePlayerControls();
                        Audioplayer_1592315156_d985d37f43.this.setPlayButtonsVisible(true);
                        Audioplayer_1592315156_d985d37f43.this.startTimeBlink();
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and stops the blink, and stopTimeBlink
                        // leaves the elapsed time visible so the paused position can be read.
                        Audioplayer_1592315156_d985d37f43.this.setPlayButtonsVisible(false);
                        Audioplayer_1592315156_d985d37f43.this.stopTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Row icons depend on the playback state, so after any state change every row is
                // redrawn; this runs for every known or unknown state because it follows the
                // switch.
                RecyclerView.Adapter adapter = Audioplayer_1592315156_d985d37f43.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED".equals(string)) {
                // The seek bar is null after onStop until updatePlayerControls looks it up again,
                // so position updates arriving in between are dropped.
                if (Audioplayer_1592315156_d985d37f43.this.seekBar == null) return;
                // The position is used as the raw seek bar progress, so it must be in the same
                // unit as the maximum set from getDuration in updatePlayerControls.
                int n = intent.getIntExtra("com.ixlerel.dev14664.app790259.extra.SEEK_POSITION", 0);
                Audioplayer_1592315156_d985d37f43.this.seekBar.setProgress(n);
                Audioplayer_1592315156_d985d37f43.this.setCurrentTimeText(TimeFormatter.format(n));
                return;
            }
            // An empty or missing text becomes the no-track message. A non-empty text is blanked
            // when the service is stopped and the title is not already the no-track message, so a
            // stopped player never shows a stale track name; for example "Song B" arriving while
            // stopped and showing "Song A" gives "".
            if ("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string)) {
                String string3 = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.NOW_PLAYING_TEXT");
                if (string3 != null && string3.length() != 0) {
                    if (Audioplayer_1592315156_d985d37f43.this.audioService != null && Audioplayer_1592315156_d985d37f43.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audioplayer_1592315156_d985d37f43.this.statusText != null && !Audioplayer_1592315156_d985d37f43.this.statusText.equals(Audioplayer_1592315156_d985d37f43.this.getString(R.string.no_track))) {
                        string3 = "";
                    }
                } else {
                    string3 = Audioplayer_1592315156_d985d37f43.this.getString(R.string.no_track);
                }
                Audioplayer_1592315156_d985d37f43.this.setTrackTitle(string3);
                return;
            }
            // A TRACK_CHANGED broadcast takes no action here; only ERROR reaches the body, and its
            // message, when present, replaces the track title.
            if (!"com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED".equals(string)
                    && "com.ixlerel.dev14664.app790259.broadcast.ERROR".equals(string)) {
                String string4 = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE");
                if (string4 != null) {
                    Audioplayer_1592315156_d985d37f43.this.setTrackTitle(string4);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every item of the screen's playlist on a background thread and
     * returns true if any entry was changed, so the list is redrawn only when needed. The activity
     * field must be set before execute because doInBackground reads the playlist and both services
     * from it; syncCache does this and cancels any earlier run first.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Integer, Boolean> {
        Audioplayer_1592315156_d985d37f43 activity;

        @Override
        protected final void onPostExecute(Boolean bl) {
            // AsyncTask already skips onPostExecute for a cancelled task; the extra checks also
            // cover a null RecyclerView. A false result leaves the list untouched.
            if (!this.isCancelled() && bl && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object ... arrobject) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a connected cache service there is nothing to reconcile and
            // the task reports no change.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With the audio service connected, entries are repaired and their playing state
                // is updated; without it, only the downloaded flags are repaired in the branch
                // further down.
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // isCurrent only takes effect together with samePlaylist in the checks below,
                    // so the placeholder item never marks a row as the current one when the
                    // service plays another playlist.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop also stops as soon as the task is cancelled, which happens when
                    // syncCache starts a newer run or onStop tears the screen down.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // An entry flagged downloaded keeps the flag only while caching is
                                // enabled and its file exists in the cache directory; otherwise
                                // the flag is cleared, so a deleted file or turning caching off
                                // turns the row back into a streamed one.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setEntryDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setEntryDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries are downloaded here, but
                                // only for items that can be downloaded and are not live streams,
                                // which have no file to save.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this playlist takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other service state the row is left as it is and the loop moves on
                            // without marking a change.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same repair rules as the first branch, but with no service to ask, playing
                    // and paused indicators are not touched.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setEntryDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setEntryDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist. A loaded or expanded playlist replaces the
     * screen's playlist, keeps the current shuffle and repeat modes, and is handed to the service
     * when the service is free for it.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            boolean bl = true;
            if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(string)) {
                // bl ends up true only when the service is connected and either holds no playlist
                // or holds one that isSamePlaylist reports as this one; in that case the new
                // playlist is also installed in the service with startIndex 0.
                if (Audioplayer_1592315156_d985d37f43.this.audioService == null || Audioplayer_1592315156_d985d37f43.this.audioService.getPlaylist() != null && !Audioplayer_1592315156_d985d37f43.this.audioService.getPlaylist().isSamePlaylist(Audioplayer_1592315156_d985d37f43.this.playlist)) {
                    bl = false;
                }
                // The modes are read before the playlist is replaced, so the saved preferences, or
                // failing those the old playlist's modes, carry over to the newly loaded one.
                Playlist.RepeatMode repeatMode = Audioplayer_1592315156_d985d37f43.this.getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = Audioplayer_1592315156_d985d37f43.this.getShuffleMode();
                // The manager hands results over through a static slot; a null result leaves the
                // screen's current playlist in place and only the early return runs.
                Playlist playlist = Audioplayer_1592315156_d985d37f43_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1592315156_d985d37f43.this.playlist = playlist;
                    Audioplayer_1592315156_d985d37f43.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1592315156_d985d37f43.this.playlist.order = playlistOrder;
                    // The service's current track is copied into the new playlist before the list
                    // is rebuilt, so refreshPlaylistView can highlight it; savePlaylist then
                    // writes the merged playlist back through the manager.
                    Audioplayer_1592315156_d985d37f43.this.syncServicePlaylist(Audioplayer_1592315156_d985d37f43.this.playlist);
                    Audioplayer_1592315156_d985d37f43.this.refreshPlaylistView();
                    Audioplayer_1592315156_d985d37f43.this.updateModeIndicators();
                    Audioplayer_1592315156_d985d37f43.this.savePlaylist();
                    if (bl) {
                        Audioplayer_1592315156_d985d37f43.this.audioService.setPlaylist(Audioplayer_1592315156_d985d37f43.this.playlist);
                        Audioplayer_1592315156_d985d37f43.this.audioService.startIndex = 0;
                    }
                    Audioplayer_1592315156_d985d37f43.this.updatePlayerControls();
                    // updatePlayerControls does not stop a blink that is already running, so a
                    // paused service playing this playlist gets the elapsed time held steady here.
                    if (Audioplayer_1592315156_d985d37f43.this.audioService != null && Audioplayer_1592315156_d985d37f43.this.isThisPlaylistPlaying() && Audioplayer_1592315156_d985d37f43.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audioplayer_1592315156_d985d37f43.this.stopTimeBlink();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(string)) {
                // No saved playlist was usable, for example because it was older than the maximum
                // age passed to loadPlaylist, so the playlist is rebuilt from the resource arrays
                // instead.
                Audioplayer_1592315156_d985d37f43.this.expandPlaylist();
                return;
            }
            // Mirrors the loaded case but does not save, because expandPlaylist already asked the
            // manager to save after expanding, and it always ends the refresh animation, even when
            // no playlist came back.
            if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(string)) {
                if (Audioplayer_1592315156_d985d37f43.this.audioService == null || Audioplayer_1592315156_d985d37f43.this.audioService.getPlaylist() != null && !Audioplayer_1592315156_d985d37f43.this.audioService.getPlaylist().isSamePlaylist(Audioplayer_1592315156_d985d37f43.this.playlist)) {
                    bl = false;
                }
                Playlist.RepeatMode repeatMode = Audioplayer_1592315156_d985d37f43.this.getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = Audioplayer_1592315156_d985d37f43.this.getShuffleMode();
                Playlist playlist = Audioplayer_1592315156_d985d37f43_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1592315156_d985d37f43.this.playlist = playlist;
                    Audioplayer_1592315156_d985d37f43.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1592315156_d985d37f43.this.playlist.order = playlistOrder;
                    Audioplayer_1592315156_d985d37f43.this.syncServicePlaylist(Audioplayer_1592315156_d985d37f43.this.playlist);
                    Audioplayer_1592315156_d985d37f43.this.refreshPlaylistView();
                    Audioplayer_1592315156_d985d37f43.this.updateModeIndicators();
                    if (bl) {
                        Audioplayer_1592315156_d985d37f43.this.audioService.setPlaylist(Audioplayer_1592315156_d985d37f43.this.playlist);
                        Audioplayer_1592315156_d985d37f43.this.audioService.startIndex = 0;
                    }
                }
                Audioplayer_1592315156_d985d37f43.this.stopRefreshAnimation();
                return;
            }
            // Only the ERROR action has an effect. Its status must name a PlaylistStatus constant
            // or valueOf throws; saving and loading errors are ignored, while an expanding error
            // ends the refresh animation so the spinner does not run forever.
            if (!"com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(string)
                    && "com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.ERROR".equals(string)) {
                String string2 = intent.getStringExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.STATUS");
                if (string2 != null) {
                    switch (PlaylistStatus.valueOf(string2)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audioplayer_1592315156_d985d37f43.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if ("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET".equals(string)) {
            } else if ("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR".equals(string)) {
            }
        }
    }

    private static boolean sEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable passes it this activity and the
     * "material" key and returns its answer unchanged.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 until onCreate looks up the listening source id; the share actions use it for the
     * fallback text when no track can be described.
     */
    int appNameId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1592315156_d985d37f43_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * pendingRequestCode holds 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingRequestArg holds the playlist row; both are -1 when no sound request is in progress.
     * They survive the write-settings screen and the permission prompt so the request can be
     * finished afterwards.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors: controlColor tints the buttons, times and title and marks
     * an active shuffle or repeat mode, while indicatorColor marks an inactive mode.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true,
     * which keeps bind and unbind calls paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * These flags decide which entries populateContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick; it decides whether the next tick shows or hides the elapsed
     * time.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to start playing, taken from the intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, either when the playlist view is refreshed or when the service connects,
     * whichever has both playlist and service first.
     */
    private int autoPlayIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated content of the track information dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track information fields are saved and restored with the instance state, so the dialog
     * shows the same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track information is being fetched; non-null while the progress dialog is up,
     * and saved in the instance state so the lookup can restart after recreation.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * Compared against a live stream's uri by isNewMetadata; volatile makes a write from another
     * thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; only then do
     * onRestart, onStop and the refresh action go through loading, saving and expanding.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is there. Saved with the instance
     * state.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track information dialog is meant to be visible; cleared by the dialog's OK
     * button and by cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Mirror of the text last set on the title view, kept even when the view is missing; it is
     * saved with the instance state and compared with the no-track text to decide whether a title
     * may be replaced or blanked.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    @Override
    public void onCreate(Bundle bundle) {
        boolean bl;
        Intent intent;
        View view;
        super.onCreate(bundle);
        // Created before any receiver is registered, since onStart and onStop use it for all three
        // receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1592315156_d985d37f43_activity_title);
        // The controls live in a stub so they can be inflated from their own layout; if inflation
        // yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is inflated with no inflated id, so the controls keep the ids from
            // their own layout and findViewById below can locate the play, pause, previous and
            // next buttons.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been found by setPlayButtonsVisible, so they are only
        // looked up when still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if ((view = this.findViewById(R.id.prev)) != null) {
            view.setOnClickListener(this);
        }
        if ((view = this.findViewById(R.id.next)) != null) {
            view.setOnClickListener(this);
        }
        if ((view = this.findViewById(R.id.indicator_shuffle)) != null) {
            view.setOnClickListener(this);
        }
        if ((view = this.findViewById(R.id.indicator_repeat)) != null) {
            view.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Rows do not change the list's own size, which lets the RecyclerView skip relayout of its
        // parent when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getListeningSourceId(this);
        }
        // On recreation bl becomes true when the information dialog was showing or a lookup was
        // pending, and the dialog fields, title, refresh flags and expandability come back from
        // the bundle; on a fresh start bl is false.
        if (bundle != null) {
            bl = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = bl;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                bl = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown at once so the screen does not flash the no-track
                // text while the service reconnects.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            bl = false;
        }
        if ((intent = this.getIntent()) != null) {
            // A missing extra gives -1, meaning nothing is auto-played.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // When the manager is idle, the playlist is either requested from the manager or built
        // directly from resources. When it is still loading or expanding, for example after a
        // rotation, the result arrives later through PlaylistManagerReceiver.
        if (!Audioplayer_1592315156_d985d37f43_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592315156_d985d37f43_track_types, R.array.Audioplayer_1592315156_d985d37f43_track_files);
            // Expandable playlists load asynchronously; the screen has no playlist until the
            // LOADED or EXPANDED broadcast arrives, and the refresh menu item is kept.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist younger than one day is reused. With a dialog open or pending the
                // maximum age is 0, which forces a fresh load.
                long l = !this.showingTrackInfo && !bl ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(l);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved modes and this class as owner, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audioplayer_1592315156_d985d37f43/playlist_0";
                Playlist.PlaylistExpander loaded = builder.loadResources(this, R.array.Audioplayer_1592315156_d985d37f43_track_files, R.array.Audioplayer_1592315156_d985d37f43_track_titles, R.array.Audioplayer_1592315156_d985d37f43_track_descriptions, R.array.Audioplayer_1592315156_d985d37f43_track_types);
                loaded.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
                loaded.order = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is busy; a fresh start still needs to know whether the refresh item
            // belongs in the menu, while a recreated activity already restored both flags.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592315156_d985d37f43_track_types, R.array.Audioplayer_1592315156_d985d37f43_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, or marks it pending until the
            // menu exists.
            if (Audioplayer_1592315156_d985d37f43_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady later repeats this
        // with an explicit color.
        this.applyThemeColors(-1);
    }

    /**
     * With n equal to -1, controlColor comes from the toolbar theme when that theme attribute
     * resolves, otherwise it keeps its current value; any other n is used as given. indicatorColor
     * is then the theme's secondary color for controlColor, or controlColor itself when no theme
     * resolves.
     */
    private void applyThemeColors(int n) {
        TextView textView;
        ImageView imageView;
        if (n == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.controlColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.controlColor = n;
        }
        this.indicatorColor = this.controlColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.controlColor);
        }
        // Buttons are tinted with SRC_IN, so the icon shape keeps its alpha and takes the new
        // color.
        if ((imageView = (ImageView)this.findViewById(R.id.play)) != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.track_title)) != null) {
            textView.setTextColor(this.controlColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.controlColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.controlColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n2);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventKey() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The guard stops a second bind while the first is still waiting for its connection.
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev14664.app790259.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
            // Binding creates the service when it is not running.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is not unbound later
            // in onStop.
            this.cacheBound = this.bindService(new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and sets the field to
        // null, so the next onStart registers a fresh one.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
        // Before the service connects this shows the stopped, no-track state; onServiceConnected
        // calls it again with real values.
        this.updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audioplayer_1592315156_d985d37f43_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause so the list position and the current track survive even if the
        // process is killed afterwards.
        this.saveListState();
        this.retainedConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the file itself.
        if (this.playlistExpandable && !Audioplayer_1592315156_d985d37f43_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A sync still running would touch the cache service after it is unbound, so it is
        // cancelled here.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or whose service disconnected, is unbound too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Unbinding does not set audioCacheService to null, so code that checks it for null still
        // sees the old reference until the next connection replaces it.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached view references are dropped so that updatePlayerControls and setTrackTitle look
        // the views up again after restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A metadata lookup still running would call back into this activity after it is gone, so
        // it is cancelled.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // A running blink would keep posting to the main thread and hold this activity.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A lookup still in progress is saved so onCreate can restore pendingItem and the progress
        // dialog can restart it.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view because trackInfoScrollY is only
        // updated here and reset by showTrackInfo.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's serviceRef, and the result may be null, which
            // the following checks allow for.
            Audioplayer_1592315156_d985d37f43.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audioplayer_1592315156_d985d37f43.this.serviceBound = true;
            Audioplayer_1592315156_d985d37f43.this.updatePlayerControls();
            // A service that is already paused on this playlist gets a steady elapsed time instead
            // of a blink.
            if (Audioplayer_1592315156_d985d37f43.this.audioService != null && Audioplayer_1592315156_d985d37f43.this.isThisPlaylistPlaying() && Audioplayer_1592315156_d985d37f43.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audioplayer_1592315156_d985d37f43.this.stopTimeBlink();
            }
            if (Audioplayer_1592315156_d985d37f43.this.playlist != null && Audioplayer_1592315156_d985d37f43.this.audioService != null) {
                Playlist playlist = Audioplayer_1592315156_d985d37f43.this.audioService.getPlaylist();
                // If the service holds a non-empty playlist that is the same as this screen's, the
                // screen adopts the service's instance so both share its current index and state.
                // A service holding nothing, or an empty playlist, receives this screen's
                // playlist. A service busy with a different playlist is left alone.
                if (playlist != null && playlist.size() != 0) {
                    if (Audioplayer_1592315156_d985d37f43.this.playlist.isSamePlaylist(playlist)) {
                        Audioplayer_1592315156_d985d37f43.this.playlist = playlist;
                        Audioplayer_1592315156_d985d37f43.this.audioService.startIndex = 0;
                        Audioplayer_1592315156_d985d37f43.this.audioService.setResumeOnLoad(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audioplayer_1592315156_d985d37f43.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audioplayer_1592315156_d985d37f43.this.audioService.setPlaylist(Audioplayer_1592315156_d985d37f43.this.playlist);
                    Audioplayer_1592315156_d985d37f43.this.audioService.startIndex = 0;
                    Audioplayer_1592315156_d985d37f43.this.audioService.setResumeOnLoad(false);
                }
                // An auto-play row from the intent wins over the pending start of track 0; both
                // are cleared after one attempt, whether or not playback started.
                if (Audioplayer_1592315156_d985d37f43.this.autoPlayIndex >= 0) {
                    // As in refreshPlaylistView, a track that is playing is not interrupted.
                    AudioService service = Audioplayer_1592315156_d985d37f43.this.audioService;
                    if (service.isStopped() || service.isPaused() && !Audioplayer_1592315156_d985d37f43.this.playlist.isSamePlaylist(service.getPlaylist())) {
                        Audioplayer_1592315156_d985d37f43.this.playTrack(Audioplayer_1592315156_d985d37f43.this.autoPlayIndex);
                    }
                    Audioplayer_1592315156_d985d37f43.this.autoPlayIndex = -1;
                    Audioplayer_1592315156_d985d37f43.this.autoPlayPending = false;
                } else if (Audioplayer_1592315156_d985d37f43.this.autoPlayPending) {
                    Audioplayer_1592315156_d985d37f43.this.playTrack(0);
                    Audioplayer_1592315156_d985d37f43.this.autoPlayPending = false;
                }
            }
            // The service may report modes the screen had not shown yet, so the indicators are
            // redrawn at the end.
            Audioplayer_1592315156_d985d37f43.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audioplayer_1592315156_d985d37f43.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service gets the shared cache file as current and merges this screen's own
            // cache file into it before entries are reconciled.
            Audioplayer_1592315156_d985d37f43.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audioplayer_1592315156_d985d37f43.this.cacheBound = true;
            Audioplayer_1592315156_d985d37f43.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Audioplayer_1592315156_d985d37f43.this.audioCacheService.loadAndMerge("Audioplayer_1592315156_d985d37f43_cache.dat");
            Audioplayer_1592315156_d985d37f43.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audioplayer_1592315156_d985d37f43.this.cacheBound = false;
            // The cache listener is dropped together with the cache service.
            Audioplayer_1592315156_d985d37f43.this.cacheListener = null;
        }
    };

    /**
     * Seeds the manager's static slot with an empty playlist carrying this screen's name, start
     * mode, modes and owner class, then sends the resource array ids and the file name. The
     * manager expands the playlist, saves it to that file, and answers with PLAYLIST_EXPANDED or
     * ERROR; the refresh animation runs until one of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1592315156_d985d37f43_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audioplayer_1592315156_d985d37f43/playlist_0";
        builder.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        builder.order = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1592315156_d985d37f43_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1592315156_d985d37f43_track_files);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1592315156_d985d37f43_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592315156_d985d37f43_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1592315156_d985d37f43_track_types);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315156_d985d37f43_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, restores
     * the scroll position, starts a cache sync when the cache service is connected, and then
     * applies a pending auto-play once the service is also available.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1592315156_d985d37f43));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.audioCacheService != null) {
            this.syncCache();
        }
        if (this.playlist != null && this.audioService != null) {
            // An auto-play row is only played when the service is stopped, or paused on another
            // playlist; a service playing or paused on this playlist keeps its track. For example,
            // with the service paused on this playlist and autoPlayIndex 3, nothing starts, but
            // autoPlayIndex still becomes -1.
            if (this.autoPlayIndex >= 0) {
                boolean bl = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                // Without a pending start the method returns here, leaving autoPlayPending
                // untouched.
                if (!this.autoPlayPending) return;
                boolean bl = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onRowClick(int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        Audioplayer_1592315156_d985d37f43.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the screen's cursor to row n first, then, if the adapter has an item there and the
     * service is known, installs this playlist in the service and sends the play action with n as
     * the track index. The play intent also serves as the bind intent when the service connection
     * has dropped.
     */
    private void playTrack(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResumeOnLoad(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", n);
            this.startService(intent);
            // The cached title view is dropped so that the next updatePlayerControls takes the title
            // from the service.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerControls();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared with any screen that opens the same name, separate from
        // the per-activity preferences used for the list position.
        return this.getSharedPreferences("com.ixlerel.dev14664.app790259.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the screen's playlist and the indicator, then stores it
     * under "REPEAT_MODE" with a synchronous commit. The message, when non-empty, is shown in the
     * shared toast; the menu passes null so menu changes stay silent.
     */
    private void applyRepeatModeWithMessage(Playlist.RepeatMode repeatMode, String string) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.applyRepeatMode(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    /**
     * The screen's playlist is reshuffled whenever shuffle is chosen. The service's playlist gets
     * the new order too, and is reshuffled only when sharesOrder says it does not already follow
     * the screen's playlist, or when the screen has none. The choice is stored under
     * "PLAYLIST_MODE".
     */
    private void applyShuffleModeWithMessage(Playlist.PlaylistOrder playlistOrder, String string) {
        if (this.playlist != null) {
            this.playlist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE && (this.playlist != null ? !playlist.sharesOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.applyShuffleMode(playlistOrder);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    /**
     * The saved preference comes first, and it defaults to OFF when nothing was saved, so the
     * playlist and service fallbacks only apply when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order of sources as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder playlistOrder = this.readSavedShuffleMode();
        if (playlistOrder == null) {
            if (this.playlist != null) {
                playlistOrder = this.playlist.order;
            } else if (this.audioService != null) {
                playlistOrder = this.audioService.getPlaylistOrder();
            } else {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        // valueOf throws if the stored string is not the exact name of a RepeatMode constant.
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistOrder readSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        // valueOf throws if the stored string is not the exact name of a PlaylistOrder constant.
        return sharedPreferences != null ? Playlist.PlaylistOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // These are the activity's own preferences, separate from the mode
        // preferences in getPrefs.
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Row 0 is used when nothing was saved yet.
            int n = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(n);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved as the scroll position; -1, when no row is
            // fully visible, is saved as 0. The playback state and current track are stored
            // alongside when a playlist exists.
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", n);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its share icon when sharing is enabled,
        // and removed otherwise.
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the "off" entry and any other order checks "on".
                MenuItem menuItem2 = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem menuItem3 = subMenu.findItem(n);
                if (menuItem3 != null) {
                    menuItem3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // bl marks the item as handled; any item left false, including the two shuffle entries, is
        // also passed to the superclass.
        boolean bl;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bl = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so it can be restored after the expanded
                // playlist replaces the list.
                this.saveListState();
                this.expandPlaylist();
                Audioplayer_1592315156_d985d37f43.getEventKey();
                this.getActivityTitleForAnalytics();
                bl = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries are handled only with a playlist present; without one the item
                // goes to the superclass.
                if (this.playlist != null) {
                    this.applyRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatModeWithMessage(Playlist.RepeatMode.OFF, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.share: {
                // With a track loaded in the service the text is "listening to" plus the
                // now-playing text, followed by the track uri when it may be shared; without one,
                // the screen's current item is described. If both give nothing, the app's
                // listening source name is shared instead.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String string = this.audioService.getNowPlayingText();
                    if (string != null && string.length() > 0 && !string.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, string);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getListeningSourceName(this, this.appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                bl = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleModeWithMessage(Playlist.PlaylistOrder.SEQUENTIAL, null);
                bl = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleModeWithMessage(Playlist.PlaylistOrder.SHUFFLE, null);
                bl = false;
                break;
            }
            case R.id.stop: {
                // The stop action is sent as an intent rather than a direct call, so the service
                // handles it through its normal command path.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bl = true;
                break;
            }
            default: {
                bl = false;
                break;
            }
        }
        return bl || super.onOptionsItemSelected(menuItem);
    }

    private boolean isThisPlaylistPlaying() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(n)) return;
        AudioItem audioItem = this.playlist.getItem(n);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtones are only offered on devices with a phone, matching the check in
        // setItemAsSound.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareEnabled) return;
        contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist row set by populateContextMenu; -1 means no row and goes to
        // the superclass.
        int n = menuItem.getItemId();
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int n2 = menuItem.getGroupId();
        // Track info stores the row's item and opens progress dialog 3; onPrepareDialog then
        // starts the lookup for pendingItem.
        if (n2 == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(n);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean refresh = false;
        switch (n2) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // Sound requests first need permission to change system settings; with it, the
                    // storage permission is checked next, and without it, the write-settings
                    // screen is offered and the request continues in onActivityResult.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, n);
                        break;
                    }
                    this.requestWriteSettingsThenSet(1, n);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, n);
                        break;
                    }
                    this.requestWriteSettingsThenSet(2, n);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, n);
                        break;
                    }
                    this.requestWriteSettingsThenSet(3, n);
                }
                break;
            }
            case 4: {
                // Sharing a row uses describeItem, with the listening source name as fallback when
                // the item has nothing to describe; missing playlists and rows are reported in a
                // toast.
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(n);
                        if (audioItem != null) {
                            String text = this.describeItem(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getListeningSourceName(this, this.appNameId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            default: {
                switch (n2) {
                    // Downloads the row and asks the cache service to play it when done. Two
                    // RequestCodes.next values keep the two pending intents distinct. The play
                    // intent carries the row index, the playlist id, the manager's action prefix,
                    // the title when present and a pending intent that loads the saved playlist
                    // file.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(n);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String string = audioItem.title;
                                Intent playIntent = new Intent("com.ixlerel.dev14664.app790259.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", n);
                                playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1592315156_d985d37f43_PlaylistManager.getActionPrefix());
                                if (string != null && !string.isEmpty()) {
                                    playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TITLE", string);
                                }
                                Intent loadIntent = Audioplayer_1592315156_d985d37f43_PlaylistManager.createLoadIntent(this, "Audioplayer_1592315156_d985d37f43_playlist.json");
                                playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A connected cache service is called directly; otherwise the
                                    // same request goes out as a DOWNLOAD intent with autoplay on.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                    Audioplayer_1592315156_d985d37f43.getEventKey();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        // Same download without autoplay; live streams and items that cannot be
                        // downloaded are skipped.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(n);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the connected cache service; without it nothing
                        // happens.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(n);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14: {
                        this.playTrack(n);
                        Audioplayer_1592315156_d985d37f43.getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 15: {
                        this.playTrack(n);
                        Audioplayer_1592315156_d985d37f43.getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause only applies when this playlist is loaded in the service and the
                        // row is its current track; other rows are ignored.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setResumeOnLoad(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setResumeOnLoad(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 18: {
                        // For the current row of this playlist, playback seeks to 0 and the saved
                        // cache position is reset; for any other row only the saved position is
                        // reset. The list is redrawn whenever something changed.
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setResumeOnLoad(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setEntryPosition(this.playlist.getItemUri(n), 0);
                                }
                                refresh = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setEntryPosition(this.playlist.getItemUri(n), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        // Deletes the row's cached file, directly through the connected cache
                        // service or through a DELETE intent otherwise.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(n);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        // Unknown groups go to the superclass; every handled group falls through
                        // to return true.
                        return super.onContextItemSelected(menuItem);
                    }
                }
                break;
            }
        }
        return true;
    }

    private void requestStoragePermissionThenSet(int n, int n2) {
        // The pending code and row are stored first because the rationale dialog and the
        // permission prompt both finish asynchronously. With the permission already granted, the
        // sound is set at once and the pending values are cleared.
        this.pendingRequestCode = n;
        this.pendingRequestArg = n2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            // Every path except the positive button clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audioplayer_1592315156_d985d37f43.this.pendingRequestCode = -1;
                                Audioplayer_1592315156_d985d37f43.this.pendingRequestArg = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audioplayer_1592315156_d985d37f43.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audioplayer_1592315156_d985d37f43.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audioplayer_1592315156_d985d37f43.this.pendingRequestCode = -1;
                                Audioplayer_1592315156_d985d37f43.this.pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1592315156_d985d37f43.this.pendingRequestCode = -1;
                        Audioplayer_1592315156_d985d37f43.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, n);
            return;
        }
        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code does
        // nothing.
        switch (n) {
            case 1: {
                this.setItemAsSound(n2, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setItemAsSound(n2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setItemAsSound(n2, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    private void showPermissionDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the button constant.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int n, String[] arrstring, int[] arrn) {
        // For codes 1 to 3 the stored row is set as the matching sound only if the first result is
        // granted; any other code goes to the superclass. The pending request is cleared in every
        // case.
        switch (n) {
            case 1: {
                if (arrn.length > 0 && arrn[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (arrn.length > 0 && arrn[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (arrn.length > 0 && arrn[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, arrstring, arrn);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    private void requestWriteSettingsThenSet(int n, int n2) {
        this.pendingRequestCode = n;
        this.pendingRequestArg = n2;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audioplayer_1592315156_d985d37f43.this.pendingRequestCode = -1;
                        Audioplayer_1592315156_d985d37f43.this.pendingRequestArg = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app790259"));
                        Audioplayer_1592315156_d985d37f43.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audioplayer_1592315156_d985d37f43.this.pendingRequestCode = -1;
                        Audioplayer_1592315156_d985d37f43.this.pendingRequestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audioplayer_1592315156_d985d37f43.this.pendingRequestCode = -1;
                Audioplayer_1592315156_d985d37f43.this.pendingRequestArg = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the permission to change settings is granted at install, so no check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called when a metadata lookup finishes. Both fields are cleared at once, but the dialogs are
     * changed through the handler, which was created with the activity and so runs them on the
     * main thread. The progress dialog is removed and the information dialog is filled and shown.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audioplayer_1592315156_d985d37f43.this.removeDialog(3);
                    // A real result is compared against the shared empty result by reference. Its
                    // description, when non-empty, follows the title after a blank line, e.g.
                    // "Song" plus two line separators plus "Live set".
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        String string = System.getProperty("line.separator");
                        if (loadResult.getDescription().length() > 0) {
                            Audioplayer_1592315156_d985d37f43.this.trackInfoTitle = audioItem.title + string + string + loadResult.getDescription();
                        } else {
                            Audioplayer_1592315156_d985d37f43.this.trackInfoTitle = audioItem.title;
                        }
                        // Stream status lines give online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        Audioplayer_1592315156_d985d37f43.this.trackInfoShoutcast = new StringBuilder()
                                .append(Audioplayer_1592315156_d985d37f43.this.getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(string)
                                .append(Audioplayer_1592315156_d985d37f43.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)).append(string)
                                .append(Audioplayer_1592315156_d985d37f43.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners)).append(string)
                                .append(Audioplayer_1592315156_d985d37f43.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners)).append(string)
                                .append(Audioplayer_1592315156_d985d37f43.this.getString(R.string.metadata_bitrate, loadResult.bitrate)).toString();
                    } else {
                        Audioplayer_1592315156_d985d37f43.this.trackInfoTitle = audioItem.title;
                        Audioplayer_1592315156_d985d37f43.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    Audioplayer_1592315156_d985d37f43.this.trackInfoArtist = "";
                    Audioplayer_1592315156_d985d37f43.this.trackInfoAlbum = "";
                    Audioplayer_1592315156_d985d37f43.this.trackInfoYear = "";
                    Audioplayer_1592315156_d985d37f43.this.trackInfoDescription = audioItem.description;
                    Audioplayer_1592315156_d985d37f43.this.trackInfoScrollY = 0;
                    Audioplayer_1592315156_d985d37f43.this.showingTrackInfo = true;
                    Audioplayer_1592315156_d985d37f43.this.showDialog(2);
                }
            });
        }
    }

    private boolean isNewMetadata(String string) {
        // Any non-null uri that differs from lastBadHtml counts as new; null never does.
        return string != null && !string.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int n) {
        Dialog dialog;
        switch (n) {
            case 2: {
                // The information dialog's view is kept in trackInfoView so onPrepareDialog can
                // fill it and onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        Audioplayer_1592315156_d985d37f43.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1592315156_d985d37f43.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // An indeterminate progress dialog is shown while the lookup runs; cancelling it
                // with back cancels the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only acts when a lookup is running; a finished lookup has already
                        // cleared metadataTask in showTrackInfo.
                        if (Audioplayer_1592315156_d985d37f43.this.metadataTask != null) {
                            Audioplayer_1592315156_d985d37f43.this.metadataTask.cancel(true);
                            Audioplayer_1592315156_d985d37f43.this.metadataTask = null;
                            Audioplayer_1592315156_d985d37f43.this.pendingItem = null;
                            Audioplayer_1592315156_d985d37f43.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Each section's heading, divider and text are shown only when the text is non-empty, and
        // hidden otherwise.
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or missing title shows the no-title message instead.
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                view2 = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                view2 = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                view2 = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audioplayer_1592315156_d985d37f43.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (n == 3) {
            // Live streams use a stream status lookup, unless the uri matches lastBadHtml, in
            // which case basic information is shown at once. Assets are read from the app's
            // assets, and every other item is fetched by uri.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.playerType.isLiveStream()) {
                    if (this.isNewMetadata(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        LiveStreamMetadataTask liveStreamMetadataTask = new LiveStreamMetadataTask(new TrackInfoDownloadCallback(this, audioItem));
                        this.metadataTask = liveStreamMetadataTask;
                        liveStreamMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                MetadataCallback metadataCallback = new TrackInfoReadyCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
                    this.metadataTask = assetMetadataTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder, when set, prefixes the asset name; for example
                        // folder "music" and file "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        // On an open failure the info dialog still appears with the title only.
                        if (this.handler != null) {
                            this.handler.post(new ShowBasicTrackInfoTask(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(metadataCallback);
                this.metadataTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, such as after a restore that lost it, the progress dialog is
            // closed and the lookup reported as failed.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public void onActivityResult(int n, int n2, Intent intent) {
        // 50 is the request code used when the write-settings screen was opened. If the permission
        // is now granted, the stored request continues with the storage permission check;
        // otherwise it is dropped.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        // Other request codes are passed to the superclass, and 50 is passed on as well.
        super.onActivityResult(n, n2, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and a phone for the ringtone type. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the ringtone type, and reports
     * back through SetRingtoneReceiver.
     */
    private void setItemAsSound(int n, int n2) {
        if (Audioplayer_1592315156_d985d37f43.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                if (audioItem != null) {
                    if (!audioItem.playerType.isLiveStream()) {
                        // Notification and alarm sounds do not need a phone, so only the ringtone
                        // type is refused on devices without one.
                        if (this.hasTelephony() || n2 != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_TYPE", n2);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(n2)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(n2)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int n) {
        // TYPE_ALARM leaves the switch and returns the alarm label; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException.
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: 
        }
        return this.getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted, writable state counts; read-only or missing storage returns
        // false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out empty parts, e.g. "Song (Band, 1999)",
     * followed by the URI when it can be shared. Without a title only the URI is used. With
     * neither, the result is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String string3 = audioItem.artist;
                String string2 = audioItem.album;
                String string4 = audioItem.year;
                // Each part counts only when non-null and non-empty, and the present parts are
                // joined with ", " in artist, album, year order; for example artist empty, album
                // "LP" and year "1999" gives "Song (LP, 1999)".
                boolean bl = string3 != null && string3.length() > 0;
                boolean bl2 = string2 != null && string2.length() > 0;
                boolean bl3 = string4 != null && string4.length() > 0;
                if (bl || bl2 || bl3) {
                    String text = title + " (";
                    if (bl) {
                        text = text + string3;
                        if (bl2) {
                            text = text + ", " + string2;
                        }
                        if (bl3) {
                            text = text + ", " + string4;
                        }
                    } else if (bl2) {
                        text = text + string2;
                        if (bl3) {
                            text = text + ", " + string4;
                        }
                    } else if (bl3) {
                        text = text + string4;
                    }
                    title = text + ")";
                }
                string = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening-to message; an empty one stays empty
        // so callers can substitute their own fallback.
        return string.length() > 0 ? this.getString(R.string.listening_to, string) : "";
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int n = view.getId();
        if (n == R.id.play) {
            // Play installs the screen's playlist in the service and plays its current row, or row
            // 0 without a playlist.
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audioplayer_1592315156_d985d37f43.getEventKey();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (n == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (n == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (n == R.id.prev) {
            // When the service holds this playlist, skipping is done by the service; otherwise
            // only the screen's cursor moves and the list is redrawn to show it.
            if (this.isThisPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (n == R.id.next) {
            if (this.isThisPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (n == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode in a toast.
            if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                this.applyShuffleModeWithMessage(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.applyShuffleModeWithMessage(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (n != R.id.indicator_repeat) return;
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
        // each step.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
            case OFF: {
                this.applyRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.applyRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.applyRepeatModeWithMessage(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            }
            default:
                break;
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is only remembered; onCreateOptionsMenu starts the
        // animation once the item exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Enabled controls need the service to hold this playlist; otherwise the controls show a
        // stopped, empty state and the list is redrawn.
        if (this.audioService != null && this.isThisPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The seek bar's maximum is the duration reported by the service, so positions
                // from the service and from POSITION_CHANGED broadcasts can be used as raw
                // progress.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is only replaced when no view is cached or it shows nothing or the
                // no-track text; playTrack drops titleView so a new track's title is taken over.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int n = this.audioService.getPosition();
                // -1 means the service has no position or duration yet, and the text shows 0:00
                // instead.
                if (n != -1) {
                    this.seekBar.setProgress(n);
                    this.setCurrentTimeText(TimeFormatter.format(n));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int n2 = this.audioService.getDuration();
                if (n2 != -1) {
                    this.setTotalTimeText(TimeFormatter.format(n2));
                } else {
                    this.setTotalTimeText("0:00");
                }
                // While playing, progressUpdater is scheduled to refresh the position after one
                // second and keeps rescheduling itself.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is installed on each call. Only user drags seek the service, and only
            // while it holds this playlist, but the elapsed time text always follows the drag.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
                    if (bl && Audioplayer_1592315156_d985d37f43.this.audioService != null) {
                        if (Audioplayer_1592315156_d985d37f43.this.isThisPlaylistPlaying()) {
                            Audioplayer_1592315156_d985d37f43.this.audioService.seekTo(n);
                        }
                        Audioplayer_1592315156_d985d37f43.this.setCurrentTimeText(TimeFormatter.format(n));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.setPlayButtonsVisible(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayButtonsVisible(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.startTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long l) {
        // The manager answers with PLAYLIST_LOADED when the saved file is younger than the given
        // age in milliseconds, and with PLAYLIST_NOT_LOADED otherwise.
        Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.action.LOAD", null, this, Audioplayer_1592315156_d985d37f43_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315156_d985d37f43_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315156_d985d37f43.PlaylistManager.action.SAVE", null, this, Audioplayer_1592315156_d985d37f43_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315156_d985d37f43_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE request, since the
        // intent carries only the file name.
        Audioplayer_1592315156_d985d37f43_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setPlayButtonsVisible(boolean bl) {
        // Pause is shown only when asked for and the service holds this playlist; in every other
        // case play is shown.
        boolean bl2 = false;
        if (bl && this.isThisPlaylistPlaying()) {
            bl2 = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (bl2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (bl2) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    private void applyShuffleMode(Playlist.PlaylistOrder playlistOrder) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        // The active SHUFFLE mode keeps the current icon in controlColor, while SEQUENTIAL and any
        // other order reset the icon in indicatorColor.
        switch (playlistOrder) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        // ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the repeat icon and differ only in
        // color.
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String string) {
        // Null or empty messages are ignored.
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                // One toast is reused, so rapid taps replace the message instead of queuing
                // toasts.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String string) {
        // Views are looked up lazily and cached; the cache stays valid across restarts because
        // these references are not cleared in onStop.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(string);
        }
    }

    private void setCurrentTimeText(String string) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }

    private void setTrackTitle(String string) {
        // statusText is updated even when the view cannot be found, so the title survives into the
        // saved state.
        this.statusText = string;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(string);
        }
    }

    /**
     * Posted on the seek bar, it reschedules itself every 1000 ms while the service is playing and
     * stops when playback stops, the service is gone, or onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audioplayer_1592315156_d985d37f43.this.audioService == null) {
                return;
            }
            if (Audioplayer_1592315156_d985d37f43.this.seekBar != null) {
                int n = Audioplayer_1592315156_d985d37f43.this.audioService.getPosition();
                // A position of -1 is passed to the seek bar as is, which ProgressBar clamps to 0,
                // while the text shows 0:00.
                if (n != -1) {
                    Audioplayer_1592315156_d985d37f43.this.seekBar.setProgress(n);
                    Audioplayer_1592315156_d985d37f43.this.setCurrentTimeText(TimeFormatter.format(n));
                } else {
                    Audioplayer_1592315156_d985d37f43.this.seekBar.setProgress(n);
                    Audioplayer_1592315156_d985d37f43.this.setCurrentTimeText("0:00");
                }
                if (Audioplayer_1592315156_d985d37f43.this.audioService.isPlaying()) {
                    Audioplayer_1592315156_d985d37f43.this.seekBar.postDelayed(Audioplayer_1592315156_d985d37f43.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Each tick flips the elapsed time between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audioplayer_1592315156_d985d37f43.this.currentTimeView == null) {
                return;
            }
            // The state is flipped after each tick, so the time is shown on one tick and hidden on
            // the next.
            if (Audioplayer_1592315156_d985d37f43.this.blinkVisible) {
                Audioplayer_1592315156_d985d37f43.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Audioplayer_1592315156_d985d37f43.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audioplayer_1592315156_d985d37f43.this.blinkVisible = !Audioplayer_1592315156_d985d37f43.this.blinkVisible;
        }
    });

    private void startTimeBlink() {
        // The blink only starts once the elapsed-time view has been found, and starts from a
        // visible time.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String string) {
        // A file counts as available only when the cache service is connected and a non-empty name
        // exists in its cache directory; for example "abc.mp3" is checked as that name inside
        // getCachePath.
        return this.audioCacheService != null && string != null && string.length() > 0
                && new File(this.audioCacheService.getCachePath(), string).exists();
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop dropped it, then zeroes the progress and the
        // elapsed time.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void stopTimeBlink() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // The last tick may have hidden the time, which must stay shown while paused.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the cache sync for the current playlist, replacing one still running.
     */
    private void syncCache() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The activity reference must be set before execute, because doInBackground reads the
        // playlist and both services through it.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Hands the given playlist to the service, carrying over the current track if the service plays the same playlist.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals this one there is nothing to carry over; a
                // playlist with a different identity leaves the service untouched.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept if its item is still the service's current item;
                    // otherwise the current item is looked up in the new playlist, first as an
                    // item and then by uri. A missing item gives -1, and only a valid index moves
                    // the new playlist's cursor.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows and controls match
                // what the service is doing.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from the saved preferences, falling back to the playlist or
        // the service.
        this.applyShuffleMode(this.getShuffleMode());
        this.applyRepeatMode(this.getRepeatMode());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
