/*
 * Robolectric tests of BaseActivity's settings writes and of LocaleHelper, each read straight back
 * from the "SBMSPP" preferences. The locale test stores a language code, applies it, and checks
 * the first locale of a wrapped context.
 */
package app.battery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndLocaleTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", 0);

    @Test
    public void putStringStoresEachKeyWithItsReadersType() {
        // The key, not the value, sets the stored type: nIsAlarm is stored as a boolean, t30 as an
        // int, and logStartDt and action as strings.
        BaseActivity.putString(ctx, "nIsAlarm", "1");
        BaseActivity.putString(ctx, "t30", "1");
        BaseActivity.putString(ctx, "logStartDt", "2026-12-16 10:00:00");
        BaseActivity.putString(ctx, "action", "TRICKLE_FULL");
        // mo is set to true first so that the next call, init_music_off with an empty value, is
        // seen to switch it to false.
        prefs.edit().putBoolean("mo", true).commit();
        BaseActivity.putString(ctx, "init_music_off", "");

        assertTrue(prefs.getBoolean("nIsAlarm", false));
        assertEquals(1, prefs.getInt("t30", 0));
        assertEquals("2026-12-16 10:00:00", prefs.getString("logStartDt", ""));
        assertEquals("TRICKLE_FULL", prefs.getString("action", ""));
        assertFalse(prefs.getBoolean("mo", true));

        // "0" for a boolean key is stored as false.
        BaseActivity.putString(ctx, "nIsAlarm", "0");
        assertFalse(prefs.getBoolean("nIsAlarm", true));
    }

    @Test
    public void logEventCommitsTheAlarmState() {
        // The arguments map in order: name to action, level to ratio, value1 to sType, value2 to
        // Temperature and value3 to TemperatureMsg, with nIsAlarm set to true as well.
        BaseActivity.logEvent(ctx, "CautionTemperature", 64, "low", "45", "too hot", true);

        assertEquals("CautionTemperature", prefs.getString("action", ""));
        assertEquals(64, prefs.getInt("ratio", 0));
        assertEquals("low", prefs.getString("sType", ""));
        assertEquals("45", prefs.getString("Temperature", ""));
        assertEquals("too hot", prefs.getString("TemperatureMsg", ""));
        assertTrue(prefs.getBoolean("isFastCharging", false));
        assertTrue(prefs.getBoolean("nIsAlarm", false));
    }

    @Test
    public void storedLanguageIsAppliedToWrappedContexts() {
        prefs.edit().putString("sLanguage", "fr").commit();
        // applyLocale comes before wrapContext, and the wrapped context's first locale then
        // carries the stored language.
        LocaleHelper.applyLocale(ctx);
        Context wrapped = LocaleHelper.wrapContext(ctx);
        assertEquals("fr", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // A code such as "pt-br" becomes language "pt" with region "BR".
        prefs.edit().putString("sLanguage", "pt-br").commit();
        LocaleHelper.applyLocale(ctx);
        assertEquals(new Locale("pt", "BR"), LocaleHelper.wrapContext(ctx).getResources().getConfiguration().getLocales().get(0));
    }
}
