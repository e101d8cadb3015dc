/*
 * Robolectric tests reach the power-off screen the way the app does: an intent with action
 * "poweroff" starts ProMainActivity, the test takes the intent that activity launches, and builds
 * ProShowPowerOffActivity from it. Each test writes preferences into "SBMSPP" before opening the
 * screen. With SDK_INT lowered to 30, the screen is expected to play a sound itself (pp for a
 * chosen tone, fp for the built-in one) and show its name in txtContentPo. Without that override
 * it is expected to broadcast STOP_MUSIC, clear nIsAlarm and finish itself after at least three
 * seconds.
 */
package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The power-off screen, which ProMainActivity opens for the services' action "poweroff". */
@RunWith(RobolectricTestRunner.class)
public class ProShowPowerOffActivityTest {

    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);

    @After
    public void restore() {
        // SDK_INT is a static field, so it is set back to 35 after every test; otherwise the value
        // 30 from belowApi33 would carry into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static void belowApi33() {
        // Any value under 33 selects the screen's older branch; 30 is used throughout.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    }

    private static ProShowPowerOffActivity powerOff() {
        // The extras mirror a service alert: action "poweroff" plus a notification id of 43.
        Intent fromService = new Intent(Device.app(), ProMainActivity.class).putExtra("action", "poweroff").putExtra("NOTIFICATION_ID", 43);
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class, fromService).setup().get();
        // getNextStartedActivity returns the intent ProMainActivity started during setup; the
        // assertion fails the test if it routed anywhere but the power-off screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProShowPowerOffActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from that exact intent so it sees the same extras the main activity
        // forwarded.
        return Robolectric.buildActivity(ProShowPowerOffActivity.class, next).setup().get();
    }

    private static String title(ProShowPowerOffActivity screen) {
        return ((TextView) screen.findViewById(R.id.txtContentPo)).getText().toString();
    }

    @Test
    public void belowApi33ShowsAndPlaysTheChosenTone() {
        belowApi33();
        Uri tone = ProBatteryStatusActivityTest.mediaStoreSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Bell");
        // A ring volume of 5 is the baseline that closing the screen must leave in place, checked
        // at the end of the test.
        ProBatteryStatusActivityTest.ringVolume(5);
        // pfrt holds the chosen tone as a URI string; the screen is expected to show its title
        // "Bell" and play it through pp.
        prefs.edit().putString("pfrt", tone.toString()).commit();

        ProShowPowerOffActivity screen = powerOff();

        assertEquals("Bell", title(screen));
        assertEquals(tone, shadowOf(screen.pp).getSourceUri());
        assertTrue(screen.pp.isPlaying());

        // A second power-off alert reaches the open screen; closing it puts the volume back.
        screen.onNewIntent(screen.getIntent());
        screen.onBackPressed();
        // After a second alert and a back press, the ring stream must read 5 again, not whatever
        // level the screen used while playing.
        assertEquals(5, ((AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void belowApi33WithoutAToneShowsTheDefaultNameAndPlaysTheBuiltInSoundButNotInQuietHours() {
        belowApi33();
        // No pfrt tone is stored, so the screen falls back to the raw resource; its
        // android.resource URI is passed to the shared sound helper first.
        ProBatteryStatusActivityTest.sound(Uri.parse("android.resource://" + Device.app().getPackageName() + "/" + R.raw.frog_hongnanpa));

        ProShowPowerOffActivity screen = powerOff();
        assertEquals("Default sound", title(screen));
        assertEquals(R.raw.frog_hongnanpa, shadowOf(screen.fp).getSourceResId());
        assertTrue(screen.fp.isPlaying());

        // A quiet-hours window from 00:00 to 23:59 puts the test's current time inside it, so a
        // screen opened now must stay silent.
        prefs.edit().putBoolean("nSilentMode", true).putString("nStartTime", "00:00").putString("nEndTime", "23:59").commit();
        ProShowPowerOffActivity quiet = powerOff();
        assertEquals("Default sound", title(quiet));
        // In quiet hours the name is still shown, but neither player is created.
        assertNull(quiet.fp);
        assertNull(quiet.pp);
    }

    @Test
    public void fromApi33SendsStopMusicAndClosesAfterThreeSeconds() throws Exception {
        prefs.edit().putBoolean("nIsAlarm", true).commit();

        // The start time is taken before the screen is built, so the measured delay includes
        // setup.
        long start = System.currentTimeMillis();
        ProShowPowerOffActivity screen = powerOff();

        assertNull(screen.fp);
        assertEquals("galtetia.SmartBatteryManagement.STOP_MUSIC", shadowOf(Device.app()).getBroadcastIntents().get(0).getAction());
        assertFalse(prefs.getBoolean("nIsAlarm", true));
        // The screen closes from its own timer thread, on the wall clock.
        while (!screen.isFinishing() && System.currentTimeMillis() - start < 7000) {
            Thread.sleep(50);
        }
        assertTrue(screen.isFinishing());
        // At least 3000 ms must have passed, so a screen that closed at once would fail here.
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void theCloseButtonCloses() {
        ProShowPowerOffActivity screen = powerOff();
        screen.findViewById(R.id.btnClosePo).performClick();
        assertTrue(screen.isFinishing());
    }
}
