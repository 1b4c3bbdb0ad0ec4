package com.ixlerel.dev14664.app790259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The track-info lookups: a live stream's status page, and the tags of an asset or remote file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private final List<Object> heard = new ArrayList<>();

    /** Hears both kinds of lookup. */
    private final class Recorder implements PageLoader.DialogCallback, MetadataCallback {
        @Override
        public void onLoaded(final LoadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(final String text, final int code) {
            heard.add(text + " " + code);
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            heard.add(trackInfo);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves one page at /7.html with the given status; returns the server's base URL. */
    private String serve(final int status, final String page) throws Exception {
        // Port 0 picks a free port. Each request answers with the given status and page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * get() waits for the background work; idling the main looper then runs the callbacks posted
     * to it.
     */
    private void run(final MetadataTask task, final Object param) throws Exception {
        task.execute(param);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusPageFillsTheResult() throws Exception {
        // The stream path is ignored: the status comes from /7.html on the same host. Fields: 12
        // current, 1 status, 30 peak, 100 maximum, 9 unique, 128 bitrate. The rest, commas
        // included, is the description.
        final String stream = serve(200, "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>") + "/;stream.mp3";
        run(new LiveStreamMetadataTask(new Recorder()), stream);
        assertEquals(1, heard.size());
        final LoadResult result = (LoadResult) heard.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getDescription());
    }

    /** A failed lookup names the stream URI and its code, then still ends with the empty result. */
    @Test
    public void liveStreamFailuresReportTheUriThenTheEmptyResult() throws Exception {
        // Three failures, each followed by the one shared empty result. A page without the status
        // line gives -3, an unreachable server -1, and an HTTP error its status (404).
        final String notStatus = serve(200, "<html><body>Welcome</body></html>");
        run(new LiveStreamMetadataTask(new Recorder()), notStatus);
        // Stopping the server makes the second lookup at the same URL fail to connect.
        server.stop(0);
        run(new LiveStreamMetadataTask(new Recorder()), notStatus);
        final String missing = serve(404, "not here");
        run(new LiveStreamMetadataTask(new Recorder()), missing);
        assertEquals(6, heard.size());
        assertEquals(notStatus + " -3", heard.get(0));
        assertSame(LoadResult.empty(), heard.get(1));
        assertEquals(notStatus + " -1", heard.get(2));
        assertSame(LoadResult.empty(), heard.get(3));
        assertEquals(missing + " 404", heard.get(4));
        assertSame(LoadResult.empty(), heard.get(5));
    }

    @Test
    public void tagTasksHandTheTagsOrNullToTheCallback() throws Exception {
        final File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content does not matter. The shadow retriever answers by data source, so the
            // descriptor, offset 0 and length 64 must match what the task passes.
            out.write(new byte[64]);
        }
        final AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        final DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetMetadataTask(new Recorder()), asset);
        // Port 1 is never contacted: the shadow throws for this URL with empty headers, and the
        // task must hand null to the callback.
        final String url = "http://127.0.0.1:1/track.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        run(new RemoteMetadataTask(new Recorder()), url);

        assertEquals(2, heard.size());
        final TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertNull(heard.get(1));
    }
}
