package galtetia.SmartBatteryManagement;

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
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;


import galtetia.SmartBatteryManagement.common.ServiceAlarmReceiver;


import app.battery.util.BaseActivity;
import app.battery.util.DateFormatter;
import app.battery.util.StorageFiles;
import app.battery.util.StringUtils;
import app.battery.util.TtsSpeaker;

import app.charge.BatteryTables;
import app.charge.ChargeLogTask;

import java.util.Calendar;

/**
 * Started, never bound; per-broadcast readings live in instance fields, and anything that must
 * outlive one broadcast or a restart of the service lives in the SBMSPP preferences.
 */
public class ProAndQBatteryService extends Service {

    /**
     * Static, so one value is shared by every instance of the service in the process; it holds a
     * stream index captured before adjustVolume raises the volume.
     */
    private static int savedVolume = 0;
    /**
     * Player shared by the alarm song, the built-in fallback sound, the siren and the built-in
     * low-battery sound; whichever starts last owns it, and stopAlarmPlayer stops, releases and
     * nulls it, so null here means nothing is loaded.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * A non-null value means a volume was raised and not yet restored; the two volume methods use
     * that as their only bookkeeping, so assigning this field anywhere else changes whether a
     * level gets saved or restored.
     */
    AudioManager audioManager = null;
    Uri alarmSongUri = null;

    /**
     * Last known playback offset in milliseconds, refreshed by positionUpdater while the player is
     * playing and reset to 0 by stopAlarm.
     */
    int playbackPosition = 0;
    int delayMs = 300;
    /**
     * Result of the most recent updateSilentMode call, which is its only writer; code that reads
     * it without calling updateSilentMode first sees whatever the previous evaluation decided.
     */
    private boolean silentModeActive = false;
    /**
     * Charge-result tag for the disconnect log entry: "FU" when the last percent was above 99,
     * otherwise "NO".
     */
    String chargeFlag = "";

    /**
     * Replaced with the receiving context on every broadcast; the disconnect branch and onDestroy
     * read this field rather than a context of their own.
     */
    Context context;
    /**
     * Used only for the notification posted below API 26 and for the cancel in onDestroy.
     */
    private static int statusNotificationId = 1005;
    /**
     * Reassigned by updateStatusNotification and onDestroy; below API 26 the status notification
     * is posted through it with notify instead of startForeground.
     */
    public NotificationManager notificationManager;
    /**
     * Rebuilt from scratch on every updateStatusNotification call, so nothing set on an earlier
     * layout carries over to the next refresh.
     */
    RemoteViews remoteViews;
    /**
     * At most one countdown is live because startTrickleTimer cancels the current one before
     * creating the next; cancelTrickleTimer stops it but keeps the reference.
     */
    CountDownTimer trickleTimer = null;
    /**
     * Obtained in onCreate; handleAlertAction vibrates through it and cancelVibration stops it.
     */
    Vibrator vibrator = null;
    /**
     * Field copy of the SBMSPP preferences, set in onCreate and again in handleAlertAction; many
     * methods declare a local of the same name that hides it, while playAlarmSound,
     * speakBatteryState and playPowerOffSound read this field.
     */
    SharedPreferences prefs = null;
    private RingtoneManager ringtoneManager;
    private Ringtone ringtone;
    /**
     * Static player for user-chosen ringtone URIs (the alarm in ring mode, the low-battery sound
     * and the power-off sound); every path sets STREAM_RING before preparing it, and stopRingtone
     * is the only place that releases it.
     */
    private static MediaPlayer sirenPlayer;

    /**
     * Snapshot of the last battery broadcast that had EXTRA_PRESENT true, written only by
     * readBatteryStatus; the alert and notification methods read these fields instead of
     * re-reading their intent argument.
     */
    int batteryStatus;
    int batteryScale;
    int batteryLevel;
    /**
     * Level scaled to 0..100 with integer division, e.g. level 57 of scale 100 gives 57 and level
     * 199 of scale 200 gives 99.
     */
    int batteryPercent;
    int batteryHealth;
    int plugType;
    /**
     * Raw EXTRA_TEMPERATURE value in tenths of a degree Celsius, -1 when the extra is absent;
     * display code divides it by ten.
     */
    int temperature;
    /**
     * Volts after readBatteryStatus divides a positive millivolt reading by 1000, e.g. 4123
     * becomes 4.123; a missing extra leaves -1.
     */
    double voltage;

