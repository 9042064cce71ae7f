/*
 * Writes a registered cache map back to its file on a worker thread, and runs in the foreground
 * while it does. The map is looked up in AudioCacheService by file name, so it must have been
 * registered first, for example by AudioCacheLoader. write and enterForeground are shared with
 * AudioCacheUpdater.
 */
package com.Lannevio.top.music;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME to that app-private cache file, then broadcasts SAVED,
 * or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Lannevio.top.music.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A cache worker is started with startForegroundService, so it goes into the foreground when
     * it starts: a small notification on the cache's "audio_cache" channel, which ends with the
     * service.
     */
    static void enterForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is called in onCreate, before any intent is handled. The id is different from the
        // updater's, so each worker has its own notification.
        enterForeground(this, R.id.audio_cache_saver_notification);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents instead of adding to them.
        try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            stream.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // The JSONException is wrapped so callers catch IOException only.
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Lannevio.top.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR and becomes SAVED only after write returns, so a missing map
        // or a failed write both report ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Lannevio.top.music.extra.FILENAME", filename);
        // Only the file name is sent back; unlike the loader, there is no MERGE_AND_DELETE.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
