/*
 * Keeps a CacheItem for each track key, holding the track's path, file name, size, status and
 * downloaded flag. The items sit in a LinkedHashMap kept in access order, so each lookup or put of
 * a key moves it to the end. Adding a key past maxItems drops the first entry, and deletes that
 * entry's file when it was flagged and has a path. Status changes go to the status listener, and
 * deletions to the delete listener. The map is read from and saved as a JSON array in the app's
 * files directory, and lookups and changes of the map in instance methods hold the instance's
 * lock.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: what is known of each track, kept under the track's URL.
 * It holds at most maxItems tracks; the one used longest ago goes first, with its file.
 */
public class AudioCacheMap
{
    /**
     * The cache file that all audio screens share.
     */
    static final String SHARED_FILE_NAME = "audio_cache.dat";

    /**
     * With maxItems 0, a key that itemFor adds is the only entry and is evicted at once, so values
     * set on it are not kept.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    interface DeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Both listeners are volatile because they are set and read on different threads; callers copy
     * them to a local before testing for null.
     */
    volatile AudioCacheApi.CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int maxItems;
    /**
     * The third argument true makes the iteration order the access order. A get or put of an
     * existing key moves it to the end, so the iterator's first entry is the one used longest ago.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    private synchronized CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Suppose maxItems is 3 and the keys are A, B, C. Getting A gives the order B, C, A.
            // Adding D then gives B, C, A, D, so B is removed.
            if (items.size() > maxItems) {
                removeEldest();
            }
        }
        return item;
    }

    /**
     * Called only from itemFor, with the lock held, right after a put, so the map is never empty
     * here. File.delete reports false when the file could not be removed, and the listener is
     * given that result.
     */
    private void removeEldest() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        Map.Entry<String, CacheItem> entry = eldest.next();
        eldest.remove();
        String path = entry.getValue().path;
        if (entry.getValue().flagged && path != null) {
            boolean success = new File(path).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(entry.getKey(), path, success);
            }
        }
    }

    void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    /**
     * The size is stored before the status, so a status listener that reads the item sees the new
     * size.
     */
    void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        itemFor(key).status = status;
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * An unknown key gives the value of CacheItem.empty() and adds no entry, unlike the setters,
     * which go through itemFor.
     */
    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setFlag(String key, boolean downloaded) {
        itemFor(key).flagged = downloaded;
    }

    synchronized boolean isCached(String key) {
        return getItem(key).flagged;
    }

    /**
     * The key is a track URL, or the name of a file in the cache directory.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.path != null) {
            return item.path;
        }
        // The key "song.mp3" gives that name inside getDirectory(). A null or empty key gives "",
        // and so does any key containing a slash, such as any URL.
        return (key != null && key.length() > 0 && key.indexOf('/') < 0 ? new File(getDirectory(), key).getPath() : "");
    }

    void setPath(String key, String path) {
        CacheItem item = itemFor(key);
        item.path = path;
        // The file name is the last part of the path; for example, ".../audio/x_song.mp3" gives
        // "x_song.mp3".
        item.fileName = new File(path).getName();
    }

    /**
     * A new path in the cache directory for the URL; the URL's hash keeps tracks with the same
     * file name apart.
     */
    String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name : "track")).getPath();
    }

    String getDirectory() {
        // The directory is under external storage and is named after this class's package; it is
        // not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    synchronized String getFileName(String key) {
        String fileName = getItem(key).fileName;
        return (fileName != null ? fileName : "");
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Takes the tracks of the other cache that this one lacks, and its downloaded files where
     * this one has none.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // The other map is locked too, so its entries cannot change while they are being copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // The other map's CacheItem objects are put as they are, so both maps then share
                // them. An existing entry is replaced only when this map's entry is not flagged
                // and the other one is.
                if (mine == null || (!mine.flagged && entry.getValue().flagged)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads a cache written by save.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and it does not return 0 for this
            // non-empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
        try {
            // The entries are put straight into the map and are not trimmed to the default size
            // here; their file order becomes their access order.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // JSONObject.put with a null value removes the name, so a null file name or path
                // that save wrote comes back as a missing name, which the null fallback turns into
                // null again.
                item.fileName = json.optString("fileName", null);
                item.path = json.optString("path", null);
                item.size = json.optInt("size");
                // Status is required. A missing status, or a name not in the enum, throws an
                // exception that becomes an IOException, so one bad entry fails the whole read.
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.flagged = json.optBoolean("flagged");
                map.items.put(json.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the cache to the file in the app's files directory, under a temporary name first so
     * that an interrupted save leaves the last complete file in place.
     */
    void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock, and the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                            .put("path", item.path).put("size", item.size).put("status", item.status.name())
                            .put("flagged", item.flagged));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file is deleted and the previous file is left as it
        // was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
} // class AudioCacheMap
