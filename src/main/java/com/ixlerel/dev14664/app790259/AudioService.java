package com.ixlerel.dev14664.app790259;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service shared by the five player screens. It plays the current item of the
 * playlist it is handed (an asset under Playlist.folder, the downloaded copy when the cache index
 * has one, otherwise the remote file or live stream) and reports its state through local
 * broadcasts. The screens bind to it, hand it their playlist and send the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ixlerel.dev14664.app790259.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev14664.app790259.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev14664.app790259.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlerel.dev14664.app790259.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev14664.app790259.audio.action.PREVIOUS";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app790259.extra.";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev14664.app790259.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Every startForeground uses the same id, so a new track replaces the notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static hooks; null when none runs. */
    private static AudioService runningService;
    /** The playlist last handed over by a playlist manager (set on its worker thread). */
    private static volatile Playlist loadedPlaylist;

    /** Offset in ms at which the next prepared track starts; the screens reset it to 0. */
    public int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streaming;
    private int playerType;
    private String nowPlayingText;
    private boolean resumeOnLoad;
    private String pendingPlaylistId;
    /**
     * -1 plays the playlist's current item.
     */
    private int pendingIndex = -1;
    private BroadcastReceiver playlistLoadedReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Until this runs, audioCacheService is null: tracks play from the network and no
            // cache state is recorded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // The cache index tells which tracks have a downloaded copy to play instead.
        bindService(new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Set last, so the static hooks see only a fully set-up instance.
        runningService = this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * PLAY, PAUSE, STOP, NEXT and PREVIOUS; the screens' START (their bind intent) only carries
     * the player type.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // With no action there is nothing to do. START_NOT_STICKY means the system does not
        // restart the service after killing it.
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Every start command may update the player type; without the extra, the last type stays.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A new playlist id is loaded first. The same id, or a missing load intent, plays from
            // the playlist already held.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, loadIntent,
                        intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"),
                        intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when next() reports that it advanced.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Released before the state turns to Stopped, so the cache entry still records the track's
        // position.
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        unbindService(cacheConnection);
        // Clears the static only if no newer instance has replaced this one.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /** A screen that hands over its playlist with false cancels a pending play-after-load. */
    public void setResumeOnLoad(final boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network rather than an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when a track is prepared, so duration and position are known. */
    public boolean hasTrack() {
        return mediaPlayer != null && prepared;
    }

    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(final int millis) {
        if (hasTrack()) {
            // Ignored until the track is prepared; onSeekComplete then broadcasts the new
            // position.
            mediaPlayer.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /** The current track's title (its URI when it has none), or "no track" while stopped. */
    public String getNowPlayingText() {
        // The loading title set by loadAndPlay takes precedence until the load finishes or a new
        // track starts.
        if (nowPlayingText != null) {
            return nowPlayingText;
        }
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        return titleOf(currentItem);
    }

    private static String titleOf(final AudioItem item) {
        // A null or empty title falls back to the uri.
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    /** Called by a playlist manager on its worker thread after it loaded a playlist file. */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager on its worker thread when it has expanded a playlist. */
    static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The running service takes over a new copy of the playlist it plays, keeping its current
     * track; a pending play-after-load picks the playlist up when PLAYLIST_LOADED arrives.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Volatile because this runs on a worker thread, while loadAndPlay's receiver reads it on
        // the main thread.
        loadedPlaylist = playlist;
        // The swap runs on the main thread, where the service's fields are otherwise used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = runningService;
                // Only a different object for the same playlist replaces the one in use; the first
                // load goes through loadAndPlay instead.
                if (service != null && service.playlist != null && service.playlist != playlist
                        && service.playlist.isSamePlaylist(playlist)) {
                    // Keeps the playing track current in the new copy. At -1 the track is gone
                    // from the copy, and the copy keeps its own index.
                    final int index = service.currentItem != null ? playlist.indexOf(service.currentItem.uri) : -1;
                    if (index != -1) {
                        playlist.setCurrentIndex(index);
                    }
                    service.playlist = playlist;
                }
            }
        });
    }

    /**
     * Asks the playlist's manager to load it and plays the index once the manager reports
     * PLAYLIST_LOADED for that id; meanwhile the given title is the now-playing text.
     */
    private void loadAndPlay(final String playlistId, final int index, final PendingIntent loadIntent,
                             final String managerPrefix, final String title) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        resumeOnLoad = true;
        // A newer request replaces a pending one, so only the latest id is waited for.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final Playlist loaded = loadedPlaylist;
                // Broadcasts for another playlist are ignored, and the receiver stays registered
                // for the right one.
                if (loaded == null || !pendingPlaylistId.equals(loaded.id)) {
                    return;
                }
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                pendingPlaylistId = null;
                nowPlayingText = null;
                // With resumeOnLoad false, the loaded playlist is neither adopted nor played.
                if (resumeOnLoad) {
                    playlist = loaded;
                    play(pendingIndex);
                }
            }
        };
        // Each manager broadcasts under its own prefix, e.g. managerPrefix +
        // "broadcast.PLAYLIST_LOADED".
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        if (title != null) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        try {
            // The receiver is registered before the send, so a quick reply cannot be missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent leaves the receiver registered and the loading title shown.
            broadcastError(getString(R.string.unable_to_play_track, getNowPlayingText()));
        }
    }

    /**
     * Plays item index of the playlist (-1: the current one, or the first when none is current);
     * a paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, -1 with current index 3 plays item 3, and with current index -1 plays
            // item 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes in place only while paused on the same uri; otherwise the player is rebuilt.
        if (state == PlaybackState.Paused && hasTrack() && item.matches(currentItem)) {
            startPlayback();
            return;
        }
        // Must come before currentItem changes, so the old track's position is saved under its own
        // uri.
        releasePlayer();
        currentItem = item;
        nowPlayingText = null;
        streaming = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                fd.close();
            } else if (audioCacheService != null && audioCacheService.getItem(item.uri).downloaded) {
                mediaPlayer.setDataSource(audioCacheService.getEntryPath(item.uri));
            } else {
                mediaPlayer.setDataSource(item.uri);
                // Only the network source counts as streaming, which setCacheState records as
                // STREAMING.
                streaming = true;
            }
        } catch (IOException e) {
            // currentItem is already the new item, so the error message names it.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        // onPrepared starts playback once preparation finishes.
        mediaPlayer.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing && hasTrack()) {
            mediaPlayer.pause();
            // Removes the playback notification while paused.
            stopForeground(true);
            setCacheState(CacheItem.CacheState.PAUSED, getPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    private void startPlayback() {
        // The notification is rebuilt on every start, so it shows the current title.
        mediaPlayer.start();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
        // -1 leaves the saved position unchanged.
        setCacheState(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING, -1);
        setState(PlaybackState.Playing);
    }

    /**
     * Ends the current track: a prepared one leaves its cache entry STOPPED at its position; the
     * player is released and the foreground dropped.
     */
    private void releasePlayer() {
        // The position can be read only while the track is prepared, so this must run before the
        // player is released.
        if (hasTrack()) {
            setCacheState(CacheItem.CacheState.STOPPED, getPosition());
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // hasTrack() stays false until the next onPrepared.
        prepared = false;
        stopForeground(true);
    }

    private void fail() {
        final String title = titleOf(currentItem);
        stop();
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        // Without a start offset, a track resumes where its cache entry's position was saved.
        int offset = startIndex;
        // A positive startIndex overrides the saved position; 0 or less uses the cache entry's
        // position.
        if (offset <= 0 && audioCacheService != null && audioCacheService.hasEntry(currentItem.uri)) {
            offset = audioCacheService.getItem(currentItem.uri).position;
        }
        // Reset so the offset applies to one track only, e.g. 30000 starts that one track 30 s in.
        startIndex = 0;
        if (offset > 0) {
            mp.seekTo(offset);
        }
        startPlayback();
    }

    /**
     * At the end of a track the playlist advances per its repeat mode and order, or stops; the
     * finished track's saved position goes back to 0.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        final boolean advanced = playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC);
        // The same uri after an automatic advance means the track repeats.
        if (advanced && currentItem.matches(playlist.getCurrentItem())) {
            // A repeated track starts again without a new prepare.
            mp.seekTo(0);
            mp.start();
            return;
        }
        // A finished track resumes from 0 the next time it plays.
        setCacheState(CacheItem.CacheState.STOPPED, 0);
        // Cleared before play() or stop(), so releasePlayer does not overwrite that 0 with the end
        // position.
        prepared = false;
        if (advanced) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(final PlaybackState newState) {
        // A repeated state sends no broadcast.
        if (state == newState) {
            return;
        }
        state = newState;
        // The playlist's copy of the state is what the screens' rows show.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Carries the last player type given in a start command.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    /**
     * Mirrors the current track's playback in its cache index entry, as the screens read it, with
     * the position to resume from (none when negative).
     */
    private void setCacheState(final CacheItem.CacheState cacheState, final int position) {
        // Only tracks that already have an index entry are mirrored; no entry is created here.
        if (currentItem != null && audioCacheService != null && audioCacheService.hasEntry(currentItem.uri)) {
            if (position >= 0) {
                audioCacheService.setEntryPositionAndStatus(currentItem.uri, position, cacheState);
            } else {
                audioCacheService.setEntryStatus(currentItem.uri, cacheState);
            }
        }
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
