package com.ixlerel.dev14664.app790259;

import static com.ixlerel.dev14664.app790259.PlayerScreenTesting.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The second player screen's jobs, from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592315414_e7cf0b7defTest {
    /**
     * Matches the URI of the "Remote track" row, which is both shared and downloaded.
     */
    private static final String REMOTE = "http://localhost:8080/e7cf0b7def/remote.ogg";
    private static final List<String> ROWS = Arrays.asList("Track one", "Track two", "Track three",
            "Remote track", "Live stream", "First feed item", "Second feed item");
    private Server server;
    private ActivityController<Audioplayer_1592315414_e7cf0b7def> controller;
    private Audioplayer_1592315414_e7cf0b7def screen;

    @Before
    public void setUp() throws Exception {
        server = new Server().serveAll(Files.readAllBytes(Paths.get("src/main/assets/e7cf0b7def_one.ogg")),
                "First feed item", "Second feed item");
        // Every test starts the screen fresh from its launcher entry.
        controller = start(Audioplayer_1592315414_e7cf0b7def.class);
        screen = controller.get();
    }

    @After
    public void after() {
        tearDown();
        server.close();
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    @Test
    public void opensWithItsRows() {
        assertEquals(ROWS, rowTitles(screen));
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Audio Player 2"));
    }

    @Test
    public void playPauseNextPreviousStop() {
        plays(screen, 1, "Track two");
        halts(screen, R.id.pause, AudioService.PlaybackState.Paused);
        // The time label blinks while paused, and stays shown once playback goes on.
        final boolean before = shown(screen, R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the time label toggles within 500 ms.
        assertNotEquals(before, shown(screen, R.id.time_current));
        skips(screen, R.id.next, "Track three");
        // After 1500 ms of playing, the label must be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shown(screen, R.id.time_current));
        skips(screen, R.id.prev, "Track two");
        halts(screen, R.id.stop, AudioService.PlaybackState.Stopped);
    }

    @Test
    public void shuffleAndRepeatPersist() {
        press(screen, R.id.indicator_shuffle);
        // The first press repeats the current song and the second press repeats all tracks.
        press(screen, R.id.indicator_repeat);
        press(screen, R.id.indicator_repeat);
        keeps(controller, R.id.shuffle_mode_on, R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, Host.service(AudioService.class).getPlaylistOrder());
    }

    @Test
    public void playlistIsSavedLoadedAndExpandedByRefresh() {
        // The saved playlist is loaded, not expanded again.
        refreshes(controller, server, ROWS, "New feed item");
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
        // Group 6 opens the track info dialog.
        assertTrue(pickRowMenu(screen, 0, 6));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertTrue(texts(info).containsAll(Arrays.asList("Track one", "A voice saying: player two, track one")));
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        // The fields of this page are read as 7 and 5 for the listener string and the last field
        // as the title.
        server.serve("/7.html", "text/html",
                "<html><body>7,1,9,100,5,128,Song title</body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(pickRowMenu(screen, 4, 6));
        // The metadata is filled in asynchronously, so the test polls until the view exists.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        final String status = text(info, R.id.shoutcast_text);
        assertTrue(text(info, R.id.title_text).endsWith("Song title"));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 7, 5)));
    }

    @Test
    public void setAsRingtone() throws Exception {
        // The ringtone is copied to external storage, so storage is mounted and both permissions
        // are granted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Group 1 on row 2 sets Track three as the ringtone, so its content must equal that
        // track's asset byte for byte.
        assertTrue(pickRowMenu(screen, 2, 1));
        settle();
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = screen.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/e7cf0b7def_three.ogg")), in.readAllBytes());
        }
    }

    @Test
    public void shareTheCurrentAndAChosenTrack() {
        assertEquals("Listening to Remote track " + REMOTE, sharesRow(screen, 3));
        assertEquals("Listening to Track one", sharesPlaying(screen, 0));
    }

    @Test
    public void downloadQueueCancelAndDeleteFromTheRowMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // rowMenu leaves its dialog showing, so it is dismissed before the next menu opens.
        assertFalse(groups(rowMenu(screen, 0)).contains(12));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(pickRowMenu(screen, 3, 12));
        // A real download through the served file ends in DOWNLOADED, and it must leave a file in
        // the cache path.
        await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(REMOTE).state);
        final File file = new File(cache().getCachePath(), cache().getItem(REMOTE).fileName);
        assertTrue(file.exists());
        deletes(screen, REMOTE);
        assertFalse(file.exists());

        // Queued without letting the downloader run, then cancelled from the row menu.
        assertTrue(screen.onContextItemSelected(item(rowMenu(screen, 3), 11)));
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(REMOTE).state);
        assertTrue(screen.onContextItemSelected(item(rowMenu(screen, 3), 13)));
        // Started services are recorded in order, so the download request comes before the cancel.
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(REMOTE, download.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI"));
        assertEquals("com.ixlerel.dev14664.app790259.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI"));
    }

    /**
     * Polls up to 200 times at 20 ms, about 4 s, settling each time, then asserts once more so a
     * timeout fails.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Dismisses the open row menu dialog and returns the first item in the group. A missing group
     * fails with the groups that were there.
     */
    private static MenuItem item(final List<MenuItem> items, final int group) {
        ShadowDialog.getLatestDialog().dismiss();
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                return item;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(items));
    }
}
