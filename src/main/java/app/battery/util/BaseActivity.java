/*
 * Activity base that keeps the app's settings in the private "SBMSPP" preferences. Screens use the
 * instance helpers, while services and receivers use the static putString and logEvent with any
 * Context. logEvent stores a raised alarm together with nIsAlarm true, and
 * ProMainActivity.stopMusic resets those same keys. Each write here goes through commit.
 */
package app.battery.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.charge.SettingSaveTask;

/**
 * The app's screens share these settings helpers; every setting lives in "SBMSPP".
 */
public class BaseActivity extends Activity {

    public BaseActivity() {
    }

    /**
     * Writes one setting at once, with the type its readers use (see SettingSaveTask).
     */
    public static void putString(Context context, String key, String value) {
        // SettingSaveTask picks the stored type from the key, not from the value string:
        // SettingsAndLocaleTest expects "nIsAlarm" with "1" as boolean true and "t30" with "1" as
        // int 1.
        new SettingSaveTask(context, key).saveSetting(value);
    }

    /**
     * True while any low-battery alert is on.
     */
    public static boolean getAlertsEnabled(SharedPreferences prefs) {
        // Any one of the four boolean flags being set, or lowsel above 0, gives true. With none of
        // these keys stored, the defaults false and 0 give false.
        return prefs.getBoolean("nTFirst", false) || prefs.getBoolean("nTLow", false)
                || prefs.getBoolean("nTVeryLow", false) || prefs.getBoolean("nVeryVeryLow", false)
                || prefs.getInt("lowsel", 0) > 0;
    }

    /**
     * Stores the raised alarm, which the alert screens read and clearAlarmPrefs resets.
     */
    public static void logEvent(Context context, String name, int level, String value1, String value2,
                                String value3, boolean isFastCharging) {
        // All seven alarm keys go into one editor and one commit, so a reader sees either the
        // whole alarm or none of it.
        context.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).edit()
                .putString("action", name)
                .putInt("ratio", level)
                .putString("sType", value1)
                .putString("Temperature", value2)
                .putString("TemperatureMsg", value3)
                .putBoolean("isFastCharging", isFastCharging)
                .putBoolean("nIsAlarm", true)
                .commit();
    }

    public void putBooleanPreference(String key, boolean value) {
        getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public void putIntPreference(String key, int value) {
        getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public void storeLanguageCode(String code) {
        getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).edit().putString("sLanguage", code).commit();
    }

    public String getLanguageCode() {
        // Reads through LocaleHelper rather than reading sLanguage here, so any rule LocaleHelper
        // applies to the stored code takes effect.
        return LocaleHelper.getLanguage(this);
    }

    /**
     * Sets sBaseLng and sLanguage to the same code. storeLanguageCode changes only sLanguage, so
     * sBaseLng keeps the code given here.
     */
    public void initLanguageCode(String code) {
        getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).edit()
                .putString("sBaseLng", code)
                .putString("sLanguage", code)
                .commit();
    }
}
