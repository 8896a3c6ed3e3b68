/*
 * Turns a stream of touch callbacks into named action strings for the Sink, and treats the left
 * and right halves of the surface differently. The caller invokes start for the first finger, add
 * when more fingers land, position on moves, peel when a finger lifts while others stay down, end
 * when the last finger lifts, and timer periodically. All of these calls share the fields below as
 * the state of one gesture. Moves are split into legs along one axis, holds and repeats are
 * scheduled through repeat and repeatAt, and taps are counted across gestures until the taps
 * window runs out.
 */
package cn.lanlevik;

final class Gestures {
    interface Sink { void act(String action); }

    private static final long STEP_INTERVAL_MS = 180L;
    static final long TURN_INTERVAL_MS = 100L;

    final Sink sink;
    /**
     * slop is the travel needed before a touch counts as a move or a change of direction; hold is
     * the long-press time and taps the multi-tap window, both in the same milliseconds as the time
     * arguments.
     */
    final float slop;
    final long hold;
    final long taps;

    boolean down;
    boolean left;
    int fingers;
    long started;
    float x0;
    float y0;
    float originX;
    float originY;
    boolean moved;
    /**
     * axis is 0 before any leg, 1 for horizontal and 2 for vertical; sign is +1 when the
     * coordinate grows along that axis.
     */
    int axis;
    int sign;
    private int legs;
    private boolean nearOrigin;
    private boolean returning;
    /**
     * count is the number of taps in the pending sequence; pendingFingers and pendingLeft record
     * how that sequence was made, and pendingUntil is when it expires.
     */
    int count;
    int pendingFingers;
    boolean pendingLeft;
    long pendingUntil;
    boolean finished;
    boolean peeling;
    boolean repeated;
    /**
     * repeat holds the action that timer emits at repeatAt, or is empty; the value "holdFire" also
     * marks a right-side touch whose tap or hold is still undecided.
     */
    String repeat = "";
    long repeatAt;

    Gestures(Sink sink, float slop, long hold, long taps) {
        this.sink = sink;
        this.slop = slop;
        this.hold = hold;
        this.taps = taps;
    }

    /**
     * Drops the gesture and any pending taps without emitting anything; finished keeps position,
     * end and timer quiet until start runs again.
     */
    void cancel() {
        down = false;
        count = 0;
        repeat = "";
        finished = true;
        pendingUntil = 0;
    }

    void start(long time, float x, float y, float surfaceWidth) {
        // Emits an expired tap sequence here in case timer did not run before this touch.
        if (count > 0 && time > pendingUntil) flush();
        down = true;
        left = x < surfaceWidth / 2f;
        fingers = 1;
        started = time;
        originX = x;
        this.x0 = x;
        originY = y;
        this.y0 = y;
        moved = false;
        finished = false;
        repeated = false;
        peeling = false;
        repeat = "";
        axis = 0;
        legs = 0;
        returning = false;
        // The right half starts waiting for a held fire.
        if (!left) {
            repeat = "holdFire";
            repeatAt = time + hold;
        }
    }

    /**
     * Each added finger restarts the hold clock and leg tracking from its position, so holds and
     * swipes are measured from the last change in finger count; more than three fingers ends the
     * gesture without an action.
     */
    void add(long time, int pointerCount, float x, float y) {
        if (!down || peeling) return;
        fingers = pointerCount;
        x0 = x;
        y0 = y;
        started = time;
        moved = false; repeated = false;
        axis = 0; legs = 0; nearOrigin = false; returning = false;
        repeat = "";
        if (pointerCount > 3) finished = true;
    }

    void position(long time, float x, float y) {
        if (!down || finished || peeling) return;
        float dx = x - x0;
        float dy = y - y0;
        boolean move = left && fingers <= 2;
        if (left && fingers == 1) {
            // nearOrigin is true while the single finger is within slop of its landing point on
            // both axes; end uses it for align.
            nearOrigin = Math.max(Math.abs(x - originX), Math.abs(y - originY)) < slop;
        }
        boolean horizontal = Math.abs(dx) > Math.abs(dy);
        int newAxis = horizontal ? 1 : 2;
        int newSign = (horizontal ? dx : dy) > 0 ? 1 : -1;
        if (!moved) {
            if (Math.max(Math.abs(dx), Math.abs(dy)) < slop) return;
            if (count > 0) flush();
            // down is checked again because the sink callback that flush runs may have called
            // cancel.
            if (!down) return;
            moved = true; repeat = "";
        } else {
            if (!move) return;
            // Moving on in the same direction only slides the reference point, so a reversal is
            // measured from the farthest point reached.
            if (axis == newAxis && sign == newSign) { x0 = x; y0 = y; return; }
            if (Math.max(Math.abs(dx), Math.abs(dy)) < slop) return;
        }
        // A second leg on the same axis is a reversal; it counts as returning only if it starts
        // before the first leg has repeated.
        returning = legs == 1 && axis == newAxis && !repeated && time < repeatAt;
        legs++; axis = newAxis; sign = newSign; x0 = x; y0 = y; repeat = "";
        if (left && (fingers == 1 || (fingers == 2 && axis == 1))) {
            repeat = swipe();
            repeatAt = time + (fingers == 1 && axis == 1 ? TURN_INTERVAL_MS : STEP_INTERVAL_MS);
            // Two-finger strafes are marked repeated at once so that end does not emit them a
            // second time.
            if (fingers == 2) repeated = true;
            sink.act(repeat);
        } else repeated = false;
    }

