/*
 * Value holder for a station's listener counts, status, bitrate and song title, filled only by
 * parse from one status line. A single shared empty instance with zero figures and an empty title
 * stands for no data, so its public fields must be left unchanged.
 */
package com.Lannevio.top.music;

/**
 * A live stream station's figures, from its status page.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one result without figures; callers compare with it by ==.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Reads a status line: current listeners, status, peak listeners, max listeners, unique
     * listeners, bitrate and song title, comma-separated (the title may hold commas). Returns null
     * for any other line.
     */
    static LoadResult parse(String line) {
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,A, B" gives the title
        // "A, B", while six fields or fewer give null.
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
