/*
 * Tests whether a string is null or has zero length.
 */
package app.battery.util;

public abstract class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.equals("");
    }
}
