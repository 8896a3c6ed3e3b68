/*
 * The host's part of a phone for MainActivity under Robolectric: it starts the activity (create,
 * start, resume), lets the main looper run the time that passes, hands keys to the activity as
 * key down and key up, and plays the speech engine, which reports itself ready and each
 * utterance's start and end. A dialog is read as a screen reader reads it and its items are
 * tapped; a screen that the game opens for a result (the settings page for all-files access, the
 * system file picker) is answered as the user would answer it. It holds no game logic.
 */
package cn.lanlevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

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
        // The shown window takes the input focus, as on a phone.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // The phone has shared storage, to which a fresh install has no all-files access yet.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        allFilesAccess(android.app.AppOpsManager.MODE_DEFAULT);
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

    /** Presses each key, or waits a number of milliseconds, and returns what was spoken. */
    List<String> keys(String script) {
        for (String token : script.split(" ")) {
            if (token.matches("\\d+")) run(Long.parseLong(token));
            else press(token, 100);
            run(600);
        }
        return heard();
    }

    /** The dialog on the screen, or null. */
    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A dialog as a screen reader reads it: title, message, then each item numbered from 1. */
    static String read(AlertDialog dialog) {
        ShadowAlertDialog shown = shadowOf(dialog);
        StringBuilder text = new StringBuilder(String.valueOf(shown.getTitle()));
        if (shown.getMessage() != null) text.append("：").append(shown.getMessage());
        CharSequence[] items = shown.getItems();
        for (int i = 0; items != null && i < items.length; i++) text.append(" ").append(i + 1).append(". ").append(items[i]);
        return text.toString();
    }

    /** Taps item n (from 1) of the dialog on the screen; 0 taps its cancel button. */
    void tap(int item) {
        AlertDialog dialog = dialog();
        if (item == 0) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        else shadowOf(dialog).clickOnItem(item - 1);
        run(0);
    }

    /** The newest screen that the game opened, or null; it stays open until answered. */
    Intent opened() {
        ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /**
     * Answers the newest screen that the game opened: the settings page with all-files access
     * granted (a null file), or the file picker with the chosen file.
     */
    void answer(File file) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (file == null) allFilesAccess(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(next.intent, android.app.Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        run(0);
    }

    /**
     * Another app takes the newest share: it reads the stream that the chooser hands on, through
     * the content resolver, and returns what it read.
     */
    byte[] receiveShare() throws java.io.IOException {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            return in.readAllBytes();
        } finally {
            shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
            run(0);
        }
    }

    /** The user comes back from the newest screen that the game opened without choosing. */
    void back() {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_CANCELED, null);
        run(0);
    }

    /** The user copies the text, as from another app. */
    void copy(String text) {
        activity.getSystemService(android.content.ClipboardManager.class)
                .setPrimaryClip(android.content.ClipData.newPlainText("text", text));
    }

    /** The user leaves the game for another app for the given time, then comes back to it. */
    void away(long millis) {
        controller.windowFocusChanged(false).pause().stop();
        run(millis);
        controller.restart().resume().windowFocusChanged(true);
        run(0);
    }

    private void allFilesAccess(int mode) {
        shadowOf(activity.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), mode);
    }

    /**
     * Touches the screen with one finger per path, each {x0, y0, x1, y1} in fractions of the
     * screen: the fingers land in order, slide together in ten steps over the given time, and
     * lift in reverse order.
     */
    void touch(float[][] paths, long millis) {
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        long down = SystemClock.uptimeMillis();
        for (int n = 1; n <= paths.length; n++)
            touchEvent(down, n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, n, paths, 0, width, height);
        for (int step = 1; step <= 10; step++) {
            run(millis / 10);
            touchEvent(down, MotionEvent.ACTION_MOVE, paths.length, paths, step / 10f, width, height);
        }
        for (int n = paths.length; n >= 1; n--)
            touchEvent(down, n == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, n, paths, 1, width, height);
        run(0);
    }

    private void touchEvent(long down, int action, int fingers, float[][] paths, float done, int width, int height) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = width * (paths[i][0] + (paths[i][2] - paths[i][0]) * done);
            coords[i].y = height * (paths[i][1] + (paths[i][3] - paths[i][1]) * done);
        }
        int masked = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                ? action | ((fingers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), masked, fingers,
                properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
