/*
 * Fetches a stream's status page on a worker thread, strips markup and parses the rest into a
 * LoadResult. Errors do not throw: the background step records the stream address and a code, and
 * onPostExecute on the main thread reports them through onSource before it always calls onLoaded,
 * with the shared empty result when the page failed.
 */
package com.Lannevio.top.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's station for its status page, "&lt;stream address&gt;/7.html", whose body
 * is one status line.
 */
public class LiveStreamInfoTask extends TrackInfoTask<String, LoadResult> {

    public interface Listener {
        /**
         * The station's figures, or LoadResult.empty() when there are none.
         */
        void onLoaded(LoadResult loadResult);

        /**
         * A bad status page: the stream address, with -1 when the page could not be read and -3
         * when it was not a status line.
         */
        void onSource(String source, int responseCode);
    }

    private final Listener listener;
    /**
     * Both stay unset on success; a non-null badSource is what marks a failed run.
     */
    private String badSource;
    private int badCode;

    public LiveStreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    static String statusPageUrl(String streamUrl) {
        // Only one trailing slash is dropped, so an address ending in "/" does not produce
        // "//7.html".
        String base = streamUrl.endsWith("/") ? streamUrl.substring(0, streamUrl.length() - 1) : streamUrl;
        return base + "/7.html";
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        String streamUrl = urls[0];
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(streamUrl)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A cancel ends the read early, and the bytes read so far are still decoded.
                for (int count; (count = stream.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            this.badSource = streamUrl;
            this.badCode = -1;
            return LoadResult.empty();
        }
        // The line may come inside html and body tags.
        LoadResult result = LoadResult.parse(body.replaceAll("<[^>]*>", ""));
        // Example: "<html><body>12,1,40,100,9,128,Title</body></html>" is parsed as
        // "12,1,40,100,9,128,Title"; anything that is not six numbers and a title gives null and
        // is reported as -3.
        if (result == null) {
            this.badSource = streamUrl;
            this.badCode = -3;
            return LoadResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult loadResult) {
        if (this.badSource != null) {
            this.listener.onSource(this.badSource, this.badCode);
        }
        this.listener.onLoaded(loadResult);
    }
}
