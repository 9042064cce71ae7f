/*
 * Keeps one cache file's records in a map keyed by track address, and converts them to and from
 * the JSON stored in the file. Reads never create a record: a missing key gives CacheItem.empty().
 * Every setter goes through record(), so writing to an unknown key creates its record. setCached
 * may delete the track's file and tell deleteListener. setStatus tells statusListener, but only
 * when the state actually changes.
 */
package com.Lannevio.top.music;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, keyed by track address.
 */
public class AudioCacheMap {

    public interface EntryDeleteListener {
        void onEntryDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * A map that nothing is ever added to; services replace it before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, so get and containsKey with null would throw; the
     * getters below check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    EntryDeleteListener deleteListener;
    /**
     * Package-visible and null by default. The constructor never sets it, so status changes are
     * reported only after some code assigns it.
     */
    StatusListener statusListener;

    public AudioCacheMap(EntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Finds the record for key, or creates one with CacheItem's defaults and stores it.
     */
    private CacheItem record(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        // A null key or a missing record gives the shared empty item, never null.
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return key != null && this.items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The record's file path, or "" without one.
     */
    public String getPath(String key) {
        return getItem(key).path;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Marking a record not cached deletes its file when it is still there, and tells the delete
     * listener whether that worked.
     */
    public void setCached(String key, boolean cached) {
        // record() means that even marking an unknown key creates a record for it.
        CacheItem item = record(key);
        item.cached = cached;
        File file = new File(item.path);
        // A file is deleted only when the record is marked not cached, has a non-empty path, and
        // the file exists. For example, cached=false with path "" touches nothing on disk. The
        // listener is told even when the delete fails, with deleted set to false.
        if (!cached && item.path.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            if (this.deleteListener != null) {
                this.deleteListener.onEntryDeleted(key, item.path, deleted);
            }
        }
    }

    public void setPath(String key, String path) {
        CacheItem item = record(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    /**
     * Sets the state and tells the status listener when it changed.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = record(key);
        // Setting the same state twice, for example DOWNLOADED and then DOWNLOADED again, reports
        // only once.
        if (item.state != state) {
            item.state = state;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(key, state);
            }
        }
    }

    public String getCacheDirectory() {
        // The folder is the app's data folder on external storage, under cache/audio.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Lannevio.top.music/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache directory for an address: its hash, then its last path segment, so two
     * addresses with one file name get two files. "http://h/a/b.mp3" gives ".../&lt;hash&gt;_b.mp3".
     */
    public String generatePath(String key) {
        // Keeps only the last path segment and turns every character other than letters, digits,
        // '.', '_' and '-' into '_'. For example, ".../my song.mp3" becomes "my_song.mp3". A key
        // that ends in '/' gives an empty name, so the file is named "<hash>_".
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Copies every record of other into this map, replacing a record with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Each stored record is its copy(), not the other map's object. Keys that exist only
            // in this map are kept.
            this.items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by its enum name so that fromJson can read it back with valueOf.
            // Renaming a constant makes files written earlier unreadable.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
                    .put("fileName", item.fileName).put("path", item.path).put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // A loaded map has no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // getString, getBoolean and getInt throw JSONException when a field is missing, so one
            // incomplete record makes the whole file fail.
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.cached = record.getBoolean("cached");
            item.fileName = record.getString("fileName");
            item.path = record.getString("path");
            item.progress = record.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
