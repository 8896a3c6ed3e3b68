/*
 * Maps hardware key events to command strings for a Gestures.Sink and repeats some commands while
 * their key is held. handle() sends a command on the first press and, when repeat is allowed,
 * records a Held entry under the key code. timer() must be called regularly to send every entry
 * whose due time has passed and reschedule it. release(), device removal or change, and cancel()
 * remove entries. System key repeats are ignored, so all repetition comes from timer().
 */
package cn.lanlevik;

import android.hardware.input.InputManager;
import android.util.SparseArray;
import android.view.KeyEvent;

final class GameKeyboard implements InputManager.InputDeviceListener {
    /**
     * Holds one repeat per key code and remembers the device that pressed it, so a release from
     * another device leaves the entry in place.
     */
    private static final class Held {
        final int device;
        final String command;
        final int interval;
        final boolean needsShift;
        long due;
        Held(KeyEvent event, String command, int interval) {
            device = event.getDeviceId();
            this.command = command;
            this.interval = interval;
            // Records that the press needed Shift, so releasing Shift ends the repeat. repeatFire
            // is exempt and keeps repeating after Shift is let go.
            needsShift = event.isShiftPressed() && !command.equals("repeatFire");
            // The first repeat comes one interval after the press, timed on the event clock, so
            // timer()'s now must come from that clock too.
            due = event.getEventTime() + interval;
        }
    }

    private final Gestures.Sink sink;
    private final SparseArray<Held> held = new SparseArray<>();

    GameKeyboard(Gestures.Sink sink) {
        this.sink = sink;
    }

    void cancel() {
        held.clear();
    }

    @Override public void onInputDeviceAdded(int device) {}
    @Override public void onInputDeviceChanged(int device) { onInputDeviceRemoved(device); }
    @Override public void onInputDeviceRemoved(int device) {
        // Walks backward so removeAt does not shift entries that have not been checked yet.
        for (int index = held.size() - 1; index >= 0; --index)
            if (held.valueAt(index).device == device) held.removeAt(index);
    }

