/*
 * Start screen. onCreate starts the battery service and then routes the launching intent, and
 * onNewIntent routes each later intent the same way. The STOP_MUSIC action stops the alarm.
 * Otherwise the "action" extra picks the target: the full, trickle, protect and tts actions open
 * the status screen, poweroff opens its own screen, and any other action cancels the notification
 * and may show a caution dialog. stopMusic clears the keys that BaseActivity.logEvent writes and
 * then broadcasts STOP_MUSIC within this package.
 */
package galtetia.SmartBatteryManagement;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.battery.util.BaseActivity;
import app.battery.util.LocaleHelper;

/**
 * The start screen. It starts the battery service and hands on what the services send it: the
 * alerts open their screens, and the notification's stop button stops the alarm.
 */
public class ProMainActivity extends BaseActivity {

    /**
     * From API 33 ProAndQBatteryService serves, below that ProBatteryService; from API 26 it is
     * started as a foreground service.
     */
    public static void startBatteryService(Context context) {
        // The API 33 check must come first, because any device at 33 or above would also pass the
        // API 26 test and would get ProBatteryService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.startForegroundService(new Intent(context, ProAndQBatteryService.class));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ProBatteryService.class));
        } else {
            context.startService(new Intent(context, ProBatteryService.class));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Only from API 33 is the base context wrapped with the stored language. Below that the
        // screen keeps the context it is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
            LocaleHelper.applyLocale(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_main);
        startBatteryService(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The stop action is tested before the extra, so a stop intent never opens a screen, even
        // if it carries an "action" extra.
        if ("galtetia.SmartBatteryManagement.STOP_MUSIC".equals(intent.getAction())) {
            stopMusic();
            return;
        }
        String action = intent.getStringExtra("action");
        // A plain launch carries no "action" extra and just shows the main screen.
        if (action == null) {
            return;
        }
        switch (action) {
            case "fulled":
            case "TRICKLE_FULL":
            case "Battery_Protect":
            case "tts":
                openAlertScreen(ProBatteryStatusActivity.class, intent);
                break;
            case "poweroff":
                openAlertScreen(ProShowPowerOffActivity.class, intent);
                break;
            default:
                // Without a NOTIFICATION_ID extra this cancels id 0. showCaution ignores actions
                // it does not know, so an unknown action still cancels a notification but shows no
                // dialog.
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
                showCaution(action, intent);
                break;
        }
    }

    /**
     * The cautions that have no screen of their own: battery temperature, battery health, and the
     * charger unplugged before fast charging ended. From API 33 the service's siren for the first
     * two stops here, as the alert screens stop theirs.
     */
    private void showCaution(String action, Intent intent) {
        String message;
        if (action.equals("CautionTemperature")) {
            message = getString(R.string.cont_61) + "\n" + intent.getStringExtra("Temperature");
        } else if (action.equals("dangerAlert")) {
            int health = intent.getIntExtra("batteryhs", 0);
            // Maps the BatteryManager health codes: 3 (overheat) gives content_txt_64, 5 (over
            // voltage) gives content_txt_65 and 7 (cold) gives content_txt_66. Any other code
            // gives an empty message, and the dialog is still shown.
            message = health == BatteryManager.BATTERY_HEALTH_OVERHEAT ? getString(R.string.content_txt_64)
                    : health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE ? getString(R.string.content_txt_65)
                    : health == BatteryManager.BATTERY_HEALTH_COLD ? getString(R.string.content_txt_66) : "";
        } else if (action.equals("fastMode")) {
            message = getString(R.string.content_txt_38);
        } else {
            return;
        }
        // fastMode is left out, so its dialog leaves the stored alarm and the service's sound
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !action.equals("fastMode")) {
            stopMusic();
        }
        new AlertDialog.Builder(this).setTitle(R.string.content_txt_67).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private void openAlertScreen(Class<?> screen, Intent intent) {
        Intent alertIntent = new Intent(this, screen);
        // Copies every extra, such as action and ratio, so the alert screen reads the same values.
        // With SINGLE_TOP, a screen already on top receives onNewIntent instead of a second
        // instance being created.
        alertIntent.putExtras(intent);
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(alertIntent);
    }

    /**
     * As the alert screens' stop: clears the stored alarm, then tells the service to stop it.
     */
    private void stopMusic() {
        // Resets each key that logEvent sets to false, "" or 0 in a single commit. This happens
        // before the broadcast, so the receiver finds the alarm already cleared.
        SharedPreferences.Editor editor = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).edit();
        editor.putBoolean("nIsAlarm", false);
        editor.putString("action", "");
        editor.putString("sType", "");
        editor.putInt("ratio", 0);
        editor.putBoolean("isFastCharging", false);
        editor.putString("Temperature", "");
        editor.putString("TemperatureMsg", "");
        editor.commit();
        Intent stopIntent = new Intent("galtetia.SmartBatteryManagement.STOP_MUSIC");
        // setPackage limits the broadcast to this app's own receivers.
        stopIntent.setPackage(getPackageName());
        sendBroadcast(stopIntent);
    }

    public void onBtnSettingClicked(View v) {
        startActivity(new Intent(this, ProSettingActivity.class));
    }

    public void onBtnHistoryClicked(View v) {
        startActivity(new Intent(this, ProChargeHistoryActivity.class));
    }

    public void onBtnHelpClicked(View v) {
        // The ACTION extra, HELP here and PRIVACY below, tells ProWebviewActivity which page to
        // show.
        startActivity(new Intent(this, ProWebviewActivity.class).putExtra("ACTION", "HELP"));
    }

    public void onBtnPrivacyClicked(View v) {
        startActivity(new Intent(this, ProWebviewActivity.class).putExtra("ACTION", "PRIVACY"));
    }
}
