/*
 * Holds the cache's items keyed by URL in an android.util.LruCache and gives each URL a file path
 * under the cache folder. Every setter goes through item, which adds a missing URL and may thereby
 * evict the least recently used item and delete its file. Status changes go to statusListener,
 * file deletions on eviction to deleteListener; save and load turn the map into one JSON line and
 * back.
 */
package com.solvetra.kaza.music;

import android.util.LruCache;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items keyed by URL, at most maxSize of them; past that the least recently used
 * item is dropped and its file deleted. Saved as one line of JSON, an object of items by URL.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deletePerformed);
    }

    /**
     * Size 1: any item added to it evicts the previous one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    /**
     * Read into a local before use, so clearing it from another thread between the check and the
     * call cannot throw.
     */
    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    private final LruCache<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // LruCache.get also counts as a use, so lookups such as getItem and isCached move a URL
        // away from eviction.
        items = new LruCache<String, CacheItem>(maxSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, CacheItem oldValue,
                                        CacheItem newValue) {
                // Also runs when a put replaces a key, as in mergeFrom; only an evicted entry
                // whose file still exists is deleted and reported.
                File cacheFile = new File(oldValue.cachePath);
                if (evicted && cacheFile.exists()) {
                    boolean deletePerformed = cacheFile.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, oldValue.cachePath, deletePerformed);
                    }
                }
            }
        };
    }

    /**
     * The item for the URL, added when the URL is new.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.cachePath = pathFor(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * A name-based UUID keeps the files of distinct URLs apart, e.g. ".../3f1c…_song.mp3".
     */
    private String pathFor(String fromUri) {
        // nameUUIDFromBytes turns the URL's bytes into a fixed name, and the part after the last
        // slash keeps the file's own name; for "song", with no slash, lastIndexOf gives -1 and the
        // whole string is kept.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes()) + "_" +
                      fromUri.substring(fromUri.lastIndexOf('/') + 1);
        return new File(getDirectory(), name).getPath();
    }

    public void setFlag(String fromUri, boolean flag) {
        item(fromUri).flag = flag;
    }

    public void setPriority(String fromUri, int priority) {
        item(fromUri).priority = priority;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // Setting the same status again does nothing, so listeners see only real changes.
        if (item.status != status) {
            item.status = status;
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    public void setPriorityState(String fromUri, int priority, CacheItem.Status state) {
        setPriority(fromUri, priority);
        setStatus(fromUri, state);
    }

    public void setTempPath(String fromUri, String tempPath) {
        item(fromUri).tempPath = tempPath;
    }

    /**
     * The path that FileDownloader writes beside the cache file before renaming it.
     */
    public String createTempPath(String fromUri) {
        return getCachePath(fromUri) + ".part";
    }

    public String getTempPath(String fromUri) {
        return getItem(fromUri).tempPath;
    }

    public String getCachePath(String fromUri) {
        // Unlike item, an unknown URL is not added, so looking up a path never evicts anything.
        CacheItem item = items.get(fromUri);
        return item != null ? item.cachePath : pathFor(fromUri);
    }

    /**
     * Android points java.io.tmpdir at the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unknown URLs get a fresh CacheItem that is not stored; changing it changes nothing in
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean containsItem(String fromUri) {
        return items.get(fromUri) != null;
    }

    public boolean isCached(String fromUri) {
        return getItem(fromUri).flag;
    }

    public void mergeFrom(AudioCacheMap other) {
        // snapshot copies the other map first, so it is not read while being changed; each put can
        // evict entries of this map past its size.
        for (Map.Entry<String, CacheItem> entry : other.items.snapshot().entrySet()) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    void save(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("cachePath", item.cachePath)
                                                     .put("tempPath", item.tempPath)
                                                     .put("flag", item.flag)
                                                     .put("priority", item.priority)
                                                     .put("status", item.status.name()));
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    /**
     * Throws JSONException, or IllegalArgumentException for an unknown status, on content that
     * it cannot read.
     */
    void load(InputStream in) throws IOException, JSONException {
        // An empty file gives a null line, which String.valueOf turns into "null", and that fails
        // as a JSON object with JSONException.
        JSONObject json = new JSONObject(String.valueOf(
            new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine()));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.cachePath = value.getString("cachePath");
            item.tempPath = value.getString("tempPath");
            item.flag = value.getBoolean("flag");
            item.priority = value.getInt("priority");
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            // Each put obeys the size limit, so a file with more items than maxSize keeps only the
            // last ones read.
            items.put(key, item);
        }
    }
}
