/*
 * Keeps one process-wide Locale, chosen from languages stored in the "SBMSPP" preferences, and
 * builds contexts that use it. applyLocale has to run before wrapContext can change anything.
 * Until then, or when no language is stored, wrapContext returns the context it was given.
 */
package app.battery.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public abstract class LocaleHelper {

    /**
     * Null until setLocale runs. Because it is static, every caller in the process shares it.
     */
    private static Locale currentLocale;

    /**
     * Any failure while reading, including OutOfMemoryError, returns "", which callers treat as
     * unset.
     */
    public static String getPref(Context context, String prefKey) {
        try {
            SharedPreferences sharedpreferences = context.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            return sharedpreferences.getString(prefKey, "");
        } catch (OutOfMemoryError e) {
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isEmptyString(String s) {
        return s == null || s.equals("");
    }

    /**
     * The stored "sLanguage" is used when set; when it is unset, the locale is left unchanged.
     * "sBaseLng" is tried only if reading or applying sLanguage throws, and a failure there is
     * ignored.
     */
    public static void applyLocale(Context context) {
        try {
            if (!isEmptyString(getLanguage(context))) {
                setLocale(getLanguage(context));
            }
        } catch (Exception exception1) {
            try {
                setLocale(getBaseLanguage(context));
            } catch (Exception e) {
            }
        }
    }

    public static String getBaseLanguage(Context context) {
        return getPref(context, "sBaseLng");
    }

    public static String getLanguage(Context context) {
        return getPref(context, "sLanguage");
    }


    /**
     * "zh-rTW" is mapped to Traditional Chinese and "pt-br" to Brazilian Portuguese. Any other value
     * is used as the language code. A null value throws.
     */
    public static void setLocale(String language) {
        if (language.equals("zh-rTW")) {
            currentLocale = Locale.TRADITIONAL_CHINESE;
            return;
        } else if (language.equals("pt-br")) {
            currentLocale = new Locale("pt", "BR");
            return;
        } else {
            currentLocale = new Locale(language);
            return;
        }
    }

    public static Context wrapContext(Context context) {

        if (currentLocale == null)
            return context;

        // Callers must use the returned context to see the chosen locale.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(currentLocale);
        return context.createConfigurationContext(configuration);
    }
}
