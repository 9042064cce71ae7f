/*
 * Formats a playback time in milliseconds as a clock string.
 */
package com.Lannevio.top.music;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values read as 0:00.
     */
    public static String format(int millis) {
        // Integer division drops the sub-second part, e.g. 1999 gives 1 second.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // E.g. 3725000 ms is 3725 s, giving "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        // E.g. 65000 ms gives "1:05"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
