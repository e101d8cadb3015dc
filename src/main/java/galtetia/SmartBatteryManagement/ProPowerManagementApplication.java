/*
 * Application class that installs MultiDex and, below Android 13, applies the language saved in
 * the "SBMSPP" preferences to the application resources as the process starts. attachBaseContext
 * applies "sLanguage" when it is non-empty; if that throws, it retries with "sBaseLng" and ignores
 * a second failure. Preference reads go through getStringPref, which turns any exception or
 * OutOfMemoryError into "". onCreate calls AppConfig.setEnabled(false) after the superclass setup.
 */
package galtetia.SmartBatteryManagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import util.AppConfig;

import java.util.Locale;

public class ProPowerManagementApplication extends MultiDexApplication {
    private boolean initialized = false;

    private boolean isNullOrEmpty(String str) {
        return str == null || str.equals("");
    }

    /**
     * Builds a Locale from the stored code and writes it into the application's resource
     * configuration. A null code makes the first toLowerCase throw before anything changes, and
     * every exception is passed on to attachBaseContext.
     */
    private void applyLocale(String localeCode) {
        try {
            new Locale(localeCode.toLowerCase());
            Locale locale;
            // "zh-rTW" is in resource-qualifier form and would not make a valid Locale. It is
            // mapped to Traditional Chinese, "pt-br" to Brazilian Portuguese, and every other code
            // is lowercased and used as the language.
            if (localeCode.equals("zh-rTW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else if (localeCode.equals("pt-br")) {
                locale = new Locale("pt", "BR");
            } else {
                locale = new Locale(localeCode.toLowerCase());
            }

            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            int sdkVersion = Build.VERSION.SDK_INT;
            // setLocale changes the configuration object, and updateConfiguration applies it
            // together with the current display metrics.
            config.setLocale(locale);
            if (sdkVersion >= Build.VERSION_CODES.N) {
                resources.updateConfiguration(config, displayMetrics);
            } else {
                resources.updateConfiguration(config, displayMetrics);
            }
        } catch (Exception e) {
            // Passed on, so attachBaseContext falls back to the base language
            throw e;
        }
    }

    /**
     * A missing key and every failure all yield "", so callers test for emptiness rather than
     * null.
     */
    public String getStringPref(String key) {
        try {
            SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            return prefs.getString(key, "");
        } catch (OutOfMemoryError e) {
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This must come first, because MultiDex.install and getSharedPreferences both need the
        // base context to be attached.
        super.attachBaseContext(base);
        try {
            MultiDex.install(this);
        } catch (Exception e) {
            // A MultiDex install failure aborts startup by wrapping a StartupException in an
            // unchecked exception.
            throw new RuntimeException(new StartupException("MultiDex.install() 오류 발생"));
        }
        // From Android 13 nothing is applied here; ProPluginNotiActivity wraps its own context
        // through LocaleHelper instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            try {
                if (!isNullOrEmpty(getSavedLanguage())) {
                    applyLocale(getSavedLanguage());
                }
            } catch (Exception e) {
                try {
                    // Fallback used only when applying the saved language threw.
                    applyLocale(getBaseLanguage());
                } catch (Exception e2) {
                    // Ignore
                }
            }
        }
    }

    public String getBaseLanguage() {
        return getStringPref("sBaseLng");
    }

    public String getSavedLanguage() {
        return getStringPref("sLanguage");
    }

    class StartupException extends Exception {
        public StartupException(String message) {
            super(message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.setEnabled(false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
