package com.ixlerel.dev14664.app790259;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 20000 zero bytes, served as two halves of 10000 so a test can stall between them.
     */
    private static final byte[] TRACK = new byte[20000];
    private static final String SHARED = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceConnection connection;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the last segment of the action is recorded, so "...broadcast.DOWNLOADED" is
            // stored as "DOWNLOADED".
            broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, so parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client expects all 20000 bytes even
            // when the second write is delayed.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 10000);
                out.flush();
                firstChunkSent.countDown();
                // Any query, such as "?slow", holds back the second half until sendRest is counted
                // down or 10 s pass.
                if (exchange.getRequestURI().getQuery() != null) {
                    sendRest.await(10, TimeUnit.SECONDS);
                }
                out.write(TRACK, 10000, 10000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The body is empty; the text/html content type is what the cache must refuse.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.ixlerel.dev14664.app790259.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: its receivers and the bound service go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (connection != null) {
            app.unbindService(connection);
        }
        // Pending main-looper work, including the unbind, runs before the shared state is reset.
        shadowOf(Looper.getMainLooper()).idle();
        // Releases a handler still stalled on sendRest, so stopping the server does not hang.
        sendRest.countDown();
        server.stop(0);
        Host.reset();
        for (String name : new String[]{SHARED, "a.dat", "b.dat", "player_cache.dat"}) {
            // Cache maps are registered statically, so clearing them keeps one test's entries out
            // of the next.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /** Binds the cache service as the player screens do and makes fileName its current index. */
    private AudioCacheService bind(final String fileName) {
        final AudioCacheService[] bound = new AudioCacheService[1];
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // The test keeps the service reachable while it runs, so the weak reference stays
                // set.
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        };
        app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        // bound[0] is filled only once the connection callback has run, which must happen before
        // it is used.
        Host.settle();
        bound[0].setCurrentCache(fileName);
        Host.settle();
        return bound[0];
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 20 s. The final assert turns a timeout into a failure.
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            Thread.sleep(10);
            Host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private File download(final AudioCacheService cache, final String uri) throws Exception {
        final PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        assertTrue(cache.enqueueDownload(uri, false, true, autoPlay));
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        return new File(cache.getCachePath(), cache.getItem(uri).fileName);
    }

    @Test
    public void downloadsTrackIntoCacheAndSendsAutoplay() throws Exception {
        final AudioCacheService cache = bind(SHARED);
        final File file = download(cache, base + "/track.mp3");

        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(base + "/track.mp3").downloaded);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The autoplay intent must be the first broadcast the shadow recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A second request finds the file and marks the entry READY without downloading.
        assertTrue(cache.download(base + "/track.mp3"));
        Host.settle();
        assertEquals(CacheItem.CacheState.READY, cache.getItem(base + "/track.mp3").state);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        // Nothing was queued, so the download notification goes again.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlResponseIsRefusedWithError() throws Exception {
        final AudioCacheService cache = bind(SHARED);
        cache.download(base + "/page");
        await(() -> cache.getItem(base + "/page").state == CacheItem.CacheState.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        // A refused response must leave no file behind.
        assertFalse(new File(cache.getEntryPath(base + "/page")).exists());
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception {
        final AudioCacheService cache = bind(SHARED);
        final String uri = base + "/track.mp3";
        final File file = download(cache, uri);

        assertTrue(cache.deleteCache(uri));
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertFalse(cache.getItem(uri).downloaded);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final AudioCacheService cache = bind(SHARED);
        // The query makes the server stall after the first 10000 bytes.
        final String uri = base + "/track.mp3?slow";
        cache.download(uri);
        // The downloader is driven directly: Host.settle would wait for the stalled download.
        final ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService());
        // Start ids 1 and 2 mirror two separate start requests: the download, then the cancel.
        downloader.create().startCommand(0, 1);
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // The cancel arrives while the downloader is blocked in the middle of the body.
        cache.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets the stalled response finish so the download loop can see the cancellation.
        sendRest.countDown();
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getEntryPath(uri)).exists());
        downloader.destroy();
    }

    @Test
    public void indexIsSavedAndLoadedByNewInstance() throws Exception {
        AudioCacheService cache = bind(SHARED);
        // No index file yet: the load reports an error and the cache starts empty.
        assertTrue(broadcasts.contains("ERROR"));
        cache.setEntryStatus("http://host/a.mp3", CacheItem.CacheState.PAUSED);
        cache.setEntryPosition("http://host/a.mp3", 42);
        cache.setEntryDownloaded("http://host/a.mp3", true);
        app.unbindService(connection);
        Host.settle();
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // Clearing the registered map forces the next bind to read the index from its file.
        AudioCacheService.registerCacheMap(SHARED, null); // as in a new process
        cache = bind(SHARED);
        final CacheItem item = cache.getItem("http://host/a.mp3");
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(42, item.position);
        assertTrue(item.downloaded);
    }

    @Test
    public void switchingIndexKeepsEntriesAndUnsavedChanges() throws Exception {
        // An empty name means no index yet.
        final AudioCacheService cache = bind("");
        cache.setEntryStatus("http://host/a.mp3", CacheItem.CacheState.PAUSED);
        // The first index chosen takes over the entries made before it.
        cache.setCurrentCache("a.dat");
        Host.settle();
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem("http://host/a.mp3").state);

        // a.dat is saved on the switch; b.dat's change comes before that save is reported.
        cache.setCurrentCache("b.dat");
        cache.setEntryStatus("http://host/b.mp3", CacheItem.CacheState.PAUSED);
        Host.settle();
        assertTrue(app.getFileStreamPath("a.dat").exists());
        // ONLY_IF_CHANGED must still write b.dat, since b.mp3 changed after the switch.
        app.startService(new Intent("com.ixlerel.dev14664.app790259.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class).putExtra("com.ixlerel.dev14664.app790259.extra.ONLY_IF_CHANGED", true));
        Host.settle();
        assertTrue(app.getFileStreamPath("b.dat").exists());
    }

    @Test
    public void loadAndMergeFoldsPlayerIndexIntoShared() throws Exception {
        final AudioCacheMap player = new AudioCacheMap();
        player.setFileName("http://host/b.mp3", "b.mp3");
        player.setDownloaded("http://host/b.mp3", true);
        player.setStatus("http://host/b.mp3", CacheItem.CacheState.DOWNLOADED);
        // The player index is written before the bind, so the merge finds it on disk.
        player.save(app, "player_cache.dat", new CacheCallback());
        final AudioCacheService cache = bind(SHARED);
        cache.setEntryStatus("http://host/b.mp3", CacheItem.CacheState.PLAYING);

        cache.loadAndMerge("player_cache.dat");
        // The merge deletes the player file, and that deletion marks the merge as done.
        await(() -> !app.getFileStreamPath("player_cache.dat").exists());
        // The live state wins; the entry keeps the player index's file.
        final CacheItem item = cache.getItem("http://host/b.mp3");
        assertEquals(CacheItem.CacheState.PLAYING, item.state);
        assertEquals("b.mp3", item.fileName);
        assertTrue(item.downloaded);
    }

    /** An updater that is destroyed, as a CANCEL request does, while its save writes the file. */
    public static class CancelledWhileSaving extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(final String name, final int mode) throws FileNotFoundException {
            // The service is destroyed before the file opens, so the save sees the cancellation
            // mid-write.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void updaterReportsBadRequestAndCancelledSave() {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("com.ixlerel.dev14664.app790259.AudioCacheUpdater.broadcast.ERROR");
        filter.addAction("com.ixlerel.dev14664.app790259.AudioCacheUpdater.broadcast.CANCELLED");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        final AudioCacheUpdater updater = Robolectric.buildService(CancelledWhileSaving.class).create().get();
        final String action = "com.ixlerel.dev14664.app790259.AudioCacheUpdater.action.SET_DOWNLOADED";

        // Without extras the request is refused with ERROR. The second request then hits the
        // cancelled save, so the order must be ERROR, CANCELLED.
        updater.onHandleIntent(new Intent(action));
        updater.onHandleIntent(new Intent(action)
                .putExtra("com.ixlerel.dev14664.app790259.extra.AUDIO_CACHE_FILENAME", "a.dat")
                .putExtra("com.ixlerel.dev14664.app790259.extra.KEY", "http://host/a.mp3")
                .putExtra("com.ixlerel.dev14664.app790259.extra.PATH", "/cache/a.mp3"));
        // Delivers the queued local broadcasts before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR", "CANCELLED"), broadcasts);
    }

    @Test
    public void downloadForEarlierIndexIsWrittenThereByUpdater() throws Exception {
        final AudioCacheService cache = bind("a.dat");
        final String uri = base + "/track.mp3";
        cache.download(uri);
        // The switch happens before the download ends, so the result must go to a.dat and not the
        // new index.
        cache.setCurrentCache("b.dat");
        await(() -> broadcasts.contains("DOWNLOADED"));

        final AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "a.dat", new CacheCallback());
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.getItem(uri).downloaded);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
        // The finished download must not appear in b.dat's entries.
        assertFalse(cache.isCached(uri));
    }
}
