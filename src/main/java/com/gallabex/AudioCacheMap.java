/*
 * Holds the audio cache's state for each URI: status, progress, saved flag and the file name
 * inside the audio_cache folder of the app's external files directory. Setters create a record on
 * first touch through itemFor, while getters never add one. Changes run under the map's own lock,
 * and the listeners are called only after that lock is released. The loader, saver and updater
 * jobs move the map to and from a file through toJson and fromJson, and mergeFrom folds one map
 * into another.
 */
package com.gallabex;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, one CacheItem per URI. Files live in one cache directory; a record
 * names its file there. The map is read and written as a JSON object keyed by URI. All methods
 * may be called from any thread; listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes the file a record no longer uses.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen on the thread that changes a status;
     * callers read it once into a local before testing it and calling it.
     */
    volatile PlaylistLoader.StatusListener statusListener;
    volatile DeleteResultListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the map's lock, since LinkedHashMap is not thread-safe; every caller here
     * does.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Adds the record when absent. Listeners hear of the change only when the status differs.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Compared inside the lock, so two threads setting the same status cannot both report
            // a change.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called with this map's lock already released.
        PlaylistLoader.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // An untracked key reads as NONE without a record being added.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).saved = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * A copy of the record, or an empty record for an untracked key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The cache directory on the app's shared storage; empty while that storage is unavailable.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        // getAppContext may give null, and getExternalFilesDir gives null while shared storage is
        // unavailable; either case yields an empty directory.
        File base = context != null ? context.getExternalFilesDir(null) : null;
        return base != null ? new File(base, "audio_cache").getPath() : "";
    }

    /**
     * The full path of the key's file; empty when the key has no file name or there is no cache
     * directory.
     */
    public String getPath(String key) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(key);
            fileName = item != null ? item.fileName : "";
        }
        String directory = getDirectory();
        if (fileName.length() == 0 || directory.length() == 0) {
            return "";
        }
        return new File(directory, fileName).getPath();
    }

    /**
     * A name taken from the URI's last path segment that no record uses and no file in the
     * directory has, numbered before the extension when needed.
     */
    public String createFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // An empty name or one starting with a dot gets the "audio" prefix, e.g. ".mp3" becomes
        // "audio.mp3", so the stem before the last dot is never empty.
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        String candidate = name;
        // Names are only checked, not reserved: until setFileName records a name, another call can
        // return the same one.
        for (int n = 1; isFileNameTaken(directory, candidate); n++) {
            candidate = stem + "-" + n + extension;
        }
        return candidate;
    }

    private synchronized boolean isFileNameTaken(String directory, String fileName) {
        // Every record counts, the key's own included, so asking again for a key that already
        // holds "x.mp3" gives "x-1.mp3".
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return directory.length() > 0 && new File(directory, fileName).exists();
    }

    /**
     * Gives the key a new file. A saved file under another name is deleted and the record is no
     * longer saved; the delete listener hears the outcome.
     */
    public void setFileName(String key, String fileName) {
        String oldPath = null;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Only a saved file under a different, non-empty name counts as replaced. An unsaved
            // record's old file stays on disk, and keeping the same name keeps the saved flag.
            if (item.saved && item.fileName.length() > 0 && !item.fileName.equals(fileName)) {
                // Taken before the name changes below, so this is the old file's path; getPath
                // takes this same lock again, which Java's reentrant monitors allow.
                oldPath = getPath(key);
                item.saved = false;
            }
            item.fileName = fileName;
        }
        deleteReplaced(key, oldPath);
    }

    private void deleteReplaced(String key, String path) {
        // An empty path (no cache directory) or a file already gone deletes nothing and tells no
        // listener.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, path, deleted);
            }
        }
    }

    /**
     * Takes in the other map's records: its status and position win, and so do its file and
     * saved flag when it names a file. A file of this map that is replaced is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken. The two locks are therefore never held together, so two maps merging into
        // each other cannot deadlock.
        synchronized (other) {
            incoming = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
            CacheItem from = entry.getValue();
            synchronized (this) {
                // Set directly rather than through setStatus, so the status listener hears nothing
                // of merged records.
                CacheItem item = itemFor(entry.getKey());
                item.status = from.status;
                item.progress = from.progress;
            }
            // An incoming record without a file name leaves this map's file and saved flag as they
            // were.
            if (from.fileName.length() > 0) {
                setFileName(entry.getKey(), from.fileName);
                // Must follow setFileName, because replacing a saved file clears saved before the
                // incoming flag is written. In the other order, an incoming saved record with a
                // new name would end up unsaved.
                setDownloaded(entry.getKey(), from.saved);
            }
        }
    }

    /**
     * The lock is held for the whole walk, so the text is a consistent snapshot; a record looks
     * like {"status":"DOWNLOADED","fileName":"a.mp3","saved":true,"progress":100}.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("fileName", item.fileName)
                    .put("saved", item.saved)
                    .put("progress", item.progress));
        }
        return json.toString();
    }

    /**
     * Throws IllegalArgumentException for an unknown status name.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        // The new map is not yet shared, so its records are filled without the lock, and it has no
        // delete listener.
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // A missing status, saved flag or progress falls back to NONE, false and 0, and a
            // missing fileName falls back to empty.
            item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
            item.fileName = entry.optString("fileName", "");
            item.saved = entry.optBoolean("saved");
            item.progress = entry.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
