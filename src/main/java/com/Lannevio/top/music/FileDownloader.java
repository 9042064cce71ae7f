/*
 * Runs HTTP downloads queued as action-less intents, one at a time on the IntentService worker,
 * and reports each stage as a local broadcast. Cancel intents bypass that queue: onStartCommand
 * records their address and time in a concurrent map, and the worker checks that map before the
 * transfer, after every buffer and once the stream ends. Data goes to a .part file beside the
 * target and is renamed onto the target only after the final cancel check passes.
 */
package com.Lannevio.top.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, reporting DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR; each broadcast carries the request's own extras. CANCEL
 * stops the downloads of its FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.Lannevio.top.music.extra.";
    private static final String BROADCAST_PREFIX = "com.Lannevio.top.music.FileDownloader.broadcast.";

    /**
     * Cancel time for each cancelled address.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled on the main thread so that it reaches the download running now.
        if (intent != null && "com.Lannevio.top.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the time it arrives, and it still goes on to the
            // queue through super.
            this.cancelled.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"), intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelled.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        // Example: a request stamped 1000 with a cancel at 1500 is stopped, while a new request
        // stamped 2000 for the same address runs. A request with no TIMESTAMP reads 0 and is
        // stopped by any cancel of its address.
        return cancelTime != null && request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Only action-less intents are downloads; queued CANCEL intents and any other action end
        // here.
        if (request.getAction() != null) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // A cancel that arrived while the request waited in the queue stops it before any
        // connection is made.
        if (isCancelled(request)) {
            report(request, "CANCELLED");
            return;
        }
        report(request, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                String mimeType = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                // The type is compared without parameters and in lower case, so "Audio/MPEG;
                // charset=x" matches an entry "audio/mpeg"; entries in the list must be lower case
                // to match.
                if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
                }
                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        // The check comes before the write, so the buffer read at a cancel is
                        // dropped; the cancel branch after the loop then deletes the .part file.
                        if (isCancelled(request)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // One PROGRESS broadcast per buffer read, built on a copy of the request
                        // so the byte counts do not reach the later broadcasts of this request.
                        report(new Intent(request).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Checked again after the connection closes, so a cancel that came after the last
            // buffer still removes the .part file instead of publishing it.
            if (isCancelled(request)) {
                part.delete();
                report(request, "CANCELLED");
            } else if (part.renameTo(target)) {
                report(request, "DOWNLOADED");
            } else {
                // A failed rename goes through the same ERROR path, which also deletes the .part
                // file.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            report(new Intent(request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        }
    }

    private void report(Intent request, String result) {
        // The action is the prefix plus the stage name, and every extra of the request is copied,
        // so receivers can tell requests apart by FROM_URI and TIMESTAMP.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
