/*
 * Robolectric tests for the full-charge alarm screen, reached from settings through the
 * layout_full_charge row. They click its controls and compare the "SBMSPP" preferences and the
 * shadow vibrator against BatteryTables. Tests cover the nAlertMode radios, the stored value and
 * preview of each vibration pattern, stopping and restarting the preview across the activity
 * lifecycle, the nBatteryLevel bar with its buttons and the checkRealFul lock at 100, and the
 * repeat toggle.
 */
package galtetia.SmartBatteryManagement;

import static galtetia.SmartBatteryManagement.ProSettingActivityTest.next;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.openSettings;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.tap;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.tapBeside;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import app.charge.BatteryTables;

@RunWith(RobolectricTestRunner.class)
public class ProVibrateActivityTest {

    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);

    private ProVibrateActivity openAlarmMode() {
        ProSettingActivity settings = openSettings();
        tap(settings, R.string.layout_full_charge);
        return next(settings, ProVibrateActivity.class);
    }

    @Test
    public void soundVibrationOrBothIsStored() {
        ProVibrateActivity mode = openAlarmMode();

        mode.findViewById(R.id.radioBtn1).performClick();
        assertEquals(1, prefs.getInt("nAlertMode", 0));
        // Mode 1 shows relativeLayout6, and mode 0 hides it again.
        assertEquals(View.VISIBLE, mode.findViewById(R.id.relativeLayout6).getVisibility());
        mode.findViewById(R.id.radioButton4).performClick();
        assertEquals(2, prefs.getInt("nAlertMode", 0));
        mode.findViewById(R.id.radioButton3).performClick();
        // Reading with a default of 2 makes sure 0 was really stored and was not just missing.
        assertEquals(0, prefs.getInt("nAlertMode", 2));
        assertEquals(View.GONE, mode.findViewById(R.id.relativeLayout6).getVisibility());
    }

    @Test
    public void eachVibrationPatternIsStoredAndPreviewed() {
        // The screen opens in mode 1, so the pattern radios are in play.
        prefs.edit().putInt("nAlertMode", 1).commit();
        ProVibrateActivity mode = openAlarmMode();
        // The shadow records the last pattern or single duration the screen asked the vibrator
        // for.
        ShadowVibrator vibrator = shadowOf((Vibrator) mode.getSystemService(Context.VIBRATOR_SERVICE));

        int[] patterns = {R.id.radioButton2, R.id.radioButton5, R.id.radioButton7, R.id.radioButton};
        long[][] felt = {BatteryTables.MODE1_PATTERN, BatteryTables.mode2Pattern(), BatteryTables.mode4Pattern(), BatteryTables.MODE0_PATTERN};
        // Parallel arrays: radioButton2 must store 1 and preview MODE1_PATTERN, and so on; 3 is
        // missing because that choice vibrates for a single duration, checked below.
        int[] stored = {1, 2, 4, 0};
        for (int i = 0; i < patterns.length; i++) {
            mode.findViewById(patterns[i]).performClick();
            assertEquals(stored[i], prefs.getInt("nVibrateVal", -1));
            assertArrayEquals(felt[i], vibrator.getPattern());
        }
        mode.findViewById(R.id.radioButton6).performClick();
        assertEquals(3, prefs.getInt("nVibrateVal", -1));
        // Mode 3 is checked by its duration, MODE3_DURATION, not by a pattern.
        assertEquals(BatteryTables.MODE3_DURATION, vibrator.getMilliseconds());
    }

    @Test
    public void previewStopsWhileTheScreenIsAwayAndStartsAgainOnReturn() {
        prefs.edit().putInt("nAlertMode", 1).commit();
        ProSettingActivity settings = openSettings();
        tap(settings, R.string.layout_full_charge);
        ActivityController<ProVibrateActivity> controller =
                Robolectric.buildActivity(ProVibrateActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        ShadowVibrator vibrator = shadowOf((Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE));

        controller.get().findViewById(R.id.radioButton2).performClick();
        // Once the screen is paused and stopped, the preview must stop.
        controller.pause().stop();
        assertFalse(vibrator.isVibrating());
        controller.restart().resume();
        assertTrue(vibrator.isVibrating());
        // On restart and resume, the last chosen pattern, MODE1, must play again.
        assertArrayEquals(BatteryTables.MODE1_PATTERN, vibrator.getPattern());
    }

    @Test
    public void alarmLevelIsSetOnItsBarAndButtonsAndHeldAtFullWhileRealFullIsOn() {
        ProVibrateActivity mode = openAlarmMode();
        SeekBar bar = mode.findViewById(R.id.batteryLvlSeekBar);

        bar.setProgress(80);
        // Moving the bar stores the level at once, without a button press.
        assertEquals(80, prefs.getInt("nBatteryLevel", 0));
        tapBeside(mode, R.id.batteryLvlSeekBar, R.string.layout_less);
        // "less" lowers 80 to 79 and the label shows "79%".
        assertEquals(79, prefs.getInt("nBatteryLevel", 0));
        assertEquals("79%", text(mode, R.id.textView58));
        tapBeside(mode, R.id.batteryLvlSeekBar, R.string.layout_more);
        assertEquals(80, prefs.getInt("nBatteryLevel", 0));

        mode.findViewById(R.id.checkRealFul).performClick();
        assertTrue(prefs.getBoolean("nrelCharging", false));
        // Turning on checkRealFul sets nrelCharging and forces the level to 100.
        assertEquals(100, prefs.getInt("nBatteryLevel", 0));
        tapBeside(mode, R.id.batteryLvlSeekBar, R.string.layout_less);
        bar.setProgress(50);
        assertEquals(100, prefs.getInt("nBatteryLevel", 0));
        // While it is on, neither the "less" button nor moving the bar to 50 changes the stored
        // 100, and the bar springs back to 100.
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void repeatIsStored() {
        ProVibrateActivity mode = openAlarmMode();

        // Two clicks turn repeat on and then off; each read uses the opposite default, so only a
        // stored value passes.
        mode.findViewById(R.id.repeat_toggle).performClick();
        assertTrue(prefs.getBoolean("nIsRepeat", false));
        mode.findViewById(R.id.repeat_toggle).performClick();
        assertFalse(prefs.getBoolean("nIsRepeat", true));
    }
}
