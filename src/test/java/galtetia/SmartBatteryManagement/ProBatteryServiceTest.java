/*
 * Runs the same device scenarios against ProBatteryService, with Build.VERSION.SDK_INT forced to
 * 30 by reflection, or to 28 within a test, and restored afterwards. Here some notices are posted
 * from Timer threads, so posted polls for up to five seconds, and taps are read from each notice's
 * full-screen intent. Charge-log rows are written by AsyncTasks on the serial executor, which
 * awaitTasks waits out before the log is read. At SDK 28, the alert and plug-in screens start as
 * activities, which tests read back from the application's started-activity queue.
 */
package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.battery.util.DateFormatter;

/** ProBatteryService, the service below API 33, run at SDK 30 (28 where a job is only reached below 29). */
@RunWith(RobolectricTestRunner.class)
public class ProBatteryServiceTest {

    /**
     * JUnit creates a new instance for each test, so this captures the real SDK level before
     * belowApi33 changes it.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Service service;

    @Before
    public void belowApi33() {
        // The SDK level must be set before start, because the activity picks its service from
        // SDK_INT and start checks that the service is a ProBatteryService.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    }

    @After
    public void restoreApi() {
        // SDK_INT is a static field, so it is restored to keep the forced value from reaching
        // later tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static SharedPreferences prefs() {
        return Device.app().getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
    }

    private void start() throws Exception {
        service = Device.startApp();
        assertTrue(service instanceof ProBatteryService);
    }

    private static Intent battery(int level, int status, int plugged, int temperature, int health) {
        // putExtra replaces the temperature and health that Device.battery set.
        return Device.battery(level, status, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_HEALTH, health);
    }

    /** The first notification on a channel; one posted from a Timer thread are waited for, up to 5 s. */
    private static Notification posted(String channel) throws InterruptedException {
        // Polls 50 times at 100 ms intervals, about 5 s in all, and returns the first match in
        // list order; returns null if nothing appears.
        for (int i = 0; i < 50; i++) {
            for (Notification n : shadowOf(Device.notifications()).getAllNotifications()) {
                if (channel.equals(n.getChannelId())) {
                    return n;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Unlike posted, this counts only what has already been posted and does not wait.
     */
    private static int count(String channel) {
        int count = 0;
        for (Notification n : shadowOf(Device.notifications()).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) {
                count++;
            }
        }
        return count;
    }

    private static Intent tap(Notification n) {
        // The notices of this service are read through their full-screen intent.
        return shadowOf(n.fullScreenIntent).getSavedIntent();
    }

    /** Moves the stored start of the charge the given minutes back, as if it had been running that long. */
    private static void chargeBegan(int minutesAgo) {
        // The offset is in long milliseconds; for example, 50 minutes is 3,000,000 ms. This makes
        // the logged charge time come out as 50.
        prefs().edit().putString("logStartDt", DateFormatter.formatTime("yyyy-MM-dd HH:mm:ss",
                System.currentTimeMillis() - minutesAgo * 60000L)).commit();
    }

    /** One column of the charge log's rows, oldest first, each followed by "|". */
    private static String logged(String column) {
        // Flags 0 open the database read-write, and the column name is inserted directly into the
        // query. Rows come in _id order, so "OV|CO|" reads in event order.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.app().getFilesDir().getPath() + "/batteryChargeLog.db", null, 0);
        Cursor rows = db.rawQuery("SELECT " + column + " FROM TB_CHARGE_HISTORY ORDER BY _id", null);
        StringBuilder out = new StringBuilder();
        while (rows.moveToNext()) {
            out.append(rows.getString(0)).append('|');
        }
        rows.close();
        db.close();
        return out.toString();
    }

    /** Waits for the AsyncTasks queued so far, then runs what they post back. */
    private static void awaitTasks() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // every task queued before it has run. The wait gives up after 10 s.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Draining the looper then runs what the tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusNotificationShowsLevelTemperatureAndVolts() throws Exception {
        start();
        // 287 tenths are 28.7 ℃, shown rounded as 29 ℃. The Fahrenheit value is 28.7 × 1.8 + 32 =
        // 83.66, shown as 83.7 ℉.
        Device.send(battery(64, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 287, BatteryManager.BATTERY_HEALTH_GOOD));

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("channel_status_bar", status.getChannelId());
        assertTrue(Device.texts(status), Device.texts(status).contains("|29\u2103  83.7\u2109|64%|4.1V|"));
        assertEquals(R.drawable.b_64, status.getSmallIcon().getResId());
    }

    @Test
    public void statusIconFollowsTheChosenSet() throws Exception {
        start();
        // For this service, sets 0 and 3 both expect b_64, and set 2 expects the temperature icon
        // t_29.
        int[] expected = {R.drawable.b_64, R.drawable.n_64, R.drawable.t_29, R.drawable.b_64};
        for (int set = 0; set < expected.length; set++) {
            prefs().edit().putInt("sBatteryStatus", set).commit();
            Device.send(battery(64, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 287, BatteryManager.BATTERY_HEALTH_GOOD));
            assertEquals("set " + set, expected[set], shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        }
    }

    @Test
    public void chargingToTheChosenLevelPostsTheCompleteAlert() throws Exception {
        prefs().edit().putInt("nBatteryLevel", 80).commit();
        start();
        Device.send(Device.battery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));

        Intent tap = tap(posted("channel-complete"));
        assertEquals(ProMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("fulled", tap.getStringExtra("action"));
        assertEquals(80, tap.getIntExtra("ratio", 0));
        assertTrue(prefs().getBoolean("nIsAlarm", false));
    }

    @Test
    public void fullChargeAlertsOnceAtFullWhateverTheChosenLevelUntilUnplugged() throws Exception {
        prefs().edit().putInt("nBatteryLevel", 80).commit();
        start();
        // The full status alerts at 100 even though the chosen level is 80.
        Device.send(Device.battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(100, tap(posted("channel-complete")).getIntExtra("ratio", 0));

        Device.send(Device.battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        // A second full broadcast adds no second notice while the first alarm is active.
        assertEquals(1, count("channel-complete"));

        Device.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertFalse(prefs().getBoolean("nIsAlarm", true));
    }

    @Test
    public void fastChargeModeCountsDownThreeMinutesThenRaisesTheTrickleAlert() throws Exception {
        // With bfcm and ist on, a full broadcast stores fullStartDt and starts a countdown instead
        // of posting the complete notice.
        prefs().edit().putBoolean("bfcm", true).putBoolean("ist", true).commit();
        start();
        Device.send(Device.battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        assertFalse(prefs().getString("fullStartDt", "").isEmpty());
        assertEquals(0, count("channel-complete"));

        // With ist set, a later full broadcast starts the countdown again in place of the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Device.send(Device.battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        // 179 s after the restarted countdown, nothing has started; 2 s later, at 181 s,
        // ProMainActivity is started directly with TRICKLE_FULL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent alert = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(ProMainActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("TRICKLE_FULL", alert.getStringExtra("action"));
        assertEquals(100, alert.getIntExtra("ratio", 0));
    }

    @Test
    public void fastChargeModeAtAChosenLevelBelowFullRaisesTrickleFull() throws Exception {
        prefs().edit().putBoolean("bfcm", true).putInt("nBatteryLevel", 85).commit();
        start();
        // Fast-charge mode on USB: reaching the chosen level of 85 raises TRICKLE_FULL without a
        // countdown.
        Device.send(Device.battery(85, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));

        Intent tap = tap(posted("channel-complete"));
        assertEquals("TRICKLE_FULL", tap.getStringExtra("action"));
        assertEquals(85, tap.getIntExtra("ratio", 0));
    }

    @Test
    public void plugInPostsThePluginNoticeAndStoresTheStartOfTheCharge() throws Exception {
        prefs().edit().putBoolean("cableOn", true).commit();
        start();
        Device.send(Device.battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));

        Intent tap = tap(posted("channel-plugin"));
        assertEquals(ProPluginNotiActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(40, tap.getIntExtra("ratio", 0));
        assertEquals("40", prefs().getString("logStartRate", ""));
        assertFalse(prefs().getString("logStartDt", "").isEmpty());
    }

    @Test
    public void below29PlugInAndFullChargeOpenTheirScreensDirectly() throws Exception {
        // Below SDK 29, the plug-in and full-charge screens are opened with startActivity instead
        // of being posted as notices.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        prefs().edit().putBoolean("cableOn", true).commit();
        start();
        Device.send(Device.battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent plugin = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(ProPluginNotiActivity.class.getName(), plugin.getComponent().getClassName());
        assertEquals(40, plugin.getIntExtra("ratio", 0));

        Device.send(Device.battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("fulled", shadowOf(Device.app()).getNextStartedActivity().getStringExtra("action"));
    }

    @Test
    public void unplugLogsTheChargeAndRaisesThePowerOffNotice() throws Exception {
        prefs().edit().putBoolean("powOff", true).commit();
        start();
        // The level is 60 before the cable is connected and 100 before the charge start is moved
        // back 50 minutes. This yields the logged note "60%  →  100%" and a charge time of 50.
        Device.send(Device.battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.send(Device.battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        chargeBegan(50);

        Device.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("poweroff", tap(posted("channel-poweroff")).getStringExtra("action"));
        // The main looper is advanced one second so that what the disconnect scheduled within that
        // time runs; awaitTasks then lets the log insert finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitTasks();

        assertEquals("FU|", logged("_type"));
        assertEquals("50|", logged("_charge_time"));
        assertEquals("60%  \u2192  100%|", logged("_note_column1"));
    }

    @Test
    public void unplugBelowFullIsLoggedAsNormalAndPowerOffNeedsItsSetting() throws Exception {
        start();
        // powOff is not set here, so pulling the cable at 70% logs a NO row but posts no power-off
        // notice.
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.send(Device.battery(70, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        chargeBegan(20);

        Device.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitTasks();
        assertEquals("NO|", logged("_type"));
        assertEquals(0, count("channel-poweroff"));
    }

    @Test
    public void lowBatteryAtATierLevelPostsTheLowNoticeOncePerDischarge() throws Exception {
        prefs().edit().putBoolean("nTLow", true).commit();
        start();
        Device.send(Device.battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));

        Intent tap = tap(posted("channel-battery-low"));
        assertEquals(ProMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("tts", tap.getStringExtra("action"));
        assertEquals(20, tap.getIntExtra("ratio", 0));
        assertEquals("LOW", tap.getStringExtra("sType"));

        Device.notifications().cancelAll();
        Device.send(Device.battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(0, count("channel-battery-low"));
        // Charging at 21 ends the discharge and re-arms the tier.
        Device.send(Device.battery(21, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        Device.send(Device.battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(1, count("channel-battery-low"));
    }

    @Test
    public void lowBatteryNeedsItsTierAndIsReArmedOnceTheLevelRises() throws Exception {
        // t30 is latched at 30 while no tier is on.
        prefs().edit().putInt("t30", 30).commit();
        start();
        // With no low tier on, 31 leaves the latch untouched.
        Device.send(Device.battery(31, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals("no alert on, no re-arm", 30, prefs().getInt("t30", 0));

        prefs().edit().putBoolean("nTFirst", true).commit();
        // At 20, nTLow is off, so nothing happens. At 30, the tier is on but still latched, so
        // nothing is posted either.
        Device.send(Device.battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        Device.send(Device.battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals("tier off, then latched", 0, count("channel-battery-low"));
        // Once a tier is on, rising to 31 clears the latch. Level 30 while charging still does not
        // alert, but 30 while discharging does.
        Device.send(Device.battery(31, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(0, prefs().getInt("t30", -1));
        Device.send(Device.battery(30, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("charging", 0, count("channel-battery-low"));
        Device.send(Device.battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals("FIRST_LOW", tap(posted("channel-battery-low")).getStringExtra("sType"));
    }

    @Test
    public void customLowLevelReplacesTheTiers() throws Exception {
        // With lowsel 1, only nClvl of 12 counts, so nTLow's 20% tier stays silent. Broadcasts
        // that are NOT_CHARGING and unplugged are handled as discharging here.
        prefs().edit().putBoolean("nTLow", true).putInt("lowsel", 1).putInt("nClvl", 12).commit();
        start();
        Device.send(Device.battery(20, BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0));
        assertEquals(0, count("channel-battery-low"));
        Device.send(Device.battery(12, BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0));

        Intent tap = tap(posted("channel-battery-low"));
        assertEquals(12, tap.getIntExtra("ratio", 0));
        assertEquals("LOW", tap.getStringExtra("sType"));
        Device.notifications().cancelAll();
        Device.send(Device.battery(12, BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0));
        assertEquals(0, count("channel-battery-low"));
    }

    @Test
    public void highTemperaturePostsTheTemperatureCaution() throws Exception {
        // nIsTm is on without limits stored; 360 tenths (36 ℃) raise the caution under the
        // service's defaults.
        prefs().edit().putBoolean("nIsTm", true).commit();
        start();
        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 360, BatteryManager.BATTERY_HEALTH_GOOD));

        Intent tap = tap(posted("channel-danger-alert"));
        assertEquals("CautionTemperature", tap.getStringExtra("action"));
        // This service shows one decimal place for Celsius: 36.0 ℃ and 96.8 ℉ (36 × 1.8 + 32).
        assertEquals("36.0\u2103(96.8\u2109)", tap.getStringExtra("Temperature"));
    }

    @Test
    public void temperatureAlertsAtTheLowLimitOncePerColdSpellAndLeavesHealthToTheOtherMode() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // 100 tenths are exactly the low limit of 10 ℃, and the caution fires at that value.
        prefs().edit().putBoolean("nIsTm", true).putInt("ntl", 10).commit();
        start();
        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 100, BatteryManager.BATTERY_HEALTH_COLD));

        Intent alert = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals("CautionTemperature", alert.getStringExtra("action"));
        assertEquals("10.0\u2103(50.0\u2109)", alert.getStringExtra("Temperature"));
        // The COLD health in the same broadcast starts no second activity while temperature
        // caution is on.
        assertNull("health is not reported", shadowOf(Device.app()).getNextStartedActivity());

        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 100, BatteryManager.BATTERY_HEALTH_COLD));
        assertNull("once", shadowOf(Device.app()).getNextStartedActivity());

        // 200 tenths (20 ℃) are inside the limits and re-arm the cold alert.
        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 200, BatteryManager.BATTERY_HEALTH_GOOD));
        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 100, BatteryManager.BATTERY_HEALTH_COLD));
        assertEquals("again after warming", "CautionTemperature", shadowOf(Device.app()).getNextStartedActivity().getStringExtra("action"));
    }

    @Test
    public void overheatPostsTheDangerNoticeAndLogsACautionRow() throws Exception {
        start();
        // The cable is connected before the health broadcast, as in the other caution-logging
        // tests.
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        awaitTasks();

        Intent tap = tap(posted("channel-danger-alert"));
        assertEquals("dangerAlert", tap.getStringExtra("action"));
        assertEquals(BatteryManager.BATTERY_HEALTH_OVERHEAT, tap.getIntExtra("batteryhs", 0));
        assertEquals("OH|", logged("_type"));
        assertEquals("The battery is overheating.|", logged("_etc"));
    }

    @Test
    public void healthAlertsAreTypedAndCanBeSwitchedOff() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        start();
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE));
        assertEquals(BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, shadowOf(Device.app()).getNextStartedActivity().getIntExtra("batteryhs", 0));
        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, BatteryManager.BATTERY_HEALTH_COLD));
        assertEquals(BatteryManager.BATTERY_HEALTH_COLD, shadowOf(Device.app()).getNextStartedActivity().getIntExtra("batteryhs", 0));
        awaitTasks();
        assertEquals("OV|CO|", logged("_type"));

        // A value of 2 for nBatteryStatusCautionAlert turns health alerts off, so a later overheat
        // starts nothing.
        prefs().edit().putInt("nBatteryStatusCautionAlert", 2).commit();
        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void aServiceStartedAgainOrSwipedAwayHandlesEachBroadcastOnce() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        start();
        // Starting the service again and removing its task must not register its receivers twice:
        // one broadcast gives one activity start and one log row.
        service.onStartCommand(null, 0, 2);
        service.onTaskRemoved(null);
        Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The activity queue is cleared first, so only what the overheat starts is checked.
        shadowOf(Device.app()).clearNextStartedActivities();

        Device.send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, BatteryManager.BATTERY_HEALTH_OVERHEAT));

        assertEquals("dangerAlert", shadowOf(Device.app()).getNextStartedActivity().getStringExtra("action"));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        awaitTasks();
        assertEquals("OH|", logged("_type"));
    }

    @Test
    public void headsetPlugAndUnplugAreStored() throws Exception {
        start();
        Device.send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(prefs().getBoolean("nHeadSetPlug", false));
        Device.send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(prefs().getBoolean("nHeadSetPlug", true));
    }

    @Test
    public void destroyedServiceIsStartedAgainByTheKeepAliveAlarm() throws Exception {
        start();
        AlarmManager alarmManager = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        service.onTaskRemoved(null);
        // Swiping the task away sets the same alarm; it is taken off to see the destroy set it again.
        alarmManager.cancel(alarms.getNextScheduledAlarm().operation);
        service.onDestroy();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Rounding to the nearest minute absorbs the milliseconds that have passed since the alarm
        // was set.
        assertEquals(30, Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0));

        // The started-service queue is cleared first, so the next started service is the one the
        // alarm fires.
        shadowOf(Device.app()).clearStartedServices();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProBatteryService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
    }
}
