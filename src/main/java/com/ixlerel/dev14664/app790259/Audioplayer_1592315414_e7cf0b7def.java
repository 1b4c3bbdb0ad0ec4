/*
 * Shows one audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks each track's download and playback markers.
 * Both services are bound and the local broadcast receivers are registered in onStart, and all of
 * them are released in onStop. In between, the receivers turn service broadcasts about state,
 * position, now-playing text and errors into updates of the seek bar, play/pause buttons, status
 * line and list rows. The playlist is either built at once from string-array resources or, when
 * those resources are expandable, loaded or expanded by the playlist manager service, whose
 * broadcasts deliver the result. Shuffle and repeat modes are stored in shared preferences and
 * copied onto both the local playlist and the service's playlist, and context-menu actions share
 * tracks, show track info or set a track as a system sound once the needed permissions are
 * granted.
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
import android.graphics.Color;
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

import com.ixlerel.dev14664.app790259.AudioService.PlaybackState;
import com.ixlerel.dev14664.app790259.CacheItem.CacheState;
import com.ixlerel.dev14664.app790259.Playlist.AdvanceType;
import com.ixlerel.dev14664.app790259.Playlist.PlaylistOrder;
import com.ixlerel.dev14664.app790259.Playlist.PlaylistStartMode;
import com.ixlerel.dev14664.app790259.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as PlaylistAdapter's row-click listener
 * and context-menu populator, so row taps reach playTrack and long presses reach
 * populateContextMenu and then onContextItemSelected.
 */
public class Audioplayer_1592315414_e7cf0b7def extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnContextMenuPopulator {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * "material" key and this activity as context.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1592315414_e7cf0b7def_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Starts at -1 until onCreate resolves it through AppUtils; the share actions turn it into a
     * source name for their fallback text.
     */
    int listeningSourceId = -1;
    /**
     * The menu group and list position of a sound request that is waiting for a permission answer;
     * -1 in both means no request is open. startPermissionRequest and requestSettingsPermission
     * set them, and the permission and activity-result callbacks read and reset them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the last swatch that was not white; onToolbarSwatchReady also paints the music
     * controls with it.
     */
    private int toolbarSwatchColor;

