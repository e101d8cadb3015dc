package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchStartsTheServiceAndTheStatusNotificationShowsTheLevel() throws Exception {
        Service service = Device.startApp();
        assertTrue(service instanceof ProAndQBatteryService);

        Device.send(Device.battery(64, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("channel_status_bar", status.getChannelId());
        assertTrue(Device.texts(status), Device.texts(status).contains("|64%|"));
    }

    @Test
    public void fulledIntentReachesTheStatusScreenWithItsRatio() {
        Intent fulled = new Intent(Device.app(), ProMainActivity.class).putExtra("action", "fulled").putExtra("ratio", 100);
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class, fulled).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProBatteryStatusActivity.class.getName(), next.getComponent().getClassName());
        ProBatteryStatusActivity screen = Robolectric.buildActivity(ProBatteryStatusActivity.class, next).setup().get();
        assertEquals("100%", ((TextView) screen.findViewById(R.id.ratioTxt)).getText().toString());
    }
}
