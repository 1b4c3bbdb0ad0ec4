package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** The third player screen (V3), started from its launcher entry, through its own code. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592315677_a6800aae92Test {
    private static final Class<Audioplayer_1592315677_a6800aae92> SCREEN = Audioplayer_1592315677_a6800aae92.class;
    private static final String REMOTE = "http://localhost:8080/a6800aae92/remote.ogg";
    private static final List<String> ROWS = Arrays.asList("Track one", "Track two", "Track three",
            "Remote track", "Live stream", "First feed item", "Second feed item");
    private Server server;

    @Before
    public void serve() throws Exception {
        server = new Server().serveAll(Files.readAllBytes(Paths.get("src/main/assets/a6800aae92_one.ogg")),
                "First feed item", "Second feed item");
    }

    @After
    public void tearDown() {
        PlayerScreenTesting.tearDown();
        server.close();
    }

    /** The texts of the latest dialog's view. */
    private static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void opensWithItsRows() {
        Activity screen = start(SCREEN).get();
        assertEquals("Audio Player 3", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(ROWS, rowTitles(screen));
    }

    @Test
    public void playPauseNextPreviousStop() {
        Activity screen = start(SCREEN).get();
        tapRow(screen, 2);
        assertEquals("Track three", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        press(screen, R.id.pause);
        assertTrue(Host.service(AudioService.class).isPaused());
        assertTrue(shown(screen, R.id.play));
        press(screen, R.id.prev);
        assertEquals("Track two", text(screen, R.id.track_title));
        press(screen, R.id.next);
        assertEquals("Track three", text(screen, R.id.track_title));
        pickOption(screen, R.id.stop);
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatPersist() {
        ActivityController<Audioplayer_1592315677_a6800aae92> first = start(SCREEN);
        pickOption(first.get(), R.id.shuffle_mode_on);
        press(first.get(), R.id.indicator_repeat);
        press(first.get(), R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        finish(first);
        Menu menu = options(start(SCREEN).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playlistSavedLoadedAndExpandedByRefresh() throws Exception {
        finish(start(SCREEN));
        Activity screen = start(SCREEN).get();
        assertTrue(new File(screen.getFilesDir(), "Audioplayer_1592315677_a6800aae92_playlist.json").exists());
        server.close();
        server = new Server().serveAll(new byte[4], "Only feed item");
        // The second start loads the saved playlist; only the refresh fetches the feed again.
        screen = start(SCREEN).get();
        assertEquals(ROWS, rowTitles(screen));
        pickOption(screen, R.id.refresh);
        assertEquals(Arrays.asList("Track one", "Track two", "Track three", "Remote track", "Live stream",
                "Only feed item"), rowTitles(screen));
    }

    @Test
    public void trackInfoShowsTheLiveStreamStatus() {
        server.serve("/7.html", "text/html",
                "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8));
        Activity screen = start(SCREEN).get();
        assertTrue(pickRowMenu(screen, 4, 6));
        List<String> texts = dialogTexts();
        assertTrue(texts.contains("Live stream\n\nBand - Song"));
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + "\n"
                + screen.getString(R.string.metadata_peak_listeners, 30) + "\n"
                + screen.getString(R.string.metadata_max_listeners, 100) + "\n"
                + screen.getString(R.string.metadata_bitrate, 128)));
    }

    /** A stream whose status page was unusable is not looked up again (lastBad7Html, set by $16). */
    @Test
    public void trackInfoOfAFailedStreamIsNotFetchedAgain() {
        Activity screen = start(SCREEN).get();
        assertTrue(pickRowMenu(screen, 4, 6));
        assertEquals("Live stream", dialogTexts().get(0));
        server.serve("/7.html", "text/html", "<html><body>1,1,1,1,1,1,Song</body></html>".getBytes(StandardCharsets.UTF_8));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it: let the next lookup make a new one.
        screen.removeDialog(2);
        assertTrue(pickRowMenu(screen, 4, 6));
        assertEquals("Live stream", dialogTexts().get(0));
    }

    /** With no pending item ($19) the progress dialog is removed and the user told. */
    @Test
    public void trackInfoWithoutAPendingItemRemovesTheProgress() {
        Activity screen = start(SCREEN).get();
        screen.showDialog(3);
        settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtone() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = start(SCREEN).get();
        assertTrue(pickRowMenu(screen, 1, 1));
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromARowAndFromTheMenu() {
        Activity screen = start(SCREEN).get();
        assertTrue(pickRowMenu(screen, 3, 4));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(screen, 1);
        pickOption(screen, R.id.share);
        assertEquals("Listening to Track two", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadQueueCancelDelete() {
        Activity screen = start(SCREEN).get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(pickRowMenu(screen, 3, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        assertTrue(pickRowMenu(screen, 3, 13));
        assertTrue(shadowOf(screen.getApplication()).getAllStartedServices().stream().anyMatch(i ->
                "com.ixlerel.dev14664.app790259.FileDownloader.action.CANCEL".equals(i.getAction())));
        settle();
        assertTrue(cache.getItem(REMOTE).downloaded);
        assertTrue(pickRowMenu(screen, 3, 19));
        settle();
        assertFalse(cache.getItem(REMOTE).downloaded);
        assertTrue(pickRowMenu(screen, 3, 11));
        settle();
        assertTrue(cache.getItem(REMOTE).downloaded);
        assertEquals("Remote track", text(screen, R.id.track_title));
    }
}
