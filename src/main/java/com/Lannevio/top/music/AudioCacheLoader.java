/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads a cache file, parses
 * it into an AudioCacheMap and registers the map with AudioCacheService, then reports the result
 * as a broadcast whose action ends in that result. read is shared with AudioCacheUpdater, which
 * uses it for files that are not registered yet.
 */
package com.Lannevio.top.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app-private cache file FILENAME and registers its map under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the FILENAME and MERGE_AND_DELETE extras
 * it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Lannevio.top.music.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8. A JSONException is
     * rethrown as an IOException, so callers only have to handle one type. The
     * FileNotFoundException from openFileInput passes through unchanged, which is how callers tell
     * a missing file apart.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream stream = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Lannevio.top.music.extra.FILENAME");
        String result;
        try {
            // registerMap is reached only after read succeeds, so a failed load registers nothing.
            AudioCacheService.registerMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Lannevio.top.music.extra.FILENAME", filename);
        // MERGE_AND_DELETE defaults to false when the request has none, and it is passed back
        // unchanged for the receiver to act on.
        broadcast.putExtra("com.Lannevio.top.music.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Lannevio.top.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
