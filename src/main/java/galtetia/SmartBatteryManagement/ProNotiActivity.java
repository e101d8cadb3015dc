/*
 * Settings screen for the battery status notification: a switch turning the notification on or
 * off, a switch stored as "fns", and a radio group whose selected index is stored as
 * "sBatteryStatus", all in the "SBMSPP" preferences. Each change writes its preference and then
 * stops and restarts the battery service, which is ProAndQBatteryService on Android 13 and later
 * and ProBatteryService below that. refreshSettingsView loads the stored values into the controls
 * before onCreate attaches the listeners. From Android 8 the in-app toggles are hidden, and a
 * button opens the system settings for the "channel_status_bar" channel instead; its result comes
 * back to onActivityResult under request code 1111.
 */
package galtetia.SmartBatteryManagement;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.battery.util.BaseActivity;

public class ProNotiActivity extends BaseActivity {
    Switch notiSwitch;
    Switch fnsSwitch;
    RadioGroup batteryStatusGroup;

    /**
     * Finishes this screen and starts ProSettingActivity explicitly, so leaving always lands on
     * the settings screen whatever the back stack holds; both the back key and the on-screen back
     * button use it.
     */
    private void returnToSettings() {
        finish();
        startActivity(new Intent(getApplicationContext(), ProSettingActivity.class));
    }

