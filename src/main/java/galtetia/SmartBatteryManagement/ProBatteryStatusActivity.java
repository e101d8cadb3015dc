/*
 * Shows a full-screen battery alert for the intent it is started or re-delivered with: charge
 * complete, trickle full, battery protect, or a low-battery "tts" notice. handleIntent reads the
 * "action" and "ratio" extras, draws the level bars and clock, then uses the "SBMSPP" preferences
 * to choose among alarm sound, vibration, gyroscope pickup detection and a receiver for charger
 * removal. Below Android 13 sound and vibration run here; on 13 and above the screen mostly
 * displays, and broadcastStopMusic sends a package-scoped STOP_MUSIC broadcast instead. The static
 * alarmPlayer and ringtonePlayer are shared by listeners, the receiver, delayed runnables and
 * onDestroy, and every stop helper nulls them after release. applyAlertVolume and restoreVolume
 * form a pair, with a non-null audioManager marking that a level is saved and not yet restored.
 */
package galtetia.SmartBatteryManagement;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.battery.util.BaseActivity;
import app.battery.util.NotificationHelper;
import app.battery.util.StorageFiles;
import app.battery.util.StringUtils;
import app.battery.util.TtsSpeaker;

import app.charge.BatteryTables;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 배터리 완료 알림 화면 PRO
 *
 * 배터리 충전 완료/트리클 완료/배터리 보호 알림을 표시하며
 * 알람 재생, 진동, 손들기 감지, TTS 안내 기능을 제공합니다.
 */
public class ProBatteryStatusActivity extends BaseActivity {

    // ==================== 미디어 플레이어 ====================

    // 알람/링톤 재생용 MediaPlayer
    static MediaPlayer alarmPlayer;
    /**
     * Both players are static, so they are shared by every instance of this activity and outlive
     * it; stopAlarmPlayer and stopRingtonePlayer are the usual way to release them, and each
     * leaves the field null so repeated stops do nothing.
     */
    static MediaPlayer ringtonePlayer;
    /**
     * Used only to read a title for musicText; it is looked up again from the URI each time a
     * ringtone path runs.
     */
    private Ringtone currentRingtone;
    private RingtoneManager ringtoneManager;

    // ==================== 광고 ====================

    private AdView bannerAdView;
    /**
     * Created as null and set in initAds; bannerAdView stays null until loadBannerAd runs after
     * layout, which is why onResume, onPause and onDestroy check it.
     */
    private FrameLayout adContainer;

    // ==================== 설정값 ====================

    SharedPreferences prefs;

    // ==================== UI 요소 ====================

    // 배터리 바 UI
    Button batteryBar1;
    /**
     * clearBars removes backgrounds from bar6 downwards and clearLowBars from bar5 downwards;
     * neither method ever restores a background, so once a bar is cleared it stays cleared for the
     * life of this view.
     */
    Button batteryBar2;
    Button batteryBar3;
    Button batteryBar4;
    Button batteryBar5;
    Button batteryBar6;
    TextView ratioText;
    TextView musicText;
    TextView playStateText;
    TextView timeText;
    TextView guideText;

    // 진동 서비스
    Vibrator vibrator;

    // 손들기 감지 센서
    private SensorManager sensorManager = null;
    /**
     * Holds the one listener that unregisterSensor can remove; startPickupDetection replaces it
     * with a fresh GyroMotionListener whose angles start at zero.
     */
    private SensorEventListener motionListener;
    /**
     * Its background switches between the music_motion_list frames while sound is shown as playing
     * and the music_motion_stop_list frames once stopAnimation runs.
     */
    private ImageView motionImage;

    // 레이아웃
    RelativeLayout mainLayout;
    RelativeLayout batteryLayout;
    ImageView batteryImage;
    ImageView decorImage;

    // 상태 변수
    boolean receiverRegistered = false;
    Uri alarmUri = null;
    /**
     * Set from the intent's "ratio" extra, default 0, and read again by the charger-removal
     * receiver to redraw the bars after unplugging.
     */
    int batteryLevel = 0;
    /**
     * Static, so it keeps its last value across instances; applySilentMode sets it below Android
     * 13, and it gates vibration and whether playAlarmSound makes any sound.
     */
    private static boolean isSilenced;

    // 무음/볼륨 제어
    private AudioManager audioManager = null;
    /**
     * The level saved by applyAlertVolume before changing the stream; restoreVolume writes it back.
     */
    private int savedVolume = 0;

    /**
     * 손들기 감지 리스너 (자이로 센서 사용)
     */
    private class GyroMotionListener implements SensorEventListener {
        /**
         * Multiplies radians into degrees; for example 0.06 rad times 57.2958 gives about 3.44
         * degrees.
         */
        private double radiansToDegrees = 180 / Math.PI;
        /**
         * Seconds between this event and the previous one, recomputed on every event before the
         * angles are advanced.
         */
        private double deltaTime = 0.0;
        /**
         * Event timestamps are in nanoseconds; the value is kept as a double so the subtraction
         * below yields a nanosecond gap.
         */
        private double lastTimestamp = 0.0;
        /**
         * Running rotation about each axis in radians, summed over the listener's lifetime; only
         * the X angle is compared with the pickup threshold.
         */
        private double angleX = 0.0;
        private double angleY = 0.0;
        private double angleZ = 0.0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // 회전 각속도 값 (라디안/초)
            double omegaX = event.values[0];
            // Gyroscope readings in values[0..2] are angular speeds around the device's X, Y and Z
            // axes in radians per second.
            double omegaY = event.values[1];
            double omegaZ = event.values[2];
            // Converts nanoseconds to seconds; it is computed in float and widened, so it is very
            // close to but not exactly 1e-9.
            double nanosToSeconds = 1.0f / 1000000000.0f;

            // For example, two events 200,000,000 ns apart give a deltaTime of 0.2 seconds.
            deltaTime = (event.timestamp - lastTimestamp) * nanosToSeconds;
            // Stored after deltaTime is computed so the next event measures its gap from this one.
            lastTimestamp = event.timestamp;
            // This value is used only as the guard below: integration is skipped when it is
            // exactly zero.
            double timeInSeconds = deltaTime - (event.timestamp * nanosToSeconds);

            // Stays 0 if the formatting or parsing below fails, so a failed parse never counts as
            // a pickup.
            double rawAngleX = 0;

