package com.ixlerel.dev14664.app790259;

/**
 * The tags read from a track's file; each is null when the file has none.
 */
final class TrackInfo {
    /**
     * All fields are final and set once by the constructor. year is kept as text.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
