package com.Lannevio.top.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;
    private final Runnable onFailed;
    private boolean failed;

    public UrlTrackInfoTask(TrackInfoCallback callback, Runnable onFailed) {
        this.callback = callback;
        this.onFailed = onFailed;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            this.failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (this.failed) {
            this.onFailed.run();
        } else {
            this.callback.onTrackInfo(trackInfo);
        }
    }
}
