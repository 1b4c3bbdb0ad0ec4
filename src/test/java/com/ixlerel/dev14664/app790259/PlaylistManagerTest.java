package com.ixlerel.dev14664.app790259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The jobs of a PlaylistManager (the first screen's), started with the extras the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The feed has two audio items around one video item. Expanding the single feed entry keeps
     * the asset before it and adds One and Two, which gives 3 items.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://example.invalid/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Clip</title><enclosure url=\"http://example.invalid/c.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>Two</title><description>Second</description>"
            + "<enclosure url=\"http://example.invalid/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    private static final String PREFIX = Audioplayer_1592315156_d985d37f43_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.ixlerel.dev14664.app790259.PlaylistManager.extra.";

    /** The manager as the system creates it, but with the screen's four arrays given by the test. */
    public static class Manager extends Audioplayer_1592315156_d985d37f43_PlaylistManager {
        /**
         * Static, because Robolectric creates the instance itself. It must be set before the
         * manager reads its arrays.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            return PlaylistTest.arrays(arrays).getResources();
        }
    }

    private final List<String> received = new ArrayList<String>();
    private final List<ServiceController<Manager>> managers = new ArrayList<ServiceController<Manager>>();
    /**
     * Both latches count once per test. After release opens, later /slow requests answer at once.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and the real one is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> reply(exchange, 200, FEED));
        server.createContext("/missing", exchange -> reply(exchange, 404, "gone"));
        server.createContext("/slow", exchange -> {
            requested.countDown();
            try {
                // The wait is bounded, so a test that never releases cannot hold a server thread
                // for good.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply(exchange, 200, FEED);
        });
        // With its default executor the server would handle one exchange at a time, and a blocked
        // /slow would stall every other path.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        final IntentFilter filter = new IntentFilter();
        // Every category an intent carries must be listed in the filter, so this lets broadcasts
        // that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // The action is the prefix, then "broadcast." (10 characters), then the name, so
                // this keeps e.g. "ERROR", with " " and the STATUS extra added when one is sent.
                received.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.reset();
        managers.forEach(ServiceController::destroy);
        // This frees a /slow handler still waiting, so that stopping the server is not held up by
        // it.
        release.countDown();
        server.stop(0);
        // The current playlist is static and would otherwise carry over into the next test.
        Audioplayer_1592315156_d985d37f43_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void reply(final HttpExchange exchange, final int code, final String body) throws IOException {
        final byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A new manager instance, as the system starts one after the last has stopped. */
    private ServiceController<Manager> start() {
        // Each call builds a separate instance. tearDown destroys them all.
        managers.add(Robolectric.buildService(Manager.class).create());
        return managers.get(managers.size() - 1);
    }

    /** Starts the manager as a screen does and returns the broadcasts it sent. */
    private List<String> start(final Intent intent) {
        received.clear();
        RuntimeEnvironment.getApplication().startService(
                intent.setClass(RuntimeEnvironment.getApplication(), Audioplayer_1592315156_d985d37f43_PlaylistManager.class));
        Host.settle();
        // Copied, because the next call clears received.
        return new ArrayList<String>(received);
    }

    /** Delivers the intent as the worker thread would and returns the broadcasts it sent. */
    private List<String> handle(final ServiceController<Manager> manager, final Intent intent) {
        received.clear();
        manager.get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so nothing reaches the receiver until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<String>(received);
    }

    private static Intent intent(final String action, final String fileName) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(final String feedPath) {
        // The four arrays are the files, titles, descriptions and track types, in the order of the
        // ids 1 to 4 below. They describe an asset and one feed.
        Manager.arrays = new String[][]{{"a.mp3", url + feedPath}, {"A", "Feed"}, {"", ""}, {"asset", "feed"}};
        final Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // This id must survive expanding; the expand test checks it.
        screen.name = "Audioplayer_1592315156_d985d37f43/playlist_0";
        Audioplayer_1592315156_d985d37f43_PlaylistManager.setCurrentPlaylist(screen.build());
        return intent("EXPAND", "test_playlist.json").putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static PlaylistStatus status() {
        return Audioplayer_1592315156_d985d37f43_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistWhileFresh() throws InterruptedException {
        final Playlist saved = PlaylistTest.playlist("Audioplayer_1592315156_d985d37f43/playlist_0", 3);
        Audioplayer_1592315156_d985d37f43_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED"), start(intent("SAVE", "test_playlist.json")));
        Audioplayer_1592315156_d985d37f43_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED"), start(intent("LOAD", "test_playlist.json")));
        assertTrue(saved.isEqualTo(Audioplayer_1592315156_d985d37f43_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, status());

        // A 20 ms wait is longer than the 10 ms max age passed next, so that load must find the
        // saved file stale.
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
                start(intent("LOAD", "test_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), start(intent("LOAD", "none.json")));
    }

    @Test
    public void expandTurnsTheFeedIntoItsAudioItemsAndSavesThem() {
        // The service plays this playlist as it was before; it takes the expanded one over.
        final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(PlaylistTest.playlist("Audioplayer_1592315156_d985d37f43/playlist_0", 1));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(start(), expand("/feed")));
        final Playlist expanded = Audioplayer_1592315156_d985d37f43_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, audio.get().getPlaylist());
        audio.destroy();
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Two", expanded.getItem(2).title);
        assertEquals("Second", expanded.getItem(2).description);
        assertTrue(expanded.getItem(2).isDownloadable());
        assertEquals("Audioplayer_1592315156_d985d37f43/playlist_0", expanded.id);

        assertEquals(List.of("PLAYLIST_LOADED"), start(intent("LOAD", "test_playlist.json")));
        assertTrue(expanded.isEqualTo(Audioplayer_1592315156_d985d37f43_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void failedOrCancelledExpandReportsItsErrorOnce() throws Exception {
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(start(), expand("/missing")));

        // CANCEL reaches onStartCommand on the main thread while EXPAND waits for the feed.
        final ServiceController<Manager> manager = start();
        final Intent expandIntent = expand("/slow");
        received.clear();
        final Thread worker = new Thread(() -> manager.get().onHandleIntent(expandIntent));
        worker.start();
        // Waiting here makes CANCEL arrive while EXPAND is still blocked on the feed request, not
        // before or after it.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Flags 0 and start id 2, as a second start of the same instance.
        manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 2);
        release.countDown();
        worker.join(60000);
        // The worker's broadcast reaches the main looper a moment later.
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received);

        // A later EXPAND handled by the cancelled instance ends at the same status.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(manager, expand("/feed")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // A screen's LOAD after its CANCEL reaches a new instance, which is not cancelled.
        Audioplayer_1592315156_d985d37f43_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("p", 1));
        start(intent("SAVE", "test_playlist.json"));
        start(new Intent(PREFIX + "action.CANCEL"));
        assertEquals(List.of("PLAYLIST_LOADED"), start(intent("LOAD", "test_playlist.json")));
    }

    @Test
    public void expandWithoutItsArrayIdsEndsInError() {
        // The fifth screen's manager with the app's own resources: an array id left out is 0.
        Audioplayer_1592316131_e356fb8596_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("p", 1));
        final ServiceController<Audioplayer_1592316131_e356fb8596_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1592316131_e356fb8596_PlaylistManager.class).create();
        manager.get().onHandleIntent(new Intent(Audioplayer_1592316131_e356fb8596_PlaylistManager.ACTION_EXPAND));
        assertEquals(PlaylistStatus.ERROR_EXPANDING,
                Audioplayer_1592316131_e356fb8596_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        manager.destroy();
        Audioplayer_1592316131_e356fb8596_PlaylistManager.setCurrentPlaylist(null);
    }
}
