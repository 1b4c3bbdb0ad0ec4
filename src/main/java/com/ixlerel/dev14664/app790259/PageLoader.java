package com.ixlerel.dev14664.app790259;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream server's SHOUTcast status page, 7.html, whose body is one line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * and reports it to a {@link DialogCallback}.
 */
final class PageLoader {

    /** How a status page load ended. onLoaded always comes last, with LoadResult.empty() after onError. */
    interface DialogCallback {
        void onLoaded(LoadResult result);

        /**
         * text is the stream URI; code is -1 when the server could not be reached, -3 when the page is
         * not a status page, else the HTTP status.
         */
        void onError(String text, int code);
    }

    /**
     * In milliseconds; applied separately to connect and to each read.
     */
    private static final int TIMEOUT = 15000;

    private final DialogCallback callback;
    /**
     * Stays empty() on any failure, and report() then passes it to onLoaded.
     */
    private LoadResult result = LoadResult.empty();
    private String errorText;
    private int errorCode;

    PageLoader(final DialogCallback callback) {
        this.callback = callback;
    }

    /** Fetches and reads the status page of the stream at uri. Blocks, so it runs off the main thread. */
    void load(final String uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // SHOUTcast sends the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            final int status = connection.getResponseCode();
            // Only 200 is accepted; any other status, including another 2xx, reaches onError with
            // that code.
            if (status != HttpURLConnection.HTTP_OK) {
                fail(uri, status);
                return;
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The song title may itself hold commas, so the line splits into at most seven fields.
            final String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                fail(uri, -3);
                return;
            }
            result = new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            fail(uri, -3);
        } catch (IOException e) {
            fail(uri, -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Keeps only the last failure; result is left as it was.
     */
    private void fail(final String uri, final int code) {
        errorText = uri;
        errorCode = code;
    }

    /** Tells the callback how the load ended; called on the main thread. */
    void report() {
        // errorText is set only by fail(), so it marks a failed load.
        if (errorText != null) {
            callback.onError(errorText, errorCode);
        }
        callback.onLoaded(result);
    }
}
