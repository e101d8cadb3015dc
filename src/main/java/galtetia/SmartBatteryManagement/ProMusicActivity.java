/*
 * Runs a music player screen that lists songs, plays them with a MediaPlayer and lets the user
 * choose which song or system ringtone is stored as the alarm sound. A song list is loaded into
 * the ListActivity's list at creation; a tap, the next and previous buttons, or the end of a track
 * pick an index, and playSong plays it. The fields currentIndex, position, isPlaying and totalTime
 * are shared by the playback buttons, both seek bars and a repeating progress runnable on the main
 * Handler. Alarm choices are kept in the "SBMSPP" preferences, read by the help button and cleared
 * by the question dialog. A banner ad is loaded once the ad container has been laid out.
 */
package galtetia.SmartBatteryManagement;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;

import app.battery.util.StorageFiles;
import app.battery.util.LocaleHelper;

import app.charge.SongLoadTask;
import app.charge.SongListTask;

import music.SongItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class ProMusicActivity extends ListActivity {

    private View mainLayout;
    private ListView listView;
    //current song position
    private int currentIndex = -1;
    /**
     * Passed to both list tasks, which fill it and the list view's adapter.
     */
    private ArrayList songList = new ArrayList();
    private Boolean isPlaying = false;
    private boolean shuffle = false;
    private int repeatMode;
    /**
     * Defaults to "MAIN"; only "SETTING" changes what closeActivity does, and onCreate may set it
     * to null if the launching intent has no "parentview" extra.
     */
    private String parentView = "MAIN";

    TextView titleView;
    TextView singerView;
    String totalTime = "";
    TextView totalTimeView;
    Button playButton;
    Button prevButton;
    MediaPlayer mediaPlayer;
    SeekBar positionSeekBar;
    SeekBar volumeSeekBar;
    /**
     * Playback position in milliseconds, written by the seek bar listener, the progress runnable
     * and pause, and read when playback resumes or a seek ends.
     */
    int position = 0;
    Handler handler = new Handler();
    AudioManager audioManager = null;
    private AdView mAdView;
    private FrameLayout adContainerView;

    /**
     * Turns milliseconds into "mm:ss" with integer division; for example 125000 gives 2 minutes
     * and 5 seconds, so "02:05". Minutes are not capped, so 6000000 gives "100:00".
     */
    private String formatTime(int val){
        int minute = (int)Math.floor(val / (1000 * 60));
        int second = (int)Math.floor((val - minute * (1000 * 60)) / 1000);
        return (minute < 10 ? ("0" + minute) : ("" + minute))
                + ":" + (second < 10 ? ("0" + second) : ("" + second));
    }
    /**
     * Releases the player before finishing so audio stops; when the screen was opened from
     * settings, the settings screen is started again.
     */
    private void closeActivity(){
        releasePlayer();
        finish();
        if ("SETTING".equals(parentView)) {
            Intent intent = new Intent(getApplicationContext(), ProSettingActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Converts the container width in pixels to density-independent units for an adaptive banner;
     * for example 1080 pixels at density 2.625 gives 411.
     */
    private AdSize getAdSize(FrameLayout adContainerView) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    private String getAlarmSongStatusText() {
        String statusText = getResources().getString(R.string.content_txt_49) + "\n" + getResources().getString(R.string.content_txt_50);
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        try {
            String ringToneUri = "content://media" + prefs.getString("alarmSongPath", "");
            if (StorageFiles.uriExists(getApplicationContext(), Uri.parse(ringToneUri)))
                statusText = getResources().getString(R.string.content_txt_49) + "\n" + prefs.getString("asn", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statusText;
    }
    /**
     * Must run after the container has a width, since getAdSize reads it; initAds posts this call
     * to make sure of that.
     */
    private void loadBannerAd() {
        mAdView = new AdView(getApplicationContext());
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        // Clears the container first so only one banner view is ever inside it.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        AdSize adSize = getAdSize(adContainerView);
        mAdView.setAdSize(adSize);

        // Request real ad function
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }
    /**
     * Without shuffle the index moves forward by one and stops at the last item; with 5 items,
     * index -1 becomes 0 and index 4 stays 4, so the last song plays again. With shuffle any index
     * may be picked, including the current one.
     */
    private void playNext() {
        if (listView == null)
            return;
        int count = listView.getCount();
        if (!shuffle) {
            if (currentIndex >= (count - 1))
                currentIndex = count - 1;
            else
                currentIndex = currentIndex + 1;
        } else {
            currentIndex = new Random().nextInt(count);
        }
        if (count > 0) {
            playSong(currentIndex);
            listView.smoothScrollToPosition(currentIndex);
        }
    }
    /**
     * Setting the field to null lets later null checks skip work, and lets playSong build a new
     * player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    private void searchSongs(String searchText) {
        searchText.isEmpty();

        // The task receives the same list view and song list used when the screen was created.
        SongListTask songListTask = new SongListTask(this, listView, songList);
        songListTask.execute(searchText);
    }
    /**
     * Chooses the pause drawable while the isPlaying field is true and the play drawable
     * otherwise.
     */
    private void updatePlayButton(boolean isPlay) {

        if (this.isPlaying) {
            playButton.setBackgroundResource(R.drawable.pause_btn_selector2);
        }  else {
            playButton.setBackgroundResource(R.drawable.play_btn_selector2);
        }
    }
    /**
     * Opens the system ringtone picker with the currently stored ringtone preselected and the
     * silent option hidden. The request code 777 is what onActivityResult checks for; if the
     * picker cannot be started, a short guide dialog is shown instead.
     */
    private void pickRingtone(){
        SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        try {
            Uri oldRingtoneUri = Uri.parse(prefs.getString("ringToneUri",""));
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, oldRingtoneUri);
            startActivityForResult(intent, 777);
        } catch (Exception ex) {
            showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24));
        }
    }
    public void NextClicked(View view) {
        playNext();
    }
    //skip to previous track
    public void playPrevious(){
        if (listView == null || currentIndex <= 0)
            return;

        int count = listView.getCount();
        if (currentIndex > count) {
            currentIndex = -1;
        }

        if (currentIndex > 0 && currentIndex < count)
            currentIndex = currentIndex - 1;

        if (count > 0) {
            playSong(currentIndex);
            listView.smoothScrollToPosition(currentIndex);
        }
    }
    /**
     * On Android 13 and later the base context is wrapped by LocaleHelper so resources use its
     * locale; on earlier versions the context is used unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
            LocaleHelper.applyLocale(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }
    /**
     * Shows which alarm sound is set: the stored ringtone's title when the isRingTone flag is set,
     * or the alarm song status otherwise. If reading the ringtone fails, the alarm song status
     * text is shown as a fallback.
     */
    public void btnHelpClicked(View view) {

        if (!this.isFinishing()) {
             try {
                SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
                boolean isRingTone = prefs.getBoolean("isRingTone", false);
                if (!isRingTone)
                    showConfirmDialog(getAlarmSongStatusText());
                else {
                    Uri oldRingtoneUri = Uri.parse(prefs.getString("ringToneUri",""));
                    RingtoneManager ringtoneMrg = new RingtoneManager(this);
                    Ringtone ringtone = RingtoneManager.getRingtone(this, oldRingtoneUri);
                    String ringing = getResources().getString(R.string.content_txt_49) + "\n" + ringtone.getTitle(this);
                    showConfirmDialog(ringing);
                }
             } catch (Exception ex) {
                 showConfirmDialog(getAlarmSongStatusText());
             }
        }
    }
    /**
     * Asks for confirmation before clearing the stored alarm choice; the clearing itself happens
     * in showQuestionDialog.
     */
    public void btnInitClicked(View view) {
        String txtValue = getResources().getString(R.string.content_txt_47);
        showQuestionDialog(txtValue);
    }
    /**
     * Toggles between pause and resume. Pausing stores the current position; resuming starts the
     * player and then seeks to that stored position, which the seek bar may have changed in
     * between.
     */
    public void btnPlayClicked(View view) {

        try {
            if (mediaPlayer == null || currentIndex < 0)
                return;

            if (isPlaying)
            {//pause
                        position = mediaPlayer.getCurrentPosition();
                        mediaPlayer.pause();
                        isPlaying = false;
                        updatePlayButton(isPlaying);

            }
            else
            { //play
                        mediaPlayer.start();
                        mediaPlayer.seekTo(position);
                        isPlaying = true;
                        updatePlayButton(isPlaying);
            }
        } catch (Exception ex) {}

    }
    /**
     * Starts the mobile ads SDK and loads the banner without waiting for initialization to finish.
     */
    public void initAds() {
        //Initialize the Mobil Ad SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                //initialization completed
            }
        });

        adContainerView = findViewById(R.id.ad_view_container);

        // Since we're loading the banner based on the adContainerView size, we need
        // to wait until this view is laid out before we can get the width.
        adContainerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAd();
                    }
                });
    }
    /**
     * Shows a one-button dialog with the given message; the transparent window background lets the
     * layout's own shape show. Errors while building the dialog are silently ignored.
     */
    public void showConfirmDialog(String message)
    {
        try {
            if (!this.isFinishing()) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pro_dialog_confirm);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView confirmTxt = (TextView) dialog.findViewById(R.id.txtContent);
                confirmTxt.setText(message);

                Button btnConfirm = (Button) dialog.findViewById(R.id.buttonConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.buttonConfirm) {
                            if (!ProMusicActivity.this.isFinishing()) {
                                if (dialog != null) {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                }
                            }
                        }
                    }
                });
                dialog.show();
            }
        } catch (Exception ex) {}
    }
    /**
     * Shows a cancel/confirm dialog. Cancel only dismisses it; confirm also resets the isRingTone
     * flag and the alarm song preferences, then shows a snackbar on the main layout.
     */
    public void showQuestionDialog(String message) {

        try {
            if (!this.isFinishing())
            {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pro_activity_question_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView confirmTxt = (TextView) dialog.findViewById(R.id.txtContent);
                confirmTxt.setText(message);

                Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.buttonCancel) {
                            if (!ProMusicActivity.this.isFinishing()) {
                                if (dialog != null) {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                }
                            }
                        }
                    }
                });
                Button btnConfirm = (Button) dialog.findViewById(R.id.buttonConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.buttonConfirm) {
                            if (!ProMusicActivity.this.isFinishing()) {
                                if (dialog != null) {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                }
                            }

                            // Clearing these keys makes btnHelpClicked and getAlarmSongStatusText
                            // fall back to the default status text.
                            SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = prefs.edit();
                            prefEditor.putBoolean("isRingTone", false);
                            prefEditor.putString("alarmSongPath", "");
                            prefEditor.putString("asn", "");
                            prefEditor.putString("aiu", "");
                            prefEditor.apply();
                            Snackbar.make(mainLayout, getResources().getString(R.string.content_txt_48), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.show();


            }
        }
        catch (Exception ex)
        {

        }

    }
    /**
     * Shows a titled message that closes itself after 3000 milliseconds.
     */
    public void showGuideDialog(String title, String message)
    {
        try {
            if (!this.isFinishing()) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pro_dialog_guide);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txtMsg = (TextView) dialog.findViewById(R.id.txt_content);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText(title);
                txtMsg.setText(message);

                dialog.show();

                // The timer runs a single task; cancelling it inside that task ends the timer's
                // thread once the dialog is gone.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!ProMusicActivity.this.isFinishing()) {
                            if (dialog != null) {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                            }
                        }
                        timer.cancel();
                    }
                }, 3000);
            }
        } catch (Exception ex) {

        }
    }
    /**
     * Handles the result of pickRingtone, matched by request code 777. A non-null picked URI is
     * stored as "ringToneUri" and isRingTone is set to true, which btnHelpClicked later reads; a
     * confirmation dialog then closes itself after 2000 milliseconds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 777) {
            //User chose a ringtone
            Uri ringToneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringToneUri!=null){
                String rtoneUri = ringToneUri.toString();

                SharedPreferences prefs = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString("ringToneUri", rtoneUri);
                prefEditor.putBoolean("isRingTone", true);
                prefEditor.apply();
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pro_dialog_guide);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txtMsg = (TextView) dialog.findViewById(R.id.txt_content);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText(R.string.info_info_text);
                txtMsg.setText(R.string.info_song_complete_text);

                dialog.show();

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!ProMusicActivity.this.isFinishing()) {
                            if (dialog != null) {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                            }
                        }
                        timer.cancel();
                    }
                }, 2000);
            }
        }
    }
    /**
     * Back goes through closeActivity so the player is released and a settings parent is reopened.
     */
    @Override
    public void onBackPressed() {
        this.closeActivity();
    }
    /**
     * Finishes directly, without releasing the player here and without reopening the settings
     * screen.
     */
    public void onBtn2Clicked(View view) {

        finish();
    }
    public void onBtnRingTone(View view) {

        pickRingtone();
    }
    public void onBtnSearch(View view) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pro_dialog_search_view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button searchButton = (Button) dialog.findViewById(R.id.btnClose);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btnClose) {
                    EditText txt = (EditText)dialog.findViewById(R.id.searchText);
                    if (!ProMusicActivity.this.isFinishing()) {
                        if (dialog != null) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    }
                    searchSongs(txt.getText().toString());
                }
            }
        });
        dialog.show();
    }
    public void onCloseBtnClicked(View view) {
        closeActivity();
    }

    /**
     * Builds the screen in order: ads, the parent view name, the volume range, control references,
     * the seek bar listeners, a new player, and finally the song list load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_music);
        //Initialize the Mobil Ad SDK
        initAds();

        Intent intent = getIntent();
        if (intent != null)
            parentView = intent.getStringExtra("parentview");

        this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Fallback range used only if the audio service is unavailable.
        int maxVolume = 15;
        int currVolume = 10;
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        mainLayout = findViewById(R.id.musicMainLayout);
        //get controls
        playButton = (Button)findViewById(R.id.button3);
        prevButton = (Button)findViewById(R.id.prevSong);
        totalTimeView = (TextView)findViewById(R.id.totTime);
        listView = getListView();
        positionSeekBar = (SeekBar)findViewById(R.id.seekBar);
        // Removing the thumb leaves the position bar with no drag handle.
        positionSeekBar.setThumb(null);

        volumeSeekBar = (SeekBar)findViewById(R.id.seekVolumn);

        titleView = (TextView)findViewById(R.id.playGok);
        singerView = (TextView)findViewById(R.id.playSinger);
        try {
            positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Called both for user drags and for setProgress from progressUpdater, so
                    // position always holds the latest bar value in milliseconds.
                    position =  progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // As with play, the bar does nothing until a song has been chosen.
                    if (mediaPlayer != null && currentIndex >= 0) {
                        mediaPlayer.pause();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mediaPlayer != null && currentIndex >= 0) {
                        // Only resumes when the player really stopped, then seeks to the dragged
                        // position before starting.
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(position);
                            mediaPlayer.start();
                            isPlaying = true;
                            updatePlayButton(isPlaying);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //volume controller
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        if (listView != null)
            listView.smoothScrollToPosition(0);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    playPrevious();
            }
        });

        //create and init the media player
        mediaPlayer = new MediaPlayer();
        // When a track ends, repeatMode 1 restarts the same track from 0; any other value moves on
        // through playNext.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (repeatMode == 1) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    return;
                }
                playNext();
            }
         });

        //create list adapter
        SongLoadTask songLoadTask = new SongLoadTask(this, listView, songList);
        List<SongItem> newSongList = null;
        try {
            newSongList = (List<SongItem>) songLoadTask.execute().get();
            if (newSongList == null || newSongList.size() < 1)
                pickRingtone();
        } catch (ExecutionException ex) {
            pickRingtone();
        } catch (InterruptedException ex) {
            pickRingtone();
        }

    }

    /**
     * Removing progressUpdater callbacks stops the once-per-second loop from posting itself again
     * after the screen is gone.
     */
    @Override
    protected void onDestroy() {

        if (mAdView != null) {
            mAdView.destroy();
        }
        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }


    /**
     * Keeps currentIndex in step with the tapped row, so next and previous work from it; the row
     * fades in from 30% to full opacity over 4 seconds.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        currentIndex = position;

        Animation animation = new AlphaAnimation(.3f, 1.0f);
        animation.setDuration(4000);
        v.startAnimation(animation);
        playSong(position);
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Stops progress updates and frees the player; playSong will create a new player when the next
     * song is chosen.
     */
    public void onsssClick(View view) {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
    }

    /**
     * Reposts itself every 1000 milliseconds while a player exists, and updates the bar and time
     * text only while audio plays. It stops rescheduling once mediaPlayer is null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (mediaPlayer == null)
                return;

            if (mediaPlayer.isPlaying()) {
                position = mediaPlayer.getCurrentPosition();
                positionSeekBar.setProgress(position);
                totalTimeView.setText(formatTime(position) + " / " + totalTime);
            }

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Plays the adapter item at the given index. The player is reset before a new data source is
     * set, since it is reused between songs, and is prepared synchronously. Any failure is printed
     * and leaves the labels unchanged.
     */
    public void playSong(int index) {

        try {
            SongItem songItem = (SongItem)listView.getAdapter().getItem(index);
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, songItem.getSongUri());
            mediaPlayer.prepare();
            //start playback
            mediaPlayer.start();
            isPlaying = true;
            playButton.setBackgroundResource(R.drawable.pause_btn_selector2);
            String viewTitle = songItem.getTitle();
            titleView.setText(viewTitle);
            String singerTitle = songItem.getArtist();
            // Artist names longer than 16 characters are cut to 15 plus "..."; a 20-character name
            // becomes 18 characters, while one of exactly 16 stays as is.
            if (singerTitle.length() > 16)
                singerTitle = singerTitle.substring(0, 15) + "...";
            singerView.setText(singerTitle);
            totalTime = formatTime(mediaPlayer.getDuration());
            // The bar's maximum is the duration in milliseconds, the same unit as
            // getCurrentPosition, so progress maps directly to playback time.
            positionSeekBar.setMax(mediaPlayer.getDuration());
            handler.postDelayed(progressUpdater, 800);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
