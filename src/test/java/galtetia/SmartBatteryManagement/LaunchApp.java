/*
 * Launches the app as a home screen would and prints what the user would see, for manual
 * inspection. It resolves the launcher activity through the package manager, builds it, and then
 * creates and starts the service that activity requested. It then broadcasts one unplugged,
 * discharging battery state and drains the main looper so that the service's receivers have
 * updated the screen and the notifications. The visible texts of the activity window and of each
 * notification's custom view are printed through printTexts. Finally the decor view is drawn into
 * a bitmap, which native graphics mode renders for real, and saved as a PNG.
 */
package galtetia.SmartBatteryManagement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host's part. It starts the launcher activity, runs the service it
 * starts, sends that service a battery broadcast as the device would (level from -Dlevel=,
 * default 80), prints what the screen and the status notification show and writes
 * target/launch.png. It asserts nothing. Run it with `mvn -B -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is resolved from the manifest rather than named. get(0) takes the
        // first match and throws if the manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // Setting the resolved class name makes the intent explicit, so the activity is built with
        // the intent a launcher would send.
        main.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();

        // The activity must have started its service during setup; the service class is then taken
        // from that intent's component.
        Intent started = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1).get();
        System.out.println("Service: " + service.getClass().getSimpleName());

        // The level comes from the -Dlevel system property, for example -Dlevel=15; a value that
        // is not an integer makes parseInt throw NumberFormatException.
        int level = Integer.parseInt(System.getProperty("level", "80"));
        // The extras match Device.battery, with the status set to discharging and plugged set to
        // 0: scale 100, 30 ℃ in tenths of a degree, and 4100 mV.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        // The decor view covers the whole window, including anything outside the content view.
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification on " + notification.getChannelId() + ":");
            // Notifications without a custom content view are listed by channel only.
            if (notification.contentView != null) {
                printTexts(notification.contentView.apply(app, new FrameLayout(app)));
            }
        }

        // The bitmap uses the size the decor view was laid out at during setup; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven,
        // and the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/launch.png");
    }

    /**
     * Skips any view that is not VISIBLE, together with its whole subtree, and leaves out empty
     * texts. Device.collect, by contrast, keeps both.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
