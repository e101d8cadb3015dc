package util;

/**
 * Switches the app's debug logging on and off.
 */
public abstract class AppConfig {

    private static boolean enabled;

    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
