/*
 * Formats a playback position as minutes and seconds for display.
 */
package com.lanrivel;

import java.util.Locale;

final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** m:ss, e.g. 0:00 or 12:05; negative values give 0:00. */
    static String format(int millis)
    {
        // Milliseconds are cut, not rounded, to whole seconds: 61500 gives 1:01, and 3723000 gives
        // 62:03, since minutes never roll into hours.
        int seconds = Math.max(millis, 0) / 1000;
        return(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }
}
