package com.evdatro.kpopringtoneoffline;

import java.util.Locale;

/** Formats a track position for the player bar. */
public class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time shows as "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
