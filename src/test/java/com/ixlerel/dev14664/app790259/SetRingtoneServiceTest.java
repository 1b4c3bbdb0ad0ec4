package com.ixlerel.dev14664.app790259;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.ixlerel.dev14664.app790259.SetRingtoneService.";
    private static final byte[] TONE = {1, 2, 3, 4, 5};
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
        Host.reset();
    }

    /** Starts the service for the track as the screens do; returns the broadcast actions it sent. */
    private List<String> set(final Context app, final String uri) {
        final List<String> actions = new ArrayList<>();
        // Both outcomes are heard, so the returned list shows exactly which ones the service sent,
        // and how many.
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        final Intent intent = new Intent(app, SetRingtoneService.class);
        // A REMOTE track, so the service has to download it from uri.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", "", "", "", AudioItem.TrackType.REMOTE));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        Host.settle();
        return actions;
    }

    @Test
    public void remoteTrackBecomesTheRingtoneAndAMissingOneIsAnError() throws Exception {
        // Port 0 lets the system pick a free port; base reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The declared length is TONE.length (5), so the download is exactly the tone.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final Context app = RuntimeEnvironment.getApplication();

        // /missing.mp3 has no handler, so the server answers 404. The service must report ERROR
        // and leave the ringtone setting unset.
        assertEquals(List.of(PREFIX + "ERROR"), set(app, base + "/missing.mp3"));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), set(app, base + "/tone.mp3"));
        // The ringtone setting must point at content holding the same five downloaded bytes.
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(TONE, in.readAllBytes());
        }
    }
}
