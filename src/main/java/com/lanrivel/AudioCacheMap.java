/*
 * Keeps per-uri download records (state, pinned flag, stored path, progress) in insertion order.
 * It changes them under the map's own lock and reports each change to the status listener after
 * the lock is released. The saver, loader and updater move whole maps to and from app files
 * through write and read, and mergeFrom folds one map into another.
 */
package com.lanrivel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by uri. Every method locks the map, because the saver reads
 * it on its own thread.
 */
public class AudioCacheMap {
    public interface AudioCacheMapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /** For files the map would delete by itself; no member does so. */
    AudioCacheMapListener deleteListener;
    /**
     * Every setter reports to it, when set, the uri and its status as read after the change.
     */
    AudioCacheListener statusListener;

    /**
     * Insertion order means write emits items in the order they were first added, and read
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(AudioCacheMapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the item, or an empty item when the uri is unknown.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A copy, so callers never change a stored item outside the lock.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        // An item counts as downloaded only when pinned; its state is not consulted.
        return item != null && item.pinned;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The stored path of the item for key. The screens pass a stored path as the key, so a key that
     * is an item's path comes back unchanged; anything else gives "".
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) return item.path;
        for (CacheItem other : items.values()) {
            if (other.path.length() > 0 && other.path.equals(key)) return key;
        }
        return "";
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            // itemFor creates a default item for an unknown uri, so any setter also adds that uri.
            itemFor(uri).state = state;
        }
        notifyStatus(uri);
    }

    public void setPinned(String uri, boolean pinned) {
        synchronized (this) {
            itemFor(uri).pinned = pinned;
        }
        notifyStatus(uri);
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            itemFor(uri).progress = progress;
        }
        notifyStatus(uri);
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            itemFor(uri).path = path != null ? path : "";
        }
        notifyStatus(uri);
    }

    /**
     * Copies the items of other in, replacing items of the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under other's lock and inserted under this lock, so the two locks are
        // never held together and the maps share no item objects. No listener is notified.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * The app's cache directory (Android points java.io.tmpdir at it), folder "audio_cache".
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the last segment of the uri, numbered when a file or
     * another item already has that name.
     */
    public synchronized String createPath(String uri) {
        // Example: "a/b/My Song.mp3" gives "My_Song.mp3". If that file exists or an item already
        // stores that path, "1_My_Song.mp3", "2_My_Song.mp3" and so on are tried. A uri ending in
        // a slash gives "audio".
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) name = "audio";
        String path = new File(getDirectory(), name).getAbsolutePath();
        // Checking stored paths as well as files lets two calls get different names before any
        // file is written, once the first path was stored with setPath.
        for (int n = 1; new File(path).exists() || getCachedPath(path).length() > 0; n++) {
            path = new File(getDirectory(), n + "_" + name).getAbsolutePath();
        }
        return path;
    }

    /**
     * Writes the items in the format read(); the cache files of the saver, loader and updater.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Format: item count, then per item the uri, state name, pinned flag, path and progress in
        // this order; read must take them the same way.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * A new map, without listeners, holding the items written by write().
     */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map. A short stream throws EOFException. An
        // unknown state name makes valueOf throw IllegalArgumentException, which the loader and
        // updater catch.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Called outside the lock: the listener broadcasts.
     */
    private void notifyStatus(String uri) {
        AudioCacheListener l = statusListener;
        // The status is read again under the lock, so the listener gets the value current at
        // notification time.
        if (l != null) l.onStatusChanged(uri, getStatus(uri));
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.pinned = item.pinned;
        copy.path = item.path;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