    /**
     * Example: left side, one finger, axis 2, sign -1 gives "forward"; combinations without an
     * entry, such as three fingers on the right, give an empty string.
     */
    String swipe() {
        if (left) {
            if (fingers == 1) return axis == 1 ? (sign > 0 ? "turnRight" : "turnLeft") : (sign > 0 ? "backward" : "forward");
            if (fingers == 2 && axis == 1) return sign > 0 ? "right" : "left";
            if (fingers == 2 && axis == 2 && sign < 0) return "catchGrenade";
            if (fingers == 3) return axis == 1 ? (sign > 0 ? "jumpRight" : "jumpLeft") : (sign > 0 ? "crouch" : "jumpForward");
        } else {
            if (fingers == 1) return axis == 1 ? (sign > 0 ? "next" : "previous") : (sign > 0 ? "front" : "around");
            if (fingers == 2 && axis == 1) return sign > 0 ? "quarterRight" : "quarterLeft";
            if (fingers == 2 && axis == 2) return sign > 0 ? "turnBack" : "bearing";
        }
        return "";
    }

    void peel(long time) { peel(time, fingers - 1, x0, y0); }

    void peel(long time, int remaining, float peelX, float peelY) {
        // Lifting one finger of a left-side strafe turns the remaining finger into a one-finger
        // turn from the lift point, repeating after 100 ms; repeated stops end from emitting
        // align.
        if (!peeling && !finished && moved && left && fingers == 2 && axis == 1 && remaining == 1) {
            fingers = 1;
            originX = peelX;
            originY = peelY;
            x0 = peelX; y0 = peelY;
            legs = 0; nearOrigin = false; returning = false;
            repeated = true; repeat = swipe(); repeatAt = time + TURN_INTERVAL_MS;
            return;
        }
        // A motionless two-finger press held at least hold ms fires on the lift: "admin" after
        // 5000 ms, otherwise "items" on the left or "pause" on the right.
        if (!peeling && !finished && !moved && fingers == 2 && time - started >= hold) {
            finished = true; count = 0;
            sink.act(time - started >= 5000L ? "admin" : (left ? "items" : "pause"));
        }
        // Any other lift freezes the gesture, and add and position ignore input until the next
        // start.
        peeling = true; repeat = "";
    }

    void end(long time) {
        if (!down) return;
        // This is read before repeat is cleared, because clearing it erases the holdFire marker.
        boolean fire = waitingForFire();
        down = false; repeat = "";
        if (finished) return;
        if (moved) {
            if (left && fingers == 1) {
                // align needs a quick out-and-back: a reversal that ends near the landing point
                // within the taps window, before any repeat.
                if (returning && !repeated && nearOrigin && time - started <= taps && time < repeatAt) sink.act("align");
            } else if (!repeated) { String action = swipe(); if (!action.isEmpty()) sink.act(action); }
            return;
        }
        // Right-side single taps never join a count; holdFire is emitted here only when timer has
        // not already switched the wait to repeatFire.
        if (!left && fingers == 1) { if (fire) sink.act(time - started >= hold ? "holdFire" : "fire"); return; }
        if (left && fingers == 1 && time - started >= hold) { count = 0; return; }
        // A tap with a different finger count, or on the other side when fewer than three fingers
        // are used, first emits the old sequence.
        if (count > 0 && (fingers != pendingFingers || (fingers < 3 && left != pendingLeft))) flush();
        if (count == 0) { pendingFingers = fingers; pendingLeft = left; }
        count++; pendingUntil = time + taps;
        // Example: two left one-finger taps reach count 2 and emit "use" at once, while a single
        // tap waits for timer to emit "coordinates" at pendingUntil.
        if (count == (fingers == 3 ? 3 : 2)) flush();
    }

    boolean waitingForFire() { return repeat.equals("holdFire"); }

    /**
     * Combinations without an entry, such as a single three-finger tap or one right-side
     * two-finger tap, emit nothing.
     */
    void flush() {
        int n = count; count = 0;
        if (pendingFingers == 3 && n == 2) sink.act("load");
        else if (pendingFingers == 3 && n == 3) sink.act("menu");
        else if (pendingFingers == 2) {
            if (pendingLeft) sink.act(n == 2 ? "soundsight" : "health");
            else if (n == 2) sink.act("placeMine");
        } else if (pendingFingers == 1 && pendingLeft) sink.act(n == 2 ? "use" : "coordinates");
    }

    void timer(long time) {
        if (!down) { if (count > 0 && time >= pendingUntil) flush(); return; }
        if (peeling) return;
        // Motionless presses finish here: two fingers after 5000 ms emit admin, and three fingers
        // after hold emit save.
        if (!finished && !moved && fingers >= 2 && time - started >= (fingers == 2 ? 5000L : hold)) {
            count = 0; finished = true;
            if (fingers == 3) sink.act("save"); else if (fingers == 2) sink.act("admin");
        }
        if (repeat.isEmpty() || time < repeatAt) return;
        String action = repeat;
        if (left) repeated = true;
        // The first holdFire emission changes to repeatFire, which then repeats every 300 ms.
        if (waitingForFire()) repeat = "repeatFire";
        // Turns stay on a 100 ms grid: with repeatAt 1000 seen at time 1030, the next deadline is
        // 1030+100-30 = 1100.
        if (repeat.startsWith("turn")) repeatAt = time + TURN_INTERVAL_MS - ((time - repeatAt) % TURN_INTERVAL_MS);
        else repeatAt = time + (repeat.equals("repeatFire") ? 300 : STEP_INTERVAL_MS);
        sink.act(action);
    }
}
