package galtetia.SmartBatteryManagement.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.battery.util.BaseActivity;
import galtetia.SmartBatteryManagement.ProMainActivity;

/**
 * The end of the three-minute trickle countdown (countdown_br, extra ratio). From API 33
 * ProAndQBatteryService picks up the stored action; below that the trickle alert opens here.
 */
public class CounterDownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BaseActivity.putString(context, "action", "TRICKLE_FULL_FROM_RECEIVER");
        } else {
            Intent alertIntent = new Intent(context, ProMainActivity.class);
            alertIntent.putExtra("ratio", intent.getIntExtra("ratio", 0));
            alertIntent.putExtra("action", "TRICKLE_FULL");
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alertIntent);
        }
    }
}
