package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The fourth player screen, started from its launcher entry, through its own code. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592315884_6e3f37bf97Test {
    private static final Class<Audioplayer_1592315884_6e3f37bf97> SCREEN = Audioplayer_1592315884_6e3f37bf97.class;
    private static final String REMOTE = "http://localhost:8080/6e3f37bf97/remote.ogg";
    private static final List<String> ROWS = Arrays.asList("Morning bells", "A walk by the river", "Evening rain",
            "Remote track", "Live stream", "Feed item A", "Feed item B");
    private Server server;

    @Before
    public void serve() throws Exception {
        server = new Server().serveAll(Files.readAllBytes(Paths.get("src/main/assets/6e3f37bf97_two.ogg")),
                "Feed item A", "Feed item B");
    }

    @After
    public void tearDown() {
        PlayerScreenTesting.tearDown();
        server.close();
    }

    private static String dialogText(final int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? text(view.getRootView(), id) : "";
    }

    @Test
    public void opensWithItsFeedExpandedIntoRows() {
        opens(SCREEN, "Audio Player 4", ROWS);
    }

    @Test
    public void playPauseNextPreviousStop() {
        Activity screen = start(SCREEN).get();
        plays(screen, 2, "Evening rain");
        halts(screen, R.id.pause, AudioService.PlaybackState.Paused);
        skips(screen, R.id.prev, "A walk by the river");
        skips(screen, R.id.next, "Evening rain");
        halts(screen, R.id.stop, AudioService.PlaybackState.Stopped);
    }

    @Test
    public void shuffleAndRepeatPersist() {
        ActivityController<Audioplayer_1592315884_6e3f37bf97> first = start(SCREEN);
        pickOption(first.get(), R.id.shuffle_mode_on);
        press(first.get(), R.id.indicator_repeat);
        press(first.get(), R.id.indicator_repeat);
        keeps(first, R.id.shuffle_mode_on, R.id.repeat_mode_all);
    }

    @Test
    public void playlistSavedLoadedAndRefreshed() {
        refreshes(start(SCREEN), server, ROWS, "Feed item C");
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() {
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Voice");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        server.serve("/7.html", "text/html", "<body>5,1,8,50,4,64,Night mix</body>".getBytes(StandardCharsets.UTF_8));
        Activity screen = start(SCREEN).get();
        assertTrue(pickRowMenu(screen, 3, 6));
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("Voice", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        assertTrue(pickRowMenu(screen, 4, 6));
        assertEquals("Live stream\n\nNight mix", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void trackInfoOpenAcrossRecreate() {
        trackInfoAfterRecreate(start(SCREEN), "Morning bells");
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotLookedUpAgain() {
        // The server answers /7.html with audio, which is no status page.
        failedStatusPageIsNotFetchedAgain(start(SCREEN).get(), server);
    }

    @Test
    public void setsARowAsRingtoneAfterWriteSettings() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ringtoneAfterWriteSettings(start(SCREEN).get(), 0);
    }

    @Test
    public void sharesTheNowPlayingAndARowTrack() {
        Activity screen = start(SCREEN).get();
        assertEquals("Listening to Morning bells", sharesPlaying(screen, 0));
        assertEquals("Listening to Remote track " + REMOTE, sharesRow(screen, 3));
    }

    @Test
    public void downloadQueueCancelAndDeleteFromTheRowMenu() {
        Activity screen = start(SCREEN).get();
        // Cancel is offered only while the download is queued or running.
        queuesAndCancels(screen, REMOTE);
        // The host runs the queued download before it hands the downloader the cancel.
        settle();
        deletes(screen, REMOTE);
        // Download and play: the play waits for the file and names this playlist by its id.
        downloadsAndPlays(screen, REMOTE);
    }
}
