/*
 * Receives a cache key and its new state; the AudioCacheMap tests show it is told only when the
 * state changes.
 */
package com.Lannevio.top.music;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
