/*
 * Intercepts MediaMetadataRetriever.setDataSource(String, Map) for http and https addresses. It
 * opens a connection with the caller's headers, reads up to 8192 bytes and registers their tags
 * under the uri through Host.addTags. It then hands over to the parent shadow, which serves those
 * tags as that source's metadata.
 */
package com.Lannevio.top.music;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The host's retriever for http addresses, as a device has one: it fetches the head of the file
 * and hands its Vorbis comments to Robolectric's retriever, as Host.readTags does for files
 * opened by descriptor. An address it can't read throws IllegalArgumentException. Registered for
 * every run in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class HostShadowRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers) {
        // Other schemes skip the fetch and go straight to the parent shadow.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                // headers must not be null, since forEach runs on it; each entry becomes a request
                // property.
                headers.forEach(connection::setRequestProperty);
                try (InputStream in = connection.getInputStream()) {
                    // readNBytes stops at 8192 bytes or at the end of the stream, so a short file
                    // yields a shorter array.
                    Host.addTags(uri, in.readNBytes(8192));
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to read " + uri, e);
            }
        }
        super.setDataSource(uri, headers);
    }
}
