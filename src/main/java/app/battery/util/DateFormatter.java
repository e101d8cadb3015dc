/*
 * Formats the current time or a given epoch-millisecond value with the caller's pattern, always
 * using Korean locale symbols.
 */
package app.battery.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateFormatter {
    public static String formatNow(String pattern) {
        return formatTime(pattern, System.currentTimeMillis());
    }

    public static String formatTime(String pattern, long millis) {
        // A new formatter is built on every call, so no formatter state is shared between callers.
        return (new SimpleDateFormat(pattern, Locale.KOREA)).format(Long.valueOf(millis));
    }
}
