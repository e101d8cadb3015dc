/*
 * Settings screen for a charge alert: the user picks an alert mode, a vibration pattern, a target
 * battery level, a "real full" flag and a repeat toggle, and each change is written at once to the
 * "SBMSPP" preferences. onCreate starts the banner ad, binds the views and applies the stored
 * values through restoreSettings before any listener is attached, so restoring triggers no saves
 * or previews. The level can be moved by the seek bar or the plus and minus buttons; all three
 * read "nrelCharging" and pin the level to 100 while it is set. Choosing a pattern plays a
 * preview, and the previewing flag links that preview with onPause, onResume and cancelVibration.
 */
package galtetia.SmartBatteryManagement;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.battery.util.BaseActivity;

import app.charge.BatteryTables;

public class ProVibrateActivity extends BaseActivity  {

    private AdView adView;
    private FrameLayout adContainer;

    SeekBar batterySeekBar;
    TextView levelText;
    private Vibrator vibrator;
    // The pattern preview repeats until it is changed or cancelled; it stops while the screen is
    // paused and starts again on resume.
    private RadioGroup.OnCheckedChangeListener vibratePreview;
    /**
     * True only after a pattern other than radioButton6 was chosen; cancelVibration clears it, but
     * onPause does not, so onResume can restart the loop.
     */
    private boolean previewing;
    RadioGroup alertModeGroup;
    RadioGroup vibrateGroup;
    RelativeLayout optionsLayout;
    CheckBox realFullCheck;
    Switch repeatSwitch;

