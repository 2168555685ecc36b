/*
 * Turns millisecond counts into minute:second text, using Locale.US so the digits never depend on
 * the device language.
 */
package com.mivorio.dev601399.app628826;

import java.util.Locale;

/**
 * Formats play positions and durations.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", for example 125000 gives "2:05".
     */
    public static String format(int millisecs) {
        // Integer division drops the spare milliseconds, and minutes never roll over into hours:
        // 3725999 gives "62:05".
        int seconds = millisecs / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
