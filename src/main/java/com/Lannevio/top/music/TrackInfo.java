/*
 * An immutable holder for three tag strings; the year is kept as text as read, not parsed.
 */
package com.Lannevio.top.music;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
