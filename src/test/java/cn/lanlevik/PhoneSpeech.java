/*
 * The phone's speech engine for Phone: Robolectric's TextToSpeech shadow, which names no default
 * engine, with the engine that a phone has installed.
 */
package cn.lanlevik;

import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class PhoneSpeech extends ShadowTextToSpeech {
    @Implementation
    protected String getDefaultEngine() { return "phone.speech"; }
}
