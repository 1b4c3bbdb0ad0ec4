package com.ixlerel.dev14664.app790259;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager counts them). The track, an asset under AUDIO_FOLDER or else its remote file, is
 * copied into the matching public folder on external storage as a MediaStore sound and made the
 * default; RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev14664.app790259.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final int TIMEOUT = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        HttpURLConnection connection = null;
        try {
            final InputStream in;
            // A missing item throws NullPointerException, which is caught below and sent as ERROR.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Each limit is 15 s, one for connecting and one for every read, so a stalled
                // server fails the request instead of blocking the queue.
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                in = connection.getInputStream();
            }
            // The stored file is named after the URI's last path segment, whether the track is an
            // asset or remote.
            final Uri uri = store(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            if (uri != null) {
                // The default changes only when MediaStore created a row.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Every request ends with exactly one broadcast, RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    /**
     * Copies the track into the public folder for its type as a MediaStore sound of that type and
     * returns its content URI. Before scoped storage an older copy of the same name is replaced.
     */
    private Uri store(final InputStream in, final String name, final String title, final int type)
            throws IOException {
        // Any type other than alarm or notification goes to the ringtones folder.
        final String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The name is encoded so that spaces or other characters do not break the extension
        // lookup. An unknown extension falls back to audio/mpeg.
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag for this type is set, so the sound is listed only among sounds of that
        // kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final OutputStream out;
        final Uri uri;
        // Q is API 29. From then on direct paths cannot be written, so the MediaStore row is made
        // first and the copy is written through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore places the file; the copy is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            uri = resolver.insert(table, values);
            // A failed insert leaves out null: nothing is copied and null is returned, so no
            // default is set.
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            final File folder = Environment.getExternalStoragePublicDirectory(dir);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            final File file = new File(folder, name);
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The old row for this path is removed first so that reinserting the same file leaves
            // one entry.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            uri = resolver.insert(table, values);
        }
        // This also closes the caller's input stream.
        try (InputStream input = in; OutputStream output = out) {
            final byte[] buffer = new byte[8192];
            // Copies until read signals the end with -1. A null output skips the copy entirely.
            for (int n; output != null && (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
