package com.ixlerel.dev14664.app790259;

/**
 * Looks up a live stream's status on its server: execute(stream URI). The callback hears the result
 * through {@link PageLoader}.
 */
final class LiveStreamMetadataTask extends MetadataTask {
    private final PageLoader loader;

    LiveStreamMetadataTask(final PageLoader.DialogCallback callback) {
        loader = new PageLoader(callback);
    }

    @Override
    protected Object doInBackground(final Object... uris) {
        // Only the first parameter is used, and it must be the stream URI as a String.
        loader.load((String) uris[0]);
        return null;
    }

    @Override
    protected void onPostExecute(final Object unused) {
        // Runs on the main thread after load() has returned. AsyncTask skips it once the task is
        // cancelled.
        loader.report();
    }
}
