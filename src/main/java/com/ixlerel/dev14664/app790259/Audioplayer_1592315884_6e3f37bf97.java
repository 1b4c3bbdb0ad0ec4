/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a footer of seek bar, time labels and play, pause, previous, next, shuffle and repeat
 * controls that follow the service's state. The playlist is either built at once from resource
 * arrays or, when those arrays make it expandable, loaded or expanded by the playlist manager
 * service. That service answers with broadcasts that hand back a shared Playlist, which replaces
 * the field and is reconciled with the audio service's playlist. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so service events only reach the screen while it is started. Long-pressing a
 * row offers ringtone, notification and alarm assignment behind write-settings and storage
 * permission steps, sharing, cache downloads and a track info dialog filled by background metadata
 * tasks.
 */
package com.ixlerel.dev14664.app790259;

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
import android.os.Parcelable;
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the footer buttons and its own row-click and
 * context-menu callback for PlaylistAdapter, so all user input lands in onClick, onRowClick,
 * populateContextMenu and onContextItemSelected. The fields below are shared by these callbacks,
 * the two ServiceConnections and the broadcast receivers, which all run on the main thread; only
 * PlaybackCacheTask.doInBackground reads them from a worker thread.
 */
public class Audioplayer_1592315884_6e3f37bf97
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnContextMenuPopulator
{
    /**
     * Listening-source id used for the share fallback text. Each new instance starts at -1, and
     * onCreate resolves it through AppUtils.getListeningSourceId before any menu can use it.
     */
    int appId = -1;
    /**
     * Set by startRefreshProgress when the refresh menu item does not exist yet;
     * onCreateOptionsMenu reads it and starts the spinner once the item is created. It is saved in
     * the instance state so a spinner requested before recreation comes back.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true when the
     * resource playlist is expandable and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Static default flag shared by every instance of this activity.
     */
    private static boolean enabledByDefault = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Handle to the refresh item while it is in the menu. It is null before the menu is created
     * and after the item has been removed, and startRefreshProgress and stopRefreshProgress test
     * for that.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reference to the bound AudioService taken from the binder on connect. It is only cleared in
     * onDestroy, so after a stop and restart the old reference is used until the new connection
     * replaces it.
     */
    private AudioService audioService;
    /**
     * True while the connection is live; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and only cleared in onStop. Together with serviceBound it
     * keeps onStart from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBinding;
    /**
     * The playlist this screen shows. It can be replaced by the service's own playlist on connect
     * or by the playlist manager's shared playlist on a load or expand broadcast, and most
     * controls compare it with the service's playlist through isServicePlaylist.
     */
    private Playlist playlist;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private Audioplayer_1592315884_6e3f37bf97.AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * True when the track resource arrays describe a playlist that must be loaded or expanded by
     * the playlist manager rather than built directly. It controls saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper. showTrackInfo and
     * the track info dialog use it to move work from metadata callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static checker shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentReachabilityChecker parentHelper = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Display rotation captured in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareMenuShown = true;
    /**
     * Result of binding the cache service. Because it holds the bindService return value, a failed
     * bind leaves it false and the next onStart tries again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Last text given to setStatusText, kept even when the title view is missing.
     * updatePlayerControls and the receivers compare it with the no_track string to decide whether
     * to replace it, and it is saved across recreation.
     */
    private String statusText;
    private Audioplayer_1592315884_6e3f37bf97.SetRingtoneReceiver setRingtoneReceiver;
    private Audioplayer_1592315884_6e3f37bf97.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. It is
     * played once, in onServiceConnected or showPlaylist, whichever finds both service and
     * playlist first, and then reset.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Request to play the first track once service and playlist are ready. onCreate resets it to
     * false, and both autoplay paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Running cache sync, kept so syncCache can replace it and onStop can cancel it.
     */
    private Audioplayer_1592315884_6e3f37bf97.PlaybackCacheTask playbackCacheTask;
    /**
     * Set when the activity is about to be recreated for a configuration change and reset in every
     * onPause.
     */
    private boolean configChanging;
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next, title and time views. This default holds until
     * updateControlColors resolves a theme or swatch color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Item whose details are being fetched for the track info dialog. It is parcelled into the
     * saved state so that onPrepareDialog of the restored progress dialog can start the fetch
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog is open; onSaveInstanceState uses it to store the scroll
     * position, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. fillTrackInfo writes these fields, onPrepareDialog
     * shows each section only when its string is non-empty, and all of them survive recreation
     * through the saved state.
     */
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A live stream URI equal to this value is not fetched again by shouldFetchInfo; the dialog
     * shows basic info instead. It is volatile so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Single toast reused by showToast so that repeated taps replace the text of one toast.
     */
    private Toast toast = null;
    /**
     * Metadata fetch in progress for the track info dialog; null when none runs. Cancelling the
     * progress dialog or destroying the activity cancels it.
     */
    MetadataTask metadataTask;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder that holds the service through a reference whose get()
            // can return null, which is why every later step still checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled; updatePlayerControls
            // only enables the seek bar when isServicePlaylist matches the service's playlist with
            // ours.
            updatePlayerControls();
            if (audioService != null && isServicePlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                    startBlink();
            }
            // Both sides must exist before the playlists can be reconciled; without a local
            // playlist yet, showPlaylist does the autoplay work later instead.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so in that case our playlist is pushed
                // into the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Only a playlist equal by isSamePlaylist replaces ours. If the service is busy with
                    // another playlist, that playlist is left untouched here.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the playlist (with state data) from service
                        playlist = servicePlaylist;

                        // Each handover of a playlist to the service resets startIndex to 0 and
                        // turns off resume-on-load, here and in playTrack, the context menu
                        // actions and syncServicePlaylist.
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Service has no playlist with state data, so set the one we have
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }
                // An explicit start index wins over autoPlayPending. Both are cleared here, so
                // autoplay runs at most once per launch even if the service connects again after a
                // restart.
                if (autoPlayTrackIndex >= 0)
                {
                    // As in showPlaylist, a track that is playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Track 0 is played without the stopped-or-paused check used for the explicit
                    // index.
                    playTrack(0); // auto-play first track
                    autoPlayPending = false;
                }
            }
            // Repeat and shuffle indicators are redrawn last, because getOrder and getRepeatMode
            // may fall back to the playlist just replaced above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the stale audioService reference stays until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder pattern as the audio service; here the reference is used without a null
            // check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The current cache file is named before the activity's own cache file is merged in,
            // so loadAndMerge works against the cache just selected.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1592315884_6e3f37bf97_cache.dat");
            // With the cache loaded, the entries for this playlist are reconciled in the
            // background.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // cacheListener is dropped together with the binding.
            cacheListener = null;
        }
    };

    private CacheListener cacheListener;

    /**
     * Toggles the current-time label between visible and invisible on each tick while playback is
     * paused. Starting from blinkVisible false, the first tick hides the label, the second shows
     * it, and so on; stopBlink makes it visible again whatever phase it stopped in.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once and reschedules itself every 1000 ms while the
     * service reports playing. It stops on its own when playback stops or when onStop nulls
     * seekBar, because then no further post happens.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the label shows 0:00
                    // instead of a formatted time.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared static checker with the
        // "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type and title reported to analytics for this screen; the title is the same string used
        // for the toolbar.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1592315884_6e3f37bf97_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // A color of -1 means no swatch was produced, so the footer keeps its layout background
        // while the control tints are still updated below.
        if (color != -1)
        {
            toolbarColor = color;

            // Set color for the music controls
            LinearLayout mcFooter;
            mcFooter = (LinearLayout) findViewById(R.id.music_controls);
            if (mcFooter != null)
                mcFooter.setBackgroundColor(toolbarColor);
        }

        // titleColor is passed through unchanged; -1 makes updateControlColors fall back to the
        // theme's control color.
        updateControlColors(titleColor);
    }

    /**
     * Picks the accent from the given title color or from the toolbar theme, derives the secondary
     * color from the accent, and tints the footer views. Shuffle and repeat get the secondary
     * color here; updateShuffleIndicator and updateRepeatIndicator later retint them per mode.
     */
    private void updateControlColors(int titleColor)
    {
        // Get accent color for this activity from attributes
        if (titleColor == -1)
        {
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A resolved attribute of 0 means no toolbar theme, and the accent then keeps its
            // previous value, which starts as the field default.
            if (toolbarThemeRes != 0)
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
        }
        else
        {
            accentColor = titleColor;
        }

        // Initial secondary color
        secondaryColor = accentColor;

        // Get secondary color for this activity from attributes
        int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // Without a toolbar theme the secondary color stays equal to the accent.
        if (toolbarThemeRes != 0)
        {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeRes);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers and before
        // onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1592315884_6e3f37bf97_activity_title);

        // The footer is a ViewStub replaced by the music_controls layout.
        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout, and a
        // null inflation result hides the stub.
        ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
        if (mcStub != null)
        {
            mcStub.setLayoutResource(R.layout.music_controls);
            mcStub.setInflatedId(View.NO_ID);
            View mcInflated = mcStub.inflate();
            if (mcInflated == null)
                mcStub.setVisibility(View.GONE);
        }

        // Get references views and assign click listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip a full
        // relayout on adapter updates.
        recyclerView.setHasFixedSize(true);

        // Implements a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppUtils.getListeningSourceId(this);

        // Handle state
        boolean gettingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            Parcelable pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = (AudioItem) pendingItem;
            if (pendingTrackItem != null)
                gettingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status line is shown at once so the footer is not blank until the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra gives -1, meaning no requested track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;


        // When the playlist manager is already loading or expanding for this activity, no new
        // request is sent; its broadcast will deliver the playlist to the receiver registered in
        // onStart.
        if (!Audioplayer_1592315884_6e3f37bf97_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592315884_6e3f37bf97_track_types, R.array.Audioplayer_1592315884_6e3f37bf97_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The maximum age handed to the manager is 0 while the track info dialog is shown
                // or being fetched, and one day otherwise.
                long maxAgeMillis = showingTrackInfo || gettingInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built directly from the files, titles, descriptions
                // and types arrays, with the order and repeat mode from the saved preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audioplayer_1592315884_6e3f37bf97/playlist_3";
                Playlist.PlaylistExpander tracksBuilder = builder.loadResources(this, R.array.Audioplayer_1592315884_6e3f37bf97_track_files, R.array.Audioplayer_1592315884_6e3f37bf97_track_titles, R.array.Audioplayer_1592315884_6e3f37bf97_track_descriptions, R.array.Audioplayer_1592315884_6e3f37bf97_track_types);
                tracksBuilder.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
                tracksBuilder.order = getOrder();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                showPlaylist();
            }
        }
        else
        {
            // After recreation these flags already came from the bundle; only a first start
            // computes them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592315884_6e3f37bf97_track_types, R.array.Audioplayer_1592315884_6e3f37bf97_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while expanding, not while merely loading.
            if (Audioplayer_1592315884_6e3f37bf97_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Theme-based tints are applied now; onToolbarSwatchReady may replace them later with
        // swatch colors.
        updateControlColors(-1);
    }

    private static String getAnalyticsEventName()
    {
        // Yields "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start, so changes made elsewhere apply
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the audio service if it is not already bound
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev14664.app790259.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service, which names its cache files on connect
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register the broadcast receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app790259.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audioplayer_1592315884_6e3f37bf97.AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audioplayer_1592315884_6e3f37bf97.SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audioplayer_1592315884_6e3f37bf97.PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the new connection arrives this uses whatever audioService reference is still
        // held, or disables the controls when there is none.
        updatePlayerControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only playlists handled by the manager are refreshed on restart. The manager's stored
        // status picks the action: EXPANDED expands again, SAVED loads the saved file with a
        // one-day maximum age, and other statuses change nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audioplayer_1592315884_6e3f37bf97_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is stored on every pause, so restoreListPosition can return to it
        // after the playlist is shown again.
        saveListPosition();

        // Reset here so that a config change flagged by onRetainCustomNonConfigurationInstance
        // does not stay flagged into later pauses.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is handed to the manager for saving unless it is already saving or
        // expanding.
        if (playlistExpandable && !Audioplayer_1592315884_6e3f37bf97_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }


        // A cache sync still running would keep touching the cache service after it has been
        // unbound.
        if (playbackCacheTask != null)
        {
            playbackCacheTask.cancel(true);
            playbackCacheTask = null;
        }

        // Unbind the audio service, also while its bind has not connected yet
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregistering here stops service and manager broadcasts from updating views while the
        // screen is not visible.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes progressRunnable stop rescheduling itself and makes
        // updatePlayerControls refresh the status text on the next start.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner; the next menu creation starts it again only if
        // startProgressWhenReady is set.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task could otherwise call back into a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Only the in-memory item is dropped; a copy is already in the saved instance state if
        // recreation follows.
        pendingTrackItem = null;

        audioService = null;

        // A running blink would keep posting to the main thread and hold this activity.
        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is only stored while a fetch is pending; onCreate treats its presence as a
        // fetch to restart.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored trackInfoScrollY is left as it was.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. A shell playlist
     * carrying name, start mode, order, repeat mode and owner is placed in the manager's shared
     * slot, the intent names the four resource arrays, the JSON file and save-after-expanding, and
     * the result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent startIntent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1592315884_6e3f37bf97_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audioplayer_1592315884_6e3f37bf97/playlist_3";
        builder.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        builder.order = getOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1592315884_6e3f37bf97_PlaylistManager.setSharedPlaylist(builder.build());

        startIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1592315884_6e3f37bf97_track_files);
        startIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1592315884_6e3f37bf97_track_titles);
        startIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592315884_6e3f37bf97_track_descriptions);
        startIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1592315884_6e3f37bf97_track_types);
        startIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315884_6e3f37bf97_playlist.json");
        startIntent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts right after the request; the EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        startService(startIntent);
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position, resyncs the cache and
     * then handles a pending autoplay request. The adapter is created once and afterwards only
     * given the new playlist, so the list's views and listeners survive reloads.
     */
    private void showPlaylist()
    {
        // Before onCreate has found the RecyclerView there is nothing to show.
        if (recyclerView == null)
            return;

        // Use this adapter to create the views in RecyclerView
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1592315884_6e3f37bf97);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        // Cache entries are reconciled only when the cache service is connected; otherwise its
        // connection callback runs the sync.
        if (audioCacheService != null)
            syncCache();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track is only started when the service is stopped, or paused on a
                // different playlist. For example, with the service playing track 2 of this same
                // playlist, a request for track 5 is dropped, so a running track is not cut off.
                // The index is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending request there is nothing more to do, and autoPlayPending is
                // already false.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0); // auto-play first track
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onRowClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes idx the current index of the local playlist, hands the playlist to the service and
     * sends the service a play intent for that index. Nothing is sent when the adapter is missing
     * or has no item at idx, or when no service reference is held.
     */
    private void playTrack(int idx)
    {
        if (playlist != null)
            playlist.setCurrentIndex(idx);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(idx) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumeOnLoad(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", idx);
                startService(intent);
                // Dropping the cached title view lets the next status update look it up again.
                titleView = null;
                // With a service reference held but the connection lost, the same intent also
                // rebinds, and onServiceConnected then refreshes the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlayerControls();
            }
        }
    }

    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE choices for this screen.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.ixlerel.dev14664.app790259.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode's enum name and shows the optional toast. commit writes synchronously, so
     * getRepeatMode reads the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, redraws the shuffle
     * indicator and stores the order's enum name. Choosing SHUFFLE reshuffles the local list, and
     * the service list is reshuffled only when it does not already share the local list's order.
     */
    private void setOrder(Playlist.PlaylistOrder mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.sharesOrder(playlist))
                        servicePlaylist.shuffle();
                }
                else
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * loadRepeatMode returns a value whenever the preferences file is available, defaulting to
     * OFF, so the fallback chain below only runs when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode defaultMode = loadRepeatMode();

        if (defaultMode == null)
        {
            if (playlist != null)
                defaultMode = playlist.repeatMode;
            else if (audioService != null)
                defaultMode = audioService.getRepeatMode();
            else
                defaultMode = Playlist.RepeatMode.OFF;
        }

        return defaultMode;
    }

    /**
     * Works like getRepeatMode; a missing preference yields SEQUENTIAL from loadOrder itself.
     */
    private Playlist.PlaylistOrder getOrder()
    {
        Playlist.PlaylistOrder defaultMode = loadOrder();

        if (defaultMode == null)
        {
            if (playlist != null)
                defaultMode = playlist.order;
            else if (audioService != null)
                defaultMode = audioService.getPlaylistOrder();
            else
                defaultMode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return defaultMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String repeatMode = prefs.getString("REPEAT_MODE", defaultMode);
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    private Playlist.PlaylistOrder loadOrder()
    {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String defaultMode = Playlist.PlaylistOrder.SEQUENTIAL.name();
            String playlistMode = prefs.getString("PLAYLIST_MODE", defaultMode);
            // As with the repeat mode, a stored name that is not a PlaylistOrder constant makes
            // valueOf throw.
            mode = Playlist.PlaylistOrder.valueOf(playlistMode);
        }
        return mode;
    }

    private void restoreListPosition()
    {
        // getPreferences uses the activity's own preferences file, separate from the audio
        // preferences above.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is fully visible, along with
            // the playlist's playback state and current index.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before the pause
                    // completes.
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share item is always placed in the toolbar with its share icon.
        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, a spinner requested earlier through startProgressWhenReady
        // is started on it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Every order except SEQUENTIAL checks the "on" radio item.
                Playlist.PlaylistOrder shuffle = getOrder();
                // Sequential selects the "off" radio item, and the "on" item is
                // selected otherwise.
                boolean sequential = shuffle == Playlist.PlaylistOrder.SEQUENTIAL;
                MenuItem item = shuffleMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF and any other mode check the "off" item; only ONE_TRACK and ALL_TRACKS
                // select the other two.
                int id = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The shuffle entries leave handled false, so after the order has changed the item
            // still goes to the superclass.
            case R.id.shuffle_mode_off:
            {
                setOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat choices need a local playlist; without one the item goes to the
                // superclass unchanged.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so the reloaded list can return to it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String shareText = "";
                // When the service has a track, the share text is built from its now-playing text
                // plus a shareable URI. For example, now-playing "Song" with URI "u" gives the
                // listening_to string for "Song" followed by " u". The no_track placeholder is
                // never shared.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        String noTrack = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrack))
                            shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        String uri = currentItem.uri;
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += uri;
                    }
                }
                else if (playlist != null)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                        shareText = getShareText(playlist.getCurrentItem());
                }
                // With nothing else to say, the share text names the listening source.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getListeningSourceName(this, appId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is playing from a playlist equal by isSamePlaylist to this screen's. The
     * controls, receivers and the seek bar act only in that case.
     */
    private boolean isServicePlaylist()
    {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Adds one entry per action to the long-press menu of a row. The group id encodes the action
     * and the item id is the row position, so onContextItemSelected reads the action from
     * getGroupId and the index from getItemId. For row 3 the entries are (6,3) for track info,
     * (1,3) for ringtone when telephony exists, (2,3), (3,3) and (4,3), each subject to its
     * enabled flag.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get an empty menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                String title = item.title;
                menu.setHeaderTitle(title);

                int groupId = 6;
                int order = Menu.NONE;
                int itemId = position;
                int titleResId = R.string.audio_context_menu_track_info;
                menu.add(groupId, itemId, order, titleResId);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                // The ringtone entry is hidden on devices whose TelephonyManager reports no phone
                // type.
                if (hasTelephony())
                {
                    int groupId = 1;
                    int order = Menu.NONE;
                    int itemId = position;
                    int titleResId = R.string.audio_context_menu_ringtone;
                    menu.add(groupId, itemId, order, titleResId);
                }
            }
            if (notificationEnabled)
            {
                int groupId = 2;
                int order = Menu.NONE;
                int itemId = position;
                int titleResId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, itemId, order, titleResId);
            }
            if (alarmEnabled)
            {
                int groupId = 3;
                int order = Menu.NONE;
                int itemId = position;
                int titleResId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, itemId, order, titleResId);
            }
            if (shareEnabled)
            {
                int groupId = 4;
                int order = Menu.NONE;
                int itemId = position;
                int titleResId = R.string.audio_context_menu_share;
                menu.add(groupId, itemId, order, titleResId);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, using the item id as the playlist index. Every
     * group listed returns true, even when its checks let nothing happen, while an item id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int selectedIndex = menuItem.getItemId();
        if (selectedIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            // Sound assignment is a chain: write-settings access first, then storage permission,
            // then setSound. Both steps record the menu type and index in the pending fields so
            // the chain can resume in onActivityResult or onRequestPermissionsResult.
            case 1: // Ringtone menu items
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(1, selectedIndex);
                    else
                        requestWriteSettings(1, selectedIndex);
                }
                break;
            }

            case 2: // Notification menu items
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, selectedIndex);
                    else
                        requestWriteSettings(2, selectedIndex);
                }
                break;
            }

            case 3: // Alarm menu items
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, selectedIndex);
                    else
                        requestWriteSettings(3, selectedIndex);
                }
                break;
            }

            case 4: // Share menu item
            {
                if (shareEnabled)
                {
                    // Stays null when the playlist or item is missing, in which case only an error
                    // toast is shown.
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null)
                        {
                            String shareText;
                            shareText = getShareText(item);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getListeningSourceName(this, appId));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            }

            case 6: // Track info
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null)
                    {
                        // The item is stored before the progress dialog is shown; onPrepareDialog
                        // for dialog 3 reads it to start the metadata fetch.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads the track into the cache and plays it afterwards. A play intent for
            // AudioService carries the index, player type 0, playlist id, manager action prefix
            // and title, plus a PendingIntent that loads the saved playlist file. The whole play
            // intent is wrapped in a PendingIntent that the cache service fires when the download
            // completes.
            case 11: // Play and auto-cache/download
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);

                    // Only downloadable items that are not live streams can be cached.
                    if (item != null && item.isDownloadable() && !item.playerType.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code, so two downloads started
                        // in a row do not resolve to the same PendingIntent and replace each
                        // other's extras.
                        final int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;
                        Intent playIntent = new Intent("com.ixlerel.dev14664.app790259.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1592315884_6e3f37bf97_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.TITLE", trackTitle);

                        // Prepare playlist load intent
                        String playlistFilename = "Audioplayer_1592315884_6e3f37bf97_playlist.json";
                        Intent loadIntent = Audioplayer_1592315884_6e3f37bf97_PlaylistManager.buildLoadIntent(this, playlistFilename);
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A connected cache service is called directly; otherwise the same
                            // request is delivered by starting the service with the DOWNLOAD
                            // action.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Context context = getApplicationContext();
                                Intent cacheIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: // Auto-cache/download
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);

                    if (item != null && item.isDownloadable() && !item.playerType.isLiveStream())
                    {
                        // Plain download with no playback afterwards.
                        final boolean autoPlay = false;

                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                        }
                        else
                        {
                            Context context = getApplicationContext();
                            Intent cacheIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.ixlerel.dev14664.app790259.extra.AUTOPLAY", autoPlay);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13: // Cancel queued download
            {
                // Cancelling needs the connected cache service; there is no intent-based fallback
                // here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14: // Select and start playback
            {
                playTrack(selectedIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15:
            {
                playTrack(selectedIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: // Pause
            {
                // Pause is only sent when the service is on this playlist and the chosen row is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: // Stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 18:
            {
                // Rewinds a track to position 0. For the current track of the service's playlist
                // the player seeks to 0 and the cache entry position is reset too; for any other
                // track only the cached position is reset, which needs the cache service. The rows
                // are redrawn only when something was reset.
                if (audioService != null && playlist != null)
                {
                    boolean queued = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setEntryPosition(playlist.getItemUri(selectedIndex), 0);
                        queued = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setEntryPosition(playlist.getItemUri(selectedIndex), 0);
                        queued = true;
                    }
                    if (queued)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: // Delete cached file
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null)
                    {
                        // The connected cache service deletes directly; otherwise a DELETE intent
                        // carries the URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else
                        {
                            Context context = getApplicationContext();
                            Intent cacheIntent = new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index that wait on a
     * permission step. -1 means nothing is pending, and every path that ends the chain resets
     * both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Continues a sound assignment once write-settings access exists. With the storage permission
     * granted, setSound runs at once; otherwise the permission is requested with the sound type as
     * request code, after a rationale dialog when the system asks for one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed,
                                // which still holds the type stored above.
                                ActivityCompat.requestPermissions(Audioplayer_1592315884_6e3f37bf97.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showPermissionDialog(message, dialogListener, cancelListener);
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }
        // Menu types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (type)
        {
            case 1:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener serves OK and Cancel; it tells them apart by the button constant it
        // receives.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types used in requestStoragePermission, so each maps back
     * to the matching RingtoneManager type for the pending index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, including request codes passed to
        // the superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package with request code 50. onActivityResult checks the result and continues with
     * requestStoragePermission.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app790259"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showPermissionDialog(message, listener, onCancelListener);
    }

    /**
     * Write-settings access is only a runtime grant from API 23 (M) onward; older versions are
     * treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Called by the metadata callbacks when details are ready. The task and pending item are
     * cleared at once, and the dialog work is posted to the main-thread handler, which swaps the
     * progress dialog for the info dialog with the scroll position reset to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        // Close the dialog and display the result in another dialog
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the metadata result. A real result adds its
     * description under the title and builds the stream status, listener, peak, maximum and
     * bitrate lines; a missing or empty result leaves only the title and an empty stream section,
     * which onPrepareDialog hides. Artist, album and year are set empty, so those sections are
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, LoadResult info)
    {
        if (info != null && info != LoadResult.empty())
        {
            String NEW_LINE = System.getProperty("line.separator");

            // The description is joined to the title with two line separators; title "A" with
            // description "B" gives "A", a blank line, then "B".
            if (info.getDescription().length() > 0)
                trackInfoTitle = item.title + NEW_LINE + NEW_LINE + info.getDescription();
            else
                trackInfoTitle = item.title;

            // Any non-zero streamStatus counts as online.
            trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + NEW_LINE + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + NEW_LINE + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + NEW_LINE + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + NEW_LINE + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean shouldFetchInfo(String html)
    {
        // A null URI is never fetched, and neither is one that equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Track info
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this);
                return dlg.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: // Get track info dialog
            {
                // Indeterminate progress shown while metadata loads. onPrepareDialog for id 3
                // starts the fetch, and cancelling the dialog cancels a running task and drops the
                // pending item.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
            {
                // Every section is shown only when its field is non-empty and is otherwise hidden
                // with its heading and divider line; only the title has a fallback text.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the description; before layout the content has no height to
                                // scroll into.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: // Get track info dialog
            {
                // Preparing the progress dialog is what starts the fetch, so a dialog restored
                // after recreation starts it again from the saved pending item.
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;
                    if (item.playerType.isLiveStream())
                    {
                        // Live streams are asked for stream metadata over the network unless
                        // shouldFetchInfo rejects the URI, in which case basic info is posted
                        // instead.
                        if (shouldFetchInfo(item.uri))
                        {
                            pendingTrackItem = item;
                            Audioplayer_1592315884_6e3f37bf97_TrackInfoDownloadCallback callback = new Audioplayer_1592315884_6e3f37bf97_TrackInfoDownloadCallback(this, item);
                            LiveStreamMetadataTask task = new LiveStreamMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            handler.post(new Audioplayer_1592315884_6e3f37bf97_ShowBasicTrackInfoTask(this, item));
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        MetadataCallback callback = new Audioplayer_1592315884_6e3f37bf97_TrackInfoReadyCallback(this, item);
                        // Bundled assets are read through a file descriptor from the AssetManager,
                        // with the playlist folder prefixed to the path when the folder is
                        // non-empty.
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try
                            {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    filePath = folder + "/" + filePath;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException ex)
                            {
                                // An asset that cannot be opened clears the pending state and
                                // posts an error task instead of leaving the progress dialog open.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audioplayer_1592315884_6e3f37bf97_TrackInfoErrorTask(this));
                                }
                            }
                        }
                        else
                        {
                            // Anything else is treated as a remote URI and read by
                            // RemoteMetadataTask.
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable that holds the activity only weakly.
                    handler.post(new ClearPendingRunnable(this));
                }
                break;
            }
        }
    }

    private static boolean isCachedFile(Audioplayer_1592315884_6e3f37bf97 activity, String fileName)
    {
        // False while the cache service is not bound or the name is empty; otherwise it checks
        // that the file exists under the service's cache path.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCachePath(), fileName).exists();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request 50 returns from the system write-settings screen. If access was granted and
            // a request is pending, the chain continues with the storage permission; otherwise the
            // pending request is dropped.
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                        requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
        // treated as having telephony.
        boolean enabled = true;
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            enabled = false;
        return enabled;
    }

    /**
     * Hands the item at idx to SetRingtoneService as a RingtoneManager sound type. Storage must be
     * mounted, the index must be valid, and the item must not be a live stream. Ringtones also
     * need telephony.
     */
    private void setSound(final int idx, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;
                if (item != null)
                {
                    if (!item.playerType.isLiveStream())
                    {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item and the playlist folder go to SetRingtoneService, which
                            // reports back through the RINGTONE_SET and ERROR broadcasts received
                            // by SetRingtoneReceiver.
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String ringtoneType = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneType = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RingtoneManager sound types to display names. Any other value throws, which
     * matches the types used in setSound.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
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

    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        final String state = Environment.getExternalStorageState();
        // Only a fully mounted state counts; read-only storage does not.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Builds "title (artist, album, year) uri" and leaves out empty parts and the parentheses when
     * all three are empty. For example, title "T" with year "2000" and no artist or album gives "T
     * (2000)". Without a title, only the URI is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String getShareText(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                shareText = itemTitle;
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    shareText += " (";
                    if (hasArtist)
                    {
                        shareText += itemArtist;
                        if (hasAlbum)
                        {
                            shareText += ", " + itemAlbum;
                        }
                        if (hasYear)
                        {
                            shareText += ", " + itemYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        shareText += itemAlbum;
                        if (hasYear)
                        {
                            shareText += ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        shareText += itemYear;
                    }
                    shareText += ")";
                }
                // The URI is appended only when the item reports it as shareable.
                if (item.hasShareableUri())
                {
                    String uri = item.uri;
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    shareText = item.uri;
            }
        }
        shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
        return shareText;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play hands the local playlist to the service and starts the current index, or
                // index 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev14664.app790259.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev14664.app790259.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.prev)
            {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local playlist's current index moves and the rows are
                // redrawn, with no playback started.
                if (isServicePlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isServicePlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                Playlist.PlaylistOrder currentOrder = getOrder();
                if (currentOrder == Playlist.PlaylistOrder.SEQUENTIAL)
                    setOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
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
     * Shows the refresh spinner by expanding the refresh item's action view. Without the item yet,
     * the request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clearing the flag keeps a later onCreateOptionsMenu from starting a spinner that is no
        // longer wanted.
        startProgressWhenReady = false;
    }

    /**
     * Redraws the footer from the service. The seek bar is looked up on every call because onStop
     * nulls it. Controls are only enabled when the service is on this playlist; otherwise they are
     * reset to 0:00, the no_track text, play visible and blinking stopped.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The status is only overwritten when the title view is not cached, the text
                    // is unknown, or it still shows no_track, so a now-playing text that has been
                    // updated since is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setStatusText(trackTitle);
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // The progress loop is only started while playing; progressRunnable stops
                    // itself once playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only when the service is still on this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                final boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis. The
     * result comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.action.LOAD", null, this, Audioplayer_1592315884_6e3f37bf97_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315884_6e3f37bf97_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.action.SAVE", null, this, Audioplayer_1592315884_6e3f37bf97_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.FILENAME", "Audioplayer_1592315884_6e3f37bf97_playlist.json");
        // The playlist is placed in the shared slot before the service starts, so the SAVE action
        // has something to write.
        Audioplayer_1592315884_6e3f37bf97_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is visible only while playing from this screen's playlist; in every other case
        // play is visible, so exactly one of the two shows.
        boolean visible = playing && isServicePlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                // SEQUENTIAL and any other order reset the icon with the secondary tint, while
                // SHUFFLE keeps the current icon and uses the accent tint.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The second setColorFilter replaces the first, so ALL_TRACKS ends up with the
                // accent tint and the plain repeat icon, while ONE_TRACK is told apart by its own
                // icon.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // The toast is created once with empty text and then reused, with its text replaced
            // before each show.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        // The time and title views are looked up lazily and cached; onStop nulls titleView so it
        // is looked up again.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setStatusText(String text)
    {
        // The text is stored even when the view is missing, so it can be saved and compared later.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void stopBlink()
    {
        // The blink is only stopped when the time view exists, and the label is left visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Unlike updatePlayerControls, this keeps an existing seek bar reference and only looks it
        // up when none is cached.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlink()
    {
        // The blink timer is started whenever playback is found paused on this playlist.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Brings the cache entries of the current playlist in line with the files and the player,
     * replacing a sync still running.
     */
    private void syncCache()
    {
        if (playbackCacheTask != null)
            playbackCacheTask.cancel(true);
        playbackCacheTask = new PlaybackCacheTask();
        // The activity is set before execute because doInBackground reads its playlist and both
        // services.
        playbackCacheTask.activity = this;
        playbackCacheTask.execute();
    }

    // Hands the given playlist to the service, keeping the service's current track when possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The compare below uses the playlist field, which both callers have already set
                // to newPlaylist.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A differing service playlist that is not the same playlist is left alone;
                    // the new one is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's current index is kept if it still points to the item being
                    // played. Otherwise that item is looked up in the new list, first as an item
                    // and then by URI. For example, if the playing item sits at index 4 of the new
                    // list, the new list's current index becomes 4; an item not found leaves the
                    // index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist carries the service's playback state. Without a service
                // playlist it is handed over as it is.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both ringtone results are received without further action.
            if ("com.ixlerel.dev14664.app790259.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone was set
            }
            else if ("com.ixlerel.dev14664.app790259.SetRingtoneService.ERROR".equals(action))
            {
                // Ringtone was not set
            }
        }
    }

    /**
     * Takes playlists produced by the playlist manager into the screen and the audio service and
     * reacts to its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean serviceTakesPlaylist;
            String statusString;

            if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service takes the new list only if
                // it has none or is on the same playlist as the list shown until now.
                serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getOrder();
                Playlist loadedPlaylist = Audioplayer_1592315884_6e3f37bf97_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Repeat mode and order come from the saved preferences, not from the loaded
                    // file, so the user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();

                    updateModeIndicators();

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();

                    if (audioService != null && isServicePlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                            startBlink();
                    }
                }
            }
            else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the playlist is expanded from the resources
                // instead.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the loaded case, but without saving, since the expand request
                // already asked the manager to save afterwards.
                serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getOrder();
                Playlist expandedPlaylist = Audioplayer_1592315884_6e3f37bf97_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();

                    updateModeIndicators();

                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not an expanded playlist arrived.
                stopRefreshProgress();
            }
            else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was saved
            }
            else if ("com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusString = intent.getStringExtra("com.ixlerel.dev14664.app790259.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING needs action, stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors audio service broadcasts in the footer. Every broadcast is dropped unless the
     * service is playing from this screen's playlist, so events about another playlist leave the
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlaylist())
                return;

            if ("com.ixlerel.dev14664.app790259.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.STATE");
                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // anything else, including a missing extra.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true); // show pause
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false); // hide pause, show play
                        stopBlink();

                        // On stop the status line is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true); // show pause
                        stopBlink();
                        break;

                    // A pause shows play and starts blinking the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false); // hide pause, show play
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev14664.app790259.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app790259.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlerel.dev14664.app790259.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                /*
                 * Fall back to the default message when no text is present.
                 */
                String text;

                text = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // Clear the status text field when playback is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setStatusText(text);
            }
            else if ("com.ixlerel.dev14664.app790259.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track has changed
            }
            else if ("com.ixlerel.dev14664.app790259.broadcast.ERROR".equals(action))
            {
                // A message in the extra replaces the status line; an error without one leaves it
                // unchanged.
                String error = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Removes the progress dialog for track info, posted when it was prepared without a pending
     * item.
     */
    private static class ClearPendingRunnable implements Runnable
    {
        private WeakReference<Audioplayer_1592315884_6e3f37bf97> activityReference;

        ClearPendingRunnable(Audioplayer_1592315884_6e3f37bf97 activity)
        {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void run()
        {
            // Avoid memory leak
            final Audioplayer_1592315884_6e3f37bf97 activity = activityReference.get();
            if (activity == null)
                return;

            // Nothing happens if the activity has already been collected.
            activity.removeDialog(3);
        }
    }

    /**
     * Reconciles the cache service's entries for every track of the current playlist on a worker
     * thread and reports whether any entry changed. With the audio service present it also moves
     * entries between playing, streaming, paused and stopped to match the player; without it only
     * the downloaded flags are checked against the files.
     */
    final class PlaybackCacheTask extends AsyncTask<Object, Object, Boolean>
    {
        Audioplayer_1592315884_6e3f37bf97 activity;

        @Override
        protected final Boolean doInBackground(Object... args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            // Loop over the songs in this playlist (if one is set)
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // With caching disabled, no cached file counts as present, so every entry marked
                // downloaded is reset.
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistIsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item only counts when the service is on this playlist; the
                    // status updates below also require playlistIsSame.
                    AudioItem currentAudioItem = playlistIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null)
                        {
                            String uri = entry.uri;
                            boolean mediaItemIsCurrent = entry.matches(currentAudioItem);

                            if (activity.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded whose file is gone, or caching turned
                                // off, loses its flag. For example, entry "u" flagged downloaded
                                // with no file under the cache path gets setEntryDownloaded(u,
                                // false) and sets updated.
                                if (cacheItem.downloaded)
                                {
                                    boolean localDataAvailable = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (!localDataAvailable)
                                    {
                                        activity.audioCacheService.setEntryDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean localDataAvailable = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (localDataAvailable)
                                        activity.audioCacheService.setEntryDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries that can be downloaded and
                                // are not live streams are handed to the download.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (entry.isDownloadable() && !entry.playerType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(entry.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistIsSame || !mediaItemIsCurrent)
                                    {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Update the state of the current item
                            if (playlistIsSame && mediaItemIsCurrent)
                            {
                                // The current item's status follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and otherwise no
                                // change.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flag and the DOWNLOADED state
                    // are reconciled with the files, as above.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null)
                        {
                            String uri = entry.uri;

                            if (activity.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setEntryDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName))
                                        activity.audioCacheService.setEntryDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            boolean updated = result;
            // Rows are redrawn only when something changed and the list still exists.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
