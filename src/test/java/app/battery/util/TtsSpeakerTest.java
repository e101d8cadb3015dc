/*
 * Robolectric tests of TtsSpeaker using the shadow TextToSpeech and AudioManager. A call to speak
 * raises STREAM_MUSIC to nVolume at once and accepts only one pending text. When the engine
 * reports success and the language is available, it speaks in the default locale. When the
 * utterance is done, or the language is unavailable, the speaker restores the volume and shuts the
 * engine down.
 */
package app.battery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TtsSpeakerTest {

    @Test
    public void speaksInTheDeviceLanguageAtTheChosenVolumeAndRestoresItWhenDone() {
        Context ctx = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Starts at volume 3 so that a restore can be told apart from the chosen volume of 12.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ctx.getSharedPreferences("SBMSPP", 0).edit().putInt("nVolume", 12).commit();
        // Makes the default locale available to the shadow engine. The second test skips this, so
        // the language check fails there.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());

        TtsSpeaker speaker = new TtsSpeaker(ctx);
        assertTrue(speaker.speak("Battery low"));
        // A second text is refused while the first is still waiting for the engine.
        assertFalse(speaker.speak("dropped while the first is pending"));
        // The volume is raised when speak is called, before the engine has even initialised.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.getDefault(), shadowOf(tts).getCurrentLanguage());
        assertEquals("Battery low", shadowOf(tts).getLastSpokenText());

        // The utterance id is the speaker's hashCode as a string, so only this id ends the
        // utterance.
        shadowOf(tts).getUtteranceProgressListener().onDone(String.valueOf(speaker.hashCode()));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void whenTheEngineCannotSpeakTheLanguageItIsReleasedAndTheVolumeRestored() {
        Context ctx = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        TtsSpeaker speaker = new TtsSpeaker(ctx);
        speaker.speak("Battery low");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Initialisation succeeds but the language is not available, so nothing is spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(tts).isShutdown());
        // Once the engine is released, a new text is accepted again.
        assertTrue(speaker.speak("tried again"));
    }
}
