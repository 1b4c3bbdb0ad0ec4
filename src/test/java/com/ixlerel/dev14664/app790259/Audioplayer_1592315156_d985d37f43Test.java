package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The first player screen, started from its launcher entry, through its own code. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592315156_d985d37f43Test {
    private static final Class<Audioplayer_1592315156_d985d37f43> SCREEN = Audioplayer_1592315156_d985d37f43.class;
    private static final String REMOTE = "http://localhost:8080/d985d37f43/remote.ogg";
    private static final List<String> ROWS = Arrays.asList("Track one", "Track two", "Track three",
            "Remote track", "Live stream", "First feed item", "Second feed item");
    private Server server;

    @Before
    public void serve() throws Exception {
        // Serves the screen's asset as audio, plus a feed holding the two named items.
        server = new Server().serveAll(Files.readAllBytes(Paths.get("src/main/assets/d985d37f43_one.ogg")),
                "First feed item", "Second feed item");
    }

    @After
    public void tearDown() {
        // Screen and service state is reset before the server goes away.
        PlayerScreenTesting.tearDown();
        server.close();
    }

    @Test
    public void opensWithItsTitleAndRows() {
        opens(SCREEN, "Audio Player 1", ROWS);
    }

    @Test
    public void tappingARowPlaysIt() {
        Activity screen = start(SCREEN).get();
        plays(screen, 1, "Track two");
        assertEquals("1:05", text(screen, R.id.time_total));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Playing", text(row(rows(screen), 1), R.id.row_status));
    }

    @Test
    public void pauseNextPreviousAndStop() {
        Activity screen = start(SCREEN).get();
        plays(screen, 0, "Track one");
        // After 500 ms of playing, the blinking time label is in its hidden phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(screen, R.id.time_current));
        halts(screen, R.id.pause, AudioService.PlaybackState.Paused);
        assertEquals("Paused", text(row(rows(screen), 0), R.id.row_status));
        // The time blinks while playing; paused, it stays shown.
        assertTrue(shown(screen, R.id.time_current));
        skips(screen, R.id.next, "Track two");
        skips(screen, R.id.prev, "Track one");
        halts(screen, R.id.stop, AudioService.PlaybackState.Stopped);
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        ActivityController<Audioplayer_1592315156_d985d37f43> first = start(SCREEN);
        press(first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        press(first.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // keeps checks that both options survive the screen being recreated.
        pickOption(first.get(), R.id.repeat_mode_all);
        keeps(first, R.id.shuffle_mode_on, R.id.repeat_mode_all);
    }

    @Test
    public void playlistIsSavedLoadedAndExpandedByRefresh() {
        // Loaded from the saved file: the feed's new item is not there yet.
        refreshes(start(SCREEN), server, ROWS, "First feed item", "Second feed item", "New feed item");
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesNoPlaylistAndTheScreenSaysSo() throws Exception {
        // A server that serves nothing makes the feed fetch fail.
        server.close();
        server = new Server();
        Activity screen = start(SCREEN).get();
        assertEquals(0, rowTitles(screen).size());
        // A collapsed refresh action view means no refresh is running.
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        press(screen, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        Activity screen = start(SCREEN).get();
        assertEquals("Listening to Track one", sharesPlaying(screen, 0));
        assertEquals("Listening to Remote track " + REMOTE, sharesRow(screen, 3));
    }

    @Test
    public void rowMenuOffersWhatTheRowAllows() {
        Activity screen = start(SCREEN).get();
        // A remote row offers groups 11, 12 and 14. The live stream row and the asset row do not
        // offer 12.
        assertTrue(groups(rowMenu(screen, 3)).containsAll(Arrays.asList(11, 12, 14)));
        assertFalse(groups(rowMenu(screen, 4)).contains(12));
        assertFalse(groups(rowMenu(screen, 0)).contains(12));
        tapRow(screen, 0);
        // Groups 16 to 18 appear only for the track that is loaded. Picking 16 pauses it, and
        // picking 17 stops it.
        assertTrue(groups(rowMenu(screen, 0)).containsAll(Arrays.asList(16, 17, 18)));
        assertTrue(pickRowMenu(screen, 0, 16));
        settle();
        assertTrue(Host.service(AudioService.class).isPaused());
        assertTrue(groups(rowMenu(screen, 0)).contains(15));
        assertTrue(pickRowMenu(screen, 0, 17));
        settle();
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(groups(rowMenu(screen, 0)).contains(14));
    }

    @Test
    public void downloadQueueCancelAndDeleteReachTheCache() {
        Activity screen = start(SCREEN).get();
        queuesAndCancels(screen, REMOTE);
        settle();
        // The host runs the download before it hands the downloader the cancel.
        assertTrue(Host.service(AudioCacheService.class).getItem(REMOTE).downloaded);
        deletes(screen, REMOTE);
        downloadsAndPlays(screen, REMOTE);
    }
}
