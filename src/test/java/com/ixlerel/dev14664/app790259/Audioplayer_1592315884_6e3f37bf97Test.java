package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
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

import java.io.File;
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

    private static AudioService player() {
        return Host.service(AudioService.class);
    }

    /** Picks the row's context menu entry of the group, leaving the started services waiting. */
    private static void choose(final Activity screen, final int position, final int group) {
        for (MenuItem item : rowMenu(screen, position)) {
            if (item.getGroupId() == group) {
                ShadowDialog.getLatestDialog().dismiss();
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private static String dialogText(final int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? text(view.getRootView(), id) : "";
    }

    @Test
    public void opensWithItsFeedExpandedIntoRows() {
        Activity screen = start(SCREEN).get();
        assertEquals("Audio Player 4", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(ROWS, rowTitles(screen));
    }

    @Test
    public void playPauseNextPreviousStop() {
        Activity screen = start(SCREEN).get();
        tapRow(screen, 2);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Evening rain", text(screen, R.id.track_title));
        press(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertTrue(shown(screen, R.id.play));
        press(screen, R.id.prev);
        assertEquals("A walk by the river", player().getCurrentItem().title);
        press(screen, R.id.next);
        assertEquals("Evening rain", player().getCurrentItem().title);
        pickOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatPersist() {
        ActivityController<Audioplayer_1592315884_6e3f37bf97> first = start(SCREEN);
        pickOption(first.get(), R.id.shuffle_mode_on);
        press(first.get(), R.id.indicator_repeat);
        press(first.get(), R.id.indicator_repeat);
        finish(first);
        Menu menu = options(start(SCREEN).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playlistSavedLoadedAndRefreshed() throws Exception {
        finish(start(SCREEN));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "Audioplayer_1592315884_6e3f37bf97_playlist.json").exists());
        // No server: the rows come from the saved file.
        server.close();
        Activity screen = start(SCREEN).get();
        assertEquals(ROWS, rowTitles(screen));
        server = new Server().serveAll(new byte[4], "Feed item C");
        pickOption(screen, R.id.refresh);
        assertEquals("Feed item C", rowTitles(screen).get(5));
        assertEquals(6, rowTitles(screen).size());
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
    public void aStreamWhoseLookupFailedIsNotLookedUpAgain() {
        Activity screen = start(SCREEN).get();
        // The server answers /7.html with audio, which is no status page.
        assertTrue(pickRowMenu(screen, 4, 6));
        assertEquals("Live stream", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
        server.serve("/7.html", "text/html", "<body>5,1,8,50,4,64,Night mix</body>".getBytes(StandardCharsets.UTF_8));
        assertTrue(pickRowMenu(screen, 4, 6));
        assertEquals("Live stream", dialogText(R.id.title_text));
    }

    @Test
    public void setsARowAsRingtoneAfterWriteSettings() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Activity screen = start(SCREEN).get();
        assertTrue(pickRowMenu(screen, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesTheNowPlayingAndARowTrack() {
        Activity screen = start(SCREEN).get();
        tapRow(screen, 0);
        pickOption(screen, R.id.share);
        assertEquals("Listening to Morning bells", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(pickRowMenu(screen, 3, 4));
        assertEquals("Listening to Remote track " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadQueueCancelAndDeleteFromTheRowMenu() {
        Activity screen = start(SCREEN).get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(screen, 3, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        // Cancel is offered only while the download is queued or running.
        choose(screen, 3, 13);
        assertTrue(shadowOf(screen.getApplication()).getAllStartedServices().stream().anyMatch(i ->
                "com.ixlerel.dev14664.app790259.FileDownloader.action.CANCEL".equals(i.getAction())
                        && REMOTE.equals(i.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI"))));
        // The host runs the queued download before it hands the downloader the cancel.
        settle();
        assertTrue(pickRowMenu(screen, 3, 19));
        assertFalse(cache.getItem(REMOTE).downloaded);
        // Download and play: the play waits for the file and names this playlist by its id.
        assertTrue(pickRowMenu(screen, 3, 11));
        settle();
        assertTrue(cache.getItem(REMOTE).downloaded);
        assertEquals("Remote track", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
    }
}
