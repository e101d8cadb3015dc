/*
 * Shows a settings screen that reads its values from the "SBMSPP" shared preferences into
 * switches, seek bars and labels, and writes each user change back under its own key. onCreate
 * binds the views, records the current music and ring stream volumes, sets the seek bar ranges and
 * listeners, and then calls loadSettings, whose setProgress and setChecked calls can fire those
 * listeners. The "isRingTone" flag decides which stream the volume controls change and whether the
 * preview plays the stored song path or the picked alarm ringtone. Picking a song goes through
 * btnUpdateClicked, checkStoragePermission, onRequestPermissionsResult and handlePermissionDenied
 * to selectAlarmSong, and the pickers and settings screens report back through onActivityResult by
 * request code. Leaving through closeActivity, openMusicActivity or onDestroy releases the preview
 * player and restores the stream volume recorded in onCreate.
 */
package galtetia.SmartBatteryManagement;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.battery.util.StorageFiles;
import app.battery.util.BaseActivity;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls to putIntPreference, putBooleanPreference and the putString(Context, key, value) helper
 * are not declared here, so they are inherited through BaseActivity.
 */
public class ProSettingActivity extends BaseActivity {
  Button btnStartTime;
  Button btnEndTime;
  Button btnSelectRingtone;
  Button btnChargeAlarm;
  Switch switchBatteryOpti;
  Switch switchSilentMode;
  Switch switchNotificationMode;
  Switch switchPickupMode;
  Switch switchPowerOff;
  Switch switchAutoExec;
  Switch switchCableOn;
  Switch switchSoundConnect;
  Switch switchNdch;
  Switch switchEarphone;
  Switch switchDraw;
  Switch switchTempLevel;
  ImageView imgMotion;
  AnimationDrawable motionAnimation;
  ScrollView scrollView;
  SeekBar seekVolume;
  SeekBar seekLowTemp;
  SeekBar seekHighTemp;
  TextView txtVolume;
  TextView txtSong;
  TextView txtBatteryLevel;
  TextView txtLowTemp;
  TextView txtHighTemp;
  TextView txtLowTempF;
  TextView txtHighTempF;
  TextView txtStartTime;
  TextView txtEndTime;
  TextView txtStartLabel;
  TextView txtEndLabel;
  TextView txtView17;
  TextView txtAlertMode;
  TextView txtCautionStatus;
  TextView txtLowAlertStatus;
  TextView txtTrickleTimes;
  TextView txtRingtoneName;
  TextView txtNotiStatus;
  TextView txtBatteryGuide;

  public final int settingRequestCode = 5554;
  /**
   * Holds at most one preview player. playPreview creates a player only while this is null, and
   * releasePlayer releases it and sets it back to null, so a second preview request during
   * playback keeps the running sound instead of starting another.
   */
  protected MediaPlayer mediaPlayer = null;

  private AdView adView;
  private FrameLayout adContainer;

  /**
   * Filled once in onCreate when the AudioManager is available. restoreVolume later writes
   * musicVolume or ringVolume back, and the two maxima give the seekVolume range and the cap used
   * by the plus button.
   */
  AudioManager audioManager = null;
  int musicVolume = 0;
  int maxMusicVolume = 0;
  int ringVolume = 0;
  int maxRingVolume = 0;
  private RingtoneManager ringtoneManager;
  private Ringtone ringtone;

  /**
   * Handle on the same "SBMSPP" file that the save methods open again with getSharedPreferences.
   * Within one process that call returns a single shared instance for a name, so a write made
   * through either handle is read back at once through the other.
   */
  SharedPreferences prefs;

  /**
   * Starts the battery service for this API level unless isServiceRunning already finds it. On API
   * 33+ that is ProAndQBatteryService as a foreground service. Below that it is ProBatteryService,
   * started as a foreground service from API 26 and as a plain service before. Any exception is
   * swallowed, so the caller in onActivityResult carries on.
   */
  private void startBatteryService()
  {
	try
	{
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	  {
		if (!isServiceRunning(this))
		{
		  Intent intent = new Intent(this, ProAndQBatteryService.class);
		  startForegroundService(intent);
		}
	  }
	  else
	  {
		Intent serviceIntent = new Intent(this, ProBatteryService.class);

		if (!isServiceRunning(this))
		{
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		  {
			startForegroundService(serviceIntent);
		  }
		  else
		  {
			startService(serviceIntent);
		  }
		}
	  }
	}
	catch (Exception ignored)
	{
	}
  }

