/*
 * Settings page that edits alert preferences in the "SBMSPP" file: four on/off switches, a choice
 * between those switch rows and one custom level set with a seek bar, and a choice that shows or
 * hides a ringtone row. loadSettings copies stored values into the widgets before the switch and
 * radio listeners are attached, so restoring them does not write anything back. The seek bar
 * listener is attached earlier, so restoring a stored level can save it again. Each switch change
 * writes its boolean and hands its two threshold keys with "0" to SettingSaveTask. A picked
 * ringtone URI is stored under "lbru" with its title shown, and both back paths reopen
 * ProSettingActivity.
 */
package galtetia.SmartBatteryManagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.battery.util.BaseActivity;
import app.battery.util.StringUtils;

import app.charge.SettingSaveTask;

import java.util.Timer;
import java.util.TimerTask;

public class ProTTSActivity extends BaseActivity {

    /**
     * Each switch maps to one boolean key and two threshold keys in the matching setXEnabled
     * method below.
     */
    Switch lowSwitch;
    Switch veryLowSwitch;
    Switch veryVeryLowSwitch;
    Switch firstSwitch;

    TextView lowText;
    TextView veryLowText;
    TextView veryVeryLowText;
    TextView ringtoneNameText;
    TextView firstText;

    /**
     * Shows the current seek bar value with a percent sign through the cont_35 format string.
     */
    TextView levelText;

    LinearLayout ringtoneLayout;
    LinearLayout lowLayout;
    LinearLayout veryLowLayout;
    LinearLayout veryVeryLowLayout;
    /**
     * Shown instead of the four switch rows when lowSelectGroup is on rbcust or a stored index
     * above 0.
     */
    LinearLayout customLayout;
    LinearLayout firstLayout;
    LinearLayout ringtoneLayout2;

    /**
     * Checked child index is saved as "lowbMode" and decides whether the ringtone rows are
     * visible.
     */
    RadioGroup lowModeGroup;
    /**
     * Checked child index is saved as "lowsel" and decides between the switch rows and the custom
     * level.
     */
    RadioGroup lowSelectGroup;

    SeekBar levelSeekBar;

    Button lowButton;

    SharedPreferences prefs;

    /**
     * Creates a new SettingSaveTask for each call and passes "0" for the given key; what it stores
     * is decided inside that task.
     */
    private void clearThresholdFlag(String key) {
        SettingSaveTask task = new SettingSaveTask(this, key);
        task.execute("0");
    }

    /**
     * Writes "nTLow" and clears "t20" and "t15" on every change in either direction. The label is
     * set only when turning on; turning off leaves the last text.
     */
    private void setLowEnabled(boolean isOn) {
        if (isOn) {
            lowText.setText(this.getResources().getString(R.string.content_txt_30));
            putBooleanPreference("nTLow", true);
        } else {
            putBooleanPreference("nTLow", false);
        }

        clearThresholdFlag("t20");
        clearThresholdFlag("t15");
    }

    /**
     * Same pattern as setLowEnabled, with "nTVeryLow" and the keys "t10" and "t7".
     */
    private void setVeryLowEnabled(boolean isOn) {
        if (isOn) {
            veryLowText.setText(this.getResources().getString(R.string.content_txt_32));
            putBooleanPreference("nTVeryLow", true);
        } else {
            putBooleanPreference("nTVeryLow", false);
        }

        clearThresholdFlag("t10");
        clearThresholdFlag("t7");
    }

    /**
     * Same pattern, with "nVeryVeryLow" and the keys "t5" and "t2".
     */
    private void setVeryVeryLowEnabled(boolean isOn) {
        if (isOn) {
            veryVeryLowText.setText(this.getResources().getString(R.string.cont_txt_8));
            putBooleanPreference("nVeryVeryLow", true);
        } else {
            putBooleanPreference("nVeryVeryLow", false);
        }

        clearThresholdFlag("t5");
        clearThresholdFlag("t2");
    }

    /**
     * Same pattern, with "nTFirst" and the keys "t30" and "t25".
     */
    private void setFirstEnabled(boolean isOn) {
        if (isOn) {
            firstText.setText(this.getResources().getString(R.string.cont_txt_30_1));
            putBooleanPreference("nTFirst", true);
        } else {
            putBooleanPreference("nTFirst", false);
        }

        clearThresholdFlag("t30");
        clearThresholdFlag("t25");
    }