    /**
     * Turns AudioService broadcasts into UI updates: state changes drive the seek bar, play/pause
     * buttons, blink timer and list rows, position changes move the seek bar, and text changes and
     * errors go to the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive while the service is unknown, or while it plays a different
            // playlist, are dropped here, so they do not change this player's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED".equals(action)) {
                PlaybackState playbackState;

                String stateName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.STATE");

                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                playbackState = PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Playing:
                        // updateSeekBar re-reads duration and position from the service and, while
                        // playing, starts the one-second progress updater; stopBlink leaves the
                        // time label visible.
                        updateSeekBar();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // A new track is being prepared: its text comes straight from the
                            // service, and the seek bar and time label are reset to zero before
                            // the duration is known.
                            setStatusText(audioService.getNowPlayingText());
                        }

                        setPlayButtonsVisible(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink timer, which
                        // alternates the current-time label between visible and invisible.
                        setPlayButtonsVisible(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();

                        // The status line is cleared on stop, except when it is null or already
                        // holds the no-track text, which is then left on screen.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            break;
                        }

                        setStatusText("");
                        break;
                }

                // Refresh the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // recyclerView is set in onCreate, so only a missing adapter ends the handler
                // here; rows are rebound so what they show follows the new state.
                if (adapter == null) {
                    return;
                }

                adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }

                // The seek bar max is the service duration set in updateSeekBar, so the
                // SEEK_POSITION extra is applied on that same scale; a missing extra reads as 0.
                int seekPosition =
                        intent.getIntExtra("com.ixlerel.dev14664.app790259.extra.SEEK_POSITION", 0);

                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else if ("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track string. While the service is
                // stopped and the line shows something other than that string, the line is blanked
                // instead, matching the Stopped case: a stopped player showing "Song A" that
                // receives "Song B" ends up with an empty line.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setStatusText(nowPlaying);
            } else if ("com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev14664.app790259.broadcast.ERROR".equals(action)) {
                // Errors replace the status line with the service's message; an intent without a
                // message leaves the line as it is.
                String error = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE");

                if (error == null) {
                    return;
                }

                setStatusText(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager service: a loaded or expanded playlist replaces the current
     * one and is offered to AudioService, a missing saved playlist starts an expansion from
     * resources, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only takes the loaded playlist if it has none or already plays this one.
                boolean playingThisPlaylist = true;

                // Since && binds tighter than ||, the flag turns false when the service is not
                // connected, or when it holds a non-null playlist that is not this one. The
                // comparison uses the previous playlist field, before it is replaced below.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = false;
                }

                // Preserve the repeat/order modes here.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder order = getShuffleMode();

                // The manager publishes its result through a static current playlist; null means
                // nothing usable was produced, and the activity keeps its present list.
                Playlist loaded = Audioplayer_1592315414_e7cf0b7def_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    // getRepeatMode and getShuffleMode read preferences first, so the stored
                    // modes, captured before the swap, override whatever modes the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // Runs before the list refresh, so the loaded playlist already carries the
                    // service's current index and playback state when the adapter binds it.
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager's SAVE action, which
                    // also makes it the manager's current playlist again.
                    savePlaylist();

                    // A true flag implies audioService is non-null, since a null service sets it
                    // false above. Every setPlaylist call in this class is followed by resetting
                    // startIndex to 0.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restarts the blink for a service paused on this playlist, as a fresh
                    // connection does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, so one is built again from the track
                // resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service only takes the expanded playlist if it has none or already plays this one.
                boolean playingThisPlaylist = true;

                // Same precedence as in the loaded branch: false for a missing service or for one
                // holding a different, non-null playlist.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = false;
                }

                // Preserve the repeat/order modes here.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder order = getShuffleMode();

                Playlist loaded = Audioplayer_1592315414_e7cf0b7def_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is collapsed whether or not a playlist came back. Unlike the loaded
                // branch there is no savePlaylist call here, because expandPlaylist already asks
                // the manager to save after expanding.
                hideRefreshItem();
            } else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; a missing one is ignored, and
                // of the listed statuses only ERROR_EXPANDING has a visible effect, stopping the
                // refresh spinner.
                String statusName = intent.getStringExtra(
                        "com.ixlerel.dev14664.app790259.PlaylistManager.extra.STATUS");

                if (statusName == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection and cleared in onStop; while it is null, several context-menu cache
     * actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Set when the player connection is made and cleared only in onDestroy, so after onStop it can
     * still hold the earlier service until the next connection replaces it.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Both tint colors start with this constant and are replaced by applyToolbarColors, which
     * onCreate calls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound marks a live connection and bindRequested a bindService call not yet undone by
     * onStop; onStart binds only when both are false, which keeps one player binding per start.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the result of bindService until the connection arrives, so onStop also unbinds a cache
     * binding that has not connected yet.
     */
    private boolean cacheBound;
    private CacheListener cacheHelper;
    private LocalBroadcastManager broadcastManager;
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * At most one sync task is kept here: syncCache cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * These flags gate the share menu item and the ringtone, notification, alarm and share
     * context-menu entries; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blink timer applies on its next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    private boolean playlistExpandable;
    /**
     * Requests playback from the first track once both the playlist and the service are available;
     * cleared after use.
     */
    private boolean autoPlayPending;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no request. It is
     * consumed by whichever of onServiceConnected and refreshList first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick applies blinkVisible and then flips it: starting from false the label is hidden,
     * on the next tick shown, and so on. Nothing happens while currentTimeView is still
     * unresolved.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null before the menu is created or when the playlist needs no
     * refresh action.
     */
    private MenuItem refreshItem;
    /**
     * True for expandable playlists; decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text given to setStatusText, kept even when the title view is missing; it is
     * compared against the no-track string and saved in the instance state.
     */
    private String statusText;
    /**
     * The playlist shown in the list. Loads and expansions replace it, and onServiceConnected
     * swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder carrying the service; the steps below
            // check audioService before they use it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no playlist, or an empty one, it is given this one without
            // resuming. If it already holds the same playlist, the activity adopts the service's
            // instance so both share one current index and state, and the adapter is rebound to
            // it.
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();

                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                } else {
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }

                // A track requested through the launching intent has priority over autoPlayPending.
                // Both are cleared after one use, so playback starts only once.
                if (autoPlayTrack >= 0) {
                    // As in refreshList, a track that is playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // No track number given from outside:
                    // start from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat images are redrawn for the current modes after every
            // connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared: bindRequested stays true, so onStart does not bind again,
            // and audioService keeps its reference until onDestroy or the next connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The current cache is set before this activity's own cache file is loaded and merged,
            // and syncCache then reconciles every playlist row against the resulting entries on a
            // background task.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1592315414_e7cf0b7def_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself stays set here; onStop clears it.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * A color of -1 asks for the toolbar theme's control color; if the theme attribute does not
     * resolve, primaryColor keeps its earlier value. Because Color.WHITE is also -1, a white color
     * passed in takes the theme path as well.
     */
    protected void applyToolbarColors(int color) {
        if (color == -1) {

            // Get default primary color.
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        // Set the repeat/shuffle color to the secondary color.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        // When the theme resolves, the secondary tint is derived from the primary color; otherwise
        // it stays equal to the primary.
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        // The transport buttons, title and time labels take the primary color and the two
        // indicators the secondary one; each view is optional and skipped when absent.
        ImageView imageIcon = (ImageView) findViewById(R.id.play);

        if (imageIcon != null) {
            imageIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageIcon = (ImageView) findViewById(R.id.pause);

        if (imageIcon != null) {
            imageIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageIcon = (ImageView) findViewById(R.id.prev);

        if (imageIcon != null) {
            imageIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageIcon = (ImageView) findViewById(R.id.next);

        if (imageIcon != null) {
            imageIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageIcon != null) {
            imageIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageIcon != null) {
            imageIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // Also apply swatch to controls.
        if (swatchColor != Color.WHITE) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reloaded on each start; the bind intent below still carries 0 in its
        // PLAYER_TYPE extra.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service when needed; the START action and player-type extra
        // travel with the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev14664.app790259.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns whether the binding was started, so cacheBound is true from here
            // and onStop unbinds even if the connection has not arrived yet.
            cacheBound = bindService(new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only while its field is
        // null, and onStop unregisters it and nulls the field, so starts and stops pair up without
        // double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED");

            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the player from whatever service reference is held now; a fresh activity shows the
        // empty player until the connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart; a playlist built straight from
        // resources in onCreate stays as it is.
        if (playlistExpandable) {
            AdManager.reset();

            // The manager's stored status picks the step; statuses other than EXPANDED and SAVED
            // leave the playlist untouched.
            PlaylistStatus activityStatus =
                    Audioplayer_1592315414_e7cf0b7def_PlaylistManager.readStatus(this);

            if (activityStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (activityStatus == PlaylistStatus.SAVED) {
                // On restart, a saved playlist is reloaded only if it is at most 24 hours old
                // A playlist still marked as expanded is expanded again instead.
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Stores the first fully visible row and the playlist's state in the activity preferences
        // before the activity may be stopped.
        saveListState();
        activityRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the contentAdLayout container with a content ad, as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it.
        if (playlistExpandable &&
                !Audioplayer_1592315414_e7cf0b7def_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields from its background thread, so it is cancelled
        // before the services it reads are released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested bind is unbound too, whether or not it has connected, so the next start
        // binds again.
        if (serviceBound || bindRequested) {
            // Unbind service.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache connection is dropped and the reference cleared, so later sync or context
        // actions do not reach a service this activity no longer holds.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Receivers are removed so broadcasts during the stopped period do not touch views;
        // onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again, and
        // hideRefreshItem collapses the spinner and clears any pending spinner request.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A running metadata task would later post showTrackInfo to this activity, so it is
        // cancelled and the pending item cleared before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getEventKey() {
        // Yields "audio_event", the lowercased activity type with an "_event" suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog content and the menu and playlist flags so onCreate can
        // rebuild them after recreation.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // A track whose info was still loading is saved so onCreate can mark the info as being
            // restored.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key names written here must match the ones onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
    protected void onRestoreInstanceState(Bundle state) {
        // Restoring happens in onCreate from the same bundle, so nothing more is read here.
        super.onRestoreInstanceState(state);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the player screen in order: local broadcasts, the inflated music controls, the
        // list, restored dialog and menu state, then the playlist either synchronously from
        // resources or through the playlist manager, and finally the volume stream, ad, rotation
        // and colors.
        super.onCreate(savedInstanceState);

        // Created first because onStart, which follows onCreate, registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1592315414_e7cf0b7def_activity_title);

        // The controls are inflated from a stub; with NO_ID the inflated root keeps the id from
        // its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for setPlayButtonsVisible; prev, next and the two
        // indicators are only wired to this click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view must exist in audio_main; fixed size lets RecyclerView skip relayout when
        // only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningSourceId == -1) {
            listeningSourceId = AppUtils.getListeningSourceId(this);
        }

        // restoringTrackInfo becomes true when the dialog was showing or an info request was still
        // pending; it later lifts the age limit on the saved playlist.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title line is restored right away so the previous track text shows before the
            // service reconnects.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // An AutoPlayTrack extra that is absent or -1 means no automatic playback; autoPlayPending
        // is reset below, so only an explicit track index starts playback on its own.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is idle this activity decides: an expandable playlist is loaded from
        // its saved file, anything else is built here from the string-array resources and shown at
        // once.
        if (!Audioplayer_1592315414_e7cf0b7def_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1592315414_e7cf0b7def_track_types,
                    R.array.Audioplayer_1592315414_e7cf0b7def_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist; while track info is shown, any age is accepted.
                schedulePlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The same playlist name is used in expandPlaylist, so playlists built in either
                // place are recognised as the same by isSamePlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1592315414_e7cf0b7def/playlist_1";

                Playlist.PlaylistExpander resources = expander.loadResources(this,
                        R.array.Audioplayer_1592315414_e7cf0b7def_track_files,
                        R.array.Audioplayer_1592315414_e7cf0b7def_track_titles,
                        R.array.Audioplayer_1592315414_e7cf0b7def_track_descriptions,
                        R.array.Audioplayer_1592315414_e7cf0b7def_track_types);

                // The new playlist takes the stored shuffle and repeat modes.
                resources.startMode = PlaylistStartMode.AUTOMATIC;
                resources.order = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                // The class name is kept as the owner. The playlist id is the name above, which
                // isSamePlaylist comparisons and the PLAYLIST_ID extra on play intents rely on.
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                // refreshList creates the adapter on this first call and handles any auto-play
                // request.
                refreshList();
            }
        } else {
            // While the manager is busy its broadcast delivers the playlist. A fresh start
            // recomputes the expandable flag, which a recreation restores from the bundle, and an
            // ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1592315414_e7cf0b7def_track_types,
                        R.array.Audioplayer_1592315414_e7cf0b7def_track_files);
            }

            if (Audioplayer_1592315414_e7cf0b7def_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme colors now; onToolbarSwatchReady applies colors again once a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources: a template
     * playlist with this activity's name, modes and owner is published as the manager's current
     * playlist, then an EXPAND intent carries the resource ids and the file to save to. The
     * receiver's PLAYLIST_EXPANDED and ERROR branches take the outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audioplayer_1592315414_e7cf0b7def_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audioplayer_1592315414_e7cf0b7def/playlist_1";
        expander.startMode = PlaylistStartMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1592315414_e7cf0b7def_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1592315414_e7cf0b7def_track_files);

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1592315414_e7cf0b7def_track_titles);

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1592315414_e7cf0b7def_track_descriptions);

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1592315414_e7cf0b7def_track_types);

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592315414_e7cf0b7def_playlist.json");

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // Starts the spinner, or defers it until the options menu exists.
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, restores the
     * saved scroll row, refreshes cache markers and, when the service is connected, consumes any
     * auto-play request.
     */
    private void refreshList() {
        boolean playingThisPlaylist;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1592315414_e7cf0b7def));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the listIndex that saveListState stored in onPause, or to 0 when none was
        // stored.
        restoreScrollPosition();

        // Cache markers are synced here only when the cache service is connected; cacheConnection
        // syncs once it connects.
        if (cacheService != null) {
            syncCache();
        }

        if (playlist != null && audioService != null) {
            Playlist playing;

            // Either auto-play request starts playback only when the service is active, or
            // is paused on a different playlist. A playlist that is paused here stays paused. The
            // request is consumed either way.
            if (autoPlayTrack >= 0) {
                playing = audioService.getPlaylist();
                playingThisPlaylist = playlist.isSamePlaylist(playing);

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playing = audioService.getPlaylist();
                playingThisPlaylist = playlist.isSamePlaylist(playing);

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row locally first, so the highlight moves even without a service, then has the
     * service play that index of this playlist. It stops after the selection when the adapter has
     * no item there or the service is not connected yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already be set, as it is after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service is given this playlist before the PLAY intent so the index is read against
        // it; resuming on load is turned off.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResumeOnLoad(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

        intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping titleView makes the next setStatusText look the title view up again.
        titleView = null;

        // A null audioService returns above, so this branch covers a service reference kept after
        // its connection dropped; the same play intent is then used to bind.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * A fixed, named preferences file for the repeat and shuffle modes, separate from the activity
     * preferences that hold the list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev14664.app790259.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, and stores it
     * with a synchronous commit. Menu selections pass null to stay silent; indicator taps pass a
     * message that is shown as a toast, and an empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String tickerText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (tickerText != null) {
            if (tickerText.length() > 0) {
                showToast(tickerText);
            }
        }
    }

    /**
     * Sets the order on the local playlist and on the service's playlist and stores it. SHUFFLE
     * reshuffles the local list; a playing list is reshuffled too unless sharesOrder reports that
     * it already shares the local order, and it is reshuffled whenever there is no local playlist.
     * SEQUENTIAL only changes the order fields.
     */
    private void setShuffleMode(final PlaylistOrder order, String tickerText) {
        if (playlist != null) {
            playlist.order = order;

            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playing = null;

        if (audioService != null) {
            playing = audioService.getPlaylist();
        }

        if (playing != null) {
            playing.order = order;

            if (order == PlaylistOrder.SHUFFLE) {
                boolean shufflePlaying = playlist != null ? !playing.sharesOrder(playlist) : true;

                if (shufflePlaying) {
                    playing.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (tickerText != null) {
            if (tickerText.length() > 0) {
                showToast(tickerText);
            }
        }
    }

    private RepeatMode getRepeatMode() {
        // Preferences come first; loadRepeatMode defaults to OFF whenever the preferences exist,
        // so the playlist and service fallbacks apply only when getPrefs yields null.
        RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private PlaylistOrder getShuffleMode() {
        // Same precedence as getRepeatMode: the stored order, then the playlist's, then the
        // service's, then SEQUENTIAL.
        PlaylistOrder playlistMode = loadShuffleMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.order;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistOrder();
            } else {
                playlistMode = PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored name must match a RepeatMode constant; valueOf throws for anything else.
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            return RepeatMode.valueOf(modeName);
        }

        return null;
    }

    private PlaylistOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key gives SEQUENTIAL; a stored name must be a PlaylistOrder constant, or
            // valueOf throws.
            String modeName =
                    prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name());

            return PlaylistOrder.valueOf(modeName);
        }

        return null;
    }

    private void restoreScrollPosition() {
        // getPreferences is the activity's own preference file, the one saveListState writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int index;

        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // The first completely visible row is saved; NO_POSITION, for example on an empty list, is
        // stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);

                // The playlist's playback state and current index are saved next to the row in the
                // same commit.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share item as an always-visible action with its icon when sharing is enabled,
        // and the refresh item only for expandable playlists; a spinner request made before the
        // menu existed is carried out here.
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes: any order other than SEQUENTIAL
        // checks shuffle-on, and any repeat mode other than ONE_TRACK and ALL_TRACKS checks
        // repeat-off.
        MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem item;

        if (mainItem != null) {
            subMenu = mainItem.getSubMenu();

            if (subMenu != null) {
                PlaylistOrder playlistMode = getShuffleMode();

                item = subMenu.findItem(
                        playlistMode == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mainItem = menu.findItem(R.id.repeat_mode);

        if (mainItem != null) {
            subMenu = mainItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int resId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        final int itemId = item.getItemId();

        switch (itemId) {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Audioplayer_1592315414_e7cf0b7def.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved before the list is rebuilt from resources, so
                // refreshList can restore it afterwards.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat entries act only with a playlist present; without one handled stays false and
            // the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Share text prefers the service's track: its now-playing text wrapped in
                // listening_to, plus a shareable uri after a space; text "Song" with shareable uri
                // U gives the wrapped "Song" followed by " U". Without a service track, the
                // playlist's current item goes through buildShareText, and if both give nothing
                // the listening source name is used.
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildShareText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppUtils.getListeningSourceName(this, listeningSourceId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            // These cases leave handled false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;

            // Sends the STOP action when a service is known; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // When this returns true audioService is non-null, which the prev and next handlers rely
        // on.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for the context-menu actions; the group alone selects the action, so each must
     * differ from the others and from the numeric cases in onContextItemSelected. ITEM_INFO_GROUP
     * is an instance field with a constant initializer, which still makes it valid as a case
     * label.
     */
    private final int ITEM_INFO_GROUP = 6;
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem audioItem = null;

        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            case ITEM_INFO_GROUP:
                // The item is kept in pendingItem and the loading dialog is shown; onPrepareDialog
                // for that dialog starts the metadata task.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                return true;
            case 11: {
                // Downloads a downloadable, non-live track and plays it afterwards: a PLAY intent
                // for AudioService with index, playlist id, manager prefix and title is wrapped in
                // a PendingIntent, together with a PendingIntent that loads the saved playlist
                // file. The cache service receives it directly or through a DOWNLOAD intent with
                // AUTOPLAY.
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                    PendingIntent playIntent = null;

                    if (audioItem != null) {
                        // Request codes come from RequestCodes.next for each PendingIntent; with
                        // flags 0, an existing PendingIntent matching in action, component and
                        // request code would be returned instead of a new one.
                        int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = audioItem.title;

                        // The cache service starts playback with this intent once the download is done.
                        intent = new Intent("com.ixlerel.dev14664.app790259.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1592315414_e7cf0b7def_PlaylistManager.getActionPrefix());

                        // For displaying the item title until the playlist has loaded.
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.ixlerel.dev14664.app790259.extra.TITLE", trackTitle);
                        }

                        // If track can't be found in the current playlist, load from file.
                        Intent loadIntent = Audioplayer_1592315414_e7cf0b7def_PlaylistManager.createLoadIntent(
                                Audioplayer_1592315414_e7cf0b7def.this, "Audioplayer_1592315414_e7cf0b7def_playlist.json");

                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(Audioplayer_1592315414_e7cf0b7def.this,
                                        RequestCodes.next(),
                                        loadIntent, 0);

                        intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        playIntent = PendingIntent.getService(Audioplayer_1592315414_e7cf0b7def.this, requestCode,
                                intent, 0);
                    }

                    if (playIntent != null) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            intent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audioplayer_1592315414_e7cf0b7def.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 12:
                // Download only, for the same kind of track; no playback intent is attached.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service; without one nothing happens.
                if (playlist != null) {
                    if (cacheService != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
                // Both of these start the tapped track, like a row click.
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing; the request reaches the service as an intent.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 18:
                // Rows are rebound only when a playback position or a cache entry was actually
                // reset.
                boolean invalidate = false;

                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        // The current track is reset to the start, and its cache entry position is set
                        // to 0. Rows are refreshed only when something changed.
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setEntryPosition(playlist.getItemUri(position), 0);
                        }

                        invalidate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setEntryPosition(playlist.getItemUri(position), 0);
                            invalidate = true;
                        }
                    }

                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the track's cached file through the connected service, or by starting
                // AudioCacheService with a DELETE intent.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case NOTIFICATION_GROUP:
                // Setting a system sound needs WRITE_SETTINGS first: if it is already allowed the
                // storage-permission step starts, otherwise the settings-permission dialog opens
                // and the flow resumes in onActivityResult.
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    startPermissionRequest(NOTIFICATION_GROUP, position);
                } else {
                    requestSettingsPermission(NOTIFICATION_GROUP, position);
                }
                break;

            case RINGTONE_GROUP:
                if (!ringtoneEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    startPermissionRequest(RINGTONE_GROUP, position);
                } else {
                    requestSettingsPermission(RINGTONE_GROUP, position);
                }
                break;

            case ALARM_GROUP:
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    startPermissionRequest(ALARM_GROUP, position);
                } else {
                    requestSettingsPermission(ALARM_GROUP, position);
                }
                break;

            case SHARE_GROUP: {
                // Shares one row's text from buildShareText, falling back to the listening source
                // name; a missing playlist or item only shows a toast.
                if (!shareEnabled) {
                    break;
                }

                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String title = buildShareText(audioItem);

                        if (title.length() == 0) {
                            title = getString(R.string.listening_to,
                                    AppUtils.getListeningSourceName(this, listeningSourceId));
                        }

                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                        intent = sharingIntent;
                    } else {
                        Toast.makeText(Audioplayer_1592315414_e7cf0b7def.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audioplayer_1592315414_e7cf0b7def.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * requestCode is the menu group, which selects the sound type. position is the list
     * position. Both are stored so the asynchronous permission callbacks can finish the request.
     * They are reset to -1 when the request ends or is declined.
     */
    private void startPermissionRequest(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestPosition = position;

        // With the storage permission missing, either a rationale dialog comes first, whose OK
        // button requests it with the stored group as request code and whose cancel clears the
        // request, or it is requested directly; onRequestPermissionsResult then continues with
        // that code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1592315414_e7cf0b7def.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                // The group maps to the matching RingtoneManager type; the request ends here, so
                // the stored code and position are cleared below.
                case ALARM_GROUP:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                case NOTIFICATION_GROUP:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_GROUP:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing with back or
        // outside the dialog calls the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group passed by startPermissionRequest, and the position
        // comes from the stored field because the callback carries none. A denial only clears the
        // request; unknown codes go to the superclass.
        switch (requestCode) {
            case ALARM_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case NOTIFICATION_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case RINGTONE_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    private void requestSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user can let this package
                                // write settings; request code 50 is matched in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.ixlerel.dev14664.app790259"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at installation, so no runtime check applies
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Content of the track-info dialog, filled by showTrackInfo, read by onPrepareDialog and
     * carried across recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated dialog body, set in onCreateDialog; onSaveInstanceState reads its scroll
     * position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset restored into the description area once the dialog is laid out; reset to 0 for
     * each new track.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched; it is parcelled into the saved state so a recreation
     * can resume or report the request.
     */
    AudioItem pendingItem;

    /**
     * The running metadata task, cancelled when the loading dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Uri of the live stream whose metadata request last failed; isNewHtml compares against it.
     * Being volatile, a value written on another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; its buttons clear it and the saved state
     * carries it.
     */
    boolean showingTrackInfo;

    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // May be called off the main thread, so all dialog work is posted to the handler. The
        // pending fields are cleared first, so a later dialog cancel does not touch the finished
        // task.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    // A null or empty result keeps only the item's title and no stream block,
                    // which makes onPrepareDialog hide that section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a description, the title becomes title, two line separators, then
                        // the description; on Android title "A" and description "B" give "A\n\nB".
                        // The stream block says offline when streamStatus is 0 and online
                        // otherwise, then listener counts, peak, maximum and bitrate, one per
                        // line.
                        String newLine = System.getProperty("line.separator");

                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                (result.streamStatus == 0 ?
                                        getString(R.string.metadata_status_offline) :
                                        getString(R.string.metadata_status_online)) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    }

                    // Artist, album and year are blanked so their sections are hidden, the item's
                    // own description fills its section, and scrolling starts from the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DISPLAY);
                }
            });
        }
    }

    /**
     * Check if the given address differs from the one that last produced an error.
     * Returns false for null.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        // Creates the two managed dialogs: an indeterminate progress dialog while info loads, and
        // an alert whose body is the inflated track-info layout. Other ids go to the superclass.
        ProgressDialog progressDialog;

        switch (which) {
            case DIALOG_TRACK_INFO_LOADING:
                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the task and removes the
                                // dialog, so the next showDialog builds a fresh one.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                }
                            }
                        });
                return progressDialog;

            case DIALOG_TRACK_INFO_DISPLAY:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so a recreation
                                // does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(which);
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        // Runs before each showing of a managed dialog. For the display dialog it copies the
        // stored info into the view; for the loading dialog it starts the fetch that later calls
        // showTrackInfo.
        super.onPrepareDialog(which, dialog);

        if (which == DIALOG_TRACK_INFO_DISPLAY) {
            // A restored dialog whose info was already dismissed, or whose view is not inflated,
            // is left unfilled.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);

            View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);

            TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each optional section shows its heading, divider and text only when its value is
            // non-empty; an empty artist, for example, hides all three artist views.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);

            View albumLine =
                    trackInfoView.findViewById(R.id.album_line);

            TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);

            View yearLine =
                    trackInfoView.findViewById(R.id.year_line);

            TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);

            View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            final ScrollView scrollView;
            final TextView descriptionText;

            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);

            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);

            descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, when the description has a
                    // height to scroll within.
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (which == DIALOG_TRACK_INFO_LOADING) {
            // Start the metadata task for the pending item.
            if (pendingItem == null) {
                // With no pending item, as after a recreation that lost it, an error task is
                // posted instead of a fetch.
                if (handler != null) {
                    handler.post(new Audioplayer_1592315414_e7cf0b7def_TrackInfoErrorTask(this));
                }

                return;
            }

            final AudioItem item = pendingItem;

            if (item.playerType.isLiveStream()) {
                // Live streams are queried only when their uri differs from the last failed one; a
                // repeat of a failed stream goes straight to showTrackInfo with the empty result.
                final boolean newHtml = isNewHtml(item.uri);

                if (newHtml) {
                    pendingItem = item;
                    // A failing stream's uri is recorded, so the next info request for the same
                    // stream skips the network query.
                    LiveStreamMetadataTask task = new LiveStreamMetadataTask(
                            new Audioplayer_1592315414_e7cf0b7def_TrackInfoDownloadCallback(this, item));

                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, LoadResult.empty());
                }

                return;
            }

            pendingItem = item;
            MetadataCallback callback = new Audioplayer_1592315414_e7cf0b7def_TrackInfoReadyCallback(this, item);

            // Asset tracks are opened from the app's assets, under the playlist folder when one is
            // set: folder "music" and uri "a.mp3" open "music/a.mp3". Other items are fetched from
            // their uri by a RemoteMetadataTask.
            if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(callback);

                pendingTask = task;

                try {
                    String file = item.uri;
                    String folderPath = playlist != null ? playlist.folder : null;

                    if (folderPath != null && !"".equals(folderPath)) {
                        file = folderPath + "/" + file;
                    }

                    // openFd throws for a missing or compressed asset. The catch below clears the
                    // pending state and shows the item's own title and description.
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Audioplayer_1592315414_e7cf0b7def_ShowBasicTrackInfoTask(this, item));
                    }
                }
            } else {
                RemoteMetadataTask task = new RemoteMetadataTask(callback);

                pendingTask = task;
                task.execute(new String[]{item.uri});
            }
        }
    }

    /**
     * Ids for showDialog and removeDialog; the two values must stay distinct.
     */
    final static int DIALOG_TRACK_INFO_LOADING = 3;
    final static int DIALOG_TRACK_INFO_DISPLAY = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the settings screen opened by requestSettingsPermission. The
        // result code is not read; whether writing is now allowed is checked directly, and if so a
        // still-open request moves on to the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
                    startPermissionRequest(permissionRequestCode, permissionRequestPosition);
                }
            } else {
                // Permission was denied or request was cancelled
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE
        // means no radio, which hides the ringtone entry and blocks ringtone changes.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony == null) {
            return true;
        }

        int type = telephony.getPhoneType();

        if (type == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    private void setTrackAsSound(int position, int type) {

        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the track is not a live stream and, for ringtones, that the device has telephony; each
        // failing check shows a toast and stops. Otherwise SetRingtoneService receives the item,
        // the playlist folder and the sound type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.playerType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Names used in the toasts; only the three RingtoneManager types used in this class are
        // accepted, and any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (album, artist, year)", keeping only the parts that are present, and appends
     * the url when the item has one. For example, title "A", artist "B" and year "2000" give "A
     * (B, 2000)". An item without a title falls back to its uri alone. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        String album = "";
        String artist = "";
        String year = "";

        if (item != null) {
            album = item.album;
            artist = item.artist;
            year = item.year;
            title = item.title;

            // Without a title the uri is used as is, and album, artist, year and the appended uri
            // are all skipped.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The details follow the fixed order album, artist, year. For title "T", album
                // "Al" and year "2001" the text is "T (Al, 2001)"; with none of the three the
                // title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title;

                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                    title = text;
                }

                // Append the address for items that have one.
                if (item.hasShareableUri()) {
                    String text = title;

                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                    title = text;
                }
            }
        }

        // Only a non-empty text is wrapped, so callers can test for an empty result and choose
        // their own fallback.
        title = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return title;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the local playlist to the service and starts the playlist's current index, or
        // index 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);

                intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to it as intents;
            // otherwise only the local selection moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audioplayer_1592315414_e7cf0b7def.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audioplayer_1592315414_e7cf0b7def.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for the
            // new state.
            PlaylistOrder order = getShuffleMode();

            if (order == PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void showRefreshItem() {
        // The refresh item's expanded action view serves as the progress indicator. Before the
        // menu exists the request is recorded in startProgressWhenReady, which onCreateOptionsMenu
        // reads.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the action view if the item exists and drops any deferred request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Syncs the seek bar, time labels, title and buttons with the service when it plays this
        // playlist, otherwise shows the empty player. The seek bar is looked up on each call
        // because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The bar's range is the service duration; the position and the progress updater
                // use the same scale.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached yet or the
                // line is null or shows the no-track text, so another message shown there is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // A position or duration of -1 means unknown and is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // While playing, progressUpdater starts ticking once a second from here.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Recreate listener here, as the SeekBar is looked up again above.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act: they seek the service only when this playlist is
                    // playing and update the time label in either case; programmatic setProgress
                    // calls are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Requests the pause button while the service plays; setPlayButtonsVisible also
            // requires this playlist.
            setPlayButtonsVisible(audioService.isPlaying());
        } else {
            // Display clean player.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlink();

            // Rows are rebound as well; recyclerView must be set here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                return;
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the age
     * limit; the receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the outcome.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.action.LOAD", null,
                this,
                Audioplayer_1592315414_e7cf0b7def_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592315414_e7cf0b7def_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315414_e7cf0b7def.PlaylistManager.action.SAVE", null,
                this,
                Audioplayer_1592315414_e7cf0b7def_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592315414_e7cf0b7def_playlist.json");

        // The playlist is handed over through the manager's static current playlist before the
        // SAVE intent is sent, since the intent itself carries only the file name.
        Audioplayer_1592315414_e7cf0b7def_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean visible) {
        // Pause is shown only when visibility is requested and the service plays this playlist; in
        // every other case play is shown, so exactly one of the two buttons ends up visible when
        // both exist.
        final boolean showPause = visible && isPlayingThisPlaylist();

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

    private void updateShuffleIndicator(PlaylistOrder order) {
        final ImageButton shuffleButton;

        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton == null) {
            return;
        }

        // SHUFFLE tints the indicator with the primary color; SEQUENTIAL and any other value reset
        // the shuffle icon and use the secondary color.
        switch (order) {
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default: {
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));

                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatImg;

        repeatImg = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImg == null) {
            return;
        }

        // ALL_TRACKS and OFF share the plain repeat icon and differ only in tint, primary versus
        // secondary; ONE_TRACK uses the repeat-one icon in the primary color. The last
        // setColorFilter call on a view decides its tint.
        switch (mode) {
            case ALL_TRACKS:
                repeatImg.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatImg.setColorFilter(ThemeUtils.getThemeColor(this,
                        R.attr.colorPrimary));

                repeatImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatImg.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));

                repeatImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                repeatImg.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One toast is reused, so a quick series of taps replaces its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text == null) {
            return;
        }

        if (text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        // The label is looked up once and cached; without it the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView == null) {
            return;
        }

        totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        // Cached like the total-time label; the blink timer and stopBlink use the same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView == null) {
            return;
        }

        currentTimeView.setText(text);
    }

    private void setStatusText(String text) {
        // The text is stored before any view lookup, so statusText stays current even when the
        // title view is missing.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView == null) {
            return;
        }

        titleView.setText(text);
    }

    /**
     * The time label blinks only while paused. Stopping needs the current-time view, which is
     * made visible, so the label is never left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private boolean cacheFileExists(String path) {
        // File names are resolved under the cache service's cache path; null or empty names, or no
        // cache service, count as missing.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(), path).exists();
    }

    /**
     * Runs the cache sync for the current playlist, replacing one still running.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        // The task reaches the activity through this field, which is set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Hands a loaded playlist to the service, keeping the current track position.
    private void attachPlaylistToService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist playing = audioService.getPlaylist();

            if (playing != null) {
                // Playlists are prepared before the comparisons below, so isEqualTo and
                // isSamePlaylist compare them on the same terms.
                Playlist.prepare();

                // The playing list is compared with the current playlist field, not with loaded.
                // When they differ, the service must hold the same playlist as loaded, otherwise
                // nothing is handed over.
                if (!playing.isEqualTo(playlist)) {
                    if (!playing.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The index to keep is the service playlist's current index, unless it is -1
                    // or no longer points at the service's current item; then that item is
                    // searched in loaded, first as an item and then by its uri. If the item sits
                    // at index 5 of loaded, loaded's current index becomes 5.
                    int currentIndex = playing.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(playing.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentIndex = loaded.indexOf(item);

                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid in loaded, such as -1, leaves loaded's own
                    // current index.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded playlist takes over the service's playback state so its rows match
                // what the service is doing.
                loaded.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, when it already held an equal one, or
            // after the index was carried over.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing. It stops once the service stops playing, the service
     * reference is null, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and redraws
     * the rows on the main thread if anything changed. The background work reads and writes
     * activity fields and cache-service state through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1592315414_e7cf0b7def activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list alone.
            if (isCancelled() || !changed) {
                return;
            }

            if (activity.recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter == null) {
                return;
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;

            // Without a playlist or a connected cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // checkFiles decides whether files on disk may confirm a download; resumeQueued
                // decides whether queued entries are downloaded now.
                final boolean checkFiles = CachePreferences.isCachingEnabled();
                final boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is not on this playlist, each row is matched against
                    // AudioItem.empty() instead of the service's current item.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();

                    // isCancelled is checked for each row, so cancel(true) from syncCache or
                    // onStop ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean relevant = item.matches(playingItem);

                        // Update list status.
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A flagged entry keeps its flag only when files are being checked and
                            // its file still exists. Otherwise the flag is cleared.
                            if (cacheItem.downloaded) {
                                if (!(checkFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setEntryDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setEntryDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setEntryStatus(uri, CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheState state = cacheItem.state;

                            // With auto-download on, queued entries for downloadable, non-live
                            // tracks are downloaded now. Entries still marked PLAYING or STREAMING
                            // are set to STOPPED when they are not the service's current item of
                            // this playlist.
                            if (resumeQueued && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.playerType.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                    (!playing || !relevant)) {
                                activity.cacheService.setEntryStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item of this playlist is marked STREAMING or PLAYING while
                        // playing and PAUSED while paused; a stopped service leaves its entry as
                        // set above and does not count as a change.
                        if (playing && relevant) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setEntryStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setEntryStatus(uri, CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                activity.cacheService.setEntryStatus(uri, CacheState.PAUSED);
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without a service connection, only the DOWNLOADED state and the flag are
                    // reconciled. Playback states are left as they are.
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setEntryDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setEntryDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setEntryStatus(uri, CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            // The Boolean returned here is what onPostExecute receives as its result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
