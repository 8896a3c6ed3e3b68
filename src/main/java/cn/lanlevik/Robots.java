/*
 * Drives one robot per call to update. Each call measures the hero's distance and visibility, may
 * play a warning sound and handles the type 13 self-destruct case. It then hands off to attack and
 * finally picks a movement among pursue, evade and a path step. Timing lives in the Entity fields
 * fireAt, moveAt and burstAt, compared against w.now, so repeated calls are what advance bursts
 * and movement. Every move goes through advance, which checks the path with clearMovement, while
 * nextCell runs a bounded breadth-first search for detours that moveHostage also reuses.
 */
package cn.lanlevik;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Robot combat order: warning, attack, then movement. */
final class Robots {
    private Robots() {}

    static void update(World w, Entity e) {
        // The 0.01 added here and in the other range checks means a robot at exactly a zone's
        // distance counts as outside it, since the tests compare with <=.
        double space = w.distance(e) + 0.01;
        // Floored at 500, so a FireInterval property of 100 still gives 500.
        int interval = Math.max(500, e.props.integer("FireInterval", 5000));
        double medium = e.props.number("MediumZone", 12);
        // Perception is only built when the robot is within the medium zone, because &&
        // short-circuits.
        boolean sight = space <= medium && new Perception(w).visibleFromHero(e);

        // The backward-danger sound plays at most once per 1000 of w.now, and only while sight is
        // on, energy remains and the robot is visible.
        if (w.sightOn && w.energy > 0 && sight && w.now >= w.nextDanger) {
            double dx = w.hero.mapX() - e.mapX();
            double dy = w.hero.mapY() - e.mapY();
            double fx = Math.cos(w.radians()), fy = Math.sin(w.radians());
            // The test fires when the hero-minus-robot offset has the same sign as the facing
            // vector on an axis whose component is not near zero; e.g. facing along +x (fx 1, fy
            // about 0) with the robot at a smaller x gives dx > 0 and dx * fx > 0.
            if ((Math.abs(fx) > 1.0E-6 && dx * fx > 0)
                    || (Math.abs(fy) > 1.0E-6 && dy * fy > 0)) w.out.sound("HeroDangerBackward", e, false);
            w.nextDanger = w.now + 1000;
        }
        Entity departingHelicopter = departingHelicopter(w, e);
        // An unseen robot with no helicopter to chase has its next shot pushed back, by the full
        // interval on difficulty 0 and by half on difficulty 2; other difficulties leave fireAt
        // alone.
        if (departingHelicopter == null && !sight && (w.difficulty == 0 || w.difficulty == 2))
            e.fireAt = w.now + (w.difficulty == 0 ? interval : interval / 2);
        // The zones are nested, danger <= fire <= medium; with the defaults 0, 4 and 12, space <
        // danger never holds, so such a robot never evades or bursts.
        double fire = Math.min(medium, e.props.number("FireZone", 4));
        double danger = Math.min(fire, e.props.number("DangerousZone", 0));
        // AILevel is clamped to 1 or 2; e.g. 5 becomes 2 and 0 becomes 1.
        int ai = Math.min(2, Math.max(1, e.props.integer("AILevel", 1)));
        // On difficulty above 2 a level-1 robot that sees the hero becomes trained, which enables
        // path search in pursue; nothing here clears the flag.
        if (w.difficulty > 2 && sight && ai == 1) e.trained = true;
        // A visible type 13 inside the danger zone ends here: its sounds stop, the burst object is
        // spawned at its cell, and the return skips attack and movement.
        if (e.type == 13 && sight && space < danger) {
            w.out.stopSounds(e);
            w.sound(e, "BurstSound", false);
            w.spawn(e.props.text("BurstObject"), e.x, e.y,
                    "你被" + w.name(e) + "炸死了");
            e.dead = true;
            return;
        }

        attack(w, e, interval, fire, danger, sight, departingHelicopter);
        // attack can lower w.health, and movement is skipped once the hero's health reaches zero.
        if (w.health <= 0) return;

        if (w.now >= e.moveAt) {
            int movement = e.props.integer("MovementInterval", 500);
            // Velocity is turned into map cells per move; e.g. Velocity 2, MovementInterval 500
            // and cellUnit 1 give 2 * 500 / 1000 = 1 cell.
            double step = e.props.number("Velocity", 1) * movement / (w.cellUnit * 1000.0);
            // In priority order: chase the departing helicopter while it cannot be shot, evade
            // when too close, or else approach the hero when within the medium zone and either
            // unseen, outside the fire zone, or of type 13.
            if (departingHelicopter != null && !canShoot(w, e, departingHelicopter, fire))
                pursue(w, e, departingHelicopter, step, medium, w.sight(e, departingHelicopter), ai);
            else if (sight && space < danger) evade(w, e, step);
            else if (space <= medium && (!sight || space > fire || e.type == 13)) {
                // When the hero can see the robot but the robot has no line of sight, it takes one
                // breadth-first step; the cell index decodes as x = cell % width, y = cell /
                // width.
                if (sight && !w.sight(e, w.hero)) {
                    int cell = nextCell(w, e, w.hero.x, w.hero.y,
                            e.props.integer("PathSearchingIteration", 20), false);
                    if (cell >= 0) advance(w, e, cell % w.width, cell / w.width, step);
                } else pursue(w, e, w.hero, step, medium, sight, ai);
            }
            // moveAt is rescheduled even when no move happened, so a blocked robot waits a full
            // interval before trying again.
            e.moveAt = w.now + movement;
        }
    }

