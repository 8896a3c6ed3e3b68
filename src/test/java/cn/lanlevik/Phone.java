/*
 * The host's part of a phone for MainActivity under Robolectric: it starts the activity (create,
 * start, resume), lets the main looper run the time that passes, hands keys to the activity as
 * key down and key up, and plays the speech engine, which reports itself ready and each
 * utterance's start and end. It holds no game logic.
 */
package cn.lanlevik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

final class Phone {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int heard;

    Phone() {
        // The phone has a Simplified Chinese voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The engine binds and reports itself ready, as a phone's engine does after start.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        run(0);
    }

    /** Lets the main looper run the given time; the speech shadow posts each start and end. */
    void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What was spoken since the last call, in order. */
    List<String> heard() {
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getSpokenTextList();
        List<String> fresh = List.copyOf(spoken.subList(heard, spoken.size()));
        heard = spoken.size();
        return fresh;
    }

    /**
     * Parses a key such as "DPAD_UP", "ENTER", "a" or "CTRL+DPAD_LEFT" into its key code and
     * meta state; an unknown name gives null.
     */
    static int[] key(String name) {
        int meta = 0;
        String[] parts = name.toUpperCase(Locale.ROOT).split("\\+");
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i]) {
                case "SHIFT" -> meta |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
                case "CTRL" -> meta |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
                case "ALT" -> meta |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
                default -> { return null; }
            }
        }
        try {
            return new int[] {KeyEvent.class.getField("KEYCODE_" + parts[parts.length - 1]).getInt(null), meta};
        } catch (ReflectiveOperationException unknown) {
            return null;
        }
    }

    void down(int[] key) { send(KeyEvent.ACTION_DOWN, key); }
    void up(int[] key) { send(KeyEvent.ACTION_UP, key); }

    private long downTime;

    private void send(int action, int[] key) {
        long now = SystemClock.uptimeMillis();
        if (action == KeyEvent.ACTION_DOWN) downTime = now;
        activity.dispatchKeyEvent(new KeyEvent(downTime, now, action, key[0], 0, key[1]));
    }

    /** Presses and releases a key, holding it for the given time. */
    void press(String name, long hold) {
        int[] key = key(name);
        down(key);
        run(hold);
        up(key);
        run(0);
    }
}
