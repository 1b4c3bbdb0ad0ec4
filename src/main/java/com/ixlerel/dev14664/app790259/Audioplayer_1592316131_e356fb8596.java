/*
 * Runs a playlist-based audio player screen. It builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, seek, next and previous commands to a bound
 * AudioService, both through intents and through direct calls. onStart binds the player and cache
 * services and registers local broadcast receivers for player state, ringtone results and playlist
 * manager events; onStop releases them, so service updates reach the UI only between those two
 * calls. An expandable playlist is loaded, expanded and saved asynchronously by the playlist
 * manager service, and its broadcasts replace the shown playlist and hand it to the player.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the local and the
 * service playlist, while a background task matches cache entries against files on disk and the
 * playback state.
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
 * The activity is its own click listener for the transport buttons and also the row-click and
 * context-menu provider for the playlist adapter. refreshPlaylistView passes this one instance to
 * the adapter for both roles.
 */
public class Audioplayer_1592316131_e356fb8596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnContextMenuPopulator {
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached,
     * passing the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * -1 means not resolved yet. onCreate asks AppUtils only in that case, and the share actions
     * use the id to name the listening source when they have no track text.
     */
    int listeningSourceId = -1;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the playlist index are kept
     * across the permission dialog and the write-settings round trip. -1 in both means nothing is
     * pending, and every grant, denial and cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * toolbarColor is the background of the controls strip. The accent colors the main controls
     * and active indicators, and the tint colors inactive indicators. Accent and tint start at the
     * same fixed value until applyToolbarColors derives them from the theme or from the toolbar
     * swatch.
     */
    private int toolbarColor = 0;
    private int toolbarAccentColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStart tests both so it never starts a second bind while one is in
     * flight, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Each receiver field is non-null only while its receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Flipped on every blink tick. Its value decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it, such
     * as the track info update, run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, and they are saved and
     * restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Index from the launching intent's AutoPlayTrack extra, where -1 means none.
     * onServiceConnected or refreshPlaylistView uses it and resets it to -1, whichever of them is
     * the first to have both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    // saved in state
    private String statusText;
    /**
     * pendingTask is the metadata fetch running for the track info dialog, and pendingTrack is the
     * track it belongs to. pendingTrack is also written to the saved state so the fetch can start
     * again after recreation.
     */
    MetadataTask pendingTask;
    AudioItem pendingTrack;
    /**
     * URI of a live stream whose metadata is not fetched again. isNewHtml compares against it, and
     * volatile makes a write from any thread visible at once to reads on the main thread.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * True when the track resources must be expanded by the playlist manager. It then controls the
     * load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once a playlist and a connected service both exist. It
     * is cleared after that attempt.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item.
     * startProgressWhenReady records a request to show refresh progress that came before the menu
     * existed, so onCreateOptionsMenu can replay it once refreshMenuItem is known.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the track info dialog is open, and its scroll offset. Both are saved with the
     * instance state so the dialog reopens at the same place.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    private CacheListener cacheListener;
    /**
     * At most one sync runs at a time. syncCache cancels the previous task before starting a new
     * one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Views are looked up lazily and cached. onStop clears seekBar and trackTitleView, so a null
     * trackTitleView also tells refreshPlayerUi to rewrite the status text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When the player service connects, this takes the service from the binder, refreshes the
     * controls, resumes blinking for a paused track, and reconciles playlists: an empty service
     * playlist receives this screen's playlist, and an equal one replaces it. A pending auto-play
     * is then started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused player on this same playlist blinks its elapsed time, just as after a
            // Paused state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without tracks receives this screen's playlist. startIndex 0 and
                // setResumeOnLoad(false) are the settings this activity uses each time it hands a
                // playlist to the service.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                } else {
                    // When the service already holds an equal playlist, that object is adopted, so
                    // the current index and playback state are shared with the service, and the
                    // adapter is pointed at the same object.
                    boolean playlistsAreEqual = playlist.isSamePlaylist(audioServicePlaylist);
                    if (playlistsAreEqual) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // An index from the launch intent takes priority over pendingAutoPlay. Both are
                // cleared here so a later refreshPlaylistView does not start the track a second
                // time.
                if (autoPlayTrackIndex >= 0) {
                    // As in refreshPlaylistView, a track that is playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are refreshed after the connection because getShuffleMode and
            // getRepeatMode may fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it is pointed at the shared cache file, this player's own
     * cache file is merged into it, and a sync starts so the list shows current download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1592316131_e356fb8596_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The listener tied to the old connection is dropped with it.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, so the elapsed time
     * flashes while playback is paused. stopBlinking ends the cycle and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later while the service reports playing. When playback stops, no further post is made
     * and the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) return;
            int absolutePosition = audioService.getPosition();
            // A position of -1 means the service has no position. The label then shows 0:00, and
            // the bar receives -1, which ProgressBar clamps to its minimum.
            if (absolutePosition != -1) {
                seekBar.setProgress(absolutePosition);
                String currentTimeText = TimeFormatter.format(absolutePosition);
                setCurrentTimeText(currentTimeText);
            } else {
                seekBar.setProgress(absolutePosition);
                String currentTimeText = "0:00";
                setCurrentTimeText(currentTimeText);
            }
            if (audioService.isPlaying()) {
                // Post the next update to the message queue.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may act as parent, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1592316131_e356fb8596_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the screen. It inflates the transport controls, wires the buttons, restores dialog
     * and refresh state, and then does one of three things: starts a playlist load, builds a fixed
     * playlist at once, or, when the manager is already busy, only restores the refresh indicator.
     * Playback waits until the service connects after onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1592316131_e356fb8596_activity_title);

        // The controls are inflated in place of the stub. Because the inflated id is NO_ID, the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        // onToolbarSwatchReady later looks up that id to color the strip.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            Object inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the transport controls and set action listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // The shuffle and repeat indicators are also clickable; onClick steps them through their
        // modes.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, so item updates avoid a full relayout of the parent.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (listeningSourceId == -1)
            listeningSourceId = AppUtils.getListeningSourceId(this);

        // restoringTrackInfo is true when track info was showing, or still being fetched, before
        // recreation. That forces a fresh playlist load below, using a maximum age of 0.
        boolean restoringTrackInfo = false;
        // Restores the dialog text, the refresh-indicator flags and the status line. setStatusText
        // is called again so the restored text reaches the new title view.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An intent without the extra gives -1, which leaves auto-play off.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // If the playlist manager is already loading or expanding, no new request is made; the
        // activity waits for that request's broadcast.
        boolean newPlaylistRequested = Audioplayer_1592316131_e356fb8596_PlaylistManager.isLoadingOrExpanding(this);
        if (!newPlaylistRequested) {
            // check whether the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1592316131_e356fb8596_track_types,
                    R.array.Audioplayer_1592316131_e356fb8596_track_files);

            // load expanded playlist
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh item, whose action starts a fresh
                // expansion.
                needRefreshAction = true;
                // A restore with track info pending passes 0 to force a reload.
                long maxAgeMillis = restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // The answer comes later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // and PlaylistManagerReceiver reacts to NOT_LOADED by calling expandPlaylist.
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1592316131_e356fb8596/playlist_4";
                expander = expander.loadResources(this,
                        R.array.Audioplayer_1592316131_e356fb8596_track_files,
                        R.array.Audioplayer_1592316131_e356fb8596_track_titles,
                        R.array.Audioplayer_1592316131_e356fb8596_track_descriptions,
                        R.array.Audioplayer_1592316131_e356fb8596_track_types);
                expander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start no saved state holds the expandable flag, so
            // it is worked out here; after recreation the restored flags are kept.
            boolean firstTime = savedInstanceState == null;
            if (firstTime) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1592316131_e356fb8596_track_types,
                        R.array.Audioplayer_1592316131_e356fb8596_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress expands the refresh action; a plain load leaves it
            // collapsed.
            boolean reloading = Audioplayer_1592316131_e356fb8596_PlaylistManager.isExpanding(this);
            if (reloading) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // White marks that no swatch color is known yet, so applyToolbarColors takes its colors
        // from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * White means: take the accent from the control color of the toolbar theme. Any other value is
     * used as the accent directly. The tint is then the theme's secondary color for that accent,
     * or the accent itself when there is no toolbar theme. The accent is applied to play, pause,
     * previous, next and the labels; the tint goes to the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == Color.WHITE) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, the accent keeps its previous value, which at
            // first is the field default.
            if (themeResId != 0) {
                toolbarAccentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else
            toolbarAccentColor = color;
        toolbarTintColor = toolbarAccentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarAccentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarAccentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarAccentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarAccentColor);
    }

    /**
     * A white show color leaves the background of the controls strip as it is. accentColor is
     * passed on, where white again means theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int showColor, int accentColor) {
        if (showColor != Color.WHITE) {
            toolbarColor = showColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Lowercases the fixed type name and adds "_event", so the result is always "audio_event".
     */
    private static String analyticsEventName() {
        String typeName = "Audio";
        return typeName.toLowerCase() + "_event";
    }