    /** Finds a departing helicopter that a helicopter killer should target. */
    private static Entity departingHelicopter(World w, Entity e) {
        // Returns the first live, active, departing entity of the SecondTarget type in w.entities
        // order.
        if (!e.helicopterKiller()) return null;
        int target = e.props.integer("SecondTarget", 0);
        for (Entity candidate : w.entities)
            if (candidate.type == target && candidate.departing && candidate.active && !candidate.dead)
                return candidate;
        return null;
    }

    private static boolean canShoot(World w, Entity e, Entity target, double zone) {
        // Shootable means inside the zone, with the same 0.01 boundary offset, and in the robot's
        // line of sight.
        return e.range(target.mapX(), target.mapY()) * w.cellUnit + 0.01 <= zone
                && w.sight(e, target);
    }

    // Moves toward the target; trained or higher-level robots search a path
    // when the target is out of sight or beyond the medium zone.
    private static void pursue(World w, Entity e, Entity target, double step, double medium,
            boolean sight, int ai) {
        double tx = Perception.insideCell(target.mapX(), target.x);
        double ty = Perception.insideCell(target.mapY(), target.y);
        double space = e.range(tx, ty) * w.cellUnit + 0.01;
        // Direct movement needs the target inside the medium zone and a clear path; doors is
        // false, so this probe opens no door.
        boolean move = space <= medium && clearMovement(w, e, tx, ty, false);

        // If the search fails, tx and ty stay on the target, but move is still forced true, so
        // the robot heads straight at it; trained robots use a fixed limit of 15.
        if ((ai == 2 || e.trained) && (!sight || space > medium)) {
            int cell = nextCell(w, e, target.x, target.y,
                    e.trained ? 15 : e.props.integer("PathSearchingIteration", 20), false);
            if (cell >= 0) { tx = cell % w.width; ty = cell / w.width; }
            move = true;
        }
        if (move) advance(w, e, tx, ty, step);
    }

    /**
     * Indexed by w.difficulty, so difficulty must lie in 0 to 4; on difficulty 0 a helicopter
     * killer must fire 4 gun rounds before it may aim at a helicopter.
     */
    private static final int[] GUN_ROUNDS_BEFORE_STINGER = {4, 3, 2, 1, 0};

