package com.ixlerel.dev14664.app790259;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache index: source URI to CacheItem. It is shared between the cache service's
 * main thread and the workers that load and save it, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String from, String pathName, boolean result);
    }

    /**
     * Shared by every holder, and it is an ordinary map, so anything written to it is seen by all
     * of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Both callbacks may be swapped from any thread; each caller reads them into a local once
     * before calling.
     */
    public volatile CacheStatusCallback statusListener;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.items = new HashMap<String, CacheItem>(capacity);
        this.deleteCallback = deleteCallback;
    }

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    /**
     * Creates the entry on first write. Callers already hold the map's lock.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the other map's entries; where both hold a key the other's entry wins, but an entry
     * without a file keeps this map's file and downloaded flag.
     */
    public void merge(final AudioCacheMap other) {
        // The other map is snapshotted before this lock is taken, so two locks are never held at
        // once and two maps merging into each other cannot deadlock.
        final Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                final CacheItem theirs = entry.getValue();
                // theirs is a snapshot copy, so filling it in leaves the other map unchanged.
                if (mine != null && theirs.fileName.length() == 0) {
                    theirs.fileName = mine.fileName;
                    theirs.downloaded = mine.downloaded;
                }
                items.put(entry.getKey(), theirs);
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        final Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Entries are copied, so whoever gets the snapshot can change them without the lock.
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    public synchronized boolean hasEntry(final String key) {
        // A null key is never an entry.
        return key != null && items.containsKey(key);
    }

    public boolean isCached(final String key) {
        // An entry counts as cached even when its file has not been downloaded.
        return hasEntry(key);
    }

    /**
     * A copy of the entry, so later changes to the map do not show through it.
     */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // Never null; an unknown key gives an empty item.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(final String key) {
        final CacheItem item = items.get(key);
        // Reading never creates an entry; a key with no entry is NONE.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(final String key, final CacheItem.CacheState state) {
        synchronized (this) {
            // Creates the entry if needed. The listener is called after the lock is released, so
            // it can call back into the map.
            item(key).state = state;
        }
        final CacheStatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setPosition(final String key, final int position) {
        item(key).position = position;
    }

    public void setPositionAndStatus(final String key, final int position,
                                     final CacheItem.CacheState state) {
        // Uses two separate locks, so a reader can see the new position with the old state in
        // between.
        setPosition(key, position);
        setStatus(key, state);
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * A new name replaces the entry's file: the old file is deleted and the deletion reported.
     */
    public void setFileName(final String key, final String fileName) {
        final String oldPath;
        synchronized (this) {
            // getPath takes this same lock again; the lock is reentrant, so this does not block.
            oldPath = getPath(key);
            item(key).fileName = fileName;
        }
        // The file is deleted outside the lock. Rewriting the same name keeps the file, and an
        // entry that had no name deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(getPath(key)) && new File(oldPath).exists()) {
            final boolean result = new File(oldPath).delete();
            final DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(key, oldPath, result);
            }
        }
    }

    /**
     * Records a file given by its absolute path; the entry keeps only its name.
     */
    public void setPath(final String key, final String path) {
        // Only the last path segment is kept, so getPath finds the file only if it lies in
        // getCacheDir().
        setFileName(key, new File(path).getName());
    }

    public synchronized String getFileName(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The absolute path of the entry's file, or "" when it has none.
     */
    public String getPath(final String key) {
        final String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getCacheDir(), fileName).getPath() : "";
    }

    public String getCacheDir() {
        // Depends on external storage, e.g.
        // <external>/Android/data/com.ixlerel.dev14664.app790259/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * A name for the key's file that no file in the cache directory has yet: the last segment of
     * the URI, made safe for a file name, after the URI's hash.
     */
    public String generateFileName(final String key) {
        // For example, ".../song 1.mp3?x=1#t" loses the query and fragment, leaves "song 1.mp3",
        // and becomes "<hash>_song_1.mp3".
        String name = key.replaceAll("[?#].*$", "");
        // A key ending in '/' leaves an empty name, so the file name is just the prefix and '_'.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hash prints unsigned, e.g. -1 gives "ffffffff".
        final String prefix = Integer.toHexString(key.hashCode());
        String fileName = prefix + "_" + name;
        // Counts up from 1 until no file with that name exists, e.g. "<hash>_1_song_1.mp3".
        for (int i = 1; new File(getCacheDir(), fileName).exists(); i++) {
            fileName = prefix + "_" + i + "_" + name;
        }
        return fileName;
    }

    /**
     * Reads the app-private index file into this map. A missing file throws
     * FileNotFoundException; a cancelled task stops the read between entries.
     */
    public void load(final Context context, final String fileName, final CacheTask task)
            throws IOException {
        // A missing file throws FileNotFoundException here, which the loader reports as
        // FILE_NOT_FOUND.
        final DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            // The layout is an entry count, then for each entry: key, file name, downloaded,
            // position and state name. It must match save field for field. A cancelled load
            // returns normally with the entries read so far.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.position = in.readInt();
                try {
                    // An unknown state name fails the load as an IOException, and entries already
                    // read stay in the map.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException ex) {
                    throw new IOException(ex);
                }
                // Each entry is locked on its own, so readers may see a partly loaded map.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes this map to the app-private index file. A cancelled task stops before the file is
     * touched, so a cancelled save leaves the last saved index whole.
     */
    public void save(final Context context, final String fileName, final CacheTask task)
            throws IOException {
        // Writing from a snapshot keeps the lock from being held during I/O.
        final Map<String, CacheItem> entries = snapshot();
        // Built in memory first, so the file is opened only after every entry is written.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            // Returns without an error; the caller tells a cancel apart from a save by checking
            // isCancelled.
            if (task.isCancelled()) return;
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.position);
            out.writeUTF(item.state.name());
        }
        // MODE_PRIVATE replaces any existing file of this name.
        final FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }
}
