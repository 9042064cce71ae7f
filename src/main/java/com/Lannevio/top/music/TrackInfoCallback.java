/*
 * One-method listener through which a tag lookup delivers its result.
 */
package com.Lannevio.top.music;

public interface TrackInfoCallback {
    /**
     * Called on the main thread with the file's tags, or null for a file without tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
