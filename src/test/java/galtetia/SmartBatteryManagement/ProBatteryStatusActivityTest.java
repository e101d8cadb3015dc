/*
 * Robolectric tests that drive the alert screen the way a service would. Each test writes settings
 * into the shared preferences file, builds ProMainActivity with an alert intent, follows the
 * activity it starts, and then inspects the views, the static alarm and ringtone players, the
 * shadow vibrator, notifications and broadcasts. Setup forces SDK_INT to 30 and registers the
 * built-in frog sound before each test, and teardown clears both static players so a player from
 * one test never reaches the next. Tests that need the newer path raise SDK_INT again after setup.
 */
package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.charge.BatteryTables;

/**
 * The alert screen for full charge, trickle full, battery protect and low battery. Below API 33
 * it plays the alarm itself, so most tests run with SDK_INT 30.
 */
@RunWith(RobolectricTestRunner.class)
public class ProBatteryStatusActivityTest {

    /**
     * Same file the screen uses: tests seed settings here before alert() and afterwards read back
     * the flags the screen clears or stores, such as isc, mo, nIsAlarm, t10 and tc.
     */
    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);
    /**
     * Taken from the application context, so its shadow records the pattern, repeat index and
     * on/off state the screen sets.
     */
    private final Vibrator vibrator = (Vibrator) Device.app().getSystemService(Context.VIBRATOR_SERVICE);

    @Before
    public void belowApi33() {
        // SDK_INT is a static final field, so it is changed by reflection; any value below 33
        // sends the screen down its own-playback path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        // Without media info for a data source, ShadowMediaPlayer rejects it, so the built-in
        // sound must be registered before any alert can play it.
        sound(Uri.parse("android.resource://" + Device.app().getPackageName() + "/" + R.raw.frog_hongnanpa));
    }

    @After
    public void restore() {
        // This runs after every test, including the one that sets 35 itself, so later classes see
        // the same value either way.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        // The players are static and outlive the activity; without this, a later assertNull on
        // them could see a player from an earlier test.
        ProBatteryStatusActivity.alarmPlayer = null;
        ProBatteryStatusActivity.ringtonePlayer = null;
    }

    /** Lets ShadowMediaPlayer play the given sound. */
    static void sound(Uri uri) {
        // MediaInfo(60000, 0) gives a 60 s duration and no preparation delay, so prepare completes
        // at once and playback can start within setup().
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.app(), uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** A sound in the device's media store, as the music and ringtone pickers return it. */
    static Uri mediaStoreSound(Uri table, String title) {
        // Only a title is stored; the title is what the screen later shows in musicTxt.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        // The returned row URI is both what the pickers would hand back and the data source the
        // player will be given.
        Uri uri = Device.app().getContentResolver().insert(table, values);
        sound(uri);
        return uri;
    }

    /**
     * Flag 0 changes the ring stream without showing volume UI.
     */
    static void ringVolume(int volume) {
        ((AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, volume, 0);
    }

    /** As a service raises an alert: an intent to ProMainActivity, which opens the screen. */
    private static ActivityController<ProBatteryStatusActivity> alert(String action, int ratio, String sType) {
        // action picks the alert kind, ratio is the percent shown, and sType the low-battery
        // level; NOTIFICATION_ID 42 matches the notification the first test posts and expects
        // cancelled.
        Intent fromService = new Intent(Device.app(), ProMainActivity.class).putExtra("action", action)
                .putExtra("ratio", ratio).putExtra("sType", sType).putExtra("NOTIFICATION_ID", 42);
        // setup() runs create, start and resume, so ProMainActivity has already forwarded the
        // alert by the time get() returns.
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class, fromService).setup().get();
        // getNextStartedActivity pops that intent, so the screen below is built with exactly the
        // extras ProMainActivity passed on.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProBatteryStatusActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ProBatteryStatusActivity.class, next).setup();
    }

    private static String text(ProBatteryStatusActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(ProBatteryStatusActivity screen, int bar) {
        // A lit bar has a background and an unlit one has none; at 80% bar4 is lit and bar5 is
        // not, and at 100% bar6 is lit.
        return screen.findViewById(bar).getBackground() != null;
    }

    static String hhmm(Calendar time) {
        // Locale.US keeps the digits ASCII; a time of 7:05 in the morning gives "07:05" on the
        // 24-hour clock.
        return String.format(Locale.US, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    /**
     * Times are relative to now. At 10:30, quietHours(-1, -2) stores 09:30 to 08:30, a window that
     * crosses midnight and holds now; quietHours(1, 2) stores 11:30 to 12:30, which does not.
     */
    private void quietHours(int startFromNowH, int endFromNowH) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, startFromNowH);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, endFromNowH);
        prefs.edit().putBoolean("nSilentMode", true).putString("nStartTime", hhmm(start)).putString("nEndTime", hhmm(end)).commit();
    }

    @Test
    public void batteryProtectShowsTimeRatioBarsAndGuideCancelsTheAlertAndPlaysTheBuiltInSound() {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH; id 42 is the one the alert intent
        // carries.
        Device.notifications().createNotificationChannel(new NotificationChannel("alerts", "alerts", 4));
        Device.notifications().notify(42, new Notification.Builder(Device.app(), "alerts").setSmallIcon(R.drawable.push_icon).build());
        // No row with this path was inserted, so the chosen song cannot be found.
        prefs.edit().putString("alarmSongPath", "/external/audio/media/404").commit();

        // The time is taken before and again after building the screen, and either value passes,
        // so crossing a minute boundary during setup does not fail the test.
        String before = hhmm(Calendar.getInstance());
        ProBatteryStatusActivity screen = alert("Battery_Protect", 80, null).get();

        String shownTime = text(screen, R.id.timeTxt);
        assertTrue(shownTime, shownTime.equals(before) || shownTime.equals(hhmm(Calendar.getInstance())));
        assertEquals("80%", text(screen, R.id.ratioTxt));
        assertTrue(shown(screen, R.id.bar4));
        assertFalse(shown(screen, R.id.bar5));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.guide_text).getVisibility());
        assertEquals("Battery protect: charging is held at 80%.", text(screen, R.id.guide_text));
        // The screen cancels the notification whose id came in NOTIFICATION_ID.
        assertNull(shadowOf(Device.notifications()).getNotification(42));
        // The chosen song is gone from the device, so the built-in sound plays.
        assertEquals(R.raw.frog_hongnanpa, shadowOf(ProBatteryStatusActivity.alarmPlayer).getSourceResId());
        assertTrue(ProBatteryStatusActivity.alarmPlayer.isPlaying());
    }

    @Test
    public void fullChargePlaysTheChosenSongAndTheCloseButtonStopsItAndClearsIsc() {
        Uri song = mediaStoreSound(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "My song");
        // isc starts true so that the Close button can be seen to clear it; asn supplies the name
        // shown.
        prefs.edit().putString("alarmSongPath", song.getPath()).putString("asn", "My song").putBoolean("isc", true).commit();

        ProBatteryStatusActivity screen = alert("fulled", 100, null).get();

        assertTrue(shown(screen, R.id.bar6));
        assertEquals(View.GONE, screen.findViewById(R.id.guide_text).getVisibility());
        assertEquals(song, shadowOf(ProBatteryStatusActivity.alarmPlayer).getSourceUri());
        assertTrue(ProBatteryStatusActivity.alarmPlayer.isPlaying());
        assertEquals("My song", text(screen, R.id.musicTxt));

        ArrayList<View> close = new ArrayList<>();
        // The button is found by its visible text rather than by an id.
        screen.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        assertTrue(screen.isFinishing());
        assertNull(ProBatteryStatusActivity.alarmPlayer);
        assertFalse(prefs.getBoolean("isc", true));
    }

    @Test
    public void trickleFullPlaysTheRingtoneAndVibratesWithTheChosenPatternAndBackStopsBoth() {
        Uri ringtone = mediaStoreSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Chime");
        // With nAlertMode 2 the screen also vibrates, and nVibrateVal 1 selects
        // BatteryTables.MODE1_PATTERN, checked below by length and first element.
        prefs.edit().putBoolean("isRingTone", true).putString("ringToneUri", ringtone.toString())
                .putInt("nAlertMode", 2).putInt("nVibrateVal", 1).putBoolean("isc", true).commit();

        ActivityController<ProBatteryStatusActivity> controller = alert("TRICKLE_FULL", 100, null);

        assertEquals(ringtone, shadowOf(ProBatteryStatusActivity.ringtonePlayer).getSourceUri());
        assertTrue(ProBatteryStatusActivity.ringtonePlayer.isPlaying());
        assertEquals("Chime", text(controller.get(), R.id.musicTxt));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(BatteryTables.MODE1_PATTERN.length, shadowOf(vibrator).getPattern().length);
        assertEquals(BatteryTables.MODE1_PATTERN[0], shadowOf(vibrator).getPattern()[0]);
        // Repeat index 0 makes the vibrator loop the whole pattern until it is cancelled.
        assertEquals(0, shadowOf(vibrator).getRepeat());

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // The player is released only once the lifecycle reaches destroy, so the controller is
        // driven there before the null check.
        controller.pause().stop().destroy();
        assertNull(ProBatteryStatusActivity.ringtonePlayer);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(prefs.getBoolean("isc", true));
    }

    @Test
    public void aRingtoneAlarmAtVolumeZeroStillCloses() {
        // On a device, stop() on a player that was never prepared throws; the players here fail too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        Uri ringtone = mediaStoreSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Chime");
        // At nVolume 0 the ringtone player is created but never started, so closing must not call
        // anything that is invalid on an unstarted player.
        prefs.edit().putBoolean("isRingTone", true).putString("ringToneUri", ringtone.toString()).putInt("nVolume", 0).commit();

        ActivityController<ProBatteryStatusActivity> controller = alert("fulled", 100, null);
        assertFalse(ProBatteryStatusActivity.ringtonePlayer.isPlaying());
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        assertNull(ProBatteryStatusActivity.ringtonePlayer);
    }

    @Test
    public void quietHoursAcrossMidnightAndDoNotDisturbSilenceTheAlarmButTheCompletionNotificationIsPosted() {
        // nNotificationMode asks for a completion notification, which is expected on
        // channel-complete even while the alarm is silenced.
        prefs.edit().putInt("nAlertMode", 2).putBoolean("nNotificationMode", true).commit();

        quietHours(-1, -2);
        alert("fulled", 100, null);
        assertNull(ProBatteryStatusActivity.alarmPlayer);
        assertFalse(shadowOf(vibrator).isVibrating());
        Notification done = shadowOf(Device.notifications()).getAllNotifications().get(0);
        assertEquals("channel-complete", done.getChannelId());

        quietHours(1, 2);
        alert("fulled", 100, null);
        assertTrue(ProBatteryStatusActivity.alarmPlayer.isPlaying());
        // No teardown runs between the three cases, so the player and vibration from the second
        // case are cleared by hand.
        ProBatteryStatusActivity.alarmPlayer = null;
        vibrator.cancel();

        // Quiet hours are still one to two hours ahead here, so silence in this third case comes
        // from zen_mode alone.
        Settings.Global.putInt(Device.app().getContentResolver(), "zen_mode", 1);
        alert("fulled", 100, null);
        assertNull(ProBatteryStatusActivity.alarmPlayer);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void theMuteChoiceSilencesOnlyTheNextAlarm() {
        // mo is a one-shot mute: the first alert consumes it and the second plays normally.
        prefs.edit().putBoolean("mo", true).commit();
        alert("fulled", 100, null);
        assertNull(ProBatteryStatusActivity.alarmPlayer);
        assertFalse(prefs.getBoolean("mo", true));

        alert("fulled", 100, null);
        assertTrue(ProBatteryStatusActivity.alarmPlayer.isPlaying());
    }

    @Test
    public void fromApi33TheScreenShowsTheSongButPlaysNothingAndSendsStopMusic() {
        // This overrides the 30 set in belowApi33, which has already run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        prefs.edit().putBoolean("nIsAlarm", true).commit();

        ProBatteryStatusActivity screen = alert("fulled", 100, null).get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.musicLayout).getVisibility());
        assertEquals("Default sound", text(screen, R.id.musicTxt));
        assertNull(ProBatteryStatusActivity.alarmPlayer);
        assertFalse(shadowOf(vibrator).isVibrating());
        // The first broadcast sent is STOP_MUSIC, and the screen plays nothing itself.
        Intent stop = shadowOf(Device.app()).getBroadcastIntents().get(0);
        assertEquals("galtetia.SmartBatteryManagement.STOP_MUSIC", stop.getAction());
        assertFalse(prefs.getBoolean("nIsAlarm", true));
    }

    @Test
    public void lowBatterySpeaksTheVeryLowTextAndStoresItsLevelFlag() {
        // Without an available locale, the shadow TTS would refuse the language the screen sets.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());

        ProBatteryStatusActivity screen = alert("tts", 10, "VERY_LOW").get();

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not fire the init callback by itself; speak only happens after SUCCESS
        // is delivered.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("The battery is very low. Charge it now.", shadowOf(tts).getLastSpokenText());
        assertEquals("The battery is very low. Charge it now.", text(screen, R.id.ttsTextView));
        assertEquals(10, prefs.getInt("t10", 0));
    }

    @Test
    public void lowBatteryWithoutSpeechPlaysTheLowBatteryRingtoneAndStoresTheCustomLevelFlag() {
        Uri ringtone = mediaStoreSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Low bell");
        // The ring stream is given a nonzero volume for the ringtone to play on.
        ringVolume(5);
        // lowbMode 1 chooses the lbru ringtone instead of speech; lowsel 1 with nClvl 12 is the
        // custom level, recorded as tc.
        prefs.edit().putInt("lowbMode", 1).putString("lbru", ringtone.toString()).putInt("lowsel", 1).putInt("nClvl", 12).commit();

        ProBatteryStatusActivity screen = alert("tts", 12, "LOW").get();

        assertEquals(ringtone, shadowOf(ProBatteryStatusActivity.ringtonePlayer).getSourceUri());
        assertTrue(ProBatteryStatusActivity.ringtonePlayer.isPlaying());
        assertEquals("The battery is low. Please charge it.", text(screen, R.id.ttsTextView));
        assertEquals(12, prefs.getInt("tc", 0));
        // No TextToSpeech instance is created at all on this path.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void unpluggingTheChargerStopsSoundAndVibration() {
        prefs.edit().putInt("nAlertMode", 2).commit();
        alert("fulled", 100, null);
        assertTrue(ProBatteryStatusActivity.alarmPlayer.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        // A power-disconnected broadcast alone ends the alert, with no button or back press.
        Device.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));

        assertNull(ProBatteryStatusActivity.alarmPlayer);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void liftingThePhoneStopsSoundAndVibrationButASmallTiltDoesNot() {
        SensorManager sensors = (SensorManager) Device.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The gyroscope is added before the screen opens so that the screen can register a
        // listener on it.
        shadowOf(sensors).addSensor(gyroscope);
        AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set to 3 so the end of the test can show the screen left it
        // unchanged.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        prefs.edit().putInt("nAlertMode", 2).putBoolean("nPickupMode", true).commit();
        ActivityController<ProBatteryStatusActivity> screen = alert("fulled", 100, null);
        // A second full-charge alert reaches the open screen.
        screen.newIntent(screen.get().getIntent());
        assertTrue(ProBatteryStatusActivity.alarmPlayer.isPlaying());

        // Turning about the x axis at 0.02 rad/s for 1 s is 1.1 degrees; 0.1 rad/s more makes 6.9.
        float[] turnRates = {0f, 0.02f, 0.1f};
        // Timestamps are in nanoseconds, one second apart; the first event, at rate 0, only sets
        // the starting time.
        for (int second = 1; second <= 3; second++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {turnRates[second - 1], 0f, 0f}).setTimestamp(second * 1_000_000_000L).build());
            // After 1.1 degrees the alert must still be running.
            if (second == 2) {
                assertNotNull(ProBatteryStatusActivity.alarmPlayer);
                assertTrue(shadowOf(vibrator).isVibrating());
            }
        }

        assertNull(ProBatteryStatusActivity.alarmPlayer);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Once the lift is detected, the screen unregisters its sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
