/*
 * Full-screen alert that can show over the lock screen and turn the display on; on Android 10+ it
 * first clears the app's notifications. It shows the current time as HH:MM and, 300 ms after
 * creation, optionally plays the default notification sound before closing itself. The close delay
 * is 7 s when the device language is Korean, which also reveals the music-set layout, and 2.5 s
 * otherwise. A mute toggle stores "mo" in the "SBMSPP" preferences, and buttons either open
 * ProMainActivity or simply close.
 */
package galtetia.SmartBatteryManagement;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import app.battery.util.LocaleHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProPluginNotiActivity extends AppCompatActivity {
    SharedPreferences prefs;
    TextView timeText;
    Button lightningButton;
    /**
     * Set only for a Korean device language; it stretches the auto-close delay from 2500 to 7000
     * ms.
     */
    boolean musicSetEnabled = false;
    ToggleButton muteToggle;
    private AudioManager audioManager = null;
    private int savedVolume = 0;

    /**
     * Runs from onActivityResult for request 2012. From Android 6, without Do Not Disturb access
     * it opens the policy access settings; with access it sets the ringer to silent. It uses a
     * local AudioManager, not the field.
     */
    private void muteRingerIfAllowed() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
                Context appContext = getApplicationContext();
                AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playAlarmAndClose() {
        // Defaults to true, so sound plays only once this preference has been saved as false.
        boolean silentSound = prefs.getBoolean("nSndCnn", true);
        if (!silentSound) {
            try {
                Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                if (alarmUri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmUri);
                    if (ringtone == null) {
                        // Falls back to the default ringtone when no Ringtone can be built for the
                        // notification URI; if that is also null, play() throws and the catch
                        // vibrates instead.
                        ringtone = RingtoneManager.getRingtone(getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);
                    }
                    ringtone.play();
                }
            } catch (Exception e) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(110L);
                }
            }
        }
        // Counted from this call, itself 300 ms after onCreate, so the screen closes about 2.8 s
        // or 7.3 s after creation.
        if (musicSetEnabled) {
            scheduleFinish(7000);
        } else {
            scheduleFinish(2500);
        }
    }

    private String getLocaleString() {
        try {
            // Locale.toString joins language and country, so a Korean device in Korea gives
            // "ko_KR" rather than "ko"; onCreate also checks the language code alone for that
            // reason.
            if (Locale.getDefault() == null) return "en";
            return Locale.getDefault().toString();
        } catch (Exception e) {
            return "en";
        }
    }

    /**
     * Back presses and the exit button go through here so an exception from finish is caught
     * rather than thrown.
     */
    private void finishSafely() {
        try {
            finish();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * finish() is called on the Timer's own thread, not the main thread. The Timer is cancelled
     * once it has run, which ends that thread.
     */
    private void scheduleFinish(int delayMs) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
                timer.cancel();
            }
        }, delayMs);
    }

    /**
     * Does nothing while audioManager is null. The ring stream is restored when isRingTone is
     * true, the music stream otherwise.
     */
    private void restoreVolume() {
        try {
            if (audioManager == null) return;
            SharedPreferences sp = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            boolean ring = sp.getBoolean("isRingTone", false);
            if (!ring) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Exception ignore) {}
    }

    private void saveMuteState(boolean mute) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mo", mute);
        editor.apply();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // On Android 13+ the context is wrapped by LocaleHelper before the superclass attaches it;
        // earlier versions attach the base context as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
            LocaleHelper.applyLocale(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2012) {
            muteRingerIfAllowed();
        }
    }

    @Override
    public void onBackPressed() {
        finishSafely();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_plugin_noti);

        // The mask equals the flags, so exactly these three are set: show above the keyguard,
        // dismiss it and wake the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }

        timeText = findViewById(R.id.time_text);
        lightningButton = findViewById(R.id.btn_lightning);
        // Must be assigned before the delayed playAlarmAndClose runs, since that reads prefs.
        prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        muteToggle = findViewById(R.id.toggle_btn);
        muteToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (muteToggle.isChecked()) {
                    saveMuteState(true);
                } else {
                    saveMuteState(false);
                }
            }
        });

        findViewById(R.id.home_wrap_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                startActivity(new Intent(ProPluginNotiActivity.this, ProMainActivity.class));
            }
        });

        findViewById(R.id.exit_wrap_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishSafely();
            }
        });

        // Resets "mo" to false on each creation; the toggle's checked state is not loaded from
        // preferences.
        saveMuteState(false);

        try {
            Locale locale = getResources().getConfiguration().locale;
            locale.getDisplayCountry();
            locale.getCountry();
            String lang = locale.getLanguage();
            // With a Korean locale in Korea the full string is "ko_KR", so it is the language-code
            // test that matches.
            if (getLocaleString().equals("ko") || getLocaleString().equals("kr") || lang.equals("ko")) {
                musicSetEnabled = true;
                findViewById(R.id.music_set_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.music_set_layout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Ignore
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playAlarmAndClose();
            }
        }, 300L);

        int hour;
        int minute;
        try {
            Calendar cal = Calendar.getInstance();
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        } catch (Exception e) {
            // A Calendar failure returns early, skipping the time text and the lightning
            // animation.
            return;
        }
        try {
            // Pads hour and minute to two digits: 9:05 gives "09:05", 10:03 gives "10:03", 14:27
            // gives "14:27".
            if (hour < 10 && minute < 10) {
                timeText.setText("0" + String.valueOf(hour) + ":0" + String.valueOf(minute));
            } else if (hour < 10) {
                timeText.setText("0" + String.valueOf(hour) + ":" + String.valueOf(minute));
            } else if (minute < 10) {
                timeText.setText(String.valueOf(hour) + ":0" + String.valueOf(minute));
            } else {
                timeText.setText(String.valueOf(hour) + ":" + String.valueOf(minute));
            }
        } catch (Exception e) {
            try {
                timeText.setVisibility(View.INVISIBLE);
            } catch (Exception ex) {
                return;
            }
        }

        try {
            lightningButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.bar_fade));
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the saved volume is written back while teardown is still
        // in progress.
        restoreVolume();
        super.onDestroy();
    }
}
