package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** The first player screen, started from its launcher entry, through its own code. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592315156_d985d37f43Test {
    private static final Class<Audioplayer_1592315156_d985d37f43> SCREEN = Audioplayer_1592315156_d985d37f43.class;
    private static final String REMOTE = "http://localhost:8080/d985d37f43/remote.ogg";
    private Server server;

    @Before
    public void serve() throws Exception {
        server = new Server().serveAll(Files.readAllBytes(Paths.get("src/main/assets/d985d37f43_one.ogg")),
                "First feed item", "Second feed item");
    }

    @After
    public void tearDown() {
        PlayerScreenTesting.tearDown();
        server.close();
    }

    @Test
    public void opensWithItsTitleAndRows() {
        Activity screen = start(SCREEN).get();
        assertEquals("Audio Player 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Track one", "Track two", "Track three", "Remote track", "Live stream",
                "First feed item", "Second feed item"), rowTitles(screen));
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        Activity screen = start(SCREEN).get();
        tapRow(screen, 1);
        assertEquals("Track two", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Playing", text(row(rows(screen), 1), R.id.row_status));
    }

    @Test
    public void pauseNextPreviousAndStop() {
        Activity screen = start(SCREEN).get();
        tapRow(screen, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(screen, R.id.time_current));
        press(screen, R.id.pause);
        assertTrue(Host.service(AudioService.class).isPaused());
        assertTrue(shown(screen, R.id.play));
        assertEquals("Paused", text(row(rows(screen), 0), R.id.row_status));
        // The time blinks while playing; paused, it stays shown.
        assertTrue(shown(screen, R.id.time_current));
        press(screen, R.id.next);
        assertEquals("Track two", text(screen, R.id.track_title));
        press(screen, R.id.prev);
        assertEquals("Track one", text(screen, R.id.track_title));
        pickOption(screen, R.id.stop);
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        ActivityController<Audioplayer_1592315156_d985d37f43> first = start(SCREEN);
        press(first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        press(first.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        pickOption(first.get(), R.id.repeat_mode_all);
        finish(first);
        Menu menu = options(start(SCREEN).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playlistIsSavedLoadedAndExpandedByRefresh() throws Exception {
        finish(start(SCREEN));
        assertTrue(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
                "Audioplayer_1592315156_d985d37f43_playlist.json").exists());
        server.close();
        server = new Server().serveAll(new byte[4], "First feed item", "Second feed item", "New feed item");
        Activity screen = start(SCREEN).get();
        // Loaded from the saved file: the feed's new item is not there yet.
        assertEquals(7, rowTitles(screen).size());
        pickOption(screen, R.id.refresh);
        assertEquals("New feed item", rowTitles(screen).get(7));
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesNoPlaylistAndTheScreenSaysSo() throws Exception {
        server.close();
        server = new Server();
        Activity screen = start(SCREEN).get();
        assertEquals(0, rowTitles(screen).size());
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        press(screen, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        Activity screen = start(SCREEN).get();
        tapRow(screen, 0);
        pickOption(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track one", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(pickRowMenu(screen, 3, 4));
        assertEquals("Listening to Remote track " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuOffersWhatTheRowAllows() {
        Activity screen = start(SCREEN).get();
        assertTrue(groups(rowMenu(screen, 3)).containsAll(Arrays.asList(11, 12, 14)));
        assertFalse(groups(rowMenu(screen, 4)).contains(12));
        assertFalse(groups(rowMenu(screen, 0)).contains(12));
        tapRow(screen, 0);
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
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(pickRowMenu(screen, 3, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        assertTrue(pickRowMenu(screen, 3, 13));
        assertTrue(shadowOf(screen.getApplication()).getAllStartedServices().stream().anyMatch(i ->
                "com.ixlerel.dev14664.app790259.FileDownloader.action.CANCEL".equals(i.getAction())
                        && REMOTE.equals(i.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI"))));
        settle();
        // The host runs the download before it hands the downloader the cancel.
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
