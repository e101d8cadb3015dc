/*
 * Speaks one message through TextToSpeech at a stored music-stream volume, then restores the
 * previous volume. The constructor changes the volume; speak starts an engine; onInit speaks the
 * pending message; onUtteranceCompleted restores the volume, shuts the engine down and resets tts
 * so speak can run again. While an engine is alive, speak drops its message and returns false.
 */
package app.battery.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class TtsSpeaker extends BaseActivity implements TextToSpeech.OnInitListener
        , TextToSpeech.OnUtteranceCompletedListener {

    private Context context;
    private AudioManager audioManager;
    private TextToSpeech tts;

    /**
     * Held from speak until onInit hands it to the engine.
     */
    private String pendingMessage;
    /**
     * The music volume captured before the constructor overrides it.
     */
    private int savedVolume;

    /**
     * Saves the current stream volume and at once applies the stored "nVolume" (default 9). The
     * saved value comes back when an utterance completes or the engine cannot speak.
     */
    public TtsSpeaker(Context context) {
        this.savedVolume = 0;
        this.tts = null;
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.context.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE).getInt("nVolume", 9), AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Opens the system screen for installing TTS voice data. NEW_TASK lets a non-activity context
     * start it, and startActivity throws ActivityNotFoundException if nothing handles the action.
     */
    public static void openTtsInstall(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * true only means an engine was started; the message is spoken later, and only if onInit
     * succeeds.
     */
    public boolean speak(String message) {
        boolean flag = false;
        if (this.tts == null) {
            this.pendingMessage = message;
            this.tts = new TextToSpeech(this.context, this);
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                Locale locale = Locale.getDefault();

                status = this.tts.setLanguage(locale);

                if (status != TextToSpeech.LANG_MISSING_DATA && status != TextToSpeech.LANG_NOT_SUPPORTED) {

                    // A rate of 0.9 is a little slower than the normal 1.0.
                    this.tts.setSpeechRate(0.9F);

                    this.tts.setOnUtteranceCompletedListener(this);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("utteranceId", "MessageId");
                    String utteranceId = "" + hashCode();
                    // QUEUE_FLUSH drops anything already queued on this engine. The id ties the
                    // completion callback to this utterance.
                    this.tts.speak(this.pendingMessage, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                } else {
                    // Ends as a spoken message does: the volume is restored, the engine shut
                    // down and tts reset, so a later speak call can try again.
                    onUtteranceCompleted(null);
                }
            } else {
                // An engine that failed to start is handled like a finished utterance, so the
                // volume is restored as well.
                onUtteranceCompleted(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Puts back the volume saved by the constructor. The same instance can then speak again,
        // but its later utterances do not apply the stored volume again.
        if (this.audioManager != null)
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, AudioManager.FLAG_PLAY_SOUND);
        this.tts.shutdown();
        this.tts = null;
    }
}