    private void goToSettings() {
        finish();
        Intent intent = new Intent(getApplicationContext(), ProSettingActivity.class);
        startActivity(intent);
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner, e.g. 1080 px at
     * density 2.75 gives 392 dp; if the container has not been laid out yet and reports 0, the
     * full screen width is used instead.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadBannerAd() {
        // A fresh AdView replaces whatever the container held, so calling this again does not
        // stack banners.
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * apply() writes in the background, so the seek bar and plus and minus handlers can read the
     * new flag right away from the in-memory preferences.
     */
    private void saveRelCharging(boolean state) {
        SharedPreferences pref = getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("nrelCharging", state);
        editor.apply();
    }

    private void saveRepeat(boolean state) {
        SharedPreferences pref = getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("nIsRepeat", state);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        goToSettings();
    }

    public void onBtnBackClicked(View v) {
        goToSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_vibrate_pattern);

        initAds();

        batterySeekBar = findViewById(R.id.batteryLvlSeekBar);
        levelText = findViewById(R.id.textView58);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        alertModeGroup = findViewById(R.id.radioGroup);
        vibrateGroup = findViewById(R.id.radioGroup2);
        optionsLayout = findViewById(R.id.relativeLayout6);
        realFullCheck = findViewById(R.id.checkRealFul);
        repeatSwitch = findViewById(R.id.repeat_toggle);

        batterySeekBar.setMax(100);

        // Runs before the listeners below are set, so checking the restored buttons here neither
        // re-saves values nor starts a vibration.
        restoreSettings();

        repeatSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repeatSwitch.isChecked()) {
                    saveRepeat(true);
                } else {
                    saveRepeat(false);
                }
            }
        });

        // Checking the box forces the level to 100 and stores it; unchecking only clears the flag
        // and leaves the level at 100 until the user moves it.
        realFullCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveRelCharging(true);
                    batterySeekBar.setProgress(100);
                    levelText.setText(String.valueOf(100) + "%");
                    putIntPreference("nBatteryLevel", 100);
                } else {
                    saveRelCharging(false);
                }
            }
        });

        batterySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The flag is read from preferences on every change rather than from the checkbox,
                // so it matches what the plus and minus handlers see.
                SharedPreferences pref = getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
                boolean relCharging = pref.getBoolean("nrelCharging", false);

                // A manual level change also clears "nIsAlarm"; the pinned branch leaves that flag
                // untouched.
                if (!relCharging) {
                    levelText.setText(String.valueOf(progress) + "%");
                    putIntPreference("nBatteryLevel", seekBar.getProgress());
                    putBooleanPreference("nIsAlarm", false);
                } else {
                    // While "real full" is on, any drag is undone by snapping back to 100.
                    batterySeekBar.setProgress(100);
                    levelText.setText(String.valueOf(100) + "%");
                    putIntPreference("nBatteryLevel", 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        alertModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The saved value is the button's child position in the group, not its view id,
                // because restoreSettings restores it with getChildAt; reordering the layout's
                // children changes which button a stored index selects.
                RadioButton radioButton = group.findViewById(checkedId);
                int idx = group.indexOfChild(radioButton);
                saveAlertMode(idx);

                switch (checkedId) {
                    // The first and third alert choices show the extra options, while radioButton3
                    // hides them and, like the others, stops any running preview.
                    case R.id.radioBtn1:
                    case R.id.radioButton4:
                        cancelVibration();
                        optionsLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radioButton3:
                        cancelVibration();
                        optionsLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });

        vibratePreview = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                int idx = group.indexOfChild(radioButton);
                saveVibrateValue(idx);

                // Each case stops the previous preview first; a repeat index of 0 makes the
                // pattern loop from its start until cancelled.
                switch (checkedId) {
                    case R.id.radioButton:
                        cancelVibration();
                        vibrator.vibrate(BatteryTables.MODE0_PATTERN, 0);
                        break;
                    case R.id.radioButton2:
                        cancelVibration();
                        vibrator.vibrate(BatteryTables.MODE1_PATTERN, 0);
                        break;
                    case R.id.radioButton5:
                        cancelVibration();
                        vibrator.vibrate(BatteryTables.mode2Pattern(), 0);
                        break;
                    case R.id.radioButton6:
                        cancelVibration();
                        // This choice plays one fixed-length vibration instead of a looping
                        // pattern, which is why it is the only case that leaves previewing false.
                        vibrator.vibrate(BatteryTables.MODE3_DURATION);
                        break;
                    case R.id.radioButton7:
                        cancelVibration();
                        vibrator.vibrate(BatteryTables.mode4Pattern(), 0);
                        break;
                    default:
                        break;
                }
                previewing = checkedId != R.id.radioButton6;
            }
        };
        vibrateGroup.setOnCheckedChangeListener(vibratePreview);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Stops a looping preview so it does not keep running after the screen is gone.
        cancelVibration();
        super.onDestroy();
    }

    public void onMinusBtnClicked(View v) {
        SharedPreferences pref = getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        boolean relCharging = pref.getBoolean("nrelCharging", false);

        int val;

        if (!relCharging) {
            // Clamped at 0, e.g. progress 0 gives -1 and is stored as 0.
            val = batterySeekBar.getProgress() - 1;
            if (val < 0) {
                val = 0;
            }
            batterySeekBar.setProgress(val);
            levelText.setText(String.valueOf(val) + "%");
            putIntPreference("nBatteryLevel", val);
            putBooleanPreference("nIsAlarm", false);
        } else {
            val = 100;
            batterySeekBar.setProgress(val);
            levelText.setText(String.valueOf(val) + "%");
            putIntPreference("nBatteryLevel", val);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Calls the vibrator directly rather than cancelVibration so previewing stays set and
        // onResume can resume the preview.
        vibrator.cancel();
        super.onPause();
    }

    public void onPlusBtnClicked(View v) {
        SharedPreferences pref = getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        boolean relCharging = pref.getBoolean("nrelCharging", false);

        int val;

        if (!relCharging) {
            // Clamped at 100, matching the seek bar maximum set in onCreate, e.g. 100 + 1 is
            // stored as 100.
            val = batterySeekBar.getProgress() + 1;
            if (val > 100) {
                val = 100;
            }
            batterySeekBar.setProgress(val);
            levelText.setText(String.valueOf(val) + "%");
            putIntPreference("nBatteryLevel", val);
            putBooleanPreference("nIsAlarm", false);
        } else {
            val = 100;
            batterySeekBar.setProgress(val);
            levelText.setText(String.valueOf(val) + "%");
            putIntPreference("nBatteryLevel", val);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (previewing) {
            // Replays the pattern listener with the current selection to restart the looping
            // preview; this also saves the same index again.
            vibratePreview.onCheckedChanged(vibrateGroup, vibrateGroup.getCheckedRadioButtonId());
        }
    }

    public void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainer = findViewById(R.id.ad_view_container);
        // Deferring the load until the container has been laid out lets getAdSize read its real
        // width instead of 0.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    public void restoreSettings() {
        SharedPreferences pref = getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        int mode, val, level;

        // Defaults when nothing is stored: first alert mode, first pattern and level 100.
        mode = pref.getInt("nAlertMode", 0);
        RadioButton alertModeButton = (RadioButton) alertModeGroup.getChildAt(mode);
        alertModeButton.setChecked(true);

        // Only makes the options visible; for index 0 the layout keeps whatever visibility the XML
        // gives it.
        if (mode > 0) {
            optionsLayout.setVisibility(View.VISIBLE);
        }

        val = pref.getInt("nVibrateVal", 0);
        RadioButton vibrateButton = (RadioButton) vibrateGroup.getChildAt(val);
        vibrateButton.setChecked(true);

        level = pref.getInt("nBatteryLevel", 100);
        batterySeekBar.setProgress(level);
        levelText.setText(String.valueOf(level) + "%");

        boolean charging = pref.getBoolean("nrelCharging", false);
        realFullCheck.setChecked(charging);

        boolean repeat = pref.getBoolean("nIsRepeat", false);
        repeatSwitch.setChecked(repeat);
    }

    public void saveAlertMode(int mode) {
        SharedPreferences pref = getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("nAlertMode", mode);
        editor.apply();
    }

    public void saveVibrateValue(int val) {
        SharedPreferences pref = getSharedPreferences("SBMSPP", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("nVibrateVal", val);
        editor.apply();
    }

    public void cancelVibration() {
        // Clearing the flag prevents onResume from restarting a preview the user or a mode change
        // has stopped.
        previewing = false;
        vibrator.cancel();
    }
}
