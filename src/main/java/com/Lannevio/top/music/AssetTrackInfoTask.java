/*
 * Reads the tags of a track stored in the app's assets by pointing MediaMetadataRetriever at the
 * asset's part of its file. The reading and the callbacks belong to FileTrackInfoTask.
 */
package com.Lannevio.top.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags.
 */
public class AssetTrackInfoTask extends FileTrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoCallback callback, Runnable onFailed) {
        super(callback, onFailed);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
        // Try-with-resources closes the descriptor once the data source is set, so this task owns
        // the descriptor it is given. The offset and the length are needed because an asset can
        // share a file with other assets.
        try (AssetFileDescriptor asset = descriptor) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
    }
}
