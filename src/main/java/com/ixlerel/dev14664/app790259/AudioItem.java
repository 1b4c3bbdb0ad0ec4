package com.ixlerel.dev14664.app790259;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a playlist. {@code uri} is an asset name (under {@link Playlist#folder}), a remote
 * file or live stream URL, or a feed URL that the playlist manager expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of entry, written in the {@code <id>_track_types} arrays as its lower-case name:
     * "asset", "remote", "stream" or "feed".
     */
    public enum TrackType {
        /**
         * These names, upper-cased, are the written form in track type arrays and in parcels.
         */
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or missing type counts as a remote file. */
        static TrackType fromString(final String type) {
            try {
                // Locale.US keeps the upper-casing the same under any default locale. A null type
                // throws, is caught here, and gives REMOTE.
                return valueOf(type.trim().toUpperCase(Locale.US));
            } catch (RuntimeException ex) {
                return REMOTE;
            }
        }
    }

    /**
     * The uri is null, so matches() is false for this item, even against itself; areSame is true
     * only through ==.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, TrackType.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType playerType;

    AudioItem(final String uri, final String title, final String description, final String artist,
              final String album, final String year, final TrackType playerType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.playerType = playerType;
    }

    /** A non-null item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same item; a null and a non-null item never do.
        return a == b || (a != null && a.matches(b));
    }

    /** Same track: same address. */
    public boolean matches(final AudioItem other) {
        // Only the uri counts, not the title or type, and an item with a null uri matches nothing.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return playerType == TrackType.ASSET;
    }

    /** The address is an http(s) URL that can be shared. */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on the network that the cache can download; callers still leave live streams out. */
    public boolean isDownloadable() {
        // A STREAM item with an http(s) URL also passes this check.
        return !isAsset() && hasShareableUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Written by name and read back with valueOf, so both ends must use the same enum.
        dest.writeString(playerType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Fields must be read in the same order writeToParcel writes them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
