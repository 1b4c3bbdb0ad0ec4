package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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

/** The fifth player screen, started from its launcher entry, through its own code. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592316131_e356fb8596Test {
    private static final Class<Audioplayer_1592316131_e356fb8596> SCREEN = Audioplayer_1592316131_e356fb8596.class;
    private static final String REMOTE = "http://localhost:8080/e356fb8596/remote.ogg";
    private Server server;

    @Before
    public void serve() throws Exception {
        server = new Server().serveAll(Files.readAllBytes(Paths.get("src/main/assets/e356fb8596_one.ogg")),
                "Feed item A", "Feed item B");
    }

    @After
    public void tearDown() {
        Host.reset();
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
        Activity screen = start(SCREEN).get();
        assertEquals("Audio Player 5", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("First light", "High noon", "Nightfall", "Remote track", "Live stream",
                "Feed item A", "Feed item B"), rowTitles(screen));
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        Activity screen = start(SCREEN).get();
        tapRow(screen, 1);
        assertEquals("High noon", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        press(screen, R.id.pause);
        assertTrue(Host.service(AudioService.class).isPaused());
        assertTrue(shown(screen, R.id.play));
        press(screen, R.id.play);
        assertTrue(Host.service(AudioService.class).isPlaying());
        press(screen, R.id.next);
        assertEquals("Nightfall", text(screen, R.id.track_title));
        press(screen, R.id.prev);
        press(screen, R.id.prev);
        assertEquals("First light", text(screen, R.id.track_title));
        pickOption(screen, R.id.stop);
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatPersist() {
        ActivityController<Audioplayer_1592316131_e356fb8596> first = start(SCREEN);
        press(first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        pickOption(first.get(), R.id.repeat_mode_single);
        finish(first);
        Menu menu = options(start(SCREEN).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void playlistIsSavedLoadedAndExpandedByRefresh() throws Exception {
        finish(start(SCREEN));
        assertTrue(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
                "Audioplayer_1592316131_e356fb8596_playlist.json").exists());
        server.close();
        server = new Server().serveAll(new byte[4], "Feed item A", "Feed item B", "Feed item C");
        Activity screen = start(SCREEN).get();
        assertEquals(7, rowTitles(screen).size());
        pickOption(screen, R.id.refresh);
        assertEquals("Feed item C", rowTitles(screen).get(7));
        // The expanded playlist still plays its assets and is still this screen's playlist.
        tapRow(screen, 2);
        assertEquals("Nightfall", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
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
        Activity screen = start(SCREEN).get();
        assertTrue(trackInfo(screen, 4).contains("Live stream"));
        screen.removeDialog(2);
        server.serve("/7.html", "text/html", "<body>3,1,7,50,2,128,Some song</body>".getBytes(StandardCharsets.UTF_8));
        List<String> again = trackInfo(screen, 4);
        assertTrue(again.toString(), again.contains("Live stream"));
        assertFalse(again.toString(), again.toString().contains("Stream is online"));
    }

    /** The write-settings grant comes first, then storage; the track is then the ringtone. */
    @Test
    public void setAsRingtoneAfterThePermissions() {
        Activity screen = start(SCREEN).get();
        writeSettings(screen, AppOpsManager.MODE_ERRORED);
        assertTrue(pickRowMenu(screen, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    private static void writeSettings(final Activity screen, final int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        Activity screen = start(SCREEN).get();
        tapRow(screen, 0);
        pickOption(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First light", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(pickRowMenu(screen, 3, 4));
        assertEquals("Listening to Remote track " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadQueueCancelAndDeleteFromTheRowMenu() {
        Activity screen = start(SCREEN).get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(pickRowMenu(screen, 3, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        assertTrue(pickRowMenu(screen, 3, 13));
        assertTrue(shadowOf(screen.getApplication()).getAllStartedServices().stream().anyMatch(i ->
                "com.ixlerel.dev14664.app790259.FileDownloader.action.CANCEL".equals(i.getAction())
                        && REMOTE.equals(i.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI"))));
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
