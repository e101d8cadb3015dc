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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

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
        services.clearStartedServices();

        tap(language, R.string.layout_lang_de);

        assertEquals(6, prefs.getInt("sLangRdo", 0));
        assertEquals("de", prefs.getString("sLanguage", ""));
        assertEquals("de", language.getResources().getConfiguration().getLocales().get(0).getLanguage());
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
        assertTrue(((RadioButton) choices.getChildAt(3)).isChecked());
        assertEquals(reopened.getString(R.string.layout_lang_ko), text(openSettings(), R.id.txtView2));
    }
}