    /**
     * Created with no Looper argument on the thread that constructs the service, which is the main
     * thread, so anything posted to it runs there.
     */
    Handler handler = new Handler();
    /**
     * Polls the alarm player's position every 800 ms; it stops re-posting itself once mediaPlayer
     * is null, and stopAlarm also removes any pending run.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying()) {
                // Only a playing player updates the offset, so a paused player keeps the last
                // value seen while it was playing.
                playbackPosition = mediaPlayer.getCurrentPosition();
            }
            handler.postDelayed(this, 800);
        }
    };

    /**
     * Single receiver for every registered action: battery changed, power connected and power
     * disconnected are exclusive branches, while the stop-music, headset and, below API 33,
     * low-battery steps run after them for every action. Every exception is caught and dropped, so
     * nothing propagates out of onReceive.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent broadcast) {

            // Cached so the disconnect branch below and onDestroy can reach a context through the
            // field.
            context = ctx;
            // Each branch checks for null itself; a null action matches none of them and leaves
            // only the pre-33 low-battery step, which finds no status in such a broadcast.
            String action = broadcast.getAction();
            // Logged under the "Battery" tag for every action, including the frequent
            // battery-changed broadcasts.
            Log.d("Battery", "------->action : " + action);
            try {
                if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // Battery-changed is a sticky broadcast, so registering the receiver delivers
                    // the current state here once even before anything changes.
                    handleBatteryChanged(ctx, broadcast);
                } else if (action != null && action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    // handlePowerConnected passes this intent to readBatteryStatus, which leaves
                    // the fields untouched unless EXTRA_PRESENT is true, so the percent used here
                    // and on the next lines may be the one from the last battery-changed
                    // broadcast.
                    handlePowerConnected(ctx, broadcast);
                    // Start time and start percent of the charging session, stored after the
                    // plug-in handling so the percent is the value that handling used.
                    BaseActivity.putString(ctx, "logStartDt", DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                    BaseActivity.putString(ctx, "logStartRate", String.valueOf(batteryPercent));
                } else if (action != null && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    // Below API 33 unplugging re-arms the alert state: clearing nIsAlarm, isc and
                    // init_music_off lets the next plug-in or full charge alert again; from API 33
                    // these keys keep their values here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        BaseActivity.putString(ctx, "nIsAlarm", "0");
                        BaseActivity.putString(ctx, "isc", "0");
                        BaseActivity.putString(ctx, "init_music_off", "");
                    }
                    // Worked: a last percent of 100 logs "FU", while 99, or the 0 the field holds
                    // before any battery broadcast, logs "NO".
                    if (batteryPercent > 99) {
                        chargeFlag = "FU";
                    } else {
                        chargeFlag = "NO";
                    }
                    // Logs the end of the session through ChargeLogTask tagged "NONPLUG", passing
                    // the percent, "CHARGE" and the flag as its three arguments.
                    new ChargeLogTask(context, "NONPLUG").execute(String.valueOf(batteryPercent), "CHARGE", chargeFlag);
                    // Local copy that hides the prefs field for the rest of this branch.
                    SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

                    boolean bfcm = prefs.getBoolean("bfcm", false);
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    // Treated as unlocked when either the device or the keyguard reports unlocked
                    boolean isUnlocked = false;
                    // isDeviceLocked exists only from API 22, so on older devices isUnlocked stays
                    // false and a set bfcm always takes the locked branch below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        isUnlocked = !km.isDeviceLocked() || !km.isKeyguardLocked();
                    }
                    // Unlocked with bfcm set: no notification is posted; the trickle countdown is
                    // cancelled, and below API 33 fullStartDt and bfcm are reset.
                    if (isUnlocked && bfcm) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                            // Clearing fullStartDt lets handleBatteryChanged stamp a new start
                            // time and start a new countdown at the next full charge while bfcm is
                            // on.
                            BaseActivity.putString(ctx, "fullStartDt", "");
                            BaseActivity.putString(ctx, "bfcm", "0");
                        }
                        cancelTrickleTimer();
                    } else if (bfcm) {
                        BaseActivity.putString(ctx, "fullStartDt", "");
                        BaseActivity.putString(ctx, "bfcm", "0");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                // Notification id and request code taken from the clock:
                                // milliseconds modulo 10000, so 1700000012345 gives 2345; distinct
                                // ids keep earlier alerts and their PendingIntents from being
                                // replaced unless two calls land on the same value.
                                int notificationId = (int) (System.currentTimeMillis() % 10000);
                                Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                                // Extras carried to ProMainActivity: the "fastMode" action and
                                // this notification's id.
                                noti_intent.putExtra("action", "fastMode");
                                noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                                // SINGLE_TOP with CLEAR_TOP reuses an existing ProMainActivity
                                // instead of stacking a new one, and NEW_TASK is required to start
                                // an activity from a non-activity context.
                                noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PendingIntent pendingIntent = null;
                                // From API 31 every PendingIntent must declare its mutability, so
                                // FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT replaces the
                                // extras of a matching PendingIntent.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                } else {
                                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    String channelId = "channel-complete";
                                    String channelDescription = context.getResources().getString(R.string.cont_44);
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    // Creating a channel that already exists does not change its
                                    // importance, so the first creation on a device fixes how
                                    // "channel-complete" behaves.
                                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                                    // The full-screen intent may launch the activity at once when
                                    // the device allows it; otherwise the notification appears as
                                    // a heads-up.
                                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                                        .setContentText(context.getResources().getString(R.string.content_txt_38))
                                        .setAutoCancel(false)
                                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                                        .setCategory(Notification.CATEGORY_REMINDER)
                                        .setSmallIcon(R.drawable.push_icon)
                                        .setFullScreenIntent(pendingIntent, true);
                                    Notification notification = notificationBuilder.build();
                                    // FLAG_NO_CLEAR with setAutoCancel(false) keeps this alert
                                    // through "clear all" and after a tap; only a cancel of its id
                                    // removes it.
                                    notification.flags |= Notification.FLAG_NO_CLEAR;
                                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.createNotificationChannel(notificationChannel);
                                    notificationManager.notify(notificationId, notification);
                                }
                            } else {
                                // API 28 and below: the activity is started straight from the
                                // receiver instead of through a notification.
                                Intent warning_intent = new Intent(ctx, ProMainActivity.class);
                                warning_intent.putExtra("action", "fastMode");
                                warning_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                warning_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(warning_intent);
                            }
                        }
                        // The trickle countdown is cancelled after the notification work, on every
                        // API level.
                        cancelTrickleTimer();
                    }
                    // powOff enables the unplug alert; while nIsAlarm is set the receiver returns
                    // here, which also skips the stop-music, headset and pre-33 low-battery steps
                    // for this broadcast.
                    if (prefs.getBoolean("powOff", false)) {
                        if (prefs.getBoolean("nIsAlarm", false)) {
                            return;
                        }
                        // Only from API 33 does the service itself log the event and play the
                        // unplug sound.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Logged with the last known percent and empty value slots.
                            sendEventLog("poweroff", batteryPercent, "", "", "", false);
                            playPowerOffSound();
                        }
                        // API 33 and up use a content intent, so the activity opens only when the
                        // notification is tapped, and setAutoCancel(true) removes it on that tap.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            int notificationId = (int) (System.currentTimeMillis() % 10000);
                            Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                            noti_intent.putExtra("action", "poweroff");
                            noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                            noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent pendingIntent = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String channelId = "channel-poweroff";
                                String channelDescription = context.getResources().getString(R.string.cont_44);
                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                                    .setContentText(context.getResources().getString(R.string.cont_29))
                                    .setAutoCancel(true)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setCategory(Notification.CATEGORY_REMINDER)
                                    .setSmallIcon(R.drawable.push_icon)
                                    .setContentIntent(pendingIntent);
                                Notification notification = notificationBuilder.build();
                                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.createNotificationChannel(notificationChannel);
                                notificationManager.notify(notificationId, notification);
                            }
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            int notificationId = (int) (System.currentTimeMillis() % 10000);
                            Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                            noti_intent.putExtra("action", "poweroff");
                            noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                            noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent pendingIntent = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String channelId = "channel-poweroff";
                                String channelDescription = context.getResources().getString(R.string.cont_44);
                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                                    .setContentText(context.getResources().getString(R.string.cont_29))
                                    .setAutoCancel(true)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setCategory(Notification.CATEGORY_REMINDER)
                                    .setSmallIcon(R.drawable.push_icon)
                                    .setFullScreenIntent(pendingIntent, true);
                                Notification notification = notificationBuilder.build();
                                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.createNotificationChannel(notificationChannel);
                                notificationManager.notify(notificationId, notification);
                            }
                        } else {
                            Intent intent = new Intent(ctx, ProMainActivity.class);
                            intent.putExtra("action", "poweroff");
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);
                        }
                    }
                }
                // The app-specific action in the filter; stopAlarm ends both players and
                // vibration, restores the volume and refreshes the status notification.
                if (action != null && "galtetia.SmartBatteryManagement.STOP_MUSIC".equals(action)) {
                    stopAlarm();
                }
                if (action != null && action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // Worked: state 0 stores "0" and state 1 stores "1"; a missing extra reads -1
                    // and, like any other value, leaves nHeadSetPlug unchanged.
                    int state = broadcast.getIntExtra("state", -1);
                    switch (state) {
                        case 0:
                            BaseActivity.putString(ctx, "nHeadSetPlug", "0");
                            break;
                        case 1:
                            BaseActivity.putString(ctx, "nHeadSetPlug", "1");
                            break;
                    }
                }
                // Below API 33 the low-battery check runs after every action; it reads the status
                // from this broadcast, so one without EXTRA_STATUS falls back to UNKNOWN and
                // triggers nothing. From API 33 handleBatteryChanged makes this call instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    handleLowBatteryLevel(ctx, broadcast);

                }
            } catch (Exception ex) { }
        }

    };

    private String getAlarmSongTitle() {
        String alarmSongTitle = getResources().getString(R.string.content_txt_50);
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

        try {
            String songPath = prefs.getString("alarmSongPath", "");
            String songUriText = "content://media" + songPath;
            Uri songUri = Uri.parse(songUriText);
            if (StorageFiles.uriExists(getApplicationContext(), songUri)) {
                alarmSongTitle = prefs.getString("asn", "");
            }
        } catch (Exception ex) {
        }
        // A parse or lookup exception is swallowed and leaves the default title in place.
        return alarmSongTitle;
    }
    /**
     * Only started use is supported; a bind request fails with this exception.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * On API 26+ the status notification is posted with zero level, temperature and voltage
     * straight away, so startForeground runs as soon as the service exists; with zero temperature
     * the text reads "0℃  32.0℉" until the first battery broadcast refreshes it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateStatusNotification(getApplicationContext(), 0, 0, 0);
        }
        // The vibrator and the prefs field are set only after that first notification update,
        // which reads its own local preferences.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

    }
    /**
     * Unregisters the receiver and cancels the pre-26 status notification, then schedules
     * ServiceAlarmReceiver for 30 minutes later. An Exception from unregistering, such as the
     * IllegalArgumentException for a receiver that is not registered, skips the cancel and is
     * ignored; Errors are rethrown before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(batteryReceiver);

            // Uses the context cached from the last broadcast rather than the service itself.
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(statusNotificationId);
            }
        } catch (Exception e) {
        } catch (Throwable throwable) {
            throw throwable;
        }
        super.onDestroy();
        // Runs after super.onDestroy; scheduleAlarm catches its own exceptions, so a failure there
        // does not escape onDestroy.
        scheduleAlarm(ProAndQBatteryService.this,"onDestroy");
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Every start re-posts the status notification, which on API 26+ calls startForeground, and
     * registers the receiver again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateStatusNotification(getApplicationContext(), 0, 0, 0);
        }
        registerBatteryReceiver(intent);
        // START_STICKY asks the system to recreate the service after its process is killed and to
        // call this method again, with a null intent.
        return START_STICKY;
    }

    /**
     * Runs when the user removes the app's task: the receiver is registered again, the API 33+
     * reminder is shown and the 30-minute wake-up alarm is set.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        registerBatteryReceiver(rootIntent);
        showNotificationsOffAlert(ProAndQBatteryService.this);
        super.onTaskRemoved(rootIntent);
        scheduleAlarm(ProAndQBatteryService.this,"onTaskRemoved");
    }

    /**
     * Returns at once below API 33; otherwise posts a high-importance reminder on "channel-noti"
     * whose tap opens ProMainActivity with the notification id.
     */
    private void showNotificationsOffAlert(Context ctx) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        int notificationId = (int) (System.currentTimeMillis() % 10000);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            Intent intent = new Intent(ctx, ProMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("NOTIFICATION_ID", notificationId);
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "channel-noti";
                // The channel name is a literal English sentence rather than a string resource, so
                // it is not translated.
                String channelDescription = "If you turn off notifications, the app will not work.";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                    .setContentText(ctx.getResources().getString(R.string.noti_important))
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setSmallIcon(R.drawable.push_icon)
                    .setContentIntent(pendingIntent);
                Notification notification = notificationBuilder.build();
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.notify(notificationId, notification);
            }
        } else {
            Intent intent = new Intent(ctx, ProMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * Resets the alarm-related keys in one write: nIsAlarm false, action, sType and both
     * temperature strings empty, ratio 0 and isFastCharging false. speakBatteryState calls it when
     * speaking or playing the low-battery sound throws.
     */
    private void clearAlarmPrefs() {
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("nIsAlarm", false);
        edit.putString("action", "");
        edit.putString("sType", "");
        edit.putInt("ratio", 0);
        edit.putBoolean("isFastCharging", false);
        edit.putString("Temperature", "");
        edit.putString("TemperatureMsg", "");
        // commit writes synchronously, so the reset is stored before the caller continues.
        edit.commit();
    }

    /**
     * Re-arms low-battery alerts as the level climbs: once the raw level is above a threshold
     * whose flag is set, the flag is written back to "0" through clearThresholdFlag, which only
     * writes while "action" is empty. Nothing happens while BaseActivity.getAlertsEnabled reports
     * alerts as off.
     */
    private void checkLevelThresholds(Context ctx, int level) {
        SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        if (BaseActivity.getAlertsEnabled(prefs)) {
            int nLowSetting = prefs.getInt("lowsel", 0);
            // A positive lowsel switches to the single custom level nClvl, whose once-only flag is
            // "tc"; zero uses the fixed thresholds from 30 down to 2.
            if (nLowSetting > 0) {
                // nClvl defaults to 5 here and in its other readers, so an unset preference
                // behaves the same everywhere.
                int nClvl = prefs.getInt("nClvl", 5);
                if (level > nClvl) {
                    if (prefs.getInt("tc", 0) > 0) {
                        clearThresholdFlag(ctx, prefs, "tc");
                    }
                }
            } else {
                int t20 = prefs.getInt("t20", 0);
                int t15 = prefs.getInt("t15", 0);
                int t10 = prefs.getInt("t10", 0);
                int t7 = prefs.getInt("t7", 0);
                int t5 = prefs.getInt("t5", 0);
                int t2 = prefs.getInt("t2", 0);
                int t25 = prefs.getInt("t25", 0);
                int t30 = prefs.getInt("t30", 0);
                // Highest threshold first and at most one flag per call: at level 35 with t30 and
                // t25 both set, only t30 is cleared now, and t25 on a later broadcast once t30
                // reads 0.
                if (level > 30 && t30 > 0) {
                    clearThresholdFlag(ctx, prefs, "t30");
                } else if (level > 25 && t25 > 0) {
                    clearThresholdFlag(ctx, prefs, "t25");
                } else if (level > 20 && t20 > 0) {
                    clearThresholdFlag(ctx, prefs, "t20");
                } else if (level > 15 && t15 > 0) {
                    clearThresholdFlag(ctx, prefs, "t15");
                } else if (level > 10 && t10 > 0) {
                    clearThresholdFlag(ctx, prefs, "t10");
                } else if (level > 7 && t7 > 0) {
                    clearThresholdFlag(ctx, prefs, "t7");
                } else if (level > 5 && t5 > 0) {
                    clearThresholdFlag(ctx, prefs, "t5");
                } else if (level > 2 && t2 > 0) {
                    clearThresholdFlag(ctx, prefs, "t2");
                }
            }
        }
    }

    /**
     * Plays the in-service alert for the "fulled", "Battery_Protect" and "TRICKLE_FULL" actions:
     * nAlertMode 0 sounds only, 1 vibrates only, and any other value sounds and vibrates. Above
     * API 28 it first cancels the intent's notification id and then calls cancelAll. Any exception
     * ends all alert output through stopAlarm.
     */
    private void handleAlertAction(Intent intent) {
        // Re-read here; when reached from onCreate's first updateStatusNotification the field is
        // still null at this point.
        prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        if (intent != null) {
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The intents built inside the service carry no NOTIFICATION_ID, so for them
                    // this cancels id 0 before cancelAll.
                    notificationManager.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
                    notificationManager.cancelAll();
                }
                String action = intent.getStringExtra("action");
                if (action != null && (action.equals("fulled") || action.equals("Battery_Protect")
                        || action.equals("TRICKLE_FULL"))) {
                    // Evaluates the quiet period first; outside it this also raises the stream
                    // volume through adjustVolume before any sound starts.
                    updateSilentMode();
                    // nAlertMode defaults to 0, sound only.
                    int alertMode = prefs.getInt("nAlertMode", 0);
                    prefs.getBoolean("nPickupMode", false);
                    if (alertMode == 0) {
                        // playAlarmSound returns without sound during the quiet period and when
                        // the "mo" flag is set.
                        playAlarmSound(getApplicationContext());
                    } else if (alertMode == 1) {
                        // Vibration is skipped during the quiet period; patterns passed with
                        // repeat index 0 loop until cancelVibration stops them.
                        if (silentModeActive == false) {
                            switch (prefs.getInt("nVibrateVal", 0)) {
                                case 0:
                                    vibrator.vibrate(BatteryTables.MODE0_PATTERN, 0);
                                    break;
                                case 1:
                                    vibrator.vibrate(BatteryTables.MODE1_PATTERN, 0);
                                    break;
                                case 2:
                                    vibrator.vibrate(BatteryTables.mode2Pattern(), 0);
                                    break;
                                case 3:
                                    // Case 3 uses a single duration, so it ends on its own instead
                                    // of repeating.
                                    vibrator.vibrate(BatteryTables.MODE3_DURATION);
                                    break;
                                case 4:
                                    vibrator.vibrate(BatteryTables.mode4Pattern(), 0);
                                    break;
                            }
                        }
                    } else {
                        playAlarmSound(getApplicationContext());
                        // Sound and vibration together: the sound call checks the quiet period
                        // itself, and vibration only runs outside it.
                        if (silentModeActive == false) {
                            switch (prefs.getInt("nVibrateVal", 0)) {
                                case 0:
                                    vibrator.vibrate(BatteryTables.MODE0_PATTERN, 0);
                                    break;
                                case 1:
                                    vibrator.vibrate(BatteryTables.MODE1_PATTERN, 0);
                                    break;
                                case 2:
                                    vibrator.vibrate(BatteryTables.mode2Pattern(), 0);
                                    break;
                                case 3:
                                    vibrator.vibrate(BatteryTables.MODE3_DURATION);
                                    break;
                                case 4:
                                    vibrator.vibrate(BatteryTables.mode4Pattern(), 0);
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure ends all alert output and restores the volume.
                stopAlarm();
            }
        }
    }

    /**
     * True for null or the empty string; used to decide whether a ringtone URI preference was ever
     * set.
     */
    private boolean isEmptyString(String str) {
        return str == null || str.equals("");
    }

    /**
     * Stop before release, then null the field so later null checks and the position poller treat
     * the player as gone.
     */
    private void stopAlarmPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Releases the static ringtone player whether or not it ever played; nulling it lets the next
     * start build a fresh one.
     */
    private void stopRingtone() {
        if (sirenPlayer != null) {
            // With the ring volume at 0 the player was never prepared, and stop would throw.
            if (sirenPlayer.isPlaying())
                sirenPlayer.stop();
            sirenPlayer.release();
            sirenPlayer = null;
        }
    }

    /**
     * Above API 28 posts a full-screen "channel-plugin" notification whose intent carries only the
     * notification id; on API 28 and below it opens ProMainActivity directly. The autoExecMode
     * paths of handlePowerConnected use it, while the cableOn-only path targets
     * ProPluginNotiActivity.
     */
    private void showPluggedNotification(Context ctx) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int notificationId = (int) (System.currentTimeMillis() % 10000);
            Intent noti_intent = new Intent(ctx, ProMainActivity.class);
            noti_intent.putExtra("NOTIFICATION_ID", notificationId);
            noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            String channelId = "channel-plugin";
            String channelDescription = ctx.getResources().getString(R.string.cont_44);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                .setContentText(ctx.getResources().getString(R.string.info_contents_txt_3))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setSmallIcon(R.drawable.push_icon)
                .setFullScreenIntent(pendingIntent, true);
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(notificationId, notification);
        } else {
            Intent intent = new Intent(ctx, ProMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * Registers batteryReceiver for the five actions, passing RECEIVER_NOT_EXPORTED on API 26+.
     * Because battery-changed is sticky, each registration also delivers the current battery state
     * to the receiver.
     */
    private void registerBatteryReceiver(Intent rootIntent) {
        final IntentFilter filterChanged = new IntentFilter();
        filterChanged.addAction(Intent.ACTION_BATTERY_CHANGED);
        filterChanged.addAction(Intent.ACTION_POWER_CONNECTED);
        filterChanged.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filterChanged.addAction(Intent.ACTION_HEADSET_PLUG);
        filterChanged.addAction("galtetia.SmartBatteryManagement.STOP_MUSIC");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(batteryReceiver, filterChanged, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(batteryReceiver, filterChanged);
        }
    }
    /**
     * Stores the BatteryManager health code under "batteryhs" with a synchronous commit; only the
     * API 33+ danger alert calls it.
     */
    private void saveBatteryState(int health) {
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("batteryhs", health);
        edit.commit();
    }

    /**
     * Passes the application context and all arguments to BaseActivity.logEvent; the three value
     * slots are free-form strings.
     */
    private void sendEventLog(String name, int battery_level, String value_1, String value_2, String value_3, boolean isFastCharging) {
        BaseActivity.logEvent(getApplicationContext(), name, battery_level, value_1, value_2, value_3, isFastCharging);
    }

    /**
     * Writes "0" to the key only while the stored "action" is empty; with an action pending the
     * flag stays set and a later broadcast tries again.
     */
    private void clearThresholdFlag(Context ctx, SharedPreferences prefs, String key) {
        if ("".equals(prefs.getString("action", ""))) {
            BaseActivity.putString(ctx, key, "0");
        }
    }

    /**
     * Writes nIsAlarm as "1"; once it reads true, handleLowBatteryLevel, handlePowerConnected and
     * the no-alarm branch of handleBatteryChanged raise nothing new and getNotificationIcon shows
     * a bell, until something writes "0" back.
     */
    private void markAlarmActive(Context ctx, SharedPreferences prefs) {
        BaseActivity.putString(ctx, "nIsAlarm", "1");
    }

    /**
     * Decides silentModeActive from the nSilentMode toggle and the stored "HH:mm" window in
     * minutes since midnight. With the defaults 23:00 to 08:00, start is 1380 and end 480: 23:30
     * (1410) and 07:00 (420) are quiet, 12:00 (720) is not. A same-day window such as 13:00 to
     * 15:00 is quiet from 780 to 900 inclusive, and equal start and end never match. A malformed
     * time throws to the caller.
     */
    private void updateSilentMode() {
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        boolean silentEnabled = prefs.getBoolean("nSilentMode", false);
        if (silentEnabled) {
            Calendar current = Calendar.getInstance();
            // Minutes since midnight, from 0 at 00:00 to 1439 at 23:59.
            int nowMinutes = (current.get(Calendar.HOUR_OF_DAY) * 60) + current.get(Calendar.MINUTE);
            String start = prefs.getString("nStartTime", "23:00");
            String end = prefs.getString("nEndTime", "08:00");
            String[] startParts = start.split(":");
            String[] endParts = end.split(":");
            // Worked: "23:00" splits into "23" and "00", giving 23 times 60 plus 0, which is 1380;
            // a value without a colon throws ArrayIndexOutOfBoundsException.
            int startMinutes = (Integer.parseInt(startParts[0]) * 60) + Integer.parseInt(startParts[1]);
            int endMinutes = (Integer.parseInt(endParts[0]) * 60) + Integer.parseInt(endParts[1]);
            Integer.parseInt(startParts[0]);
            Integer.parseInt(endParts[0]);
            // A start after the end means the quiet period runs past midnight
            if ((startMinutes > endMinutes && (((startMinutes <= nowMinutes) && (nowMinutes <= 1440)) || (nowMinutes <= endMinutes)))
                    || ((startMinutes < endMinutes) && startMinutes <= nowMinutes && nowMinutes <= endMinutes)) {
                silentModeActive = true;
            } else {
                silentModeActive = false;
            }
        } else {
            silentModeActive = false;
        }
        // The alert volume is raised only when the alert can be heard.
        if (!silentModeActive) {
            adjustVolume();
        }
    }

    /**
     * Restores savedVolume to the stream picked by isRingTone at restore time. Before adjustVolume
     * has run, audioManager is null and nothing changes; it is null again after a restore.
     */
    private void restoreVolume() {
        try {
            if (audioManager != null) {
                SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
                boolean isRingTone = prefs.getBoolean("isRingTone", false);
                if (isRingTone == false) {
                    // FLAG_PLAY_SOUND makes the platform play a short feedback tone as the level
                    // changes back.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,AudioManager.FLAG_PLAY_SOUND);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume,AudioManager.FLAG_PLAY_SOUND);
                }
                audioManager = null;
            }
        } catch (Exception ex) { }
    }

    /**
     * Saves the current volume of the chosen stream, then sets nVolume (default 9). A second call
     * before restoreVolume keeps the level saved first.
     */
    private void adjustVolume() {
        try {
            boolean saveLevel = audioManager == null;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            // nVolume is an absolute stream index, not a percentage, and the same value is applied
            // to the music or ring stream.
            int volume = prefs.getInt("nVolume", 9);
            boolean bRing = prefs.getBoolean("isRingTone", false);
            if (bRing == false) {
                if (saveLevel)
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                if (saveLevel)
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Exception ex) { }
    }

    /**
     * Starts a 3-minute countdown (180000 ms, with one tick per second that only logs); when it
     * finishes it sends an explicit broadcast to CounterDownReceiver with "ratio" set to
     * batteryPercent at that moment, not at start. If the timer cannot be created or started, the
     * same broadcast is sent at once.
     */
    private void startTrickleTimer(SharedPreferences prefs) {
        cancelTrickleTimer();
        try {
            trickleTimer = new CountDownTimer(180000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.i("TRICKLE", "Trickle charge remaining timer(second) : " + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    Log.i("TRICKLE","Trickle charge remaining timer finished...");
                    // The action string and the explicit component address one receiver class; the
                    // percent travels in "ratio".
                    Intent intent = new Intent("galtetia.SmartBatteryManagement.countdown_br");
                    intent.putExtra("ratio", batteryPercent);
                    // An explicit component limits delivery to that single receiver class in this
                    // package.
                    intent.setComponent(new ComponentName("galtetia.SmartBatteryManagement","galtetia.SmartBatteryManagement.common.receiver.CounterDownReceiver"));
                    sendBroadcast(intent);
                }
            }.start();
        } catch (Exception ex) {
            trickleTimer = null;
            // Fallback path: the reference is cleared and the finish broadcast goes out
            // immediately instead of after 3 minutes.
            Intent intent = new Intent("galtetia.SmartBatteryManagement.countdown_br");
            intent.putExtra("ratio", batteryPercent);
            intent.setComponent(new ComponentName("galtetia.SmartBatteryManagement","galtetia.SmartBatteryManagement.common.receiver.CounterDownReceiver"));
            sendBroadcast(intent);
        }
    }

    /**
     * Ends every alert output in order: both players, the "isc" flag, the saved volume, vibration,
     * then a status notification refresh with the current readings, and last the position poller.
     * nIsAlarm is not touched here.
     */
    private void stopAlarm() {
        try {
            stopAlarmPlayer();
            stopRingtone();
            BaseActivity.putString(getApplicationContext(), "isc", "0");
            // The volume is restored only after both players have stopped.
            restoreVolume();
            cancelVibration();
            updateStatusNotification(getApplicationContext(), batteryPercent, temperature, voltage);

            // Removing the poller and zeroing the offset leaves no stale position for the next
            // playback.
            handler.removeCallbacks(positionUpdater);
            playbackPosition = 0;
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling leaves the reference set; startTrickleTimer replaces it on the next start.
     */
    private void cancelTrickleTimer() {
        if (trickleTimer != null) {
            trickleTimer.cancel();
        }
    }
    /**
     * Plays the full-charge alarm. A set "mo" flag is consumed (written "0") and suppresses this
     * one alarm; during the quiet period the previous player is stopped and nothing plays. With
     * isRingTone off it plays the saved song, or the built-in raw sound when no path is stored or
     * the URI no longer exists; with it on, the saved ringtone plays on the ring stream. Most
     * failures fall back to the built-in sound on a loop.
     */
    private void playAlarmSound(Context ctx) {
        if (prefs.getBoolean("mo", false)) {
            BaseActivity.putString(getApplicationContext(), "mo", "0");
            return;
        }
        try {
            // The earlier alarm player is released before the quiet check, so a quiet-period alert
            // also silences one already playing.
            stopAlarmPlayer();
            String path = prefs.getString("alarmSongPath","");
            if (StringUtils.isNullOrEmpty(path) == false) {
                // Only a non-empty path updates alarmSongUri; with an empty path the built-in
                // sound is chosen below, so the earlier value is not played.
                alarmSongUri = Uri.parse("content://media" + path);
            }
            if (silentModeActive) {
                return;
            }
            // isRingTone chooses between the media-stream song path and the ring-stream ringtone
            // path.
            boolean bRing = prefs.getBoolean("isRingTone", false);
            if (bRing == false) {
                if (StringUtils.isNullOrEmpty(path)) {
                    mediaPlayer = MediaPlayer.create(ctx, R.raw.frog_hongnanpa);
                } else {
                    // A stored path that no longer resolves, such as a deleted song, falls back to
                    // the built-in sound; prepare() is synchronous and any failure goes to the
                    // outer catch.
                    if (StorageFiles.uriExists(getApplicationContext(), alarmSongUri)) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(ctx, alarmSongUri);
                        mediaPlayer.prepare();
                    } else {
                        mediaPlayer = MediaPlayer.create(ctx, R.raw.frog_hongnanpa);
                    }
                }
                // MediaPlayer.create returns a prepared player, and the user song was prepared
                // above, so either can start at once.
                if ((mediaPlayer != null) && (mediaPlayer.isPlaying()==false)) {
                    mediaPlayer.start();
                }
                // Completion decides repetition: the user song restarts only while nIsRepeat is
                // set and is released otherwise, while the built-in sound (empty or missing path)
                // restarts every time, so it plays until stopAlarm.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (StringUtils.isNullOrEmpty(path) == false && StorageFiles.uriExists(getApplicationContext(), alarmSongUri)) {
                            boolean isRepeat = prefs.getBoolean("nIsRepeat", false);
                            if (isRepeat) {
                                if (mp != null) {
                                    mp.start();
                                }
                            } else {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                    // Worked: with target level 80 and 80 percent, "isc" is
                                    // cleared so a later full alert can show again; at 100 percent
                                    // it stays as it is.
                                    if (prefs.getInt("nBatteryLevel", 100) < 100 && batteryPercent < 100) {
                                        stopAlarmPlayer();
                                        BaseActivity.putString(ctx, "isc", "0");
                                    }
                            }
                        } else {
                            if (mp != null) {
                                mp.start();
                            }
                        }
                    }
                });
                // Returning false makes MediaPlayer call the completion listener after an error,
                // so the repeat logic above still runs.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } else {
                try {
                    // Any previous ringtone player is released before a new one is built.
                    stopRingtone();
                    String str_uri_ringTone = prefs.getString("ringToneUri", "");
                    Uri uri_ringTone = Uri.parse(str_uri_ringTone);

                    ringtoneManager = new RingtoneManager(ctx);
                    ringtone = RingtoneManager.getRingtone(ctx, uri_ringTone);
                    sirenPlayer = new MediaPlayer();
                    sirenPlayer.setDataSource(this, uri_ringTone);
                    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    // A ring stream at volume 0 leaves the player created but unprepared, so
                    // nothing sounds.
                    if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                        sirenPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        sirenPlayer.setLooping(false);
                        sirenPlayer.prepare();
                        sirenPlayer.start();
                    }
                    sirenPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Repeats only while nIsRepeat is set; otherwise the finished player
                            // is released through stopRingtone.
                            boolean bRepeat = prefs.getBoolean("nIsRepeat", false);
                            if (bRepeat) {
                                if (mp != null) {
                                    mp.start();
                                }
                            } else {
                                stopRingtone();
                                bRepeat = prefs.getBoolean("nIsRepeat", false);
                                if (bRepeat) {
                                    if (mp != null) {
                                        mp.start();
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // An unreadable ringtone URI ends up here and plays the built-in sound on a
                    // loop instead.
                    stopRingtone();
                    playFrogSound();
                }
            }
        } catch (Exception ex) {
            // Outer fallback for a failure in the song path: the built-in sound restarts on every
            // completion until stopped.
            mediaPlayer = MediaPlayer.create(ctx, R.raw.frog_hongnanpa);
            if ((mediaPlayer != null) && (mediaPlayer.isPlaying()==false)) {
                mediaPlayer.start();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != null) {
                        mp.start();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }

            });
        }

    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm 30 minutes ahead (1000 times 60 times 30 = 1800000 ms) that
     * broadcasts to ServiceAlarmReceiver. The fixed request code with FLAG_UPDATE_CURRENT yields
     * the same PendingIntent on each call, so a new call replaces the pending alarm instead of
     * adding one. set() is inexact from API 19, so delivery may come later.
     */
    private void scheduleAlarm(Context context, String alarmType) {
        try {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ServiceAlarmReceiver.class);
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, 2010, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 2010, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            long triggerTime = System.currentTimeMillis();
            // Worked: a call at 10:00:00 asks for delivery no earlier than 10:30:00 wall-clock
            // time.
            triggerTime += (1000 * 60 * 30);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } catch (Exception ex) { }

    }

    /**
     * Evaluates silent mode again, which also raises the volume when not silent. The siren
     * restarts on every completion, so it sounds until stopped; the player it replaces is stopped
     * first. A null from create throws to the caller.
     */
    private void playSiren() {
        updateSilentMode();
        if (silentModeActive) {
            return;
        }
        stopAlarmPlayer();
        mediaPlayer = MediaPlayer.create(this , R.raw.koreanpolicesiren);
        mediaPlayer.setLooping(false);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != null) {
                    mp.start();
                }
            }
        });
    }

    /**
     * Decides what plugging in shows, only while nIsAlarm is false. With cableOn or autoExecMode
     * on, an already complete charge raises the full alert at once and anything else shows a
     * plug-in notice; with neither on nothing is shown. The full test is relaxed charging off and
     * above 99 percent, or percent equal to nBatteryLevel: target 80 at 80 percent fires even with
     * nrelCharging on, while nrelCharging on, target 90 and 100 percent does not. Exceptions are
     * swallowed.
     */
    private void handlePowerConnected(Context ctx, Intent intent) {
        try {

            // Refreshes the fields when the intent carries EXTRA_PRESENT true; the percent
            // compared below is whatever the fields then hold.
            readBatteryStatus(ctx, intent);
            SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

            boolean nIsAlarm = prefs.getBoolean("nIsAlarm", false);
            boolean nIsCableOn = prefs.getBoolean("cableOn", false);
            boolean bAutoExecMode = prefs.getBoolean("autoExecMode", false);
            // Target percent, default 100; a target of 100 coincides with the above-99 test.
            int targetLevel = prefs.getInt("nBatteryLevel", 100);
            if (nIsAlarm == false) {
                if (nIsCableOn) {
                    // cableOn without autoExecMode uses ProPluginNotiActivity for the notice; the
                    // autoExecMode paths call showPluggedNotification, which opens
                    // ProMainActivity.
                    if (bAutoExecMode == false) {
                        // nrelCharging on leaves the target as the only way to trigger the full
                        // alert at plug-in.
                        boolean relaxedCharging = prefs.getBoolean("nrelCharging", false);
                        if ((relaxedCharging == false && batteryPercent > 99) || targetLevel ==  batteryPercent) {
                            // nIsAlarm is set before the alert, so handlers that run afterwards
                            // see an alarm pending and do not raise another.
                            markAlarmActive(ctx, prefs);
                            showFullyChargedAlert(ctx, intent);
                        } else {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                int notificationId = (int) (System.currentTimeMillis() % 10000);
                                Intent noti_intent = new Intent(ctx, ProPluginNotiActivity.class);
                                noti_intent.putExtra("action", "start");
                                noti_intent.putExtra("ratio", batteryPercent);
                                noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                                noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                PendingIntent pendingIntent = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                } else {
                                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    String channelId = "channel-plugin";
                                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                                        .setContentText(ctx.getResources().getString(R.string.info_contents_txt_3))
                                        .setAutoCancel(true)
                                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                                        .setCategory(Notification.CATEGORY_REMINDER)
                                        .setSmallIcon(R.drawable.push_icon)
                                        .setFullScreenIntent(pendingIntent, true);
                                    Notification notification = notificationBuilder.build();
                                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.createNotificationChannel(notificationChannel);
                                    notificationManager.notify(notificationId, notification);
                                }
                            } else {
                                startPluginActivity(ctx);
                            }

                        }
                    } else {
                        boolean relaxedCharging = prefs.getBoolean("nrelCharging", false);
                        if ((relaxedCharging == false && batteryPercent > 99) || (batteryPercent ==  targetLevel)) {
                            markAlarmActive(ctx, prefs);
                            showFullyChargedAlert(ctx, intent);
                        } else {
                            showPluggedNotification(ctx);
                        }
                    }
                } else if (bAutoExecMode) {
                    boolean relaxedCharging = prefs.getBoolean("nrelCharging", false);
                    if ((relaxedCharging == false && batteryPercent > 99) || (batteryPercent ==  targetLevel)) {
                        markAlarmActive(ctx, prefs);
                        showFullyChargedAlert(ctx, intent);
                    } else {
                        showPluggedNotification(ctx);
                    }
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Logs and announces a battery health problem: overheat, over-voltage and cold each map to a
     * message and a two-letter flag for ChargeLogTask. On API 33+ outside the quiet period it also
     * logs the event, stores the health code, refreshes the status notification and starts the
     * siren; the notification or activity then carries "dangerAlert" and the health code.
     * Exceptions are swallowed.
     */
    private void showDangerAlert(Context ctx, int batteryHealth) {
        String chargeMsg = "";
        // Local that hides the chargeFlag field.
        String chargeFlag = "";
        try {
            if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                chargeMsg = ctx.getResources().getString(R.string.content_txt_64);
                chargeFlag = "OH";
            } else if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                chargeMsg = ctx.getResources().getString(R.string.content_txt_65);
                chargeFlag = "OV";
            } else if (batteryHealth == BatteryManager.BATTERY_HEALTH_COLD) {
                chargeMsg = ctx.getResources().getString(R.string.content_txt_66);
                chargeFlag = "CO";
            }
            // The log entry is written on every call, before any API-level or quiet-period check.
            new ChargeLogTask(ctx, "CAUTION").execute(chargeMsg, "CAUTION", chargeFlag);
            // silentModeActive here is the value from the last evaluation; playSiren evaluates the
            // quiet period again and may still stay silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && silentModeActive == false) {
                sendEventLog("dangerAlert", batteryPercent, "", "", chargeMsg, false);
                saveBatteryState(batteryHealth);
                updateStatusNotification(getApplicationContext(), batteryPercent, temperature, voltage);
                playSiren();
            }
            // API 33+ posts a tappable notification even during the quiet period; 29 to 32 use a
            // full-screen intent; 28 and below start the activity without the SINGLE_TOP and
            // CLEAR_TOP flags used elsewhere.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                noti_intent.putExtra("action", "dangerAlert");
                noti_intent.putExtra("batteryhs", batteryHealth);
                noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-danger-alert";
                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                            .setContentText(ctx.getResources().getString(R.string.content_txt_67) + " | " +
                                    chargeMsg)
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setContentIntent(pendingIntent);
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                noti_intent.putExtra("action", "dangerAlert");
                noti_intent.putExtra("batteryhs", batteryHealth);
                noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-danger-alert";
                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                            .setContentText(ctx.getResources().getString(R.string.content_txt_67) + " | " +
                                    chargeMsg)
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true);
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            } else {
                Intent warning_intent = new Intent(ctx, ProMainActivity.class);
                warning_intent.putExtra("action", "dangerAlert");
                warning_intent.putExtra("batteryhs", batteryHealth);
                warning_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(warning_intent);
            }
        } catch (Exception ex) { }
    }

    /**
     * Raises the temperature alert: "MIN" sets nIsTa with the cold message and "MAX" sets nIsTh
     * with the hot message, and those flags keep the same side from alerting again until
     * readBatteryStatus sees the reading back inside its limit. Any other minOrMax leaves the
     * message empty and sets no flag.
     */
    private void showTemperatureAlert(Context ctx, String temperatureString, String minOrMax) {
        String chargeMsg = "";
        if (minOrMax.equals("MIN")) {
            chargeMsg = getResources().getString(R.string.content_txt_66);
            BaseActivity.putString(ctx, "nIsTa", "1");
        } else if (minOrMax.equals("MAX")) {
            chargeMsg = getResources().getString(R.string.content_txt_64);
            BaseActivity.putString(ctx, "nIsTh", "1");
        }
        // From API 33, outside the quiet period, the service logs the reading, refreshes the
        // status notification and sounds the siren itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && silentModeActive == false) {
            sendEventLog("CautionTemperature", batteryPercent, "", temperatureString, chargeMsg, false);
            updateStatusNotification(getApplicationContext(), batteryPercent, temperature, voltage);
            playSiren();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The notification text uses cont_61 rather than chargeMsg, and during the quiet
            // period no notification is posted on API 29 and up.
            if (silentModeActive == false) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                noti_intent.putExtra("action", "CautionTemperature");
                noti_intent.putExtra("Temperature", temperatureString);
                noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-danger-alert";
                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                            .setContentText(ctx.getResources().getString(R.string.content_txt_67) + " | " +
                                    ctx.getResources().getString(R.string.cont_61))
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setContentIntent(pendingIntent);
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (silentModeActive == false) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                noti_intent.putExtra("action", "CautionTemperature");
                noti_intent.putExtra("Temperature", temperatureString);
                noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-danger-alert";
                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                            .setContentText(ctx.getResources().getString(R.string.content_txt_67) + " | " +
                                    ctx.getResources().getString(R.string.cont_61))
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true);
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            }
        } else {
            // API 28 and below open the activity even during the quiet period.
            Intent warning_intent = new Intent(ctx, ProMainActivity.class);
            warning_intent.putExtra("action", "CautionTemperature");
            warning_intent.putExtra("Temperature", temperatureString);
            warning_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(warning_intent);
        }
    }

    /**
     * Announces a finished charge unless "isc" is already set. On API 33+ it logs, plays the alert
     * in the service through handleAlertAction and posts a tappable "channel-complete"
     * notification; on 29 to 32 it posts a full-screen notification only; on 28 and below it opens
     * ProMainActivity with "fulled" and the percent. Exceptions are swallowed.
     */
    private void showFullyChargedAlert(Context ctx, Intent intent) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            boolean isFullChecked = prefs.getBoolean("isc", false);
            if (isFullChecked == false) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Logged with the percent and isFastCharging false.
                    sendEventLog("fulled", batteryPercent, "", "", "", false);
                    Intent fullCharged_intent = new Intent(ctx, ProMainActivity.class);
                    fullCharged_intent.putExtra("ratio", batteryPercent);
                    fullCharged_intent.putExtra("action", "fulled");
                    fullCharged_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fullCharged_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // This intent is never started as an activity; it only carries the action that
                    // handleAlertAction checks.
                    handleAlertAction(fullCharged_intent);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int notificationId = (int)(System.currentTimeMillis() % 10000);
                    Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                    noti_intent.putExtra("ratio", batteryPercent);
                    noti_intent.putExtra("action", "fulled");
                    noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                    noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "channel-complete";
                        String channelDescription = ctx.getResources().getString(R.string.cont_44);
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                            .setContentText(ctx.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setContentIntent(pendingIntent);
                        Notification notification = notificationBuilder.build();
                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationManager.notify(notificationId, notification);
                    }
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    int notificationId = (int)(System.currentTimeMillis() % 10000);
                    Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                    noti_intent.putExtra("ratio", batteryPercent);
                    noti_intent.putExtra("action", "fulled");
                    noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                    noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "channel-complete";
                        String channelDescription = ctx.getResources().getString(R.string.cont_44);
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                            .setContentText(ctx.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true);
                        Notification notification = notificationBuilder.build();
                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationManager.notify(notificationId, notification);
                    }
                } else {
                    // API 28 and below open ProMainActivity directly with the same extras.
                    Intent fullCharged_intent = new Intent(ctx, ProMainActivity.class);
                    fullCharged_intent.putExtra("ratio", batteryPercent);
                    fullCharged_intent.putExtra("action", "fulled");
                    fullCharged_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fullCharged_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(fullCharged_intent);
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Same flow as showFullyChargedAlert with the "TRICKLE_FULL" action and isFastCharging logged
     * as true, using the same "channel-complete" channel and text; skipped entirely while "isc" is
     * set.
     */
    private void showTrickleFullAlert(Context ctx, Intent intent) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            boolean isFullChecked = prefs.getBoolean("isc", false);
            if (isFullChecked == false) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    sendEventLog("TRICKLE_FULL", batteryPercent, "", "", "", true);
                    Intent warning_intent = new Intent(ctx, ProMainActivity.class);
                    warning_intent.putExtra("ratio", batteryPercent);
                    warning_intent.putExtra("action", "TRICKLE_FULL");
                    warning_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    warning_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    handleAlertAction(warning_intent);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int notificationId = (int)(System.currentTimeMillis() % 10000);
                    Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                    noti_intent.putExtra("ratio", batteryPercent);
                    noti_intent.putExtra("action", "TRICKLE_FULL");
                    noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                    noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "channel-complete";
                        String channelDescription = ctx.getResources().getString(R.string.cont_44);
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                            .setContentText(ctx.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setContentIntent(pendingIntent);
                        Notification notification = notificationBuilder.build();
                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationManager.notify(notificationId, notification);
                    }
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    int notificationId = (int)(System.currentTimeMillis() % 10000);
                    Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                    noti_intent.putExtra("ratio", batteryPercent);
                    noti_intent.putExtra("action", "TRICKLE_FULL");
                    noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                    noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "channel-complete";
                        String channelDescription = ctx.getResources().getString(R.string.cont_44);
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                            .setContentText(ctx.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true);
                        Notification notification = notificationBuilder.build();
                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationManager.notify(notificationId, notification);
                    }
                } else {
                    Intent warning_intent = new Intent(ctx, ProMainActivity.class);
                    warning_intent.putExtra("ratio", batteryPercent);
                    warning_intent.putExtra("action", "TRICKLE_FULL");
                    warning_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    warning_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(warning_intent);
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Same flow with the "Battery_Protect" action, raised when a plugged battery reports not
     * charging; isFastCharging carries the caller's bfcm value into the log and the intents, and
     * the notification uses cont_29 and is skipped during the quiet period on API 29 and up.
     */
    private void showBatteryProtectAlert(Context ctx, Intent intent, boolean isFastCharging) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            boolean isFullChecked = prefs.getBoolean("isc", false);
            if (isFullChecked == false) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // isFastCharging here is the bfcm value the caller passed.
                    sendEventLog("Battery_Protect", batteryPercent, "", "", "", isFastCharging);
                    Intent warning_intent = new Intent(ctx, ProMainActivity.class);
                    warning_intent.putExtra("ratio", batteryPercent);
                    warning_intent.putExtra("action", "Battery_Protect");
                    warning_intent.putExtra("isFastCharging", isFastCharging);
                    warning_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    warning_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // handleAlertAction runs updateSilentMode before sounding, so the
                    // silentModeActive test below sees a fresh value on API 33+.
                    handleAlertAction(warning_intent);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (silentModeActive == false) {
                        int notificationId = (int) (System.currentTimeMillis() % 10000);
                        Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                        noti_intent.putExtra("ratio", batteryPercent);
                        noti_intent.putExtra("action", "Battery_Protect");
                        noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                        noti_intent.putExtra("isFastCharging", isFastCharging);
                        noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String channelId = "channel-complete";
                            String channelDescription = ctx.getResources().getString(R.string.cont_44);
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                                .setContentText(ctx.getResources().getString(R.string.cont_29))
                                .setAutoCancel(true)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setCategory(Notification.CATEGORY_REMINDER)
                                .setSmallIcon(R.drawable.push_icon)
                                .setContentIntent(pendingIntent);
                            Notification notification = notificationBuilder.build();
                            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.createNotificationChannel(notificationChannel);
                            notificationManager.notify(notificationId, notification);
                        }
                    }
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (silentModeActive == false) {
                        int notificationId = (int) (System.currentTimeMillis() % 10000);
                        Intent noti_intent = new Intent(ctx, ProMainActivity.class);
                        noti_intent.putExtra("ratio", batteryPercent);
                        noti_intent.putExtra("action", "Battery_Protect");
                        noti_intent.putExtra("NOTIFICATION_ID", notificationId);
                        noti_intent.putExtra("isFastCharging", isFastCharging);
                        noti_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getActivity(ctx, notificationId, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String channelId = "channel-complete";
                            String channelDescription = ctx.getResources().getString(R.string.cont_44);
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                                .setContentText(ctx.getResources().getString(R.string.cont_29))
                                .setAutoCancel(true)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setCategory(Notification.CATEGORY_REMINDER)
                                .setSmallIcon(R.drawable.push_icon)
                                .setFullScreenIntent(pendingIntent, true);
                            Notification notification = notificationBuilder.build();
                            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.createNotificationChannel(notificationChannel);
                            notificationManager.notify(notificationId, notification);
                        }
                    }
                } else {
                    Intent warning_intent = new Intent(ctx, ProMainActivity.class);
                    warning_intent.putExtra("ratio", batteryPercent);
                    warning_intent.putExtra("action", "Battery_Protect");
                    warning_intent.putExtra("isFastCharging", isFastCharging);
                    warning_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    warning_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(warning_intent);
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * API 28 and below form of the plug-in notice: opens ProPluginNotiActivity with "start" and
     * the current percent.
     */
    private void startPluginActivity(Context ctx) {
        Intent intent = new Intent(ctx, ProPluginNotiActivity.class);
        intent.putExtra("action", "start");
        intent.putExtra("ratio", batteryPercent);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Each level pair is gated by its own toggle and by a per-level flag that must be 0. The
     * locals nTFirst, nTLow, nTVeryLow and nVeryVeryLow hold those toggles.
     */
    private void showLowBatteryAlert(Context ctx, String sType, int nBatteryLevel) {
        boolean isVisibleNoti = false;
        String ttsCode = "";
        SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        boolean nTFirst = prefs.getBoolean("nTFirst", false);
        boolean nTLow = prefs.getBoolean("nTLow", false);
        boolean nTVeryLow = prefs.getBoolean("nTVeryLow", false);
        boolean nVeryVeryLow = prefs.getBoolean("nVeryVeryLow", false);
        // Each type counts only at its two exact levels, e.g. "LOW" at 20 or 15; a type sent with
        // any other level, or a level whose "t" flag is already non-zero, shows nothing.
        if ("FIRST_LOW".equals(sType) && nBatteryLevel == 30) {
            if (nTFirst && prefs.getInt("t30", 0) == 0) {
                isVisibleNoti = true;
                ttsCode = "FIRST_LOW";
            }
        } else if ("FIRST_LOW".equals(sType) && nBatteryLevel == 25) {
            if (nTFirst && prefs.getInt("t25", 0) == 0) {
                isVisibleNoti = true;
                ttsCode = "FIRST_LOW";
            }
        } else if ("LOW".equals(sType) && nBatteryLevel == 20) {
            if (nTLow && prefs.getInt("t20", 0) == 0) {
                isVisibleNoti = true;
                ttsCode = "LOW";
            }
        } else if ("LOW".equals(sType) && nBatteryLevel == 15) {
            if (nTLow && prefs.getInt("t15", 0) == 0) {
                isVisibleNoti = true;
                ttsCode = "LOW";
            }
        } else if ("VERY_LOW".equals(sType) && nBatteryLevel == 10) {
            if (nTVeryLow && prefs.getInt("t10", 0) == 0) {
                isVisibleNoti = true;
                ttsCode = "VERY_LOW";
            }
        } else if ("VERY_LOW".equals(sType) && nBatteryLevel == 7) {
            if (nTVeryLow && prefs.getInt("t7", 0) == 0) {
                isVisibleNoti = true;
                ttsCode = "VERY_LOW";
            }
        } else if ("VERY_VERY_LOW".equals(sType) && nBatteryLevel == 5) {
            if (nVeryVeryLow && prefs.getInt("t5", 0) == 0) {
                isVisibleNoti = true;
                ttsCode = "VERY_VERY_LOW";
            }
        } else if ("VERY_VERY_LOW".equals(sType) && nBatteryLevel == 2) {
            if (nVeryVeryLow && prefs.getInt("t2", 0) == 0) {
                isVisibleNoti = true;
                ttsCode = "VERY_VERY_LOW";
            }
        }
        if (isVisibleNoti == true) {
            // The key is "t" plus the level, e.g. "t15", the same flag checkLevelThresholds
            // re-arms; it is set before speaking or notifying, so each level alerts once until the
            // level rises above it again.
            BaseActivity.putString(ctx, "t" + nBatteryLevel, "1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the service speaks or plays the low-battery sound itself; lower
                // levels only notify or open the screen.
                speakBatteryState(ctx, ttsCode);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                Intent intent = new Intent(ctx, ProMainActivity.class);
                intent.putExtra("ratio", nBatteryLevel);
                // A tap opens ProMainActivity with the "tts" action, the level as "ratio" and the
                // type as "sType".
                intent.putExtra("action", "tts");
                intent.putExtra("sType", ttsCode);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("NOTIFICATION_ID", notificationId);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-battery-low";
                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                    // VISIBILITY_SECRET keeps this notification off the lock screen.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                        .setContentText(ctx.getResources().getString(R.string.content_txt_25))
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_SECRET)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setSmallIcon(R.drawable.push_icon)
                        .setContentIntent(pendingIntent);
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                Intent intent = new Intent(ctx, ProMainActivity.class);
                intent.putExtra("ratio", nBatteryLevel);
                intent.putExtra("action", "tts");
                intent.putExtra("sType", ttsCode);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("NOTIFICATION_ID", notificationId);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-battery-low";
                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                        .setContentText(ctx.getResources().getString(R.string.content_txt_25))
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_SECRET)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingIntent, true);
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            } else {
                Intent intent = new Intent(ctx, ProMainActivity.class);
                intent.putExtra("ratio", nBatteryLevel);
                intent.putExtra("action", "tts");
                intent.putExtra("sType", ttsCode);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Custom-level variant used when lowsel is positive: a single alert guarded by "tc", which is
     * set to "1" before speaking and notifying and cleared by checkLevelThresholds once the level
     * is above nClvl. The notification and activity paths mirror showLowBatteryAlert.
     */
    private void showLowBatteryWithCount(Context ctx, String sType, int nBatteryLevel, SharedPreferences prefs) {
        // Only one announcement until "tc" is cleared again.
        if (prefs.getInt("tc", 0) == 0) {
            BaseActivity.putString(ctx, "tc", "1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                speakBatteryState(ctx, sType);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                Intent intent = new Intent(ctx, ProMainActivity.class);
                intent.putExtra("ratio", nBatteryLevel);
                intent.putExtra("action", "tts");
                intent.putExtra("sType", sType);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("NOTIFICATION_ID", notificationId);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-battery-low";
                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                        .setContentText(ctx.getResources().getString(R.string.content_txt_25))
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_SECRET)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setSmallIcon(R.drawable.push_icon)
                        .setContentIntent(pendingIntent);
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                int notificationId = (int) (System.currentTimeMillis() % 10000);
                Intent intent = new Intent(ctx, ProMainActivity.class);
                intent.putExtra("ratio", nBatteryLevel);
                intent.putExtra("action", "tts");
                intent.putExtra("sType", sType);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("NOTIFICATION_ID", notificationId);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-battery-low";
                    String channelDescription = ctx.getResources().getString(R.string.cont_44);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                        .setContentText(ctx.getResources().getString(R.string.content_txt_25))
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_SECRET)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingIntent, true);
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            } else {
                Intent intent = new Intent(ctx, ProMainActivity.class);
                intent.putExtra("ratio", nBatteryLevel);
                intent.putExtra("action", "tts");
                intent.putExtra("sType", sType);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Copies the battery extras into the fields, converts percent and voltage, re-arms level
     * thresholds and then runs one of two checks: the temperature limits when nIsTm is on,
     * otherwise the health alerts when nBatteryStatusCautionAlert is below 2. An intent without
     * EXTRA_PRESENT true, including one with no battery extras at all, returns before anything
     * changes.
     */
    private void readBatteryStatus(Context ctx, Intent intent) {
        boolean isPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        if (isPresent == false) {
            return;
        }
        plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1);
        batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Worked: level 150 of scale 200 gives 15000 / 200 = 75.
        batteryPercent = ((batteryLevel * 100) / batteryScale);
        // Only positive readings are converted, so the -1 default stays -1.
        if (voltage > 0) {
            voltage = voltage/1000.0;
        }
        // Thresholds compare the raw level, which equals the percent when the scale is 100.
        checkLevelThresholds(ctx, batteryLevel);
        SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        // Consulted only in the health branch, when nIsTm is off.
        int cautionAlertSetting = prefs.getInt("nBatteryStatusCautionAlert", 0);
        if (prefs.getBoolean("nIsTm", false)) {
            // The division is done on ints before widening: 312 becomes 31 and then 31.0, so
            // tenths of a degree are dropped.
            double dTemperaturePreview = temperature / 10;
            // Runs while at least one side is still armed; with both nIsTa and nIsTh set, only the
            // re-arming below runs.
            if ((!prefs.getBoolean("nIsTa", false) || !prefs.getBoolean("nIsTh", false))) {
                // Worked from 31.0: "31℃", then 31.0 times 1.8 plus 32 is 87.8, kept to one
                // decimal, giving "31℃(87.8℉)".
                String ntemperature = String.valueOf(Math.round(dTemperaturePreview)) + "\u2103";
                double fahrenheit = (dTemperaturePreview * 1.8) + 32.0;
                double faren_T = Math.round(fahrenheit * 10)/10.0;
                ntemperature += "(" + String.valueOf(faren_T) + "\u2109)";
                // Cold alert at or below ntl (default 15), hot alert at or above ntm (default 35);
                // the cold test is checked first.
                if (((int)(dTemperaturePreview) <= prefs.getInt("ntl", 15)) && (prefs.getBoolean("nIsTa", false)==false)) {
                    showTemperatureAlert(ctx, ntemperature, "MIN");
                } else if (((int)(dTemperaturePreview) >= prefs.getInt("ntm", 35)) && (prefs.getBoolean("nIsTh", false)==false)) {
                    showTemperatureAlert(ctx, ntemperature, "MAX");
                }
            }
            // Each flag is cleared once the reading is back inside its own limit, so each side
            // alerts again when the temperature leaves it next time.
            if ((int)(dTemperaturePreview) > prefs.getInt("ntl", 15)) {
                if (prefs.getBoolean("nIsTa", false)) {
                    BaseActivity.putString(ctx, "nIsTa", "0");

                }
            }
            if ((int)(dTemperaturePreview) < prefs.getInt("ntm", 35)) {
                if (prefs.getBoolean("nIsTh", false)) {
                    BaseActivity.putString(ctx, "nIsTh", "0");

                }
            }
        } else if (cautionAlertSetting < 2) {
            // Health alerts run only with temperature monitoring off and a caution setting of 0 or
            // 1; any health value other than these three raises nothing.
            if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                showDangerAlert(ctx, BatteryManager.BATTERY_HEALTH_OVERHEAT);
            } else if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                showDangerAlert(ctx, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE);
            } else if (batteryHealth == BatteryManager.BATTERY_HEALTH_COLD) {
                showDangerAlert(ctx, BatteryManager.BATTERY_HEALTH_COLD);
            }
        }
    }

    /**
     * Main path for battery-changed broadcasts. After refreshing the fields it takes one of three
     * cases: unplugged and not charging, plugged or charging with no alarm pending, or plugged and
     * charging with an alarm pending; the middle case may raise the battery-protect, trickle-full
     * or full alert. It then runs the API 33+ low-battery check and refreshes the status
     * notification.
     */
    private void handleBatteryChanged(Context ctx, Intent intent) {
        readBatteryStatus(ctx, intent);
        SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        // Target percent, default 100.
        int analysisBatteryLevel = prefs.getInt("nBatteryLevel",100);
        // Read once before the branches; they do not re-read it after markAlarmActive.
        boolean isAlarm = prefs.getBoolean("nIsAlarm", false);
        // None of the four plug types and a status other than charging counts as unplugged; a
        // charging status with an unknown plug type goes to the other branches.
        if ( plugType != BatteryManager.BATTERY_PLUGGED_AC
            && plugType != BatteryManager.BATTERY_PLUGGED_USB
            && plugType != BatteryManager.BATTERY_PLUGGED_DOCK
            && plugType != BatteryManager.BATTERY_PLUGGED_WIRELESS
            && batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
            // Below API 33 a discharging or not-charging battery clears a pending alarm; from API
            // 33 this branch leaves nIsAlarm as it is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING
                    || batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                && isAlarm) {
                BaseActivity.putString(ctx, "nIsAlarm", "0");
            }
        } else if (isAlarm == false) {
            // bfcm decides whether a full charge starts the trickle countdown or alerts at once.
            boolean bfcm = prefs.getBoolean("bfcm", false);
            // Plugged but not charging: the alarm is marked, the trickle countdown is cancelled in
            // bfcm mode and the battery-protect alert is raised; the return skips the low-battery
            // check and the status notification refresh for this broadcast.
            if (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                Log.d("Battery", "--------> plug : " + plugType);
                Log.d("Battery", "--------> Charging has stopped ");
                markAlarmActive(ctx, prefs);
                if (bfcm) {
                    cancelTrickleTimer();
                }
                showBatteryProtectAlert(ctx, intent, bfcm);
                return;
            }
            if (bfcm) {
                // In bfcm mode below full, the trickle-full alert fires when charging on a plug at
                // exactly the target, e.g. nBatteryLevel 85 at 85 percent; a target of 100 never
                // matches here.
                if (batteryStatus != BatteryManager.BATTERY_STATUS_FULL && batteryPercent <= 99) {
                    if ((plugType == BatteryManager.BATTERY_PLUGGED_AC
                            || plugType == BatteryManager.BATTERY_PLUGGED_USB
                            || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS
                            || plugType == BatteryManager.BATTERY_PLUGGED_DOCK)
                        && batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                        && batteryPercent == analysisBatteryLevel && analysisBatteryLevel < 100) {
                        markAlarmActive(ctx, prefs);
                        // showTrickleFullAlert does nothing while "isc" is set, yet nIsAlarm has
                        // been marked either way.
                        showTrickleFullAlert(ctx, intent);
                    }
                } else {
                    try {
                        // At FULL status or 100 percent the 3-minute countdown starts once,
                        // stamped by fullStartDt; it restarts only when "ist" is set, and "ist" is
                        // then cleared.
                        if ("".equals(prefs.getString("fullStartDt", ""))) {
                            BaseActivity.putString(ctx, "fullStartDt", DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                            startTrickleTimer(prefs);
                        } else if (prefs.getBoolean("ist", false)) {
                            BaseActivity.putString(ctx, "ist", "0");
                            BaseActivity.putString(ctx, "fullStartDt", DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                            startTrickleTimer(prefs);
                        }
                    } catch (Exception ex) {
                        // If stamping the time fails, the ordinary full alert is raised instead
                        // and the countdown cancelled.
                        markAlarmActive(ctx, prefs);
                        showFullyChargedAlert(ctx, intent);
                        cancelTrickleTimer();
                    }
                }
            } else {
                // Passes whenever batteryPercent is 99 or less; at 100 or more the else branch
                // raises the full alert.
                if (batteryPercent <= 99 && (batteryStatus != BatteryManager.BATTERY_STATUS_FULL || batteryPercent <= 99)) {
                    if ((plugType == BatteryManager.BATTERY_PLUGGED_AC
                            || plugType == BatteryManager.BATTERY_PLUGGED_DOCK
                            || plugType == BatteryManager.BATTERY_PLUGGED_USB
                            || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                        && batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                        // Reaching the target below 100 raises the full alert, e.g. target 80 at
                        // 80 percent.
                        if (batteryPercent == analysisBatteryLevel && analysisBatteryLevel < 100) {
                            markAlarmActive(ctx, prefs);
                            showFullyChargedAlert(ctx, intent);
                        } else if (((batteryPercent > analysisBatteryLevel) || (batteryPercent < analysisBatteryLevel))
                            && batteryPercent < 100
                            && prefs.getString("action", "").equals("tts") == false) {
                            BaseActivity.putString(ctx, "nIsAlarm", "0");
                        }
                    }
                } else {
                    markAlarmActive(ctx, prefs);
                    showFullyChargedAlert(ctx, intent);
                }
            }
        } else if ((plugType == BatteryManager.BATTERY_PLUGGED_AC
                || plugType == BatteryManager.BATTERY_PLUGGED_DOCK
                || plugType == BatteryManager.BATTERY_PLUGGED_USB
                || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS)
            && batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            if (((batteryPercent > analysisBatteryLevel) || (batteryPercent < analysisBatteryLevel))
                && batteryPercent < 100
                && prefs.getString("action", "").equals("tts") == false) {
                BaseActivity.putString(ctx, "nIsAlarm", "0");
            }
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        // From API 33 the low-battery check runs here on every battery-changed broadcast instead
        // of in the receiver.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            handleLowBatteryLevel(ctx, intent);
        }
        // API 26+ refreshes the foreground notification on every broadcast that gets this far;
        // lower levels only when enableNoti is set.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            if (batteryPercent >= 0) {
                updateStatusNotification(ctx, batteryPercent, temperature, voltage);
            }
        } else if (batteryPercent >= 0 && prefs.getBoolean("enableNoti", false)) {
            updateStatusNotification(ctx, batteryPercent, temperature, voltage);
        }
    }


    /**
     * Announces a low-battery state, only outside the quiet period. With lowbMode 0 it speaks
     * through TtsSpeaker; any other mode plays the built-in sound once when "lbru" is empty, or
     * the "lbru" ringtone once on the ring stream. Failures reset the alarm keys through
     * clearAlarmPrefs. It reads the prefs field, which onCreate sets.
     */
    private void speakBatteryState(Context ctx, String status) {
        if (silentModeActive == false) {
            // Logs the raw level rather than the percent, with the state in the first value slot.
            sendEventLog("tts", batteryLevel, status, "", "", false);
            updateStatusNotification(getApplicationContext(), batteryPercent, temperature, voltage);
            // lowbMode and lowsel both default to 0: speech, and the fixed threshold pairs.
            int lowbMode = prefs.getInt("lowbMode",0);
            int lowsel = prefs.getInt("lowsel",0);

            if (lowbMode == 0) {
                TtsSpeaker tts = new TtsSpeaker(getApplicationContext());
                try {
                    // With a custom level, speech needs nClvl to equal the percent; the caller
                    // already compared it with the raw level, so both must match, which they do at
                    // a scale of 100.
                    if (lowsel > 0) {
                        int nClvl = prefs.getInt("nClvl", 5);
                        if (nClvl == batteryPercent) {
                            tts.speak(getResources().getString(R.string.content_txt_25));
                        }
                    } else {
                        // Both very-low states share content_txt_26 and both milder states
                        // content_txt_25; an unknown state says nothing.
                        if(status.equals("VERY_VERY_LOW")) {
                            tts.speak(getResources().getString(R.string.content_txt_26));
                        } else if(status.equals("VERY_LOW")) {
                            tts.speak(getResources().getString(R.string.content_txt_26));
                        } else if(status.equals("LOW")) {
                            tts.speak(getResources().getString(R.string.content_txt_25));
                        } else if(status.equals("FIRST_LOW")) {
                            tts.speak(getResources().getString(R.string.content_txt_25));
                        }
                    }
                } catch (Exception ex) {
                    // A speech failure resets all alarm keys, including nIsAlarm.
                    clearAlarmPrefs();
                }
            } else {

                try {
                    if (StringUtils.isNullOrEmpty(prefs.getString("lbru", ""))) {
                        stopAlarmPlayer();
                        // The built-in sound plays once here: completion stops and releases it,
                        // unlike the looping fallbacks elsewhere.
                        mediaPlayer = MediaPlayer.create(this , R.raw.frog_hongnanpa);
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            });
                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean  onError(MediaPlayer mp, int what, int extra) {
                                    return false;
                                }

                            });
                        }
                    } else {
                        stopRingtone();
                        // "lbru" holds a ringtone URI string; an unreadable URI makes
                        // setDataSource throw into the catch.
                        Uri uri_ringTone = Uri.parse(prefs.getString("lbru", ""));
                        ringtoneManager = new RingtoneManager(getApplicationContext());
                        ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri_ringTone);
                        sirenPlayer = new MediaPlayer();
                        sirenPlayer.setDataSource(this, uri_ringTone);
                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        // A ring stream at volume 0 leaves this player unprepared and silent, and
                        // the empty completion listener means it plays only once.
                        if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                            sirenPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            sirenPlayer.setLooping(false);
                            sirenPlayer.prepare();
                            sirenPlayer.start();
                        }
                        sirenPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                            }
                        });
                    }
                } catch (Exception ex) {
                    clearAlarmPrefs();
                }
            }
        }
    }

    /**
     * Plays the unplug sound. The alarm player is stopped before the quiet check, so a quiet
     * period also ends a sound in progress. An empty "pfrt" plays the built-in sound on a loop;
     * otherwise the "pfrt" ringtone plays once on the ring stream, and a failure falls back to the
     * looping built-in sound.
     */
    private void playPowerOffSound() {
        stopAlarmPlayer();
        if (silentModeActive) {
            return;
        }
        if (StringUtils.isNullOrEmpty(prefs.getString("pfrt", ""))) {
            stopAlarmPlayer();
            stopRingtone();
            playFrogSound();
        } else {
            try {
                stopAlarmPlayer();
                stopRingtone();
                Uri uri_ringTone = Uri.parse(prefs.getString("pfrt", ""));
                sirenPlayer = new MediaPlayer();
                // An unreadable URI throws here and leads to the looping built-in fallback.
                sirenPlayer.setDataSource(this, uri_ringTone);
                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    sirenPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    sirenPlayer.setLooping(false);
                    sirenPlayer.prepare();
                    if (sirenPlayer.isPlaying() == false) {
                        sirenPlayer.start();
                    }
                }
                sirenPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (Exception ex) {
                stopRingtone();
                playFrogSound();
            }
        }
    }

    /**
     * Starts the built-in raw sound and restarts it on each completion, so it loops until
     * stopAlarm releases it; each caller stops the previous player first. A null from create
     * leaves mediaPlayer null and nothing plays.
     */
    private void playFrogSound() {
        mediaPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
        if ((mediaPlayer != null) && (mediaPlayer.isPlaying() == false)) {
            mediaPlayer.start();
        }
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != null) {
                        mp.start();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
        }
    }


    /**
     * Low-battery dispatcher: skipped while nIsAlarm is set, and unless the intent's own status is
     * discharging or not charging. Level and status come from the intent rather than the fields.
     * Levels must match exactly, so a drop straight from 21 to 19 never reaches the 20 alert.
     */
    private void handleLowBatteryLevel(Context ctx, Intent intent) {
        SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

        boolean isAlarm = prefs.getBoolean("nIsAlarm", false);
        if (isAlarm) {
            return;
        }
        // Raw level, compared directly with the thresholds; it equals the percent only when the
        // scale is 100.
        int nBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        if ((status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || status == BatteryManager.BATTERY_STATUS_DISCHARGING)) {
            int nLowSetting = prefs.getInt("lowsel", 0);
            // A positive lowsel uses only nClvl and the "tc" guard; otherwise the pairs 30/25,
            // 20/15, 10/7 and 5/2 map to FIRST_LOW, LOW, VERY_LOW and VERY_VERY_LOW.
            if (nLowSetting > 0) {
                int nClvl = prefs.getInt("nClvl", 5);
                if (nClvl == nBatteryLevel) {
                    showLowBatteryWithCount(ctx, "LOW",  nBatteryLevel, prefs);
                }
            } else {
                if(nBatteryLevel == 5 || nBatteryLevel == 2) {
                    showLowBatteryAlert(ctx, "VERY_VERY_LOW", nBatteryLevel);
                } else if (nBatteryLevel == 10 || nBatteryLevel == 7) {
                    showLowBatteryAlert(ctx, "VERY_LOW", nBatteryLevel);
                } else if (nBatteryLevel == 20 || nBatteryLevel == 15) {
                    showLowBatteryAlert(ctx, "LOW", nBatteryLevel);
                } else if (nBatteryLevel == 30 || nBatteryLevel == 25) {
                    showLowBatteryAlert(ctx, "FIRST_LOW", nBatteryLevel);
                }
            }
        }
    }
    /**
     * Builds the ongoing status notification and, on API 26+, keeps the service in the foreground
     * with it. On API 33+, while an alarm is pending with one of the listed actions, it uses the
     * playing layout with a message, sound title, current and stop button; otherwise the battery
     * layout with level, temperature and voltage. Some text and the icon still read fields such as
     * batteryPercent and batteryStatus. Exceptions are swallowed, leaving the previous
     * notification in place.
     */
    public void updateStatusNotification(Context ctx, int level, double temperature, double voltage) {
        boolean isAlarm = false;

        try {
            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            SharedPreferences prefs = ctx.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            // isAlarm is read once here and is not refreshed after the block below marks the
            // alarm, so the rest of this call still sees the earlier value.
            isAlarm = prefs.getBoolean("nIsAlarm", false);
            if (isAlarm == false) {
                // A request stored by a receiver is converted: the action becomes "TRICKLE_FULL",
                // the alarm is marked and handleAlertAction sounds it from the service.
                if (prefs.getString("action", "").equals("TRICKLE_FULL_FROM_RECEIVER")) {
                    Intent warning_intent = new Intent(ctx, ProMainActivity.class);
                    warning_intent.putExtra("ratio", batteryPercent);
                    warning_intent.putExtra("action", "TRICKLE_FULL");
                    warning_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    warning_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    BaseActivity.putString(ctx, "action", "TRICKLE_FULL");
                    markAlarmActive(ctx, prefs);
                    handleAlertAction(warning_intent);
                }
            }
            Log.d("FROCS","========== isAlarm : " + isAlarm + "     action : " + prefs.getString("action", ""));
            double cent_temp;
            // The playing layout needs API 33+, a pending alarm and one of the eight listed
            // actions; any other combination falls through to the battery layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isAlarm &&
                (prefs.getString("action", "").equals("fulled")
                    ||prefs.getString("action", "").equals("TRICKLE_FULL")
                    ||prefs.getString("action", "").equals("TRICKLE_FULL_FROM_RECEIVER")
                    ||prefs.getString("action", "").equals("Battery_Protect")
                    ||prefs.getString("action", "").equals("poweroff")
                    ||prefs.getString("action", "").equals("CautionTemperature")
                    ||prefs.getString("action", "").equals("dangerAlert")
                    ||prefs.getString("action", "").equals("tts"))
                )
            {
                remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.pro_notification_for_playing);
                double faren_temp;
                // Worked: a raw 312 gives 31.2, shown as "31℃  88.2℉", since 31.2 times 1.8 plus
                // 32 is 88.16, which rounds to 88.2.
                cent_temp = temperature / 10.0;
                String ntemperature = String.valueOf(Math.round(cent_temp)) + "\u2103";
                double fahrenheit = (cent_temp * 1.8) + 32.0;
                faren_temp = Math.round(fahrenheit * 10)/10.0;
                ntemperature += "  " + String.valueOf(faren_temp) + "\u2109";
                remoteViews.setTextViewText(R.id.topAreatemTxt, ntemperature);
                try {
                    // Level colour bands: 70 and up green, 21 to 69 yellow, 20 and below red.
                    if (level >= 70) {
                        remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_green));
                    }
                    if (20 < level && level < 70) {
                        remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
                    }
                    if (level <= 20) {
                        remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));
                    }
                } catch (Exception ex) {
                }
                remoteViews.setTextViewText(R.id.batterylevel, level+"%");
                // Worked: 4.123 V gives round(41.23) = 41, shown as "4.1V"; the -1 default shows
                // "-1.0V".
                String voltageText = String.valueOf(Math.round(voltage * 10)/10.0) + "V";
                remoteViews.setTextViewText(R.id.txt_volt, voltageText);
                BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
                // CURRENT_NOW is in microamperes, so dividing by 1000 gives mA, e.g. -1250000
                // shows "-1250.0 mA"; results of exactly 0, 1 or -1 mA show "-- mA".
                double milliamps = (double)batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)/1000;
                if (milliamps == 1 || milliamps == -1 || milliamps == 0) {
                    remoteViews.setTextViewText(R.id.ampereTxt, "-- mA");
                } else {
                    remoteViews.setTextViewText(R.id.ampereTxt, milliamps + " mA");
                }
                // Temperature and danger alerts show TemperatureMsg (default "CAUTION") with
                // "SIREN"; power-off, tts and the remaining actions show the title of the sound
                // that plays.
                if (prefs.getString("action", "").equals("CautionTemperature") ||
                    prefs.getString("action", "").equals("dangerAlert"))
                {
                    remoteViews.setTextViewText(R.id.message_txt, prefs.getString("TemperatureMsg", "CAUTION"));
                    remoteViews.setTextViewText(R.id.musicTxt, "SIREN");
                } else if (prefs.getString("action", "").equals("poweroff"))
                {
                    remoteViews.setTextViewText(R.id.message_txt, getResources().getString(R.string.cont_29));
                    // No "pfrt" ringtone means the built-in sound, labelled with content_txt_50.
                    if (isEmptyString(prefs.getString("pfrt", ""))) {
                        remoteViews.setTextViewText(R.id.musicTxt, getResources().getString(R.string.content_txt_50));
                    } else {
                        Uri uri_ringTone = Uri.parse(prefs.getString("pfrt", ""));
                        new RingtoneManager(getApplicationContext());
                        // The ringtone title is looked up from the stored URI on every refresh.
                        String title = RingtoneManager.getRingtone(getApplicationContext(), uri_ringTone).getTitle(getApplicationContext());
                        remoteViews.setTextViewText(R.id.musicTxt, title);
                    }
                } else if (prefs.getString("action", "").equals("tts"))
                {
                    remoteViews.setTextViewText(R.id.message_txt, getResources().getString(R.string.content_txt_25));
                    if (prefs.getInt("lowbMode",0) == 0) {
                        // "Text to Speech" is shown as a literal string, not a resource.
                        remoteViews.setTextViewText(R.id.musicTxt, "Text to Speech");
                    } else {
                        if (isEmptyString(prefs.getString("lbru", ""))) {
                            remoteViews.setTextViewText(R.id.musicTxt, getResources().getString(R.string.content_txt_50));
                            } else {
                                try {
                                    Uri uri_ringTone = Uri.parse(prefs.getString("lbru", ""));
                                    new RingtoneManager(getApplicationContext());
                                    String title = RingtoneManager.getRingtone(getApplicationContext(), uri_ringTone).getTitle(getApplicationContext());
                                    remoteViews.setTextViewText(R.id.musicTxt, title);
                                } catch (Exception ex) {
                                }
                            }
                    }
                } else {
                    // Full-charge style actions: the song title from getAlarmSongTitle in music
                    // mode, else the ringtone title; a failed lookup leaves the title view unset.
                    remoteViews.setTextViewText(R.id.message_txt, getResources().getString(R.string.info_contents_txt_5));
                    try {
                        boolean isRingTone = prefs.getBoolean("isRingTone", false);
                        if (isRingTone == false) {
                            remoteViews.setTextViewText(R.id.musicTxt, getAlarmSongTitle());
                        } else {
                            Uri uri_ringTone = Uri.parse(prefs.getString("ringToneUri", ""));
                            new RingtoneManager(getApplicationContext());
                            String title = RingtoneManager.getRingtone(getApplicationContext(), uri_ringTone).getTitle(getApplicationContext());
                            remoteViews.setTextViewText(R.id.musicTxt, title);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // API 31+ uses a separate battery layout and leaves the level colour unset;
                    // older levels colour the level text.
                    remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.noti_for_battery_31);
                } else {
                    remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.pro_notification_for_battery);
                }
                remoteViews.setTextViewText(R.id.textView1, ctx.getString(R.string.content_txt_45));
                remoteViews.setTextViewText(R.id.textView2, ctx.getString(R.string.content_txt_1));
                remoteViews.setTextViewText(R.id.textView3, ctx.getString(R.string.content_txt_2));
                cent_temp = temperature / 10.0;
                String ntemperature = String.valueOf(Math.round(cent_temp)) + "\u2103";
                double fahrenheit = (cent_temp * 1.8) + 32.0;
                double faren_temp = Math.round(fahrenheit * 10)/10.0;
                ntemperature += "  " + String.valueOf(faren_temp) + "\u2109";
                remoteViews.setTextViewText(R.id.topAreatemTxt, ntemperature);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if (level >= 70) {
                        remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_green));
                    }
                    if (20 < level && level < 70) {
                        remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
                    }
                    if (level < 20) {
                        remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));
                    }
                }
                String levelText = level+"%";
                remoteViews.setTextViewText(R.id.batterylevel, levelText);
                // Same one-decimal voltage rounding as the playing layout.
                remoteViews.setTextViewText(R.id.txt_volt, (String.valueOf(Math.round(voltage * 10)/10.0))+"V");
            }

            // A tap opens ProMainActivity; request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent across refreshes.
            Intent intent = new Intent(ctx,ProMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Foreground service type passed to startForeground
            int foregroundServiceType = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The stop button opens ProMainActivity with the STOP_MUSIC action under its own
                // request code rather than broadcasting it; it is attached when an alarm is
                // pending or any listed action is stored.
                if (isAlarm ||
                    (prefs.getString("action", "").equals("fulled")
                        ||prefs.getString("action", "").equals("TRICKLE_FULL")
                        ||prefs.getString("action", "").equals("TRICKLE_FULL_FROM_RECEIVER")
                        ||prefs.getString("action", "").equals("Battery_Protect")
                        ||prefs.getString("action", "").equals("poweroff")
                        ||prefs.getString("action", "").equals("CautionTemperature")
                        ||prefs.getString("action", "").equals("dangerAlert")
                        ||prefs.getString("action", "").equals("tts"))
                    )
                {
                    Intent intentStop = new Intent(ctx, ProMainActivity.class);
                    intentStop.setAction("galtetia.SmartBatteryManagement.STOP_MUSIC");
                    intentStop.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendStop = PendingIntent.getActivity(ctx,8888, intentStop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    remoteViews.setOnClickPendingIntent(R.id.stop_button, pendStop);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: a low-importance channel and an ongoing notification passed to
                // startForeground with the foreground type.
                String channelId = "channel_status_bar";
                String channelDescription = ctx.getResources().getString(R.string.content_txt_43);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                notificationChannel.setDescription(ctx.getResources().getString(R.string.cont_44));
                // No launcher badge for this channel.
                notificationChannel.setShowBadge(false);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setSmallIcon(getNotificationIcon(level, cent_temp))
                    .setContentIntent(pendingIntent)
                    .setCustomContentView(remoteViews)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .build();
                // FLAG_ONGOING_EVENT matches setOngoing(true) and keeps the notification from
                // being swiped away.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(2020, notification, foregroundServiceType);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String channelId = "channel_status_bar";
                String channelDescription = ctx.getResources().getString(R.string.content_txt_43);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                notificationChannel.setDescription(ctx.getResources().getString(R.string.cont_44));
                notificationChannel.setShowBadge(false);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setAutoCancel(false)
                    .setSmallIcon(getNotificationIcon(level, cent_temp))
                    .setContentIntent(pendingIntent)
                    .setCustomContentView(remoteViews)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                startForeground(2020, notification, foregroundServiceType);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "channel_status_bar";
                String channelDescription = ctx.getResources().getString(R.string.content_txt_43);
                // A channel first created with IMPORTANCE_NONE does not show its notifications,
                // and later creations of the same id cannot raise its importance.
                int importance = NotificationManager.IMPORTANCE_NONE;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setAutoCancel(false)
                    .setShowWhen(false)
                    .setSmallIcon(getNotificationIcon(level, cent_temp))
                    .setContentIntent(pendingIntent)
                    .setContent(remoteViews)
                    .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(2010, notification, foregroundServiceType);
                } else {
                    startForeground(2010, notification);
                }
            } else {
                // Below API 26 there is no foreground call; the notification is posted and
                // refreshed under statusNotificationId.
                Notification notification = new Notification.Builder(ctx)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(getNotificationIcon(level, cent_temp))
                    .setContentIntent(pendingIntent)
                    .setContent(remoteViews)
                    .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;

                // Not foreground below API 26: notify only.
                notificationManager.notify(statusNotificationId, notification);
            }
        } catch (Exception ex) { }
    }

    /**
     * Maps 0 to 100 to the matching n_ drawable; any value outside that range gets n_0.
     */
    public int getNumberIcon(int iNumber) {
        int nIcon = R.drawable.n_0;
        switch ( iNumber ) {
            case 0   : nIcon = R.drawable.n_0;
                break;
            case 1   : nIcon = R.drawable.n_1;
                break;
            case 2   : nIcon = R.drawable.n_2;
                break;
            case 3   : nIcon = R.drawable.n_3;
                break;
            case 4   : nIcon = R.drawable.n_4;
                break;
            case 5   : nIcon = R.drawable.n_5;
                break;
            case 6   : nIcon = R.drawable.n_6;
                break;
            case 7   : nIcon = R.drawable.n_7;
                break;
            case 8   : nIcon = R.drawable.n_8;
                break;
            case 9   : nIcon = R.drawable.n_9;
                break;
            case 10  : nIcon = R.drawable.n_10;
                break;
            case 11  : nIcon = R.drawable.n_11;
                break;
            case 12  : nIcon = R.drawable.n_12;
                break;
            case 13  : nIcon = R.drawable.n_13;
                break;
            case 14  : nIcon = R.drawable.n_14;
                break;
            case 15  : nIcon = R.drawable.n_15;
                break;
            case 16  : nIcon = R.drawable.n_16;
                break;
            case 17  : nIcon = R.drawable.n_17;
                break;
            case 18  : nIcon = R.drawable.n_18;
                break;
            case 19  : nIcon = R.drawable.n_19;
                break;
            case 20  : nIcon = R.drawable.n_20;
                break;
            case 21  : nIcon = R.drawable.n_21;
                break;
            case 22  : nIcon = R.drawable.n_22;
                break;
            case 23  : nIcon = R.drawable.n_23;
                break;
            case 24  : nIcon = R.drawable.n_24;
                break;
            case 25  : nIcon = R.drawable.n_25;
                break;
            case 26  : nIcon = R.drawable.n_26;
                break;
            case 27  : nIcon = R.drawable.n_27;
                break;
            case 28  : nIcon = R.drawable.n_28;
                break;
            case 29  : nIcon = R.drawable.n_29;
                break;
            case 30  : nIcon = R.drawable.n_30;
                break;
            case 31  : nIcon = R.drawable.n_31;
                break;
            case 32  : nIcon = R.drawable.n_32;
                break;
            case 33  : nIcon = R.drawable.n_33;
                break;
            case 34  : nIcon = R.drawable.n_34;
                break;
            case 35  : nIcon = R.drawable.n_35;
                break;
            case 36  : nIcon = R.drawable.n_36;
                break;
            case 37  : nIcon = R.drawable.n_37;
                break;
            case 38  : nIcon = R.drawable.n_38;
                break;
            case 39  : nIcon = R.drawable.n_39;
                break;
            case 40  : nIcon = R.drawable.n_40;
                break;
            case 41  : nIcon = R.drawable.n_41;
                break;
            case 42  : nIcon = R.drawable.n_42;
                break;
            case 43  : nIcon = R.drawable.n_43;
                break;
            case 44  : nIcon = R.drawable.n_44;
                break;
            case 45  : nIcon = R.drawable.n_45;
                break;
            case 46  : nIcon = R.drawable.n_46;
                break;
            case 47  : nIcon = R.drawable.n_47;
                break;
            case 48  : nIcon = R.drawable.n_48;
                break;
            case 49  : nIcon = R.drawable.n_49;
                break;
            case 50  : nIcon = R.drawable.n_50;
                break;
            case 51  : nIcon = R.drawable.n_51;
                break;
            case 52  : nIcon = R.drawable.n_52;
                break;
            case 53  : nIcon = R.drawable.n_53;
                break;
            case 54  : nIcon = R.drawable.n_54;
                break;
            case 55  : nIcon = R.drawable.n_55;
                break;
            case 56  : nIcon = R.drawable.n_56;
                break;
            case 57  : nIcon = R.drawable.n_57;
                break;
            case 58  : nIcon = R.drawable.n_58;
                break;
            case 59  : nIcon = R.drawable.n_59;
                break;
            case 60  : nIcon = R.drawable.n_60;
                break;
            case 61  : nIcon = R.drawable.n_61;
                break;
            case 62  : nIcon = R.drawable.n_62;
                break;
            case 63  : nIcon = R.drawable.n_63;
                break;
            case 64  : nIcon = R.drawable.n_64;
                break;
            case 65  : nIcon = R.drawable.n_65;
                break;
            case 66  : nIcon = R.drawable.n_66;
                break;
            case 67  : nIcon = R.drawable.n_67;
                break;
            case 68  : nIcon = R.drawable.n_68;
                break;
            case 69  : nIcon = R.drawable.n_69;
                break;
            case 70  : nIcon = R.drawable.n_70;
                break;
            case 71  : nIcon = R.drawable.n_71;
                break;
            case 72  : nIcon = R.drawable.n_72;
                break;
            case 73  : nIcon = R.drawable.n_73;
                break;
            case 74  : nIcon = R.drawable.n_74;
                break;
            case 75  : nIcon = R.drawable.n_75;
                break;
            case 76  : nIcon = R.drawable.n_76;
                break;
            case 77  : nIcon = R.drawable.n_77;
                break;
            case 78  : nIcon = R.drawable.n_78;
                break;
            case 79  : nIcon = R.drawable.n_79;
                break;
            case 80  : nIcon = R.drawable.n_80;
                break;
            case 81  : nIcon = R.drawable.n_81;
                break;
            case 82  : nIcon = R.drawable.n_82;
                break;
            case 83  : nIcon = R.drawable.n_83;
                break;
            case 84  : nIcon = R.drawable.n_84;
                break;
            case 85  : nIcon = R.drawable.n_85;
                break;
            case 86  : nIcon = R.drawable.n_86;
                break;
            case 87  : nIcon = R.drawable.n_87;
                break;
            case 88  : nIcon = R.drawable.n_88;
                break;
            case 89  : nIcon = R.drawable.n_89;
                break;
            case 90  : nIcon = R.drawable.n_90;
                break;
            case 91  : nIcon = R.drawable.n_91;
                break;
            case 92  : nIcon = R.drawable.n_92;
                break;
            case 93  : nIcon = R.drawable.n_93;
                break;
            case 94  : nIcon = R.drawable.n_94;
                break;
            case 95  : nIcon = R.drawable.n_95;
                break;
            case 96  : nIcon = R.drawable.n_96;
                break;
            case 97  : nIcon = R.drawable.n_97;
                break;
            case 98  : nIcon = R.drawable.n_98;
                break;
            case 99  : nIcon = R.drawable.n_99;
                break;
            case 100  : nIcon = R.drawable.n_100;
                break;
        }
        return nIcon;
    }

    /**
     * Picks the small icon in priority order: a bell while an alarm is pending (the paused style
     * during the quiet period), a flash while charging, then by sBatteryStatus: 0 the level icons
     * (nu_ on API 33+, b_ below), 1 the n_ numbers, 2 the t_ temperature numbers, anything else
     * b_. A NullPointerException falls back to the b_ level icon.
     */
    public int getNotificationIcon(int batteryLevel, double temperature) {
        try {
            SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            boolean isAlarm = prefs.getBoolean("nIsAlarm", false);
            if (isAlarm) {
                if (silentModeActive) {
                    return R.drawable.baseline_notifications_paused_24;
                } else {
                    return R.drawable.baseline_notifications_active_24;
                }
            }
            // batteryStatus is the field from the last battery broadcast, not a value passed in.
            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                return R.drawable.ic_flash_on_white_24dp;
            }
            // sBatteryStatus selects the icon style; 0 is also the default.
            int nBatteryStatus = prefs.getInt("sBatteryStatus", 0);
            if (nBatteryStatus == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return getNumUnitIcon(batteryLevel);
                } else {
                    return getBatteryIcon(batteryLevel);
                }
            } else if (nBatteryStatus == 1) {
                return getNumberIcon(batteryLevel);
            } else if (nBatteryStatus == 2) {
                int nTemperature = 0;
                try {
                    // Worked: 31.2 rounds to 31 and picks t_31; temperatures that round below 1 or
                    // above 55 get t_0.
                    nTemperature = Integer.parseInt(String.valueOf(Math.round(temperature)));
                } catch (Exception ex) {
                }
                try {
                    return getTextIcon(nTemperature);
                } catch (NullPointerException e) {
                    return  getBatteryIcon(batteryLevel);
                }
            } else {
                return getBatteryIcon(batteryLevel);
            }
        } catch (NullPointerException e) {
            return getBatteryIcon(batteryLevel);
        }
    }


    /**
     * Maps 1 to 55 to the matching t_ drawable; 0, negatives and anything above 55 get t_0.
     */
    public int getTextIcon(int iNumber) {
        int nIcon = R.drawable.t_0;
        switch ( iNumber ) {
            case 1   : nIcon = R.drawable.t_1;
                break;
            case 2   : nIcon = R.drawable.t_2;
                break;
            case 3   : nIcon = R.drawable.t_3;
                break;
            case 4   : nIcon = R.drawable.t_4;
                break;
            case 5   : nIcon = R.drawable.t_5;
                break;
            case 6   : nIcon = R.drawable.t_6;
                break;
            case 7   : nIcon = R.drawable.t_7;
                break;
            case 8   : nIcon = R.drawable.t_8;
                break;
            case 9   : nIcon = R.drawable.t_9;
                break;
            case 10  : nIcon = R.drawable.t_10;
                break;
            case 11  : nIcon = R.drawable.t_11;
                break;
            case 12  : nIcon = R.drawable.t_12;
                break;
            case 13  : nIcon = R.drawable.t_13;
                break;
            case 14  : nIcon = R.drawable.t_14;
                break;
            case 15  : nIcon = R.drawable.t_15;
                break;
            case 16  : nIcon = R.drawable.t_16;
                break;
            case 17  : nIcon = R.drawable.t_17;
                break;
            case 18  : nIcon = R.drawable.t_18;
                break;
            case 19  : nIcon = R.drawable.t_19;
                break;
            case 20  : nIcon = R.drawable.t_20;
                break;
            case 21  : nIcon = R.drawable.t_21;
                break;
            case 22  : nIcon = R.drawable.t_22;
                break;
            case 23  : nIcon = R.drawable.t_23;
                break;
            case 24  : nIcon = R.drawable.t_24;
                break;
            case 25  : nIcon = R.drawable.t_25;
                break;
            case 26  : nIcon = R.drawable.t_26;
                break;
            case 27  : nIcon = R.drawable.t_27;
                break;
            case 28  : nIcon = R.drawable.t_28;
                break;
            case 29  : nIcon = R.drawable.t_29;
                break;
            case 30  : nIcon = R.drawable.t_30;
                break;
            case 31  : nIcon = R.drawable.t_31;
                break;
            case 32  : nIcon = R.drawable.t_32;
                break;
            case 33  : nIcon = R.drawable.t_33;
                break;
            case 34  : nIcon = R.drawable.t_34;
                break;
            case 35  : nIcon = R.drawable.t_35;
                break;
            case 36  : nIcon = R.drawable.t_36;
                break;
            case 37  : nIcon = R.drawable.t_37;
                break;
            case 38  : nIcon = R.drawable.t_38;
                break;
            case 39  : nIcon = R.drawable.t_39;
                break;
            case 40  : nIcon = R.drawable.t_40;
                break;
            case 41  : nIcon = R.drawable.t_41;
                break;
            case 42  : nIcon = R.drawable.t_42;
                break;
            case 43  : nIcon = R.drawable.t_43;
                break;
            case 44  : nIcon = R.drawable.t_44;
                break;
            case 45  : nIcon = R.drawable.t_45;
                break;
            case 46  : nIcon = R.drawable.t_46;
                break;
            case 47  : nIcon = R.drawable.t_47;
                break;
            case 48  : nIcon = R.drawable.t_48;
                break;
            case 49  : nIcon = R.drawable.t_49;
                break;
            case 50  : nIcon = R.drawable.t_50;
                break;
            case 51  : nIcon = R.drawable.t_51;
                break;
            case 52  : nIcon = R.drawable.t_52;
                break;
            case 53  : nIcon = R.drawable.t_53;
                break;
            case 54  : nIcon = R.drawable.t_54;
                break;
            case 55  : nIcon = R.drawable.t_55;
                break;
        }
        return nIcon;
    }

    /**
     * Maps 1 to 100 to the matching b_ drawable; 0 and out-of-range values get b_0.
     */
    public int getBatteryIcon(int iNumber) {
        int nIcon = R.drawable.b_0;
        switch ( iNumber ) {
            case 1   : nIcon = R.drawable.b_1;
                break;
            case 2   : nIcon = R.drawable.b_2;
                break;
            case 3   : nIcon = R.drawable.b_3;
                break;
            case 4   : nIcon = R.drawable.b_4;
                break;
            case 5   : nIcon = R.drawable.b_5;
                break;
            case 6   : nIcon = R.drawable.b_6;
                break;
            case 7   : nIcon = R.drawable.b_7;
                break;
            case 8   : nIcon = R.drawable.b_8;
                break;
            case 9   : nIcon = R.drawable.b_9;
                break;
            case 10  : nIcon = R.drawable.b_10;
                break;
            case 11  : nIcon = R.drawable.b_11;
                break;
            case 12  : nIcon = R.drawable.b_12;
                break;
            case 13  : nIcon = R.drawable.b_13;
                break;
            case 14  : nIcon = R.drawable.b_14;
                break;
            case 15  : nIcon = R.drawable.b_15;
                break;
            case 16  : nIcon = R.drawable.b_16;
                break;
            case 17  : nIcon = R.drawable.b_17;
                break;
            case 18  : nIcon = R.drawable.b_18;
                break;
            case 19  : nIcon = R.drawable.b_19;
                break;
            case 20  : nIcon = R.drawable.b_20;
                break;
            case 21  : nIcon = R.drawable.b_21;
                break;
            case 22  : nIcon = R.drawable.b_22;
                break;
            case 23  : nIcon = R.drawable.b_23;
                break;
            case 24  : nIcon = R.drawable.b_24;
                break;
            case 25  : nIcon = R.drawable.b_25;
                break;
            case 26  : nIcon = R.drawable.b_26;
                break;
            case 27  : nIcon = R.drawable.b_27;
                break;
            case 28  : nIcon = R.drawable.b_28;
                break;
            case 29  : nIcon = R.drawable.b_29;
                break;
            case 30  : nIcon = R.drawable.b_30;
                break;
            case 31  : nIcon = R.drawable.b_31;
                break;
            case 32  : nIcon = R.drawable.b_32;
                break;
            case 33  : nIcon = R.drawable.b_33;
                break;
            case 34  : nIcon = R.drawable.b_34;
                break;
            case 35  : nIcon = R.drawable.b_35;
                break;
            case 36  : nIcon = R.drawable.b_36;
                break;
            case 37  : nIcon = R.drawable.b_37;
                break;
            case 38  : nIcon = R.drawable.b_38;
                break;
            case 39  : nIcon = R.drawable.b_39;
                break;
            case 40  : nIcon = R.drawable.b_40;
                break;
            case 41  : nIcon = R.drawable.b_41;
                break;
            case 42  : nIcon = R.drawable.b_42;
                break;
            case 43  : nIcon = R.drawable.b_43;
                break;
            case 44  : nIcon = R.drawable.b_44;
                break;
            case 45  : nIcon = R.drawable.b_45;
                break;
            case 46  : nIcon = R.drawable.b_46;
                break;
            case 47  : nIcon = R.drawable.b_47;
                break;
            case 48  : nIcon = R.drawable.b_48;
                break;
            case 49  : nIcon = R.drawable.b_49;
                break;
            case 50  : nIcon = R.drawable.b_50;
                break;
            case 51  : nIcon = R.drawable.b_51;
                break;
            case 52  : nIcon = R.drawable.b_52;
                break;
            case 53  : nIcon = R.drawable.b_53;
                break;
            case 54  : nIcon = R.drawable.b_54;
                break;
            case 55  : nIcon = R.drawable.b_55;
                break;
            case 56  : nIcon = R.drawable.b_56;
                break;
            case 57  : nIcon = R.drawable.b_57;
                break;
            case 58  : nIcon = R.drawable.b_58;
                break;
            case 59  : nIcon = R.drawable.b_59;
                break;
            case 60  : nIcon = R.drawable.b_60;
                break;
            case 61  : nIcon = R.drawable.b_61;
                break;
            case 62  : nIcon = R.drawable.b_62;
                break;
            case 63  : nIcon = R.drawable.b_63;
                break;
            case 64  : nIcon = R.drawable.b_64;
                break;
            case 65  : nIcon = R.drawable.b_65;
                break;
            case 66  : nIcon = R.drawable.b_66;
                break;
            case 67  : nIcon = R.drawable.b_67;
                break;
            case 68  : nIcon = R.drawable.b_68;
                break;
            case 69  : nIcon = R.drawable.b_69;
                break;
            case 70  : nIcon = R.drawable.b_70;
                break;
            case 71  : nIcon = R.drawable.b_71;
                break;
            case 72  : nIcon = R.drawable.b_72;
                break;
            case 73  : nIcon = R.drawable.b_73;
                break;
            case 74  : nIcon = R.drawable.b_74;
                break;
            case 75  : nIcon = R.drawable.b_75;
                break;
            case 76  : nIcon = R.drawable.b_76;
                break;
            case 77  : nIcon = R.drawable.b_77;
                break;
            case 78  : nIcon = R.drawable.b_78;
                break;
            case 79  : nIcon = R.drawable.b_79;
                break;
            case 80  : nIcon = R.drawable.b_80;
                break;
            case 81  : nIcon = R.drawable.b_81;
                break;
            case 82  : nIcon = R.drawable.b_82;
                break;
            case 83  : nIcon = R.drawable.b_83;
                break;
            case 84  : nIcon = R.drawable.b_84;
                break;
            case 85  : nIcon = R.drawable.b_85;
                break;
            case 86  : nIcon = R.drawable.b_86;
                break;
            case 87  : nIcon = R.drawable.b_87;
                break;
            case 88  : nIcon = R.drawable.b_88;
                break;
            case 89  : nIcon = R.drawable.b_89;
                break;
            case 90  : nIcon = R.drawable.b_90;
                break;
            case 91  : nIcon = R.drawable.b_91;
                break;
            case 92  : nIcon = R.drawable.b_92;
                break;
            case 93  : nIcon = R.drawable.b_93;
                break;
            case 94  : nIcon = R.drawable.b_94;
                break;
            case 95  : nIcon = R.drawable.b_95;
                break;
            case 96  : nIcon = R.drawable.b_96;
                break;
            case 97  : nIcon = R.drawable.b_97;
                break;
            case 98  : nIcon = R.drawable.b_98;
                break;
            case 99  : nIcon = R.drawable.b_99;
                break;
            case 100  : nIcon = R.drawable.b_100;
                break;
        }
        return nIcon;
    }

    /**
     * Maps 1 to 100 to the matching nu_ drawable; 0 and out-of-range values get nu_0.
     */
    public int getNumUnitIcon(int iNumber) {
        int nIcon = R.drawable.nu_0;
        switch ( iNumber ) {
            case 1   : nIcon = R.drawable.nu_1;
                break;
            case 2   : nIcon = R.drawable.nu_2;
                break;
            case 3   : nIcon = R.drawable.nu_3;
                break;
            case 4   : nIcon = R.drawable.nu_4;
                break;
            case 5   : nIcon = R.drawable.nu_5;
                break;
            case 6   : nIcon = R.drawable.nu_6;
                break;
            case 7   : nIcon = R.drawable.nu_7;
                break;
            case 8   : nIcon = R.drawable.nu_8;
                break;
            case 9   : nIcon = R.drawable.nu_9;
                break;
            case 10  : nIcon = R.drawable.nu_10;
                break;
            case 11  : nIcon = R.drawable.nu_11;
                break;
            case 12  : nIcon = R.drawable.nu_12;
                break;
            case 13  : nIcon = R.drawable.nu_13;
                break;
            case 14  : nIcon = R.drawable.nu_14;
                break;
            case 15  : nIcon = R.drawable.nu_15;
                break;
            case 16  : nIcon = R.drawable.nu_16;
                break;
            case 17  : nIcon = R.drawable.nu_17;
                break;
            case 18  : nIcon = R.drawable.nu_18;
                break;
            case 19  : nIcon = R.drawable.nu_19;
                break;
            case 20  : nIcon = R.drawable.nu_20;
                break;
            case 21  : nIcon = R.drawable.nu_21;
                break;
            case 22  : nIcon = R.drawable.nu_22;
                break;
            case 23  : nIcon = R.drawable.nu_23;
                break;
            case 24  : nIcon = R.drawable.nu_24;
                break;
            case 25  : nIcon = R.drawable.nu_25;
                break;
            case 26  : nIcon = R.drawable.nu_26;
                break;
            case 27  : nIcon = R.drawable.nu_27;
                break;
            case 28  : nIcon = R.drawable.nu_28;
                break;
            case 29  : nIcon = R.drawable.nu_29;
                break;
            case 30  : nIcon = R.drawable.nu_30;
                break;
            case 31  : nIcon = R.drawable.nu_31;
                break;
            case 32  : nIcon = R.drawable.nu_32;
                break;
            case 33  : nIcon = R.drawable.nu_33;
                break;
            case 34  : nIcon = R.drawable.nu_34;
                break;
            case 35  : nIcon = R.drawable.nu_35;
                break;
            case 36  : nIcon = R.drawable.nu_36;
                break;
            case 37  : nIcon = R.drawable.nu_37;
                break;
            case 38  : nIcon = R.drawable.nu_38;
                break;
            case 39  : nIcon = R.drawable.nu_39;
                break;
            case 40  : nIcon = R.drawable.nu_40;
                break;
            case 41  : nIcon = R.drawable.nu_41;
                break;
            case 42  : nIcon = R.drawable.nu_42;
                break;
            case 43  : nIcon = R.drawable.nu_43;
                break;
            case 44  : nIcon = R.drawable.nu_44;
                break;
            case 45  : nIcon = R.drawable.nu_45;
                break;
            case 46  : nIcon = R.drawable.nu_46;
                break;
            case 47  : nIcon = R.drawable.nu_47;
                break;
            case 48  : nIcon = R.drawable.nu_48;
                break;
            case 49  : nIcon = R.drawable.nu_49;
                break;
            case 50  : nIcon = R.drawable.nu_50;
                break;
            case 51  : nIcon = R.drawable.nu_51;
                break;
            case 52  : nIcon = R.drawable.nu_52;
                break;
            case 53  : nIcon = R.drawable.nu_53;
                break;
            case 54  : nIcon = R.drawable.nu_54;
                break;
            case 55  : nIcon = R.drawable.nu_55;
                break;
            case 56  : nIcon = R.drawable.nu_56;
                break;
            case 57  : nIcon = R.drawable.nu_57;
                break;
            case 58  : nIcon = R.drawable.nu_58;
                break;
            case 59  : nIcon = R.drawable.nu_59;
                break;
            case 60  : nIcon = R.drawable.nu_60;
                break;
            case 61  : nIcon = R.drawable.nu_61;
                break;
            case 62  : nIcon = R.drawable.nu_62;
                break;
            case 63  : nIcon = R.drawable.nu_63;
                break;
            case 64  : nIcon = R.drawable.nu_64;
                break;
            case 65  : nIcon = R.drawable.nu_65;
                break;
            case 66  : nIcon = R.drawable.nu_66;
                break;
            case 67  : nIcon = R.drawable.nu_67;
                break;
            case 68  : nIcon = R.drawable.nu_68;
                break;
            case 69  : nIcon = R.drawable.nu_69;
                break;
            case 70  : nIcon = R.drawable.nu_70;
                break;
            case 71  : nIcon = R.drawable.nu_71;
                break;
            case 72  : nIcon = R.drawable.nu_72;
                break;
            case 73  : nIcon = R.drawable.nu_73;
                break;
            case 74  : nIcon = R.drawable.nu_74;
                break;
            case 75  : nIcon = R.drawable.nu_75;
                break;
            case 76  : nIcon = R.drawable.nu_76;
                break;
            case 77  : nIcon = R.drawable.nu_77;
                break;
            case 78  : nIcon = R.drawable.nu_78;
                break;
            case 79  : nIcon = R.drawable.nu_79;
                break;
            case 80  : nIcon = R.drawable.nu_80;
                break;
            case 81  : nIcon = R.drawable.nu_81;
                break;
            case 82  : nIcon = R.drawable.nu_82;
                break;
            case 83  : nIcon = R.drawable.nu_83;
                break;
            case 84  : nIcon = R.drawable.nu_84;
                break;
            case 85  : nIcon = R.drawable.nu_85;
                break;
            case 86  : nIcon = R.drawable.nu_86;
                break;
            case 87  : nIcon = R.drawable.nu_87;
                break;
            case 88  : nIcon = R.drawable.nu_88;
                break;
            case 89  : nIcon = R.drawable.nu_89;
                break;
            case 90  : nIcon = R.drawable.nu_90;
                break;
            case 91  : nIcon = R.drawable.nu_91;
                break;
            case 92  : nIcon = R.drawable.nu_92;
                break;
            case 93  : nIcon = R.drawable.nu_93;
                break;
            case 94  : nIcon = R.drawable.nu_94;
                break;
            case 95  : nIcon = R.drawable.nu_95;
                break;
            case 96  : nIcon = R.drawable.nu_96;
                break;
            case 97  : nIcon = R.drawable.nu_97;
                break;
            case 98  : nIcon = R.drawable.nu_98;
                break;
            case 99  : nIcon = R.drawable.nu_99;
                break;
            case 100  : nIcon = R.drawable.nu_100;
                break;
        }
        return nIcon;
    }

    /**
     * Stops any running or repeating vibration; exceptions, including a vibrator not yet obtained
     * in onCreate, are ignored.
     */
    public void cancelVibration() {
        try {
            // hasVibrator skips devices without vibration hardware.
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        } catch (Exception ex) { }
    }
}
