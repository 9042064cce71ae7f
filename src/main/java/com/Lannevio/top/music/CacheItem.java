/*
 * Mutable record of one track's cache state, file name, path and progress, starting as NONE with
 * empty strings and zero progress; copy gives a separate record that can change without touching
 * the one it came from.
 */
package com.Lannevio.top.music;

/**
 * The cache record of one track address.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;
    boolean cached;
    String fileName = "";
    String path = "";
    int progress;

    /**
     * A new record that is not in any map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.cached = this.cached;
        item.fileName = this.fileName;
        item.path = this.path;
        item.progress = this.progress;
        return item;
    }
}
