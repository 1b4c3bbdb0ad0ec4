package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.RingtoneManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        opens(SCREEN, "Audio Player 3", ROWS);
    }

    @Test
    public void playPauseNextPreviousStop() {
        Activity screen = start(SCREEN).get();
        plays(screen, 2, "Track three");
        halts(screen, R.id.pause, AudioService.PlaybackState.Paused);
        skips(screen, R.id.prev, "Track two");
        skips(screen, R.id.next, "Track three");
        halts(screen, R.id.stop, AudioService.PlaybackState.Stopped);
    }

    @Test
    public void shuffleAndRepeatPersist() {
        ActivityController<Audioplayer_1592315677_a6800aae92> first = start(SCREEN);
        pickOption(first.get(), R.id.shuffle_mode_on);
        press(first.get(), R.id.indicator_repeat);
        press(first.get(), R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        keeps(first, R.id.shuffle_mode_on, R.id.repeat_mode_all);
    }

    @Test
    public void playlistSavedLoadedAndExpandedByRefresh() {
        // The second start loads the saved playlist; only the refresh fetches the feed again.
        refreshes(start(SCREEN), server, ROWS, "Only feed item");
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

    @Test
    public void trackInfoOpenAcrossRecreate() {
        trackInfoAfterRecreate(start(SCREEN), "Track one");
    }

    /** A stream whose status page was unusable is not looked up again (lastBadHtml, set by the TrackInfoDownloadCallback). */
    @Test
    public void trackInfoOfAFailedStreamIsNotFetchedAgain() {
        failedStatusPageIsNotFetchedAgain(start(SCREEN).get(), server);
        assertEquals("Live stream", dialogTexts().get(0));
    }

    /** With no pending item (TrackInfoErrorTask) the progress dialog is removed and the user told. */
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
        assertEquals("Listening to Remote track " + REMOTE, sharesRow(screen, 3));
        assertEquals("Listening to Track two", sharesPlaying(screen, 1));
    }

    @Test
    public void downloadQueueCancelDelete() {
        Activity screen = start(SCREEN).get();
        queuesAndCancels(screen, REMOTE);
        settle();
        assertTrue(Host.service(AudioCacheService.class).getItem(REMOTE).downloaded);
        deletes(screen, REMOTE);
        downloadsAndPlays(screen, REMOTE);
    }
}
