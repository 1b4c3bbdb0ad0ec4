package com.ixlerel.dev14664.app790259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService through start intents and reads back what it broadcasts. Track URIs point at
 * a local HTTP server, and ShadowMediaPlayer stands in for real playback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.ixlerel.dev14664.app790259.extra.";
    private static final String BROADCAST = "com.ixlerel.dev14664.app790259.broadcast.";
    private static final int DURATION = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, so base must be built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every data source reports DURATION ms and a preparation delay of 0, so preparing
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT only match a filter that also lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Three remote tracks A, B and C, each DURATION ms long.
        playlist = playlist("Test/playlist_1");
        // The screens bind first, then hand over their playlist.
        app.startService(new Intent(app, AudioService.class));
        // Settling first lets onCreate run before the service instance is fetched.
        Host.settle();
        service = Host.service(AudioService.class);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        Host.reset();
        server.stop(0);
        // ShadowMediaPlayer state is static, so the info provider and any added exceptions would
        // otherwise leak into the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Builds tracks a.mp3, b.mp3 and c.mp3 on this test's server, titled A, B and C, all of type
     * "remote".
     */
    private Playlist playlist(final String id) {
        return new Playlist.PlaylistExpander(id, "Test").expand(
                new String[] {base + "a.mp3", base + "b.mp3", base + "c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"remote", "remote", "remote"}).build();
    }

    /**
     * A negative index sends no TRACK_INDEX extra, which leaves the choice of track to the
     * service.
     */
    private void send(final String action, final int index) {
        final Intent intent = new Intent("com.ixlerel.dev14664.app790259.audio.action." + action, null,
                app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        app.startService(intent);
        Host.settle();
    }

    /**
     * Idling 1 ms past DURATION (10001 ms) lets the shadow player complete the current track.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        Host.settle();
    }

    /**
     * Returns null unless playing, so a paused or stopped service never matches a title.
     */
    private String playing() {
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    /**
     * Reports STATE_CHANGED values in the order they were received, across the whole test.
     */
    private List<String> states() {
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the most recent broadcast with this action, or null if none arrived.
     */
    private Intent last(final String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeSeekStopWithBroadcastsAndNotification() {
        send("PLAY", 1);
        assertEquals("B", playing());
        assertTrue(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(0, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertEquals("B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("B", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle().toString());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        send("PLAY", 1);
        assertEquals("B", playing());
        // Resumed, not prepared again.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        // Settling is needed before the POSITION_CHANGED broadcast can be read.
        service.seekTo(4000);
        Host.settle();
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(4000, service.getPosition());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void nextPreviousAndCompletionFollowRepeatModeAndOrder() {
        // Play with no track chosen yet starts the first.
        send("PLAY", -1);
        assertEquals("A", playing());
        send("PLAY", 2);
        send("NEXT", -1);
        assertEquals("C", playing());
        send("PREVIOUS", -1);
        assertEquals("B", playing());
        // With the default repeat mode, finishing B moves on to C, and finishing the last track
        // stops playback.
        finishTrack();
        assertEquals("C", playing());
        finishTrack();
        assertTrue(service.isStopped());

        // ONE_TRACK repeats a track when it completes, while NEXT and PREVIOUS still move, and
        // PREVIOUS on the first track stays there.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        finishTrack();
        assertEquals("A", playing());
        send("PREVIOUS", -1);
        assertEquals("A", playing());
        send("NEXT", -1);
        assertEquals("B", playing());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps around: from B, PREVIOUS twice goes to A and then to C, and finishing C
        // goes back to A.
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals("C", playing());
        finishTrack();
        assertEquals("A", playing());

        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        send("NEXT", -1);
        // Shuffled order is random, so the expected title comes from the playlist's own current
        // index.
        assertEquals(playlist.getItem(playlist.getCurrentIndex()).title, playing());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
    }

    @Test
    public void downloadedTrackPlaysFromCacheAndKeepsItsEntry() {
        // The cache entry is keyed by the track URI and saved at 3000 ms, which is where playback
        // must resume.
        final String uri = playlist.getItemUri(0);
        final AudioCacheMap map = new AudioCacheMap();
        map.setFileName(uri, "a.mp3");
        map.setDownloaded(uri, true);
        map.setPosition(uri, 3000);
        AudioCacheService.registerCacheMap("service_test.dat", map);
        Host.service(AudioCacheService.class).setCurrentCache("service_test.dat");
        // The remote copy would fail: playing proves the cached file was used.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException());

        send("PLAY", 0);
        assertEquals("A", playing());
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.CacheState.PLAYING, map.getStatus(uri));
        assertEquals(3000, service.getPosition());
        send("PAUSE", -1);
        assertEquals(CacheItem.CacheState.PAUSED, map.getStatus(uri));
        // Switching to another track stops the cached one and keeps its saved position.
        send("PLAY", 1);
        assertEquals(CacheItem.CacheState.STOPPED, map.getStatus(uri));
        assertEquals(3000, map.getItem(uri).position);
    }

    @Test
    public void failingDataSourceSendsError() {
        // The data source for B fails, so playing B has to stop the service and broadcast an error
        // naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(1)), new IOException());
        send("PLAY", 1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play B", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays() {
        // The service does not hold this playlist yet. It fires PLAYLIST_LOAD_INTENT and shows
        // TITLE until the load arrives.
        final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Other/playlist_1")
                .putExtra(EXTRA + "TITLE", "Downloaded C")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "test.PlaylistManager.")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("test.LOAD"), 0));
        app.startService(play);
        Host.settle();
        assertEquals("test.LOAD", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Downloaded C", service.getNowPlayingText());
        assertNull(playing());

        // What the playlist manager does once the file is read.
        final Playlist other = playlist("Other/playlist_1");
        // The PLAYLIST_LOADED action carries the prefix that was passed as
        // PLAYLIST_MANAGER_PREFIX.
        AudioService.onPlaylistLoaded(other);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("test.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.settle();
        assertEquals(other, service.getPlaylist());
        assertEquals("C", playing());

        // A later load of the same playlist is taken over with the track that plays kept current.
        final Playlist reloaded = playlist("Other/playlist_1");
        AudioService.onPlaylistLoaded(reloaded);
        Host.settle();
        assertEquals(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());
    }
}
