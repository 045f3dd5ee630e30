/*
 * Wraps an access-ordered LinkedHashMap: a get or put moves a record to the end, and the eviction
 * hook drops the front record once the size passes capacity. Setters create a missing record on
 * demand and then notify the status listener. Readers give CacheItem.empty() for an unknown key
 * and store nothing. Each key maps to a file name under one fixed external folder, and write and
 * read turn the whole map into one JSON object holding an items array.
 */
package quavonix.indie.rock.ws;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of tracks, by address, most recently used last. Past its capacity the least
 * recently used record is dropped and its downloaded file deleted. Kept on disk as JSON.
 */
public class AudioCacheMap {

    /** Hears each record dropped for room, with its file and whether that file is gone. */
    public interface DeleteListener {
        void onDeleted(String name, String path, boolean deleted);
    }

    /**
     * With capacity 0, any record put here is evicted at once, because a size of 1 already exceeds
     * 0.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Computed once, when the class loads, from the external storage root. Every path the map
     * hands out resolves against this folder.
     */
    private static final File CACHE_DIRECTORY = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio");

    /**
     * Volatile, and read into a local before use, so a listener swapped from another thread is
     * seen as either the old one or the new one.
     */
    public volatile AudioCacheInterface.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The true argument selects access order: get and put move a record to the end, so the
        // front is always the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, so at most one record goes per insertion. With capacity
                // 2, a third distinct key makes the size 3 and evicts the front record.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Only a downloaded record has a file to remove. Any other record is dropped
                // silently, with no listener call.
                if (eldest.getValue().downloaded) {
                    File file = new File(CACHE_DIRECTORY, eldest.getValue().fileName);
                    // A file already gone counts as deleted, so a missing file is not reported as
                    // a failure.
                    boolean deleted = file.delete() || !file.exists();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The file a track is kept in: a plain file name stays as it is; an address becomes its last
     * path segment behind a hash of the whole address, so two tracks of one name do not collide.
     */
    static String fileNameFor(String key) {
        if (key.indexOf('/') < 0) {
            return key;
        }
        String name = key.split("[?#]")[0];
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /** Where the downloaded copy of a track is kept. */
    static String pathFor(String key) {
        return new File(CACHE_DIRECTORY, fileNameFor(key)).getPath();
    }

    /**
     * The first use of a key stores a new record, and that put can evict the least recently used
     * one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(fileNameFor(key));
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called from the synchronized setters, so the listener runs while this map's lock is held.
     */
    private void changed(String key, CacheItem.ItemState state) {
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setItemState(String key, CacheItem.ItemState state) {
        item(key).state = state;
        changed(key, state);
    }

    public synchronized void setItemFlag(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.downloaded = downloaded;
        // Reports the record's current state even though only the flag changed, so listeners hear
        // about every change.
        changed(key, item.state);
    }

    public synchronized void setItemSize(String key, int size) {
        CacheItem item = item(key);
        item.size = size;
        changed(key, item.state);
    }

    /**
     * Re-enters setItemState under the same reentrant lock. Listeners hear once, after the size is
     * already set.
     */
    public synchronized void updateItem(String key, int size, CacheItem.ItemState state) {
        item(key).size = size;
        setItemState(key, state);
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    /**
     * Example: a key whose file name is "abc_x.mp3" gets ".../cache/audio/abc_x.mp3.part". The
     * lock is taken inside getFileName.
     */
    public String createTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    /**
     * Never null. A known key also moves to the end here, because get counts as an access.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemState getItemState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * containsKey is not an access, so asking does not change the eviction order.
     */
    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // For an unknown key the name is computed from the key, without storing a record.
        return item != null ? item.fileName : fileNameFor(key);
    }

    public String getFilePath(String key) {
        return new File(CACHE_DIRECTORY, getFileName(key)).getPath();
    }

    public String getCacheDirectory() {
        return CACHE_DIRECTORY.getPath();
    }

    /** Takes over the records of another map; where both know a track, the other's record wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other. putAll goes through put, so the records taken over count
        // as most recent and can evict older ones past capacity.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Overwrites the file. Iterating entrySet does not reorder, so the records are listed least
     * recently used first, and read restores that order.
     */
    synchronized void write(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            JSONArray records = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                records.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("state", item.state.name()).put("size", item.size));
            }
            out.write(new JSONObject().put("items", records).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(File file, int capacity) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Sized from the file's length. The loop reads until the buffer is full or the stream
            // ends, and only the bytes read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            JSONArray records = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8)).getJSONArray("items");
            // The fresh map has no delete listener. Records go straight into items, so if a file
            // lists more records than capacity, the earliest-listed ones are evicted and their
            // downloaded files deleted without any report.
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                CacheItem item = new CacheItem(record.getString("fileName"));
                item.downloaded = record.getBoolean("downloaded");
                item.state = CacheItem.ItemState.valueOf(record.getString("state"));
                item.size = record.getInt("size");
                map.items.put(record.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + file, e);
        }
    }
}
