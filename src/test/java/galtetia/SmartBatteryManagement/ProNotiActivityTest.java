/*
 * Robolectric tests for the notification settings screen, reached from the main screen through the
 * settings screen as a user would reach it. Each control is checked for the key it writes into the
 * shared "SBMSPP" preferences and for the service it stops and starts through the application
 * shadow's service queues. The channel settings button is checked for the system page it opens and
 * for what happens once the result comes back, both with notifications allowed and with them
 * blocked. openNotification empties the started-service queue first, so that the assertions only
 * see services started by the taps under test.
 */
package galtetia.SmartBatteryManagement;

import static galtetia.SmartBatteryManagement.ProSettingActivityTest.next;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.openSettings;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.tap;
import static galtetia.SmartBatteryManagement.ProSettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProNotiActivityTest {

    /**
     * The same preferences file the app reads and writes; tests read keys back from it with
     * defaults opposite to the expected value, so a key that was never written fails.
     */
    private final SharedPreferences prefs = Device.app().getSharedPreferences("SBMSPP", 0);
    /**
     * Records every service start and stop in order; each getNext call removes the entry it
     * returns.
     */
    private final ShadowApplication services = shadowOf(Device.app());

    /**
     * Opening the main and settings screens can start services, so the queue is cleared after
     * navigation; otherwise those entries would come out before the ones the taps produce.
     */
    private ProNotiActivity openNotification() {
        ProSettingActivity settings = openSettings();
        tap(settings, R.string.layout_notification);
        ProNotiActivity notification = next(settings, ProNotiActivity.class);
        services.clearStartedServices();
        return notification;
    }

    /**
     * Takes one entry from the stopped queue and one from the started queue, so three calls in a
     * row check three separate restarts in the order they happened.
     */
    private void assertRestarted(Class<?> service) {
        assertEquals(service.getName(), services.getNextStoppedService().getComponent().getClassName());
        assertEquals(service.getName(), services.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void belowApi26IconStyleNotificationsAndFixedRestartTheService() {
        // Forces the pre-API 26 code path; the finally block sets SDK_INT back to 35 so that later
        // tests in the same run see that value again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            ProNotiActivity notification = openNotification();
            assertEquals(View.VISIBLE, notification.findViewById(R.id.btmlayout).getVisibility());

            // Turning the top switch on must write enableNoti as true, since the read's default is
            // false.
            notification.findViewById(R.id.top_toggle).performClick();
            assertTrue(prefs.getBoolean("enableNoti", false));
            assertRestarted(ProBatteryService.class);

            tap(notification, R.string.layout_icon_number);
            assertEquals(1, prefs.getInt("sBatteryStatus", 0));
            assertRestarted(ProBatteryService.class);

            // Read with default true, so only a written false passes.
            notification.findViewById(R.id.toggle_9).performClick();
            assertFalse(prefs.getBoolean("fns", true));
            assertRestarted(ProBatteryService.class);

            // Below API 26 the settings summary follows the switch.
            tap(notification, R.string.layout_back);
            // Back starts the settings screen, which is built from that intent; its summary must
            // read "On" because the top switch was turned on above.
            assertEquals("On", text(next(notification, ProSettingActivity.class), R.id.textOnOff));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void channelSettingsButtonOpensTheChannelAndStartsTheServiceOnReturn() {
        ProNotiActivity notification = openNotification();

        notification.findViewById(R.id.setting_btn).performClick();
        // The button starts the channel settings page for result, aimed at the
        // "channel_status_bar" channel.
        ShadowActivity.IntentForResult page = shadowOf(notification).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.intent.getAction());
        assertEquals("channel_status_bar", page.intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Simulates coming back from the system page; only on this result does the screen enable
        // notifications and start ProAndQBatteryService.
        shadowOf(notification).receiveResult(page.intent, Activity.RESULT_OK, null);

        assertTrue(prefs.getBoolean("enableNoti", false));
        assertEquals(ProAndQBatteryService.class.getName(), services.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void blockedNotificationsAskToOpenTheAppsNotificationSettings() {
        ProNotiActivity notification = openNotification();
        // With notifications blocked at the NotificationManager, the same return must leave
        // enableNoti false and show the cont_45 dialog instead.
        shadowOf((NotificationManager) notification.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);

        notification.findViewById(R.id.setting_btn).performClick();
        shadowOf(notification).receiveResult(shadowOf(notification).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        assertFalse(prefs.getBoolean("enableNoti", false));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(notification.getString(R.string.cont_45), ((TextView) ask.findViewById(R.id.txtContent)).getText().toString());
        // Confirming the dialog must open the app-level notification settings for this package.
        ask.findViewById(R.id.buttonConfirm).performClick();
        Intent appSettings = shadowOf(notification).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, appSettings.getAction());
        assertEquals(notification.getPackageName(), appSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
