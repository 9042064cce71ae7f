/*
 * Describes a track and carries it between components as a Parcelable. equals compares uri, title,
 * description and type, while matches compares only the addresses after normalizing them and
 * ignoring case. hashCode uses only the uri, which agrees with equals. Artist, album and year are
 * filled in after construction. They travel in the parcel but play no part in equality.
 */
package com.Lannevio.top.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file under the playlist's folder, a file at a URL, or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The names used in the track type arrays: "asset", "url" and "live_stream".
         */
        public static TrackType fromName(String name) {
            // Trims and upper-cases the name with Locale.US, so " Live_Stream " becomes
            // LIVE_STREAM whatever the device locale is. An unknown name makes valueOf throw
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * empty() hands out this one shared instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    public boolean isUrl() {
        // Both URL and LIVE_STREAM count, because this is true for anything that is not an asset.
        return this.type != TrackType.ASSET;
    }

    /**
     * Only a file at a URL can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return this.type == TrackType.URL;
    }

    /**
     * The uri without surrounding blanks or a trailing slash, for comparing addresses.
     */
    public static String normalize(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both are the same track, or both have addresses that only differ in case or a
     * trailing slash.
     */
    public static boolean matches(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls match; a single null never does.
            return a == b;
        }
        return a.equals(b) || (a.uri != null && b.uri != null && normalize(a.uri).equalsIgnoreCase(normalize(b.uri)));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.areEqual(this.uri, item.uri) && ObjectUtils.areEqual(this.title, item.title)
                && ObjectUtils.areEqual(this.description, item.description) && this.type == item.type;
    }

    @Override
    public int hashCode() {
        // Equal items always share a uri, so they share a hash. Items that differ only in title
        // collide, which is allowed.
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The fields are written in the order createFromParcel reads them. Changing one order
        // without the other mixes the fields up.
        parcel.writeString(this.uri);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
        parcel.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            // ASSET is only a placeholder; the parcelled type replaces it below.
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), TrackType.ASSET);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.type = TrackType.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
