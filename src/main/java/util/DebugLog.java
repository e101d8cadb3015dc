package util;

import android.util.Log;

/**
 * Writes to android.util.Log only while AppConfig is enabled.
 */
public abstract class DebugLog {

    public static void log(String tag, String message) {
        if (AppConfig.isEnabled())
            Log.d(tag, message);
    }
}
