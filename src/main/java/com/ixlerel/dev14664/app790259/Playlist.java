package com.ixlerel.dev14664.app790259;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current index, a repeat mode and a play order.
 * Built by {@link PlaylistExpander}, stored by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistStartMode {
        AUTOMATIC
    }

    /** Why {@link #next(AdvanceType)} is called: the user asked for it, or the track ended. */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    /** The playlist's identity, the screen's {@code "<Activity>/playlist_N"} name. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String settings;
    public String info;
    public String language;
    public String source;
    /** Asset sub-folder; assets are opened as folder + "/" + uri when it is set. */
    public String folder;
    /** The player state as the screens last saw it on the service (their rows show it). */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String ownerClassName;
    public PlaylistStartMode startMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    /**
     * -1 means there is no current track, and getCurrentItem() then returns null.
     */
    public int currentIndex = -1;
    public int playbackPosition;
    /**
     * sharesOrder compares this list by reference.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist() {
    }

    /** Nothing to reset: identity is the id taken from the builder's name. */
    public static void prepare() {
    }

    /** True when the arrays hold a feed entry, which the playlist manager must expand. */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // Entries beyond the shorter of the two arrays are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A feed entry with an empty file does not count.
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.FEED && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** The same logical playlist (same id); false for null. */
    public boolean isSamePlaylist(final Playlist other) {
        // TextUtils.equals treats two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order and the same current index. */
    public boolean isEqualTo(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) o;
        // The cheap checks run first; items are compared one by one only when id, index and size
        // all match.
        if (!isSamePlaylist(other) || currentIndex != other.currentIndex || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The other playlist holds this very track list, so shuffling one has shuffled both. */
    public boolean sharesOrder(final Playlist other) {
        return other != null && other.items == items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item, -1 if absent. */
    public int indexOf(final AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this uri, -1 if absent. */
    public int indexOf(final String uri) {
        // A null uri matches the first item whose uri is null.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Reorders the tracks at random; the current index follows the current track. */
    public void shuffle() {
        // Taken before shuffling, so indexOf can find the same item again afterwards.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no current item the index is left as it was; for example, -1 stays -1.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next track. When the track ended by itself, ONE_TRACK stays on it. Past the last
     * track only ALL_TRACKS starts again from the first, in SHUFFLE order newly shuffled; otherwise
     * the result is false and the index stays.
     */
    public boolean next(final AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // A manual skip leaves ONE_TRACK and moves on. An invalid index also falls through: -1
        // moves to 0.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // For example, with three items, index 1 moves to 2, while index 2 goes on to the repeat
        // check.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (order == PlaylistOrder.SHUFFLE) {
            // The shuffle happens before the reset to 0, so the new order starts from its first
            // track. Unlike shuffle(), the old current track is not followed.
            Collections.shuffle(items);
        }
        currentIndex = 0;
        return true;
    }

    /** Moves to the previous track; before the first, ALL_TRACKS goes to the last, otherwise false. */
    public boolean previous() {
        // From index 0 or -1 the previous index is invalid, so this step does not apply.
        if (isValidIndex(currentIndex - 1)) {
            currentIndex--;
            return true;
        }
        // Goes to the last track even from -1.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist: from a screen's resource arrays ({@link #loadResources}), or, in the
     * playlist manager, from the same arrays with every feed entry fetched and turned into its
     * tracks ({@link #expand}). An expansion can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        /** Becomes the playlist's id. */
        public String name;
        public String ownerClassName;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String settings;
        public String info;
        public String language;
        public String source;
        public PlaylistStartMode startMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public int currentIndex = -1;
        public int playbackPosition;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Changes that must not interleave with cancel() are made under this object's lock. The
         * field is volatile for the reads made without it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed connection that is open right now, kept so cancel() on another thread can cut
         * it off.
         */
        private volatile HttpURLConnection connection;

        /** For a screen, which then calls {@link #loadResources}. */
        public PlaylistExpander(final Context context) {
        }

        /** For the playlist manager, which then calls {@link #expand}. */
        public PlaylistExpander(final String id, final String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds one track per entry of the four parallel arrays, as they are. */
        public PlaylistExpander loadResources(final Context context, final int filesRes, final int titlesRes,
                                              final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // titles, descriptions and types may be shorter than files; entry() then passes null
            // for the missing values.
            for (int i = 0; i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays; a feed entry is fetched over HTTP and
         * replaced by one track per feed item that has an audio enclosure. A failed fetch makes
         * {@link #build()} return null.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types) {
            synchronized (this) {
                // A cancel before the start wins: nothing is added and the state stays CANCELLED.
                // Under the lock, RUNNING cannot overwrite it.
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            boolean failed = false;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem item = entry(files, titles, descriptions, types, i);
                if (item.playerType != AudioItem.TrackType.FEED) {
                    items.add(item);
                } else {
                    try {
                        addFeedItems(item.uri);
                    } catch (IOException | XmlPullParserException ex) {
                        ex.printStackTrace();
                        // The remaining entries are still processed, but build() will return null.
                        failed = true;
                    } catch (RuntimeException ex) {
                        // A connection cut off by cancel() on another thread may also fail
                        // unchecked (the JDK's HttpURLConnection does).
                        if (!isCancelled()) {
                            throw ex;
                        }
                    }
                }
            }
            synchronized (this) {
                // A CANCELLED set during the loop is kept. A cancelled expansion never becomes
                // FAILED, so build() then returns what was added so far.
                if (state != PlaylistLoader.LoaderState.CANCELLED) {
                    state = failed ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.FINISHED;
                }
            }
            return this;
        }

        private static AudioItem entry(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types, final int i) {
            return new AudioItem(files[i], i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null, null, null, null,
                    AudioItem.TrackType.fromString(i < types.length ? types[i] : null));
        }

        /** Reads an RSS feed: each {@code <item>} with an audio {@code <enclosure>} becomes a remote track. */
        private void addFeedItems(final String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the check below, so a cancel() either sees this connection and
            // disconnects it, or has already set CANCELLED and the check returns.
            connection = conn;
            try {
                if (isCancelled()) {
                    return;
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
                }
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the byte order mark.
                parser.setInput(conn.getInputStream(), null);
                boolean inItem = false;
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    // getName() is null for text events, and the equals checks then simply fail.
                    final String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // The fields are reset at each item start, so an item without an audio
                        // enclosure adds nothing instead of reusing the previous one's.
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemTitle = null;
                            itemDescription = null;
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            final String type = parser.getAttributeValue(null, "type");
                            // "audio/mpeg" is kept and "video/mp4" is ignored; when an item has
                            // several audio enclosures, the last one wins.
                            if (type != null && type.startsWith("audio/")) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (!TextUtils.isEmpty(enclosure)) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, null, null, null,
                                    AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                // Cleared before the disconnect, so a cancel() from now on leaves this connection
                // alone.
                connection = null;
                conn.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops a running expansion from another thread; an open download is cut off. */
        public void cancel() {
            synchronized (this) {
                // Set under the lock, so expand() cannot overwrite it with RUNNING, FAILED or
                // FINISHED.
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // Disconnecting outside the lock makes a read blocked in addFeedItems end.
            final HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        /** The playlist, or null when a feed could not be expanded. */
        public Playlist build() {
            // Only FAILED gives null; in any other state, including CANCELLED, the playlist holds
            // the items added so far.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.ownerClassName = ownerClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.settings = settings;
            playlist.info = info;
            playlist.language = language;
            playlist.source = source;
            playlist.startMode = startMode;
            playlist.repeatMode = repeatMode;
            playlist.order = order;
            playlist.currentIndex = currentIndex;
            playlist.playbackPosition = playbackPosition;
            // The items go into the playlist's own list, so a later change to the expander does
            // not reach it.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, an app-private JSON file. A load checks {@link #state}
     * as it goes, so the playlist manager can cancel it from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Public, so the playlist manager can set CANCELLED directly from the main thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (epoch ms); set by {@link #load}. */
        public long timestamp;
        private Playlist playlist;

        /** For {@link #load}. */
        public PlaylistLoader() {
        }

        /** For {@link #save}. */
        public PlaylistLoader(final Playlist playlist) {
            // The playlist is kept, not copied; save() reads it at the time it is called.
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(final Context context) {
            // null until a load has finished, or the playlist given to the constructor.
            return playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. Stops early when cancelled. */
        public void load(final Context context, final String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final InputStream in = context.openFileInput(fileName);
                try {
                    final byte[] buffer = new byte[8192];
                    // Cancellation is checked after every chunk, so a cancelled load stops reading
                    // early.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = new Playlist();
                // optString with a null fallback gives null for an absent key, which is how save()
                // writes a null field.
                loaded.id = json.optString("id", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.settings = json.optString("settings", null);
                loaded.info = json.optString("info", null);
                loaded.language = json.optString("language", null);
                loaded.source = json.optString("source", null);
                loaded.folder = json.optString("folder", null);
                // startMode is optional because save() writes it only when it is set.
                if (json.has("startMode")) {
                    loaded.startMode = PlaylistStartMode.valueOf(json.getString("startMode"));
                }
                // These keys are required. A missing key throws JSONException, and an unknown enum
                // name throws IllegalArgumentException; both end in FAILED.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.order = PlaylistOrder.valueOf(json.getString("order"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.playbackPosition = json.getInt("playbackPosition");
                final JSONArray array = json.getJSONArray("items");
                // Stops early once cancelled, and the check below then keeps the partial playlist
                // from being published.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    final JSONObject item = array.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                timestamp = json.getLong("timestamp");
                synchronized (this) {
                    // A cancel that came during parsing leaves playlist and state as they were.
                    if (!isCancelled()) {
                        playlist = loaded;
                        state = LoaderState.FINISHED;
                    }
                }
            } catch (JSONException | IllegalArgumentException ex) {
                // Any parse error ends in FAILED, even when a cancel came meanwhile.
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + fileName, ex);
            } catch (IOException ex) {
                // An I/O error during a cancel keeps CANCELLED rather than FAILED.
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
                throw ex;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(final Context context, final String fileName) throws IOException {
            // save() has no cancel checks; once started, it runs to the end or to an error.
            state = LoaderState.RUNNING;
            try {
                final JSONObject json = new JSONObject();
                // load() reads this back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("settings", playlist.settings);
                json.put("info", playlist.info);
                json.put("language", playlist.language);
                json.put("source", playlist.source);
                json.put("folder", playlist.folder);
                if (playlist.startMode != null) {
                    json.put("startMode", playlist.startMode.name());
                }
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("order", playlist.order.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("playbackPosition", playlist.playbackPosition);
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out and read back as null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.playerType.name()));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of this name rather than appending to
                // it.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, ex);
            } catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
        }
    }
}
