package com.ixlerel.dev14664.app790259;

/**
 * One entry of the download cache: its state, whether its file is downloaded, the file's bare
 * name in the cache directory and the saved playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Empty rather than null until a file is named.
     */
    public String fileName = "";
    public int position;

    /**
     * Copies all four fields into a new object, so later changes to the copy's fields leave this
     * entry as it is.
     */
    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.position = position;
        return item;
    }

    /**
     * A fresh item in state NONE, for keys the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
