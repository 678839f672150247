package com.mivorio.dev127586.app330167;

/**
 * The playing time of the transport bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05", 3723000 "1:02:03". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