    void release(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Held current = held.get(keyCode);
        // Only the device that started a repeat can stop it by releasing the key.
        if (current != null && current.device == event.getDeviceId()) held.remove(keyCode);
        // Releasing either Shift also stops that device's shifted repeats, such as Shift+Left,
        // even while their own key stays down.
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            for (int index = held.size() - 1; index >= 0; --index) {
                Held action = held.valueAt(index);
                if (action.device == event.getDeviceId() && action.needsShift)
                    held.removeAt(index);
            }
        }
    }

    void timer(long now) {
        for (int index = 0; index < held.size(); ++index) {
            Held action = held.valueAt(index);
            if (now < action.due) continue;
            // The next due time counts from now, not from the old due time, so a late tick sends
            // one command rather than a burst. With interval 180, due 1,000 and a call at 1,050,
            // the next due time is 1,230.
            action.due = now + action.interval;
            sink.act(action.command);
        }
    }

    /**
     * Returns true for any bound key, including its up and repeat events, so those are consumed
     * without acting; unbound keys return false.
     */
    boolean handle(KeyEvent event, boolean allowRepeat) {
        String command = binding(event);
        if (command == null) return false;
        // Only the first, uncanceled down event acts.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                && !event.isCanceled()) {
            if (allowRepeat) {
                int interval = switch (command) {
                    case "left", "right" -> 180;
                    // Plain forward and backward never repeat; only their Shift forms repeat,
                    // every 180 ms. Commands with interval 0 still run once.
                    case "forward", "backward" -> event.isShiftPressed() ? 180 : 0;
                    case "turnLeft", "turnRight" -> 100;
                    case "fire" -> 300;
                    default -> 0;
                };
                // A held fire key sends repeatFire on later ticks after the first fire. A new
                // press of the same key code replaces its old entry.
                if (interval > 0) held.put(event.getKeyCode(), new Held(event,
                        command.equals("fire") ? "repeatFire" : command, interval));
            }
            sink.act(command);
        }
        return true;
    }

    private static String binding(KeyEvent event) {
        int key = event.getKeyCode();
        // hasModifiers needs exactly that modifier, so Ctrl+Shift+Left matches no group and
        // returns null. A key missing from a group's switch also reaches the null return.
        if (event.hasModifiers(KeyEvent.META_CTRL_ON))
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT: return "jumpLeft";
                case KeyEvent.KEYCODE_DPAD_RIGHT: return "jumpRight";
                case KeyEvent.KEYCODE_DPAD_UP: return "jumpForward";
                case KeyEvent.KEYCODE_DPAD_DOWN: return "crouch";
            }
        else if (event.hasModifiers(KeyEvent.META_ALT_ON))
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT: return "quarterLeft";
                case KeyEvent.KEYCODE_DPAD_RIGHT: return "quarterRight";
                case KeyEvent.KEYCODE_DPAD_DOWN: return "turnBack";
                case KeyEvent.KEYCODE_W: return "ammo";
            }
        else if (event.hasModifiers(KeyEvent.META_SHIFT_ON))
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
                case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
                case KeyEvent.KEYCODE_DPAD_UP: return "forward";
                case KeyEvent.KEYCODE_DPAD_DOWN: return "backward";
                case KeyEvent.KEYCODE_SPACE: return "fire";
                case KeyEvent.KEYCODE_MOVE_END: return "around";
                case KeyEvent.KEYCODE_A: return "previous";
                case KeyEvent.KEYCODE_ENTER: return "useAbout";
                case KeyEvent.KEYCODE_R: return "alignDoor";
                case KeyEvent.KEYCODE_M: return "findPlacemark";
            }
        else if (event.hasNoModifiers()) {
            // Top-row and keypad digits 1 to 9 both map to weapon1 through weapon9; KEYCODE_3
            // gives weapon3.
            if (key >= KeyEvent.KEYCODE_1 && key <= KeyEvent.KEYCODE_9)
                return "weapon" + (key - KeyEvent.KEYCODE_1 + 1);
            if (key >= KeyEvent.KEYCODE_NUMPAD_1 && key <= KeyEvent.KEYCODE_NUMPAD_9)
                return "weapon" + (key - KeyEvent.KEYCODE_NUMPAD_1 + 1);
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_UP: return "forward";
                case KeyEvent.KEYCODE_DPAD_DOWN: return "backward";
                case KeyEvent.KEYCODE_DPAD_LEFT: return "turnLeft";
                case KeyEvent.KEYCODE_DPAD_RIGHT: return "turnRight";
                case KeyEvent.KEYCODE_MOVE_END: return "front";
                case KeyEvent.KEYCODE_SPACE: return "fire";
                case KeyEvent.KEYCODE_F12: return "volumeUp";
                case KeyEvent.KEYCODE_F11: return "volumeDown";
                case KeyEvent.KEYCODE_A: return "next";
                case KeyEvent.KEYCODE_ESCAPE: return "exit";
                case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER: return "useOrCatch";
                case KeyEvent.KEYCODE_W: return "weapon";
                case KeyEvent.KEYCODE_F6: return "load";
                case KeyEvent.KEYCODE_F5: return "save";
                case KeyEvent.KEYCODE_F3: return "speakers";
                case KeyEvent.KEYCODE_P: return "pause";
                case KeyEvent.KEYCODE_H: return "health";
                case KeyEvent.KEYCODE_D: return "difficulty";
                case KeyEvent.KEYCODE_C: return "clock";
                case KeyEvent.KEYCODE_X: return "coordinates";
                case KeyEvent.KEYCODE_E: return "energy";
                case KeyEvent.KEYCODE_F: return "bearing";
                case KeyEvent.KEYCODE_R: return "align";
                case KeyEvent.KEYCODE_I: return "items";
                case KeyEvent.KEYCODE_FORWARD_DEL: return "stopSpeech";
                case KeyEvent.KEYCODE_G: return "placeMine";
                case KeyEvent.KEYCODE_M: return "setPlacemark";
                case KeyEvent.KEYCODE_S: return "soundsight";
                case KeyEvent.KEYCODE_F1: return "menu";
            }
        }
        return null;
    }
}
