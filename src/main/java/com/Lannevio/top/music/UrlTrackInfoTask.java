/*
 * Lets FileTrackInfoTask read tags from a URL string by supplying the MediaMetadataRetriever
 * source, passing the callback and failure action through.
 */
package com.Lannevio.top.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlTrackInfoTask extends FileTrackInfoTask<String> {

    public UrlTrackInfoTask(TrackInfoCallback callback, Runnable onFailed) {
        super(callback, onFailed);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The header-map overload lets the retriever open a network URL; the empty map sends no
        // extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