    private static void attack(World w, Entity e, int interval, double fire, double danger,
            boolean sight, Entity departingHelicopter) {
        // An ongoing burst takes the whole call and bypasses the fireAt check.
        if (e.burstRemaining > 0) { continueBurst(w, e, fire, sight); return; }
        if (w.now < e.fireAt) return;
        boolean launcher = e.helicopterKiller();
        int guns = launcher ? GUN_ROUNDS_BEFORE_STINGER[w.difficulty] : 0;
        // The helicopter is targeted only after enough gun rounds and when it is in the fire zone.
        boolean aimAtHelicopter = departingHelicopter != null && e.uses >= guns
                && canShoot(w, e, departingHelicopter, fire);
        Entity target = aimAtHelicopter ? departingHelicopter : w.hero;
        // A pending shot is the special second shot: always when aiming at the helicopter, or for
        // a type 12 non-launcher after ShotLimit ordinary shots (default 3).
        boolean pendingShot = aimAtHelicopter || (e.type == 12 && !launcher
                && e.shots >= e.props.integer("ShotLimit", 3));
        int second = e.props.integer("SecondTarget", 0);
        // With a SecondTarget set, the hero is swapped for the first live entity of that type; if
        // there is none, the shot count resets and nothing fires.
        if (pendingShot && second != 0 && target == w.hero) {
            target = null;
            for (Entity candidate : w.entities)
                if (!candidate.dead && candidate.type == second) { target = candidate; break; }
            if (target == null) { e.shots = 0; return; }
        }

        double range = e.range(target.mapX(), target.mapY()) * w.cellUnit;
        // An out-of-range or unseen target returns before fireAt is rescheduled, so the shot is
        // retried on the next call.
        if (range + 0.01 > fire || (target == w.hero ? !sight : !w.sight(e, target))) return;
        String killer = "你被" + w.name(e) + "杀死了";
        if (pendingShot) {
            // Non-launchers reset their shot count as soon as the second shot is attempted, even
            // when the danger-zone hold below then returns.
            if (!launcher) e.shots = 0;
            // Without a second target, the second shot is held inside the danger zone.
            if (second == 0 && range < danger) return;
            w.sound(e, "SecondShotSound", false);
            String object = e.props.text("SecondShotObject");
            // The type is the text after the first colon, or the whole string when there is none,
            // since indexOf returns -1.
            String type = object.substring(object.indexOf(':') + 1).trim();
            if (type.equalsIgnoreCase("ItemGrenade"))
                w.throwGrenade(e, object, target.mapX(), target.mapY(),
                        e.props.text("SecondShotSound"), killer, false);
            else if (type.equalsIgnoreCase("MobileMissile") || type.equalsIgnoreCase("MobileStinger")) {
                // The direction is the map offset times cellUnit / range; a zero range gives a
                // zero direction instead of a division by zero.
                double scale = range > 0 ? w.cellUnit / range : 0;
                Missions.launchMissile(w, object, e, (target.mapX() - e.mapX()) * scale,
                        (target.mapY() - e.mapY()) * scale, killer, false,
                        second == 0 ? null : target);
                // Only a missile resets uses, so a launcher must fire its gun rounds again before
                // the next helicopter shot.
                if (launcher) e.uses = 0;
            }
        } else {
            // Launchers alternate by shots % 2: an even count starts a six-round burst, an odd
            // count fires one SoldierFire shot.
            boolean corporal = (launcher && e.shots % 2 == 0);
            String sound = corporal ? "CorporalFire" : launcher ? "SoldierFire" : e.props.text("FireSound");
            w.playSound(e, sound, false);
            if (corporal || e.name.equalsIgnoreCase("Corporal")) {
                // The six rounds are spaced 150 apart in w.now; continueBurst fires those already
                // due, so the first goes out at once.
                e.burstRemaining = 6;
                e.burstAt = w.now;
                continueBurst(w, e, fire, sight);
            } else if (w.crouched() && (e.type == 11 || e.type == 12)) {
                if (sound.equalsIgnoreCase("SoldierFire") || sound.equalsIgnoreCase("BomberFire"))
                    w.missedRifleShot(e);
            } else
                w.hurt(Math.min(100, Math.max(0, e.props.integer("AttackPower", 0))), killer);
            if (launcher) {
                // A launcher's shots toggles between 0 and 1, while uses counts gun rounds up to
                // the guns threshold.
                e.shots = (e.shots + 1) % 2;
                if (e.uses < guns) e.uses++;
            } else if (e.type == 12) e.shots++;
        }
        // Difficulty above 3 halves the interval and adds 500, e.g. 5000 becomes 3000.
        e.fireAt = w.now + (w.difficulty > 3 ? interval / 2 + 500 : interval);
    }

