package galtetia.SmartBatteryManagement.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galtetia.SmartBatteryManagement.ProMainActivity;

/**
 * The services' 30-minute keep-alive alarm: starts the battery service again.
 */
public class ServiceAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ProMainActivity.startBatteryService(context);
    }
}
