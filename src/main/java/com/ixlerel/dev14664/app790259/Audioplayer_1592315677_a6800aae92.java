/*
 * Drives an audio player screen: a RecyclerView lists the tracks of a Playlist, the transport
 * buttons and context-menu items send action intents to a bound AudioService, and that service's
 * local broadcasts update the title, times, seek bar and play or pause buttons. The playlist is
 * built directly from resource arrays. When those arrays mark it expandable, the PlaylistManager
 * service loads or expands it instead and hands the result back through a static shared playlist
 * plus a broadcast. A bound AudioCacheService holds per-track cache state, which CacheUpdateTask
 * reconciles with files and playback in the background. Services and receivers are bound and
 * registered in onStart and released in onStop.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as click listener for the transport buttons and as row-click and context-menu source for
 * PlaylistAdapter. The adapter's callbacks land in onRowClick and populateContextMenu, and the
 * chosen menu items come back through onContextItemSelected with the row position as item id.
 */
public class Audioplayer_1592315677_a6800aae92 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnContextMenuPopulator {

    private static boolean defaultFlag = true;
    /**
     * Palette color from onToolbarSwatchReady, used as the background of the inflated music
     * controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int swatchColor;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog for id 2; onPrepareDialog fills it
     * and onSaveInstanceState reads the offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and compared with the no_track string to decide whether a stop blanks the title
     * and whether refreshSeekBar may replace it.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Background pass that reconciles the cache service's entry for each playlist track with the
     * files on disk and with the service's playback state. Its activity field must be set before
     * execute, which syncCache does. The Boolean result tells onPostExecute whether the list needs
     * redrawing.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Owning activity, assigned by syncCache right before execute; doInBackground dereferences
         * it without a check.
         */
        Audioplayer_1592315677_a6800aae92 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // With no playlist or no bound cache service the pass changes nothing and reports
            // false, so no redraw follows.
            Playlist currentPlaylist = activity.playlist;
            boolean notifyAdapter = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is off, each fileExists test below is false, so every cached entry
                // marked downloaded loses the mark and every DOWNLOADED entry falls back to NONE.
                boolean cacheFiles = CachePreferences.isCachingEnabled();
                // Auto-download lets QUEUED entries start downloading during this pass, and only
                // in the branch with a connected playback service; without it they stay queued.
                boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

