/*
 * Base for tag-reading tasks whose subclasses only say how to point the retriever at their source.
 * The background step sets the source, reads the tags and always releases the retriever; any
 * IOException or runtime error sets failed, which onPostExecute on the main thread uses to choose
 * between onFailed and the callback.
 */
package com.Lannevio.top.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track file's tags with MediaMetadataRetriever; a file that cannot be read reports to
 * onFailed instead of the callback.
 */
public abstract class FileTrackInfoTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;
    private final Runnable onFailed;
    /**
     * Set on the worker and read in onPostExecute; AsyncTask runs the first before the second.
     */
    private boolean failed;

    protected FileTrackInfoTask(TrackInfoCallback callback, Runnable onFailed) {
        this.callback = callback;
        this.onFailed = onFailed;
    }

    protected abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            this.failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The artist, album and year tags, the year from the date tag when there is no year tag;
     * null when the file has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date tag such as "20120305T000000" gives "2012"; a date shorter than four
            // characters is kept whole.
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : date;
        }
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (this.failed) {
            this.onFailed.run();
        } else {
            // A readable file with no tags reaches the callback with null, not onFailed.
            this.callback.onTrackInfo(trackInfo);
        }
    }
}
