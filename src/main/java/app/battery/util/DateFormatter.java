package app.battery.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateFormatter {
    public static String formatNow(String s) {
        return formatTime(s, System.currentTimeMillis());
    }

    /**
     * The Korean locale keeps the output independent of the device language. The time zone is
     * still the device default.
     */
    public static String formatTime(String s, long l) {
        return (new SimpleDateFormat(s, Locale.KOREA)).format(Long.valueOf(l));
    }
}
