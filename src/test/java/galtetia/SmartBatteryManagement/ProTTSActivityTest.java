/*
 * Robolectric tests for the low-battery alert screen, reached by opening settings and tapping the
 * layout_low_battery row, using the click, text and navigation helpers of ProSettingActivityTest.
 * Each test clicks a control and then reads the "SBMSPP" preferences and view visibility to see
 * what was stored and shown. Tests cover the four tier switches and the level keys each re-arms,
 * the custom level and its 1 to 50 bounds, the ringtone picker, and the On summary settings shows
 * on return.
 */
package galtetia.SmartBatteryManagement;

import static galtetia.SmartBatteryManagement.ProSettingActivityTest.mediaStore;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.next;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.openSettings;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.picked;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.tap;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.tapBeside;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ProTTSActivityTest {

    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);

    private ProTTSActivity openLowBatteryAlerts() {
        // Settings is opened fresh, and the activity it starts after the tap is returned as the
        // alert screen.
        ProSettingActivity settings = openSettings();
        tap(settings, R.string.layout_low_battery);
        return next(settings, ProTTSActivity.class);
    }

    @Before
    public void tasksRunAtOnce() {
        // Every AsyncTask then runs on the calling thread at once, so its stored values are in
        // place before the next assertion reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void tierSwitchesStoreTheirAlertAndReArmTheirLevels() {
        ProTTSActivity alerts = openLowBatteryAlerts();
        SharedPreferences.Editor fired = prefs.edit();
        // All eight level keys are set to 1 first, so the test can see each switch put its own
        // pair back to 0.
        for (String level : new String[] {"t30", "t25", "t20", "t15", "t10", "t7", "t5", "t2"}) {
            fired.putInt(level, 1);
        }
        fired.commit();

        int[] switches = {R.id.checkBox4, R.id.checkBox3, R.id.checkBox5, R.id.checkBox6};
        String[] keys = {"nTFirst", "nTLow", "nTVeryLow", "nVeryVeryLow"};
        // The three arrays run in parallel: switch i stores keys[i] and resets levels[i]; for
        // example checkBox4 sets nTFirst and clears t30 and t25.
        String[][] levels = {{"t30", "t25"}, {"t20", "t15"}, {"t10", "t7"}, {"t5", "t2"}};
        for (int i = 0; i < switches.length; i++) {
            alerts.findViewById(switches[i]).performClick();
            assertTrue(keys[i], prefs.getBoolean(keys[i], false));
            // The read defaults to 1, so only a stored 0 passes.
            assertEquals(levels[i][0], 0, prefs.getInt(levels[i][0], 1));
            assertEquals(levels[i][1], 0, prefs.getInt(levels[i][1], 1));
        }
    }

    @Test
    public void customLevelIsSetOnItsBarAndButtonsBetweenOneAndFifty() {
        ProTTSActivity alerts = openLowBatteryAlerts();

        // Choosing rbcust stores lowsel 1, shows gageLayout and hides the basic tier list in
        // linLayout0.
        alerts.findViewById(R.id.rbcust).performClick();
        assertEquals(1, prefs.getInt("lowsel", 0));
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.gageLayout).getVisibility());
        assertEquals(View.GONE, alerts.findViewById(R.id.linLayout0).getVisibility());

        // One press of the "more" button next to seekBar2 is expected to store 6 and update the
        // label to "Alert at 6%".
        tapBeside(alerts, R.id.seekBar2, R.string.layout_more);
        assertEquals(6, prefs.getInt("nClvl", 0));
        assertEquals("Alert at 6%", text(alerts, R.id.textView4));
        SeekBar bar = alerts.findViewById(R.id.seekBar2);
        bar.setProgress(50);
        // With the bar at 50, "more" must leave nClvl at 50, the upper bound.
        tapBeside(alerts, R.id.seekBar2, R.string.layout_more);
        assertEquals(50, prefs.getInt("nClvl", 0));
        bar.setProgress(1);
        // With the bar at 1, "less" must leave nClvl at 1, the lower bound.
        tapBeside(alerts, R.id.seekBar2, R.string.layout_less);
        assertEquals(1, prefs.getInt("nClvl", 0));

        alerts.findViewById(R.id.rbbas).performClick();
        assertEquals(0, prefs.getInt("lowsel", 1));
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.linLayout0).getVisibility());
    }

    @Test
    public void ringtoneModePicksAndStoresItsOwnTone() {
        mediaStore();
        // lbru and ringToneUri start at tones 5 and 8, so the test can check that picking changes
        // lbru and leaves ringToneUri alone.
        prefs.edit().putString("lbru", "content://media/internal/audio/media/5")
                .putString("ringToneUri", "content://media/internal/audio/media/8").commit();
        ProTTSActivity alerts = openLowBatteryAlerts();

        alerts.findViewById(R.id.rbringtone).performClick();
        assertEquals(1, prefs.getInt("lowbMode", 0));
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.nsLayout2).getVisibility());
        alerts.findViewById(R.id.lowbtn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(alerts).getNextStartedActivityForResult();
        // The picker is opened with the current lbru (tone 5) as its existing selection.
        assertEquals(Uri.parse("content://media/internal/audio/media/5"), picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // Feeding back tone 6 as the result must store it in lbru and change the label to "Tone
        // 6".
        shadowOf(alerts).receiveResult(picker.intent, Activity.RESULT_OK, picked("content://media/internal/audio/media/6"));
        assertEquals("content://media/internal/audio/media/6", prefs.getString("lbru", ""));
        assertEquals("content://media/internal/audio/media/8", prefs.getString("ringToneUri", ""));
        assertEquals("Alarm sound:\nTone 6", text(alerts, R.id.ringtoneName));

        // Switching back to rbttl stores lowbMode 0 and hides the tone row in nsLayout2.
        alerts.findViewById(R.id.rbttl).performClick();
        assertEquals(0, prefs.getInt("lowbMode", 1));
        assertEquals(View.GONE, alerts.findViewById(R.id.nsLayout2).getVisibility());
    }

    @Test
    public void backReturnsToSettingsWhoseSummaryShowsTheAlertsOn() {
        ProTTSActivity alerts = openLowBatteryAlerts();
        // Turning on one tier, checkBox3 (nTLow), is enough for the settings summary to read On.
        alerts.findViewById(R.id.checkBox3).performClick();

        tap(alerts, R.string.layout_back);

        assertTrue(alerts.isFinishing());
        // The activity the alert screen started on leaving is settings, built fresh, so its
        // textOnOff2 reflects the stored tier.
        assertEquals("On", text(next(alerts, ProSettingActivity.class), R.id.textOnOff2));
    }
}
