/*
 * Keeps one CacheItem per uri in an access-ordered map, so the eldest entry is always the least
 * recently used one. All setters go through item(), which creates an entry when there is none.
 * Adding past the size evicts the eldest entry and starts an asynchronous delete of its file,
 * reported to mapListener. setStatus updates the entry under the lock, then tells statusListener
 * outside it. read and write move entries to and from JSON, and mergeFrom adds the entries this
 * map lacks.
 */
package com.elreza.roostersounds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.elreza.roostersounds.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: for each uri, the file that it is downloaded to and how its download stands.
 * It holds at most its size in entries; past that the least recently used entry is dropped and
 * its file deleted. A map is read from and written to an app-private JSON file.
 */
public class AudioCacheMap {
    /**
     * With size 0, every entry added is evicted at once, so the map stays empty. Its entry from
     * item() still has the empty default path, so no file delete starts.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface MapListener {
        void onFileDeleted(String filename, String filepath, boolean success);
    }

    volatile CacheController.StatusListener statusListener;
    volatile MapListener mapListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, MapListener mapListener) {
        this.mapListener = mapListener;
        // The third argument true turns on access order: get and put move an entry to the end.
        // removeEldestEntry runs after each put, inside the caller's lock.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with size 3, a fourth put makes size() 4, which is more than 3, so
                // the eldest entry is removed.
                if (size() <= size) {
                    return false;
                }
                // The delete runs on a FileDeleter task, so the entry is gone before its file is.
                deleteFile(eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String path) {
        // An empty path is CacheItem's default and means no file was ever assigned.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteListener() {
                @Override
                public void onDeleted(boolean success) {
                    // The volatile field is read once, so a listener set to null after the check
                    // cannot be called.
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(new File(path).getName(), path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The entry for the uri, created when there is none. */
    private CacheItem item(String uri) {
        // Unsynchronized: callers hold this map's lock, or, in read, own a map not yet shared.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** Whether the uri's file is in the cache. */
    synchronized boolean contains(String uri) {
        // The lock is re-entrant, so calling hasItem here is fine. The check also keeps a missing
        // uri from being dereferenced.
        return hasItem(uri) && items.get(uri).flag;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gets a fresh, detached item with path "" and status READY. Writing to it
        // does not change the map.
        return item != null ? item : CacheItem.empty();
    }

    String getFileName(String uri) {
        // For an unknown uri the path is "", so the name is "" as well.
        return new File(getPath(uri)).getName();
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "FarmSounds").getPath();
    }

    CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    void setStatus(String uri, CacheItemStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // The listener runs without this map's lock, so it can call back into the map.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * Progress is stored before the status listener is told.
     */
    void setProgress(String uri, int progress, CacheItemStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    synchronized void setTargetPath(String uri, String path) {
        item(uri).path = path;
    }

    /** A path in getDirectory() for the uri's file, told apart from other uris' by a hash. */
    String generatePath(String uri) {
        // Two uris with the same last path segment get different names through their hash prefix.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_"
                + Uri.parse(uri).getLastPathSegment()).getPath();
    }

    /** Takes the entries that this map lacks from the other one. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock. Then this map is locked. The two locks are
        // never held together, so two maps merging each other cannot deadlock. The CacheItem
        // objects are shared, not copied, and inserting can evict entries here.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file makes openFileInput throw FileNotFoundException. It passes through
        // uncaught, and AudioCacheLoader turns it into FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            JSONArray list = new JSONArray(bytes.toString("UTF-8"));
            // Progress is not stored, so it starts at 0. Entries are added in file order, which is
            // eldest first. If there are more than the default size, the earliest are evicted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                CacheItem item = map.item(entry.getString("uri"));
                item.path = entry.getString("path");
                item.flag = entry.getBoolean("flag");
                // An unknown status name makes valueOf throw IllegalArgumentException. That, like
                // a JSONException, is rethrown as an IOException that names the file.
                item.status = CacheItemStatus.valueOf(entry.getString("status"));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(filename, e);
        }
    }

    synchronized void write(Context context, String filename) throws IOException {
        JSONArray list = new JSONArray();
        try {
            // Iterating does not reorder an access-ordered map. Entries are written eldest first,
            // without progress.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                list.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("flag", item.flag).put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(filename, e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(list.toString().getBytes("UTF-8"));
        }
    }
}
