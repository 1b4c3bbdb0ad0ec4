package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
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

/** The fifth player screen, started from its launcher entry, through its own code. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592316131_e356fb8596Test {
    private static final Class<Audioplayer_1592316131_e356fb8596> SCREEN = Audioplayer_1592316131_e356fb8596.class;
    private static final String REMOTE = "http://localhost:8080/e356fb8596/remote.ogg";
    private static final List<String> ROWS = Arrays.asList("First light", "High noon", "Nightfall", "Remote track",
            "Live stream", "Feed item A", "Feed item B");
    private Server server;

    @Before
    public void serve() throws Exception {
        server = new Server().serveAll(Files.readAllBytes(Paths.get("src/main/assets/e356fb8596_one.ogg")),
                "Feed item A", "Feed item B");
    }

    @After
    public void tearDown() {
        PlayerScreenTesting.tearDown();
        server.close();
    }

    /** Picks "track info" on the row and returns the texts of the dialog that comes up. */
    private static List<String> trackInfo(final Activity screen, final int row) {
        assertTrue(pickRowMenu(screen, row, 6));
        // The lookup runs on a background thread: wait for the info dialog.
        for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void opensWithItsTitleAndRows() {
        opens(SCREEN, "Audio Player 5", ROWS);
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        Activity screen = start(SCREEN).get();
        plays(screen, 1, "High noon");
        halts(screen, R.id.pause, AudioService.PlaybackState.Paused);
        press(screen, R.id.play);
        assertTrue(Host.service(AudioService.class).isPlaying());
        skips(screen, R.id.next, "Nightfall");
        press(screen, R.id.prev);
        skips(screen, R.id.prev, "First light");
        halts(screen, R.id.stop, AudioService.PlaybackState.Stopped);
    }

    @Test
    public void shuffleAndRepeatPersist() {
        ActivityController<Audioplayer_1592316131_e356fb8596> first = start(SCREEN);
        press(first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        pickOption(first.get(), R.id.repeat_mode_single);
        keeps(first, R.id.shuffle_mode_on, R.id.repeat_mode_single);
    }

    @Test
    public void playlistIsSavedLoadedAndExpandedByRefresh() {
        Activity screen = refreshes(start(SCREEN), server, ROWS, "Feed item A", "Feed item B", "Feed item C");
        // The expanded playlist still plays its assets and is still this screen's playlist.
        plays(screen, 2, "Nightfall");
    }

    /** An asset's info dialog opens with its title and description; a stream's shows its status page. */
    @Test
    public void trackInfoForAnAssetAndForALiveStream() {
        server.serve("/7.html", "text/html", "<body>3,1,7,50,2,128,Some song</body>".getBytes(StandardCharsets.UTF_8));
        Activity screen = start(SCREEN).get();
        List<String> asset = trackInfo(screen, 0);
        assertTrue(asset.toString(), asset.containsAll(Arrays.asList("First light", "A voice saying: player five, track one")));
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        List<String> stream = trackInfo(screen, 4);
        assertTrue(stream.toString(), stream.contains("Live stream\n\nSome song"));
        assertTrue(stream.toString(), stream.stream().anyMatch(t -> t.startsWith("Stream is online\nListeners: 3 (2 unique)")));
    }

    /** A stream whose status page could not be read is not asked again: its info shows without one. */
    @Test
    public void aFailedStatusPageIsNotFetchedAgain() {
        failedStatusPageIsNotFetchedAgain(start(SCREEN).get(), server);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void setAsRingtoneAfterThePermissions() {
        ringtoneAfterWriteSettings(start(SCREEN).get(), 0);
    }

    /** The menu shares the app before any track, then the playing remote track with its address; a row its own track. */
    @Test
    public void sharesFromTheMenuAndFromARow() {
        Activity screen = start(SCREEN).get();
        assertEquals("Listening to Audio Player", sharesPlaying(screen));
        assertEquals("Listening to Remote track " + REMOTE, sharesPlaying(screen, 3));
        assertEquals("Listening to High noon", sharesRow(screen, 1));
    }

    @Test
    public void downloadAndPlayDeleteQueueAndCancelFromTheRowMenu() {
        Activity screen = start(SCREEN).get();
        downloadsAndPlays(screen, REMOTE);
        pickOption(screen, R.id.stop);
        deletes(screen, REMOTE);
        queuesAndCancels(screen, REMOTE);
    }
}