    private static void continueBurst(World w, Entity e, double fire, boolean sight) {
        // Every round whose time has passed fires in the same call, so a long gap between calls
        // fires several rounds at once; the loop stops once the hero's health is gone.
        while (e.burstRemaining > 0 && w.now >= e.burstAt && w.health > 0) {
            // Helicopter killers split AttackPower over six rounds; e.g. 25 gives 4 per round and
            // the first round 4 + 1 = 5, for a total of 25.
            int power = e.helicopterKiller()
                    ? e.props.integer("AttackPower", 25) / 6
                    : 3;
            // The first round carries the remainder of the integer division.
            if (e.helicopterKiller() && e.burstRemaining == 6)
                power += e.props.integer("AttackPower", 25) % 6;
            // A round is spent even when crouching, range or lost sight keeps it from hitting.
            e.burstRemaining--;
            e.burstAt += 150;
            if (!w.crouched() && w.distance(e) + 0.01 <= fire && sight)
                w.hurt(power, "你被" + w.name(e) + "杀死了", true);
        }
    }

    // Sample the integer cells between two fractional robot positions. Diagonal
    // movement at angle boundaries must not skip through a blocked corner.
    private static boolean clearMovement(World w, Entity e, double tx, double ty, boolean doors) {
        double dx = tx - e.mapX(), dy = ty - e.mapY();
        // Four samples per cell of distance, and at least one; e.g. an offset of length 1.5 gives
        // 6 samples.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) * 4));
        for (int step = 1; step <= steps; step++) {
            // An axis with no motion keeps the robot's integer cell instead of rounding its
            // fractional position.
            int x = dx == 0 ? e.x : (int) Math.round(e.mapX() + dx * step / steps);
            int y = dy == 0 ? e.y : (int) Math.round(e.mapY() + dy * step / steps);
            if (x < 0 || y < 0 || x >= w.width || y >= w.height) return false;
            // Without doors, reaching the hero's cell counts as clear, so the probe treats the
            // hero as its endpoint.
            if (!doors && x == w.hero.x && y == w.hero.y) break;
            for (Entity other : w.at(x, y))
                if (other != e && other.blocks() && !other.flyingProjectile()) {
                    // With doors on, a robot blocked by a type 91 to 93 entity calls setDoor on
                    // it, but this move still fails.
                    if (doors && e.robot() && other.type >= 91 && other.type <= 93)
                        w.setDoor(other, true);
                    return false;
                }
        }
        return true;
    }

    private static boolean advance(World w, Entity e, double tx, double ty, double distance) {
        double dx = tx - e.mapX(), dy = ty - e.mapY(), length = Math.hypot(dx, dy);
        if (length < 1.0E-8) return false;
        // The move is capped at the requested distance, so a target closer than one step is
        // reached exactly and never overshot.
        double scale = Math.min(1, distance / length);
        double nx = e.mapX() + dx * scale, ny = e.mapY() + dy * scale;
        if (!clearMovement(w, e, nx, ny, true)) return false;
        int x = dx == 0 ? e.x : (int) Math.round(nx);
        int y = dy == 0 ? e.y : (int) Math.round(ny);
        // Blocking robots other than type 13 may not enter the hero's cell.
        if (x == w.hero.x && y == w.hero.y && e.type != 13 && e.blocks()) return false;
        e.position(nx, ny, x, y);
        // Type 15 moves silently; others play StepSound when that property is set, else MoveSound.
        if (e.type != 15) w.sound(e, e.props.text("StepSound").isEmpty() ? "MoveSound" : "StepSound", false);
        return true;
    }

