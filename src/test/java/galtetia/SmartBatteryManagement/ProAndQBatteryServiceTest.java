/*
 * Tests the API 33+ battery service end to end. Each test seeds the SBMSPP preferences, starts the
 * app through Device.startApp, and then feeds battery, power and headset broadcasts through
 * Device.send. Assertions cover the notifications posted per channel, the intents their
 * PendingIntents wrap, stored preferences, the service's mediaPlayer field, the vibrator, stream
 * volumes, rows in the SQLite charge log and the keep-alive alarm. setUp makes media playback
 * succeed and AsyncTasks run inline, so every effect is in place by the time Device.send returns.
 */
package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.widget.FrameLayout;

import app.battery.util.DateFormatter;
import app.charge.BatteryTables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The API 33+ battery service, started as the app starts it and fed the device's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ProAndQBatteryServiceTest {

    /**
     * These are short aliases for the BatteryManager plug and status constants used in the
     * broadcasts below.
     */
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final int FULL = BatteryManager.BATTERY_STATUS_FULL;

    /**
     * start sets this field. Tests read its mediaPlayer field directly to see whether an alarm
     * sound is playing.
     */
    private ProAndQBatteryService service;

    @Before
    public void setUp() {
        // The app's raw tones and chosen sounds play as one-second clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The charge log's AsyncTask runs at once, so its row is written when the broadcast returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static SharedPreferences prefs() {
        // These are the preferences the tests seed and read. They are written with commit, which
        // is synchronous, so the service sees the values on the next broadcast.
        return Device.app().getSharedPreferences("SBMSPP", 0);
    }

    private void start() throws Exception {
        service = (ProAndQBatteryService) Device.startApp();
    }

    /** The last notification posted on the channel, or null. */
    private static Notification posted(String channel) {
        // Keeps the last match in the shadow's list order, so a channel that was posted several
        // times yields its latest notification.
        Notification last = null;
        for (Notification n : shadowOf(Device.notifications()).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) {
                last = n;
            }
        }
        return last;
    }

    private static Intent opens(PendingIntent pending) {
        // Returns the intent that the PendingIntent wraps, so a test can check the target activity
        // and the extras without firing it.
        return shadowOf(pending).getSavedIntent();
    }

    /** The app reads the wall clock, so the stored start of the charge is moved back instead. */
    private static void chargedFor(int minutes) {
        // The offset is computed in long milliseconds; for example, 45 minutes is 2,700,000 ms
        // before now. The result is stored in the same "yyyy-MM-dd HH:mm:ss" form that the service
        // reads back.
        prefs().edit().putString("logStartDt", DateFormatter.formatTime("yyyy-MM-dd HH:mm:ss",
                System.currentTimeMillis() - minutes * 60000L)).commit();
    }

    /** Each TB_CHARGE_HISTORY row as "type etc". */
    private static List<String> chargeLog() {
        // Flags 0 open the database read-write. Ordering by _id returns rows in insert order, so a
        // list such as "[NO 85%]" follows the order of the events.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.app().getFilesDir().getPath() + "/batteryChargeLog.db", null, 0);
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _type, _etc FROM TB_CHARGE_HISTORY ORDER BY _id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1));
            }
        }
        db.close();
        return rows;
    }

    /** The stop button of the status notification, as ProMainActivity receives it. */
    private static void pressStop() {
        // The activity is built with the STOP_MUSIC action, as the notification's stop
        // PendingIntent would deliver it. The looper is then drained so that work the activity
        // posts has run.
        Robolectric.buildActivity(ProMainActivity.class, new Intent(Device.app(), ProMainActivity.class)
                .setAction("galtetia.SmartBatteryManagement.STOP_MUSIC")).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean playing() {
        // Checks for null first because the service clears mediaPlayer when an alarm is stopped.
        return service.mediaPlayer != null && service.mediaPlayer.isPlaying();
    }

    private static boolean vibrating() {
        return shadowOf(Device.app().getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void batteryBroadcastDrawsTheStatusNotificationWithTheChosenIconSet() throws Exception {
        start();
        // For level 64 while discharging, sets 0 to 3 expect these icons in order; set 2's t_30
        // matches the broadcast's 30 ℃.
        int[] icons = {R.drawable.nu_64, R.drawable.n_64, R.drawable.t_30, R.drawable.b_64};
        for (int set = 0; set < icons.length; set++) {
            prefs().edit().putInt("sBatteryStatus", set).commit();
            Device.send(Device.battery(64, DISCHARGING, 0));

            Notification status = shadowOf(service).getLastForegroundNotification();
            assertEquals("channel_status_bar", status.getChannelId());
            assertEquals("set " + set, icons[set], status.getSmallIcon().getResId());
            String texts = Device.texts(status);
            // 300 tenths give 30 ℃, which is 30 × 9 / 5 + 32 = 86.0 ℉. 4100 mV shows as 4.1V and
            // the level as 64%.
            assertTrue(texts, texts.contains("|30\u2103  86.0\u2109|64%|4.1V|"));
        }
    }

    @Test
    public void chargingToFullRaisesTheCompleteAlertAndSoundsIt() throws Exception {
        start();
        // With no preferences set, a full battery on AC raises the complete alert by itself; it
        // plays a sound without vibrating.
        Device.send(Device.battery(100, FULL, AC));

        Intent tap = opens(posted("channel-complete").contentIntent);
        assertEquals(ProMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("fulled", tap.getStringExtra("action"));
        assertEquals(100, tap.getIntExtra("ratio", 0));
        assertTrue(playing());
        assertFalse(vibrating());
        assertEquals("fulled", prefs().getString("action", ""));
        assertEquals(100, prefs().getInt("ratio", 0));
        assertTrue(prefs().getBoolean("nIsAlarm", false));
    }

    @Test
    public void chosenLevelAlertsOnlyAtThatLevelAndIsReArmedWhenTheLevelMovesOn() throws Exception {
        // nAlertMode 1 makes the alert vibrate with MODE0_PATTERN and play nothing, as the
        // assertions below check.
        prefs().edit().putInt("nBatteryLevel", 80).putInt("nAlertMode", 1).commit();
        start();
        Device.send(Device.battery(79, CHARGING, AC));
        // 79 is below the chosen level of 80, so no alert is raised.
        assertNull(posted("channel-complete"));

        Device.send(Device.battery(80, CHARGING, AC));
        Intent tap = opens(posted("channel-complete").contentIntent);
        assertEquals("fulled", tap.getStringExtra("action"));
        assertEquals(80, tap.getIntExtra("ratio", 0));
        assertArrayEquals(BatteryTables.MODE0_PATTERN, shadowOf(Device.app().getSystemService(Vibrator.class)).getPattern());
        assertFalse(playing());

        // Moving past the level to 81 clears nIsAlarm, which re-arms the alert for the next time
        // the level is reached.
        Device.send(Device.battery(81, CHARGING, AC));
        assertFalse(prefs().getBoolean("nIsAlarm", true));
    }

    @Test
    public void quietHoursKeepTheAlertSilentButPostIt() throws Exception {
        // The quiet window from 00:00 to 23:59 covers almost the whole day, so the broadcast lands
        // inside it.
        prefs().edit().putInt("nAlertMode", 2).putBoolean("nSilentMode", true)
                .putString("nStartTime", "00:00").putString("nEndTime", "23:59").commit();
        start();
        Device.send(Device.battery(100, FULL, AC));

        assertNotNull(posted("channel-complete"));
        assertFalse(playing());
        assertFalse(vibrating());
    }

    private static String trickleToast(int state) {
        // The expected toast is the trickle label, then ": ", then the state string.
        return Device.app().getString(R.string.layout_trickle) + ": " + Device.app().getString(state);
    }

    @Test
    public void trickleChargeButtonTurnsFastChargeModeOnSoFullCountsDownToTheTrickleAlertAndOff() throws Exception {
        prefs().edit().putInt("nAlertMode", 1).commit();
        start();
        ProSettingActivity settings = ProSettingActivityTest.openSettings();
        // This first tap turns fast-charge mode on, as the content_txt_73 toast shows. The full
        // broadcast after it then starts a countdown instead of raising the complete alert.
        ProSettingActivityTest.tap(settings, R.string.layout_trickle);
        assertEquals(trickleToast(R.string.content_txt_73), ShadowToast.getTextOfLatestToast());
        Device.send(Device.battery(100, FULL, AC));
        assertNull(posted("channel-complete"));
        // The button also sets ist, so the next full broadcast starts the countdown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Device.send(Device.battery(100, FULL, AC));
        // The countdown is restarted at the 60 s mark; 179 s after that restart, no alert has
        // fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertEquals("", prefs().getString("action", ""));

        // Two more seconds put the restarted countdown at 181 s, so it runs out somewhere between
        // 179 s and 181 s and stores TRICKLE_FULL_FROM_RECEIVER.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("TRICKLE_FULL_FROM_RECEIVER", prefs().getString("action", ""));
        // The next full broadcast turns that stored action into the TRICKLE_FULL alarm, which
        // vibrates because nAlertMode is 1.
        Device.send(Device.battery(100, FULL, AC));

        assertEquals("TRICKLE_FULL", prefs().getString("action", ""));
        assertTrue(prefs().getBoolean("nIsAlarm", false));
        assertTrue(vibrating());

        // The alarm is stopped first. The second tap then turns the mode off (content_txt_33), so
        // a full battery goes back to the ordinary "fulled" alert.
        pressStop();
        ProSettingActivityTest.tap(settings, R.string.layout_trickle);
        assertEquals(trickleToast(R.string.content_txt_33), ShadowToast.getTextOfLatestToast());
        Device.send(Device.battery(100, FULL, AC));
        assertEquals("fulled", opens(posted("channel-complete").contentIntent).getStringExtra("action"));
    }

    @Test
    public void fastChargeModeAtAChosenLevelRaisesTrickleFull() throws Exception {
        // With bfcm on and the chosen level at 90, reaching 90 while charging raises TRICKLE_FULL
        // at once, without a countdown, and sets isFastCharging.
        prefs().edit().putBoolean("bfcm", true).putInt("nBatteryLevel", 90).commit();
        start();
        Device.send(Device.battery(90, CHARGING, AC));

        Intent tap = opens(posted("channel-complete").contentIntent);
        assertEquals("TRICKLE_FULL", tap.getStringExtra("action"));
        assertEquals(90, tap.getIntExtra("ratio", 0));
        assertTrue(prefs().getBoolean("isFastCharging", false));
        assertTrue(playing());
    }

    @Test
    public void pluggedButNotChargingRaisesBatteryProtect() throws Exception {
        start();
        // Being plugged in while the status is NOT_CHARGING is the case this test treats as
        // battery protection.
        Device.send(Device.battery(80, BatteryManager.BATTERY_STATUS_NOT_CHARGING, AC));

        Intent tap = opens(posted("channel-complete").contentIntent);
        assertEquals(ProMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Battery_Protect", tap.getStringExtra("action"));
        assertEquals("Battery_Protect", prefs().getString("action", ""));
        assertTrue(playing());
    }

    @Test
    public void plugInPostsThePluginNoticeAndStoresTheChargeStart() throws Exception {
        // cableOn enables the plug-in notice. The level-50 broadcast goes first so that the
        // service knows the level when the cable is connected.
        prefs().edit().putBoolean("cableOn", true).commit();
        start();
        Device.send(Device.battery(50, DISCHARGING, 0));
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));

        // The plug-in notice opens ProPluginNotiActivity through its full-screen intent, not its
        // content intent.
        Intent tap = opens(posted("channel-plugin").fullScreenIntent);
        assertEquals(ProPluginNotiActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(50, tap.getIntExtra("ratio", 0));
        // The start level is stored as a string.
        assertEquals("50", prefs().getString("logStartRate", ""));
        assertFalse(prefs().getString("logStartDt", "").isEmpty());
    }

    @Test
    public void unplugLogsTheChargeAndPostsThePowerOffNotice() throws Exception {
        prefs().edit().putBoolean("powOff", true).commit();
        start();
        Device.send(Device.battery(40, DISCHARGING, 0));
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The stored start of the charge is moved back 45 minutes after plug-in, so the charge has
        // a length when the cable is pulled at 85%.
        chargedFor(45);
        Device.send(Device.battery(85, CHARGING, AC));
        Device.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));

        // A charge that ends below full is logged with type NO and the end level in _etc.
        assertEquals("[NO 85%]", chargeLog().toString());
        Intent tap = opens(posted("channel-poweroff").contentIntent);
        assertEquals(ProMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("poweroff", tap.getStringExtra("action"));
        assertTrue(playing());
    }

    @Test
    public void unplugAtFullIsLoggedFullAndAnActiveAlarmHoldsThePowerOffNoticeBack() throws Exception {
        prefs().edit().putBoolean("powOff", true).commit();
        start();
        Device.send(Device.battery(60, DISCHARGING, 0));
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // A charge that ends at full is logged as FU. The complete alarm raised by the full
        // broadcast is still active when the cable is pulled, so no power-off notice is posted.
        chargedFor(90);
        Device.send(Device.battery(100, FULL, AC));
        Device.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));

        assertEquals("[FU 100%]", chargeLog().toString());
        assertNull(posted("channel-poweroff"));
    }

    @Test
    public void lowBatteryAtAnOnTierSpeaksAndPostsTheLowNotice() throws Exception {
        // The speech engine shadow reports the default locale as available, so the service can
        // speak in it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // nTFirst turns on the 30% tier, which reports FIRST_LOW.
        prefs().edit().putBoolean("nTFirst", true).commit();
        start();
        Device.send(Device.battery(30, DISCHARGING, 0));

        Intent tap = opens(posted("channel-battery-low").contentIntent);
        assertEquals(ProMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("tts", tap.getStringExtra("action"));
        assertEquals(30, tap.getIntExtra("ratio", 0));
        assertEquals("FIRST_LOW", tap.getStringExtra("sType"));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The text is spoken only once the engine reports that it is ready, so the init callback
        // is invoked here by hand with SUCCESS.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Device.app().getString(R.string.content_txt_25), engine.getLastSpokenText());
    }

    @Test
    public void aLowLevelAlertsOncePerDischarge() throws Exception {
        // nTLow turns on the 20% tier.
        prefs().edit().putBoolean("nTLow", true).commit();
        start();
        Device.send(Device.battery(20, DISCHARGING, 0));
        assertNotNull(posted("channel-battery-low"));
        pressStop();
        Device.notifications().cancelAll();
        // Even after the alarm is stopped and the notices are cleared, the same level during the
        // same discharge posts nothing.
        Device.send(Device.battery(20, DISCHARGING, 0));
        assertNull(posted("channel-battery-low"));

        // A charging broadcast at 21 ends the discharge, so the next drop to 20 alerts again.
        Device.send(Device.battery(21, CHARGING, AC));
        Device.send(Device.battery(20, DISCHARGING, 0));
        assertEquals(20, opens(posted("channel-battery-low").contentIntent).getIntExtra("ratio", 0));
    }

    @Test
    public void aLatchedLowLevelWaitsUntilTheLevelRisesAboveIt() throws Exception {
        // t30 and tc hold the level the status screen last announced.
        prefs().edit().putBoolean("nTFirst", true).putInt("t30", 30).commit();
        start();
        // t30 already holds 30, so reaching 30 posts nothing.
        Device.send(Device.battery(30, DISCHARGING, 0));
        assertNull(posted("channel-battery-low"));

        // Rising to 31 clears the t30 latch to 0.
        Device.send(Device.battery(31, CHARGING, AC));
        assertEquals(0, prefs().getInt("t30", -1));
        Device.send(Device.battery(30, DISCHARGING, 0));
        assertEquals(30, opens(posted("channel-battery-low").contentIntent).getIntExtra("ratio", 0));

        // Custom mode: one level, nClvl, latched by tc.
        pressStop();
        Device.notifications().cancelAll();
        // lowsel 1 switches to the custom level nClvl of 12, with tc already latched at 12.
        prefs().edit().putInt("lowsel", 1).putInt("nClvl", 12).putInt("tc", 12).commit();
        Device.send(Device.battery(12, DISCHARGING, 0));
        assertNull(posted("channel-battery-low"));
        Device.send(Device.battery(13, CHARGING, AC));
        Device.send(Device.battery(12, DISCHARGING, 0));
        Intent tap = opens(posted("channel-battery-low").contentIntent);
        assertEquals(12, tap.getIntExtra("ratio", 0));
        assertEquals("LOW", tap.getStringExtra("sType"));
        pressStop();
        Device.notifications().cancelAll();
        // The alert at 12 latched tc again, so a repeat at 12 after the stop posts nothing.
        Device.send(Device.battery(12, DISCHARGING, 0));
        assertNull(posted("channel-battery-low"));
    }

    @Test
    public void temperatureOutsideItsLimitsRaisesTheCautionOnceForEachSide() throws Exception {
        // Temperature caution is on, with a low limit of 15 ℃ and a high limit of 35 ℃.
        prefs().edit().putBoolean("nIsTm", true).putInt("ntl", 15).putInt("ntm", 35).commit();
        start();
        // 100 tenths are 10 ℃, which is below the low limit of 15 ℃.
        Intent cold = Device.battery(64, DISCHARGING, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 100);
        Device.send(cold);

        Intent tap = opens(posted("channel-danger-alert").contentIntent);
        assertEquals(ProMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("CautionTemperature", tap.getStringExtra("action"));
        // This service formats whole degrees as "10℃" followed by the Fahrenheit value (50.0 ℉) in
        // parentheses.
        assertEquals("10\u2103(50.0\u2109)", tap.getStringExtra("Temperature"));
        assertTrue(playing());

        Device.notifications().cancelAll();
        Device.send(cold);
        // A second cold broadcast posts nothing, because each side alerts once until the
        // temperature returns to normal.
        assertNull(posted("channel-danger-alert"));

        // 400 tenths are 40 ℃, above the high limit of 35 ℃. The high side alerts even though the
        // cold side has already fired.
        Intent hot = Device.battery(64, DISCHARGING, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 400);
        Device.send(hot);
        assertEquals("40\u2103(104.0\u2109)", opens(posted("channel-danger-alert").contentIntent).getStringExtra("Temperature"));

        // Back to normal re-arms both sides.
        Device.send(Device.battery(64, DISCHARGING, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        Device.notifications().cancelAll();
        Device.send(hot);
        assertNotNull(posted("channel-danger-alert"));
        Device.notifications().cancelAll();
        Device.send(cold);
        assertNotNull(posted("channel-danger-alert"));
    }

    @Test
    public void badBatteryHealthRaisesTheDangerAlertAndLogsACautionRowOfItsType() throws Exception {
        start();
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.send(Device.battery(64, DISCHARGING, 0).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));

        Intent tap = opens(posted("channel-danger-alert").contentIntent);
        assertEquals(ProMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("dangerAlert", tap.getStringExtra("action"));
        assertEquals(BatteryManager.BATTERY_HEALTH_OVERHEAT, tap.getIntExtra("batteryhs", 0));
        assertTrue(playing());
        Device.send(Device.battery(64, DISCHARGING, 0).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE));
        Device.send(Device.battery(64, DISCHARGING, 0).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_COLD));
        // Each health case writes one caution row: OH, OV or CO in _type, with its own message
        // string in _etc.
        assertEquals("[OH " + Device.app().getString(R.string.content_txt_64) + ", OV "
                + Device.app().getString(R.string.content_txt_65) + ", CO "
                + Device.app().getString(R.string.content_txt_66) + "]", chargeLog().toString());
    }

    @Test
    public void aRepeatedHealthCautionKeepsOneSirenAndTheTapOnItsNoticeStopsIt() throws Exception {
        AudioManager audio = Device.app().getSystemService(AudioManager.class);
        // The music volume is set to 3 so the test can check that it is restored after the alarm.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        start();
        Intent overheat = Device.battery(64, DISCHARGING, 0).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        Device.send(overheat);
        // This keeps the player from the first overheat, to check that stopping the alarm ends
        // that player too.
        MediaPlayer first = service.mediaPlayer;
        Device.send(overheat);
        assertTrue(playing());

        // Tapping the danger notice opens ProMainActivity with the wrapped intent, which stops the
        // siren.
        Robolectric.buildActivity(ProMainActivity.class, opens(posted("channel-danger-alert").contentIntent)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.mediaPlayer);
        // The first player reaching END and the field becoming null show that the player from the
        // first broadcast was ended and none is left playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theNotificationStopButtonStopsTheAlarmAndRestoresTheVolume() throws Exception {
        AudioManager audio = Device.app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        prefs().edit().putInt("nAlertMode", 2).commit();
        start();
        Device.send(Device.battery(100, FULL, AC));
        assertTrue(playing());
        assertTrue(vibrating());
        // During the alarm, the music volume is raised from 3 to 9.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Notification status = shadowOf(service).getLastForegroundNotification();
        // The status notification's custom view is inflated and its stop button clicked; the
        // activity start that this triggers is then built as ProMainActivity.
        status.contentView.apply(Device.app(), new FrameLayout(Device.app())).findViewById(R.id.stop_button).performClick();
        Robolectric.buildActivity(ProMainActivity.class, shadowOf(Device.app()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(service.mediaPlayer);
        assertFalse(vibrating());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Once the alarm stops, the status notification goes back to the noti_for_battery_31
        // layout.
        assertEquals(R.layout.noti_for_battery_31, shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
    }

    @Test
    public void stoppingARingtoneAlarmAtAlarmVolumeZeroStillRestoresTheVolumeAndStopsVibrating() throws Exception {
        // On a device, stop() on a player that was never prepared throws; the players here fail too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        AudioManager audio = Device.app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // A ringtone alarm with nVolume 0 sets the ring stream to 0 while it sounds. The stream
        // should return to 5 afterwards.
        prefs().edit().putInt("nAlertMode", 2).putInt("nVolume", 0).putBoolean("isRingTone", true)
                .putString("ringToneUri", "content://media/internal/audio/media/40").commit();
        start();
        Device.send(Device.battery(100, FULL, AC));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(vibrating());

        pressStop();

        assertFalse(vibrating());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void headsetPlugIsStored() throws Exception {
        start();
        // The headset plug broadcast carries state 1 for plugged in and 0 for unplugged.
        Device.send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(prefs().getBoolean("nHeadSetPlug", false));
        Device.send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(prefs().getBoolean("nHeadSetPlug", true));
    }

    @Test
    public void destroyedOrRemovedServiceIsStartedAgainByTheKeepAliveAlarm() throws Exception {
        start();
        service.onDestroy();

        ShadowAlarmManager alarms = shadowOf(Device.app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Integer division floors the minutes remaining, so a run that takes a few milliseconds
        // sees 29 rather than 30; both are accepted.
        long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(String.valueOf(minutes), minutes >= 29 && minutes <= 30);
        // Firing the alarm's PendingIntent must start this service again.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProAndQBatteryService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());

        // Removing the task schedules the alarm as well.
        service.onTaskRemoved(new Intent());
        assertNotNull(alarms.getNextScheduledAlarm());
    }
}
