/*
 * Robolectric tests for the plug-in alert screen, which is built directly from an intent with
 * action "start" and ratio 50 rather than reached by navigation. plugIn builds and resumes the
 * screen, then advances the main looper by 300 ms. The screen closes itself from its own timer
 * thread, not from the looper, so closesAfter polls the real clock until the activity is
 * finishing. The tests cover the shown time, the lightning animation, notification sound playback,
 * the mute toggle and close delay in Korean, and the home and exit buttons.
 */
package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The plug-in alert, which the services open directly with action "start" and the ratio. */
@RunWith(RobolectricTestRunner.class)
public class ProPluginNotiActivityTest {

    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);

    /**
     * setup runs the activity through create, start and resume; idling the main looper for 300 ms
     * then lets work posted in that window run before the caller asserts anything.
     */
    private static ProPluginNotiActivity plugIn() {
        Intent start = new Intent(Device.app(), ProPluginNotiActivity.class).putExtra("action", "start").putExtra("ratio", 50);
        ProPluginNotiActivity screen = Robolectric.buildActivity(ProPluginNotiActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return screen;
    }

    /**
     * Waits, on the wall clock, for the screen's own timer thread to close it; returns the time
     * since {@code startMs}, taken before the screen was built.
     */
    private static long closesAfter(ProPluginNotiActivity screen, long startMs, long limitMs) throws InterruptedException {
        // Polls every 50 ms and stops at the limit; if the screen is still open then, the
        // assertion below fails. The returned time includes the time taken to build the screen.
        while (!screen.isFinishing() && System.currentTimeMillis() - startMs < limitMs) {
            Thread.sleep(50);
        }
        assertTrue(screen.isFinishing());
        return System.currentTimeMillis() - startMs;
    }

    @Test
    public void showsTheTimeAndLightningPlaysTheNotificationSoundAndClosesAfterTwoAndAHalfSeconds() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/11");
        ProBatteryStatusActivityTest.sound(tone);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the screen creates, so the test can require exactly one
        // player, playing the stored notification tone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ProBatteryStatusActivityTest.ringVolume(5);
        RingtoneManager.setActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_NOTIFICATION, tone);
        // Stored as false before the screen is built; with this value the music_set_layout row
        // must be hidden.
        prefs.edit().putBoolean("nSndCnn", false).commit();

        long start = System.currentTimeMillis();
        // The time is taken before and after the build, and either value is accepted, so a minute
        // change during the build does not fail the check.
        String before = ProBatteryStatusActivityTest.hhmm(Calendar.getInstance());
        ProPluginNotiActivity screen = plugIn();

        String shownTime = ((TextView) screen.findViewById(R.id.time_text)).getText().toString();
        assertTrue(shownTime, shownTime.equals(before) || shownTime.equals(ProBatteryStatusActivityTest.hhmm(Calendar.getInstance())));
        assertNotNull(screen.findViewById(R.id.btn_lightning).getAnimation());
        assertEquals(View.GONE, screen.findViewById(R.id.music_set_layout).getVisibility());
        assertEquals(1, players.size());
        assertEquals(tone, shadowOf(players.get(0)).getSourceUri());
        assertTrue(players.get(0).isPlaying());
        long waited = closesAfter(screen, start, 6000);
        // For example, a close 2.6 s after start passes, while one at 2.4 s fails.
        assertTrue(String.valueOf(waited), waited >= 2500);
    }

    @Test
    @Config(qualifiers = "ko")
    public void inKoreanTheMuteToggleStoresMoAndTheScreenStaysSevenSeconds() throws Exception {
        long start = System.currentTimeMillis();
        ProPluginNotiActivity screen = plugIn();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_set_layout).getVisibility());

        screen.findViewById(R.id.toggle_btn).performClick();
        assertTrue(prefs.getBoolean("mo", false));

        long waited = closesAfter(screen, start, 11000);
        assertTrue(String.valueOf(waited), waited >= 7000);
    }

    @Test
    public void homeOpensTheMainScreenAndExitCloses() {
        ProPluginNotiActivity screen = plugIn();
        // Home must finish the screen and start ProMainActivity.
        screen.findViewById(R.id.home_wrap_layout).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(ProMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A second screen is built because the first is already finishing; exit must close it
        // without starting any activity.
        ProPluginNotiActivity other = plugIn();
        other.findViewById(R.id.exit_wrap_layout).performClick();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
