/*
 * Runs as a started, sticky service that registers one receiver for battery, power and headset
 * broadcasts and sends each broadcast to a handler. updateBatteryState copies a battery intent
 * into the cached fields. The charge alerts, the status notification and the unplug log then read
 * batteryPercent and the other fields from there. Alerts are high-importance full-screen
 * notifications from API 29; below that they start an activity directly. One-shot preference flags
 * (nIsAlarm, bfcm, isc, nIsTa, nIsTh, the t-level keys and tc) stop an alert from repeating, and
 * later broadcasts re-arm them. When the service is destroyed or its task is removed, it sets an
 * alarm for ServiceAlarmReceiver.
 */
package galtetia.SmartBatteryManagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;


import galtetia.SmartBatteryManagement.common.ServiceAlarmReceiver;

import androidx.core.app.NotificationCompat;

import app.battery.util.BaseActivity;
import app.battery.util.DateFormatter;

import app.charge.ChargeLogTask;


import java.util.Timer;
import java.util.TimerTask;

/**
 * A started service that keeps a status-bar battery notification, in the foreground from API 26,
 * and raises charge, temperature, health and low-battery alerts. All settings and one-shot flags
 * live in the SBMSPP preferences. Values are written as strings through
 * BaseActivity.putString and read back with getBoolean and getInt.
 */
public class ProBatteryService extends Service {

    /**
     * Assigned again on every showBatteryNotification call and in onDestroy. onDestroy uses it
     * only to cancel the notification that is posted below API 26.
     */
    public NotificationManager notificationManager;
    /**
     * Id of the plain status notification posted below API 26, which onDestroy cancels. The
     * foreground variants from API 26 pass their own ids, 2020 or 2010, to startForeground, so
     * this cancel does not reach them.
     */
    private static int statusNotificationId = 1005;
    /**
     * Set at the start of every broadcast. The delayed unplug log task and onDestroy read it, so
     * it is null until the first broadcast arrives. In that case the lookup in onDestroy throws
     * into its catch and the cancel is skipped.
     */
    Context appContext;
    /**
     * The fields from here down to voltage hold the last battery intent that had EXTRA_PRESENT
     * set. updateBatteryState writes them and the alert code reads them. All start at zero, so
     * batteryPercent reads 0 until the first such intent is handled.
     */
    int plugType;
    int batteryStatus;
    int batteryScale;
    int batteryLevel;
    /**
     * Whole percent from level*100/scale using integer division. For example, level 57 of scale
     * 100 gives 57, and level 1 of scale 3 gives 33.
     */
    int batteryPercent;
    /**
     * Raw EXTRA_TEMPERATURE in tenths of a degree Celsius, for example 253 for 25.3. It is -1 when
     * the extra is missing.
     */
    int temperature;
    int batteryHealth;
    /**
     * Volts once updateBatteryState divides the millivolt extra by 1000, so 4123 becomes 4.123. A
     * missing extra stays at -1.0.
     */
    double voltage;
    /**
     * Status code handed to the unplug charge log: FU when the cached percent is above 99,
     * otherwise NO.
     */
    String chargeState = "";
    /**
     * Rebuilt from scratch on every showBatteryNotification call, so no state carries over between
     * refreshes.
     */
    RemoteViews notificationViews;
    /**
     * The three-minute countdown that starts once a full or above-99% reading arrives in bfcm
     * mode. cancelTrickleTimer stops it but keeps the reference.
     */
    CountDownTimer trickleTimer = null;