    private static void evade(World w, Entity e, double distance) {
        // The candidates are tried in order until advance succeeds: a skewed move away from the
        // hero, its mirror, a move along y, a move along x, then the diagonal away; their size is
        // at least 1.
        double dx = e.mapX() - w.hero.mapX(), dy = e.mapY() - w.hero.mapY();
        double sx = dx < 0 ? -1 : 1, sy = dy < 0 ? -1 : 1;
        double magnitude = Math.max(1, distance);
        double ax = 1, ay = 1;
        // When both offsets have equal size, the first candidate is the fixed offset (1, 1).
        if (Math.abs(dx) != Math.abs(dy)) {
            ax = sx * magnitude * (Math.abs(dx) > Math.abs(dy) ? 0.3 : 0.9539392);
            ay = sy * magnitude * (Math.abs(dx) > Math.abs(dy) ? 0.9539392 : 0.3);
        }
        double[][] options = {
                {ax, ay},
                {Math.abs(ax) >= Math.abs(ay) ? -ax : ax, Math.abs(ax) < Math.abs(ay) ? -ay : ay},
                {0, sy * magnitude}, {sx * magnitude, 0},
                {Math.signum(dx) * magnitude, Math.signum(dy) * magnitude}
        };
        for (double[] option : options)
            if (advance(w, e, e.mapX() + option[0], e.mapY() + option[1], distance)) break;
    }

    static void moveHostage(World w, Entity e, Entity following) {
        if (w.now < e.moveAt) return;
        e.moveAt = w.now + e.props.integer("MovementInterval", 500);
        // Following type 801 blocks the hero's cell in the search and lets the step land on the
        // followed cell; otherwise the step stops short of the followed entity's cell.
        boolean ignoreHero = following.type == 801;
        int cell = nextCell(w, e, following.x, following.y, Integer.MAX_VALUE, ignoreHero);
        if (cell >= 0 && (ignoreHero || cell != following.y * w.width + following.x))
            advance(w, e, cell % w.width, cell / w.width, 0.5 / w.cellUnit);
    }

    /** Bounded breadth-first search returning the first step toward the target, or -1. */
    private static int nextCell(World w, Entity e, int tx, int ty, int limit, boolean ignoreHero) {
        // There is no search when already on the target or when the Manhattan distance already
        // reaches the limit, which the search could not cover.
        if (e.x == tx && e.y == ty || Math.abs(e.x - tx) + Math.abs(e.y - ty) >= limit) return -1;
        int cells = w.width * w.height, start = e.y * w.width + e.x, goal = ty * w.width + tx;
        int[] previous = new int[cells];
        boolean[] blocked = new boolean[cells], open = new boolean[cells];
        // Robots are blocked by live type 207 entities and by blockers that are not doors, so
        // doors stay passable; others avoid blockers and live, active deadly entities. Two
        // following entities never block each other.
        for (Entity other : w.entities) {
            if (other == e || other.flyingProjectile()) continue;
            boolean wall = e.robot()
                    ? !other.dead && (other.type == 207 || other.blocks() && !other.door())
                    : other.blocks()
                            || (!other.dead && other.active && other.props.flag("IsDeadly"));
            if (wall && !(e.following && other.following)
                    && other.x >= 0 && other.y >= 0 && other.x < w.width && other.y < w.height)
                blocked[other.y * w.width + other.x] = true;
        }
        // Optionally treat the hero's cell as blocked.
        if (ignoreHero) blocked[w.hero.y * w.width + w.hero.x] = true;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        int[] depth = new int[cells];
        open[start] = true;
        queue.add(start);
        int[][] moves = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int node = queue.remove();
            // A node at depth limit - 1 is not expanded, so paths are at most limit - 1 steps
            // long.
            if (depth[node] + 1 >= limit) continue;
            for (int[] move : moves) {
                int x = node % w.width + move[0], y = node / w.width + move[1];
                if (x < 0 || y < 0 || x >= w.width || y >= w.height) continue;
                int cell = y * w.width + x;
                // The goal may be entered even when blocked, so an occupied target cell can still
                // be aimed at.
                if (open[cell] || blocked[cell] && cell != goal) continue;
                // previous holds the first step of the path, inherited from the parent, so
                // reaching the goal yields the cell next to start directly.
                previous[cell] = node == start ? cell : previous[node];
                if (cell == goal) return previous[cell];
                depth[cell] = depth[node] + 1;
                open[cell] = true;
                queue.add(cell);
            }
        }
        return -1;
    }
}