            // 자이로 적분으로 회전 각도 계산
            if (timeInSeconds != 0) {
                // Simple integration, angle += speed * time; a speed of 0.5 rad/s over 0.2 s adds
                // 0.1 rad.
                angleX += omegaX * deltaTime;
                angleY += omegaY * deltaTime;
                angleZ += omegaZ * deltaTime;

                try {
                    // Rounds the X angle in degrees to one decimal; Locale.US fixes the decimal
                    // point as '.', which parseDouble needs. For example 0.1 rad gives 5.729...,
                    // formatted "5.7", parsed 5.7.
                    rawAngleX = Double.parseDouble(String.format(Locale.US, "%.1f", (angleX * radiansToDegrees)));
                } catch (NumberFormatException e) {
                    // Parsing failure only prints; rawAngleX then stays 0 for this event.
                    e.printStackTrace();
                }

                // 3도 초과 회전 시 손들기로 판단
                if (rawAngleX > 3.0) {
                    // Removed first so later sensor events cannot run this stop sequence a second
                    // time.
                    unregisterSensor();
                    // On Android 13 and above this resets the stored alert preferences and
                    // broadcasts STOP_MUSIC; below 13 it does nothing.
                    broadcastStopMusic();

                    // On Android 13 and above the broadcast is the whole reaction; the players,
                    // animation, vibration and finish timer are left alone here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        return;
                    }
                    // Stops and releases the shared alarm player, then restores the volume saved
                    // by applyAlertVolume.
                    if (alarmPlayer != null) {
                        alarmPlayer.stop();
                        alarmPlayer.release();
                        alarmPlayer = null;
                        // The first restoreVolume call nulls audioManager, so the second call
                        // after the ringtone branch does nothing unless a new level was saved in
                        // between.
                        restoreVolume();
                    }
                    if (ringtonePlayer != null) {
                        // An unprepared ringtone player, left so when the ring volume was 0,
                        // reports not playing and is only released.
                        if (ringtonePlayer.isPlaying())
                            ringtonePlayer.stop();
                        ringtonePlayer.release();
                        ringtonePlayer = null;
                        restoreVolume();
                    }
                    // Switches to the stop frames, closes the screen three seconds later, and
                    // cancels any repeating vibration pattern.
                    stopAnimation();
                    scheduleFinish(3000);
                    stopVibration();
                }
            }
        }

        /**
         * Accuracy changes are ignored; only rotation values matter here.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    // ==================== 배터리 바 UI 관련 ====================

    /**
     * @param ts 배터리 충전 레벨
     * 배터리 잔량 레벨에 따라 배터리바(bar2~bar6) 일부를 숨겨 표시.
     */
    private void clearBars (int ts){
        // The fade-in is restarted on each call; any failure to load the animation is ignored and
        // the bars are still updated.
        try {
            mainLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }catch(Exception ex){

        }
        // At exactly 100 no bar is hidden; any other level takes the first range it meets from the
        // top.
        if(ts!=100){
            // Worked ranges: 85 hides bars 5 and 6, leaving four; 65 and 45 hide bars 4 to 6,
            // leaving three; 25 hides 3 to 6; 10 hides 2 to 6, leaving only bar1.
            if(ts>=80)
            {
                // 배터리 80% 이상: bar1~4만 표시
                batteryBar6.setBackground(null);
                // Levels above 100 also land here, since only exactly 100 skips the checks.
                batteryBar5.setBackground(null);
            }
            else if(ts>=60)
            {
                // 배터리 60~79%: bar1~3만 표시
                batteryBar6.setBackground(null);
                batteryBar5.setBackground(null);
                batteryBar4.setBackground(null);
            }
            else if(ts>=40)
            {
                // 배터리 40~59%: bar1~3만 표시
                batteryBar6.setBackground(null);
                batteryBar5.setBackground(null);
                batteryBar4.setBackground(null);
            }
            else if(ts>=20)
            {
                // 배터리 20~39%: bar1~2만 표시
                batteryBar6.setBackground(null);
                // Levels 20 to 39, for example 25, keep only bars 1 and 2.
                batteryBar5.setBackground(null);
                batteryBar4.setBackground(null);
                batteryBar3.setBackground(null);
            }
            else if(ts<20)
            {
                // 배터리 20% 미만: bar1만 표시
                batteryBar6.setBackground(null);
                // Negative levels also reach this branch and leave only bar1.
                batteryBar5.setBackground(null);
                batteryBar4.setBackground(null);
                batteryBar3.setBackground(null);
                batteryBar2.setBackground(null);

            }
        }
    }

    /**
     * @param ts 배터리 충전 레벨
     * 충전기 분리 시 배터리 잔량 레벨에 따라 배터리바(bar1~bar5) 일부를 숨김.
     */
    private void clearLowBars(int ts){
        // Called by the receiver when the charger is unplugged; fade-in failures are ignored as in
        // clearBars.
        try {
            mainLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }catch(Exception ex){

        }
        // Hides one bar fewer from the top than clearBars for the same level, starting at bar5;
        // bar6 is never touched here, so it keeps whatever clearBars left it with.
        if(ts!=100){
            // Worked ranges: 85 hides bar5; 65 hides 4 and 5; 45 hides 3 to 5; 25 hides 2 to 5; 10
            // hides bars 1 to 5.
            if(ts>=80)
            {
                batteryBar5.setBackground(null);

            }
            else if(ts>=60)
            {
                batteryBar5.setBackground(null);
                batteryBar4.setBackground(null);

            }
            else if(ts>=40)
            {
                batteryBar5.setBackground(null);
                batteryBar4.setBackground(null);
                batteryBar3.setBackground(null);

            }
            else if(ts>=20)
            {
                batteryBar5.setBackground(null);
                batteryBar4.setBackground(null);
                batteryBar3.setBackground(null);
                batteryBar2.setBackground(null);

            }
            else if(ts<20)
            {
                // Below 20 this clears every bar this method handles, bar1 included.
                batteryBar5.setBackground(null);
                batteryBar4.setBackground(null);
                batteryBar3.setBackground(null);
                batteryBar2.setBackground(null);
                batteryBar1.setBackground(null);

            }
        }
    }

    // ==================== 라이프사이클 ====================

    @Override
    public void onResume() {
        // Resumes the banner only once loadBannerAd has created it.
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity's own pause.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 2019 runs requestDndAccess again: it reopens the settings
        // screen if policy access is still missing, or silences the ringer if access is now
        // granted.
        if (requestCode == 2019) {
            requestDndAccess();
        }
    }

    @Override
    public void onBackPressed() {
        // Back releases both players, clears "isc" and finishes rather than only leaving the
        // screen.
        stopAndFinish();
    }

    /**
     * Its View parameter fits the signature Android uses for onClick handlers declared in a
     * layout.
     */
    public void onCloseBtnClicked(View v) {
        stopAndFinish();
    }

    // ==================== 시스템 설정 ====================

    /**
     * 무음 모드 적용
     */
    private void applySilentMode() {
        // Runs only below Android 13; it decides isSilenced and, when not silenced, raises the
        // alert volume.
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        if (prefs.getBoolean("nSilentMode", false)) {
            Calendar cal = Calendar.getInstance();
            int startTimeInt, endTimeInt;
            // Minutes since midnight, for example 23:30 gives 23*60+30 = 1410.
            int currentTimeInt = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
            // Times are stored as "HH:MM"; a stored value without a colon or with non-numbers
            // throws, and handleIntent's RuntimeException handler then closes this screen and
            // opens ProMainActivity.
            String[] startTime = prefs.getString("nStartTime", "23:00").split(":");
            String[] endTime = prefs.getString("nEndTime", "08:00").split(":");
            // The defaults 23:00 and 08:00 become 1380 and 480 minutes.
            startTimeInt = (Integer.parseInt(startTime[0]) * 60) + Integer.parseInt(startTime[1]);
            endTimeInt = (Integer.parseInt(endTime[0]) * 60) + Integer.parseInt(endTime[1]);

            // A start later than the end wraps past midnight: with 1380 to 480, both 1410 (23:30)
            // and 420 (07:00) are silenced, while 720 (12:00) is not. A start earlier than the end
            // is a same-day window, inclusive at both ends. Equal start and end match neither
            // case.
            if ((startTimeInt > endTimeInt) && ((startTimeInt <= currentTimeInt && currentTimeInt <= 24 * 60) || currentTimeInt <= endTimeInt)
                    || ((startTimeInt < endTimeInt) && (startTimeInt <= currentTimeInt && currentTimeInt <= endTimeInt))) {
                isSilenced = true;
            } else {
                isSilenced = false;
            }
        } else {
            isSilenced = false;
        }

        // 방해금지모드 → 무음으로 강제 설정 (ZEN_MODE 0 초과일 때)
        if (getZenMode() > 0) {
            // Any active Do Not Disturb mode forces silence, whatever the time window decided.
            isSilenced = true;
        }

        // 무음이 아닐 때만 알림 볼륨 적용
        if (!isSilenced) {
            // A silenced alert leaves the stream volume untouched, and audioManager stays null so
            // restoreVolume has nothing to restore.
            applyAlertVolume();
        }

    }

    /**
     * 현재 볼륨을 저장하고 설정된 알림 볼륨으로 변경
     */
    private void applyAlertVolume() {

        // Saves the current level in savedVolume, then sets the stream to the stored nVolume
        // (default 9). The stream chosen by isRingTone here must be the one restoreVolume chooses,
        // since both read the same preference. A second alert before restoreVolume keeps the level
        // saved first.
        try {
            // True only when no level is currently saved, meaning this is the first alert since
            // the last restoreVolume, which nulls audioManager.
            boolean saveLevel = audioManager == null;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            String isRing = "";
            SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
            // nVolume is used as the stream's volume index as stored.
            int alertVolume = prefs.getInt("nVolume", 9);
            if (prefs.getBoolean("isRingTone", false)) {
                isRing = "Y";
            }
            // An empty marker selects the music stream, "Y" the ring stream.
            if (isRing.equals("")) {
                if (saveLevel)
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alertVolume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                if (saveLevel)
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, alertVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Exception ex) {
           // Any failure, such as the SecurityException Android raises when a volume change would
           // touch Do Not Disturb without policy access, leads to requestDndAccess.
           requestDndAccess();
        }
    }

    /**
     * 방해금지 모드 상태 조회
     */
    private int getZenMode() {
        // 0 means Do Not Disturb is off, and it stays the result when the setting cannot be read.
        int zenMode = 0;
        try {
            // Reads the platform's global "zen_mode" setting; any value above 0 is one of the Do
            // Not Disturb modes.
            zenMode = Settings.Global.getInt(getContentResolver(), "zen_mode");
        } catch (Settings.SettingNotFoundException e) {
            // 설정 값이 없으면 0 유지
        }
        return zenMode;
    }

    // ==================== 액션 처리 ====================

    /**
     * 브로드캐스트 수신기 - 충전기 분리 감지
     */
    private BroadcastReceiver powerDisconnectReceiver = new BroadcastReceiver() {

        // Registered at the end of handleIntent's completion branch, so it runs on the main thread
        // only while a charge alert is showing.
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null intent or action is ignored.
            if (intent != null) {

                String action = intent.getAction();

                if (action != null) {
                    if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                        // Uses the level from the last handled intent, hiding one more bar than
                        // clearBars did for that level.
                        clearLowBars(batteryLevel);
                        // On Android 13 and above the stop broadcast is sent and the method
                        // returns, leaving the local players alone.
                        broadcastStopMusic();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            return;
                        }

                        // 음악 종료 및 진동/애니메이션 중지
                        if (alarmPlayer != null) {
                            // Stops and releases the shared players at once, then puts back the
                            // saved volume.
                            alarmPlayer.stop();
                            alarmPlayer.release();
                            alarmPlayer = null;
                        }
                        if (ringtonePlayer != null) {
                            if (ringtonePlayer.isPlaying())
                                ringtonePlayer.stop();
                            ringtonePlayer.release();
                            ringtonePlayer = null;
                        }

                        // Does nothing when no level was saved, because restoreVolume checks
                        // audioManager.
                        restoreVolume();

                        //1.5초간 딜레이
                        Handler handler = new Handler();
                        // A second pass 1.5 seconds later releases any player started in the
                        // meantime, for example by a completion listener restarting the sound; the
                        // Handler is bound to the main looper this receiver runs on.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                //1.5초 후에 알람 중지
                                if (alarmPlayer != null) {
                                    alarmPlayer.stop();
                                    alarmPlayer.release();
                                    alarmPlayer = null;
                                }
                                if (ringtonePlayer != null) {
                                    if (ringtonePlayer.isPlaying())
                                        ringtonePlayer.stop();
                                    ringtonePlayer.release();
                                    ringtonePlayer = null;
                                }
                                // Writes the volume back again only if applyAlertVolume saved a
                                // new level during the delay.
                                restoreVolume();
                            }
                        }, 1500);

                        // Cancels vibration and switches the motion image to its stop frames right
                        // away, without waiting for the delayed pass.
                        stopVibration();
                        stopAnimation();
                    }
                }
            }
        }
    };

    /**
     * @param newIntent 전달된 action에 따라 충전 완료, 트리클, 배터리 보호, 저전력(TTS) 알림을 처리
     * <pre>
     *     보호모드 action => "Battery_Protect"
     *     TRICKLE 타입 action => "TRICKLE_FULL"
     *     완충 타입 action => "fulled"
     *     저전력 안내 action => "tts"
     * </pre>
     */
    private void handleIntent(Intent newIntent) {
        // Hidden on every intent; only the Battery_Protect action shows it again.
        guideText.setVisibility(View.GONE);
        //배터리레벨,시간 정리.
        prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        // The clock is read once per intent; the text is set before the intent is validated, so it
        // appears even when the screen then finishes.
        Calendar calendar = Calendar.getInstance();
        int nHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nMinute = calendar.get(Calendar.MINUTE);
        try {
            // Pads single digits by hand: 7:05 becomes "07:05", 7:30 "07:30", 14:03 "14:03", 14:30
            // "14:30".
            if (nHour < 10 && nMinute < 10) {
                timeText.setText("0" + String.valueOf(nHour) + ":0" + String.valueOf(nMinute));
            } else if (nHour < 10) {
                timeText.setText("0" + String.valueOf(nHour) + ":" + String.valueOf(nMinute));
            } else if (nMinute < 10) {
                timeText.setText(String.valueOf(nHour) + ":0" + String.valueOf(nMinute));
            } else {
                timeText.setText(String.valueOf(nHour) + ":" + String.valueOf(nMinute));
            }
        }catch(Exception ex){
            // If the text cannot be set, the clock is hidden but the alert goes on.
            timeText.setVisibility(View.INVISIBLE);
        }
            // RuntimeExceptions below close this screen and open ProMainActivity; checked
            // exceptions are swallowed and the screen stays as it is.
            try {
                // 1. 인텐트 유효성 검증
                if (newIntent == null) {
                    // A null intent closes the screen without touching players or preferences.
                    finish();
                    return;
                }

                // 2. Android 버전 분기 (Android 10 이상 알림 취소)
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // Runs on API 29 and above only: cancels the notification whose id came in the
                    // intent (default 0), then every notification of this app.
                    NotificationManager notificationMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationMgr.cancel(newIntent.getIntExtra("NOTIFICATION_ID", 0));
                    notificationMgr.cancelAll();
                }

                // 3. 충전 상태 및 레벨 읽기
                String action = newIntent.getStringExtra("action");
                // A missing "ratio" gives 0, which clearBars treats as below 20 and draws one bar.
                batteryLevel = newIntent.getIntExtra("ratio", 0);
                ratioText.setText(String.valueOf(batteryLevel) + "%");
                // The guide string is formatted with the level, for example "80%", even though it
                // is shown only for Battery_Protect.
                guideText.setText(String.format(getResources().getString(R.string.cont_txt_20), String.valueOf(batteryLevel) + "%"));
                clearBars(batteryLevel);

                // 4. 충전 완료/트리클/보호 상태 처리
                if (action == null || (!action.equals("fulled") && !action.equals("TRICKLE_FULL") && !action.equals("Battery_Protect"))) {
                    if (action == null || !action.equals("tts")) {
                        finish();
                        return;
                    } else if (action.equals("tts")) {
                        // On Android 13 and above only this text is shown; speech, sound and
                        // per-level records are skipped.
                        playStateText.setText(getResources().getString(R.string.content_txt_25));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            return;
                        }

                        // 안드로이드 13 미만: TTS 음성 안내 및 경고음 재생
                        int lowbMode = prefs.getInt("lowbMode", 0);
                        // Shows the low-battery message view and hides the normal status and guide
                        // texts.
                        TextView tv = (TextView) findViewById(R.id.ttsTextView);
                        tv.setVisibility(View.VISIBLE);
                        playStateText.setVisibility(View.INVISIBLE);
                        guideText.setVisibility(View.INVISIBLE);
                        // sType is compared with equals below, so a missing "sType" extra throws
                        // inside the try; in speech mode that failure opens the TTS install
                        // screen.
                        String sType = newIntent.getStringExtra("sType");
                        // A positive "lowsel" means one user-chosen level replaces the fixed level
                        // steps below.
                        int nLowSel = prefs.getInt("lowsel", 0);

                        // lowbMode 0 speaks and shows text; any other value shows text and plays a
                        // sound.
                        if (lowbMode == 0) {
                            TtsSpeaker tts = new TtsSpeaker(ProBatteryStatusActivity.this);
                            try {
                                // 사용자 지정 잔량 → TTS 안내
                                if (nLowSel > 0) {
                                    // The alert fires only when the level equals nClvl (default
                                    // 5), and that level is then stored under "tc".
                                    int nClvl = prefs.getInt("nClvl", 5);
                                    if (nClvl == batteryLevel) {
                                        putIntPreference("tc", batteryLevel);
                                        tts.speak(getResources().getString(R.string.content_txt_25));
                                        tv.setText(getResources().getString(R.string.content_txt_25));
                                    }
                                } else {
                                    // 잔량별 TTS 안내
                                    if (sType.equals("VERY_VERY_LOW")) {
                                        // Each sType marks two exact levels in its own key, for
                                        // example 2 stores "t2" and 5 stores "t5"; other levels
                                        // under the same sType are spoken without being stored.
                                        if (batteryLevel == 2) {
                                            putIntPreference("t2", batteryLevel);
                                        } else if (batteryLevel == 5) {
                                            putIntPreference("t5", batteryLevel);
                                        }
                                        // The two lowest sTypes use content_txt_26, the higher
                                        // ones content_txt_25.
                                        tts.speak(getResources().getString(R.string.content_txt_26));
                                        tv.setText(getResources().getString(R.string.content_txt_26));
                                    } else if (sType.equals("VERY_LOW")) {
                                        if (batteryLevel == 7) {
                                            putIntPreference("t7", batteryLevel);
                                        } else if (batteryLevel == 10) {
                                            putIntPreference("t10", batteryLevel);
                                        }
                                        tts.speak(getResources().getString(R.string.content_txt_26));
                                        tv.setText(getResources().getString(R.string.content_txt_26));
                                    } else if (sType.equals("LOW")) {
                                        if (batteryLevel == 15) {
                                            putIntPreference("t15", batteryLevel);
                                        } else if (batteryLevel == 20) {
                                            putIntPreference("t20", batteryLevel);
                                        }
                                        tts.speak(getResources().getString(R.string.content_txt_25));
                                        tv.setText(getResources().getString(R.string.content_txt_25));
                                    } else {
                                        // An sType outside the four names speaks and shows
                                        // nothing.
                                        if (sType.equals("FIRST_LOW")) {
                                            if (batteryLevel == 25) {
                                                putIntPreference("t25", batteryLevel);
                                            } else if (batteryLevel == 30) {
                                                putIntPreference("t30", batteryLevel);
                                            }
                                            tts.speak(getResources().getString(R.string.content_txt_25));
                                            tv.setText(getResources().getString(R.string.content_txt_25));
                                        }

                                    }

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Any failure while speaking opens the TTS install screen through
                                // TtsSpeaker.
                                TtsSpeaker.openTtsInstall(getApplicationContext());
                            }
                        } else  //텍스트 표시 부분
                        {
                            // Text mode stores the same per-level keys as speech mode, then plays
                            // a sound.
                            try {
                                if (nLowSel > 0) {
                                    int nClvl = prefs.getInt("nClvl", 5);
                                    if (nClvl == batteryLevel) {
                                        putIntPreference("tc", batteryLevel);
                                        tv.setText(getResources().getString(R.string.content_txt_25));
                                    }
                                } else {
                                    if (sType.equals("VERY_VERY_LOW")) {
                                        if (batteryLevel == 2) {
                                            putIntPreference("t2", batteryLevel);
                                        } else if (batteryLevel == 5) {
                                            putIntPreference("t5", batteryLevel);
                                        }
                                        tv.setText(getResources().getString(R.string.content_txt_26));
                                    } else if (sType.equals("VERY_LOW")) {
                                        if (batteryLevel == 7) {
                                            putIntPreference("t7", batteryLevel);
                                        } else if (batteryLevel == 10) {
                                            putIntPreference("t10", batteryLevel);
                                        }
                                        tv.setText(getResources().getString(R.string.content_txt_26));
                                    } else if (sType.equals("LOW")) {
                                        if (batteryLevel == 15) {
                                            putIntPreference("t15", batteryLevel);
                                        } else if (batteryLevel == 20) {
                                            putIntPreference("t20", batteryLevel);
                                        }
                                        tv.setText(getResources().getString(R.string.content_txt_25));
                                    } else {
                                        if (sType.equals("FIRST_LOW")) {
                                            if (batteryLevel == 25) {
                                                putIntPreference("t25", batteryLevel);
                                            } else if (batteryLevel == 30) {
                                                putIntPreference("t30", batteryLevel);
                                            }
                                            tv.setText(getResources().getString(R.string.content_txt_25));
                                        }

                                    }

                                }

                                // 재생 애니메이션 시작
                                motionImage.setBackgroundResource(R.drawable.music_motion_list);
                                // The playing frames start before any sound, so they also show
                                // when no sound is set.
                                AnimationDrawable frameAnimation = (AnimationDrawable) motionImage.getBackground();
                                frameAnimation.start();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    return;
                                }

                                // 기본 알림음 재생 (커스텀 알람음 없을 때)
                                if (StringUtils.isNullOrEmpty(prefs.getString("lbru", ""))) {
                                    // A sound still held by the shared alarm player is released
                                    // before the bundled one is created.
                                    if (alarmPlayer != null) {
                                        alarmPlayer.stop();
                                        alarmPlayer.release();
                                        alarmPlayer = null;
                                    }

                                    // MediaPlayer.create returns null when the sound cannot be
                                    // prepared, so both uses below are guarded.
                                    alarmPlayer = MediaPlayer.create(ProBatteryStatusActivity.this, R.raw.frog_hongnanpa);
                                    if (alarmPlayer != null) {
                                        alarmPlayer.start();
                                    }
                                    if (alarmPlayer != null) {
                                        // Plays once: on completion the player is released, the
                                        // stop frames run and "isc" is cleared, but the screen
                                        // stays open.
                                        alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            public void onCompletion(MediaPlayer mp) {
                                                alarmPlayer.stop();
                                                alarmPlayer.release();
                                                alarmPlayer = null;
                                                stopAnimation();
                                                stopPlaybackAndClear();

                                            }
                                        });
                                        alarmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                // Returning false makes MediaPlayer call the
                                                // completion listener after an error, so errors end
                                                // in the same cleanup.
                                                return false;
                                            }
                                        });
                                    }
                                } else {
                                    // 설정된 커스텀 알람음 재생
                                    if (ringtonePlayer != null) {
                                        // A player from a previous alert is released before the
                                        // new one is made.
                                        if (ringtonePlayer.isPlaying())
                                            ringtonePlayer.stop();
                                        ringtonePlayer.release();
                                        ringtonePlayer = null;
                                    }

                                    // "lbru" is known to be non-empty here, so the parsed URI
                                    // points at the stored custom sound.
                                    Uri ringtoneUri = Uri.parse(prefs.getString("lbru", ""));
                                    ringtoneManager = new RingtoneManager(ProBatteryStatusActivity.this);

                                    this.currentRingtone = RingtoneManager.getRingtone(ProBatteryStatusActivity.this, ringtoneUri);
                                    ringtonePlayer = new MediaPlayer();
                                    ringtonePlayer.setDataSource(ProBatteryStatusActivity.this, ringtoneUri);

                                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    // At ring volume 0 the player is never prepared or started,
                                    // yet the title and completion listener are still set.
                                    if (audio != null && audio.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                        ringtonePlayer.setLooping(false);
                                        ringtonePlayer.prepare();
                                        ringtonePlayer.start();

                                    }

                                    // The title comes from the Ringtone object, while playback
                                    // uses the separate MediaPlayer.
                                    String title = currentRingtone.getTitle(ProBatteryStatusActivity.this);
                                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.musicLayout);
                                    linearLayout.setVisibility(View.VISIBLE);
                                    musicText.setText(title);

                                    // On completion the sensor is removed, the player released,
                                    // the stop frames run and "isc" is cleared.
                                    ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer mp) {
                                            unregisterSensor();
                                            stopRingtonePlayer();
                                            stopAnimation();
                                            stopPlaybackAndClear();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // Failures such as an unreadable URI only print; the text stays
                                // and no sound plays.
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    // 완충 알림 처리
                    if (action.equals("Battery_Protect")) {
                        // Only Battery_Protect shows the formatted guide text.
                        guideText.setVisibility(View.VISIBLE);
                    }

                    // 무음 시간대/방해금지 확인
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        // isSilenced is recalculated only below Android 13; on 13 and above it
                        // keeps its last static value.
                        applySilentMode();
                    }

                    // 안드로이드 13 미만: 완충 상단 알림 표시
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        // The completion notification is posted only when the option is on and the
                        // screen is not already finishing.
                        if (prefs.getBoolean("nNotificationMode", false)) {
                            if (!isFinishing()) {
                                NotificationHelper.showCompleteNotification(getApplicationContext());
                            }
                        }
                    }


                    // nAlertMode 0 means sound only, 1 vibration only, and any other value both.
                    int nAlertMode = prefs.getInt("nAlertMode", 0);
                    // Pickup detection is started only in the modes that include sound, before the
                    // sound itself starts.
                    boolean nPickupMode = prefs.getBoolean("nPickupMode", false);

                    // 알람, 진동 모드 처리
                    if (nAlertMode == 0) //알람 울리기
                    {
                        // Pickup detection starts before the sound so that lifting the phone can
                        // stop it from its first moment.
                        if (nPickupMode)    //손들기 체크-> 알람재생
                        {
                            startPickupDetection();
                        }
                        // Below Android 13 the sound plays here; on 13 and above only the title
                        // and playing frames are shown.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            // 알림음 찾기
                            playAlarmSound();
                        }
                        else{
                            showAlarmPlayback();
                        }
                    } else if (nAlertMode == 1) {
                        // Vibration needs both no silence and Android below 13.
                        if (!isSilenced && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                            int vibrateMode = prefs.getInt("nVibrateVal", 0);
                            // A repeat index of 0 loops a pattern until cancel; case 3 vibrates
                            // once for a fixed time; any other value does not vibrate.
                            switch (vibrateMode) {
                                case 0:
                                    vibrator.vibrate(BatteryTables.MODE0_PATTERN, 0);
                                    break;
                                case 1:
                                    vibrator.vibrate(BatteryTables.MODE1_PATTERN, 0);
                                    break;
                                case 2:
                                    vibrator.vibrate(BatteryTables.mode2Pattern(), 0);
                                    break;
                                case 3:
                                    vibrator.vibrate(BatteryTables.MODE3_DURATION);
                                    break;
                                case 4:
                                    vibrator.vibrate(BatteryTables.mode4Pattern(), 0);
                                    break;
                            }
                        }
                    } else {
                        if (nPickupMode) //손들기 체크- 알람, 진동재생
                        {
                            startPickupDetection();
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            playAlarmSound();// 알림음 찾기
                        }
                        else{
                            showAlarmPlayback();
                        }
                        // In combined mode vibration follows the sound and uses the same
                        // nVibrateVal choices as vibration-only mode.
                        if (!isSilenced && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                            int vibrateMode = prefs.getInt("nVibrateVal", 0);
                            switch (vibrateMode) {
                                case 0:
                                    vibrator.vibrate(BatteryTables.MODE0_PATTERN, 0);
                                    break;
                                case 1:
                                    vibrator.vibrate(BatteryTables.MODE1_PATTERN, 0);
                                    break;
                                case 2:
                                    vibrator.vibrate(BatteryTables.mode2Pattern(), 0);
                                    break;
                                case 3:
                                    vibrator.vibrate(BatteryTables.MODE3_DURATION);
                                    break;
                                case 4:
                                    vibrator.vibrate(BatteryTables.mode4Pattern(), 0);
                                    break;
                            }
                        }
                    }
                    // Registered on every completion intent, including ones re-delivered through
                    // onNewIntent; receiverRegistered lets onDestroy unregister it.
                    registerReceiver(powerDisconnectReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
                    receiverRegistered = true;
                }
            } catch(RuntimeException ex){
                    // Playback is stopped and the screen finished first, then ProMainActivity is
                    // brought up, reusing an existing instance at the top through CLEAR_TOP with
                    // SINGLE_TOP.
                    stopAndFinish();
                    Intent mainIn = new Intent(getApplicationContext(), ProMainActivity.class);
                    mainIn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(mainIn);
                }catch(Exception ex){
            }


        }

    // ==================== 미디어 플레이어 제어 ====================

    /**
     * 알람 플레이어 중지 및 해제
     */
    private void stopAlarmPlayer() {
        // Does nothing when the player is already null, so it may be called any number of times.
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    /**
     * 링톤 플레이어 중지 및 해제
     */
    private void stopRingtonePlayer() {
        // Checks for null first, so repeated calls are harmless.
        if (ringtonePlayer != null) {
            // With the ring volume at 0 the player was never prepared, and stop would throw.
            if (ringtonePlayer.isPlaying())
                ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /**
     * 배너 광고 로드
     */
    private void loadBannerAd() {
        // A new AdView replaces any earlier one in the container; only the newest is held in
        // bannerAdView.
        bannerAdView = new AdView(getApplicationContext());
        bannerAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(bannerAdView);
        // The size is computed after the view is added and, through initAds' post, after layout,
        // so the container width is known.
        AdSize adSize = computeAdSize(adContainer);
        bannerAdView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    /**
     * 액티비티 종료 및 알람/진동 정리
     */
    private void stopAndFinish() {
        // Both players are released before the preference write so sound stops even if the write
        // fails.
        try {
            stopAlarmPlayer();
            stopRingtonePlayer();

            try {
                SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // commit writes synchronously, so "isc" is false before the screen finishes.
                editor.putBoolean("isc", false);
                editor.commit();
            }catch(Exception ex){
                // If the write fails, "isc" is stored as the string "0" through putString instead.
                putString(ProBatteryStatusActivity.this, "isc", "0");
            }

            // Every path, including SecurityException and any other exception, ends in finish.
            finish();
        } catch(SecurityException ex){

            finish();
        }catch(Exception ex){

            finish();
        }
    }
    // ==================== 정리 ====================

    /**
     * 모든 미디어 및 상태 정리
     */
    private void stopPlaybackAndClear() {
        // Same release and "isc" reset as stopAndFinish, but the screen stays open; the text-mode
        // completion listeners use it.
        stopAlarmPlayer();
        stopRingtonePlayer();
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isc", false);
        editor.commit();

    }

    /**
     * 일정 시간 후 액티비티 종료 예약
     */
    private void scheduleFinish(int delay) {
        // The task runs on the Timer's own thread; cancel after finish ends that thread once the
        // task returns.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
                timer.cancel();
            }
        }, delay);
    }

    /**
     * 볼륨 복원
     */
    private void restoreVolume() {
        // Restores savedVolume to the stream chosen by isRingTone at restore time. This matches
        // applyAlertVolume only if that preference has not changed between the two calls.
        try {
            // A null audioManager means nothing was saved, for example because the alert was
            // silenced.
            if (audioManager != null) {
                // The stream is chosen from the preference at restore time, as the existing note
                // explains.
                if (!getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).getBoolean("isRingTone", false))
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                else
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                // Clearing it makes later calls no-ops and lets the next applyAlertVolume save a
                // fresh level.
                audioManager = null;
            }
        }catch(Exception ex){

            // A failing volume write, for example under Do Not Disturb without policy access, goes
            // to requestDndAccess.
            requestDndAccess();
        }
    }

    /**
     * 음악 제목 가져오기
     */
    private String getAlarmTitle() {
        // content_txt_50 is the title used when no stored file is found.
        String title = getResources().getString(R.string.content_txt_50);
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        try{
            // Built the same way as alarmUri in playAlarmSound, so both check the same content
            // URI.
            String rawUriPath = "content://media" + prefs.getString("alarmSongPath", "");

            if (StorageFiles.uriExists(getApplicationContext(), Uri.parse(rawUriPath))) {
                // The stored name under "asn" is shown only when the file still exists; its
                // default is an empty title.
                title = prefs.getString("asn", "");
            }
        }catch(Exception ex){
        }

        return title;
    }

    /**
     * 알람음 재생 표시
     */
    private void showAlarmPlayback() {
        // Shows the music row with the title and starts the playing frames; it plays no sound
        // itself.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.musicLayout);
        linearLayout.setVisibility(View.VISIBLE);

        musicText.setText(getAlarmTitle());
        motionImage.setBackgroundResource(R.drawable.music_motion_list);
        AnimationDrawable frameAnimation = (AnimationDrawable) motionImage.getBackground();
        frameAnimation.start();
    }

    /**
     * Displays the chosen sound without playing it; it relies on prefs having been set by
     * handleIntent.
     */
    private void startPlaybackDisplay(){
        boolean isRing = prefs.getBoolean("isRingTone", false);

        // For a stored alarm sound the playing frames are started and then switched at once to the
        // stop frames, so only the title and stop state remain.
        if (!isRing) {
            showAlarmPlayback();
            stopAnimation();
        } else {
            stopAnimation();

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.musicLayout);
            linearLayout.setVisibility(View.VISIBLE);

            // get ringtone
            Uri ringtoneUri = Uri.parse(prefs.getString("ringToneUri", ""));
            // The title comes from "ringToneUri" here, not from "lbru" as in the low-battery
            // branch.
            ringtoneManager = new RingtoneManager(ProBatteryStatusActivity.this);

            this.currentRingtone = RingtoneManager.getRingtone(ProBatteryStatusActivity.this, ringtoneUri);
            String title = currentRingtone.getTitle(ProBatteryStatusActivity.this);
            musicText.setText(title);

            return;
        }
    }

    /**
     * 알림음 재생
     */
    private void playAlarmSound() {

        // While "mo" is true only the display runs and the flag is cleared, so the next call plays
        // sound normally; apply writes in the background.
        if (prefs.getBoolean("mo", false)) {

            startPlaybackDisplay();

            // 가드는 단일 실행용
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("mo", false);
            e.apply();
            return;

        }
            try {

                // A player left from an earlier alert is released before a new one is made.
                if (alarmPlayer != null) {
                    stopAlarmPlayer();
                }
                final String rawUriPath = prefs.getString("alarmSongPath", "");

                // An empty path keeps the previous alarmUri; the existence checks below test the
                // path, so that old URI is not used to play.
                if (!StringUtils.isNullOrEmpty(rawUriPath)) {
                    alarmUri = Uri.parse("content://media" + rawUriPath);
                }

                // A silenced alert shows the chosen sound but plays nothing and keeps the volume
                // unchanged.
                if (isSilenced) {
                    startPlaybackDisplay();
                    return;
                }

                boolean isRing = prefs.getBoolean("isRingTone", false);
                if (!isRing) {
                    // A stored file that still exists is prepared synchronously from its URI;
                    // otherwise the bundled sound is created.
                    if (!StringUtils.isNullOrEmpty(rawUriPath) && StorageFiles.uriExists(getApplicationContext(), alarmUri)) {
                        alarmPlayer = new MediaPlayer();
                        alarmPlayer.setDataSource(ProBatteryStatusActivity.this, alarmUri);
                        alarmPlayer.prepare();
                    } else {
                        // 기본 알림음으로 설정
                        alarmPlayer = MediaPlayer.create(ProBatteryStatusActivity.this, R.raw.frog_hongnanpa);
                    }

                    // create may have returned null, so start is guarded.
                    if (alarmPlayer != null) {
                        if (!alarmPlayer.isPlaying()) {
                            alarmPlayer.start();
                        }
                    }

                    // For an existing stored file: with nIsRepeat on, it restarts; with it off,
                    // the sensor is removed, the player released and, when "nBatteryLevel"
                    // (default 100) is below 100, the screen closes. The bundled sound always
                    // restarts.
                    alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            if (!StringUtils.isNullOrEmpty(rawUriPath) && StorageFiles.uriExists(getApplicationContext(), alarmUri)) {
                                if (prefs.getBoolean("nIsRepeat", false)) {
                                    if (mp != null) {
                                        mp.start();
                                    }
                                } else {
                                    unregisterSensor();
                                    alarmPlayer.stop();
                                    alarmPlayer.release();
                                    alarmPlayer = null;
                                    stopAnimation();
                                    int batteryLevel = prefs.getInt("nBatteryLevel", 100);
                                    if (batteryLevel < 100) {
                                        stopAndFinish();
                                    }
                                }

                            } else if (mp != null) {
                                mp.start();
                            }
                        }
                    });
                    // Returning false hands errors to the completion listener above.
                    alarmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return false;
                        }
                    });
                    // Shows the title from getAlarmTitle and starts the playing frames.
                    showAlarmPlayback();

                } else{

                    // Any failure on the ringtone path, such as an empty or unreadable
                    // ringToneUri, releases its player and falls back to the bundled sound below.
                    try {

                        if (ringtonePlayer != null) {
                            // Releases the previous ringtone player before building a new one.
                            stopRingtonePlayer();
                        }

                        // get ringtone
                        Uri ringtoneUri = Uri.parse(prefs.getString("ringToneUri", ""));
                        // The ringtone path reads "ringToneUri"; the low-battery branch reads
                        // "lbru" instead.
                        ringtoneManager = new RingtoneManager(ProBatteryStatusActivity.this);

                        this.currentRingtone = RingtoneManager.getRingtone(ProBatteryStatusActivity.this, ringtoneUri);
                        ringtonePlayer = new MediaPlayer();
                        ringtonePlayer.setDataSource(ProBatteryStatusActivity.this, ringtoneUri);

                        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // As in the low-battery branch, ring volume 0 leaves the player unprepared
                        // and silent while the title still shows.
                        if (audio != null && audio.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            ringtonePlayer.setLooping(false);
                            ringtonePlayer.prepare();
                            ringtonePlayer.start();
                        }

                        String title = currentRingtone.getTitle(ProBatteryStatusActivity.this);
                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.musicLayout);
                        linearLayout.setVisibility(View.VISIBLE);
                        musicText.setText(title);

                        // The playing frames start whether or not sound began.
                        motionImage.setBackgroundResource(R.drawable.music_motion_list);
                        AnimationDrawable frameAnimation = (AnimationDrawable) motionImage.getBackground();
                        frameAnimation.start();
                        ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                // With nIsRepeat on, the ringtone restarts on each completion;
                                // otherwise the sensor is removed and the player released, and the
                                // screen closes only when the stored "nBatteryLevel" is below 100.
                                if (prefs.getBoolean("nIsRepeat", false)) {
                                    if (mp != null) {
                                        mp.start();
                                    }
                                } else {
                                    unregisterSensor();
                                    stopRingtonePlayer();
                                    stopAnimation();
                                    int batteryLevel = prefs.getInt("nBatteryLevel", 100);
                                    if (batteryLevel < 100) {
                                        stopAndFinish();
                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                        stopRingtonePlayer();
                        // Wrapped so the outer catch below handles it like any other failure.
                        throw new RuntimeException(ex);
                    }
                }
            } catch (Exception ex) {
                // Any other failure falls back to the bundled sound, which restarts on every
                // completion until something stops it. A player made before the failure is
                // released first.
                if (alarmPlayer != null) {
                    alarmPlayer.release();
                }
                // The bundled sound replaces whatever path failed; it restarts on every
                // completion.
                alarmPlayer = MediaPlayer.create(ProBatteryStatusActivity.this, R.raw.frog_hongnanpa);
                if (alarmPlayer != null) {
                    if (!alarmPlayer.isPlaying()) {
                        alarmPlayer.start();
                    }
                }
                alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            mp.start();
                        }
                    }
                });

                alarmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
                // The title shown comes from getAlarmTitle even when the stored file failed to
                // play.
                showAlarmPlayback();
            }
    }

    // ==================== 애니메이션 ====================

    /**
     * 알람 울림 애니메이션 정리
     */
    private void stopAnimation(){
        // The stop state is itself a frame animation, so it is started rather than left still.
        try{
            motionImage.setBackgroundResource(R.drawable.music_motion_stop_list);
            AnimationDrawable frameAnimation = (AnimationDrawable) motionImage.getBackground();
            frameAnimation.start();
        }catch(Exception ex){
            // Failures, for example a background that is not an AnimationDrawable, only print.
            ex.printStackTrace();
        }
    }

    /**
     * 센서 등록 해제
     */
    private void unregisterSensor(){
        // Without a sensor manager nothing was registered, so there is nothing to remove.
        if(sensorManager != null)
        {
            sensorManager.unregisterListener(motionListener);
        }
    }

    /**
     * 손들기(픽업) 감지 시작
     */
    private void startPickupDetection() {
        try {
            // The manager and gyroscope are looked up again on each call.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor motionSensor = null;
            if (sensorManager != null) {
                motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }

            // Each call creates a new listener and replaces motionListener; unregisterSensor
            // removes only the one held in the field, so the one replaced is removed first.
            unregisterSensor();
            // Each call makes a new listener, so angles start again from zero.
            motionListener = new GyroMotionListener();
            // SENSOR_DELAY_NORMAL asks for events about every 0.2 s; turning 3 degrees (0.0524
            // rad) within one such step takes about 0.26 rad/s.
            sensorManager.registerListener(motionListener, motionSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }catch(Exception ex){
            // A missing sensor service or gyroscope only prints, and no pickup detection runs.
            ex.printStackTrace();
        }
    }

    /**
     * 브로드캐스트로 음악 중지 신호 전송 (안드로이드 13 이상)
     */
    private void broadcastStopMusic(){
        // Below Android 13 this does nothing; onCreate calls it right after handleIntent, so on 13
        // and above a new screen sends STOP_MUSIC at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopAnimation();
            resetPreferences();
            Intent stopIntent = new Intent("galtetia.SmartBatteryManagement.STOP_MUSIC");
            // setPackage limits delivery to receivers in this app.
            stopIntent.setPackage(getPackageName());
            sendBroadcast(stopIntent);
        }
    }

    // ==================== 진동 제어 ====================

    /**
     * 진동 중지
     */
    public void stopVibration(){
        try {
            // Any exception, including a null vibrator, is ignored.
            if(vibrator.hasVibrator())
                vibrator.cancel();
        }catch(Exception ex) {

        }
    }
    /**
     * Clears the stored alert fields, action, sType, ratio, temperature texts and flags; commit
     * writes them before the STOP_MUSIC broadcast is sent.
     */
    private void resetPreferences(){
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nIsAlarm", false);
        editor.putString("action", "");
        editor.putString("sType","");
        editor.putInt("ratio", 0);
        editor.putBoolean("isFastCharging", false);
        editor.putString("Temperature", "");
        editor.putString("TemperatureMsg", "");
        editor.commit();
    }

    /**
     * 방해금지 접근 권한 요청
     */
    private void requestDndAccess() {
        // Both branches need API 23 or above; on older versions nothing happens.
        NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // Without policy access the settings screen for granting it opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && n != null && !n.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && n != null && n.isNotificationPolicyAccessGranted()) {

                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // With access granted the ringer is set to silent, which also silences the
                    // ring stream for this alert.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 화면 크기에 맞는 적응형 광고 크기 계산
     */
    private AdSize computeAdSize(FrameLayout container) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        // Screen metrics supply the density and the fallback width.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = container.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            // A container not yet laid out reports 0, so the full screen width is used.
            adWidthPixels = outMetrics.widthPixels;
        }

        // Pixels to dp: 1080 px at density 2.625 gives 411 dp after truncation.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }



    /**
     * 액티비티 파괴 시 리소스 정리
     */
    @Override
    public void onDestroy() {
        // The banner is destroyed first so it holds no reference once the activity is gone.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        // On Android 13 and above this clears the stored alert fields and broadcasts STOP_MUSIC.
        broadcastStopMusic();
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit makes the "isc" reset reach storage before teardown goes on.
        editor.putBoolean("isc", false);
        editor.commit();
        stopAlarmPlayer();
        stopRingtonePlayer();
        Handler handler = new Handler();
        // A second release two seconds later, on the shared static players.
        handler.postDelayed(new Runnable() {
            public void run() {
                //2초 후에 다시 알람 정리
                stopAlarmPlayer();
                stopRingtonePlayer();
            }
        }, 2000);
        // Unregistered only when handleIntent registered it, since unregistering a receiver that
        // is not registered throws.
        if (receiverRegistered) { unregisterReceiver(powerDisconnectReceiver); }
        unregisterSensor();
        stopVibration();
        stopAlarmPlayer();
        stopRingtonePlayer();
        // Puts back the volume saved by applyAlertVolume, if any, after all playback is stopped.
        restoreVolume();
        super.onDestroy();
    }

    // ==================== Intent 처리 ====================

    /**
     * 새 Intent 처리 (이미 실행 중인 액티비티로 새 인텐트 전달)
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // The whole alert flow runs again on the same screen, including sound, vibration and
        // receiver registration.
        handleIntent(newIntent);
    }

    // ==================== Lifecycle Methods ====================

    /**
     * 액티비티 생성
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initAds and the view lookups below.
        setContentView(R.layout.pro_activity_battery_status);

        // Ads are set up first; loadBannerAd waits for layout through post.
        initAds();

        mainLayout = (RelativeLayout)findViewById(R.id.relLayout1);
        batteryLayout = (RelativeLayout)findViewById(R.id.batteryRelayout);
        batteryImage = (ImageView)findViewById(R.id.imageView2);
        decorImage = (ImageView)findViewById(R.id.imageView9);
        batteryBar1 = (Button)findViewById(R.id.bar1);
        batteryBar2 = (Button)findViewById(R.id.bar2);
        batteryBar3 = (Button)findViewById(R.id.bar3);
        batteryBar4 = (Button)findViewById(R.id.bar4);
        batteryBar5 = (Button)findViewById(R.id.bar5);
        batteryBar6 = (Button)findViewById(R.id.bar6);
        ratioText = (TextView)findViewById(R.id.ratioTxt);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        playStateText = (TextView)findViewById(R.id.tv_playState);
        motionImage = (ImageView)findViewById(R.id.imgViewMotion);
        timeText = (TextView) findViewById(R.id.timeTxt);
        musicText = (TextView)findViewById(R.id.musicTxt);
        guideText = (TextView)findViewById(R.id.guide_text);
        // handleIntent needs every view and the vibrator bound above, so it runs last among the
        // setup steps.
        handleIntent(getIntent());
        // On Android 13 and above this sends STOP_MUSIC right after the alert is drawn.
        broadcastStopMusic();
    }

    /**
     * Starts the Mobile Ads SDK and defers banner creation until the container has its layout
     * width.
     */
    public void initAds() {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Must be set before loadBannerAd runs, because it adds the banner to this container.
        adContainer = findViewById(R.id.ad_view_container);

        // Since we're loading the banner based on the adContainerView size, we need to wait until this
        // view is laid out before we can get the width.
        adContainer.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs after layout, so computeAdSize can read the real container width.
                        loadBannerAd();
                    }
                });
    }
}
