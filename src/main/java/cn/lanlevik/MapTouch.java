/*
 * Splits multi-touch input into a left and a right gesture stream, by the screen half where each
 * pointer first went down, and feeds each side's Gestures the centroid of that side's pointers.
 * touch must see every MotionEvent in order, and timer must be called by nextRepeatAt so that hold
 * and repeat actions fire. One still finger on each side held for 5 s triggers the admin action
 * when adminAvailable allows it. A right-side fire hold is held back while the left side is held
 * too.
 */
package cn.lanlevik;

import android.util.SparseBooleanArray;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

final class MapTouch {
    private final Gestures.Sink sink;
    private final BooleanSupplier adminAvailable;
    private final BooleanSupplier automaticWeapon;
    private final Gestures left;
    private final Gestures right;
    /**
     * Maps a pointer id to true when that pointer went down on the left half; entries live from
     * down to up, so the size is the number of tracked fingers.
     */
    private final SparseBooleanArray origins = new SparseBooleanArray();
    /**
     * adminAvailable is asked once per stationary pair; any finger down or up clears both flags,
     * so the next pair asks again.
     */
    private boolean reservedAdmin;
    private boolean checkedAdmin;

    MapTouch(Gestures.Sink sink, float touchSlop, long hold, long repeat,
             BooleanSupplier adminAvailable, BooleanSupplier automaticWeapon) {
        this.sink = sink;
        this.adminAvailable = adminAvailable;
        this.automaticWeapon = automaticWeapon;
        left = new Gestures(sink, touchSlop, hold, repeat);
        right = new Gestures(sink, touchSlop, hold, repeat);
    }

    /**
     * Drops all tracked pointers and both gesture states; later events are ignored until a fresh
     * ACTION_DOWN.
     */
    void cancel() {
        origins.clear();
        left.cancel();
        right.cancel();
        reservedAdmin = false;
        checkedAdmin = false;
    }

    private boolean stationaryPair() {
        return origins.size() == 2 && left.down && right.down &&
                left.fingers == 1 && right.fingers == 1 &&
                !left.moved && !right.moved && !left.finished && !right.finished;
    }

    /**
     * True when the right side waits to fire while a still left finger went down within right.taps
     * of it; the right timer is then held back.
     */
    private boolean sharedHold() {
        return right.waitingForFire() && left.down && !left.moved && !left.peeling &&
                Math.abs(left.started - right.started) <= right.taps;
    }

    /**
     * Returns the earliest time either side wants its repeat action, where Long.MAX_VALUE means
     * none; a reserved admin pair suppresses all repeats.
     */
    long nextRepeatAt() {
        if (reservedAdmin && stationaryPair()) return Long.MAX_VALUE;
        long t = Long.MAX_VALUE;
        if (!left.repeat.isEmpty()) t = Math.min(t, left.repeatAt);
        if (!right.repeat.isEmpty() && !sharedHold()) t = Math.min(t, right.repeatAt);
        return t;
    }

    void timer(long now) {
        if (stationaryPair()) {
            if (!checkedAdmin) {
                checkedAdmin = true;
                reservedAdmin = adminAvailable.getAsBoolean();
            }
            if (reservedAdmin) {
                // The admin action fires 5000 ms after the later of the two downs, and all state
                // is reset first.
                if (now - Math.max(left.started, right.started) >= 5_000) {
                    cancel();
                    sink.act("admin");
                }
                return;
            }
        }
        left.timer(now);
        if (!sharedHold()) right.timer(now);
        // 非自动武器不连发。
        if (right.repeat.equals("repeatFire") && !automaticWeapon.getAsBoolean())
            right.repeat = "";
    }

    void touch(MotionEvent e, float width) {
        int action = e.getActionMasked(), index = e.getActionIndex();
        if (action == MotionEvent.ACTION_CANCEL) { cancel(); return; }
        boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
        if (!down && !up && action != MotionEvent.ACTION_MOVE) return;
        // A primary down while pointers are still tracked means earlier events were lost, so the
        // stale state is reset.
        if (action == MotionEvent.ACTION_DOWN && origins.size() != 0) cancel();
        if (action != MotionEvent.ACTION_DOWN && origins.size() == 0) return;
        // Lifting either finger of a reserved admin pair cancels both sides instead of ending a
        // gesture.
        if (up && reservedAdmin && stationaryPair()) { cancel(); return; }
        // 抬起时若右侧已按满长按时间，取消右侧连发。
        if (up && sharedHold() && e.getEventTime() - right.started >= right.hold)
            right.repeat = "";
        int id = e.getPointerId(index);
        if (down) {
            // The side is fixed at down, so a finger dragged across the middle stays on its
            // starting side.
            origins.put(id, e.getX(index) < width / 2f);
            reservedAdmin = false;
            checkedAdmin = false;
        }
        // An unknown id reads as false, which means the right side.
        boolean leftSide = origins.get(id);
        // Moves go to both sides because one event carries all pointers; downs and ups go only to
        // the pointer's side.
        if (action == MotionEvent.ACTION_MOVE || leftSide) dispatch(left, true, e, width, down, up);
        if (action == MotionEvent.ACTION_MOVE || !leftSide) dispatch(right, false, e, width, down, up);
        if (up) {
            // The pointer is removed only after dispatch so that the lifting pointer still counts
            // in its side's centroid.
            origins.delete(id);
            reservedAdmin = false;
            checkedAdmin = false;
        }
    }

    /**
     * Historical samples are replayed first so that positions arrive in time order, each one as
     * the centroid of this side's pointers.
     */
    private void dispatch(Gestures gestures, boolean leftSide, MotionEvent e, float width,
                          boolean added, boolean removed) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE)
            for (int h = 0; h < e.getHistorySize(); h++) {
                float x = 0, y = 0;
                int count = 0;
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int track = origins.indexOfKey(e.getPointerId(i));
                    if (track < 0 || origins.valueAt(track) != leftSide) continue;
                    x += e.getHistoricalX(i, h);
                    y += e.getHistoricalY(i, h);
                    count++;
                }
                if (count > 0)
                    gestures.position(e.getHistoricalEventTime(h), x / count, y / count);
            }
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            int track = origins.indexOfKey(e.getPointerId(i));
            if (track < 0 || origins.valueAt(track) != leftSide) continue;
            x += e.getX(i);
            y += e.getY(i);
            count++;
        }
        if (count == 0) return;
        float centerX = x / count, centerY = y / count;
        long time = e.getEventTime();
        if (added) {
            // The first finger starts a gesture; further fingers on the same side are added with
            // the new count.
            if (count == 1) gestures.start(time, centerX, centerY, width);
            else gestures.add(time, count, centerX, centerY);
        } else {
            gestures.position(time, centerX, centerY);
            if (removed) {
                if (count == 1) gestures.end(time);
                else {
                    int remaining = count - 1;
                    // The centroid of the remaining fingers leaves out the lifting pointer: with
                    // fingers at x 100 and 300 and the 300 finger lifting, 100 remains.
                    float restX = x - e.getX(e.getActionIndex());
                    float restY = y - e.getY(e.getActionIndex());
                    gestures.peel(time, remaining, restX / remaining, restY / remaining);
                }
            }
        }
    }
}
