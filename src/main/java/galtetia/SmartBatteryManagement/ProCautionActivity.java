/*
 * Screen with one switch that stores nBatteryStatusCautionAlert: checking it writes 0 and
 * unchecking it writes 2. Both the back button and the system back finish this screen and start
 * ProSettingActivity as a new activity.
 */
package galtetia.SmartBatteryManagement;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.battery.util.BaseActivity;

/**
 * Turns the battery-health alerts on and off: nBatteryStatusCautionAlert below 2 lets the
 * services raise them.
 */
public class ProCautionActivity extends BaseActivity {

    /**
     * finish comes first, so the settings screen is opened as a new activity and this screen is
     * not left behind it in the back stack.
     */
    private void returnToSettings() {
        finish();
        startActivity(new Intent(getApplicationContext(), ProSettingActivity.class));
    }

    @Override
    public void onBackPressed() {
        returnToSettings();
    }

    public void onBtnBackClicked(View view) {
        returnToSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_caution);

        SharedPreferences prefs = getSharedPreferences("SBMSPP", MODE_PRIVATE);
        Switch cautionSwitch = findViewById(R.id.cautionSwitch);
        // Any stored value below 2 shows the switch as on, so a missing key (default 0) and a 1
        // both read as on.
        cautionSwitch.setChecked(prefs.getInt("nBatteryStatusCautionAlert", 0) < 2);
        cautionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putIntPreference("nBatteryStatusCautionAlert", isChecked ? 0 : 2);
            }
        });
    }
}