    /**
     * Binds the player service unless it is bound or binding, binds the cache service, registers
     * the three local receivers, then refreshes the controls. Each registration checks its field
     * for null, so repeated onStart calls without onStop do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent =
                    new Intent("com.ixlerel.dev14664.app790259.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value of bindService becomes the bound flag, so onStop unbinds only when
            // the bind was accepted, even if onServiceConnected has not run yet.
            cacheServiceBound = bindService(new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // While audioService is still null, this shows the disabled no-track state;
        // onServiceConnected refreshes again once the service arrives.
        refreshPlayerUi();
    }

    /**
     * Coming back from the background re-syncs an expandable playlist with the manager. An
     * EXPANDED status is expanded again and a SAVED one is reloaded with the one-day limit; any
     * other status leaves the playlist unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audioplayer_1592316131_e356fb8596_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Each time the screen loses focus, the list scroll position and the current playback index
     * are stored.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync and releases each binding and receiver set up in onStart. Every field is
     * nulled or reset so the next onStart registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1592316131_e356fb8596_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound once a bind was asked for, connected or not. Both flags are reset
        // so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these views makes refreshPlayerUi and setStatusText look them up again, and
        // makes the next refreshPlayerUi rewrite the status text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels the metadata fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        // A running blink would keep posting to the main thread and hold this activity.
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained for a configuration change; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state under the keys that onCreate reads back. The scroll offset is
     * read from the live dialog only while it is showing; otherwise no offset is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an asynchronous expansion in the playlist manager service. A playlist built with the
     * current modes but no track resources becomes the manager's current playlist, and the intent
     * carries the four resource arrays and the JSON file to save to afterwards. The result comes
     * as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh action stays expanded until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audioplayer_1592316131_e356fb8596_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1592316131_e356fb8596/playlist_4";
        expander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = expander.build();
        Audioplayer_1592316131_e356fb8596_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1592316131_e356fb8596_track_files);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1592316131_e356fb8596_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592316131_e356fb8596_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1592316131_e356fb8596_track_types);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592316131_e356fb8596_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll position, restarts the cache sync when the cache service is bound,
     * and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1592316131_e356fb8596);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (cacheService != null) {
            syncCache();
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: if the player is paused on this same playlist, the requested index is
                // dropped without playing; if it is paused on another playlist or stopped, the
                // requested track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative row indexes from the adapter are ignored.
     */
    @Override
    public final void onRowClick(int index) {
        if (index < 0) return;
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current, gives the whole playlist to the service and sends a play intent
     * carrying the index. If the service is not bound, the same intent also binds it, and the UI
     * refresh then happens in onServiceConnected. Nothing is sent when the adapter has no item at
     * the index or no service object exists.
     */
    private void playTrack(int index) {
        PlaylistAdapter playlistAdapter;
        if (playlist != null)
            playlist.setCurrentIndex(index);
        playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next refreshPlayerUi take the now-playing text of
            // the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position lives in the
     * per-activity file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev14664.app790259.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and stores
     * the mode's name. commit() writes synchronously, so getRepeatMode reads the new value right
     * away. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffling reorders the local playlist. The service playlist is shuffled separately only when
     * it does not share its order with the local one, so a shared order is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.PlaylistOrder shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                boolean sharedShuffle = playlist != null && audioPlaylist.sharesOrder(playlist);
                if (!sharedShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored mode comes first. getSavedRepeatMode returns OFF when nothing was stored, so the
     * playlist and service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.RepeatMode repeatMode = savedRepeatMode != null ? savedRepeatMode :
                playlist != null ? playlist.repeatMode :
                        audioService != null ? audioService.getRepeatMode() :
                                Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Uses the same order as getRepeatMode: stored value first, and SEQUENTIAL when nothing was
     * stored, so the later fallbacks apply only without a preferences object.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder savedShuffleMode = getSavedShuffleMode();
        Playlist.PlaylistOrder shuffleMode = savedShuffleMode != null ? savedShuffleMode :
                playlist != null ? playlist.order :
                        audioService != null ? audioService.getPlaylistOrder() :
                                Playlist.PlaylistOrder.SEQUENTIAL;
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row stored by savePlaybackState, or to the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state and current index, in the per-activity preferences. restoreListPosition
     * reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.putInt("listIndex", listIndex);
                editor.commit();
            }
        }
    }

