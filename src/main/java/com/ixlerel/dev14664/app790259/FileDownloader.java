package com.ixlerel.dev14664.app790259;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on a worker thread, and reports
 * through local broadcasts that echo the request's extras. A CANCEL intent is acted on in
 * onStartCommand: it stops the running download of its URI, and a queued request for it is
 * dropped when its turn comes.
 */
public class FileDownloader extends IntentService {
    /**
     * Holds URIs whose CANCEL the worker has not handled yet. The main thread adds to it and the
     * worker removes from it, so it is synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set and cleared by the worker and read by onStartCommand on the main thread. Volatile, so a
     * cancel sees the download that is running now.
     */
    private volatile String downloading;
    private volatile CacheTask downloadTask;
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Read once into a local, so the worker's finally cannot null the field between the check
        // and the call.
        final CacheTask task = downloadTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ixlerel.dev14664.app790259.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String uri = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI");
            // Added even when nothing is running, so a request for this URI still in the queue is
            // answered CANCELLED.
            cancelled.add(uri);
            final CacheTask task = downloadTask;
            // Only a running download of this same URI is stopped; a download of another URI goes
            // on.
            if (task != null && uri != null && uri.equals(downloading)) {
                task.cancel();
            }
        }
        // The CANCEL intent is queued as well; when it is handled, every request for its URI
        // queued before it has been dropped.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A broadcast of the given kind carrying all of the request's extras.
     */
    private Intent reply(final String what, final Intent request) {
        final Intent intent = new Intent("com.ixlerel.dev14664.app790259.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell requests apart only by these echoed extras.
        intent.putExtras(request.getExtras());
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String uri = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.FROM_URI");
        if ("com.ixlerel.dev14664.app790259.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every request for this URI queued before the CANCEL has been handled by now, so the
            // mark is dropped and a later request downloads again.
            cancelled.remove(uri);
            return;
        }
        final CacheTask task = new CacheCallback();
        // Both are set before the cancelled check. A CANCEL that arrives in between is caught
        // either by that check or by onStartCommand cancelling this task.
        downloadTask = task;
        downloading = uri;
        try {
            if (cancelled.contains(uri)) {
                localBroadcastManager.sendBroadcast(reply("CANCELLED", intent));
            } else {
                download(intent, uri, task);
            }
        } finally {
            // Cleared so that a later CANCEL for this URI finds no task to stop.
            downloading = null;
            downloadTask = null;
        }
    }

    private void download(final Intent intent, final String uri, final CacheTask task) {
        final File file = new File(intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.TO_PATH"));
        // An existing file is kept, and the request fails, unless OVERWRITE is true.
        if (file.exists() && !intent.getBooleanExtra("com.ixlerel.dev14664.app790259.extra.OVERWRITE", false)) {
            localBroadcastManager.sendBroadcast(reply("ERROR", intent).putExtra(
                    "com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE", getString(R.string.file_exists, file.getPath())));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra("com.ixlerel.dev14664.app790259.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any 2xx status counts: 200 and 206 pass, while 404 fails with "HTTP 404 Not Found".
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // Only the media type counts: "text/html; charset=utf-8" is refused as "text/html".
            final String type = connection.getContentType();
            final ArrayList<String> refused =
                    intent.getStringArrayListExtra("com.ixlerel.dev14664.app790259.extra.UNACCEPTABLE_MIME_TYPES");
            // Entries must be lower-case media types without parameters, since only the received
            // type is normalized. Locale.US keeps the lower-casing independent of the device
            // locale.
            if (type != null && refused != null &&
                    refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.unacceptable_type, type));
            }
            // getContentLengthLong() gives -1 when the server sends no length; it is clamped, so a
            // TOTAL_BYTES of 0 means the length is unknown.
            final long totalBytes = Math.max(0L, connection.getContentLengthLong());
            // Sent only after the status and type checks pass, so a refused response goes straight
            // to ERROR.
            localBroadcastManager.sendBroadcast(reply("DOWNLOADING", intent));

            long bytes = 0L;
            long lastProgress = 0L;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                // Cancellation is seen only between chunks; a read that blocks waits until data
                // arrives or the connection ends.
                for (int n; !task.isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Progress goes out at most every half second.
                    if (System.currentTimeMillis() - lastProgress >= 500L) {
                        lastProgress = System.currentTimeMillis();
                        localBroadcastManager.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra("com.ixlerel.dev14664.app790259.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.ixlerel.dev14664.app790259.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The partial file is deleted, and a cancel that lands during the last read still
            // counts.
            if (task.isCancelled()) {
                file.delete();
                localBroadcastManager.sendBroadcast(reply("CANCELLED", intent));
            } else {
                localBroadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
            }
        } catch (IOException ex) {
            // Whatever is at TO_PATH is deleted, even when the failure came before any byte was
            // written.
            file.delete();
            localBroadcastManager.sendBroadcast(reply("ERROR", intent).putExtra(
                    "com.ixlerel.dev14664.app790259.extra.ERROR_MESSAGE", getString(R.string.unable_to_download, uri, ex.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
