/*
 * Holds one game object's state. This covers its merged properties, a type code from the types
 * table, a cell position with a fractional offset, and timers kept as absolute times. The
 * constructor derives starting health, open and active state, and timers from the properties and
 * the current time. The predicates classify the object by type code and properties for movement,
 * sight, shots and sound range.
 */
package cn.lanlevik;

import java.io.Serializable;

final class Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    final int id, type;
    final String name, kind;
    final GameData.Props props;
    int x, y, targetX, targetY, targetId, health, boarded, shots, uses, burstRemaining;
    /**
     * These times share the clock of the constructor's now. An expires of zero means the object
     * has no lifetime.
     */
    long fireAt, moveAt, effectAt, openAt, closeAt, expires, openedAt, burstAt;
    double altitude, fx, fy, offsetX, offsetY, vx, vy;
    boolean active, open, locked, dead, landing, trained, following, permanentOpen, departing;
    boolean playerOwned, travelStarted;
    Missions.Cue rescueCue;
    String damageCause = "";

    Entity(int id, String name, String kind, int x, int y, GameData data,
            GameData.Ini level, long now, int difficulty) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.x = x;
        this.y = y;
        // Properties are merged before everything below, because every later value reads them.
        props = data.properties(name, kind, level);
        type = data.types.section("Types").integer(kind, 0);
        health = props.integer("Health", 100);
        altitude = props.number("Y", 0);
        locked = props.flag("Locked");
        if (type == 89 && props.flag("Status")) {
            open = true;
            // Type 89 with Status set starts open. A positive OnInterval schedules closing: now
            // 10,000 and interval 3,000 give closeAt 13,000.
            if (props.integer("OnInterval", 0) > 0)
                closeAt = now + props.integer("OnInterval", 0);
        }
        // The object starts active only when no start signal is needed and Started is not zero; a
        // missing Started counts as 1.
        active = props.integer("SignalToStart", 0) == 0 && props.integer("Started", 1) != 0;
        shots = props.integer("StartShotCounter", 0);
        // A starting count above ShotLimit (default 3) resets to zero.
        if (shots > props.integer("ShotLimit", 3)) shots = 0;
        // The fire interval is at least 500 ms. Difficulty 2 halves it, so 5,000 becomes 2,500.
        // Any difficulty other than 0 or 2 makes the first shot due immediately.
        long fire = Math.max(500, props.integer("FireInterval", 5000));
        if (difficulty == 2) fire /= 2;
        else if (difficulty != 0) fire = 0;
        fireAt = now + fire;
        moveAt = now + props.integer("MovementInterval", 500);
        effectAt = now + props.integer("Interval", 0);
        openAt = now + props.integer("AutoOpenPeriod", 0);
        if (props.integer("LifeTime", 0) > 0) expires = now + props.integer("LifeTime", 0);
    }

    boolean door() { return type >= 91 && type <= 94; }
    boolean conveyor() { return type == 84 && "TransporterStep".equalsIgnoreCase(props.text("CollisionSound")); }
    boolean teleporter() { return type == 84 && !props.text("EffectSound").isEmpty(); }
    boolean robot() { return type >= 11 && type <= 15; }
    boolean helicopterKiller() { return type == 12 && name.equalsIgnoreCase("HelicopterKiller"); }
    boolean mine() { return type == 32 && props.flag("Trap"); }
    boolean placedMine() { return type == 32 && name.equalsIgnoreCase("PlacedMine"); }
    boolean armedGrenade() { return type == 32 && expires > 0 && !props.flag("Trap"); }
    boolean flyingProjectile() { return type == 208 || type == 250 || type == 251; }
    /**
     * Sight is blocked only at Impassable 100 or more, while blocks() needs only a non-zero value.
     * An open door and a dead object block nothing.
     */
    boolean blocksSight() {
        return !dead && !flyingProjectile() && (!door() || !open)
                && props.integer("Impassable", 0) >= 100;
    }
    double soundRange() {
        // The result is the larger of MuteDistance (default 5) and a zone that depends on the
        // type.
        double range = props.number("MuteDistance", 5);
        if (armedGrenade()) return Math.max(range, props.number("Range", 0));
        if (robot()) return Math.max(range, props.number("MediumZone", 10));
        return type == 102 ? Math.max(range, props.number("CallZone", 0)) : range;
    }
    double landingHeight() { return props.number("LandingHeight", 2); }
    /**
     * Type 801 counts as airborne only above its LandingHeight, default 2.
     */
    boolean airborne() { return type == 801 && altitude > landingHeight(); }
    boolean blocks() {
        return !dead && type != 101 && !airborne() && (!door() || !open)
                && props.integer("Impassable", 0) != 0;
    }
    boolean stopsShot() {
        // A shot is stopped by an Impassable value that is not a multiple of 10, or by a trap.
        return !dead && !airborne() && (!door() || !open)
                && (props.integer("Impassable", 0) % 10 != 0 || props.flag("Trap"));
    }
    double mapX() { return x + offsetX; }
    double mapY() { return y + offsetY; }
    void position(double mapX, double mapY) {
        // Rounds half up to a cell: 3.5 gives cell 4 with offset -0.5, and -2.5 gives -2 with
        // offset -0.5.
        position(mapX, mapY, (int) Math.floor(mapX + 0.5), (int) Math.floor(mapY + 0.5));
    }
    void position(double mapX, double mapY, int cellX, int cellY) {
        x = cellX;
        y = cellY;
        offsetX = mapX - x;
        offsetY = mapY - y;
    }
    double range(double playerX, double playerY) {
        return Math.hypot(playerX - mapX(), playerY - mapY());
    }
}
