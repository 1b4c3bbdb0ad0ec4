package com.ixlerel.dev14664.app790259;

/**
 * A live stream server's status as its SHOUTcast status page (7.html) gives it. {@link #empty()} stands for
 * "no status" and is compared by identity.
 */
final class LoadResult {
    /**
     * empty() is compared by reference, so a parsed result whose fields are all zero and "" is
     * still not empty().
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /**
     * The fields follow the column order of the status page line.
     */
    final int currentListeners;
    /** Non-zero while the server has a source, i.e. the stream is online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LoadResult(final int currentListeners, final int streamStatus, final int peakListeners,
               final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /** The song the stream is playing, "" when the server names none. */
    String getDescription() {
        return songTitle;
    }
}
