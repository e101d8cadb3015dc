/*
 * End-to-end Robolectric tests through the Device helper. Launching starts ProAndQBatteryService,
 * and a battery broadcast updates the status notification. A "fulled" intent is passed on to the
 * status screen with its ratio. Each caution intent makes ProMainActivity show its dialog.
 */
package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchStartsTheServiceAndTheStatusNotificationShowsTheLevel() throws Exception {
        Service service = Device.startApp();
        // ProAndQBatteryService is the service chosen from API 33 up, so this test runs at API 33
        // or above.
        assertTrue(service instanceof ProAndQBatteryService);

        Device.send(Device.battery(64, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("channel_status_bar", status.getChannelId());
        // The texts are also used as the failure message, so a failed check shows what the
        // notification held.
        assertTrue(Device.texts(status), Device.texts(status).contains("|64%|"));
    }

    @Test
    public void fulledIntentReachesTheStatusScreenWithItsRatio() {
        Intent fulled = new Intent(Device.app(), ProMainActivity.class).putExtra("action", "fulled").putExtra("ratio", 100);
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class, fulled).setup().get();

        // openAlertScreen copied the ratio extra, so the status screen shows "100%".
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProBatteryStatusActivity.class.getName(), next.getComponent().getClassName());
        ProBatteryStatusActivity screen = Robolectric.buildActivity(ProBatteryStatusActivity.class, next).setup().get();
        assertEquals("100%", ((TextView) screen.findViewById(R.id.ratioTxt)).getText().toString());
    }

    /** A caution as the services hand it to ProMainActivity. */
    private static Intent alert(String action) {
        return new Intent(Device.app(), ProMainActivity.class).putExtra("action", action);
    }

    /** The title and message of the dialog that ProMainActivity shows for the intent. */
    private static String caution(Intent fromService) {
        // setup runs onCreate, which routes the intent to showCaution. The dialog it opens is the
        // latest one.
        Robolectric.buildActivity(ProMainActivity.class, fromService).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void cautionIntentsShowTheirCautionOnTheMainScreen() {
        String title = Device.app().getString(R.string.content_txt_67) + "|";
        // The Temperature extra is shown unchanged after cont_61 and a newline.
        assertEquals(title + Device.app().getString(R.string.cont_61) + "\n41.0\u2103(105.8\u2109)",
                caution(alert("CautionTemperature").putExtra("Temperature", "41.0\u2103(105.8\u2109)")));
        // Health codes 3, 5 and 7 each pick their own message text.
        assertEquals(title + Device.app().getString(R.string.content_txt_64), caution(alert("dangerAlert").putExtra("batteryhs", 3)));
        assertEquals(title + Device.app().getString(R.string.content_txt_65), caution(alert("dangerAlert").putExtra("batteryhs", 5)));
        assertEquals(title + Device.app().getString(R.string.content_txt_66), caution(alert("dangerAlert").putExtra("batteryhs", 7)));
        assertEquals(title + Device.app().getString(R.string.content_txt_38), caution(alert("fastMode")));
    }
}
