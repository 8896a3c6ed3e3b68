/*
 * Runs a lift trip as timed phases: entering closes the door, the closing clip's length decides
 * when moving starts, and the moving clip's length decides when the level named by the door's
 * FileName loads. started and until bound the current phase. They are saved and restored with the
 * ride, can be shifted by waitForPlayback, and let resumeSound start a clip partway through.
 * advance must be called as world.now passes until.
 */
package cn.lanlevik;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A lift door ride: closing, then moving, then loading the target level. */
final class LiftRide implements Serializable {
    private static final long serialVersionUID = 1;
    /**
     * Example: "maps\Level3.dat" loads level 3; a directory prefix ending in either slash is
     * optional, and only digits 1 to 7 match.
     */
    private static final Pattern LEVEL = Pattern.compile("(?i)(?:.*[\\\\/])?level([1-7])\\.dat");
    final Entity door;
    private Phase phase;
    private long started;
    private long until;

    private enum Phase { OPENING, CLOSING, MOVING }

    LiftRide(Entity door) { this.door = door; }

    /**
     * Closing uses CloseSound; moving and opening use LiftingSound.
     */
    private String clip() { return door.props.text(phase == Phase.CLOSING ? "CloseSound" : "LiftingSound"); }

    /** Writes the door id, phase and timing. */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(door.id); out.writeUTF(phase.name()); out.writeLong(started); out.writeLong(until);
    }

    /** Reads a ride record and rejects unknown doors, phases or implausible timing. */
    static LiftRide read(DataInputStream in, World world, Map<Integer, Entity> lifts) throws IOException {
        Entity door = lifts.get(in.readInt());
        if (door == null || door.type != 94) throw new IOException("升降机记录损坏");
        LiftRide ride = new LiftRide(door);
        try { ride.phase = Phase.valueOf(in.readUTF()); } catch (IllegalArgumentException e) { throw new IOException("升降机状态损坏", e); }
        ride.started = in.readLong(); ride.until = in.readLong();
        // started must lie between 0 and now, and until must be no earlier than now and at most
        // 60000 ms later.
        if (ride.started < 0 || ride.started > world.now || ride.until < world.now || ride.until - world.now > 60_000)
            throw new IOException("升降机计时损坏");
        return ride;
    }

    /** Plays the current clip from the elapsed offset while the phase is still running. */
    void resumeSound(World world) {
        if (world.now < until) world.out.timedSound(clip(), door, (int) (world.now - started));
    }

    /** Shifts the phase start and deadline by the given delay. */
    void waitForPlayback(int delay) { started += delay; until += delay; }

    private void closeDoor(World world) {
        door.open = false; door.closeAt = 0;
        phase = Phase.CLOSING; started = world.now;
        // If this length is 0, the phase is already due and advance moves through it in the same
        // call.
        until = started + world.data.durations.integer(clip(), 0);
    }

    void restoreOpening(World world) { if (phase == Phase.OPENING) closeDoor(world); }

    void enter(World world) {
        closeDoor(world);
        if (world.now < until) resumeSound(world); else advance(world);
    }

    /** Steps through every phase already due; after moving, loads the level named by the door. */
    void advance(World world) { while (world.now >= until) {
        if (phase == Phase.MOVING) {
            Matcher m = LEVEL.matcher(door.props.text("FileName"));
            // The ride is cleared before loading, so a failed load still ends it; the failure is
            // reported only through say.
            world.ride = null;
            try {
                if (!m.matches()) throw new IOException("楼层文件名无效");
                world.load(Integer.parseInt(m.group(1)));
            } catch (IOException e) { world.say("无法载入楼层"); }
            return;
        }
        // The next phase starts at the old deadline rather than now, so a late call keeps the
        // schedule and resumeSound starts partway into the clip.
        phase = Phase.MOVING; started = until;
        until = started + world.data.durations.integer(clip(), 0);
        resumeSound(world);
    } }
}