    private void pickRingtone() {
        try {
            // Uri.parse never returns null for a string, so even an empty "lbru" gives a Uri that
            // is passed as the current selection.
            Uri alarmSound = Uri.parse(prefs.getString("lbru", ""));

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                    this.getResources().getString(R.string.cont_22));
            // Silent is hidden and the default entry shown, and the list is limited to ringtones.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmSound);

            // 777 is the request code that onActivityResult checks before saving.
            this.startActivityForResult(intent, 777);
        } catch (Exception e) {
            // If starting the picker throws, a guide dialog shows cont_24 for 2000 ms.
            this.showGuideDialog(this.getResources().getString(R.string.info_info_text),
                    this.getResources().getString(R.string.cont_24), 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Saving needs request code 777, an intent and a picked URI; when the picked URI is null,
        // "lbru" stays as it was.
        if (requestCode == 777 && intent != null) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {

                String ringToneUri = uri.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lbru", ringToneUri);
                editor.commit();
                ringtoneNameText.setText(getLBTitle());
            }
        }

    }


    private void returnToSettings() {
        // Closes this page first, then starts a new ProSettingActivity from the application
        // context.
        finish();

        Intent intent = new Intent(getApplicationContext(), ProSettingActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        this.returnToSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_tts_setting);

        lowSwitch = (Switch) findViewById(R.id.checkBox3);
        veryLowSwitch = (Switch) findViewById(R.id.checkBox5);
        veryVeryLowSwitch = (Switch) findViewById(R.id.checkBox6);
        firstSwitch = (Switch) findViewById(R.id.checkBox4);

        lowText = (TextView) findViewById(R.id.textView15);
        veryLowText = (TextView) findViewById(R.id.textView19);
        veryVeryLowText = (TextView) findViewById(R.id.textView20);
        firstText = (TextView) findViewById(R.id.txtview30);

        ringtoneLayout = (LinearLayout) findViewById(R.id.nsLayout);
        ringtoneLayout2 = (LinearLayout) findViewById(R.id.nsLayout2);

        lowModeGroup = (RadioGroup) findViewById(R.id.radioGrouplb);
        lowSelectGroup = (RadioGroup) findViewById(R.id.radioGroups);

        firstLayout = (LinearLayout) findViewById(R.id.linefirstLayout);
        lowLayout = (LinearLayout) findViewById(R.id.linLayout0);
        veryLowLayout = (LinearLayout) findViewById(R.id.linLayout3);
        veryVeryLowLayout = (LinearLayout) findViewById(R.id.linLayout4);
        customLayout = (LinearLayout) findViewById(R.id.gageLayout);

        levelSeekBar = (SeekBar) findViewById(R.id.seekBar2);
        levelText = (TextView) findViewById(R.id.textView4);
        ringtoneNameText = (TextView) findViewById(R.id.ringtoneName);

        lowButton = (Button) findViewById(R.id.lowbtn);
        lowButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                pickRingtone();
            }
        });

        prefs = this.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);


        // Range is 0 to 50; the minus button stops at 1, but dragging can reach 0.
        levelSeekBar.setMax(50);
        // Attached before loadSettings, so loadSettings' setProgress fires it and saves the stored
        // level again, with "tc" reset, whenever that level differs from the starting progress.
        // Each step of a drag saves too.
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                levelText.setText(String.format(
                        getResources().getString(R.string.cont_35),
                        String.valueOf(seekBar.getProgress()) + "%"));
                saveLevel(seekBar.getProgress());
            }
        });

        // Runs before the switch and radio listeners below are attached, so restoring their state
        // neither clears threshold keys nor saves indices again.
        loadSettings();

        lowSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Each switch listener passes the checked state straight to its setter.
                        if (isChecked) {
                            setLowEnabled(true);
                        } else {
                            setLowEnabled(false);
                        }
                    }
                });

        veryLowSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            setVeryLowEnabled(true);
                        } else {
                            setVeryLowEnabled(false);
                        }
                    }
                });

        veryVeryLowSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            setVeryVeryLowEnabled(true);
                        } else {
                            setVeryVeryLowEnabled(false);
                        }
                    }
                });

        firstSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            setFirstEnabled(true);
                        } else {
                            setFirstEnabled(false);
                        }
                    }
                });

        lowSelectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // indexOfChild counts every child of the group, not only radio buttons;
                // loadSettings uses getChildAt with the same index, so saving and loading agree.
                int idx = group.indexOfChild(radioButton);

                saveLowSelect(idx);

                // rbbas shows the four switch rows and hides the custom level; rbcust does the
                // opposite. Any other id only saves the index.
                switch (checkedId) {
                    case R.id.rbbas:
                        firstLayout.setVisibility(View.VISIBLE);
                        lowLayout.setVisibility(View.VISIBLE);
                        veryLowLayout.setVisibility(View.VISIBLE);
                        veryVeryLowLayout.setVisibility(View.VISIBLE);
                        customLayout.setVisibility(View.GONE);
                        break;
                    case R.id.rbcust:
                        firstLayout.setVisibility(View.GONE);
                        lowLayout.setVisibility(View.GONE);
                        veryLowLayout.setVisibility(View.GONE);
                        veryVeryLowLayout.setVisibility(View.GONE);
                        customLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

        });

        lowModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                int idx = group.indexOfChild(radioButton);
                saveLowMode(idx);

                // rbringtone shows both ringtone rows and rbttl hides them; loadSettings later
                // uses the saved index instead of the id.
                switch (checkedId) {
                    case R.id.rbringtone:
                        ringtoneLayout.setVisibility(android.view.View.VISIBLE);
                        ringtoneLayout2.setVisibility(android.view.View.VISIBLE);
                        break;
                    case R.id.rbttl:
                        ringtoneLayout.setVisibility(android.view.View.GONE);
                        ringtoneLayout2.setVisibility(android.view.View.GONE);
                        break;
                }
            }

        });


    }

    public void onBtnBackClicked(android.view.View v) {
        this.returnToSettings();
    }

    /**
     * Adds 1, capped at 50: 12 becomes 13 and 50 stays 50. setProgress also fires the seek bar
     * listener, which saves the same value, so the label update and save here repeat that work.
     */
    public void onPlusBtnClicked(android.view.View v) {
        int intNum = levelSeekBar.getProgress();
        intNum += 1;
        if (intNum > 50) {
            intNum = 50;
        }
        levelSeekBar.setProgress(intNum);
        levelText.setText(String.format(getResources().getString(R.string.cont_35),
                String.valueOf(intNum) + "%"));
        saveLevel(intNum);
    }

    /**
     * Subtracts 1 with a floor of 1: 13 becomes 12, 1 stays 1, and a dragged 0 also becomes 1.
     */
    public void onMinusBtnClicked(android.view.View v) {
        int intNum = levelSeekBar.getProgress();
        intNum -= 1;
        if (intNum < 1) {
            intNum = 1;
        }
        levelSeekBar.setProgress(intNum);
        levelText.setText(String.format(getResources().getString(R.string.cont_35),
                String.valueOf(intNum) + "%"));
        saveLevel(intNum);
    }

    /**
     * Shows a title-less dialog with a transparent background for timeOut ms; nothing shows while
     * the activity is finishing, and any exception is swallowed.
     */
    public void showGuideDialog(String strTitle, String strContent, int timeOut) {
        try {
            if (!isFinishing()) {
                final Dialog guideDialog = new Dialog(
                        this);
                guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                guideDialog.setContentView(R.layout.pro_dialog_guide);
                guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView txtContent = (TextView) guideDialog
                        .findViewById(R.id.txt_content);
                TextView txtTitle = (TextView) guideDialog
                        .findViewById(R.id.txtTitle);
                txtTitle.setText(strTitle);
                txtContent.setText(strContent);
                guideDialog.show();

                // One Timer per dialog; its task dismisses only while the activity is not
                // finishing and the dialog is still showing, then cancels the timer so its thread
                // ends.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            if (guideDialog != null && guideDialog.isShowing()) {
                                guideDialog.dismiss();
                            }
                        }
                        timer.cancel();
                    }
                }, timeOut);
            }
        } catch (Exception e) {

        }

    }

    public void loadSettings() {
        // All four switch keys default to false when never saved.
        boolean nTLow = prefs.getBoolean("nTLow", false);
        if (nTLow) {
            lowSwitch.setChecked(true);
        } else {
            lowSwitch.setChecked(false);
        }

        boolean nTVeryLow = prefs.getBoolean("nTVeryLow", false);
        if (nTVeryLow) {
            veryLowSwitch.setChecked(true);
        } else {
            veryLowSwitch.setChecked(false);

        }

        boolean nVeryVeryLow = prefs.getBoolean("nVeryVeryLow", false);
        if (nVeryVeryLow) {
            veryVeryLowSwitch.setChecked(true);
        } else {
            veryVeryLowSwitch.setChecked(false);

        }

        boolean nTFirst = prefs.getBoolean("nTFirst", false);
        if (nTFirst) {
            firstSwitch.setChecked(true);
        } else {
            firstSwitch.setChecked(false);

        }

        // The stored index must match a child of lowSelectGroup; an index with no child gives null
        // and setChecked throws.
        int s = prefs.getInt("lowsel", 0);

        RadioButton srbb = (RadioButton) lowSelectGroup.getChildAt(s);
        srbb.setChecked(true);

        // Any index above 0 shows the custom level and hides the switch rows; index 0 keeps the
        // visibility set in the layout.
        if (s > 0) {
            firstLayout.setVisibility(View.GONE);
            lowLayout.setVisibility(View.GONE);
            veryLowLayout.setVisibility(View.GONE);
            veryVeryLowLayout.setVisibility(View.GONE);
            customLayout.setVisibility(View.VISIBLE);
        }
        // Falls back to level 5 when "nClvl" was never saved.
        int lv = prefs.getInt("nClvl", 5);
        levelSeekBar.setProgress(lv);
        levelText.setText(String.format(
                getResources().getString(R.string.cont_35),
                String.valueOf(lv) + "%"));

        int b = prefs.getInt("lowbMode", 0);

        RadioButton srb = (RadioButton) lowModeGroup.getChildAt(b);
        srb.setChecked(true);

        // Any index above 0 shows the ringtone rows; index 0 keeps the visibility set in the
        // layout.
        if (b > 0) {
            ringtoneLayout.setVisibility(android.view.View.VISIBLE);
            ringtoneLayout2.setVisibility(android.view.View.VISIBLE);
        }

        ringtoneNameText.setText(getLBTitle());
    }

    /**
     * Each level change also resets "tc" to 0; apply() writes to disk in the background.
     */
    public void saveLevel(int lv) {
        SharedPreferences sp = getSharedPreferences("SBMSPP",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("nClvl", lv);
        spe.putInt("tc", 0);
        spe.apply();
    }

    public void saveLowMode(int b) {
        SharedPreferences sp = getSharedPreferences("SBMSPP",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("lowbMode", b);
        spe.apply();
    }

    /**
     * Also resets "tc" to 0, like saveLevel; saveLowMode leaves it alone.
     */
    public void saveLowSelect(int b) {
        SharedPreferences sp = getSharedPreferences("SBMSPP",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("lowsel", b);
        spe.putInt("tc", 0);
        spe.apply();
    }

    /**
     * Returns label content_txt_49, a newline, then the ringtone title, or content_txt_50 when
     * "lbru" is empty; any failure, such as a null Ringtone, returns an empty string.
     */
    private String getLBTitle() {
        try {
            if (StringUtils.isNullOrEmpty(prefs.getString("lbru", ""))) {
                return this.getResources().getString(R.string.content_txt_49) + "\n"
                        + this.getResources().getString(R.string.content_txt_50);
            }

            Uri uri = Uri.parse(prefs.getString("lbru", ""));
            RingtoneManager manager = new RingtoneManager(this);

            Ringtone tone = RingtoneManager.getRingtone(this, uri);
            return this.getResources().getString(R.string.content_txt_49) + "\n" + tone.getTitle(this);
        } catch (Exception e) {
            return "";
        }
    }
}
