/*
 * Posts three notifications that open ProMainActivity: a health alarm chosen by a BatteryManager
 * health constant, an alert with caller-supplied text, and a charge-complete notice. Each method
 * branches on SDK level. From O onward, it registers a high-importance channel and builds against
 * that channel id. Below O, it uses the channel-less builder with a title, ticker and default
 * sound. On O and later, the alarm and the alert are posted five seconds later by a one-shot Timer
 * under id 1006, so a newer one replaces an older one. The complete notice is posted at once.
 */
package app.battery.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import galtetia.SmartBatteryManagement.ProMainActivity;
import galtetia.SmartBatteryManagement.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class NotificationHelper {

    /**
     * A battery health of OVERHEAT, OVER_VOLTAGE or COLD picks the message. Any other value posts
     * the notification with no extra text on O and later, and with no title or text before O.
     */
    public static void showAlarmNotification(Context context, int health) {

        int buildSDK = Build.VERSION.SDK_INT;
        if (buildSDK >= Build.VERSION_CODES.O) {
            int notificationId;
            // A clock-derived value from 0 to 9999; for example, a time ending in 12345 ms gives
            // 2345. It goes only into the intent extra, and the notify call below uses the fixed
            // id 1006.
            notificationId = (int) (System.currentTimeMillis() % 10000);

            Intent intent = new Intent(context, ProMainActivity.class);
            intent.putExtra("NOTIFICATION_ID", notificationId);
            // CLEAR_TOP with SINGLE_TOP reuses an existing ProMainActivity instead of stacking a
            // new one. NEW_TASK allows the start when context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingintent;
            // From S onward, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added. Request code 0 with FLAG_UPDATE_CURRENT means each call updates the extras of
            // the same pending intent.
            if (buildSDK < Build.VERSION_CODES.S) {
                pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            // Creating a channel whose id already exists only refreshes its name. Importance the
            // user has changed is kept, and showNotification uses this same channel id.
            NotificationChannel notificationchannel = new NotificationChannel("channel-danger-alert", context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
            notificationchannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // An unrecognized health value leaves this empty, so the text is the fixed line
            // followed by a bare newline.
            String healthMessage = "";
            if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT)
                healthMessage = context.getResources().getString(R.string.content_txt_64);
            else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
                healthMessage = context.getResources().getString(R.string.content_txt_65);
            else if (health == BatteryManager.BATTERY_HEALTH_COLD)
                healthMessage = context.getResources().getString(R.string.content_txt_66);

            // The full-screen intent asks the system to open ProMainActivity directly when the
            // device allows it. The channel importance is what makes the alert pop up.
            Notification notification = new NotificationCompat.Builder(context, "channel-danger-alert")
                    .setContentText(context.getResources().getString(R.string.content_txt_67) + "\n" + healthMessage)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).setCategory("reminder")
                    .setSmallIcon(R.drawable.push_icon)
                    .setFullScreenIntent(pendingintent, true)
                    .build();

            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationchannel);

            // Posted after a five second delay
            final Timer timer = new Timer();
            // Every call creates its own Timer thread. Cancelling it inside the task ends that
            // thread after the single run.
            timer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {
                                      // The fixed id 1006 is shared with showNotification and with
                                      // both pre-O branches, so a newer alert replaces one still
                                      // showing.
                                      manager.notify(1006, notification);
                                      timer.cancel();
                                  }
                              }
                            , 5000L);
        } else {
            NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent pendingintent;
            if (buildSDK >= Build.VERSION_CODES.S) {
                pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, ProMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, ProMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The channel-less constructor is used only below O, where channels do not exist.
            NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context);
            notificationbuilder.setSmallIcon(getIconResId());
            if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                notificationbuilder.setTicker(context.getResources().getString(R.string.content_txt_64));
                notificationbuilder.setContentText(context.getResources().getString(R.string.content_txt_64));
            } else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                notificationbuilder.setTicker(context.getResources().getString(R.string.content_txt_65));
                notificationbuilder.setContentText(context.getResources().getString(R.string.content_txt_65));
            } else if (health == BatteryManager.BATTERY_HEALTH_COLD) {
                notificationbuilder.setTicker(context.getResources().getString(R.string.content_txt_66));
                notificationbuilder.setContentText(context.getResources().getString(R.string.content_txt_66));
            }

            notificationbuilder.setWhen(System.currentTimeMillis());
            notificationbuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Below O, the fixed line is the title and the health message is the body, which is
            // also used as the ticker.
            notificationbuilder.setContentTitle(context.getResources().getString(R.string.content_txt_67));
            // Only the default sound is requested; vibration and lights are not.
            notificationbuilder.setDefaults(Notification.DEFAULT_SOUND);
            notificationbuilder.setContentIntent(pendingintent);
            notificationbuilder.setAutoCancel(true);

            notificationmanager.notify(1006, notificationbuilder.build());
        }
    }

    /**
     * Follows the same flow and channel as showAlarmNotification, with the message supplied by the
     * caller. Here the intent extra carries the fixed id 1006 instead of a clock-based one.
     */
    public static void showNotification(Context context, String s) {

        int buildSDK = Build.VERSION.SDK_INT;
        if (buildSDK >= Build.VERSION_CODES.O) {
            int notificationId = 1006;
            Intent intent = new Intent(context, ProMainActivity.class);
            intent.putExtra("NOTIFICATION_ID", notificationId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingintent;
            if (buildSDK < Build.VERSION_CODES.S) {
                pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            NotificationChannel notificationchannel = new NotificationChannel("channel-danger-alert", context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
            notificationchannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // s follows a newline. Because this is string concatenation, a null s appears as the
            // text "null".
            Notification notification = (new NotificationCompat.Builder(context, "channel-danger-alert")
                    .setContentText(context.getResources().getString(R.string.content_txt_67) + "\n" + s).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC).setCategory("reminder")
                    .setSmallIcon(R.drawable.push_icon).setFullScreenIntent(pendingintent, true).build());
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationchannel);
            // Posted after a five second delay
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {
                                      manager.notify(1006, notification);
                                      timer.cancel();
                                  }
                              }
                            , 5000L);
        } else {
            NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendingintent;
            if (buildSDK >= Build.VERSION_CODES.S) {
                pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, ProMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, ProMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context);
            notificationbuilder.setSmallIcon(getIconResId());
            // Below O, s serves as both the ticker and the body under the fixed title.
            notificationbuilder.setTicker(s);
            notificationbuilder.setContentText(s);
            notificationbuilder.setWhen(System.currentTimeMillis());
            notificationbuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationbuilder.setContentTitle(context.getResources().getString(R.string.content_txt_67));
            notificationbuilder.setDefaults(Notification.DEFAULT_SOUND);
            notificationbuilder.setContentIntent(pendingintent);
            notificationbuilder.setAutoCancel(true);

            notificationmanager.notify(1006, notificationbuilder.build());
        }
    }

    /**
     * Uses its own "channel-complete" channel with the same name string as the alert channel, and
     * has no full-screen intent and no delay.
     */
    public static void showCompleteNotification(Context context) {
        int buildSDK = Build.VERSION.SDK_INT;
        if (buildSDK >= Build.VERSION_CODES.O) {
            // An id from 0 to 9999 taken from the clock, so successive notices usually show
            // separately. Two calls exactly 10000 ms apart get the same id, and the second
            // replaces the first.
            int id = (int) (System.currentTimeMillis() % 10000);

            PendingIntent pendingintent;
            if (buildSDK < Build.VERSION_CODES.S) {
                pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, ProMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, ProMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            NotificationChannel notificationchannel = new NotificationChannel("channel-complete", context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

            // VISIBILITY_PRIVATE hides the content on a secure lock screen.
            Notification notification = (new NotificationCompat.Builder(context, "channel-complete")
                    .setContentText(context.getResources().getString(R.string.info_contents_txt_5)).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setSmallIcon(R.drawable.push_icon).setContentIntent(pendingintent).build());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationchannel);
            manager.notify(id, notification);
        } else {
            NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent pendingintent;
            if (buildSDK >= Build.VERSION_CODES.S) {
                pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, ProMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, ProMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context);
            notificationbuilder.setSmallIcon(getIconResId());
            notificationbuilder.setTicker(context.getResources().getString(R.string.info_contents_txt_5));
            notificationbuilder.setWhen(System.currentTimeMillis());
            notificationbuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationbuilder.setContentTitle(context.getResources().getString(R.string.info_contents_txt_5));
            notificationbuilder.setContentText(context.getResources().getString(R.string.info_contents_txt_4));
            notificationbuilder.setDefaults(Notification.DEFAULT_SOUND);
            notificationbuilder.setContentIntent(pendingintent);
            notificationbuilder.setAutoCancel(true);

            // Below O, the fixed id 1004 keeps only the newest complete notice, separate from the
            // 1006 alerts.
            notificationmanager.notify(1004, notificationbuilder.build());
        }
    }

    /**
     * Both pre-O branches use this, and it gives the same icon the O branches set directly.
     */
    private static int getIconResId() {
        return R.drawable.push_icon;
    }
}