                // Two loops follow: with the playback service connected, entries are also brought
                // in line with what is playing; without it only the file checks run.
                if (activity.audioService != null) {
                    // The service's current track counts only when the service holds this same
                    // playlist; otherwise a placeholder from AudioItem.empty() takes its place in
                    // the comparisons below.
                    boolean isPlaylistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    // isCancelled is tested before each track, so cancel(true) from syncCache or
                    // onStop ends the pass between tracks.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null slots in the playlist are skipped.
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        // Only tracks that already have a cache entry are reconciled; tracks
                        // without one get no cache state here.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // The entry claims a finished download: the mark is cleared when the
                            // file under the cache path is gone or caching is off, and the list is
                            // flagged for redraw.
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheFiles && hasCacheFile(activity, cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setEntryDownloaded(uri, false);
                                    notifyAdapter = true;
                                }
                            } else {
                                // The entry is in DOWNLOADED state without the downloaded mark:
                                // the mark is set when the file exists, otherwise the state falls
                                // back to NONE. Either way the list is redrawn.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheFiles && hasCacheFile(activity, cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setEntryDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notifyAdapter = true;
                                }
                            }

                            // The state is read from the entry object fetched before the updates
                            // above.
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued entry starts downloading only when auto-download is on and
                            // the track is downloadable and not a live stream.
                            if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.playerType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) && (!isPlaylistLoaded ||
                                    !isCurrent)) {
                                // A PLAYING or STREAMING mark on a track that is not the service's
                                // current one, or on any track while the service holds another
                                // playlist, is stale and reset to STOPPED.
                                activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                notifyAdapter = true;
                            }
                        }

                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the entry
                        // as set above.
                        if (isPlaylistLoaded && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                notifyAdapter = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                                notifyAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the download marks are checked; queued
                    // downloads and playback states wait for a later pass with the service
                    // connected.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheFiles && hasCacheFile(activity, cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setEntryDownloaded(uri, false);
                                    notifyAdapter = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheFiles && hasCacheFile(activity, cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setEntryDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notifyAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any entry changed; for example, one stale PLAYING mark reset to STOPPED is
            // enough to redraw the whole list.
            return notifyAdapter;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean notifyAdapter) {
            // Runs on the main thread; a pass cancelled by a newer syncCache skips the redraw and
            // leaves it to the newer task.
            if (!isCancelled()) {
                // The whole adapter is redrawn because the pass does not record which rows
                // changed.
                if (notifyAdapter && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns AudioService's local broadcasts into UI updates: state changes set buttons, seek bar
     * and blink; position updates move the seek bar; text updates set the title; errors replace
     * it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            // If no playlist loaded, don't care what happens with service
            if (!isServiceReady()) {
                // Broadcasts that arrive while the service is unbound (audioService null) are
                // dropped here as well.
                return;
            }
            if ("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.STATE");
                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant, so the service must send a constant's exact name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // A new track is being prepared: its title comes from the service, pause is
                    // shown, blinking stops, and position and time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // refreshSeekBar re-reads duration and position and, while playing, schedules
                    // progressRunnable for the once-per-second updates.
                    case Playing:
                        refreshSeekBar();
                        setPlayButtons(true);
                        resetBlink();
                        break;

                    // While paused the current-time label blinks until resetBlink runs on a later
                    // Preparing, Playing or Stopped state.
                    case Paused:
                        setPlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it may need to be found again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtons(false);
                        resetBlink();
                        // The title is blanked only when it shows real text; a null title or the
                        // no_track string stays as it is.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every handled state change redraws the list so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position uses the same units as the seek bar's max, which refreshSeekBar
                    // takes from the service's duration; a missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev14664.app790259.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track string. Non-empty text arriving while
                // the service is stopped blanks a title that shows real text, matching the Stopped
                // case; when the title is null or no_track, the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev14664.app790259.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
        }
    }

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED adopt the manager's shared playlist,
     * apply the stored shuffle and repeat modes, hand it to the service and redraw. NOT_LOADED
     * falls back to expansion, and among errors only an expansion error affects the UI, by
     * stopping the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //
                // Playlist loaded, replace activity's playlist with the loaded one
                //
                boolean wasAutoPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes come from preferences first, so the stored user choice overrides whatever
                // the loaded playlist carries. wasAutoPlaying, computed above against the old
                // playlist, is true only with a service that holds no playlist or the same one, so
                // audioService is non-null where it is used below.
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist.RepeatMode mode = getRepeatMode();

                // The loaded playlist travels through the manager's static shared slot, not the
                // broadcast; a null slot leaves everything unchanged.
                Playlist managerPlaylist = Audioplayer_1592315677_a6800aae92_PlaylistManager.getSharedPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = mode;
                    playlist.order = order;

                    //
                    // Update AudioService's playlist
                    //
                    syncServicePlaylist(playlist);

                    // syncServicePlaylist ran above with playlist already replaced, so inside it
                    // the local and the loaded playlist are the same object; the adapter then
                    // switches to it and the icons follow the applied modes.
                    updateAdapter();
                    updateIcons();

                    //
                    // Make sure we have a copy in our app file
                    //
                    savePlaylist();

                    //
                    // If autoplaying and audio service same as this playlist, update audio service's playlist
                    //
                    if (wasAutoPlaying) {
                        // When the service was idle or on this playlist before the swap, it is
                        // pointed at the new object with start index 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // refreshSeekBar runs after the swap so isServiceReady compares the service
                    // against the new playlist.
                    refreshSeekBar();

                    // A paused service restarts the blink, which refreshSeekBar leaves untouched.
                    if (audioService != null && isServiceReady()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading gave no usable saved playlist, so the playlist is rebuilt by expansion,
                // which also starts the refresh spinner.
                expandPlaylist();

            } else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //
                // Expansion complete
                //
                boolean wasAutoPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Same adoption as for LOADED but without savePlaylist, because the expand request
                // already asks the manager to save after expanding.
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist.RepeatMode mode = getRepeatMode();

                Playlist managerPlaylist = Audioplayer_1592315677_a6800aae92_PlaylistManager.getSharedPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = mode;
                    playlist.order = order;

                    //
                    // Update AudioService's playlist
                    //
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateIcons();

                    if (wasAutoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the shared slot was empty.
                stopRefreshAnimation();

            } else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING changes the UI; loading and saving errors leave it as it
                // is. Enum.valueOf throws on a status name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set when the playback connection is made and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection is made; CacheUpdateTask and the context-menu cache actions
     * read it, and several of those actions start AudioCacheService with an intent when it is
     * null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each one only when it is null, and onStop unregisters and clears it, so a repeated onStart
     * does not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local playlist shown in the list. It may be swapped for the manager's shared playlist or for
     * the service's own instance, so code must read this field again rather than keep an earlier
     * reference.
     */
    private Playlist playlist;

    /**
     * Local broadcasts reach only receivers in this process; all three receivers register through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * One checker shared by all instances; isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Returns audio_event, built by lowercasing the activity type and appending _event.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    // For async metadata retrieval
    AudioItem pendingItem;
    /**
     * Metadata fetch in flight for the track-info dialog; cancelled from the progress dialog's
     * cancel and in onDestroy, and cleared by showTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * Text for the track-info dialog sections, set by showTrackInfo and read by onPrepareDialog;
     * saved in the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is shown; its OK button and cancel clear it. onCreate uses
     * it to pass age 0 instead of one day when loading the playlist file.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view; written to the saved state only while the
     * dialog shows, and reapplied after the description text is set.
     */
    int trackInfoScrollY;

    private CacheListener cacheListener;
    /**
     * Holds bindService's result, so true means a bind was requested; onStop unbinds only then.
     */
    private boolean cacheBound;
    /**
     * Current cache pass; replaced by syncCache and cancelled in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * True when the track resource arrays call for expansion through PlaylistManager. It decides
     * whether the playlist is loaded from and saved to the json file and whether onRestart
     * re-syncs it.
     */
    private boolean playlistExpandable;

    /**
     * -1 until onCreate asks AppUtils; the share text falls back to this source's name when
     * nothing else describes the track.
     */
    int listeningSourceId = -1;

    /**
     * When true, row 0 is played once both the service and the playlist are ready; onCreate sets
     * it false.
     */
    private boolean playFirstPending;

    /**
     * Sound request awaiting permission: pendingType is 1 for ringtone, 2 for notification or 3
     * for alarm and doubles as the permission request code, while pendingTrack is the row. Both
     * are -1 when nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Compared by isNewHtml: a live-stream item with this URI gets no page fetch and shows basic
     * info only. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is answered by the shared checker using the key material.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Refresh action in the options menu, or null when the menu is not created yet or has no
     * refresh action; expanding it shows the spinner.
     */
    private MenuItem refreshItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Remembers a spinner request made while refreshItem was null; onCreateOptionsMenu starts the
     * spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1592315677_a6800aae92_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1592315677_a6800aae92_activity_title);
        // The controls bar is a ViewStub; inflating with NO_ID keeps the id from the
        // music_controls layout, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached here for setPlayButtons, which toggles which of the two is visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningSourceId == -1) {
            listeningSourceId = AppUtils.getListeningSourceId(this);
        }

        boolean hasTrackInfo = false;
        // hasTrackInfo marks a restore where the info dialog was open or a metadata fetch was
        // pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title first keeps the last text visible until the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once the playlist and the service are ready; -1
            // means none. Example: 2 plays the third row through updateAdapter or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;
        // While the manager is already loading or expanding no new request is made; its broadcast
        // will deliver the playlist.
        if (!Audioplayer_1592315677_a6800aae92_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audioplayer_1592315677_a6800aae92_track_types,
                    R.array.Audioplayer_1592315677_a6800aae92_track_files));
            if (playlistExpandable) {
                // Expandable playlists get the refresh menu action.
                needRefreshAction = true;
                // A saved playlist may be up to one day old on a normal start. When track info is
                // being shown or fetched after a restore, age 0 is passed.
                long maxPlaylistAgeMillis = !showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // The manager reads the json file and answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylistFile(maxPlaylistAgeMillis);

            } else {
                //
                // Create playlist directly
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1592315677_a6800aae92/playlist_2";
                expander = expander.loadResources(this,
                        R.array.Audioplayer_1592315677_a6800aae92_track_files,
                        R.array.Audioplayer_1592315677_a6800aae92_track_titles,
                        R.array.Audioplayer_1592315677_a6800aae92_track_descriptions,
                        R.array.Audioplayer_1592315677_a6800aae92_track_types);
                expander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here; on a
            // restore the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = (Playlist.isExpandable(this, R.array.Audioplayer_1592315677_a6800aae92_track_types,
                        R.array.Audioplayer_1592315677_a6800aae92_track_files));
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1592315677_a6800aae92_PlaylistManager.isExpanding(this)) {
                // Only expansion shows the spinner; a plain load does not.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get current rotation and store it in lastRotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * originalColor -1 means derive themeColor from the toolbar theme's control color; any other
     * value is used directly. indicatorColor is the theme's secondary color for it, or themeColor
     * itself when the theme attribute does not resolve. Transport controls and times are tinted
     * with themeColor, the shuffle and repeat indicators with indicatorColor.
     */
    private void applyColors(int originalColor) {
        if (originalColor == -1) {
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // When the attribute does not resolve (0), themeColor keeps its current value.
            if (id != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, id));
            }
        } else {
            themeColor = originalColor;
        }

        indicatorColor = themeColor;
        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, id), themeColor);
        }

        ImageView imageViewPlay = (ImageView) findViewById(R.id.play);
        if (imageViewPlay != null) {
            imageViewPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageViewPause = (ImageView) findViewById(R.id.pause);
        if (imageViewPause != null) {
            imageViewPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textViewTrackTitle = (TextView) findViewById(R.id.track_title);
        if (textViewTrackTitle != null) {
            textViewTrackTitle.setTextColor(themeColor);
        }
        TextView textViewTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (textViewTimeCurrent != null) {
            textViewTimeCurrent.setTextColor(themeColor);
        }
        ImageView imageViewPrevious = (ImageView) findViewById(R.id.prev);
        if (imageViewPrevious != null) {
            imageViewPrevious.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageViewNext = (ImageView) findViewById(R.id.next);
        if (imageViewNext != null) {
            imageViewNext.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textViewTimeTotal = (TextView) findViewById(R.id.time_total);
        if (textViewTimeTotal != null) {
            textViewTimeTotal.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int originalColor) {
        // -1 means no swatch: the controls' background stays, but the colors are still reapplied
        // from originalColor.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicToolbar != null) {
                musicToolbar.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(originalColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while a connection is pending; onStop unbinds in
        // either state.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START action with player type 0; the connection callback sets audioService.
            Intent intent = new Intent("com.ixlerel.dev14664.app790259.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's result is stored, so a bind that could not be requested is tried again
            // on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These actions match the branches in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The service is usually not connected yet, so this shows the no-track state;
        // onServiceConnected refreshes again.
        refreshSeekBar();
    }

    @Override
    protected void onRestart() {
        // On returning to the screen, an expandable playlist is re-synced from the manager's
        // persisted status: EXPANDED re-expands, SAVED reloads a file up to one day old, and other
        // statuses change nothing.
        super.onRestart();
        if(playlistExpandable) {
            AdManager.reset();
            PlaylistStatus savedStatus = Audioplayer_1592315677_a6800aae92_PlaylistManager.readStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        // The first fully visible row is stored so restoreScroll can return to it.
        saveScroll();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the current playlist, but not while the manager is already saving or expanding.
        if (playlistExpandable && !Audioplayer_1592315677_a6800aae92_PlaylistManager.isSavingOrExpanding(this)) {
            //
            // Save in case we now have an updated version
            //
            savePlaylist();
        }
        // The running cache pass is cancelled because the cache service is unbound right after.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Also unbinds while a bind is still pending, because bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later lookups find them again; a null trackTitleView also
        // lets refreshSeekBar take the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A pending metadata fetch is cancelled so its result is not delivered to this activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // A running blink would keep posting to the main thread and hold this activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart until the next onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Parcelable track is kept so a fetch in progress can restart after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Seeds the manager's shared slot with a playlist carrying name, start mode, modes and owner,
     * then asks PlaylistManager to fill it from the four resource arrays and save it to the json
     * file. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1592315677_a6800aae92_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1592315677_a6800aae92/playlist_2";
        expander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1592315677_a6800aae92_PlaylistManager.setSharedPlaylist(expander.build());
        playlistIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1592315677_a6800aae92_track_files);
        playlistIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1592315677_a6800aae92_track_titles);
        playlistIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592315677_a6800aae92_track_descriptions);
        playlistIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1592315677_a6800aae92_track_types);
        playlistIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315677_a6800aae92_playlist.json");
        playlistIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter the first time and swaps in the current playlist afterwards, then
     * restores scroll, starts a cache pass and serves a pending auto-play. Auto-play needs the
     * service; without it nothing is consumed and onServiceConnected handles it. Example:
     * autoPlayTrack 2 with the service stopped plays row 2 and resets autoPlayTrack to -1.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audioplayer_1592315677_a6800aae92));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        syncCache();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track already playing is not interrupted: playback starts only on a stopped
                // service or on one paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return before the flag is cleared.
                if (!playFirstPending) {
                    return;
                }
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Runs the cache update pass for the current playlist, replacing one still running.
     */
    private void syncCache() {
        // The old pass stops between tracks, and its onPostExecute skips the redraw because it is
        // cancelled.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        // A fresh task each time, since an AsyncTask instance can be executed only once.
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks index as current, hands the playlist to the service and sends the play action with
     * that index. Nothing is sent when the adapter has no item at index or the service is not
     * connected. Clearing trackTitleView makes refreshSeekBar take the new title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            // Not bound yet: bind with the same intent so the connection callback refreshes the
            // UI; otherwise refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences hold the shuffle and repeat modes; the activity's own preferences from
        // getPreferences hold the scroll row.
        return getSharedPreferences("com.ixlerel.dev14664.app790259.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies order to the local playlist and to the service's playlist, redraws the shuffle icon
     * and stores the mode; commit writes synchronously. A null or empty toastMessage, as passed
     * from the options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.order = order;
            // Choosing SHUFFLE reshuffles the local playlist on every call.
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a different object from the local one, so its order is set
        // separately.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrder(playlist) : true)) {
                //
                // Shuffle service playlist only if we have no local playlist or it differs.
                //
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preference first: readShuffleMode yields SEQUENTIAL when nothing is stored and null only
     * without a preferences object; only then do the playlist's order, the service's order and
     * finally SEQUENTIAL serve as fallbacks.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = readShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same pattern as setShuffleMode: service, local playlist, icon, stored preference, optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preference first, then the playlist, the service and OFF, in the same way as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * valueOf throws when the stored name is not a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws when the stored name is not a RepeatMode constant.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private void restoreScroll() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // With no fully visible row the layout manager gives NO_POSITION, stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and the current index are stored next to the
                        // scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon when enabled, and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so startRefreshAnimation can expand it; a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Radio states mirror the current modes each time the menu is prepared. Example: repeat
        // ALL_TRACKS checks repeat_mode_all, and any mode other than the two repeats checks
        // repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items go to the base class; the shuffle items apply the mode and still fall
        // through to it.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes apply only with a playlist; without one the item goes to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Answers with the no_current_track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, since expansion replaces the list and
                // updateAdapter restores the saved row.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // Share text, in order: now-playing text plus shareable URI from the service; else
                // the local current item through describeItem; else a generic line naming the
                // listening source. Example: text Song A and URI U give listening_to with Song A,
                // followed by a space and U.
                String what = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (what.length() > 0) {
                            what = what + " ";
                        }
                        what = what + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    what = describeItem(playlist.getCurrentItem());
                }
                if (what.length() == 0) {
                    what = getString(R.string.listening_to, AppUtils.getListeningSourceName(this, listeningSourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist the local one. Most
     * controls act on the service only then.
     */
    private boolean isServiceReady() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds entries for a valid row: track info (group 6, only when the item exists), ringtone
     * (group 1, only with phone hardware), notification (2), alarm (3) and share (4). Each entry's
     * item id is the row position, which onContextItemSelected uses as the playlist index.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOption && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group the action; id -1 goes to the base
        // class.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {

            case 1: // Use as ringtone
                if (ringtoneOption) {
                    // Without WRITE_SETTINGS the user is first sent to grant it; onActivityResult
                    // then resumes with the storage permission step.
                    if(canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        setWriteSettingsSound(1, id);
                    }
                }
                return true;

            case 2: // Use as notification
                if (notificationOption) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        setWriteSettingsSound(2, id);
                    }
                }
                return true;

            case 3: // Use as alarm sound
                if (alarmOption) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        setWriteSettingsSound(3, id);
                    }
                }
                return true;

            case 4: { // Share
                if (shareOption) {
                    Intent intent = null;
                    // Share text comes from describeItem, or from the generic listening-source
                    // line when that is empty.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            String what = describeItem(selected);
                            if (what.length() == 0) {
                                what = getString(R.string.listening_to, AppUtils.getListeningSourceName(this, listeningSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, what);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case 6: { // Track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        // pendingItem tells onPrepareDialog which track to fetch when progress
                        // dialog 3 is shown.
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    // Live streams and tracks that are not downloadable are ignored.
                    if (selected != null && selected.isDownloadable() && !selected.playerType.isLiveStream()) {
                        // Two request codes from RequestCodes.next keep the play and load
                        // PendingIntents apart, since PendingIntents with the same request code
                        // and an equal intent resolve to the same token.
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = this.playlist;
                        String title = selected.title;
                        // The PLAY intent names the track index, player type 0, playlist id and
                        // the manager's action prefix, plus a PendingIntent for loading this
                        // playlist from the json file; it is wrapped and handed to the cache
                        // service with the download.
                        Intent playIntent = new Intent("com.ixlerel.dev14664.app790259.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1592315677_a6800aae92_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TITLE", title);
                        }
                        // Create intent for loading playlist instance from file
                        Intent filePlaylistIntent = Audioplayer_1592315677_a6800aae92_PlaylistManager.createLoadIntent(this, "Audioplayer_1592315677_a6800aae92_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_LOAD_INTENT", PendingIntent.
                                getService(this, RequestCodes.next(), filePlaylistIntent, 0));
                        PendingIntent playOnLoadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playOnLoadIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts it with AUTOPLAY true and the wrapped play
                            // intent.
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(selected.uri, false, true, playOnLoadIntent);
                            } else {
                                //
                                // Start service to handle the download
                                //
                                Intent download = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", selected.uri);
                                download.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", true);
                                download.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT", playOnLoadIntent);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            case 12: { // Download to cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isDownloadable() && !selected.playerType.isLiveStream()) {
                        // As for download-and-play, but with AUTOPLAY false and no play intent.
                        if(audioCacheService != null) {
                            audioCacheService.download(selected.uri);
                        } else {
                            //
                            // Start service to handle the download
                            //
                            Intent download = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", selected.uri);
                            download.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;
            }

            case 13: { // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }

            case 14:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and stop act only when the row is the service's current track in this same
                // playlist.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean didSomething = false;
                    // The current track is also sought to 0 in the service; any other row only has
                    // its cached position zeroed, which needs the cache service. The list is
                    // redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setEntryPosition(playlist.getItemUri(id), 0);
                        }
                        didSomething = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setEntryPosition(playlist.getItemUri(id), 0);
                            didSomething = true;
                        }
                    }
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: { // Delete cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selected.uri);
                        } else {
                            //
                            // Start service to perform the deletion
                            //
                            Intent delete = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", selected.uri);
                            startService(delete);
                        }
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by setSoundWithPermission; a grant applies
        // pendingTrack with the matching RingtoneManager type. Pending values are cleared
        // afterwards for every code, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Storage permission step: with WRITE_EXTERNAL_STORAGE granted the sound is set at once and
     * the pending values cleared; otherwise they wait for a rationale dialog or the permission
     * request, which uses type as request code. Example: type 2, row 5, permission held gives
     * setSound(5, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(final int type, final int id) {
        pendingType = type;
        pendingTrack = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, which holds type unless a later
                                // request replaced it.
                                ActivityCompat.requestPermissions(Audioplayer_1592315677_a6800aae92.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining forgets the pending request.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50;
     * onActivityResult picks up the pending type and row afterwards. Declining or cancelling
     * clears them.
     */
    private void setWriteSettingsSound(final int type, final int id) {
        pendingType = type;
        pendingTrack = id;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app790259"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Below API level M there is no runtime WRITE_SETTINGS check, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Called from metadata callbacks; the UI work is posted to the main-thread handler. A
     * non-empty result yields title plus description and a block of stream status, listener counts
     * and bitrate lines, while a null or empty result yields the title alone. Artist, album and
     * year are cleared, scroll is reset, and info dialog 2 replaces progress dialog 3.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        //
        // Show track and shoutcast info for the item
        //
        metadataTask = null;
        // Clearing these first means a later cancel of progress dialog 3 finds no task and does
        // nothing.
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: description D gives the item title, two line separators, then
                        // D.
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // streamStatus 0 shows the offline string, any other value the online
                        // string.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // A null URI counts as not new, so such an item gets the basic info.
        return uri != null ? (!uri.equals(lastBadHtml)) : false;
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while
     * metadata loads. onCreateDialog runs once per id until removeDialog, while onPrepareDialog
     * runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog clears the flag, so state saving stops
                                // writing its scroll offset.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops and drops the fetch; removeDialog
                        // makes the next show create the dialog afresh.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 it fills the info sections from the trackInfo fields; for id 3 it starts the fetch
     * for pendingItem, so showDialog(3) is what launches metadata loading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, shoutcast, description) shows heading, line and
            // text only when its value is non-empty. Example: an empty trackInfoArtist hides all
            // three artist views.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textViewTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textViewTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textViewTitle.setText(trackInfoTitle);
                    } else {
                        textViewTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textViewArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewArtistHeading != null) {
                        viewArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewArtistLine != null) {
                        viewArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewArtist != null) {
                        textViewArtist.setText(trackInfoArtist);
                        textViewArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewArtistHeading != null) {
                        viewArtistHeading.setVisibility(View.GONE);
                    }
                    if (viewArtistLine != null) {
                        viewArtistLine.setVisibility(View.GONE);
                    }
                    if (textViewArtist != null) {
                        textViewArtist.setVisibility(View.GONE);
                    }
                }

                View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView textViewAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewAlbumHeading != null) {
                        viewAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewAlbumLine != null) {
                        viewAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewAlbum != null) {
                        textViewAlbum.setText(trackInfoAlbum);
                        textViewAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewAlbumHeading != null) {
                        viewAlbumHeading.setVisibility(View.GONE);
                    }
                    if (viewAlbumLine != null) {
                        viewAlbumLine.setVisibility(View.GONE);
                    }
                    if (textViewAlbum != null) {
                        textViewAlbum.setVisibility(View.GONE);
                    }
                }

                View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View viewYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView textViewYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewYearHeading != null) {
                        viewYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewYearLine != null) {
                        viewYearLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewYear != null) {
                        textViewYear.setText(trackInfoYear);
                        textViewYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewYearHeading != null) {
                        viewYearHeading.setVisibility(View.GONE);
                    }
                    if (viewYearLine != null) {
                        viewYearLine.setVisibility(View.GONE);
                    }
                    if (textViewYear != null) {
                        textViewYear.setVisibility(View.GONE);
                    }
                }

                View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textViewShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewShoutcastHeading != null) {
                        viewShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewShoutcastLine != null) {
                        viewShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewShoutcast != null) {
                        textViewShoutcast.setText(trackInfoShoutcast);
                        textViewShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewShoutcastHeading != null) {
                        viewShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (viewShoutcastLine != null) {
                        viewShoutcastLine.setVisibility(View.GONE);
                    }
                    if (textViewShoutcast != null) {
                        textViewShoutcast.setVisibility(View.GONE);
                    }
                }

                View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView textViewDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewDescriptionHeading != null) {
                        viewDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewDescriptionLine != null) {
                        viewDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewDescription != null) {
                        textViewDescription.setText(trackInfoDescription);
                        textViewDescription.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewDescriptionHeading != null) {
                        viewDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (viewDescriptionLine != null) {
                        viewDescriptionLine.setVisibility(View.GONE);
                    }
                    if (textViewDescription != null) {
                        textViewDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch depends on the item kind: asset files, remote files, or live streams.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (!item.playerType.isLiveStream()) {
                    MetadataCallback callback = new Audioplayer_1592315677_a6800aae92_TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        metadataTask = assetMetadataTask;
                        try {
                            String uri = item.uri;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder music and uri a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            assetMetadataTask.execute(descriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened falls back to basic info posted on
                            // the handler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1592315677_a6800aae92_ShowBasicTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetaDataTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteMetaDataTask;
                        remoteMetaDataTask.execute(item.uri);
                    }
                } else {
                    // A live stream whose URI matches lastBadHtml skips the page fetch and shows
                    // basic info only.
                    if (isNewHtml(item.uri)) {
                        PageLoader.DialogCallback callback = new Audioplayer_1592315677_a6800aae92_TrackInfoDownloadCallback(this, item);
                        LiveStreamMetadataTask liveMetaDataTask = new LiveStreamMetadataTask(callback);
                        metadataTask = liveMetaDataTask;
                        liveMetaDataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
            } else {
                // No pending item: an error task is posted instead.
                if (handler != null) {
                    handler.post(new Audioplayer_1592315677_a6800aae92_TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request: if writing is now allowed and a sound is pending,
        // continue with the storage permission step, otherwise forget the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, item present, not a
     * live stream, and for ringtones a phone. Passing all starts SetRingtoneService with item,
     * folder and type; each failure shows its own toast.
     */
    private void setSound(final int id, final int type) {
        Intent intent;
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (!item.playerType.isLiveStream()) {
                        // Ringtones need phone hardware; notification and alarm sounds do not.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams cannot become a sound; the toast names the requested type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            // Only the three RingtoneManager types have names; callers in this class pass only
            // these, and any other value throws IllegalArgumentException.
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text: the title with a parenthesised, comma-joined list of the non-empty
     * artist, album and year, then the URI when shareable, all wrapped in listening_to. Example:
     * title Song, artist A, no album, year 2001 gives listening_to with Song (A, 2001). A null
     * item, or one with neither title nor URI, gives empty text.
     */
    private String describeItem(AudioItem item) {
        String what = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistIsOk = (artist != null && artist.length() > 0);
                boolean albumIsOk = (album != null && album.length() > 0);
                boolean yearIsOk = (year != null && year.length() > 0);
                if (artistIsOk || albumIsOk || yearIsOk) {
                    title = title + " (";
                    if (artistIsOk) {
                        title = title + artist;
                        if (albumIsOk) {
                            title = title + ", " + album;
                        }
                        if (yearIsOk) {
                            title = title + ", " + year;
                        }
                    } else if (albumIsOk) {
                        title = title + album;
                        if (yearIsOk) {
                            title = title + ", " + year;
                        }
                    } else if (yearIsOk) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                what = title;
                if (item.hasShareableUri()) {
                    if (what.length() > 0) {
                        what = what + " ";
                    }
                    what = what + item.uri;
                }

            } else {
                // Without a title, the URI is the only text. An item with neither gives an empty
                // text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    what = item.uri;
                }
            }
        }
        what = what.length() > 0 ? getString(R.string.listening_to, what) : "";
        return what;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play pushes the local playlist and starts the current row, or row 0 without a
            // playlist; pause and stop only send their actions.
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist it changes tracks; otherwise only the local
                // current index moves and the list redraws, without playback.
                if (isServiceReady()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceReady()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: off -> one track -> all tracks -> off
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Looked up lazily by setPlayButtons if onCreate did not find them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared in onStop and found again by refreshSeekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Nulled by playTrack and onStop so refreshSeekBar takes the service's title afresh.
     */
    private TextView trackTitleView;
    /**
     * One Toast is reused so a new message replaces the one on screen.
     */
    private Toast toast;

    /**
     * Row to auto-play from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting tint values until applyColors derives them from the theme.
     */
    private int themeColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * serviceBound follows the connection callbacks; serviceBinding marks a bind request still
     * waiting for its callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context-menu entries and the actions they trigger.
     */
    private boolean ringtoneOption = true;
    private boolean notificationOption = true;
    private boolean alarmOption = true;
    private boolean shareOption = true;
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies to the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it refreshes the UI, resumes blinking when paused,
     * and reconciles playlists: a non-empty service playlist that isSamePlaylist the local one
     * replaces the local object, an empty or missing one receives the local playlist, and a
     * different non-empty one is left alone. A pending auto-play or play-first request is then
     * served.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; a null result leaves audioService
            // null, and the steps below that need it are skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            if (audioService != null && isServiceReady()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        //
                        // Switch to the audio service's existing playlist,
                        // so the currently playing track will be correctly marked.
                        //
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service takes the local playlist, with start index 0 and no resume
                    // on load.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }

                if (autoPlayTrack >= 0) {
                    // As in updateAdapter, a track that is playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // autoPlayTrack is consumed once even when nothing was played, and a
                    // play-first request is dropped with it.
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    // Play-first starts row 0 without the stopped-or-paused test used for
                    // autoPlayTrack.
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it makes audio_cache.dat the current cache,
     * merges this activity's own cache file into it, and starts a cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1592315677_a6800aae92_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time label while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it. Example: false hides the label,
            // and the next tick shows it again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself once per second only while the service plays, so it stops on pause or stop;
     * refreshSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // Position -1 means unknown: the label shows 0:00, and the seek bar clamps -1
                    // to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static so the background task can call it with the activity. False without a bound cache
     * service or for a null or empty name; otherwise whether the file exists under the cache path.
     */
    private static boolean hasCacheFile(Audioplayer_1592315677_a6800aae92 callingActivity, String path) {
        return callingActivity.audioCacheService != null && path != null && path.length() > 0 &&
                new File(callingActivity.audioCacheService.getCachePath(), path).exists();
    }

    /**
     * Hands the loaded playlist to the service while keeping the service's current track. If the
     * service playlist is not equal to the local one and not the same playlist as the loaded one,
     * the service is left unchanged. Otherwise the current index comes from the service playlist
     * when its item there is the service's current item, else from the loaded playlist by item,
     * then by URI. Example: service index 3 holds another item and the current item sits at 5 in
     * the loaded list, giving index 5.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    //
                    // Retain audio service's current track
                    //
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list marks the current track
                // correctly.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Update audio service's playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Re-finds the seek bar and redraws the transport area from the service. When the service is
     * ready it sets max, title, position, total time, a per-second update while playing and a seek
     * listener; otherwise it disables the bar, zeroes both times, shows no_track and redraws the
     * list.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceReady()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset, no text is set, or it
                    // shows no_track, so an error message or other text stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    // An unknown duration (-1) shows 0:00.
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh; a user drag seeks only while the
                // service is ready, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceReady()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                setPlayButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the json playlist with the given maximum age; onCreate passes 0
     * after a restore with track info. The result comes back by broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1592315677_a6800aae92_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315677_a6800aae92_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The manager reads the playlist to save from its shared slot, so the slot is set before the
     * SAVE intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315677_a6800aae92.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1592315677_a6800aae92_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315677_a6800aae92_playlist.json");
        Audioplayer_1592315677_a6800aae92_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Pause shows only while playing with the service on this playlist; otherwise play shows.
     * Example: a service playing another playlist keeps play visible here.
     */
    private void setPlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServiceReady();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current drawable with themeColor; SEQUENTIAL and other values reset the
     * shuffle drawable and tint it with indicatorColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable and
     * differ only by tint, themeColor when active and indicatorColor when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Modes come from preferences first, so the icons follow the stored choices.
     */
    private void updateIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so it holds the text even when the view is
        // not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetBlink() {
        // Acts only once setCurrentTime has looked up the time label.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the menu exists the request is remembered, and onCreateOptionsMenu starts the
     * spinner.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears a remembered request, so a later menu creation shows no spinner.
        startProgressWhenReady = false;
    }
}
