/*
 * Alert page that turns the screen on over the lock screen, shows the title of the sound stored
 * under "pfrt" (or a default label) and runs a frame animation. Below API 33, initialize checks
 * the quiet-hours settings and, when sound is allowed, raises the alert volume and plays either a
 * bundled sound through fp or the stored URI through pp. From API 33 it plays nothing itself:
 * stopMusic clears alert preferences, broadcasts a stop action to this app and closes the page
 * three seconds later. The fields fp, pp, audioManager and savedVolume are shared:
 * applyAlertVolume must run before restoreVolume can put the old level back, and stopPlayer undoes
 * playback and volume on back press or destroy.
 */
package galtetia.SmartBatteryManagement;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.battery.util.LocaleHelper;
import app.battery.util.StringUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ProShowPowerOffActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Plays the bundled raw sound when "pfrt" is empty; its completion listener releases it and
     * sets it back to null.
     */
    protected MediaPlayer fp = null;
    /**
     * Plays the stored "pfrt" URI on the ring stream; releasePowerPlayer releases it and clears
     * the field.
     */
    protected MediaPlayer pp = null;

    /**
     * Stays null until applyAlertVolume first runs, and that null is how applyAlertVolume knows
     * savedVolume has not been captured yet.
     */
    private AudioManager audioManager = null;
    private int savedVolume = 0;

    private ImageView motionView;

    /**
     * Static, so the value last set by checkDoNotDisturbMode carries over to later instances in
     * the same process; playSound plays nothing while it is false.
     */
    private static boolean isMusicOpen = true;

    SharedPreferences sp;

    /**
     * Sets isMusicOpen from the quiet-hours settings, counted in minutes of the day. The window
     * may cross midnight: 23:00 to 08:00 gives start 1380 and end 480. Then 23:20 (1400) and 05:00
     * (300) are quiet, and 10:00 (600) is not. When start equals end neither branch matches, so
     * the sound stays on. Only the sound-on paths call applyAlertVolume, so quiet hours leave the
     * volume as it is.
     */
    private void checkDoNotDisturbMode() {
        if (sp.getBoolean("nSilentMode", false) == true) {
            Calendar cal = Calendar.getInstance();
            int curMinute = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);

            // Stored times must have the form hours:minutes; a value without a colon or with
            // non-digits throws here, and this method does not catch it.
            String startParts[] = sp.getString("nStartTime", "23:00").split(":");
            String endParts[] = sp.getString("nEndTime", "08:00").split(":");

            int start = (Integer.parseInt(startParts[0]) * 60) + Integer.parseInt(startParts[1]);
            int end = (Integer.parseInt(endParts[0]) * 60) + Integer.parseInt(endParts[1]);


            // && binds tighter than ||, so this reads (window crosses midnight and now is in
            // either half) or (same-day window and now is inside it). Same-day example: 09:00 to
            // 17:00 gives 540 and 1020, so 12:00 (720) is quiet and 18:00 (1080) is not; both ends
            // count as inside.
            if (start > end && ((start <= curMinute && curMinute <= 1440) || (curMinute <= end)) || start < end && start <= curMinute && curMinute <= end) {
                isMusicOpen = false;
            } else {
                isMusicOpen = true;
                applyAlertVolume();
            }
        } else {
            isMusicOpen = true;
            applyAlertVolume();
        }
    }

    private void playSound() {
        // An earlier bundled player is dropped first; the URI branch drops pp itself before
        // building a new one.
        releaseMediaPlayer();
        if (isMusicOpen == true) {
            startMotion();

            if (StringUtils.isNullOrEmpty(sp.getString("pfrt", ""))) {
                // MediaPlayer.create returns an already prepared player, or null when it cannot
                // build one, which is why both uses are null-checked.
                fp = MediaPlayer.create(this, R.raw.frog_hongnanpa);
                if (fp != null) {
                    fp.start();
                }

                if (fp != null) {
                    fp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            fp.release();
                            fp = null;
                            stopMotion();
                        }
                    });
                    fp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning false makes MediaPlayer call the completion listener, so
                            // an error also releases fp and switches to the stop animation.
                            return false;
                        }
                    });
                }
            } else {
                try {
                    releasePowerPlayer();
                    Uri u = Uri.parse(sp.getString("pfrt", ""));
                    pp = new MediaPlayer();
                    pp.setDataSource(this, u);
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audio != null) {
                        // With the ring stream at 0 the player is created but never prepared or
                        // started, so no sound plays, the completion listener never fires and
                        // stopMotion is not reached from here.
                        if (audio.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                            pp.setAudioStreamType(AudioManager.STREAM_RING);
                            pp.setLooping(false);
                            // prepare() is synchronous, so the URI is loaded on the calling thread
                            // before start().
                            pp.prepare();
                            pp.start();
                        }

                    }

                    pp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            releasePowerPlayer();
                            stopMotion();
                        }
                    });
                } catch (Exception e) {
                    // A URI that cannot be set as a data source lands here; pp then keeps the
                    // unprepared player until releasePowerPlayer runs.
                    e.printStackTrace();
                }
            }
        }
    }

    private void stopMusic() {
        // Below API 33 this does nothing, so onDestroy then relies on stopPlayer alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopMotion();
            resetPrefs();
            Intent stopIntent = new Intent("galtetia.SmartBatteryManagement.STOP_MUSIC");
            stopIntent.setPackage(getPackageName());
            sendBroadcast(stopIntent);

            final int DELAY = 3000;
            scheduleFinish(DELAY);
        }
    }

    private void requestDndAccess() {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            AudioManager audioManager = null;
            // Without notification-policy access this opens the system screen where it is granted;
            // with access it sets the ringer to silent. The local audioManager shadows the field,
            // so the field and savedVolume stay as they were.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mNM != null && !mNM.isNotificationPolicyAccessGranted()) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mNM != null && mNM.isNotificationPolicyAccessGranted()) {

                audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                if (audioManager != null) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ringtone title when "pfrt" is non-empty, otherwise content_txt_50; any failure
     * while looking up the title, including a null Ringtone, also falls back to content_txt_50.
     */
    private String getPFTitle() {
        try {
            SharedPreferences sp = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

            RingtoneManager manager = new RingtoneManager(this);
            Uri uri = null;

            try {
                uri = Uri.parse(sp.getString("pfrt", ""));
            } catch (Exception e) {

            }

            Ringtone tone = null;

            if (uri != null) {
                tone = RingtoneManager.getRingtone(this, uri);
            }

            if (!"".equals(sp.getString("pfrt", ""))) {
                return tone.getTitle(this);
            }

            return this.getResources().getString(R.string.content_txt_50);

        } catch (Exception e) {
            return this.getResources().getString(R.string.content_txt_50);
        }

    }

    /**
     * commit() writes synchronously, so these cleared keys are stored before stopMusic sends its
     * broadcast.
     */
    private void resetPrefs() {
        SharedPreferences sp = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("nIsAlarm", false);

        spe.putString("action", "");
        spe.putString("sType", "");
        spe.putInt("ratio", 0);
        spe.putBoolean("isFastCharging", false);
        spe.putString("Temperature", "");
        spe.putString("TemperatureMsg", "");

        spe.commit();
    }

    private void initialize() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        TextView txtContent = (TextView) findViewById(R.id.txtContentPo);

        txtContent.setText(getPFTitle());

        // Below API 33 this page plays the alert itself; from API 33 it only animates, and
        // onCreate calls stopMusic right after.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            checkDoNotDisturbMode();
            playSound();
        } else {
            startMotion();
        }
    }

    private void releaseMediaPlayer() {
        if (fp != null) {

            fp.release();

            fp = null;
        }
    }

    private void releasePowerPlayer() {
        if (pp != null) {
            pp.release();
            pp = null;
        }
    }

    private void stopPlayer() {
        try {
            restoreVolume();
            releasePowerPlayer();
            releaseMediaPlayer();

            // Handler() binds to the calling thread's looper, here the main thread; the second
            // release 1.5 s later catches a player assigned to fp or pp after the first release.
            Handler hd = new Handler();
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseMediaPlayer();
                    releasePowerPlayer();
                }
            }, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent reruns the whole setup: the title is reread and, below API 33, quiet hours
        // are checked again and the sound restarts.
        initialize();
    }

    private void scheduleFinish(final int delayMillis) {
        // Each call creates its own Timer thread; the task cancels it after finish() so the thread
        // ends.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
                timer.cancel();
            }
        }, delayMillis);
    }

    /**
     * Puts back the volume saved by applyAlertVolume, using the same "pfrt" test to pick the stream.
     * Does nothing unless applyAlertVolume ran, because audioManager stays null until then.
     */
    private void restoreVolume() {
        try {
            if(audioManager != null) {
                if (StringUtils.isNullOrEmpty(sp.getString("pfrt", ""))) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                }
            }
        } catch (Exception e) {
            requestDndAccess();
        }
    }

    private void startMotion() {
        try {
            // A background that is not an AnimationDrawable makes the cast throw, and that
            // exception is reported to Crashlytics.
            motionView.setBackgroundResource(R.drawable.music_motion_list);
            AnimationDrawable frameAnimation = (AnimationDrawable) motionView.getBackground();
            frameAnimation.start();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void stopMotion() {
        try {
            motionView.setBackgroundResource(R.drawable.music_motion_stop_list);
            AnimationDrawable frameAnimation = (AnimationDrawable) motionView.getBackground();
            frameAnimation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the current volume of the stream about to play into savedVolume. Then it sets that
     * stream to the stored "nVolume" level, default 9. restoreVolume relies on this saved value,
     * so a later intent, which finds the stream already raised, keeps it.
     */
    private void applyAlertVolume() {
        try {

            // Example: music volume 4, "nVolume" 9. The first call finds audioManager null, saves
            // 4 and sets 9. A later call finds audioManager set, keeps savedVolume at 4 and sets 9
            // again, so restoreVolume still returns the stream to 4.
            boolean saveLevel = audioManager == null;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int alertVolume = sp.getInt("nVolume", 9);

            if (StringUtils.isNullOrEmpty(sp.getString("pfrt", ""))) {
                if (saveLevel)
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alertVolume,
                        AudioManager.FLAG_PLAY_SOUND);
            } else {
                if (saveLevel)
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, alertVolume,
                        AudioManager.FLAG_PLAY_SOUND);
            }

        } catch (Exception e) {
            // If setting the volume throws, requestDndAccess either opens the policy-access screen
            // or silences the ringer.
            requestDndAccess();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // From API 33 the base context is wrapped by LocaleHelper before attaching; earlier
        // versions attach it unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            super.attachBaseContext(LocaleHelper.wrapContext(base));
            LocaleHelper.applyLocale(base);
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onBackPressed() {
        stopPlayer();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_power_off);
        motionView = (ImageView) findViewById(R.id.img_motion_po);

        sp = this.getSharedPreferences(
                "SBMSPP", Context.MODE_PRIVATE);

        // Mask equals the flags, so all three are set: the screen turns on and the page shows over
        // the keyguard.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Button btnClosePo = (Button) findViewById(R.id.btnClosePo);
        btnClosePo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnClosePo:
                        // Close only finishes; onDestroy then stops the player and restores the
                        // volume.
                        finish();
                        break;
                }
            }
        });

        initialize();
        // On API 33 and up this immediately replaces the motion that initialize started with the
        // stop frames.
        stopMusic();
    }

    @Override
    protected void onDestroy() {
        stopMusic();


        stopPlayer();
        super.onDestroy();
    }
}