    /**
     * Removes the share or refresh item when it is turned off. If refresh is kept, a progress
     * request that arrived before the menu existed is replayed now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, this checks the submenu items that match the current shuffle
        // and repeat modes. Any order other than SEQUENTIAL checks "shuffle on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                int shuffleModeResId = playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(shuffleModeResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting value, so a mode outside the three cases checks "repeat
                // off".
                int repeatModeResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(repeatModeResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // Shuffle items apply even without a playlist. Repeat items act and consume the event
         // only when a playlist exists; otherwise they fall through to the base class.
         switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                 break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                 break;

             case R.id.repeat_mode_off:
                 if (playlist != null) {
                     setRepeatMode(Playlist.RepeatMode.OFF, null);
                     return true;
                 }
                 break;
             case R.id.repeat_mode_single:
                 if (playlist != null) {
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                     return true;
                 }
                 break;
             case R.id.repeat_mode_all:
                 if (playlist != null) {
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                     return true;
                 }
                 break;

            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can return to it once
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Builds the share text from the service's now-playing text and shareable track URI,
            // or else from the local current track, and otherwise names the listening source.
            // Example: now-playing "Song" with shareable URI u gives the listening_to text for
            // "Song", then a space and u.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }
                shareMessage = shareMessage.length() != 0
                        ? shareMessage
                        : getString(R.string.listening_to, AppUtils.getListeningSourceName(this, listeningSourceId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                return true;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                Toast toastShowingCurrentTrack = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toastShowingCurrentTrack.show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds the same playlist as this screen. Service broadcasts and
     * seek drags are applied only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id the track index, and onContextItemSelected
     * decodes both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry
     * appears only where canSetRingtone allows it.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                CharSequence headerTitle = item.title;
                menu.setHeaderTitle(headerTitle);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && canSetRingtone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist index and the group id the action; an id of -1 goes to the
     * base class unchanged. Each handled group ends by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm all need the system write-settings grant first.
            // With it, the flow moves on to the storage permission; without it, the settings
            // screen opens, and its result comes back through onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareMessage = describeTrack(item);
                            shareMessage = shareMessage.length() != 0
                                    ? shareMessage
                                    : getString(R.string.listening_to,
                                    AppUtils.getListeningSourceName(this, listeningSourceId));
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Info: remembers the track and opens progress dialog 3. onPrepareDialog for that id
            // then starts the metadata fetch for pendingTrack.
            case 6:
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    pendingTrack = item;
                    showDialog(3);
                }
                break;
            // Download-then-play. Builds a play intent for the service plus a pending intent that
            // reloads the saved playlist, wraps the play intent in a PendingIntent, and hands it
            // to the cache download, either through the bound service or through a DOWNLOAD
            // intent. Live streams and items that cannot be downloaded are skipped.
            case 11:
                if (playlist == null) {
                    break;
                }
                AudioItem autoPlayItem = playlist.getItem(index);
                if (autoPlayItem == null || !autoPlayItem.isDownloadable() || autoPlayItem.playerType.isLiveStream()) {
                    break;
                }
                if (playlist != null) {
                    // Each PendingIntent gets its own request code, because pending intents that
                    // differ only in their extras would otherwise match and replace each other.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = autoPlayItem.title;
                    final Intent playIntent = new Intent("com.ixlerel.dev14664.app790259.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1592316131_e356fb8596_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audioplayer_1592316131_e356fb8596_PlaylistManager.createLoadIntent(this,
                            "Audioplayer_1592316131_e356fb8596_playlist.json");
                    playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0));

                    PendingIntent playPendingIntent = PendingIntent.getService(this,
                            requestCode,
                            playIntent,
                            0);
                    if (playPendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(autoPlayItem.uri, false, true, playPendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", autoPlayItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only. The bound service is called directly; without it, a DOWNLOAD intent
            // with autoplay off starts the cache service.
            case 12:
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(index);
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.playerType.isLiveStream()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.download(downloadItem.uri);
                } else {
                    final Intent downloadIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", downloadItem.uri);
                    downloadIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem cancelItem = playlist.getItem(index);
                if (cancelItem == null)
                    break;
                cacheService.cancelDownload(cancelItem.uri);
                break;
            case 14:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the index is the current track of the playlist the service
            // holds.
            case 16:
                if (audioService != null && (playlist != null)) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && (playlist != null)) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind: resets the item's saved cache position to 0, and for the current track also
            // seeks the service to 0. The list is redrawn when the track was current or when a
            // cache position was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean shouldRebuild = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntryPosition(playlist.getItemUri(index), 0);
                        }
                        shouldRebuild = true;
                    } else if (cacheService != null) {
                        cacheService.setEntryPosition(playlist.getItemUri(index), 0);
                        shouldRebuild = true;
                    }
                    if (shouldRebuild) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through the bound service or through a DELETE intent.
            case 19:
                if (playlist == null)
                    break;
                AudioItem deleteItem = playlist.getItem(index);
                if (deleteItem == null)
                    break;
                if (cacheService != null) {
                    cacheService.deleteCache(deleteItem.uri);
                } else {
                    final Intent deleteIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", deleteItem.uri);
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Remembers the action and the index, then asks for write access to external storage, first
     * showing a rationale dialog when the system suggests one. If the permission is already
     * granted, the action runs at once; otherwise it continues in onRequestPermissionsResult under
     * the same code 1, 2 or 3.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the request code stored
                                        // above, because only a negative choice or a cancel clears
                                        // it while the dialog is open.
                                        ActivityCompat.requestPermissions(Audioplayer_1592316131_e356fb8596.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // No rationale is needed, so the system dialog appears directly and the answer
                // returns to onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // storage permission already granted

        switch (requestCode) {
            case 1: // set ringtone
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification sound
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm sound
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or by tapping outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener clickCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(clickCancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults array counts as denied. Pending state is reset afterwards for every
     * request code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // set ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is
     * separate from the codes 1 to 3, which stand for the ringtone actions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Explains why the grant is needed, then opens the system screen for this package's
     * write-settings grant. The pending action is kept until onActivityResult decides what to do
     * with it.
     */
    private void requestSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The package URI opens the settings screen directly on this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev14664.app790259"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API level 23 (VERSION_CODES.M) there is no separate grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * Clears the pending fetch, then on the main thread closes the progress dialog, fills the info
     * fields and opens dialog 2. With stream data, the title gets the stream title after a blank
     * line, and a status block lists online state, listeners and bitrate; otherwise only the title
     * and description are set.
     */
    void showTrackInfo(final AudioItem track, final LoadResult shoutcastResult) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // != compares identity, so only the exact instance returned by
                    // LoadResult.empty() counts as having no stream data.
                    if (shoutcastResult != null && shoutcastResult != LoadResult.empty()) {
                        String streamTitle = shoutcastResult.getDescription();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + streamTitle;
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A nonzero streamStatus reads as online; the listener counts and bitrate
                        // are formatted into their own lines.
                        trackInfoShoutcast =
                                getString(shoutcastResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                        + getString(R.string.metadata_current_listeners, shoutcastResult.currentListeners, shoutcastResult.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, shoutcastResult.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners, shoutcastResult.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate, shoutcastResult.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here, so onPrepareDialog hides their
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False for null or for the URI last marked bad. onPrepareDialog then skips the network fetch
     * and shows the info at once.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Id 2 is the track info dialog built around trackInfoView. Id 3 is the progress dialog shown
     * while metadata loads, and cancelling it also cancels the fetch. onPrepareDialog fills the
     * content, since it runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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
     * For id 2, copies each info field into its row and hides the heading, divider and text
     * together when the field is empty. For id 3, starts the fetch for pendingTrack: live streams
     * use the stream metadata task, assets are opened from the playlist folder, and other items
     * are read remotely.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, once the text height is
                        // known. ScrollView clamps scrollTo to its content, so an earlier call
                        // could land at 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

            }
        } else if (id == 3) {
            // Copied into a local because the code below reassigns pendingTrack and its failure
            // path clears it.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.playerType.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        // A stream fetch reports through the download callback for this track.
                        pendingTask = new LiveStreamMetadataTask(new Audioplayer_1592316131_e356fb8596_TrackInfoDownloadCallback(this, track));
                        pendingTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, LoadResult.empty());
                    }
                } else {
                    pendingTrack = track;
                    // Metadata for files and remote items reports through a ready callback instead
                    // of the stream download callback.
                    final MetadataCallback publisher = new Audioplayer_1592316131_e356fb8596_TrackInfoReadyCallback(this, track);

                    if (track.isAsset()) {
                        pendingTask = new AssetMetadataTask(publisher);
                        try {
                            final String assetName = track.uri;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            final String filename = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/"
                                    + assetName : assetName;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            pendingTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1592316131_e356fb8596_ShowBasicTrackInfoTask(this, track));
                            }
                        }
                    } else {
                        pendingTask = new RemoteMetadataTask(publisher);
                        pendingTask.execute(track.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audioplayer_1592316131_e356fb8596_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Runs when the write-settings screen returns. The result code is ignored and the grant is
     * checked directly: if it is granted and an action is still pending, the flow continues with
     * the storage permission; otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A phone type of NONE, as on devices without telephony, rules out ringtones. Without a
     * TelephonyManager, ringtones are allowed.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream, and that the device can ring for the
     * ringtone type; the first failure is reported in a toast. The work then goes to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.playerType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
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
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsRingtone; any other value throws.
     */
    private String ringtoneLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats "title (album, artist, year)" using only the parts that are present, appends a
     * shareable URI, and wraps the result in the listening_to string; it returns "" when nothing
     * is known. Example: title T, artist A, year Y and no album gives "T (A, Y)". Without a title,
     * the URI alone is used.
     */
    private String describeTrack(AudioItem track) {
        String message = "";
        if (track != null) {
            String trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                String albumName = track.album;
                String artistName = track.artist;
                String year = track.year;

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    message = trackName + " (";
                    if (hasAlbum) {
                        message += albumName;
                        if (hasArtist) {
                            message += ", " + artistName;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artistName;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = trackName;
                }

                if (track.hasShareableUri()) {
                    if (message.length() > 0)
                        message += " ";
                    message += track.uri;
                }
            } else {
                String itemIdentifier = track.uri;
                if (itemIdentifier != null && itemIdentifier.length() > 0) {
                    message = track.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the transport controls by view id. Play gives the whole playlist to the service and
     * starts the local current index, or 0 without a playlist. Next and previous go to the service
     * only when it plays this playlist; otherwise they just move the local selection and redraw
     * the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int vId = v.getId();
        if (vId == R.id.play) {
            if (audioService == null)
                return;
            // The playlist is handed over before the intent so the play request applies to this
            // screen's playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (vId == R.id.pause) {
            if (audioService == null)
                return;
            final Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.PlaylistOrder playlistOrder = getShuffleMode();
            if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the stored modes and hand it to the service; LOADED also saves it back and
     * refreshes the controls, while EXPANDED ends the refresh action. NOT_LOADED falls back to an
     * expansion, and an expansion error ends the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Computed before playlist is replaced, so it compares the service with the
                // playlist shown until now. It is also true when the service has no playlist yet.
                boolean activePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1592316131_e356fb8596_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else {
                boolean notLoaded = "com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
                if (notLoaded) {
                    expandPlaylist();
                } else {
                    boolean expanded = "com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
                    if (expanded) {
                        // The same test as in the LOADED branch, also made before the playlist is
                        // replaced.
                        boolean firstPlaylistLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                        Playlist expandedPlaylist = Audioplayer_1592316131_e356fb8596_PlaylistManager.getCurrentPlaylist();
                        if (expandedPlaylist != null) {
                            playlist = expandedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.order = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (firstPlaylistLoad) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        hideRefreshAction();
                    } else {
                        boolean saved = "com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
                        if (!saved) {
                            boolean error = "com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.broadcast.ERROR".equals(action);
                            if (error) {
                                String statusString = intent.getStringExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // valueOf throws when the STATUS extra names no PlaylistStatus
                                    // constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_SAVING:
                                            break;
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
                                            break;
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
     * Before the menu is built, the request is stored in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The pending flag is cleared in both cases, so a request stored before the menu existed is
     * also dropped.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. With this playlist loaded, it sets the bar range and
     * position, the times, the status text and the play or pause button, and restarts the
     * one-second updates while playing. Otherwise it disables the bar, zeroes the times, shows
     * no_track and stops blinking. If the layout has no seek bar, nothing is updated.
     */
    private void refreshPlayerUi() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The status is rewritten only when the title view was dropped, the status is
                    // unset, or it still reads no_track, so text from a now-playing broadcast is
                    // kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int absolutePosition = audioService.getPosition();
                    if (absolutePosition != -1) {
                        seekBar.setProgress(absolutePosition);
                        String currentTimeText = TimeFormatter.format(absolutePosition);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    int totalTrackDuration = audioService.getDuration();
                    if (totalTrackDuration != -1) {
                        String totalTimeText = TimeFormatter.format(totalTrackDuration);
                        setTotalTimeText(totalTimeText);
                    } else {
                        String totalTimeText = "0:00";
                        setTotalTimeText(totalTimeText);
                    }

                    if (audioService.isPlaying()) {
                        // Post the next update to the message queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only drags by the user seek, and only
                // while this playlist is loaded; the label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            String currentTimeText = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTimeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                String currentTimeText = "0:00";
                setCurrentTimeText(currentTimeText);
                String totalTimeText = "0:00";
                setTotalTimeText(totalTimeText);
                setStatusText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist; older copies than maxAgeMillis are judged
     * by the manager, which answers with a broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1592316131_e356fb8596_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592316131_e356fb8596_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist becomes the manager's current playlist before the SAVE intent starts, and it is
     * written to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592316131_e356fb8596.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1592316131_e356fb8596_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592316131_e356fb8596_playlist.json");
        Audioplayer_1592316131_e356fb8596_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause in place of play only while playing this playlist; exactly one of the two
     * buttons is visible, provided both exist in the layout.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE changes only the color to the accent and keeps the drawable already set. Every other
     * order resets the shuffle icon in the tint color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (playlistOrder) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color; OFF and any other value show the plain icon in the tint color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int bgColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(bgColor);
                    repeatIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so a quick series of toggles replaces the message instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * The label is looked up once and cached; the blink timer and stopBlinking use the same cached
     * view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * The text is stored even when there is no title view, so onSaveInstanceState keeps it and
     * refreshPlayerUi can compare against it.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * The label is made visible again so stopping during the hidden phase does not leave it
     * invisible. Without a cached label, the timer keeps running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the cache sync for the current playlist, replacing one still running.
     */
    private void syncCache() {
        // Cancelling with interrupt lets the old loop stop at its next isCancelled check, and a
        // cancelled AsyncTask calls onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads its fields straight
        // away.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Hands the playlist to the service, keeping the current track when the service already plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service playlist equals the current one, no re-indexing happens.
                // Otherwise the index carries over only when the new playlist is the same
                // playlist; if not, the method returns and the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first by
                    // object, then by URI. Example: if the current item moved from 3 to 5, indexOf
                    // finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist; it then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. A state change updates the
     * buttons, blinking, bar and status, then redraws the list; position, now-playing and error
     * broadcasts each update a single control.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist())
                return;

            String action = intent.getAction();
            boolean stateChanged = "com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED".equals(action);
            if (stateChanged) {
                String stateName = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.STATE");

                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setStatusText(trackName);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // currentTimeText is the local declared in the Preparing case, since all
                        // cases of a Java switch share one scope.
                        currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                        updatePlayButtons(false);
                        stopBlinking();
                        // The status is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {
                // The bar moves to the SEEK_POSITION extra, which defaults to 0, but only when the
                // bar is cached.
                boolean timeChanged = "com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED".equals(action);
                if (timeChanged) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixlerel.dev14664.app790259.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    boolean nowPlayingTextChanged = "com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                    if (nowPlayingTextChanged) {
                        String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. While the player is stopped, a real title
                        // is blanked unless the status already reads no_track.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                        setStatusText(nowPlayingText);
                    } else {
                        boolean trackChanged = "com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED".equals(action);
                        if (!trackChanged && "com.ixlerel.dev14664.app790259.broadcast.ERROR".equals(action)) {
                            String message = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE");
                            if (message != null)
                                setStatusText(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and matches each playlist item's cache entry against the file
     * system and the player. Downloaded entries whose file is gone are marked not downloaded,
     * DOWNLOADED-state entries are confirmed or reset, queued ones are downloaded when
     * auto-download is on, and the playing item is marked PLAYING, STREAMING or PAUSED. It returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's fields from its background
         * thread.
         */
        Audioplayer_1592316131_e356fb8596 activity;
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isCached(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    // With caching off, the file counts as absent, so every
                                    // downloaded entry is marked not downloaded.
                                    if (useCache) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = new File(activity.cacheService.getCachePath(), cacheItem.fileName).getPath();
                                            File cacheFile = new File(path);
                                            cacheFileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!cacheFileExists) {
                                        activity.cacheService.setEntryDownloaded(id, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry not flagged downloaded but in DOWNLOADED state is
                                    // confirmed when its file exists and reset to NONE otherwise;
                                    // either way the list needs a redraw.
                                    boolean cacheFileExists = false;
                                    if (useCache) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = new File(activity.cacheService.getCachePath(), cacheItem.fileName).getPath();
                                            File cacheFile = new File(path);
                                            cacheFileExists = cacheFile.exists();
                                        }
                                    }
                                    if (cacheFileExists) {
                                        activity.cacheService.setEntryDownloaded(id, true);
                                    } else {
                                        activity.cacheService.setEntryStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.playerType.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // current item of the active playlist is set to STOPPED.
                                    if (!activePlaylist || !isCurrent) {
                                        activity.cacheService.setEntryStatus(id, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Example: the active playlist's current item is marked STREAMING
                            // while the service still streams, PLAYING once it plays without
                            // streaming, and PAUSED when paused. When stopped, its entry stays as
                            // it was.
                            if (activePlaylist && isCurrent) {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    boolean buffering = activity.audioService.isStreaming();
                                    if (buffering) {
                                        activity.cacheService.setEntryStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setEntryStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setEntryStatus(id, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and play states stay untouched.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.cacheService.isCached(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (useCache) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = new File(activity.cacheService.getCachePath(), cacheItem.fileName).getPath();
                                            File cacheFile = new File(path);
                                            cacheFileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!cacheFileExists) {
                                        activity.cacheService.setEntryDownloaded(id, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (useCache) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = new File(activity.cacheService.getCachePath(), cacheItem.fileName).getPath();
                                            File cacheFile = new File(path);
                                            cacheFileExists = cacheFile.exists();
                                        }
                                    }
                                    if (cacheFileExists) {
                                        activity.cacheService.setEntryDownloaded(id, true);
                                    } else {
                                        activity.cacheService.setEntryStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only after a sync that completed and changed something.
            boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