  /**
   * Sends the user to the system Do Not Disturb access screen, but only when notification policy
   * access is not yet granted. The volume code calls this from its exception handlers whenever
   * setStreamVolume throws.
   */
  private void requestNotificationPolicyAccess()
  {
    final NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

    try
	{
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        if (nm != null)
        {
          if (!nm.isNotificationPolicyAccessGranted())
          {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            this.startActivity(intent);
          }
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Chooses where the alarm song comes from. If MediaStore lists any audio file, the app's own
   * music screen opens. Otherwise the system ringtone picker opens under request code 888.
   */
  private void selectAlarmSong()
  {
	  if (hasAudioFiles())
	  {
		openMusicActivity();
	  }
	  else
	  {
		selectAlarmRingtone();
	  }
  }

  /**
   * Opens a 24-hour picker that starts at the current time, and hands the picked time to setTime.
   * The argument is "S" for the start label; any other value updates the end label.
   */
  private void showTimePicker(String se)
  {
    // The picker opens only while silent mode is on, which is also when showSilentTimeViews makes
    // the two time buttons visible.
    if (!switchSilentMode.isChecked()) return;

    Calendar cal = Calendar.getInstance();
    int currentHour = cal.get(Calendar.HOUR_OF_DAY);
    int currentMinute = cal.get(Calendar.MINUTE);

    TimePickerDialog timePickerDialog = new TimePickerDialog(ProSettingActivity.this,  new TimePickerDialog.OnTimeSetListener()
    {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute)
      {
        setTime(hourOfDay, minute, se);
      }
    }, currentHour, currentMinute, true);
    timePickerDialog.show();
  }

  /**
   * Returns true only when the external audio query yields at least one row. A null cursor, an
   * empty result or any Throwable thrown by the query gives false. The cursor is closed and set to
   * null on each path, so the finally block never closes the same cursor twice.
   */
  private boolean hasAudioFiles()
  {
    Cursor c = null;
    String[] projection;
    try
    {
      // Android DB 번호, 앨범이름, 파일이름, 가수, 곡명
      projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID };

      Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	  c = getContentResolver().query(uri, projection, null, null, null);

      int count = 0;

      // Only the row count matters. The projected columns are requested but never read.
      if ((c != null) && (c.getCount() > 0))
      {
         count = c.getCount();
      }
      else
      {
         count = 0;
      }

      if (c != null)
      {
         c.close();
         c = null;
      }

      return count > 0;
   }
   catch (Throwable e)
   {
	   if (c != null)
	   {
	      c.close();
	      c = null;
	   }

	   return false;
   }
   finally
   {
      if (c != null)
      {
         c.close();
         c = null;
      }
    }
  }

  /**
   * Runs after a permission request did not come back fully granted, and checks again the
   * permission that matches the API level. On API 33+ both denied cases show the media permission
   * dialog. Below that, a denial for which the system still offers a rationale shows a 7-second
   * guide, and a denial without one shows the storage dialog, which links to app settings. A
   * permission that turns out to be granted goes on to song selection.
   */
  private void handlePermissionDenied()
  {
	int permissionCheck;
    boolean showRationale;

    // The split matches checkStoragePermission: READ_MEDIA_AUDIO from API 33,
    // READ_EXTERNAL_STORAGE on API 29 to 32, and WRITE_EXTERNAL_STORAGE below 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_AUDIO);
      permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO);

      if ((permissionCheck == PackageManager.PERMISSION_DENIED) && showRationale)
      {
   	    showMediaPermissionDialog();
	  }
      else if ((permissionCheck == PackageManager.PERMISSION_DENIED) && (!showRationale))
      {
   	    showMediaPermissionDialog();
      }
      else if (permissionCheck == PackageManager.PERMISSION_GRANTED)
      {
        selectAlarmSong();
      }
    }
    else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
    {
      showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
      permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

      if ((permissionCheck == PackageManager.PERMISSION_DENIED) && showRationale)
      {
    	showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.info_auth_text), 7000);
	  }
      else if ((permissionCheck == PackageManager.PERMISSION_DENIED) && (!showRationale))
      {
    	showStoragePermissionDialog();
      }
      else if (permissionCheck == PackageManager.PERMISSION_GRANTED)
      {
    	selectAlarmSong();
      }
    }
    else
    {
      showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if ((permissionCheck == PackageManager.PERMISSION_DENIED) && showRationale)
      {
    	showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.info_auth_text), 7000);
	  }
      else if ((permissionCheck == PackageManager.PERMISSION_DENIED) && (!showRationale))
      {
    	showStoragePermissionDialog();
      }
      else if (permissionCheck == PackageManager.PERMISSION_GRANTED)
      {
    	selectAlarmSong();
      }
    }
  }

  /**
   * Computes the adaptive banner width in dp from the container's width in pixels. For example, a
   * 1080 px wide container at density 2.75 gives (int)392.7, which is 392 dp.
   */
  private AdSize getAdSize(FrameLayout adViewContainer)
  {
    Display display = this.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);
    float density = outMetrics.density;
    float adWidthPixels = adViewContainer.getWidth();

    // A container that has not been laid out yet reports a width of 0. In that case the full
    // screen width in pixels is used instead.
    if (adWidthPixels == 0)
    {
      adWidthPixels = outMetrics.widthPixels;
    }
    int adWidth = (int) (adWidthPixels / density);

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
  }

  /**
   * Builds the two-line song label: content_txt_49, a newline, and then either content_txt_50 or
   * the name stored under "asn". The name is used only when the URI rebuilt from "alarmSongPath"
   * still exists according to StorageFiles.uriExists. Any exception leaves the default second line
   * in place.
   */
  private String getAlarmSongText()
  {
	String strRet;

	strRet = getResources().getString(R.string.content_txt_49);
	strRet = strRet +"\n";
	strRet = strRet +getResources().getString(R.string.content_txt_50);

	SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
	String st = sharedPref.getString("alarmSongPath", "");

	if (st.equals(""))
	  return strRet;

	try
	{
	  String selPath = sharedPref.getString("alarmSongPath", ""); // 사용자가 선택한 벨소리
	  // The stored value is only the suffix of the URI. An empty value has already returned the
	  // default two-line text at the empty-path check above.
	  selPath = ("content://media" + selPath);

	  Uri oUri = Uri.parse(selPath);

	  // A stored path whose media entry no longer exists keeps the default text, so a deleted song
	  // is not shown as if it were still selected.
	  if (StorageFiles.uriExists(this.getApplicationContext(), oUri))
	  {
	    strRet = getResources().getString(R.string.content_txt_49);
	    strRet = strRet +"\n";
		strRet = strRet + sharedPref.getString("asn", "");
	  }
	}
	catch (Exception ignored) { }

    return strRet;
  }

  /**
   * Builds the label for the ringtone picked under request code 777 and stored as "pfrt":
   * content_txt_49, a newline, and then the ringtone's title. When "pfrt" is empty, or when any
   * exception occurs while resolving the title, content_txt_50 is shown instead.
   */
  private String getRingtoneText()
  {
	String strRet=null;
	Ringtone  rt = null;

	try
	{
	  SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);

	  Uri ringtonePathFromRingtone = null;
	  new RingtoneManager(this);

	  try
	  {
		ringtonePathFromRingtone = Uri.parse(sharedPref.getString("pfrt", ""));
	  }
	  catch (Exception ignored)
	  {
	  }

	  if(ringtonePathFromRingtone!=null)
		rt = RingtoneManager.getRingtone(this, ringtonePathFromRingtone);

	  // The branch is chosen by whether the stored string is empty, not by whether a Ringtone was
	  // obtained above.
	  if (!"".equals(sharedPref.getString("pfrt", "")))
	  {
		strRet = getResources().getString(R.string.content_txt_49);
		strRet = strRet +"\n";
		strRet = strRet + rt.getTitle(this);
	  }
	  else
	  {
		strRet = getResources().getString(R.string.content_txt_49);
	    strRet = strRet +"\n";
		strRet = strRet +getResources().getString(R.string.content_txt_50);
	  }
	}
	catch (Exception ignored)
	{
	  strRet = getResources().getString(R.string.content_txt_49);
	  strRet = strRet +"\n";
	  strRet = strRet +getResources().getString(R.string.content_txt_50);
	}

	return strRet;
  }

   /**
    * Replaces whatever the container holds with a new AdView, sizes it and requests an ad. initAds
    * posts this method, so by the time it runs the container normally has a measured width for
    * getAdSize.
    */
   private void loadBanner()
   {
     adView = new AdView(this.getApplicationContext());
     adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

     // Removing the old views first keeps only one banner in the container if this runs again.
     adContainer.removeAllViews();
     adContainer.addView(adView);

     AdSize adSize = getAdSize(adContainer);
     adView.setAdSize(adSize);

     AdRequest adRequest = new AdRequest.Builder().build();
     adView.loadAd(adRequest);
   }

   /**
    * Starts the Mobile Ads SDK without waiting for its completion callback. The banner load is
    * posted to the container, so it runs after the current pass through onCreate rather than
    * during it, when the width would still be 0.
    */
   public void initAds()
   {
     MobileAds.initialize(this, new OnInitializationCompleteListener()
     {
       @Override
       public void onInitializationComplete(InitializationStatus initializationStatus)
       {
       }
     });

     adContainer = findViewById(R.id.ad_view_container);
     adContainer.post(new Runnable()
	 {
       @Override
       public void run()
       {
         loadBanner();
       }
     });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.pro_activity_setting);

     // Ads are set up before the other views are looked up. initAds only looks up its own
     // container and defers the actual load.
     initAds();

     txtStartTime = findViewById(R.id.textView8);
     txtEndTime = findViewById(R.id.textView10);
     btnStartTime = findViewById(R.id.button10);
     btnEndTime = findViewById(R.id.button11);
     txtStartLabel = findViewById(R.id.textView7);
     txtEndLabel = findViewById(R.id.textView9);
     txtAlertMode = findViewById(R.id.textView30);
     txtCautionStatus = findViewById(R.id.textView34);
     txtLowAlertStatus = findViewById(R.id.textOnOff2);
     txtNotiStatus = findViewById(R.id.textOnOff);
     txtTrickleTimes = findViewById(R.id.textMinute);
     btnChargeAlarm = findViewById(R.id.textChgArm);
     scrollView = findViewById(R.id.scrollView3);
     switchDraw = findViewById(R.id.toggle_draw);
     txtVolume = findViewById(R.id.textView5);
     txtSong = findViewById(R.id.textSong);
     txtBatteryLevel = findViewById(R.id.txtBL);
     seekVolume = findViewById(R.id.seekBar2);
     btnSelectRingtone = findViewById(R.id.selringtone);
     txtRingtoneName = findViewById(R.id.ringtoneName);

     // This button opens the separate ringtone picker stored as "pfrt". It does not change the
     // alarm song shown in txtSong.
     btnSelectRingtone.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         selectRingtone();
       }
     });

     seekHighTemp = findViewById(R.id.high_temp_seek);
     seekLowTemp = findViewById(R.id.low_temp_seek);
     txtLowTemp = findViewById(R.id.text_view_low);
     txtHighTemp = findViewById(R.id.text_view_high);
     txtLowTempF = findViewById(R.id.text_view_low2);
     txtHighTempF = findViewById(R.id.text_view_high2);

     // The low-threshold bar covers 0 to 19, and the high-threshold bar covers 0 to 100. The high
     // listener and its buttons never keep a value below 30.
     seekLowTemp.setMax(19);
     seekHighTemp.setMax(100);

     switchSilentMode = findViewById(R.id.toggle_1);
     switchNotificationMode = findViewById(R.id.toggle_2);
     switchPickupMode = findViewById(R.id.toggle_3);
     switchPowerOff = findViewById(R.id.toggle_4);
     switchAutoExec = findViewById(R.id.toggle_5);
     switchCableOn = findViewById(R.id.toggle_6);
     switchSoundConnect = findViewById(R.id.toggle_7);
     switchNdch = findViewById(R.id.toggle_8);
     switchEarphone = findViewById(R.id.toggle_9);
     switchTempLevel = findViewById(R.id.temp_level_toggle);
     switchBatteryOpti = findViewById(R.id.toggle_b);
     txtBatteryGuide = findViewById(R.id.battery_guide_text);

     // On API 33+ the plug-in sound, earphone and pickup rows are hidden, and "ear" is forced to
     // false. loadSettings reads "ear" with a default of true, so this forced false is what keeps
     // the hidden switch unchecked.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
     {
       findViewById(R.id.pluginsoundlayout).setVisibility(View.GONE);
       findViewById(R.id.earphone_layout).setVisibility(View.GONE);
       findViewById(R.id.pickupLayout).setVisibility(View.GONE);

       SharedPreferences.Editor editor = getSharedPreferences("SBMSPP", MODE_PRIVATE).edit();
       editor.putBoolean("ear", false);
       editor.apply();
     }

     // Remember the current volumes so they can be restored when leaving
     audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

     // Without an AudioManager the maxima stay 0, which collapses the seekVolume range to 0..0.
     if (audioManager != null)
     {
       maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
       musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
       maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
       ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
     }

     txtView17 = findViewById(R.id.textView17);
     imgMotion = findViewById(R.id.imgViewMotion);
     // prefs must be set before the seekVolume listener and loadSettings run, because both read
     // it.
     prefs = getSharedPreferences("SBMSPP", MODE_PRIVATE);

     try
     {
       SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);

       // If "isRingTone" is set, the label shows the title of the ringtone stored as
       // "ringToneUri". Otherwise getAlarmSongText builds it. Any exception while resolving the
       // ringtone, for example from an empty or stale URI, falls back to getAlarmSongText.
       if (!sharedPref.getBoolean("isRingTone", false))
       {
         txtSong.setText(getAlarmSongText());
       }
       else
       {
         Uri ringtonePathFromRingtone = Uri.parse(sharedPref.getString("ringToneUri", ""));
         new RingtoneManager(this);
         Ringtone rt = RingtoneManager.getRingtone(this, ringtonePathFromRingtone);

         String strSong = getResources().getString(R.string.content_txt_49) + "\n" + rt.getTitle(this);
         txtSong.setText(strSong);
       }
     }
     catch (Exception e)
     {
       txtSong.setText(getAlarmSongText());
     }

     // The bar's maximum follows the stream that the volume code will change. This must run before
     // loadSettings sets the stored progress, because the bar clamps that value to the maximum.
     if (!prefs.getBoolean("isRingTone", false))
     {
       seekVolume.setMax(maxMusicVolume);
     }
     else
     {
       seekVolume.setMax(maxRingVolume);
     }

     // onProgressChanged ignores fromUser, so programmatic setProgress calls change the stream
     // volume too. That includes the calls from loadSettings and from the plus and minus buttons,
     // and each of them also stores "nVolume".
     seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
     {
       @Override
       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
       {
         try
         {
           // The shown number is the bar's progress, which is the raw stream index, not a
           // percentage.
           txtVolume.setText(String.valueOf(seekBar.getProgress()));

           if (!prefs.getBoolean("isRingTone", false))
           {
             audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
           }
           else
           {
             audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
           }

           saveVolume(seekBar.getProgress());
         }
         catch (Exception e)
         {
           // Any exception from setStreamVolume sends the user to the Do Not Disturb access
           // settings.
           requestNotificationPolicyAccess();
         }
       }

       @Override
       public void onStartTrackingTouch(SeekBar seekBar)
       {
         // Touching the bar starts a preview so the level can be heard. If a player already
         // exists, playPreview keeps it, and a touch on the scroll view stops it again.
         playPreview();
       }

       @Override
       public void onStopTrackingTouch(SeekBar seekBar)
       {
       }
     });

     loadSettings();

     // This switch saves nothing itself; it opens a system screen under request code 119. Its
     // checked state is set again from PowerManager when that result arrives in onActivityResult.
     switchBatteryOpti.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         try
         {
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
           {
             Intent intent = new Intent();
             String packageName = getPackageName();

             // If the app is already exempt, the general optimization list opens. Otherwise the
             // system asks directly for this package's exemption.
             if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName))
             {
               intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
             }
             else
             {
               intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
               intent.setData(Uri.parse("package:" + packageName));
             }

             // If no activity can handle the intent, the exception is caught below and a cont_24
             // toast is shown instead.
             startActivityForResult(intent, 119);
           }
         }
         catch (Exception e)
         {
           Toast.makeText(ProSettingActivity.this, getResources().getString(R.string.cont_24), Toast.LENGTH_LONG).show();
         }
       }
     });

     // Unlike the other switches, silent mode uses a checked-change listener. It therefore also
     // runs when loadSettings restores a checked state, and setSilentMode then saves the time
     // labels as they read at that moment.
     switchSilentMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
     {
       @Override
       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
       {
         setSilentMode(isChecked);
       }
     });

     // Click listeners fire only on user taps. loadSettings can call setChecked on these switches
     // without writing the value back.
     switchNotificationMode.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         if (switchNotificationMode.isChecked())
         {
           saveNotificationMode(true);
         }
         else
         {
           saveNotificationMode(false);
         }
       }
     });

     switchPickupMode.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         if (switchPickupMode.isChecked())
         {
           savePickupMode(true);
         }
         else
         {
           savePickupMode(false);
         }
       }
     });

     switchPowerOff.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         if (switchPowerOff.isChecked())
         {
           savePowerOff(true);
         }
         else
         {
           savePowerOff(false);
         }
       }
     });

     // saveTempMode also resets "nIsTh" and "nIsTa" to false whichever way the switch goes.
     switchTempLevel.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         if (switchTempLevel.isChecked())
         {
           saveTempMode(true);
         }
         else
         {
           saveTempMode(false);
         }
       }
     });

     // Auto execution and cable connection exclude each other
     switchAutoExec.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         // Turning one of the two on turns the other off, both in preferences and on screen.
         // Turning one off leaves the other as it was.
         if (switchAutoExec.isChecked())
         {
           saveAutoExecMode(true);
           saveCableOn(false);
           // setChecked does not fire the other switch's click listener, which is why its
           // preference is saved explicitly on the line before.
           switchCableOn.setChecked(false);
         }
         else
         {
           saveAutoExecMode(false);
         }
       }
     });

     switchCableOn.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         if (switchCableOn.isChecked())
         {
           saveCableOn(true);
           saveAutoExecMode(false);
           // This mirrors the auto-execution listener, so at most one of "autoExecMode" and
           // "cableOn" is true after any tap.
           switchAutoExec.setChecked(false);
         }
         else
         {
           saveCableOn(false);
         }
       }
     });

     switchSoundConnect.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         if (switchSoundConnect.isChecked())
         {
           saveSoundConnect(true);
         }
         else
         {
           saveSoundConnect(false);
         }
       }
     });

     switchNdch.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         if (switchNdch.isChecked())
         {
           saveNdch(true);
         }
         else
         {
           saveNdch(false);
         }
       }
     });

     switchEarphone.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View view)
       {
         if (switchEarphone.isChecked())
         {
           saveEarphone(true);
         }
         else
         {
           saveEarphone(false);
         }
       }
     });

     seekLowTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
     {
       @Override
       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
       {
         // The seek bar range is 0..19, set in onCreate, and anything above 19 is forced back to 19.
         // The clamped value is written back to the bar, shown in both units, and stored as ntl.
         int n = 19;

         if (progress <= 19)
           n = seekBar.getProgress();

         // When n equals the bar's current value, setProgress makes no change and does not call
         // this listener again.
         seekLowTemp.setProgress(n);

         txtLowTemp.setText(String.valueOf(n) + "\u2103");
         // Converts Celsius to Fahrenheit and rounds to one decimal through Math.round on tenths.
         // For example, 19 gives 34.2 + 32 = 66.2, and 15 gives 59.0.
         double degree = n * 1.8 + 32;
         degree = Math.round(degree*10);
         degree = degree / 10;
         txtLowTempF.setText(String.valueOf(degree) + "\u2109");
         putIntPreference("ntl", n);
         putBooleanPreference("nIsTa", false);
       }

       @Override
       public void onStartTrackingTouch(SeekBar seekBar)
       {
       }

       @Override
       public void onStopTrackingTouch(SeekBar seekBar)
       {
       }
     });

     seekHighTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
     {
       @Override
       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
       {
         // Values below 30 snap up to 30, so the usable range is 30 to 100 even though the bar
         // starts at 0. Dragging to 12 writes 30 back to the bar, shows 30℃ and 86.0℉, and stores
         // 30 as "ntm".
         int n = 30;

         if (progress >= 30)
           n = seekBar.getProgress();

         // A corrected value makes setProgress run this listener once more with 30. That call
         // passes the check and changes nothing further.
         seekHighTemp.setProgress(n);

         txtHighTemp.setText(String.valueOf(n) + "\u2103");
         double degree = n * 1.8 + 32;
         degree = Math.round(degree*10);
         degree = degree / 10;
         txtHighTempF.setText(String.valueOf(degree) + "\u2109");
         putIntPreference("ntm", n);
         putBooleanPreference("nIsTh", false);
       }

       @Override
       public void onStartTrackingTouch(SeekBar seekBar)
       {
       }

       @Override
       public void onStopTrackingTouch(SeekBar seekBar)
       {
       }
     });

     // Any touch on the scroll view stops the preview sound
     scrollView.setOnTouchListener(new View.OnTouchListener()
     {
       @Override
       public boolean onTouch(View view, MotionEvent event)
       {
         // Playback and the animation stop on ACTION_DOWN and on ACTION_UP; moves in between are
         // ignored.
         int action = event.getAction();

         if (action != MotionEvent.ACTION_DOWN)
         {
           if (action == MotionEvent.ACTION_UP)
           {
             releasePlayer();
             stopMotion();
           }
         }
         else
         {
           releasePlayer();
           stopMotion();
         }

         // Returning false leaves the event unconsumed, so the scroll view still scrolls.
         return false;
       }
     });
   }

   /**
    * Stores the texts shown in the two time labels and sets "nSilentMode" to true. The labels are
    * the only source of the times, so setTime updates a label before calling this.
    */
   private void saveSilentTimes()
   {
  	 SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
  	 SharedPreferences.Editor editor = sharedPref.edit();

     editor.putBoolean("nSilentMode", true);
     editor.putString("nStartTime", txtStartTime.getText().toString());
     editor.putString("nEndTime", txtEndTime.getText().toString());

   	 editor.apply();
   }

   /**
    * adView stays null until the posted loadBanner has run, so a pause or resume before that skips
    * the ad.
    */
   @Override
   public void onPause() {
       if (adView != null)
	   {
           adView.pause();
       }

       super.onPause();
   }

   @Override
   public void onResume() {
       super.onResume();

       if (adView != null)
	   {
           adView.resume();
       }
   }

   /**
    * Destroys the ad, releases the preview and writes back the stream volume recorded in onCreate.
    * The value stored as "nVolume" is kept, but the stream itself returns to its level from before
    * this screen opened.
    */
   @Override
   protected void onDestroy() {
       if (adView != null)
	   {
           adView.destroy();
       }

       // The navigation buttons call only finish(), so this is where their preview and volume
       // cleanup happens.
       releasePlayer();
	   restoreVolume();

       super.onDestroy();
   }

   /**
    * Requests the audio read permission for this API level and goes on to selectAlarmSong once it
    * is held. The codes are 2048 for READ_MEDIA_AUDIO on API 33+, 1008 for READ_EXTERNAL_STORAGE
    * on API 29 to 32, and 1004 for read plus write storage on API 23 to 28. Nothing is requested
    * below API 23. The results return through onRequestPermissionsResult under the same codes.
    */
   private void checkStoragePermission()
   {
	 try
	 {
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	   {
	     if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
		 {
	       ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 2048);
	     }
	     else
	     {
	       selectAlarmSong();
	     }
	   }
	   else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
	   {
	     if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		 {
	       ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1008);
	     }
	     else
	     {
	       selectAlarmSong();
	     }
	   }
	   else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	   {
	     // On API 23 to 28 both storage permissions must be held. If either is missing, both are
	     // requested together in read-then-write order, which is the order case 1004 checks.
	     if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
		 {
	       ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1004);
	     }
	     else
	     {
           selectAlarmSong();
         }
	   }
	   else
       {
         selectAlarmSong();
       }
     }
	 catch (ActivityNotFoundException anf)
     {
       // An ActivityNotFoundException skips the request and goes straight to song selection.
       selectAlarmSong();
     }
   }

   /**
    * Writes the recorded volume back to whichever stream "isRingTone" selects at the time of the
    * call. If the flag changed while this screen was open, only the newly selected stream is
    * restored.
    */
   private void restoreVolume()
   {
	 try
	 {
      if (audioManager != null)
      {
        if (!prefs.getBoolean("isRingTone", false))
		{
		   // FLAG_PLAY_SOUND makes the system play its volume feedback tone as the level is
		   // restored.
		   audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_PLAY_SOUND);
		}
		else
		{
		  audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, AudioManager.FLAG_PLAY_SOUND);
		}
      }
	 }
	 catch(Exception e)
	 {
	  requestNotificationPolicyAccess();
	 }
   }

  private void saveCableOn(boolean b)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();

    editor.putBoolean("cableOn", b);
	editor.apply();
  }

  private void saveNdch(boolean b)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();

    editor.putBoolean("ndch", b);
	editor.apply();
  }

  private void saveEarphone(boolean b)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();

    editor.putBoolean("ear", b);
	editor.apply();
  }

  /**
   * This save uses commit, which writes to disk synchronously on the calling thread; the other
   * save methods use apply.
   */
  private void saveNotificationMode(boolean b)
  {
  	try
	{
      SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPref.edit();

      editor.putBoolean("nNotificationMode", b);
      editor.commit();
    }
	catch (StringIndexOutOfBoundsException e)
	{
      Toast.makeText(getApplicationContext(), "You didn't enter a valid input!",  Toast.LENGTH_SHORT).show();
    }
  }

  private void savePickupMode(boolean b)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();

    editor.putBoolean("nPickupMode", b);
	editor.apply();
  }

  private void saveSoundConnect(boolean b)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();

    editor.putBoolean("nSndCnn", b);
	editor.apply();
  }

  private void savePowerOff(boolean b)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();

    editor.putBoolean("powOff", b);
    editor.apply();
  }

  private void saveAutoExecMode(boolean b)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();

    editor.putBoolean("autoExecMode", b);
    editor.apply();
  }

   /**
    * Turning silent mode on shows the time controls and saves the current labels. Turning it off
    * greys the labels, hides the buttons and clears only "nSilentMode", so the stored times remain
    * for the next time it is switched on.
    */
   private void setSilentMode(boolean b)
   {
     if (b)
	 {
       showSilentTimeViews();
       saveSilentTimes();
     }
	 else
	 {
       SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);

       txtStartTime.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorxml_color_42));
       txtEndTime.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorxml_color_42));
       txtStartLabel.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorxml_color_42));
       txtEndLabel.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorxml_color_42));

       // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift when
       // the mode is toggled.
       btnStartTime.setVisibility(View.INVISIBLE);
       btnEndTime.setVisibility(View.INVISIBLE);

       SharedPreferences.Editor editor = sharedPref.edit();
       editor.putBoolean("nSilentMode", false);
       editor.apply();
    }
  }

   /**
    * Changes appearance only and saves nothing. setSilentMode and loadSettings both call it.
    */
   private void showSilentTimeViews()
   {
       txtStartTime.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorxml_color_40));
       txtEndTime.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorxml_color_40));
       txtStartLabel.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorxml_color_11));
       txtEndLabel.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorxml_color_11));

       btnStartTime.setVisibility(View.VISIBLE);
       btnEndTime.setVisibility(View.VISIBLE);
   }

   /**
    * Stops the preview and restores the stream before opening the music screen with "parentview"
    * set to "SETTING". onDestroy repeats both steps later, and releasePlayer does nothing when the
    * player is already null.
    */
   private void openMusicActivity()
   {
     releasePlayer();
     restoreVolume();

     Intent intent = new Intent(getApplicationContext(), ProMusicActivity.class);
     intent.putExtra("parentview", "SETTING");
     startActivity(intent);
     finish();
     overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_from_left);
   }

   /**
    * Shared by the close button and the back key. It gives the slide-to-right exit animation after
    * the same cleanup as openMusicActivity.
    */
   private void closeActivity()
   {
     releasePlayer();
     restoreVolume();

     finish();
     overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_from_right);
   }

   /**
    * Opens the system ringtone picker with the current "pfrt" URI preselected, the silent entry
    * hidden and the default entry shown. onActivityResult handles request code 777 by storing the
    * picked URI back as "pfrt".
    */
   private void selectRingtone()
   {
	 SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);

   	 Intent intent = null;

	 String	songPathUri = sharedPref.getString("pfrt", "");

     try
     {
       Uri ringtonePathFromRingtone = Uri.parse(songPathUri);
   	   intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

   	   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
   	   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
   	   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
   	   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
   	   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtonePathFromRingtone);

   	   startActivityForResult(intent, 777);
     }
	 catch (Exception ex)
	 {
	   // If the picker cannot be opened, a cont_24 guide is shown for 2 seconds.
	   showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24), 2000);
     }
   }

   /**
    * Opens the same kind of picker for the alarm song, preselecting "ringToneUri", under request
    * code 888. Its result also sets "isRingTone", which switches the volume controls and the
    * preview to the ring stream.
    */
   private void selectAlarmRingtone()
   {
	 SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);

   	 Intent intent = null;
	 String	songPathUri = sharedPref.getString("ringToneUri", "");

     try
     {
       Uri ringtonePathFromRingtone = Uri.parse(songPathUri);

       intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
       intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
       intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
       intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
       intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
       intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtonePathFromRingtone);
       startActivityForResult(intent, 888);
     }
	 catch (Exception ex)
	 {
	   showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24), 2000);
     }
   }

   /**
    * Builds a two-button dialog for a denied media permission. Cancel dismisses it and falls back
    * to the ringtone picker. Confirm dismisses it and opens this app's details page in system
    * settings. Any exception while building or showing the dialog is dropped.
    */
   public void showMediaPermissionDialog()
   {
   	 try
	 {
       if (!isFinishing())
	   {
         final Dialog dialog = new Dialog(this);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setContentView(R.layout.pro_activity_question_dialog);

         if (dialog.getWindow() != null)
         {
           dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         }

         TextView txtMessage = dialog.findViewById(R.id.txtContent);
	 	 txtMessage.setText(getResources().getString(R.string.c_16));

	 	 Button btnCancel = dialog.findViewById(R.id.buttonCancel);
	 	 btnCancel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view)
		   {
	         switch (view.getId())
		     {
               // The ringtone picker opens only if the dialog was still showing, so a second tap
               // after dismissal does nothing.
               case R.id.buttonCancel:
		   	     if (!isFinishing())
				 {
                   if (dialog != null && dialog.isShowing())
				   {
                     dialog.dismiss();
                     selectAlarmRingtone();
		   	       }
			     }

			     break;
               default:
			     break;
		     }
           }
		 });

	 	 Button btnConfirm = dialog.findViewById(R.id.buttonConfirm);
	 	 btnConfirm.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view)
           {
         	 switch (view.getId())
             {
               case R.id.buttonConfirm:
		   	     if (!isFinishing())
				 {
                   if (dialog != null && dialog.isShowing())
				   {
                     dialog.dismiss();
                   }
		   	     }
		   	     try
			     {
   		           // The page is opened as a new task, and a failure to start it is ignored.
   		           Intent detailSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                   detailSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   startActivity(detailSettingsIntent);
   		         }
			     catch (Exception ignored)
			     {
			     }

                 break;

               default:
			     break;
			 }
           }
		 });

         // The dialog is shown only while the activity is not finishing, which avoids showing a
         // window for an activity on its way out.
         if (!isFinishing() && !dialog.isShowing())
			 dialog.show();
       }
     }
	 catch (Exception e1)
	 {
     }
  }

   /**
    * Offers the same two actions as showMediaPermissionDialog, with info_auth_text as the message.
    * handlePermissionDenied uses it below API 33 when no rationale is offered.
    */
   public void showStoragePermissionDialog()
   {
	 try
	 {
       if (!isFinishing())
	   {
         final Dialog dialog = new Dialog(this);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setContentView(R.layout.pro_activity_question_dialog);
         dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

         TextView txtMessage = dialog.findViewById(R.id.txtContent);
	 	 txtMessage.setText(getResources().getString(R.string.info_auth_text));

	 	 Button btnCancel = dialog.findViewById(R.id.buttonCancel);
	 	 btnCancel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view)
		   {
	         switch (view.getId())
			 {
               case R.id.buttonCancel:
		   	     if (!isFinishing())
				 {
                   if (dialog != null && dialog.isShowing())
				   {
                     dialog.dismiss();
                     selectAlarmRingtone();
		   	       }
			     }

			     break;

               default:
			     break;
		     }
           }
		 });

	 	 Button btnConfirm = dialog.findViewById(R.id.buttonConfirm);
	 	 btnConfirm.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view)
		   {
         	 switch (view.getId())
			 {
               case R.id.buttonConfirm:
		   	     if (!isFinishing())
				 {
                   if (dialog != null && dialog.isShowing())
                   {
				     dialog.dismiss();
                   }
		   	     }

                 try
		         {
   		           Intent detailSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                   // Only this storage variant adds CATEGORY_DEFAULT to the settings intent.
                   detailSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   detailSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           startActivity(detailSettingsIntent);
                 }
		         catch (Exception ignored)
		         {
		         }

                 break;

               default:
			     break;
			 }
         }
		 });

	     if (!isFinishing())
		 {
         	dialog.show();
		 }
       }
     }
     catch (Exception e1)
	 {
     }
  }

  /**
   * Stores the raw stream index as "nVolume". loadSettings restores it into seekVolume, using 9
   * when nothing has been saved.
   */
  public void saveVolume(int n)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
  	SharedPreferences.Editor editor = sharedPref.edit();

    editor.putInt("nVolume", n);
  	editor.apply();
  }


  /**
   * Lowers the volume by one, stopping at 0, and then starts a preview at the new level.
   */
  public void onMinusBtnClicked(View v)
  {
	try
	{
	  int n = seekVolume.getProgress();
      n = n - 1;

      if (n < 0)
        n = 0;

      // setProgress already runs the seek bar listener, which sets the stream and saves the value.
      // setVolume then repeats that work, so it still happens when the value is unchanged at 0 and
      // the listener does not fire.
      seekVolume.setProgress(n);
      txtVolume.setText(String.valueOf(n));

      setVolume(n);
      playPreview();
    }
	catch(Exception e)
	{
    }
  }

  /**
   * Raises the volume by one, up to the maximum of the stream chosen by "isRingTone", which
   * matches the bar's range. For example, with a music maximum of 15 and progress 15, n stays 15.
   */
  public void onPlusBtnClicked(View v)
  {
    int n = seekVolume.getProgress();
    n = n + 1;

    if (!prefs.getBoolean("isRingTone", false))
	{
      if (n > maxMusicVolume)
	    n = maxMusicVolume;
    }
    else
    {
      if (n > maxRingVolume)
        n = maxRingVolume;
    }

    seekVolume.setProgress(n);
    txtVolume.setText(String.valueOf(n));

	setVolume(n);
  	playPreview();
  }

  /**
   * Lowers the low threshold by one, stopping at 0, and repeats the listener's display and store
   * steps. For example, 15 becomes 14, shown as 14℃ and 57.2℉.
   */
  public void onLevelTemperatureMinMinusBtnClicked(View v)
   {
     int n = seekLowTemp.getProgress();
     n = n - 1;

     if (n < 0)
       n = 0;

     seekLowTemp.setProgress(n);

	 txtLowTemp.setText(String.valueOf(n) + "\u2103");
     double degree = n * 1.8 + 32;
     degree = Math.round(degree*10);
     degree = degree / 10;
     txtLowTempF.setText(String.valueOf(degree) + "\u2109");
     putIntPreference("ntl", n);
     putBooleanPreference("nIsTa", false);
   }

   /**
    * Raises the low threshold by one, up to 19, which matches the bar's maximum. For example, 18
    * becomes 19 and 66.2℉.
    */
   public void onLevelTemperatureMinPlusBtnClicked(View v)
   {
     int n = seekLowTemp.getProgress();
     n = n + 1;

     if (n > 19)
       n = 19;

     seekLowTemp.setProgress(n);

     txtLowTemp.setText(String.valueOf(n) + "\u2103");
     double degree = n * 1.8 + 32;
     degree = Math.round(degree*10);
     degree = degree / 10;
     txtLowTempF.setText(String.valueOf(degree) + "\u2109");
     putIntPreference("ntl", n);
     putBooleanPreference("nIsTa", false);
   }

   /**
    * Lowers the high threshold, stopping at 30 rather than 0, the same floor the seek bar listener
    * enforces. For example, 31 becomes 30 and 86.0℉, and a further tap keeps 30.
    */
   public void onLevelTemperatureMaxMinuBtnClicked(View v)
   {
     int n = seekHighTemp.getProgress();
     n = n - 1;

     if (n < 30)
       n = 30;

     seekHighTemp.setProgress(n);

     txtHighTemp.setText(String.valueOf(n)+ "\u2103");
     double degree = n * 1.8 + 32;
     degree = Math.round(degree*10);
     degree = degree / 10;
     txtHighTempF.setText(String.valueOf(degree )+ "\u2109");

     putIntPreference("ntm", n);
     putBooleanPreference("nIsTh", false);
   }

   /**
    * Raises the high threshold, up to 100, the bar's maximum, which shows 212.0℉.
    */
   public void onLevelTemperatureMaxPlusBtnClicked(View v)
   {
     int n = seekHighTemp.getProgress();
     n = n + 1;

     if (n > 100)
       n = 100;

     seekHighTemp.setProgress(n);

	 txtHighTemp.setText(String.valueOf(n)+ "\u2103");
     double degree = n * 1.8 + 32;
     degree = Math.round(degree*10);
     degree = degree / 10;
     txtHighTempF.setText(String.valueOf(degree )+ "\u2109");
     putIntPreference("ntm", n);
     putBooleanPreference("nIsTh", false);
   }

   /**
    * Both time buttons share showTimePicker and pass "E" or "S" to pick the label.
    */
   public void onEndClicked(View v)
   {
     showTimePicker("E");
   }

   public void onStartClicked(View v)
   {
     showTimePicker("S");
   }

   /**
    * Zero-pads the hour and minute into HH:mm, writes the result to the chosen label, and saves
    * both labels. For example, 7 and 5 give "07:05", and 23 and 0 give "23:00".
    */
   private void setTime(int hourOfDay, int minute, String se)
   {
     String timeSetString;
     String hour, min;

     hour = Integer.toString(hourOfDay);
     min = Integer.toString(minute);

     if (hourOfDay < 10)
       hour = "0" + hour;

     if (minute < 10)
       min = "0" + min;

     timeSetString = hour + ":" + min;

     if (se.equals("S"))
       txtStartTime.setText(timeSetString);
     else
       txtEndTime.setText(timeSetString);

     // This also sets "nSilentMode" to true, which matches the state here, since the picker opens
     // only while the switch is on.
     saveSilentTimes();
   }

   /**
    * Sets the switch and the guide text from PowerManager's exemption state. Below API 23 nothing
    * changes, and loadSettings hides the row there.
    */
   private void updateBatteryOptiStatus()
   {
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	 {
       PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

       if (pm != null)
	   {
         String packageName = getPackageName();

         if (pm.isIgnoringBatteryOptimizations(packageName))
		 {
           // setChecked does not fire the switch's click listener, so this sync does not reopen
           // the settings screen.
           switchBatteryOpti.setChecked(true);
		   txtBatteryGuide.setText(getResources().getString(R.string.c_13));
         }
		 else
		 {
           switchBatteryOpti.setChecked(false);
		   txtBatteryGuide.setText(getResources().getString(R.string.c_12));
         }
       }
     }
  }

   /**
    * Dispatches on the request code. resultCode is not checked, so a cancelled picker is
    * recognised only by a missing intent or a missing picked URI.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // Alarm ringtone result: stores the URI, switches "isRingTone" on, and confirms with a guide
      // dialog that closes after 2 seconds.
      if(requestCode == 888)
	  {
        if (null != intent)
		{
          Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

          if(uri != null)
		  {
            String uriString = uri.toString();

            SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("ringToneUri", uriString);
            editor.putBoolean("isRingTone", true);
        	editor.apply();

			final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pro_dialog_guide);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView contentTextview = dialog.findViewById(R.id.txt_content);
            TextView titleTextview = dialog.findViewById(R.id.txtTitle);
            titleTextview.setText(R.string.info_info_text);
            contentTextview.setText(R.string.info_song_complete_text);
            dialog.show();

            // A one-shot Timer dismisses the dialog after 2000 ms. Its task runs on the timer's
            // own thread.
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask()
		    {
              @Override
              public void run()
			  {
                if (!isFinishing())
				{
				  if (dialog != null && dialog.isShowing())
				  {
			  	    dialog.dismiss();
				  }
                }
                // Cancelling the timer inside its single task ends the timer thread once the
                // dismissal has run.
                timer.cancel();
              }
            };

            timer.schedule(timerTask, 2000);

    	  }
        }
      }
      else if(requestCode == 777)
	  {
		// Ringtone result from selectRingtone: stores the URI as "pfrt" and refreshes its label.
		if (null != intent)
		{
		  Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

		  if (uri != null)
		  {
		    String uriString = uri.toString();
		    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPref.edit();

		    editor.putString("pfrt", uriString);
		    // commit finishes the write before getRingtoneText reads "pfrt" back for the label.
		    editor.commit();

		  	txtRingtoneName.setText(getRingtoneText());
    	  }
        }
      }
      else if (requestCode == 119)
      {
        updateBatteryOptiStatus();
	    startBatteryService();
      }
  }

  /**
   * Stores the switch state as "nIsTm". The two follow-up writes go through separate helper calls.
   */
  private void saveTempMode(boolean b)
  {
    SharedPreferences sharedPref = getSharedPreferences("SBMSPP", MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();

    editor.putBoolean("nIsTm", b);
	editor.apply();

	// Any toggle of the temperature switch resets "nIsTh" and "nIsTa", the same flags the
	// threshold controls reset.
	putBooleanPreference("nIsTh", false);
	putBooleanPreference("nIsTa", false);

  }

  /**
   * Runtime permissions do not exist below API 23, so song selection starts directly. Otherwise
   * checkStoragePermission decides.
   */
  public void btnUpdateClicked(View v)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      selectAlarmSong();
    }
	else
    {
      checkStoragePermission();
    }
  }

  /**
   * Handles the three request codes used by checkStoragePermission. A grant continues to
   * selectAlarmSong; anything else goes to handlePermissionDenied, which checks the permission
   * again before choosing a dialog. Unknown codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
	{
	  // Code -1 is ignored and is not passed to the superclass.
	  case -1:
	    break;

	  case 1004:
	    // Code 1004 asked for read and then write storage, so both results must be granted, in
	    // that order.
	    if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
		{
          selectAlarmSong();
        }
		else
		{
          handlePermissionDenied();
        }

        break;

	  case 1008:
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		{
          selectAlarmSong();
        }
		else
		{
          handlePermissionDenied();
        }

        break;

	  case 2048:
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		{
          selectAlarmSong();
        }
		else
		{
          handlePermissionDenied();
        }

        break;

	  default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /**
   * The navigation buttons start their screen and finish this one without closeActivity's
   * animation. The preview and volume cleanup then runs in onDestroy.
   */
  public void onBtnVoiceSetClicked(View v)
  {
	Intent intent = new Intent(getApplicationContext(), ProTTSActivity.class);
    startActivity(intent);
    finish();
  }

  public void onBtnLangSetClicked(View v)
  {
	Intent intent = new Intent(getApplicationContext(), ProLanguageActivity.class);
   	startActivity(intent);
  	finish();
  }

  public void onBtnNotiSetClicked(View v)
  {
	Intent intent = new Intent(getApplicationContext(), ProNotiActivity.class);
	startActivity(intent);
	finish();
  }

  public void onBtnNotificationSetClicked(View v)
  {
    Intent intent = new Intent(getApplicationContext(), ProVibrateActivity.class);
	startActivity(intent);
	finish();
  }


  public void onBtnCautionNotificationSetClicked(View v)
  {
    Intent intent = new Intent(getApplicationContext(), ProCautionActivity.class);
	startActivity(intent);
	finish();
  }


  public void onBtnTrickleClicked(View v)
  {
    // Fast-charge mode for this charge; "ist" lets a countdown that already ran start again.
    String newValue = prefs.getBoolean("bfcm", false) ? "0" : "1";
    putString(this, "bfcm", newValue);
    putString(this, "ist", newValue);
    // The toast appends content_txt_73 when the new value is "1" and content_txt_33 when it is
    // "0".
    Toast.makeText(this, getResources().getString(R.string.layout_trickle) + ": "
      + getResources().getString(newValue.equals("1") ? R.string.content_txt_73 : R.string.content_txt_33), Toast.LENGTH_SHORT).show();
  }

  public void onBtnClose(View v)
  {
  	closeActivity();
  }

  /**
   * Back goes through closeActivity, so the slide-out animation and the volume restore also apply
   * to the system back key.
   */
  @Override
  public void onBackPressed()
  {
  	closeActivity();
  }

  /**
   * Sets the stream chosen by "isRingTone" with no UI flags and stores the value. Only a
   * SecurityException is caught here, while the seek bar listener catches any exception.
   */
  private void setVolume(int n)
  {
    try
	{
	  if (!prefs.getBoolean("isRingTone", false))
      {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, n,	0);
	  }
	  else
	  {
		audioManager.setStreamVolume(AudioManager.STREAM_RING, n, 0);
	  }

	  saveVolume(n);
    }
	catch(SecurityException e)
	{
      requestNotificationPolicyAccess();
    }
  }

  /**
   * Starts a preview unless a player already exists. Without "isRingTone" it plays the stored song
   * if its URI still resolves, and otherwise the bundled raw sound. With "isRingTone" it plays
   * "ringToneUri" on the ring stream, but only when that stream's volume is not 0. The animation
   * and toast appear in every case.
   */
  private void playPreview()
  {
    if (!prefs.getBoolean("isRingTone", false))
	{
      try
      {
    		String	selPath = getSharedPreferences("SBMSPP", MODE_PRIVATE).getString("alarmSongPath", ""); // 사용자가 선택한 벨소리
    		selPath = "content://media"+selPath;

    		Uri	uri = null;

        try
    		{
    		  uri = Uri.parse(selPath);
    		}
    		catch (Exception e)
    		{
    		}

        // A stored song that no longer resolves falls back to the bundled raw sound below.
        if (uri != null && StorageFiles.uriExists(this.getApplicationContext(), uri))
        {
          // setDataSource and prepare run synchronously on the UI thread before start.
          if (mediaPlayer == null)
          {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
          }
        }
        else
        {
          if (mediaPlayer == null)
          {
            // MediaPlayer.create returns a player that is already prepared, so only start is
            // needed.
            mediaPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
            mediaPlayer.start();

          }
        }
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }
  	else
    {
  	  try
  	  {
    		// 알람 벨소리 추가
    		Uri	ringtonePathFromRingtone = Uri.parse(prefs.getString("ringToneUri", ""));
    		ringtoneManager = new RingtoneManager(this);
    		ringtone = RingtoneManager.getRingtone(this, ringtonePathFromRingtone);

        // This reads the current ring stream volume, which the seek bar may already have changed,
        // not the ringVolume field recorded in onCreate.
        if (mediaPlayer == null)
        {
        	mediaPlayer = new MediaPlayer();
          mediaPlayer.setDataSource(this, ringtonePathFromRingtone);

          AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

          if (audioManager != null)
		  {
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0)
            {
     			      // The stream type has to be set before prepare for it to take effect.
     			      mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
   	          mediaPlayer.prepare();
   	          mediaPlayer.start();
            }
          }
        }
  		}
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // The motion image is reset to the animation-list drawable each time, and its frame animation
    // restarts.
    imgMotion.setVisibility(View.VISIBLE);
    imgMotion.setBackgroundResource(R.drawable.music_motion_list);
    motionAnimation = (AnimationDrawable) imgMotion.getBackground();
    motionAnimation.start();

    Toast toast = Toast.makeText(this, getResources().getString(R.string.content_txt_24), Toast.LENGTH_SHORT);
    toast.show();

    // When the sound ends, the completion listener releases the player and hides the animation, so
    // the next preview can create a new player.
    if(mediaPlayer != null)
	{
	  mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
	  {
        @Override
        public void onCompletion(MediaPlayer player)
		{
          releasePlayer();
          stopMotion();
        }
      });
      // Returning false tells MediaPlayer the error was not handled. MediaPlayer then calls the
      // completion listener, which releases the player in the same way.
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
	  {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra){
          return false;
        }
      });
   }
}

  /**
   * Can be called before any preview has run: a null animation is skipped, and the image is hidden
   * either way.
   */
  public void stopMotion()
  {
	if (motionAnimation != null)
        {
    	    motionAnimation.stop();
    	}

    	imgMotion.setVisibility(View.GONE);
  }


  /**
   * Setting the field to null is what lets playPreview create a new player next time.
   */
  private void releasePlayer()
  {
	if (mediaPlayer != null)
	{
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * Shows a title and content dialog and dismisses it after duration milliseconds, using a
   * one-shot Timer that cancels itself. The callers here pass 2000 or 7000. Nothing is shown once
   * the activity is finishing, and exceptions are dropped.
   */
  public void showGuideDialog(String titletxt, String contenttxt, int duration)
  {
    try
	{
      if (!isFinishing())
	  {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pro_dialog_guide);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView contentTextview = dialog.findViewById(R.id.txt_content);
        TextView titleTextview = dialog.findViewById(R.id.txtTitle);
        titleTextview.setText(titletxt);
        contentTextview.setText(contenttxt);
        dialog.show();

        // As in onActivityResult, cancelling inside the task ends the timer thread after its
        // single run.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask()
		{
          @Override
          public void run()
		  {
            if (!isFinishing())
			{
              if (dialog != null && dialog.isShowing())
			  {
                dialog.dismiss();
              }
            }
            timer.cancel();
          }
        };

        timer.schedule(timerTask, duration);
      }
    }
	catch(Exception ignored)
	{
    }
  }

  /**
   * Looks through the running services for the class name that belongs to this API level, the same
   * split that startBatteryService uses. The names are fixed strings, so renaming or moving either
   * service class stops the match.
   */
  public boolean isServiceRunning(Context context)
  {
    try
	{
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

      // Integer.MAX_VALUE asks for the whole list without a limit.
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	  {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
          if ("galtetia.SmartBatteryManagement.ProAndQBatteryService".equals(service.service.getClassName()))
          {
            return true;
          }
        }
        else
        {
          if ("galtetia.SmartBatteryManagement.ProBatteryService".equals(service.service.getClassName()))
          {
            return true;
          }
        }
      }
    }
	catch(Exception e)
	{
    }

    // Any exception also gives false, in which case startBatteryService tries to start the
    // service.
    return false;
  }

  /**
   * Copies the stored values into the views. onCreate calls it once, after every listener is
   * attached. Its setProgress calls therefore run the seek bar listeners and store their values
   * again, while switches that have only click listeners stay silent.
   */
  public void loadSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      switchAutoExec.setChecked(prefs.getBoolean("autoExecMode", false));
      // apply() updates the in-memory preferences right away, so the later reads in this method
      // return false on API 33+. Both switches end up unchecked, and their rows are hidden anyway.
      saveAutoExecMode(false);
      switchCableOn.setChecked(prefs.getBoolean("cableOn", false));
      saveCableOn(false);
      // The auto-execution and cable rows are hidden on API 33+, after both values have been
      // forced to false.
      findViewById(R.id.autoExecLayout).setVisibility(View.GONE);
      findViewById(R.id.cableConnectLayout).setVisibility(View.GONE);
    }
	else
    {
      switchAutoExec.setChecked(prefs.getBoolean("autoExecMode", false));
      switchCableOn.setChecked(prefs.getBoolean("cableOn", false));
    }

    // The battery optimization row is shown only from API 23, where PowerManager can report the
    // exemption.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
    	findViewById(R.id.battery_opti_layout).setVisibility(View.VISIBLE);
    	updateBatteryOptiStatus();
    }
	else
	{
    	findViewById(R.id.battery_opti_layout).setVisibility(View.GONE);
    }

    int n = prefs.getInt("nVolume", 9);
    // This fires the seekVolume listener, which calls setStreamVolume and saveVolume with the stored
    // value. setMax must already have run, because a stored value above the stream maximum is
    // clamped to it first. The default of 9 applies only when nVolume was never saved.
    seekVolume.setProgress(n);
    txtVolume.setText(String.valueOf(n));

    // A stored true fires the checked-change listener. setSilentMode(true) then shows the time
    // views and saves the labels before they are filled in below. showSilentTimeViews here repeats
    // the display step.
    boolean isChecked=prefs.getBoolean("nSilentMode", false);
    switchSilentMode.setChecked(isChecked);

    if (isChecked)
    {
      showSilentTimeViews();
    }

    // "23:00" and "08:00" are used only when no times have been stored.
    txtStartTime.setText(prefs.getString("nStartTime", "23:00"));
    txtEndTime.setText(prefs.getString("nEndTime", "08:00"));
    switchNotificationMode.setChecked(prefs.getBoolean("nNotificationMode", false));
    switchPickupMode.setChecked(prefs.getBoolean("nPickupMode", false));
    switchTempLevel.setChecked(prefs.getBoolean("nIsTm", false));

    // The default is 15, shown as 59.0℉. When the stored value differs from the bar's current
    // progress, setProgress runs the listener, which stores "ntl" again and resets "nIsTa".
    n = prefs.getInt("ntl", 15);
    seekLowTemp.setProgress(n);

    txtLowTemp.setText(String.valueOf(n)+ "\u2103");
    double degree = n * 1.8 + 32;
    degree = Math.round(degree*10);
    degree = degree / 10;
    txtLowTempF.setText(String.valueOf(degree)+ "\u2109");

    // The default is 35, shown as 95.0℉. Through the listener, a stored value below 30 is raised
    // to 30 on the bar and in "ntm", although this method's labels still show the stored number.
    n = prefs.getInt("ntm", 35);
    seekHighTemp.setProgress(n);

    txtHighTemp.setText(String.valueOf(n)+ "\u2103");
    degree = n * 1.8 + 32;
    degree = Math.round(degree*10);
    degree = degree / 10;
    txtHighTempF.setText(String.valueOf(degree)+ "\u2109");

    boolean enableNoti = prefs.getBoolean("enableNoti", false);

    // Below API 26 the label follows "enableNoti". From API 26 on it always shows content_txt_73.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
    {
      if (enableNoti == true)
      {
        txtNotiStatus.setText(getResources().getString(R.string.content_txt_73));
      }
      else
      {
        txtNotiStatus.setText(getResources().getString(R.string.content_txt_33));
      }
	}
    else
    {
      txtNotiStatus.setText(getResources().getString(R.string.content_txt_73));
	}

    // Only the values 0, 1 and 2 have a label. Any other value leaves the layout's text in place.
    n = prefs.getInt("nAlertMode", 0);

    if (n == 0)
    {
      txtAlertMode.setText(getResources().getString(R.string.content_txt_58));
    }
    else if (n == 1)
    {
      txtAlertMode.setText(getResources().getString(R.string.content_txt_59));
    }
    else if (n == 2)
    {
      txtAlertMode.setText(getResources().getString(R.string.cont_1));
    }

    // 0 and 1, and any negative value, show content_txt_73. 2 and above show content_txt_33.
    n = prefs.getInt("nBatteryStatusCautionAlert", 0);

    if (n < 2)
    {
      txtCautionStatus.setText(getResources().getString(R.string.content_txt_73));
    }
	else
	{
      txtCautionStatus.setText(getResources().getString(R.string.content_txt_33));
	}

    boolean tl = prefs.getBoolean("nTLow", false);
    boolean tvl = prefs.getBoolean("nTVeryLow", false);
    boolean tvvl = prefs.getBoolean("nVeryVeryLow", false);
    boolean tFirst = prefs.getBoolean("nTFirst", false);
    n = prefs.getInt("lowsel", 0);

    // If none of the four flags is set and "lowsel" is 0 or less, the status shows content_txt_33
    // and the nine integer keys below are all reset to 0 in a single apply.
    if (!tl&&!tvl&&!tvvl&&!tFirst&&(n<=0))
	{
      txtLowAlertStatus.setText(getResources().getString(R.string.content_txt_33));

      SharedPreferences.Editor editor = prefs.edit();

      editor.putInt("tc", 0);
      editor.putInt("t30", 0);
      editor.putInt("t25", 0);
      editor.putInt("t2", 0);
      editor.putInt("t5", 0);
      editor.putInt("t20", 0);
      editor.putInt("t15", 0);
      editor.putInt("t10", 0);
      editor.putInt("t7", 0);

      editor.apply();
    }
    else
    {
      txtLowAlertStatus.setText(getResources().getString(R.string.content_txt_73));
    }

    // The count defaults to 10 and is followed by the cont_txt_16 unit text.
    n=prefs.getInt("nTrickleTimes", 10);
    txtTrickleTimes.setText(String.valueOf(n)+ " " + getResources().getString(R.string.cont_txt_16));

    // When "nBatteryLevel" was never stored, the label ends in ": 100%".
    String	strBL = getResources().getString(R.string.content_txt_94) +" : " +String.valueOf(prefs.getInt("nBatteryLevel", 100)) + "%";
    txtBatteryLevel.setText(strBL);

    boolean powOff=prefs.getBoolean("powOff", false);
    switchPowerOff.setChecked(powOff);

    txtRingtoneName.setText(getRingtoneText());

    // Both switches are read again here. On API 33+ they read false, because of the saves at the
    // top of this method.
    isChecked = prefs.getBoolean("autoExecMode", false);
    switchAutoExec.setChecked(isChecked);

    isChecked = prefs.getBoolean("cableOn", false);
    switchCableOn.setChecked(isChecked);

    // These three switches default to on when nothing is stored. On API 33+, "ear" was already
    // forced to false in onCreate.
    isChecked = prefs.getBoolean("nSndCnn", true);
    switchSoundConnect.setChecked(isChecked);

    isChecked = prefs.getBoolean("ndch", true);
    switchNdch.setChecked(isChecked);

    isChecked = prefs.getBoolean("ear", true);
    switchEarphone.setChecked(isChecked);

    // Maps the stored language index to its label. Index 0 uses the cont_txt_6 resource, and 2 to
    // 78 use fixed native names. There is no branch for 1 or for values above 78, so those keep
    // the layout's text.
    n = prefs.getInt("sLangRdo", 0);
    TextView txtLanguage = findViewById(R.id.txtView2);

    if (n == 0)
    {
      txtLanguage.setText(getResources().getString(R.string.cont_txt_6));
    }
    else if(n == 2)
    {
      txtLanguage.setText("English(US)");
    }
    else if (n == 3)
    {
      txtLanguage.setText("한국어");
    }
    else if (n == 4)
    {
      txtLanguage.setText("日本語");
    }
    else if (n == 5)
    {
      txtLanguage.setText("Italiano");
    }
    else if (n == 6)
    {
      txtLanguage.setText("Deutsch");
    }
    else if (n == 7)
    {
      txtLanguage.setText("Français");
    }
    else if (n == 8)
    {
      txtLanguage.setText("中文 (简体)");
    }
    else if (n == 9)
    {
      txtLanguage.setText("中文 (繁體)");
    }
    else if(n==10)
    {
      txtLanguage.setText("Tiếng Việt");
    }
    else if(n==11)
    {
      txtLanguage.setText("ภาษาไทย");
    }
    else if(n==12)
    {
      txtLanguage.setText("Bahasa Indonesia");
    }
    else if(n==13)
    {
      txtLanguage.setText("Español");
    }
    else if(n==14)
    {
      txtLanguage.setText("Português (Brasil)");
    }
    else if (n==15)
    {
      txtLanguage.setText("Português (Portugal)");
    }
    else if (n==16)
    {
      txtLanguage.setText("ພາສາລາວ");
    }
    else if (n==17)
    {
      txtLanguage.setText("ភាសាខ្មែរ");
    }
    else if (n==18)
    {
      txtLanguage.setText("Af-Soomaali");
    }
    else if (n==19)
    {
      txtLanguage.setText("Afrikaans");
    }
    else if (n==20)
    {
      txtLanguage.setText("Azərbaycan dili");
    }
    else if (n==21)
    {
      txtLanguage.setText("Bahasa Melayu");
    }
    else if (n==22)
    {
      txtLanguage.setText("Basa Jawa");
    }
    else if (n==23)
    {
      txtLanguage.setText("Bosanski");
    }
    else if (n==24)
    {
      txtLanguage.setText("Català");
    }
    else if (n==25)
    {
      txtLanguage.setText("Čeština");
    }
    else if (n==26)
    {
      txtLanguage.setText("Dansk");
    }
    else if (n==27)
    {
      txtLanguage.setText("Eesti");
    }
    else if (n==28)
    {
      txtLanguage.setText("Euskara");
    }
    else if (n==29)
    {
      txtLanguage.setText("Frysk");
    }
    else if (n==30)
    {
      txtLanguage.setText("Gaeilge");
    }
    else if (n==31)
    {
      txtLanguage.setText("Galego");
    }
    else if (n==32)
    {
      txtLanguage.setText("Hausa");
    }
    else if (n==33)
    {
      txtLanguage.setText("Hrvatski");
    }
    else if (n==34)
    {
      txtLanguage.setText("Íslenska");
    }
	else if (n==35)
    {
      txtLanguage.setText("Kiswahili");
    }
    else if (n==36)
    {
      txtLanguage.setText("Kreyòl Ayisyen");
    }
	else if (n==37)
    {
      txtLanguage.setText("Latviešu");
    }
	else if (n==38)
    {
      txtLanguage.setText("Lietuvių");
    }
	else if (n==39)
    {
      txtLanguage.setText("Magyar");
    }
	else if (n==40)
    {
      txtLanguage.setText("Malagasy");
	}
	else if (n==41)
    {
      txtLanguage.setText("Malti");
    }
	else if(n==42)
    {
      txtLanguage.setText("Nederlands");
    }
	else if(n==43)
    {
      txtLanguage.setText("Norsk (bokmål)");
    }
    else if(n==44)
    {
      txtLanguage.setText("O'zbek");
    }
	else if(n==45)
    {
      txtLanguage.setText("Polski");
    }
    else if (n==46)
    {
      txtLanguage.setText("Română");
    }
    else if (n==47)
    {
      txtLanguage.setText("Shqip");
    }
    else if (n==48)
    {
      txtLanguage.setText("Slovenčina");
    }
    else if (n==49)
    {
      txtLanguage.setText("Slovenščina");
    }
    else if (n==50)
    {
      txtLanguage.setText("Suomi");
    }
    else if (n==51)
    {
      txtLanguage.setText("Svenska");
    }
    else if (n==52)
    {
      txtLanguage.setText("Türkçe");
    }
	else if (n==53)
    {
      txtLanguage.setText("Ελληνικά");
    }
	else if (n==54)
    {
      txtLanguage.setText("Беларуская");
    }
	else if (n==55)
    {
      txtLanguage.setText("Български");
    }
	else if (n==56)
    {
      txtLanguage.setText("кыргызча");
    }
	else if (n==57)
    {
      txtLanguage.setText("Қазақша");
    }
	else if (n==58)
    {
      txtLanguage.setText("Македонски");
    }
	else if (n==59)
    {
      txtLanguage.setText("Монгол");
    }
    else if (n==60)
    {
      txtLanguage.setText("Русский");
    }
    else if (n==61)
    {
      txtLanguage.setText("Српски");
    }
    else if (n==62)
    {
      txtLanguage.setText("Українська");
    }
    else if (n==63)
    {
	  txtLanguage.setText("ქართული");
    }
    else if (n==64)
    {
      txtLanguage.setText("Հայերեն");
    }
    else if (n==65)
    {
	  txtLanguage.setText("\u200f\u05e2\u05d1\u05e8\u05d9\u05ea\u200f");
    }
    else if (n==66)
    {
	  txtLanguage.setText("\u200f\u0627\u0631\u062f\u0648\u200f");
    }
    else if (n==67)
    {
	  txtLanguage.setText("\u200f\u0627\u0644\u0639\u0631\u0628\u064a\u0629\u200f");
    }
    else if (n==68)
    {
      txtLanguage.setText("\u200f\u067e\u069a\u062a\u0648\u200f");
    }
    else if (n==69)
    {
	  txtLanguage.setText("\u200f\u0641\u0627\u0631\u0633\u06cc\u200f");
    }
    else if (n==70)
    {
      txtLanguage.setText("አማርኛ");
    }
    else if (n==71)
    {
      txtLanguage.setText("नेपाली");
    }
    else if (n==72)
    {
      txtLanguage.setText("मराठी");
    }
    else if (n==73)
    {
      txtLanguage.setText("हिन्दी");
    }
    else if (n==74)
    {
      txtLanguage.setText("বাংলা");
    }
    else if (n==75)
    {
      txtLanguage.setText("ગુજરાતી");
    }
    else if (n==76)
    {
      txtLanguage.setText("தமிழ்");
    }
    else if (n==77)
    {
      txtLanguage.setText("తెలుగు");
    }
    else if (n==78)
    {
      txtLanguage.setText("മലയാളം");
    }
  }
}
