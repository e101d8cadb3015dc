/*
 * Opens the battery-health caution screen from the settings screen and flips its switch twice,
 * checking the stored preference and the settings summary after each flip. Turning the switch off
 * must store 2 under nBatteryStatusCautionAlert and make the summary read "Off". Turning it back
 * on must store 0 and make the summary read "On".
 */
package galtetia.SmartBatteryManagement;

import static galtetia.SmartBatteryManagement.ProSettingActivityTest.checked;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.next;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.openSettings;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.tap;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProCautionActivityTest {

    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);

    @Test
    public void switchTurnsTheHealthAlertsOffAndOnAndTheSettingsSummaryFollows() {
        ProSettingActivity settings = openSettings();
        tap(settings, R.string.layout_battery_health);
        ProCautionActivity caution = next(settings, ProCautionActivity.class);
        // The switch must start checked, so the first click below turns the alerts off.
        assertTrue(checked(caution, R.id.cautionSwitch));

        caution.findViewById(R.id.cautionSwitch).performClick();
        // The read falls back to 0, so a result of 2 can only come from the switch writing it.
        assertEquals(2, prefs.getInt("nBatteryStatusCautionAlert", 0));
        tap(caution, R.string.layout_back);
        // The summary is read from the settings screen that the back button starts, not from the
        // one tapped at the start.
        settings = next(caution, ProSettingActivity.class);
        assertEquals("Off", text(settings, R.id.textView34));

        tap(settings, R.string.layout_battery_health);
        caution = next(settings, ProCautionActivity.class);
        caution.findViewById(R.id.cautionSwitch).performClick();
        // The fallback is 2 here, so reading 0 proves the second click wrote it rather than the
        // key being absent.
        assertEquals(0, prefs.getInt("nBatteryStatusCautionAlert", 2));
        tap(caution, R.string.layout_back);
        assertEquals("On", text(next(caution, ProSettingActivity.class), R.id.textView34));
    }
}
