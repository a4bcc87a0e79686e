/*
 * Turns a millisecond count into a clock-style string.
 */
package com.ixlerel.dev9333.app1051329;

import java.util.Locale;

/**
 * Formats a player position or duration.
 */
public class TimeFormatter {

    /** Formats milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        // Truncates to whole seconds: 3725999 ms is 3725 s, which is 1 hour, 2 minutes and 5
        // seconds, giving 1:02:05. Under an hour the minutes are not padded, e.g. 65000 gives
        // 1:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
