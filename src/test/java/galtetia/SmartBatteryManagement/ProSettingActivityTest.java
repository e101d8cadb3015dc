package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProSettingActivityTest {

    /**
     * The app's preferences file; tests write setup values into it before opening a screen and
     * read results back from it afterwards.
     */
    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);
    private final AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);

    /** The device's media store: every query finds one item, titled "Tone" and its last path segment. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection the cursor gets "_id" and "title" columns; every cell of the
            // single row holds the same text. For example, .../media/7 yields "Tone 7" in each
            // column, so any column the app reads gives that title.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {"_id", "title"});
            Object[] row = new Object[cursor.getColumnCount()];
            Arrays.fill(row, "Tone " + uri.getLastPathSegment());
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Only query is answered; inserts, updates and deletes change nothing and report nothing
         * done.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Puts the media store on the device; its items can be played. */
    static void mediaStore() {
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Opens the settings screen from the main screen's settings button, as a user does. */
    static ProSettingActivity openSettings() {
        // Precondition: the main screen's settings button must show the main_settings label.
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        tap(main, R.string.main_settings);
        return next(main, ProSettingActivity.class);
    }

    /** Builds the screen that the given one started last, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the oldest started intent not yet taken, checks its target class and builds that
        // activity from the same intent, so its extras reach the new screen. The given screen must
        // have started an activity before this is called.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the view that shows the given label on the screen. */
    static void tap(Activity screen, int label) {
        // Searching from the decor view covers the whole window, dialogs excluded.
        tap(screen.getWindow().getDecorView(), label);
    }

    /** Taps the view that shows the given label in the row of the view with the given id. */
    static void tapBeside(Activity screen, int id, int label) {
        // Searching only the parent of the given view limits the match to that row, so labels such
        // as "more" and "less" that appear in several rows hit the right one.
        tap((View) screen.findViewById(id).getParent(), label);
    }

    private static void tap(View scope, int label) {
        // The label's resolved text is used as the assertion message, so a failed lookup names the
        // missing label.
        View view = find(scope, scope.getResources().getString(label));
        assertNotNull(scope.getResources().getString(label), view);
        view.performClick();
    }

    private static View find(View view, String label) {
        // Matches any TextView, including buttons and switches, whose whole text equals the label;
        // children are searched in order and the first match in pre-order wins, so a label shown
        // twice always resolves to the earlier one.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean checked(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    /** The ringtone picker's answer. */
    static Intent picked(String uri) {
        return new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri));
    }

    @Before
    public void bundledSoundsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void opensShowingEveryStoredSetting() {
        mediaStore();
        // Each stored value has a matching check below. Temperatures are shown in both scales: ntl
        // 10 gives 10 × 9/5 + 32 = 50.0℉ and ntm 40 gives 104.0℉. The song name comes from asn
        // rather than from alarmSongPath, and pfrt's .../7 shows as "Tone 7" through the Media
        // provider.
        prefs.edit().putBoolean("nSilentMode", true).putString("nStartTime", "22:30").putString("nEndTime", "06:45")
                .putBoolean("nNotificationMode", true).putBoolean("nPickupMode", true).putBoolean("powOff", true)
                .putBoolean("nSndCnn", false).putBoolean("ndch", false).putBoolean("nIsTm", true)
                .putInt("nVolume", 6).putInt("ntl", 10).putInt("ntm", 40)
                .putInt("nAlertMode", 2).putInt("nBatteryStatusCautionAlert", 2).putBoolean("nTLow", true)
                .putInt("nTrickleTimes", 3).putInt("nBatteryLevel", 90).putInt("sLangRdo", 6)
                .putString("alarmSongPath", "/external/audio/media/12").putString("asn", "Morning")
                .putString("pfrt", "content://media/internal/audio/media/7").commit();

        ProSettingActivity settings = openSettings();

        assertTrue(checked(settings, R.id.toggle_1));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button10).getVisibility());
        assertEquals("22:30", text(settings, R.id.textView8));
        assertEquals("06:45", text(settings, R.id.textView10));
        assertTrue(checked(settings, R.id.toggle_2));
        assertTrue(checked(settings, R.id.toggle_3));
        assertTrue(checked(settings, R.id.toggle_4));
        assertFalse(checked(settings, R.id.toggle_7));
        assertFalse(checked(settings, R.id.toggle_8));
        assertTrue(checked(settings, R.id.temp_level_toggle));
        assertEquals(6, ((SeekBar) settings.findViewById(R.id.seekBar2)).getProgress());
        assertEquals("6", text(settings, R.id.textView5));
        assertEquals("10\u2103", text(settings, R.id.text_view_low));
        assertEquals("50.0\u2109", text(settings, R.id.text_view_low2));
        assertEquals("40\u2103", text(settings, R.id.text_view_high));
        assertEquals("104.0\u2109", text(settings, R.id.text_view_high2));
        assertEquals("Sound and vibration", text(settings, R.id.textView30));
        assertEquals("Off", text(settings, R.id.textView34));
        assertEquals("On", text(settings, R.id.textOnOff2));
        assertEquals("On", text(settings, R.id.textOnOff));
        assertEquals("3 times", text(settings, R.id.textMinute));
        assertEquals("Alarm level : 90%", text(settings, R.id.txtBL));
        assertEquals("Deutsch", text(settings, R.id.txtView2));
        assertEquals("Alarm sound:\nMorning", text(settings, R.id.textSong));
        assertEquals("Alarm sound:\nTone 7", text(settings, R.id.ringtoneName));
    }

    @Test
    public void volumeBarAndButtonsStoreTheVolumeAndPreviewTheAlarm() {
        ProSettingActivity settings = openSettings();

        ((SeekBar) settings.findViewById(R.id.seekBar2)).setProgress(4);
        assertEquals(4, prefs.getInt("nVolume", 0));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        tapBeside(settings, R.id.seekBar2, R.string.layout_more);
        assertEquals(5, prefs.getInt("nVolume", 0));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(settings.mediaPlayer.isPlaying());

        tapBeside(settings, R.id.seekBar2, R.string.layout_less);
        assertEquals(4, prefs.getInt("nVolume", 0));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withARingtoneChosenTheVolumeIsTheRingStreamsUpToItsMaximum() {
        mediaStore();
        // With isRingTone set, the song label is read from ringToneUri through the Media provider,
        // and volume changes go to the ring stream instead of the music stream.
        prefs.edit().putBoolean("isRingTone", true).putString("ringToneUri", "content://media/internal/audio/media/8")
                .putInt("nVolume", 6).commit();
        ProSettingActivity settings = openSettings();
        assertEquals("Alarm sound:\nTone 8", text(settings, R.id.textSong));

        // Two steps up from 6 must end exactly at the ring stream's maximum, both in nVolume and
        // on the stream, while the music stream stays at 0.
        tapBeside(settings, R.id.seekBar2, R.string.layout_more);
        tapBeside(settings, R.id.seekBar2, R.string.layout_more);

        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), prefs.getInt("nVolume", 0));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(settings.mediaPlayer.isPlaying());
    }

    @Test
    public void silentHoursAreStoredWithTheirTimesAsHoursAndMinutes() {
        ProSettingActivity settings = openSettings();

        // Turning silent hours on with no stored start time writes the default "23:00".
        settings.findViewById(R.id.toggle_1).performClick();
        assertTrue(prefs.getBoolean("nSilentMode", false));
        assertEquals("23:00", prefs.getString("nStartTime", ""));

        settings.findViewById(R.id.button10).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // button10 edits the start and button11 the end; times are stored as two-digit hours and
        // minutes, so 7 and 5 become "07:05".
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.findViewById(R.id.button11).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", prefs.getString("nStartTime", ""));
        assertEquals("21:30", prefs.getString("nEndTime", ""));
        assertEquals("07:05", text(settings, R.id.textView8));

        settings.findViewById(R.id.toggle_1).performClick();
        assertFalse(prefs.getBoolean("nSilentMode", true));
    }

    @Test
    public void eachSwitchStoresItsKey() {
        // Below API 33 the plug-in and earphone rows are shown.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            tapEachSwitch(openSettings());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /**
     * The two arrays are parallel: switch i writes key i. Each read uses the state before the
     * click as its default, so a key that was never written reads back unchanged and fails the
     * assertion.
     */
    private void tapEachSwitch(ProSettingActivity settings) {

        int[] switches = {R.id.toggle_2, R.id.toggle_3, R.id.toggle_4, R.id.toggle_7, R.id.toggle_8, R.id.toggle_9, R.id.temp_level_toggle};
        String[] keys = {"nNotificationMode", "nPickupMode", "powOff", "nSndCnn", "ndch", "ear", "nIsTm"};
        for (int i = 0; i < switches.length; i++) {
            boolean was = checked(settings, switches[i]);
            settings.findViewById(switches[i]).performClick();
            assertEquals(keys[i], !was, prefs.getBoolean(keys[i], was));
        }

        // Opening the app on plug-in and the plug-in alert exclude each other.
        settings.findViewById(R.id.toggle_5).performClick();
        // Turning on toggle_6 must clear autoExecMode and uncheck toggle_5, and turning toggle_5
        // back on must clear cableOn and uncheck toggle_6.
        assertTrue(prefs.getBoolean("autoExecMode", false));
        settings.findViewById(R.id.toggle_6).performClick();
        assertTrue(prefs.getBoolean("cableOn", false));
        assertFalse(prefs.getBoolean("autoExecMode", true));
        assertFalse(checked(settings, R.id.toggle_5));
        settings.findViewById(R.id.toggle_5).performClick();
        assertTrue(prefs.getBoolean("autoExecMode", false));
        assertFalse(prefs.getBoolean("cableOn", true));
        assertFalse(checked(settings, R.id.toggle_6));
    }

    @Test
    public void temperatureBarsAndButtonsStoreTheLimitsWithinTheirRanges() {
        // Both flags start as true; moving each bar must clear its flag.
        prefs.edit().putBoolean("nIsTa", true).putBoolean("nIsTh", true).commit();
        ProSettingActivity settings = openSettings();

        ((SeekBar) settings.findViewById(R.id.low_temp_seek)).setProgress(12);
        assertEquals(12, prefs.getInt("ntl", 0));
        assertEquals("53.6\u2109", text(settings, R.id.text_view_low2));
        assertFalse(prefs.getBoolean("nIsTa", true));
        tapBeside(settings, R.id.low_temp_seek, R.string.layout_less);
        assertEquals(11, prefs.getInt("ntl", 0));

        ((SeekBar) settings.findViewById(R.id.high_temp_seek)).setProgress(12);
        assertEquals(30, prefs.getInt("ntm", 0));
        assertEquals("30\u2103", text(settings, R.id.text_view_high));
        assertFalse(prefs.getBoolean("nIsTh", true));
        // At 30, less leaves the high limit unchanged, so 30 is the lowest value the buttons
        // reach; more then raises it to 31.
        tapBeside(settings, R.id.high_temp_seek, R.string.layout_less);
        assertEquals(30, prefs.getInt("ntm", 0));
        tapBeside(settings, R.id.high_temp_seek, R.string.layout_more);
        assertEquals(31, prefs.getInt("ntm", 0));
    }

    @Test
    public void batteryOptimisationSwitchSendsItsRequestAndStartsTheServiceOnReturn() {
        ProSettingActivity settings = openSettings();
        // Cleared so the service assertion below only sees what the returning result starts.
        shadowOf(Device.app()).clearStartedServices();

        settings.findViewById(R.id.toggle_b).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        assertEquals("package:" + settings.getPackageName(), request.intent.getDataString());

        // The power manager must report the package as exempt before the result arrives, because
        // on return the screen reads that state to check toggle_b, show c_13 and start
        // ProAndQBatteryService.
        shadowOf((PowerManager) settings.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(settings.getPackageName(), true);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertTrue(checked(settings, R.id.toggle_b));
        assertEquals(settings.getString(R.string.c_13), text(settings, R.id.battery_guide_text));
        assertEquals(ProAndQBatteryService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void changeSongAsksForTheMediaPermissionThenOpensTheMusicScreen() {
        // With the Media provider installed, the granted path leads to ProMusicActivity; without
        // it, the next test's same tap goes to the ringtone picker.
        mediaStore();
        ProSettingActivity settings = openSettings();

        tapBeside(settings, R.id.textSong, R.string.layout_choose);
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_AUDIO}, request.requestedPermissions);
        // Robolectric does not deliver permission results by itself, so the grant is recorded and
        // onRequestPermissionsResult is called directly with the request's code.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent music = shadowOf(settings).getNextStartedActivity();
        assertEquals(ProMusicActivity.class.getName(), music.getComponent().getClassName());
        assertEquals("SETTING", music.getStringExtra("parentview"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void withoutMusicChangeSongOpensTheRingtonePickerAndStoresThePick() {
        // Granted before the screen opens, so the tap asks for no permission and goes straight to
        // the picker.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ProSettingActivity settings = openSettings();

        tapBeside(settings, R.id.textSong, R.string.layout_choose);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The returned pick must be stored in ringToneUri with isRingTone set, and must raise the
        // completion dialog.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, picked("content://media/internal/audio/media/3"));

        assertEquals("content://media/internal/audio/media/3", prefs.getString("ringToneUri", ""));
        assertTrue(prefs.getBoolean("isRingTone", false));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.info_song_complete_text), ((TextView) done.findViewById(R.id.txt_content)).getText().toString());
        // Closed here, so that its wall-clock timer finds nothing to close after this test.
        done.dismiss();
    }

    @Test
    public void deniedMediaPermissionOffersTheRingtonePicker() {
        mediaStore();
        ProSettingActivity settings = openSettings();

        tapBeside(settings, R.id.textSong, R.string.layout_choose);
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // A denial must show the c_16 dialog; cancelling it still opens the ringtone picker.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.c_16), ((TextView) ask.findViewById(R.id.txtContent)).getText().toString());
        ask.findViewById(R.id.buttonCancel).performClick();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void belowApi33ChangeSongAsksForStorageAndADenialOffersTheAppSettings() {
        // Below API 33 the screen asks for READ_EXTERNAL_STORAGE instead of READ_MEDIA_AUDIO, and
        // a denial offers the app details page rather than the picker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            ProSettingActivity settings = openSettings();
            tapBeside(settings, R.id.textSong, R.string.layout_choose);
            ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
            settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals(settings.getString(R.string.info_auth_text), ((TextView) ask.findViewById(R.id.txtContent)).getText().toString());
            ask.findViewById(R.id.buttonConfirm).performClick();
            Intent appSettings = shadowOf(settings).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
            assertEquals("package:" + settings.getPackageName(), appSettings.getDataString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void powerOffTonePickerOpensOnItsOwnToneAndStoresPfrt() {
        mediaStore();
        // The two keys hold different tones, so the checks can tell that this picker uses pfrt
        // only: it opens on tone 7 with request code 777, and the pick of 9 leaves ringToneUri at
        // 8.
        prefs.edit().putString("pfrt", "content://media/internal/audio/media/7")
                .putString("ringToneUri", "content://media/internal/audio/media/8").commit();
        ProSettingActivity settings = openSettings();

        settings.findViewById(R.id.selringtone).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(777, picker.requestCode);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, picked("content://media/internal/audio/media/9"));

        assertEquals("content://media/internal/audio/media/9", prefs.getString("pfrt", ""));
        assertEquals("content://media/internal/audio/media/8", prefs.getString("ringToneUri", ""));
        assertEquals("Alarm sound:\nTone 9", text(settings, R.id.ringtoneName));
    }

    @Test
    public void eachEntryOpensItsScreen() {
        // Parallel arrays: label i must open screens[i]. A new settings screen is opened on each
        // pass because the tapped one finishes; asSubclass satisfies next's bound.
        int[] entries = {R.string.layout_full_charge, R.string.layout_low_battery, R.string.layout_battery_health,
                R.string.layout_notification, R.string.layout_language};
        Class<?>[] screens = {ProVibrateActivity.class, ProTTSActivity.class, ProCautionActivity.class,
                ProNotiActivity.class, ProLanguageActivity.class};
        for (int i = 0; i < entries.length; i++) {
            ProSettingActivity settings = openSettings();
            tap(settings, entries[i]);
            next(settings, screens[i].asSubclass(Activity.class));
            assertTrue(settings.isFinishing());
        }
    }

    @Test
    public void closeRestoresTheVolume() {
        // The music volume is set to 3 before the screen opens; one tap of more leaves the stream
        // at 10, and back must both restore 3 and finish the screen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ProSettingActivity settings = openSettings();
        tapBeside(settings, R.id.seekBar2, R.string.layout_more);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        tap(settings, R.string.layout_back);

        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(settings.isFinishing());
    }
}