    /**
     * One try block wraps every branch, and any exception is swallowed. A failure in an earlier
     * branch therefore also skips the headset handling and checkLowBatteryLevel in the same call.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept in a field so that the Runnable posted below and onDestroy can use a context
            // after this call returns.
            appContext = context;
            String action = intent.getAction();

            try {
                // When action is null, no branch matches, but checkLowBatteryLevel still runs at
                // the end.
                if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // The battery broadcast refreshes the cached fields, evaluates the charge
                    // alerts and redraws the status notification.
                    handleBatteryChanged(context, intent);
                } else if (action != null && action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    // handlePowerConnected catches its own exceptions, so the two log-start values
                    // below are always written after it runs.
                    handlePowerConnected(context, intent);
                    // The start time uses the same pattern as fullStartDt, so both can be parsed
                    // the same way.
                    BaseActivity.putString(context, "logStartDt", DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                    // Takes the cached batteryPercent. updateBatteryState leaves it untouched when
                    // this intent has no EXTRA_PRESENT, so the value can come from the last
                    // battery broadcast.
                    BaseActivity.putString(context, "logStartRate", String.valueOf(batteryPercent));
                } else if (action != null && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    // Unplugging re-arms both the charge-alert flag and isc, so the next plug-in
                    // or full reading can raise alerts again.
                    BaseActivity.putString(context, "nIsAlarm", "0");
                    BaseActivity.putString(context, "isc", "0");
                    // For example, 100% logs FU and 99% logs NO. The value is read again when the
                    // delayed task below runs.
                    if (batteryPercent > 99) {
                        chargeState = "FU";
                    } else {
                        chargeState = "NO";
                    }
                    BaseActivity.putString(context, "init_music_off", "");
                    // The log task runs 1000 ms later on the looper of the thread that created
                    // this Handler. It reads batteryPercent and chargeState at that moment, so a
                    // broadcast handled in between changes what gets logged.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ChargeLogTask chargeLogTask = new ChargeLogTask(appContext, "NONPLUG");
                            chargeLogTask.execute(String.valueOf(batteryPercent), "CHARGE", chargeState);
                        }
                    }, 1000);
                    //충전팝업 중 연결해제 됐을 때
                    SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
                    // bfcm reads true while the full-charge popup flow is active. That state
                    // decides whether this unplug needs extra handling.
                    boolean isFull = shared.getBoolean("bfcm", false);
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    // Below API 22 the lock state cannot be queried and the device is treated as locked.
                    boolean locked;
                    // From API 22, the device counts as locked only when both the device lock and
                    // the keyguard report locked. If either one is clear, it counts as unlocked.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || (keyguardManager.isDeviceLocked() && keyguardManager.isKeyguardLocked())) {
                        locked = true;
                    } else {
                        locked = false;
                    }
                    // Unlocked with bfcm active: the popup state is cleared quietly and the
                    // trickle countdown is stopped. No alert is raised.
                    if(locked==false && isFull){
                        BaseActivity.putString(context, "fullStartDt","");
                        BaseActivity.putString(context, "bfcm","0");
                        cancelTrickleTimer();
                    }else if(isFull){
                        BaseActivity.putString(context, "fullStartDt","");
                        BaseActivity.putString(context, "bfcm","0");
                        // From API 29 the alert is a full-screen notification. Below that, the
                        // activity is started directly.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            // The id cycles through 0 to 9999 with the clock, so 123456789 ms
                            // gives 6789. The same value is the PendingIntent request code, so
                            // alerts with different ids keep separate pending intents, while an
                            // alert with a repeated id replaces the earlier one.
                            int notificationId = (int) (System.currentTimeMillis() % 10000);
                            String contents = context.getResources().getString(R.string.content_txt_38);
                            String title = context.getResources().getString(R.string.cont_44);
                            Intent notificationIntent = new Intent(context, ProMainActivity.class);
                            notificationIntent.putExtra("action", "fastMode");
                            notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            // This alert stays after a tap. With FLAG_NO_CLEAR added below, it
                            // also survives clear-all.
                            boolean autoCancel = false;

                            PendingIntent pendingIntent;
                            // From API 31, a PendingIntent must state whether it is mutable, so
                            // FLAG_IMMUTABLE is added there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            // Creating a channel whose id already exists changes at most its name
                            // and description. The importance set here takes effect only the first
                            // time the channel is created.
                            NotificationChannel channel = new NotificationChannel("channel-complete", title, importance);
                            Notification notification = new NotificationCompat.Builder(context, "channel-complete")
                                    .setContentText(contents)
                                    .setAutoCancel(autoCancel)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setCategory("reminder")
                                    .setSmallIcon(R.drawable.push_icon) // 아이콘
                                    .setFullScreenIntent(pendingIntent, true)
                                    .build();
                            notification.flags |= Notification.FLAG_NO_CLEAR;
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.createNotificationChannel(channel);
                            manager.notify(notificationId, notification);
                        } else {
                            Intent alertIntent = new Intent(context, ProMainActivity.class);
                            alertIntent.putExtra("action", "fastMode");
                            alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(alertIntent);
                        }
                        cancelTrickleTimer();
                    }
                    // This check does not depend on bfcm or the lock state. Whenever powOff reads
                    // true, every unplug raises a poweroff alert: a notification from API 29, or
                    // an activity start below that.
                    if (shared.getBoolean("powOff", false)) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            int notificationId = (int) (System.currentTimeMillis() % 10000);
                            String contents = context.getResources().getString(R.string.cont_29);
                            String title = context.getResources().getString(R.string.cont_44);
                            Intent notificationIntent = new Intent(context, ProMainActivity.class);
                            notificationIntent.putExtra("action", "poweroff");
                            notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            // Unlike the fastMode alert above, this one is dismissed by a tap and
                            // carries no FLAG_NO_CLEAR.
                            boolean autoCancel = true;

                            PendingIntent pendingIntent;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            NotificationChannel channel = new NotificationChannel("channel-poweroff", title, importance);
                            Notification notification = new NotificationCompat.Builder(context, "channel-poweroff")
                                    .setContentText(contents)
                                    .setAutoCancel(autoCancel)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setCategory("reminder")
                                    .setSmallIcon(R.drawable.push_icon) // 아이콘
                                    .setFullScreenIntent(pendingIntent, true)
                                    .build();
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.createNotificationChannel(channel);
                            manager.notify(notificationId, notification);
                        } else {
                            Intent alertIntent = new Intent(context, ProMainActivity.class);
                            alertIntent.putExtra("action", "poweroff");
                            alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(alertIntent);
                        }

                    }
                }

                // The headset intent goes through the same receiver, so it also passes through
                // checkLowBatteryLevel below.
                if (action != null && action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // Only states 0 and 1 are stored. The -1 default for a missing extra, and any
                    // other value, leave nHeadSetPlug unchanged.
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0: // 이어폰이 꽂혀 있지 않는 경우
                            BaseActivity.putString(context, "nHeadSetPlug", "0");
                            break;
                        case 1: // 이어폰을 꽂은 경우
                            BaseActivity.putString(context, "nHeadSetPlug", "1");
                            break;
                    }
                }

                // Runs for every action. It reads status and level from this intent, so intents
                // without battery extras fall to the UNKNOWN default and announce nothing.
                checkLowBatteryLevel(context, intent);
            } catch (Exception e) {
            }
        }
    };


    /*===================================================
     * Section: Life cycle
     *===================================================*/
    @Override
    public IBinder onBind(final Intent intent) {
        // Start-only service: a bind request reaches this method and throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a placeholder notification with zero values is posted at once.
        // showBatteryNotification calls startForeground on those versions, so the service is in
        // the foreground before any battery broadcast arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showBatteryNotification(this.getApplicationContext(), 0, 0.0, 0.0);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering comes first so that no broadcast reaches the handlers during teardown.
            // If it throws because no receiver is registered, the catch also skips the cancel
            // below.
            unregisterReceiver(batteryReceiver);
            notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Only the pre-API-26 id is cancelled here.
                notificationManager.cancel(statusNotificationId);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
        // Runs after the try block whether or not the cleanup threw, so every destroy requests the
        // alarm.
        scheduleServiceAlarm(this, "onDestroy");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each start re-posts the placeholder, so a start always puts the service in the
            // foreground again on API 26 and above.
            showBatteryNotification(this.getApplicationContext(), 0, 0.0, 0.0);
        }
        // Safe to repeat on every start, because registerBatteryReceiver drops any earlier
        // registration before adding the new one.
        registerBatteryReceiver();

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Registers again so the receiver stays active after the task goes away, then schedules
        // the alarm as onDestroy does.
        this.registerBatteryReceiver();
        super.onTaskRemoved(rootIntent);
        scheduleServiceAlarm(this, "onTaskRemoved");
    }
    /*===================================================
     * Common
     *===================================================*/
    private void setAlarmFlag(Context context, SharedPreferences shared) {
        // While nIsAlarm reads true, handleBatteryChanged and handlePowerConnected raise no
        // further charge alerts. It is written back to 0 on unplug, on discharge, or when a
        // charging percent moves away from the target.
        BaseActivity.putString(context, "nIsAlarm", "1");

    }

    /**
     * Cancels any running countdown before creating a new one, so at most one countdown object is
     * counting at a time.
     */
    private void startTrickleTimer(SharedPreferences shared) {

        cancelTrickleTimer();
        try {
            // 180000 ms with 1000 ms ticks means three minutes and about 180 tick logs.
            // CountDownTimer delivers its callbacks on the looper of the thread that created it.
            trickleTimer = new CountDownTimer(180000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.i("TRICKLE", "Trickle charge remaining timer(second) : " + millisUntilFinished/1000);
                }

                // Sends an explicit broadcast to CounterDownReceiver. Its ratio is the cached
                // batteryPercent at the moment the countdown ends, not when it started.
                public void onFinish() {
                    Log.i("TRICKLE", "Trickle charge remaining timer finished...");
                    Intent intent = new Intent("galtetia.SmartBatteryManagement.countdown_br");
                    intent.putExtra("ratio",batteryPercent);
                    intent.setComponent(new ComponentName("galtetia.SmartBatteryManagement", "galtetia.SmartBatteryManagement.common.receiver.CounterDownReceiver"));
                    sendBroadcast(intent);
                }
            }.start();

        }catch(Exception ex){
            // If creating or starting the timer throws, the same broadcast is sent right away, so
            // the receiver still gets the event, only without the three-minute wait.
            trickleTimer = null;
            Intent intent = new Intent("galtetia.SmartBatteryManagement.countdown_br");
            intent.putExtra("ratio",batteryPercent);
            intent.setComponent(new ComponentName("galtetia.SmartBatteryManagement", "galtetia.SmartBatteryManagement.common.receiver.CounterDownReceiver"));
            sendBroadcast(intent);
        }

    }

    /**
     * Cancels without clearing the field, so later calls reach the same timer object. A new
     * countdown cancels the running one first.
     */
    private void cancelTrickleTimer(){
        if(trickleTimer != null){
            trickleTimer.cancel();
        }
    }

    /**
     * A fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent every time. A new
     * set() therefore replaces the pending alarm instead of adding a second one.
     */
    private static final int SERVICE_ALARM_REQUEST_CODE = 2010;

    /**
     * Any failure here is swallowed, including a null AlarmManager. The reason argument does not
     * change what is scheduled.
     */
    private void scheduleServiceAlarm(Context context, String reason) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(context, ServiceAlarmReceiver.class);

            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, SERVICE_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, SERVICE_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // RTC_WAKEUP is wall-clock time that wakes the device. 30 * 60 * 1000
            // = 1,800,000 ms, which is 30 minutes. From API 19, set() is inexact, so delivery may
            // come later.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (30 * 60 * 1000), pendingIntent);
        } catch (Exception e) {
        }
    }

    @SuppressLint("WrongConstant")
    private void handlePowerConnected(Context context, Intent intent) {

        try {
            // Refreshes the cached fields first. If this intent has no EXTRA_PRESENT, the fields
            // keep their values from the last battery broadcast.
            updateBatteryState(context, intent);
            SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
            boolean nIsAlarm = shared.getBoolean("nIsAlarm", false);
            boolean cableOn = shared.getBoolean("cableOn", false);
            boolean autoExecMode = shared.getBoolean("autoExecMode", false);
            int nBatteryLevel = shared.getInt("nBatteryLevel", 100);

            // Nothing happens while nIsAlarm is set, so a charge alert that was already raised is
            // not repeated on every plug-in.
            if (!nIsAlarm) {
                //케이블 충전알림 설정 켜져있는 경우
                if (cableOn) {

                    // Cable alerts on and autoExecMode off: either the full-charge alert or the
                    // plug-in popup aimed at ProPluginNotiActivity.
                    if (!autoExecMode) {
                        //충전 중 배터리 100 (충전 알람 조건)
                        if ((!shared.getBoolean("nrelCharging", false) && batteryPercent > 99)
                                || nBatteryLevel == batteryPercent) {

                            setAlarmFlag(context, shared);
                            notifyFullyCharged(context, intent);
                        } else {
                            // Otherwise a plug-in popup carries the cached percent as ratio. From
                            // API 29 it is a notification posted after a delay; below that the
                            // activity is started directly.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                int notificationId = (int) (System.currentTimeMillis() % 10000);
                                String contents = context.getResources().getString(R.string.info_contents_txt_3);
                                String title = context.getResources().getString(R.string.cont_44);
                                Intent notificationIntent = new Intent(context, ProPluginNotiActivity.class);
                                notificationIntent.putExtra("action", "start");
                                notificationIntent.putExtra("ratio", batteryPercent);
                                notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                boolean autoCancel = true;

                                PendingIntent pendingIntent;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                } else {
                                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                }

                                NotificationChannel channel = new NotificationChannel("channel-plugin", title, importance);
                                Notification notification = new NotificationCompat.Builder(context, "channel-plugin")
                                        .setContentText(contents)
                                        .setAutoCancel(autoCancel)
                                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                                        .setCategory("reminder")
                                        .setSmallIcon(R.drawable.push_icon) // 아이콘
                                        .setFullScreenIntent(pendingIntent, true)
                                        .build();
                                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.createNotificationChannel(channel);
                                // The Timer runs its own background thread. Cancelling it inside
                                // the task lets that thread finish after the single delayed post.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        manager.notify(notificationId, notification);
                                        timer.cancel();
                                    }
                                }, 1000);
                            } else {
                                startPluginActivity(context);
                            }
                        }
                    } else {
                        // Same full-charge test as above. The fallback is showPluginNotification,
                        // which opens ProMainActivity instead of ProPluginNotiActivity.
                        if ((!shared.getBoolean("nrelCharging", false) && batteryPercent > 99)
                                || batteryPercent == nBatteryLevel) {
                            setAlarmFlag(context, shared);
                            notifyFullyCharged(context, intent);
                        } else {
                            showPluginNotification(context);
                        }
                    }
                } else {
                    // With cable alerts off, only autoExecMode can trigger anything. With both
                    // off, plugging in raises no alert.
                    if (autoExecMode) {
                        if ((!shared.getBoolean("nrelCharging", false) && batteryPercent > 99)
                                || batteryPercent == nBatteryLevel) {
                            setAlarmFlag(context, shared);
                            notifyFullyCharged(context, intent);
                        } else {
                            showPluginNotification(context);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("WrongConstant")
    private void showDangerAlert(Context context, int health) {

        try {
            String msg = "";
            String cautionCode = "";

            // health is a BatteryManager health constant: OVERHEAT, OVER_VOLTAGE or COLD. Any
            // other value leaves msg and cautionCode empty but still logs and notifies.
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    msg = context.getResources().getString(R.string.content_txt_64);
                    cautionCode = "OH";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    msg = context.getResources().getString(R.string.content_txt_65);
                    cautionCode = "OV";
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    msg = context.getResources().getString(R.string.content_txt_66);
                    cautionCode = "CO";
                    break;
            }

            // The caution is logged first, with the message and its two-letter code, before any
            // alert is shown. For an unlisted health value, both are empty strings.
            ChargeLogTask chargeLogTask = new ChargeLogTask(context, "CAUTION");
            chargeLogTask.execute(msg, "CAUTION", cautionCode);

            // From API 29 the notification is posted 3000 ms later on a Timer that cancels itself.
            // No flag marks the alert as fired, so each call posts another one.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                // The content text joins a fixed heading and the health message with " | ".
                String title = context.getResources().getString(R.string.content_txt_67) + " | " + msg;
                Intent notificationIntent = new Intent(context, ProMainActivity.class);
                notificationIntent.putExtra("action", "dangerAlert");
                notificationIntent.putExtra("batteryhs", health);
                notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                int importance = NotificationManager.IMPORTANCE_HIGH;
                boolean autoCancel = true;

                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationChannel channel = new NotificationChannel("channel-danger-alert", context.getResources().getString(R.string.cont_44), importance);
                Notification notification = new NotificationCompat.Builder(context, "channel-danger-alert")
                        .setContentText(title)
                        .setAutoCancel(autoCancel)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setCategory("reminder")
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingIntent, true)
                        .build();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        manager.notify(notificationId, notification);
                        timer.cancel();
                    }
                }, 3000);
            } else {
                // Below API 29, FLAG_ACTIVITY_NEW_TASK is required because the activity starts
                // from a service context. The health code rides along as batteryhs.
                Intent alertIntent = new Intent(context, ProMainActivity.class);
                alertIntent.putExtra("action", "dangerAlert");
                alertIntent.putExtra("batteryhs", health);
                alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alertIntent);
            }
        } catch (Exception e) {

        }
    }


    @SuppressLint("WrongConstant")
    private void showTemperatureAlert(Context context, String temperatureString, String minOrMax) {

        // The side flag is set before any alert is shown, so the alert counts as fired even when
        // Do Not Disturb suppresses the notification below. updateBatteryState clears the flag
        // once the reading returns inside its limit. A minOrMax value other than MIN or MAX sets
        // no flag.
        if (minOrMax.equals("MIN")) {
            BaseActivity.putString(context, "nIsTa", "1");
        } else if (minOrMax.equals("MAX")) {
            BaseActivity.putString(context, "nIsTh", "1");
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // From API 29, a non-zero zen_mode skips the notification entirely, and nothing
            // retries it later.
            if (!isDoNotDisturbOn()) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                String contents = context.getResources().getString(R.string.cont_61);
                String title = context.getResources().getString(R.string.content_txt_67) + " | " + contents;
                Intent notificationIntent = new Intent(context, ProMainActivity.class);
                notificationIntent.putExtra("action", "CautionTemperature");
                notificationIntent.putExtra("Temperature", temperatureString);
                notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                int importance = NotificationManager.IMPORTANCE_HIGH;
                boolean autoCancel = true;

                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Shares channel-danger-alert with showDangerAlert, so both kinds of alert follow
                // one user setting for that channel.
                NotificationChannel channel = new NotificationChannel("channel-danger-alert", context.getResources().getString(R.string.cont_44), importance);
                Notification notification = new NotificationCompat.Builder(context, "channel-danger-alert")
                        .setContentText(title)
                        .setAutoCancel(autoCancel)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setCategory("reminder")
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingIntent, true)
                        .build();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
                Timer timer = new Timer();
                // Delayed by 3000 ms on a Timer that cancels itself, the same pattern as the
                // health alert.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        manager.notify(notificationId, notification);
                        timer.cancel();
                    }
                }, 3000);
            }
        } else {
            // Below API 29, Do Not Disturb is not checked and the activity is always started, with
            // the formatted temperature text attached.
            Intent alertIntent = new Intent(context, ProMainActivity.class);
            alertIntent.putExtra("action", "CautionTemperature");
            alertIntent.putExtra("Temperature", temperatureString);
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alertIntent);
        }

    }

    /**
     * 충전 완료 알림 출력.
     */
    @SuppressLint("WrongConstant")
    private void notifyFullyCharged(Context context, Intent intent) {
        try {
            SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
            // Runs only while isc reads false. The unplug branch writes isc back to 0, re-arming
            // this alert for the next connection. The cached percent goes along as ratio.
            if (!shared.getBoolean("isc", false)) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    int notificationId = (int) (System.currentTimeMillis() % 10000);
                    String contents = context.getResources().getString(R.string.info_contents_txt_5);
                    String title = context.getResources().getString(R.string.cont_44);
                    Intent notificationIntent = new Intent(context, ProMainActivity.class);
                    notificationIntent.putExtra("ratio", batteryPercent);
                    notificationIntent.putExtra("action", "fulled");
                    notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    boolean autoCancel = true;

                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    NotificationChannel channel = new NotificationChannel("channel-complete", title, importance);
                    Notification notification = new NotificationCompat.Builder(context, "channel-complete")
                            .setContentText(contents)
                            .setAutoCancel(autoCancel)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory("reminder")
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true)
                            .build();
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.createNotificationChannel(channel);
                    // Posted at once, with no Timer delay, unlike the plug-in and caution alerts.
                    manager.notify(notificationId, notification);
                } else {
                    Intent alertIntent = new Intent(context, ProMainActivity.class);
                    alertIntent.putExtra("ratio", batteryPercent);
                    alertIntent.putExtra("action", "fulled");
                    alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(alertIntent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 트리클 충전 완료 알림 출력.
     */
    @SuppressLint("WrongConstant")
    private void notifyTrickleFull(Context context, Intent intent) {
        try {
            SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
            // Same isc gate, channel and delivery as notifyFullyCharged. Only the action extra
            // differs: TRICKLE_FULL instead of fulled.
            if (!shared.getBoolean("isc", false)) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    int notificationId = (int) (System.currentTimeMillis() % 10000);
                    String contents = context.getResources().getString(R.string.info_contents_txt_5);
                    String title = context.getResources().getString(R.string.cont_44);
                    Intent notificationIntent = new Intent(context, ProMainActivity.class);
                    notificationIntent.putExtra("ratio", batteryPercent);
                    notificationIntent.putExtra("action", "TRICKLE_FULL");
                    notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    boolean autoCancel = true;

                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    NotificationChannel channel = new NotificationChannel("channel-complete", title, importance);
                    Notification notification = new NotificationCompat.Builder(context, "channel-complete")
                            .setContentText(contents)
                            .setAutoCancel(autoCancel)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory("reminder")
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true)
                            .build();
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.createNotificationChannel(channel);
                    manager.notify(notificationId, notification);
                } else {
                    Intent alertIntent = new Intent(context, ProMainActivity.class);
                    alertIntent.putExtra("ratio", batteryPercent);
                    alertIntent.putExtra("action", "TRICKLE_FULL");
                    alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(alertIntent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The direct-start form of the ProPluginNotiActivity plug-in popup, used below API 29, with
     * the cached percent as ratio.
     */
    private void startPluginActivity(Context context) {
        Intent intent = new Intent(context, ProPluginNotiActivity.class);
        intent.putExtra("action", "start");
        intent.putExtra("ratio", batteryPercent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressLint("WrongConstant")
    private void announceLowBattery(Context context, String sType, int lvl) {

        boolean announce = false;
        String ttsCode = "";
        SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        boolean nTFirst = shared.getBoolean("nTFirst", false);
        boolean nTLow = shared.getBoolean("nTLow", false);
        boolean nTVeryLow = shared.getBoolean("nTVeryLow", false);
        boolean nVeryVeryLow = shared.getBoolean("nVeryVeryLow", false);

        // Each tier announces at two exact levels, and only when the tier is switched on. Each
        // level has its own flag (t30, t25, ... t2) that must still be 0. An announcement sets its
        // flag to 1, and clearReachedThresholds sets it back to 0.
        if ((("FIRST_LOW".equals(sType) && lvl == 30 && nTFirst) && shared.getInt("t30", 0) == 0) ||
                ("FIRST_LOW".equals(sType) && lvl == 25 && nTFirst && shared.getInt("t25", 0) == 0)) {
            announce = true;
            ttsCode = "FIRST_LOW";
        } else if ((("LOW".equals(sType) && lvl == 20 && nTLow) && shared.getInt("t20", 0) == 0)
                || ("LOW".equals(sType) && lvl == 15 && nTLow && shared.getInt("t15", 0) == 0)) {
            announce = true;
            ttsCode = "LOW";
        } else if ((("VERY_LOW".equals(sType) && lvl == 10 && nTVeryLow) && shared.getInt("t10", 0) == 0)
                || ("VERY_LOW".equals(sType) && lvl == 7 && nTVeryLow && shared.getInt("t7", 0) == 0)) {
            announce = true;
            ttsCode = "VERY_LOW";
        } else if ((("VERY_VERY_LOW".equals(sType) && lvl == 5 && nVeryVeryLow) && shared.getInt("t5", 0) == 0)
                || ("VERY_VERY_LOW".equals(sType) && lvl == 2 && nVeryVeryLow && shared.getInt("t2", 0) == 0)) {
            announce = true;
            ttsCode = "VERY_VERY_LOW";
        }

        if (announce) {
            // The key is built from the level, so lvl 15 writes t15, the same flag just tested.
            // Because it is written before the alert, a repeated broadcast at the same level
            // announces nothing.
            BaseActivity.putString(context, "t" + lvl, "1");

            // Both paths send the tts action with the tier code as sType and lvl as ratio, so the
            // receiving activity learns which tier and level were reached.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                String contents = context.getResources().getString(R.string.content_txt_25);
                Intent notificationIntent = new Intent(context, ProMainActivity.class);
                notificationIntent.putExtra("ratio", lvl);
                notificationIntent.putExtra("action", "tts");
                notificationIntent.putExtra("sType", ttsCode);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("NOTIFICATION_ID", notificationId);

                int importance = NotificationManager.IMPORTANCE_HIGH;
                boolean autoCancel = true;

                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Shares channel-battery-low with announceLowBatteryOnce.
                NotificationChannel channel = new NotificationChannel("channel-battery-low", context.getResources().getString(R.string.cont_44), importance);
                Notification notification = new NotificationCompat.Builder(context, "channel-battery-low")
                        .setContentText(contents)
                        .setAutoCancel(autoCancel)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setCategory("reminder")
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingIntent, true)
                        .build();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
                manager.notify(notificationId, notification);
            } else {
                Intent alertIntent = new Intent(context, ProMainActivity.class);
                alertIntent.putExtra("ratio", lvl);
                alertIntent.putExtra("action", "tts");
                alertIntent.putExtra("sType", ttsCode);
                alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alertIntent);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void announceLowBatteryOnce(Context context, String sType, int lvl, SharedPreferences shared) {

        boolean announce = false;
        // A single flag, tc, covers the custom level whatever sType and lvl are.
        // clearReachedThresholds clears tc once the level rises above nClvl. With nClvl 5, the
        // announcement fires once at 5 and fires again only after the level has gone above 5 and
        // come back down.
        if ((shared.getInt("tc", 0) == 0)) {
            announce = true;
        }

        if (announce) {
            // The flag is written before the alert is shown, so a second broadcast at the same
            // level announces nothing.
            BaseActivity.putString(context, "tc", "1");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                String contents = context.getResources().getString(R.string.content_txt_25);
                Intent notificationIntent = new Intent(context, ProMainActivity.class);
                notificationIntent.putExtra("ratio", lvl);
                notificationIntent.putExtra("action", "tts");
                notificationIntent.putExtra("sType", sType);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("NOTIFICATION_ID", notificationId);

                int importance = NotificationManager.IMPORTANCE_HIGH;
                boolean autoCancel = true;

                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationChannel channel = new NotificationChannel("channel-battery-low", context.getResources().getString(R.string.cont_44), importance);
                Notification notification = new NotificationCompat.Builder(context, "channel-battery-low")
                        .setContentText(contents)
                        .setAutoCancel(autoCancel)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setCategory("reminder")
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingIntent, true)
                        .build();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
                manager.notify(notificationId, notification);
            } else {
                Intent alertIntent = new Intent(context, ProMainActivity.class);
                alertIntent.putExtra("ratio", lvl);
                alertIntent.putExtra("action", "tts");
                alertIntent.putExtra("sType", sType);
                alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alertIntent);
            }
        }
    }

    /**
     * 배터리 상태 값 갱신 및 온도/위험 상태 알림 처리.
     *
     * @param context : application context
     * @param intent : broadcast intent
     */
    private void updateBatteryState(Context context, Intent intent) {
        // Get battery informations from the intent.
        if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
            // Without EXTRA_PRESENT, no field changes and no threshold, temperature or health
            // check runs.
            return;
        } else {
            plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Defaults to 100 when absent, so a missing scale leaves the level read as a percent
            // directly.
            batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            // The int extra widens to double here, so the division below yields fractional volts.
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // Integer division. A scale of 0 throws ArithmeticException, which propagates to the
            // caller's catch, and nothing after it in this method runs.
            batteryPercent = batteryLevel * 100 / batteryScale;
            // Only positive readings are converted, so the -1 default stays at -1.0.
            if (voltage > 0.0) {
                voltage /= 1000.0;
            }
        }
        //임계값 클리어
        clearReachedThresholds(context, batteryLevel);
        SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        // Health alerts run only when this value is below 2, and only on the branch where
        // temperature monitoring (nIsTm) is off.
        int cautionAlertSetting = shared.getInt("nBatteryStatusCautionAlert", 0);

        // With nIsTm on, the user's temperature limits replace the health alerts entirely.
        if (shared.getBoolean("nIsTm", false)) {
            // temperature / 10 is integer division before widening, so 253 gives 25.0 and the -1
            // default gives 0.0.
            double degree = temperature / 10;
            // nIsTa and nIsTh record that the low or the high alert has fired. While either is
            // clear, both thresholds are checked, and the low test wins when both match.
            if ((!shared.getBoolean("nIsTa", false)) || (!shared.getBoolean("nIsTh", false))) {

                String temperatureText = String.valueOf(degree) + "\u2103";
                // For 25.0, 1.8*25+32 is 77.0. Rounding to one decimal keeps 77.0, so the text
                // reads 25.0℃(77.0℉).
                double fahrenheit = 1.8 * degree + 32;
                fahrenheit = Math.round(fahrenheit * 10) / 10.0;
                temperatureText += "(" + String.valueOf(fahrenheit) + "\u2109)";

                // With the default limits, 12 fires MIN when nIsTa is clear, 36 fires MAX when
                // nIsTh is clear, and 20 fires neither.
                if (((int) degree <= shared.getInt("ntl", 15)) && (!shared.getBoolean("nIsTa", false))) {
                    showTemperatureAlert(context, temperatureText, "MIN");//최소온도알람
                } else if ((int) degree >= shared.getInt("ntm", 35) && (!shared.getBoolean("nIsTh", false))) {
                    showTemperatureAlert(context, temperatureText, "MAX");//최고온도알람
                }
            }
            // A set flag is cleared once the whole-degree reading is back inside its own limit,
            // e.g. ntl 15 and a reading of 16 clears nIsTa, so each side alerts again next time.
            if (((int) degree) > shared.getInt("ntl", 15) && shared.getBoolean("nIsTa", false)) {
                BaseActivity.putString(context, "nIsTa", "0");
            }
            if (((int) degree) < shared.getInt("ntm", 35) && shared.getBoolean("nIsTh", false)) {
                BaseActivity.putString(context, "nIsTh", "0");
            }
        } else {
            // Each broadcast that reports one of these health values calls showDangerAlert again,
            // since no flag here records that the alert already fired.
            if (cautionAlertSetting < 2) {
                if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    showDangerAlert(context, BatteryManager.BATTERY_HEALTH_OVERHEAT);
                } else if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                    showDangerAlert(context, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE);
                } else if (batteryHealth == BatteryManager.BATTERY_HEALTH_COLD) {
                    showDangerAlert(context, BatteryManager.BATTERY_HEALTH_COLD);
                }
            }
        }

    }


    /**
     * Re-arms the low-battery announcements once the level has risen above a level whose flag is
     * set. The work is done only when BaseActivity.getAlertsEnabled returns true. lvl is the raw
     * EXTRA_LEVEL, not a percent.
     */
    private void clearReachedThresholds(Context context, int lvl) {

        SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        boolean AdVer = BaseActivity.getAlertsEnabled(shared);
        // With AdVer false, no flag is cleared, so reached levels stay marked and their
        // announcements are not repeated.
        if (AdVer) {
            int initLowSel = shared.getInt("lowsel", 0);
            // lowsel above 0 selects the single custom level nClvl, matching the branch in
            // checkLowBatteryLevel. Otherwise the eight fixed levels apply.
            if (initLowSel > 0) {
                // With nClvl 5, a level of 6 or more clears tc, so the custom announcement can
                // fire again the next time the level drops to 5.
                if (lvl > shared.getInt("nClvl", 5) && shared.getInt("tc", 0) > 0) {
                    clearPreference(context, shared, "tc");
                }
            } else {
                int t20 = shared.getInt("t20", 0);
                int t15 = shared.getInt("t15", 0);
                int t10 = shared.getInt("t10", 0);
                int t7 = shared.getInt("t7", 0);
                int t5 = shared.getInt("t5", 0);
                int t2 = shared.getInt("t2", 0);
                int t25 = shared.getInt("t25", 0);
                int t30 = shared.getInt("t30", 0);

                //높은 값 부터 검색되게
                if (lvl > 30 && t30 > 0) {
                    clearPreference(context, shared, "t30");
                } else if (lvl > 25 && t25 > 0) {
                    clearPreference(context, shared, "t25");
                } else if (lvl > 20 && t20 > 0) {
                    clearPreference(context, shared, "t20");
                } else if (lvl > 15 && t15 > 0) {
                    clearPreference(context, shared, "t15");
                } else if (lvl > 10 && t10 > 0) {
                    clearPreference(context, shared, "t10");
                } else if (lvl > 7 && t7 > 0) {
                    clearPreference(context, shared, "t7");
                } else if (lvl > 5 && t5 > 0) {
                    clearPreference(context, shared, "t5");
                } else if (lvl > 2 && t2 > 0) {
                    clearPreference(context, shared, "t2");
                }
            }
        }
    }

    /*===================================================
     * private 메소드
     *===================================================*/

    /**
     * 배터리 충전상태 브로드캐스트 리시버 등록.
     */
    private void registerBatteryReceiver() {
        // A registration left from an earlier start is removed first, so each broadcast is
        // handled once. Unregistering throws when there is none.
        try {
            unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the latest battery state to
        // onReceive at once.
        registerReceiver(this.batteryReceiver, intentFilter);
    }

    /**
     * Writes 0, which the readers treat as not reached. The shared argument is not consulted.
     */
    private void clearPreference(Context context, SharedPreferences shared, String key) {
        BaseActivity.putString(context, key, "0");
    }

    /**
     * Called from the receiver for every action. Status and level come from this intent, not from
     * the cached fields, and the level is the raw EXTRA_LEVEL.
     */
    void checkLowBatteryLevel(Context context, Intent intent) {

        int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

        // Only discharging or not-charging states can announce. A charging device never does.
        if (((batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) || (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING))) {
            //사용자 설정 변경 반영
            SharedPreferences shared;
            shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
            if (shared.getInt("lowsel", 0) > 0) {
                // With nClvl 12, the announcement fires only at exactly 12, with sType LOW.
                if (shared.getInt("nClvl", 5) == level) {
                    announceLowBatteryOnce(context, "LOW", level, shared);
                }
            } else {
                // Levels must match exactly. A reading that moves from 8 straight to 6 never
                // equals 7, so that level's announcement does not happen.
                if (level == 5 || level == 2) {
                    announceLowBattery(context, "VERY_VERY_LOW", level);
                } else if (level == 10 || level == 7) {
                    announceLowBattery(context, "VERY_LOW", level);
                } else if (level == 20 || level == 15) {
                    announceLowBattery(context, "LOW", level);
                } else if (level == 30 || level == 25) {
                    announceLowBattery(context, "FIRST_LOW", level);
                }
            }
        }
    }


    /**
     * Reads the global zen_mode setting, and any non-zero value counts as on. Below API 29, or
     * when the lookup throws, the method returns false.
     */
    private boolean isDoNotDisturbOn(){
        boolean isDnd = false;
        try{
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                int value = Settings.Global.getInt(this.getContentResolver(), "zen_mode");
                if(value == 0){
                    isDnd = false;
                }else{
                    isDnd = true;
                }
            }
        }catch (Exception e){

        }
        return isDnd;
    }

    /**
     * Opens ProMainActivity with no action extra. From API 29 the notification is posted 1000 ms
     * later on a Timer that cancels itself; below that the activity starts directly.
     */
    private void showPluginNotification(Context context) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int notificationId = (int) (System.currentTimeMillis() % 10000);
            String contents = context.getResources().getString(R.string.info_contents_txt_3);
            Intent notificationIntent = new Intent(context, ProMainActivity.class);
            notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            boolean autoCancel = true;

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationChannel channel = new NotificationChannel("channel-plugin", context.getResources().getString(R.string.cont_44), importance);
            Notification notification = new NotificationCompat.Builder(context, "channel-plugin")
                    .setContentText(contents)
                    .setAutoCancel(autoCancel)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory("reminder")
                    .setSmallIcon(R.drawable.push_icon)
                    .setFullScreenIntent(pendingIntent, true)
                    .build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    manager.notify(notificationId, notification);
                    timer.cancel();
                }
            }, 1000);
        } else {
            Intent intent = new Intent(context, ProMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @SuppressLint("WrongConstant")
    private void handleBatteryChanged(Context context, Intent intent) {

        // Battery state update logic.
        updateBatteryState(context, intent);

        // When unset, the target nBatteryLevel defaults to 100 and nIsAlarm to false, so a new
        // install alerts only at a full charge.
        SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        int nBatteryLevel = shared.getInt("nBatteryLevel", 100);
        boolean nIsAlarm = shared.getBoolean("nIsAlarm", false);

        // Counts as connected when any plug type is reported, or when the status is CHARGING even
        // with plugType 0.
        if (plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS || plugType == BatteryManager.BATTERY_PLUGGED_DOCK || batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {

            // While an alert is recorded, only the re-arm check in the else branch below runs.
            if (!nIsAlarm) {
                if (shared.getBoolean("bfcm", false)) { // 충전완료 팝업으로 빠른충전 결과팝업 토글 알람

                    // While the battery is not full and
                    // at most 99%, the only alert in bfcm mode is the trickle one. It fires when
                    // the device is plugged, charging and exactly at a stored target below 100,
                    // e.g. nBatteryLevel 85 and batteryPercent 85.
                    if (batteryStatus != BatteryManager.BATTERY_STATUS_FULL && batteryPercent <= 99) {
                        if ((plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB || plugType == BatteryManager.BATTERY_PLUGGED_DOCK || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) &&
                                batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && nBatteryLevel == batteryPercent && nBatteryLevel < 100) {
                            setAlarmFlag(context, shared);
                            notifyTrickleFull(context, intent);
                        }
                    } else {
                        // Reached when the status is full or the percent is above 99. An empty
                        // fullStartDt means no countdown has been recorded yet. Once it is set,
                        // later broadcasts do nothing unless ist reads true, which restarts the
                        // countdown with a fresh start time.
                        try {

                            String fullStartDt = shared.getString("fullStartDt", "");
                            if ("".equals(fullStartDt)) {
                               BaseActivity.putString(context, "fullStartDt", DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                                startTrickleTimer(shared);
                            } else {
                                if (shared.getBoolean("ist", false)) {
                                   BaseActivity.putString(context, "ist", "0");
                                   BaseActivity.putString(context, "fullStartDt", DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                                    startTrickleTimer(shared);
                                }
                            }
                        } catch (Exception ex) {
                            // If anything above throws, this falls back to the plain full-charge
                            // alert and stops any running countdown.
                            setAlarmFlag(context, shared);
                            notifyFullyCharged(context, intent);
                            cancelTrickleTimer();
                        }
                    }
                } else {
                    // At 100%, the full-charge alert is raised and nIsAlarm is set, so it fires
                    // once until something re-arms it.
                    if (batteryPercent > 99) {
                        setAlarmFlag(context, shared);
                        notifyFullyCharged(context, intent);
                    } else {
                        if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL && batteryPercent > 99) {
                            setAlarmFlag(context, shared);
                            notifyFullyCharged(context, intent);
                        } else if ((plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS || plugType == BatteryManager.BATTERY_PLUGGED_DOCK) &&
                                batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && nBatteryLevel == batteryPercent && nBatteryLevel < 100) {
                            setAlarmFlag(context, shared);
                            notifyFullyCharged(context, intent);
                        } else if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && (batteryPercent > nBatteryLevel || batteryPercent < nBatteryLevel)) {
                            if (batteryPercent < 100) {
                                BaseActivity.putString(context, "nIsAlarm", "0");
                            }
                        }
                    }
                }
            } else {
                // While an alert is recorded, a charging percent that moves away from the target
                // re-arms it. After an alert at 85%, a reading of 86% writes 0, so a later return
                // to 85% can alert again.
                if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING && (batteryPercent > nBatteryLevel || batteryPercent < nBatteryLevel)) {
                    //배터리 알람 중 케이블 추가로 연결할 경우
                    if (batteryPercent < 100) {
                        BaseActivity.putString(context, "nIsAlarm", "0");
                    }
                }
            }
        } else if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) { //USB 케이블 제거하는 경우
            // Discharging or not charging clears a recorded alert, so the next connection starts
            // fresh.
            if (nIsAlarm) {
               BaseActivity.putString(context, "nIsAlarm", "0");
            }
        }
        // From API 26 the notification is redrawn on every battery intent handled here, and
        // showBatteryNotification calls startForeground each time. Below API 26 it is redrawn only
        // while enableNoti reads true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (batteryPercent >= 0) {
                showBatteryNotification(context, batteryPercent, temperature, voltage);
            }
        } else {
            if (batteryPercent >= 0 && shared.getBoolean("enableNoti", false)) {
                showBatteryNotification(context, batteryPercent, temperature, voltage);
            }
        }
    }

    /**
     * Draws from its arguments, not the cached fields. The zero call from onCreate therefore shows
     * 0%, 0℃ 32.0℉ and 0.0V, and picks the icon for 0. Any exception is swallowed.
     */
    public void showBatteryNotification(Context context, int currentCapacity, double tempValue, double voltValue) {
        try {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            /*
             * 기본 상단바쪽에 나오도록 커스텀 화.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 a separate layout is used. The colour bands below are then skipped.
                notificationViews = new RemoteViews(context.getPackageName(), R.layout.noti_for_battery_31);
            } else {
                notificationViews = new RemoteViews(context.getPackageName(), R.layout.pro_notification_for_battery);
            }
            notificationViews.setTextViewText(R.id.textView1, context.getString(R.string.content_txt_45));
            notificationViews.setTextViewText(R.id.textView2, context.getString(R.string.content_txt_1));
            notificationViews.setTextViewText(R.id.textView3, context.getString(R.string.content_txt_2));

            // tempValue is in tenths of a degree and is divided as a double, so 253 gives 25.3.
            // The Celsius text rounds that to 25, while Fahrenheit keeps one decimal: 1.8*25.3+32
            // is 77.54, shown as 77.5, giving "25℃  77.5℉".
            double doubleTemperature = tempValue / 10;

            double tempF = 1.8 * doubleTemperature + 32;
            tempF = Math.round(tempF * 10) / 10.0;
            String temperature = "";
            temperature = String.valueOf(Math.round(doubleTemperature)) + "\u2103" + "  ";
            temperature += String.valueOf(tempF) + "\u2109";
            notificationViews.setTextViewText(R.id.topAreatemTxt, temperature);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Applied below API 31 only. 70 and up is green, 21 to 69 is yellow, and 20 and
                // below is red, so 20 shows red and 21 shows yellow.
                if (currentCapacity >= 70) {
                    notificationViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_green));
                }
                if (70 > currentCapacity && currentCapacity > 20) {
                    notificationViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
                }
                if (currentCapacity <= 20) {
                    notificationViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));
                }
            }
            notificationViews.setTextViewText(R.id.batterylevel, currentCapacity + "%");
            // One decimal place: 4.123 times 10 is 41.23, which rounds to 41, giving "4.1V". The
            // -1.0 default shows as "-1.0V".
            String voltage = Double.toString(Math.round(voltValue * 10) / 10.0);
            notificationViews.setTextViewText(R.id.txt_volt, voltage + "V");

            Intent notificationIntent = new Intent(context, ProMainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingNotificationIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // refreshes instead of creating a new one each time.
                pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the channel is created with IMPORTANCE_NONE. As with every channel,
                // only the first creation fixes the importance.
                NotificationChannel channel = new NotificationChannel("channel_status_bar", context.getResources().getString(R.string.content_txt_43), NotificationManager.IMPORTANCE_NONE);

                NotificationManager notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager2.createNotificationChannel(channel);

                Notification notification = new NotificationCompat.Builder(this, "channel_status_bar")
                        .setAutoCancel(false)
                        .setShowWhen(false)
                        .setSmallIcon(getStatusIconRes(currentCapacity, doubleTemperature))
                        .setContentIntent(pendingNotificationIntent)
                        .setCustomContentView(notificationViews)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .build();
                SharedPreferences shared = context.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
                // fns defaults to true and then marks the notification ongoing. Otherwise it is
                // only protected from clear-all.
                if (shared.getBoolean("fns", true)) {
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                } else {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                // Calling startForeground again with the same id updates the existing foreground
                // notification rather than adding a second one.
                startForeground(2020, notification);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                // On API 31 and 32 the channel is created with low importance and no launcher
                // badge, and the description text is set.
                NotificationChannel channel = new NotificationChannel("channel_status_bar", context.getResources().getString(R.string.content_txt_43), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(context.getResources().getString(R.string.cont_44));
                channel.setShowBadge(false);
                NotificationManager notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager2.createNotificationChannel(channel);

                Notification notification = new NotificationCompat.Builder(this, "channel_status_bar")
                        .setAutoCancel(false)
                        .setSmallIcon(getStatusIconRes(currentCapacity, doubleTemperature))
                        .setContentIntent(pendingNotificationIntent)
                        .setCustomContentView(notificationViews)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                startForeground(2020, notification);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 to 30 use setContent with the older layout and foreground id 2010, not
                // 2020.
                NotificationChannel channel = new NotificationChannel("channel_status_bar", context.getResources().getString(R.string.content_txt_43), NotificationManager.IMPORTANCE_NONE);
                NotificationManager notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager2.createNotificationChannel(channel);

                Notification notification = new NotificationCompat.Builder(this, "channel_status_bar")
                        .setAutoCancel(false)
                        .setShowWhen(false)
                        .setSmallIcon(getStatusIconRes(currentCapacity, doubleTemperature))
                        .setContentIntent(pendingNotificationIntent)
                        .setContent(notificationViews)
                        .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                startForeground(2010, notification);
            } else {
                // Below API 26 this is a plain notification posted with statusNotificationId, and
                // the service does not enter the foreground.
                Notification notification = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(getStatusIconRes(currentCapacity, doubleTemperature))
                        .setContentIntent(pendingNotificationIntent)
                        .setContent(notificationViews)
                        .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notificationManager.notify(statusNotificationId, notification);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Maps percent 1 to 100 onto b_1 to b_100. Zero and anything outside that range fall through
     * to b_0, for example -1 or 101.
     */
    public int getBatteryIconRes(int bt) {

        switch (bt) {
            case 1:
                return R.drawable.b_1;
            case 2:
                return R.drawable.b_2;
            case 3:
                return R.drawable.b_3;
            case 4:
                return R.drawable.b_4;
            case 5:
                return R.drawable.b_5;
            case 6:
                return R.drawable.b_6;
            case 7:
                return R.drawable.b_7;
            case 8:
                return R.drawable.b_8;
            case 9:
                return R.drawable.b_9;
            case 10:
                return R.drawable.b_10;
            case 11:
                return R.drawable.b_11;
            case 12:
                return R.drawable.b_12;
            case 13:
                return R.drawable.b_13;
            case 14:
                return R.drawable.b_14;
            case 15:
                return R.drawable.b_15;
            case 16:
                return R.drawable.b_16;
            case 17:
                return R.drawable.b_17;
            case 18:
                return R.drawable.b_18;
            case 19:
                return R.drawable.b_19;
            case 20:
                return R.drawable.b_20;
            case 21:
                return R.drawable.b_21;
            case 22:
                return R.drawable.b_22;
            case 23:
                return R.drawable.b_23;
            case 24:
                return R.drawable.b_24;
            case 25:
                return R.drawable.b_25;
            case 26:
                return R.drawable.b_26;
            case 27:
                return R.drawable.b_27;
            case 28:
                return R.drawable.b_28;
            case 29:
                return R.drawable.b_29;
            case 30:
                return R.drawable.b_30;
            case 31:
                return R.drawable.b_31;
            case 32:
                return R.drawable.b_32;
            case 33:
                return R.drawable.b_33;
            case 34:
                return R.drawable.b_34;
            case 35:
                return R.drawable.b_35;
            case 36:
                return R.drawable.b_36;
            case 37:
                return R.drawable.b_37;
            case 38:
                return R.drawable.b_38;
            case 39:
                return R.drawable.b_39;
            case 40:
                return R.drawable.b_40;
            case 41:
                return R.drawable.b_41;
            case 42:
                return R.drawable.b_42;
            case 43:
                return R.drawable.b_43;
            case 44:
                return R.drawable.b_44;
            case 45:
                return R.drawable.b_45;
            case 46:
                return R.drawable.b_46;
            case 47:
                return R.drawable.b_47;
            case 48:
                return R.drawable.b_48;
            case 49:
                return R.drawable.b_49;
            case 50:
                return R.drawable.b_50;
            case 51:
                return R.drawable.b_51;
            case 52:
                return R.drawable.b_52;
            case 53:
                return R.drawable.b_53;
            case 54:
                return R.drawable.b_54;
            case 55:
                return R.drawable.b_55;
            case 56:
                return R.drawable.b_56;
            case 57:
                return R.drawable.b_57;
            case 58:
                return R.drawable.b_58;
            case 59:
                return R.drawable.b_59;
            case 60:
                return R.drawable.b_60;
            case 61:
                return R.drawable.b_61;
            case 62:
                return R.drawable.b_62;
            case 63:
                return R.drawable.b_63;
            case 64:
                return R.drawable.b_64;
            case 65:
                return R.drawable.b_65;
            case 66:
                return R.drawable.b_66;
            case 67:
                return R.drawable.b_67;
            case 68:
                return R.drawable.b_68;
            case 69:
                return R.drawable.b_69;
            case 70:
                return R.drawable.b_70;
            case 71:
                return R.drawable.b_71;
            case 72:
                return R.drawable.b_72;
            case 73:
                return R.drawable.b_73;
            case 74:
                return R.drawable.b_74;
            case 75:
                return R.drawable.b_75;
            case 76:
                return R.drawable.b_76;
            case 77:
                return R.drawable.b_77;
            case 78:
                return R.drawable.b_78;
            case 79:
                return R.drawable.b_79;
            case 80:
                return R.drawable.b_80;
            case 81:
                return R.drawable.b_81;
            case 82:
                return R.drawable.b_82;
            case 83:
                return R.drawable.b_83;
            case 84:
                return R.drawable.b_84;
            case 85:
                return R.drawable.b_85;
            case 86:
                return R.drawable.b_86;
            case 87:
                return R.drawable.b_87;
            case 88:
                return R.drawable.b_88;
            case 89:
                return R.drawable.b_89;
            case 90:
                return R.drawable.b_90;
            case 91:
                return R.drawable.b_91;
            case 92:
                return R.drawable.b_92;
            case 93:
                return R.drawable.b_93;
            case 94:
                return R.drawable.b_94;
            case 95:
                return R.drawable.b_95;
            case 96:
                return R.drawable.b_96;
            case 97:
                return R.drawable.b_97;
            case 98:
                return R.drawable.b_98;
            case 99:
                return R.drawable.b_99;
            case 100:
                return R.drawable.b_100;
        }
        return R.drawable.b_0;

    }

    /**
     * Same mapping onto the nu_ set, for 1 to 100. Other values give nu_0. getStatusIconRes uses
     * it for the default style from API 33.
     */
    public int getBatteryNuIconRes(int bt) {
        switch (bt) {
            case 1:
                return R.drawable.nu_1;
            case 2:
                return R.drawable.nu_2;
            case 3:
                return R.drawable.nu_3;
            case 4:
                return R.drawable.nu_4;
            case 5:
                return R.drawable.nu_5;
            case 6:
                return R.drawable.nu_6;
            case 7:
                return R.drawable.nu_7;
            case 8:
                return R.drawable.nu_8;
            case 9:
                return R.drawable.nu_9;
            case 10:
                return R.drawable.nu_10;
            case 11:
                return R.drawable.nu_11;
            case 12:
                return R.drawable.nu_12;
            case 13:
                return R.drawable.nu_13;
            case 14:
                return R.drawable.nu_14;
            case 15:
                return R.drawable.nu_15;
            case 16:
                return R.drawable.nu_16;
            case 17:
                return R.drawable.nu_17;
            case 18:
                return R.drawable.nu_18;
            case 19:
                return R.drawable.nu_19;
            case 20:
                return R.drawable.nu_20;
            case 21:
                return R.drawable.nu_21;
            case 22:
                return R.drawable.nu_22;
            case 23:
                return R.drawable.nu_23;
            case 24:
                return R.drawable.nu_24;
            case 25:
                return R.drawable.nu_25;
            case 26:
                return R.drawable.nu_26;
            case 27:
                return R.drawable.nu_27;
            case 28:
                return R.drawable.nu_28;
            case 29:
                return R.drawable.nu_29;
            case 30:
                return R.drawable.nu_30;
            case 31:
                return R.drawable.nu_31;
            case 32:
                return R.drawable.nu_32;
            case 33:
                return R.drawable.nu_33;
            case 34:
                return R.drawable.nu_34;
            case 35:
                return R.drawable.nu_35;
            case 36:
                return R.drawable.nu_36;
            case 37:
                return R.drawable.nu_37;
            case 38:
                return R.drawable.nu_38;
            case 39:
                return R.drawable.nu_39;
            case 40:
                return R.drawable.nu_40;
            case 41:
                return R.drawable.nu_41;
            case 42:
                return R.drawable.nu_42;
            case 43:
                return R.drawable.nu_43;
            case 44:
                return R.drawable.nu_44;
            case 45:
                return R.drawable.nu_45;
            case 46:
                return R.drawable.nu_46;
            case 47:
                return R.drawable.nu_47;
            case 48:
                return R.drawable.nu_48;
            case 49:
                return R.drawable.nu_49;
            case 50:
                return R.drawable.nu_50;
            case 51:
                return R.drawable.nu_51;
            case 52:
                return R.drawable.nu_52;
            case 53:
                return R.drawable.nu_53;
            case 54:
                return R.drawable.nu_54;
            case 55:
                return R.drawable.nu_55;
            case 56:
                return R.drawable.nu_56;
            case 57:
                return R.drawable.nu_57;
            case 58:
                return R.drawable.nu_58;
            case 59:
                return R.drawable.nu_59;
            case 60:
                return R.drawable.nu_60;
            case 61:
                return R.drawable.nu_61;
            case 62:
                return R.drawable.nu_62;
            case 63:
                return R.drawable.nu_63;
            case 64:
                return R.drawable.nu_64;
            case 65:
                return R.drawable.nu_65;
            case 66:
                return R.drawable.nu_66;
            case 67:
                return R.drawable.nu_67;
            case 68:
                return R.drawable.nu_68;
            case 69:
                return R.drawable.nu_69;
            case 70:
                return R.drawable.nu_70;
            case 71:
                return R.drawable.nu_71;
            case 72:
                return R.drawable.nu_72;
            case 73:
                return R.drawable.nu_73;
            case 74:
                return R.drawable.nu_74;
            case 75:
                return R.drawable.nu_75;
            case 76:
                return R.drawable.nu_76;
            case 77:
                return R.drawable.nu_77;
            case 78:
                return R.drawable.nu_78;
            case 79:
                return R.drawable.nu_79;
            case 80:
                return R.drawable.nu_80;
            case 81:
                return R.drawable.nu_81;
            case 82:
                return R.drawable.nu_82;
            case 83:
                return R.drawable.nu_83;
            case 84:
                return R.drawable.nu_84;
            case 85:
                return R.drawable.nu_85;
            case 86:
                return R.drawable.nu_86;
            case 87:
                return R.drawable.nu_87;
            case 88:
                return R.drawable.nu_88;
            case 89:
                return R.drawable.nu_89;
            case 90:
                return R.drawable.nu_90;
            case 91:
                return R.drawable.nu_91;
            case 92:
                return R.drawable.nu_92;
            case 93:
                return R.drawable.nu_93;
            case 94:
                return R.drawable.nu_94;
            case 95:
                return R.drawable.nu_95;
            case 96:
                return R.drawable.nu_96;
            case 97:
                return R.drawable.nu_97;
            case 98:
                return R.drawable.nu_98;
            case 99:
                return R.drawable.nu_99;
            case 100:
                return R.drawable.nu_100;
        }
        return R.drawable.nu_0;
    }

    /**
     * Same mapping onto the n_ set, for 1 to 100. Other values give n_0. getStatusIconRes uses it
     * for icon style 1.
     */
    public int getBatteryNIconRes(int bt) {

        switch (bt) {
            case 1:
                return R.drawable.n_1;
            case 2:
                return R.drawable.n_2;
            case 3:
                return R.drawable.n_3;
            case 4:
                return R.drawable.n_4;
            case 5:
                return R.drawable.n_5;
            case 6:
                return R.drawable.n_6;
            case 7:
                return R.drawable.n_7;
            case 8:
                return R.drawable.n_8;
            case 9:
                return R.drawable.n_9;
            case 10:
                return R.drawable.n_10;
            case 11:
                return R.drawable.n_11;
            case 12:
                return R.drawable.n_12;
            case 13:
                return R.drawable.n_13;
            case 14:
                return R.drawable.n_14;
            case 15:
                return R.drawable.n_15;
            case 16:
                return R.drawable.n_16;
            case 17:
                return R.drawable.n_17;
            case 18:
                return R.drawable.n_18;
            case 19:
                return R.drawable.n_19;
            case 20:
                return R.drawable.n_20;
            case 21:
                return R.drawable.n_21;
            case 22:
                return R.drawable.n_22;
            case 23:
                return R.drawable.n_23;
            case 24:
                return R.drawable.n_24;
            case 25:
                return R.drawable.n_25;
            case 26:
                return R.drawable.n_26;
            case 27:
                return R.drawable.n_27;
            case 28:
                return R.drawable.n_28;
            case 29:
                return R.drawable.n_29;
            case 30:
                return R.drawable.n_30;
            case 31:
                return R.drawable.n_31;
            case 32:
                return R.drawable.n_32;
            case 33:
                return R.drawable.n_33;
            case 34:
                return R.drawable.n_34;
            case 35:
                return R.drawable.n_35;
            case 36:
                return R.drawable.n_36;
            case 37:
                return R.drawable.n_37;
            case 38:
                return R.drawable.n_38;
            case 39:
                return R.drawable.n_39;
            case 40:
                return R.drawable.n_40;
            case 41:
                return R.drawable.n_41;
            case 42:
                return R.drawable.n_42;
            case 43:
                return R.drawable.n_43;
            case 44:
                return R.drawable.n_44;
            case 45:
                return R.drawable.n_45;
            case 46:
                return R.drawable.n_46;
            case 47:
                return R.drawable.n_47;
            case 48:
                return R.drawable.n_48;
            case 49:
                return R.drawable.n_49;
            case 50:
                return R.drawable.n_50;
            case 51:
                return R.drawable.n_51;
            case 52:
                return R.drawable.n_52;
            case 53:
                return R.drawable.n_53;
            case 54:
                return R.drawable.n_54;
            case 55:
                return R.drawable.n_55;
            case 56:
                return R.drawable.n_56;
            case 57:
                return R.drawable.n_57;
            case 58:
                return R.drawable.n_58;
            case 59:
                return R.drawable.n_59;
            case 60:
                return R.drawable.n_60;
            case 61:
                return R.drawable.n_61;
            case 62:
                return R.drawable.n_62;
            case 63:
                return R.drawable.n_63;
            case 64:
                return R.drawable.n_64;
            case 65:
                return R.drawable.n_65;
            case 66:
                return R.drawable.n_66;
            case 67:
                return R.drawable.n_67;
            case 68:
                return R.drawable.n_68;
            case 69:
                return R.drawable.n_69;
            case 70:
                return R.drawable.n_70;
            case 71:
                return R.drawable.n_71;
            case 72:
                return R.drawable.n_72;
            case 73:
                return R.drawable.n_73;
            case 74:
                return R.drawable.n_74;
            case 75:
                return R.drawable.n_75;
            case 76:
                return R.drawable.n_76;
            case 77:
                return R.drawable.n_77;
            case 78:
                return R.drawable.n_78;
            case 79:
                return R.drawable.n_79;
            case 80:
                return R.drawable.n_80;
            case 81:
                return R.drawable.n_81;
            case 82:
                return R.drawable.n_82;
            case 83:
                return R.drawable.n_83;
            case 84:
                return R.drawable.n_84;
            case 85:
                return R.drawable.n_85;
            case 86:
                return R.drawable.n_86;
            case 87:
                return R.drawable.n_87;
            case 88:
                return R.drawable.n_88;
            case 89:
                return R.drawable.n_89;
            case 90:
                return R.drawable.n_90;
            case 91:
                return R.drawable.n_91;
            case 92:
                return R.drawable.n_92;
            case 93:
                return R.drawable.n_93;
            case 94:
                return R.drawable.n_94;
            case 95:
                return R.drawable.n_95;
            case 96:
                return R.drawable.n_96;
            case 97:
                return R.drawable.n_97;
            case 98:
                return R.drawable.n_98;
            case 99:
                return R.drawable.n_99;
            case 100:
                return R.drawable.n_100;
        }
        return R.drawable.n_0;
    }

    /**
     * The style comes from sBatteryStatus. 0 picks nu_ icons from API 33 and b_ icons below. 1
     * picks n_. 2 shows the rounded temperature through the t_ set. Any other value falls back to
     * b_. A NullPointerException also falls back to the b_ set.
     */
    public int getStatusIconRes(int bt, double degree) {
        int cusTxt = 0;
        try {
            SharedPreferences shared = this.getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
            cusTxt = shared.getInt("sBatteryStatus", 0);
            if (cusTxt == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return getBatteryNuIconRes(bt);
                } else {
                    return getBatteryIconRes(bt);
                }
            } else if (cusTxt == 1) {
                return getBatteryNIconRes(bt);
            } else if (cusTxt == 2) {
                // Math.round returns a long that is stored as a double and then cast. For example,
                // 25.3 rounds to 25, which selects t_25.
                double doubleTemp = Math.round(degree);
                return getTextIconRes((int) doubleTemp);
            } else {
                return getBatteryIconRes(bt);
            }
        } catch (NullPointerException e) {
            return getBatteryIconRes(bt);
        }
    }

    /**
     * Covers 1 to 55 only. Zero, negative readings and anything above 55 return t_0, so 60 gives
     * t_0.
     */
    public int getTextIconRes(int bt) {

        switch (bt) {
            case 1:
                return R.drawable.t_1;
            case 2:
                return R.drawable.t_2;
            case 3:
                return R.drawable.t_3;
            case 4:
                return R.drawable.t_4;
            case 5:
                return R.drawable.t_5;
            case 6:
                return R.drawable.t_6;
            case 7:
                return R.drawable.t_7;
            case 8:
                return R.drawable.t_8;
            case 9:
                return R.drawable.t_9;
            case 10:
                return R.drawable.t_10;
            case 11:
                return R.drawable.t_11;
            case 12:
                return R.drawable.t_12;
            case 13:
                return R.drawable.t_13;
            case 14:
                return R.drawable.t_14;
            case 15:
                return R.drawable.t_15;
            case 16:
                return R.drawable.t_16;
            case 17:
                return R.drawable.t_17;
            case 18:
                return R.drawable.t_18;
            case 19:
                return R.drawable.t_19;
            case 20:
                return R.drawable.t_20;
            case 21:
                return R.drawable.t_21;
            case 22:
                return R.drawable.t_22;
            case 23:
                return R.drawable.t_23;
            case 24:
                return R.drawable.t_24;
            case 25:
                return R.drawable.t_25;
            case 26:
                return R.drawable.t_26;
            case 27:
                return R.drawable.t_27;
            case 28:
                return R.drawable.t_28;
            case 29:
                return R.drawable.t_29;
            case 30:
                return R.drawable.t_30;
            case 31:
                return R.drawable.t_31;
            case 32:
                return R.drawable.t_32;
            case 33:
                return R.drawable.t_33;
            case 34:
                return R.drawable.t_34;
            case 35:
                return R.drawable.t_35;
            case 36:
                return R.drawable.t_36;
            case 37:
                return R.drawable.t_37;
            case 38:
                return R.drawable.t_38;
            case 39:
                return R.drawable.t_39;
            case 40:
                return R.drawable.t_40;
            case 41:
                return R.drawable.t_41;
            case 42:
                return R.drawable.t_42;
            case 43:
                return R.drawable.t_43;
            case 44:
                return R.drawable.t_44;
            case 45:
                return R.drawable.t_45;
            case 46:
                return R.drawable.t_46;
            case 47:
                return R.drawable.t_47;
            case 48:
                return R.drawable.t_48;
            case 49:
                return R.drawable.t_49;
            case 50:
                return R.drawable.t_50;
            case 51:
                return R.drawable.t_51;
            case 52:
                return R.drawable.t_52;
            case 53:
                return R.drawable.t_53;
            case 54:
                return R.drawable.t_54;
            case 55:
                return R.drawable.t_55;
        }
        return R.drawable.t_0;

    }
}