    private void showNotificationPermissionDialog() {
        // When notifications are already allowed there is nothing to ask for, so the dialog is
        // only built while they are blocked.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return;
        }
        try {
            if (isFinishing()) return;
            Dialog dialog = new Dialog(this);
            // It must be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pro_dialog_confirm);
            // A transparent window background lets only the layout's own drawing show, without the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) dialog.findViewById(R.id.txtContent)).setText(getResources().getString(R.string.cont_45));
            ((Button) dialog.findViewById(R.id.buttonConfirm)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps after the dialog was dismissed, or while the activity is closing, fall
                    // through without opening the settings screen a second time.
                    if (view.getId() == R.id.buttonConfirm && !isFinishing() && dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            // Both branches use the same action; from Android 8 the package goes
                            // in the standard extra key, while earlier versions read "app_package"
                            // and "app_uid".
                            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        } else {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra("app_package", getPackageName());
                            intent.putExtra("app_uid", getApplicationInfo().uid);
                        }
                        startActivity(intent);
                    }
                }
            });
            if (!isFinishing() && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            // Ignore errors
        }
    }

    /**
     * Used after the "fns" or battery-status preference is written. On Android 13+
     * ProAndQBatteryService is restarted unconditionally; below that ProBatteryService is
     * restarted when the notification is enabled or the device runs Android 8 or later, so only on
     * Android 7.1 and earlier with the notification off is nothing started.
     */
    private void restartNotificationService() {
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        boolean enableNoti = prefs.getBoolean("enableNoti", false);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            stopService(new Intent(this, ProAndQBatteryService.class));
            // The service is stopped before being started again; from Android 8
            // startForegroundService is used because plain background service starts are
            // restricted there.
            startForegroundService(new Intent(this, ProAndQBatteryService.class));
        } else if (enableNoti || sdkVersion >= Build.VERSION_CODES.O) {
            stopService(new Intent(this, ProBatteryService.class));
            if (sdkVersion >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, ProBatteryService.class));
            } else {
                startService(new Intent(this, ProBatteryService.class));
            }
        }
    }

    /**
     * apply() updates the in-memory preferences at once, so the new value is visible in this
     * process before the service restart below.
     */
    private void setFnsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).edit();
        editor.putBoolean("fns", enabled);
        editor.apply();
        restartNotificationService();
    }

    /**
     * On Android 7+, enabling first asks the system whether notifications are allowed; if not, the
     * preference stays unchanged, the switch is set back off and the permission dialog is shown.
     * Disabling stores false but still stops and restarts the service.
     */
    private void setNotificationEnabled(boolean enabled) {
        if (enabled) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.areNotificationsEnabled()) {
                    putBooleanPreference("enableNoti", true);
                    if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                        stopService(new Intent(this, ProAndQBatteryService.class));
                        startForegroundService(new Intent(this, ProAndQBatteryService.class));
                    } else {
                        stopService(new Intent(this, ProBatteryService.class));
                        if (sdkVersion >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(this, ProBatteryService.class));
                        } else {
                            startService(new Intent(this, ProBatteryService.class));
                        }
                    }
                } else {
                    // notiSwitch reacts to clicks only, so unchecking it from code here does not
                    // call setNotificationEnabled again.
                    notiSwitch.setChecked(false);
                    showNotificationPermissionDialog();
                }
            } else {
                // Below Android 7 there is no check for blocked notifications, so the flag is
                // stored directly.
                putBooleanPreference("enableNoti", true);
                stopService(new Intent(this, ProBatteryService.class));
                startService(new Intent(this, ProBatteryService.class));
            }
        } else {
            putBooleanPreference("enableNoti", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stopService(new Intent(this, ProAndQBatteryService.class));
            } else {
                stopService(new Intent(this, ProBatteryService.class));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                startForegroundService(new Intent(this, ProAndQBatteryService.class));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, ProBatteryService.class));
            } else {
                startService(new Intent(this, ProBatteryService.class));
            }
        }
    }

    /**
     * Missing values default to the first radio button, the notification off and "fns" on. The
     * stored status is used as a child position, so it must be below the group's child count or
     * getChildAt returns null.
     */
    public void refreshSettingsView() {
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        int batteryStatus = prefs.getInt("sBatteryStatus", 0);
        ((RadioButton) batteryStatusGroup.getChildAt(batteryStatus)).setChecked(true);
        boolean enableNoti = prefs.getBoolean("enableNoti", false);
        notiSwitch.setChecked(enableNoti);
        boolean fnsEnabled = prefs.getBoolean("fns", true);
        fnsSwitch.setChecked(fnsEnabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1111 comes from the channel settings button in onCreate. On Android 7+, if notifications
        // are now allowed the flag is stored and the matching service started (without stopping it
        // first); if still blocked, the dialog is shown again.
        if (requestCode == 1111) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.areNotificationsEnabled()) {
                    putBooleanPreference("enableNoti", true);
                    if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                        startForegroundService(new Intent(this, ProAndQBatteryService.class));
                    } else if (sdkVersion >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(this, ProBatteryService.class));
                    } else {
                        startService(new Intent(this, ProBatteryService.class));
                    }
                } else {
                    showNotificationPermissionDialog();
                }
            }
        }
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
        setContentView(R.layout.pro_activity_noti);

        // Below Android 8 the in-app toggles and bottom layout are shown; from Android 8 they are
        // hidden and only the channel settings button is offered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            findViewById(R.id.togleLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.btmlayout).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channel_status_bar");
                    startActivityForResult(intent, 1111);
                }
            });
            findViewById(R.id.togleLayout).setVisibility(View.GONE);
            findViewById(R.id.btmlayout).setVisibility(View.GONE);
        }
        findViewById(R.id.pin_layout).setVisibility(View.GONE);

        notiSwitch = findViewById(R.id.top_toggle);
        fnsSwitch = findViewById(R.id.toggle_9);
        batteryStatusGroup = findViewById(R.id.radioGroup);

        // Runs before the listeners below are attached, so restoring the saved states triggers no
        // save and no service restart.
        refreshSettingsView();

        batteryStatusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Stores the button's position rather than its view id, matching the getChildAt
                // lookup in refreshSettingsView; picking the third button stores 2.
                int selectedIndex = radioGroup.indexOfChild((RadioButton) radioGroup.findViewById(checkedId));
                saveBatteryStatus(selectedIndex);
            }
        });

        // A click listener rather than a checked-change listener, so only user taps reach
        // setNotificationEnabled and the setChecked calls made in code do not.
        notiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (notiSwitch.isChecked()) {
                    setNotificationEnabled(true);
                } else {
                    setNotificationEnabled(false);
                }
            }
        });

        fnsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fnsSwitch.isChecked()) {
                    setFnsEnabled(true);
                } else {
                    setFnsEnabled(false);
                }
            }
        });
    }

    public void saveBatteryStatus(int batteryStatus) {
        SharedPreferences.Editor editor = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).edit();
        editor.putInt("sBatteryStatus", batteryStatus);
        editor.apply();
        restartNotificationService();
    }
}
