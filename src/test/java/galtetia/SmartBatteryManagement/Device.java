/*
 * Drives the app from the device's side in Robolectric tests. startApp builds ProMainActivity,
 * takes the service intent that activity started, and then creates and starts that service.
 * battery builds a battery-changed intent, and send broadcasts it and drains the main looper so
 * that receivers have run before the caller asserts. texts inflates a notification's custom view
 * into a throwaway FrameLayout and collects its TextView texts through collect. Every helper works
 * on the one application that app returns.
 */
package galtetia.SmartBatteryManagement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part in the tests: starts the app as the launcher does, runs the service it
 * starts, and sends battery broadcasts as the system would.
 */
final class Device {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts ProMainActivity and the battery service it asks for; returns the service. */
    static Service startApp() throws Exception {
        // setup runs the activity through create, start and resume; the battery service must be
        // requested during those steps for the next line to find it.
        Robolectric.buildActivity(ProMainActivity.class).setup();
        Intent started = shadowOf(app()).getNextStartedService();
        // The service class is read from the started intent's component, so the same helper
        // returns whichever service the activity picked. startCommand(0, 1) passes flags 0 and
        // start id 1.
        return Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1).get();
    }

    /**
     * Scale is fixed at 100, so level reads as a percentage. Temperature is in tenths of a degree
     * Celsius (300 → 30 ℃) and voltage is in millivolts (4100 → 4.1 V). A caller can override any
     * extra afterwards, because putExtra replaces the earlier value.
     */
    static Intent battery(int level, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        // Draining the main looper runs the receivers queued by the broadcast; without it the
        // caller would assert on the state from before the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The texts a notification's custom view shows, joined by "|". */
    static String texts(Notification notification) {
        StringBuilder out = new StringBuilder();
        collect(notification.contentView.apply(app(), new FrameLayout(app())), out);
        return out.toString();
    }

    /**
     * Walks depth-first in pre-order and appends each TextView's text followed by '|'. For
     * example, "30℃  86.0℉" then "64%" gives "30℃  86.0℉|64%|". Hidden views and empty texts are
     * included; an empty text adds a bare "|".
     */
    static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
