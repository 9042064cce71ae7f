/*
 * Lists the cache operations a bound client can call. Lookups take a key, downloads and deletes
 * take a URL, and the setters change a record's cached flag, its progress and its status.
 */
package com.Lannevio.top.music;

import android.app.PendingIntent;

/**
 * What the audio cache offers its bound clients.
 */
public interface AudioCacheApi {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    boolean download(String url);

    boolean downloadWithOptions(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean delete(String url);

    void setCached(String key, boolean cached);

    void updateProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);
}
