package com.ixlerel.dev14664.app790259;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** "Track info" and "Set as ringtone" from the first screen's row context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private static final int ASSET = 0;
    private static final int LIVE_STREAM = 4;
    private PlayerScreenTesting.Server server;

    @Before
    public void serve() throws Exception {
        server = new PlayerScreenTesting.Server().serveAll(
                Files.readAllBytes(Paths.get("src/main/assets/d985d37f43_one.ogg")), "Feed item");
    }

    @After
    public void tearDown() {
        PlayerScreenTesting.tearDown();
        server.close();
        DataSource.reset();
    }

    private static Activity open() {
        return PlayerScreenTesting.start(Audioplayer_1592315156_d985d37f43.class).get();
    }

    /** Picks "Track info" on the row and returns the texts of the dialog it opens. */
    private static List<String> trackInfo(final Activity activity, final int row) {
        assertTrue(PlayerScreenTesting.pickRowMenu(activity, row, 6));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return PlayerScreenTesting.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void assetTrackInfoShowsItsTags() {
        // Every descriptor the screen opens reads as the one tagged source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final List<String> texts = trackInfo(open(), ASSET);
        assertTrue(texts.toString(), texts.containsAll(List.of("Track one", "The Band", "First Album", "1999",
                "A voice saying: track one")));
    }

    @Test
    public void liveStreamTrackInfoShowsTheServersStatus() {
        server.serve("/7.html", "text/html",
                "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8));
        final String texts = trackInfo(open(), LIVE_STREAM).toString();
        assertTrue(texts, texts.contains("Live stream\n\nBand - Song"));
        assertTrue(texts, texts.contains("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps"));
    }

    /** A failed lookup shows the title only, and the stream is not looked up again. */
    @Test
    public void failedLiveStreamLookupShowsTheTitleOnlyAndIsNotRepeated() {
        final byte[] page = "<html><body>ab,c,de,fgh,i,jkl,Band - Song, again</body></html>".getBytes(StandardCharsets.UTF_8);
        server.serve("/7.html", "text/html", page);
        final Activity activity = open();
        assertEquals(List.of("Live stream", "Description", "A live stream", "OK"), trackInfo(activity, LIVE_STREAM));
        ShadowDialog.getLatestDialog().dismiss();
        // The server would now answer, but the failed stream is not asked again.
        final byte[] status = "<html><body>12,1,30,100,9,128,Band - Song, again</body></html>".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(status, 0, page, 0, page.length);
        assertEquals(List.of("Live stream", "Description", "A live stream", "OK"), trackInfo(activity, LIVE_STREAM));
    }

    private static void allowWriteSettings(final Activity activity, final int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAfterWriteSettingsAndStorageGrantsAndRefusesALiveStream() throws Exception {
        final Activity activity = open();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(activity, AppOpsManager.MODE_ERRORED);
        assertTrue(PlayerScreenTesting.pickRowMenu(activity, ASSET, 1));
        // Write-settings first: the rationale dialog sends the user to the settings screen.
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        PlayerScreenTesting.settle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage: asked for, granted, and the track is set.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        PlayerScreenTesting.settle();
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = activity.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/d985d37f43_one.ogg")), in.readAllBytes());
        }

        assertTrue(PlayerScreenTesting.pickRowMenu(activity, LIVE_STREAM, 1));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
