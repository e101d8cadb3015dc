/*
 * Tests the language screen, which is opened from settings. Picking a language must store the
 * choice, apply it to the screen's resources, restart ProAndQBatteryService and open the main
 * screen with a "localeChange" action. Other tests check that the stored choice is checked again
 * when the screen reopens, that Brazilian Portuguese keeps its country, and that the application
 * applies the stored language at start-up below API 33. Navigation helpers come from
 * ProSettingActivityTest, and the results are read from the shared preferences and from
 * Robolectric's record of started and stopped services.
 */
package galtetia.SmartBatteryManagement;

import static galtetia.SmartBatteryManagement.ProSettingActivityTest.next;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.openSettings;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.tap;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProLanguageActivityTest {

    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);
    private final ShadowApplication services = shadowOf(Device.app());

    private ProLanguageActivity openLanguage() {
        ProSettingActivity settings = openSettings();
        tap(settings, R.string.layout_language);
        return next(settings, ProLanguageActivity.class);
    }

    @Test
    public void pickingALanguageStoresAndAppliesItRestartsTheServiceAndOpensTheMainScreen() {
        ProLanguageActivity language = openLanguage();
        // Clears services started while the screens were opening, so that the next started service
        // seen below comes from the language change.
        services.clearStartedServices();

        tap(language, R.string.layout_lang_de);

        // The test expects the choice to be stored both as 6 under sLangRdo and as "de" under
        // sLanguage.
        assertEquals(6, prefs.getInt("sLangRdo", 0));
        assertEquals("de", prefs.getString("sLanguage", ""));
        assertEquals("de", language.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The service must be stopped and then started again; both checks read Robolectric's
        // recorded queues.
        assertEquals(ProAndQBatteryService.class.getName(), services.getNextStoppedService().getComponent().getClassName());
        assertEquals(ProAndQBatteryService.class.getName(), services.getNextStartedService().getComponent().getClassName());
        Intent main = shadowOf(language).getNextStartedActivity();
        assertEquals(ProMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("localeChange", main.getStringExtra("action"));
    }

    @Test
    public void theStoredChoiceIsCheckedWhenTheScreenReopens() {
        tap(openLanguage(), R.string.layout_lang_ko);

        ProLanguageActivity reopened = openLanguage();

        RadioGroup choices = reopened.findViewById(R.id.radioGroup1);
        // The Korean choice is the fourth button in radioGroup1. The settings summary must also
        // show its label after the screen reopens.
        assertTrue(((RadioButton) choices.getChildAt(3)).isChecked());
        assertEquals(reopened.getString(R.string.layout_lang_ko), text(openSettings(), R.id.txtView2));
    }

    @Test
    public void brazilianPortugueseIsAppliedWithItsCountry() {
        ProLanguageActivity language = openLanguage();

        tap(language, R.string.layout_lang_pt_br);

        assertEquals("pt-br", prefs.getString("sLanguage", ""));
        // The applied locale must carry the country as well as the language: Locale("pt","BR"),
        // not just "pt".
        assertEquals(new Locale("pt", "BR"), language.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void belowApi33TheAppAppliesTheStoredLanguageWhenItStarts() {
        prefs.edit().putString("sLanguage", "pt-br").commit();
        int sdk = Build.VERSION.SDK_INT;
        // Sets SDK_INT to 30 by reflection so that the code path for versions below 33 runs. The
        // finally block puts the real value back, because the field is static and shared by later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            ProPowerManagementApplication app = new ProPowerManagementApplication();
            // The application is built by hand, and its context is attached to the test app's base
            // context, so that start-up runs with the stored "pt-br".
            app.attachBaseContext(Device.app().getBaseContext());

            // A framework string stands for the app's own: Brazilian resources are now chosen.
            assertEquals("Cancelar", app.getResources().getString(android.R.string.cancel));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
