/*
 * Runs the rescue mission and the missile rules once per tick. A pad calls the live type 801
 * entity whose SignalToLanding equals the pad's SignalUsed value. That helicopter descends,
 * crushes what shares its landing cell, takes hostages aboard, closes its door and climbs away.
 * finishRescue then declares the win once no live type 251 missile still targets it. Every stage
 * waits on a Cue kept in rescueCue, which ends only when its duration has elapsed and output has
 * stopped playing it. Missiles move in slices of at most 100 ms through home and travel, which
 * sample the path, test collisions and call explode, and explode spawns the AfterObject.
 */
package cn.lanlevik;

import java.io.Serializable;

/** Mission-specific rules: transport helicopters, missiles, and area effects. */
final class Missions {
    /**
     * Altitude change per millisecond of delta, so a 1000 ms climb adds 3 units of altitude.
     */
    private static final double ASCENT_PER_MS = 0.003;
    private static final double DESCENT_PER_MS = 0.001;
    private static final int BOARDING_SIGNAL_DELAY_MS = 2200;
    /**
     * Death text for type 208 missiles that carry no damage cause; restoreFireballImpact also uses
     * it to recognise fireball explosions.
     */
    private static final String FIREBALL_HIT = "你被火球击中";

    /**
     * restoreLegacyState starts the rescue timer when this signal key is already present.
     */
    static final int KILLER_CRASH_SIGNAL = 100;
    /**
     * Milliseconds added to now to set rescueWinAt; finishRescue checks nothing before that time.
     */
    static final int RESCUE_DELAY_MS = 5000;

    private Missions() {}

    /**
     * Returns true whenever the pad is handled: a call is already running, or a matching
     * helicopter exists, even if it is busy. It returns false only when no live type 801 matches.
     */
    static boolean callHelicopter(World world, Entity pad) {
        // A call in progress is never restarted, so repeated use during the radio cue has no
        // effect.
        if (pad.rescueCue != null) return true;

        int signal = pad.props.integer("SignalUsed", 0);
        // The helicopter answering this pad is the one whose SignalToLanding matches.
        for (Entity helicopter : world.entities)
            if (helicopter.type == 801 && !helicopter.dead
                    && helicopter.props.integer("SignalToLanding", 0) == signal) {
                // A helicopter that is climbing or landing only reports its state; a new call
                // needs one that is neither.
                if (helicopter.departing)
                    world.say("救援直升机正在升空");
                else if (helicopter.landing)
                    world.say(helicopter.airborne() ? "救援直升机正在降落" : "救援直升机已落地");
                else {
                    pad.uses++;
                    // Input stays blocked until UsedTimeout ms from now, and Math.max keeps any
                    // later block that is already set.
                    world.inputReadyAt = Math.max(world.inputReadyAt,
                            world.now + pad.props.integer("UsedTimeout", 0));
                    // advanceRadio plays this cue out and fires SignalUsed at its end.
                    pad.rescueCue = new Cue(Phase.RADIO, pad.props.text("GrabSound"));
                    world.say("正在呼叫救援直升机");
                }
                return true;
            }
        return false;
    }

    /**
     * Must only be called while pad.rescueCue is non-null, because advance is called on it
     * directly.
     */
    static void advanceRadio(World world, Entity pad, int delta) {
        if (!pad.rescueCue.advance(world, pad, delta)) return;
        // The cue is cleared before the signal fires, so the pad can be used again afterwards.
        pad.rescueCue = null;
        // SignalUsed fires only after the full Grab cue reaches its end.
        world.signal(pad.props.integer("SignalUsed", 0), true, 0);
    }

    /**
     * Chooses one of three branches each tick: climbing when departing, descending while above
     * landingHeight, and ground work otherwise. Entities that are neither landing nor departing
     * are left untouched.
     */
    static void helicopter(World world, Entity helicopter, int delta) {
        if (!helicopter.landing && !helicopter.departing) return;
        double ground = helicopter.landingHeight();

        if (helicopter.departing) {
            // A departing helicopter with no cue gets a FlySound cue fast-forwarded by the climb
            // time already spent. For example, 3 units above ground divided by 0.003 gives 1000 ms
            // played, clamped to between 0 and the cue length.
            if (helicopter.rescueCue == null) {
                Cue fly = new Cue(Phase.DEPARTURE, helicopter.props.text("FlySound"));
                long remaining = Math.round((helicopter.altitude - ground) / ASCENT_PER_MS);
                fly.played = (int) Math.max(0L, Math.min(remaining, fly.length(world.data, helicopter)));
                helicopter.rescueCue = fly;
            }
            double limit = helicopter.props.number("MaxHeight", 100);
            // The climb stops at MaxHeight, which defaults to 100; a 100 ms tick adds 0.3.
            helicopter.altitude = Math.min(limit, helicopter.altitude + delta * ASCENT_PER_MS);
            int target = helicopter.props.integer("SignalBoarding", 0);
            int needed = helicopter.props.integer("HostageLimit", 2);
            // SignalBoarding fires once the HostageLimit has boarded and the helicopter is at
            // least 6.6 above ground; from ground level at 0.003 per ms, that takes 2200 ms. While
            // these conditions hold, effectAt lets it fire again at most every 100 ms.
            if (target > 0 && helicopter.boarded >= needed
                    && world.now >= helicopter.effectAt
                    && helicopter.altitude - ground >= 6.6 - 1e-9) {
                world.signal(target, true, 0);
                helicopter.effectAt = world.now + 100;
            }
            // The result is ignored, so the departure cue never stops the climb.
            helicopter.rescueCue.advance(world, helicopter, delta);
            return;
        }

        if (helicopter.altitude > ground) {
            // The descent is 0.001 per ms, so dropping 10 units takes 10 s.
            helicopter.altitude -= delta * DESCENT_PER_MS;
            // Altitude snaps to ground level so that overshoot in the last tick never leaves it
            // below ground.
            if (helicopter.altitude <= ground + 1e-9) {
                helicopter.altitude = ground;
                world.out.stopSounds(helicopter);
                // A LANDING cue also waits for TouchSound, as Cue.secondAlias shows.
                helicopter.rescueCue = new Cue(Phase.LANDING, helicopter.props.text("LandingSound"));
                // The hero dies only when standing in exactly the helicopter's cell.
                if (world.hero.x == helicopter.x && world.hero.y == helicopter.y)
                    world.die("HeroDeathPressure", "你被降落的直升机压死了");
                // Robots and hostages in the landing cell are crushed.
                for (Entity victim : world.at(helicopter.x, helicopter.y))
                    if (victim != helicopter && (victim.robot() || victim.type == 102))
                        world.damage(victim, Integer.MAX_VALUE);
            }
            return;
        }

        if (helicopter.rescueCue != null) {
            // On the ground, nothing else happens until the current cue has finished.
            if (!helicopter.rescueCue.advance(world, helicopter, delta)) return;
            Phase finished = helicopter.rescueCue.phase;
            helicopter.rescueCue = null;
            if (finished == Phase.DOOR) {
                world.out.stopSounds(helicopter);
                // Setting landing to false and departing to true sends the next tick into the
                // climb branch with this FlySound cue.
                helicopter.departing = true;
                helicopter.landing = false;
                helicopter.rescueCue = new Cue(Phase.DEPARTURE, helicopter.props.text("FlySound"));
                return;
            }
        }

        // After the last boarding cue ends, the DOOR cue starts, and its end triggers departure
        // above.
        if (helicopter.boarded >= helicopter.props.integer("HostageLimit", 2)) {
            helicopter.rescueCue = new Cue(Phase.DOOR, helicopter.props.text("BoardingSound"));
            return;
        }

        // The first active hostage within 8 units either boards (when close and
        // in sight) or walks towards the helicopter.
        for (Entity hostage : world.entities) {
            if (hostage.type != 102 || hostage.dead || !hostage.active) continue;
            // Range is converted into units by cellUnit; hostages farther than 8 units are
            // ignored.
            double distance = hostage.range(helicopter.mapX(), helicopter.mapY()) * world.cellUnit;
            if (distance > 8) continue;
            hostage.following = false;
            hostage.targetId = helicopter.id;
            // A hostage that is 1.5 units or more away, or out of sight, walks instead. The break
            // lets only one hostage act per tick.
            if (distance >= 1.5 || !world.sight(hostage, helicopter)) {
                Robots.moveHostage(world, hostage, helicopter);
                break;
            }
            // Boarding marks the hostage dead. If it has no BoardingSound, no cue is set, so
            // another hostage may board on the next tick.
            hostage.dead = true;
            helicopter.boarded++;
            world.out.stopSounds(hostage);
            String sound = hostage.props.text("BoardingSound");
            if (!sound.isEmpty())
                helicopter.rescueCue = new Cue(Phase.BOARDING, sound);
            break;
        }
    }

    static void finishRescue(World world) {
        // Does nothing until rescueWinAt is set and reached, and never while the hero's health is
        // at or below zero.
        if (world.rescueWinAt == 0 || world.now < world.rescueWinAt || world.health <= 0) return;
        Entity survivor = null;
        for (Entity helicopter : world.entities) {
            if (helicopter.dead) continue;
            // Any live entity for which helicopterKiller() holds blocks the win.
            if (helicopter.helicopterKiller()) return;
            // When several helicopters qualify, the last one in the list becomes the survivor.
            if (helicopter.type == 801 && helicopter.active && helicopter.departing
                    && helicopter.boarded >= helicopter.props.integer("HostageLimit", 2))
                survivor = helicopter;
        }
        if (survivor == null) return;
        for (Entity missile : world.entities)
            if (!missile.dead && missile.type == 251 && missile.targetId == survivor.id) return;
        // No live missile still targets the rescue helicopter: the mission is won.
        survivor.dead = true;
        world.out.stopSounds(survivor);
        world.won = true;
    }

    /**
     * Spawns the missile at the shooter's map position and moves it once at once, with cursor and
     * stop both equal to now. If spawnAt returns null, nothing happens.
     */
    static void launchMissile(World world, String type, Entity shooter, double vx, double vy,
                              String deathText, boolean playerOwned, Entity fixedTarget) {
        Entity missile = world.spawnAt(type, shooter.mapX(), shooter.mapY(), deathText);
        if (missile == null) return;
        missile.playerOwned = playerOwned;
        missile.travelStarted = true;
        missile.vx = vx;
        missile.vy = vy;
        if (fixedTarget != null) missile.targetId = fixedTarget.id;
        if (missile.type == 251 && fixedTarget != null)
            // Type 251 heads for its stored target; other missiles travel straight.
            home(world, missile, fixedTarget, 1 / world.cellUnit, world.now, world.now);
        else
            travel(world, missile, vx / world.cellUnit, vy / world.cellUnit, 0, fixedTarget,
                    false, world.now, world.now);
        // A player missile that already exploded on its first move gets no cruise timer.
        if (playerOwned && !missile.dead) startCruise(world, missile, world.now);
    }

    // Player-launched missiles stay powered for the MoveSound duration. Without
    // a target, the cruise is shortened to the distance covered before the
    // first blocking object or the map edge.
    private static void startCruise(World world, Entity missile, long now) {
        // The cruise length is the duration of MoveSound in ms, at least 1.
        int ticks = Math.max(1, world.data.durations.integer(missile.props.text("MoveSound"), 0));
        missile.expires = now + ticks;
        // A missile with a target keeps the full duration and is not shortened.
        if (missile.targetId != 0) return;
        // Path length in cells: Velocity 10 over 2000 ms with cellUnit 2 gives 10·2000/2000 = 10
        // cells.
        double total = missile.props.number("Velocity", 1) * ticks / (world.cellUnit * 1000);
        if (total <= 0) return;
        double lived = 0;
        double step = Math.min(0.25, total);
        // Probes every 0.25 cells along vx and vy until the first blocked or off-map cell, or the
        // full length.
        while (true) {
            int x = (int) Math.round(missile.mapX() + missile.vx * step);
            int y = (int) Math.round(missile.mapY() + missile.vy * step);
            if (outside(world, x, y)) break;
            boolean blocked = world.at(x, y).stream().anyMatch(object ->
                    object != missile && !object.robot() && object.blocks()
                            && overlaps(object, missile, missile.altitude));
            if (blocked) break;
            lived = step;
            if (step >= total) return;
            step = Math.min(total, step + 0.25);
        }
        // Velocity is scaled by the clear fraction: blocked after 2.5 of 10 cells quarters it, and
        // blocked on the first probe zeroes it.
        missile.vx *= lived / total;
        missile.vy *= lived / total;
    }

    static void projectile(World world, Entity missile, int delta) {
        // A type 208 missile takes its starting velocity from Vx and Vz on its first tick.
        if (missile.type == 208 && !missile.travelStarted) {
            missile.vx = missile.props.number("Vx", -1);
            missile.vy = missile.props.number("Vz", 0);
            missile.travelStarted = true;
        }

        boolean powered = missile.type == 250 && missile.playerOwned;
        // Missiles are simulated in steps of at most 100 ms.
        long cursor = world.now - delta;
        // A powered missile not yet timed starts its cruise at the beginning of this tick.
        if (powered && missile.expires == 0) startCruise(world, missile, cursor);
        while (cursor < world.now && !missile.dead) {
            long stop = Math.min(world.now, cursor + 100);
            // The target is looked up again every slice, so a dead or inactive target is dropped
            // mid-flight.
            Entity target = findTarget(world, missile);
            // An untargeted powered missile stops moving at expires. Slice distance is
            // Velocity·ms/(cellUnit·1000); Velocity 20 over 100 ms with cellUnit 1 gives 2 cells.
            long applied = powered && target == null ? Math.min(stop, missile.expires) : stop;
            double distance = missile.props.number("Velocity", 1) * Math.max(0, applied - cursor)
                    / (world.cellUnit * 1000);
            if (target == null) {
                // In its last 250 ms a powered missile sinks towards Y times the remaining
                // fraction. For example, with Y at 1.5 and 125 ms left, it sinks towards 0.75.
                // Lift is never positive.
                double lift = powered
                        ? Math.min(missile.altitude, missile.props.number("Y", 1.5)
                                * Math.max(0.0, Math.min(1.0, (missile.expires - applied) / 250.0)))
                                - missile.altitude
                        : 0;
                travel(world, missile, missile.vx * distance, missile.vy * distance, lift, null,
                        powered, cursor, applied);
                // When its time runs out, it explodes where it stands.
                if (powered && stop >= missile.expires)
                    explode(world, missile, missile.mapX(), missile.mapY(), 0, null);
            } else home(world, missile, target, distance, cursor, stop);
            cursor = stop;
        }
    }

    private static void home(World world, Entity missile, Entity target,
                             double maxDistance, long cursor, long stop) {
        // Map deltas are in cells. Altitude is divided by cellUnit before being combined, so
        // distance3d is a 3D distance in cells.
        double dx = target.mapX() - missile.mapX();
        double dy = target.mapY() - missile.mapY();
        double dz = target.altitude - missile.altitude;
        double map = Math.hypot(dx, dy);
        double distance3d = Math.hypot(map, dz / world.cellUnit);
        // The heading is only updated when the target is not straight above or below.
        if (map > 0) {
            missile.vx = dx / map;
            missile.vy = dy / map;
        }
        // Moves the whole way and explodes when within reach; otherwise it moves part way. With
        // distance3d at 5 and a reach of 2, it covers 0.4 of the offset.
        double scale = distance3d <= maxDistance ? 1 : maxDistance / distance3d;
        travel(world, missile, dx * scale, dy * scale, dz * scale, target, false, cursor, stop);
        if (!missile.dead && distance3d <= maxDistance)
            explode(world, missile, target.mapX(), target.mapY(), target.altitude, target);
    }

    private static Entity findTarget(World world, Entity missile) {
        // A stored target is kept only while it is active and alive; otherwise it is cleared and
        // searched again.
        if (missile.targetId != 0) {
            for (Entity entity : world.entities)
                if (entity.id == missile.targetId && entity.active && !entity.dead) return entity;
            missile.targetId = 0;
        }
        // Type 251 locks onto the first active departing helicopter and never homes on anything
        // else.
        if (missile.type == 251) {
            for (Entity target : world.entities)
                if (target.type == 801 && target.departing && target.active && !target.dead) {
                    missile.targetId = target.id;
                    return target;
                }
            return null;
        }
        // Other missiles home on the first active robot within HomingZone units and in sight; a
        // HomingZone of 0 turns homing off.
        double range = missile.props.number("HomingZone", 0);
        if (range <= 0) return null;
        for (Entity target : world.entities)
            if (target.robot() && target.active && !target.dead
                    && missile.range(target.mapX(), target.mapY()) * world.cellUnit <= range
                    && world.sight(missile, target)) {
                missile.targetId = target.id;
                return target;
            }
        return null;
    }

    private static void travel(World world, Entity missile, double dx, double dy, double dz,
                               Entity target, boolean player, long cursor, long stop) {
        // The path is sampled every quarter cell at most; a 1.1-cell move uses ceil(4.4) = 5
        // samples.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) * 4));
        double startX = missile.mapX();
        double startY = missile.mapY();
        double startZ = missile.altitude;
        for (int index = 1; index <= steps; index++) {
            double x = startX + dx * index / steps;
            double y = startY + dy * index / steps;
            int cellX = (int) Math.round(x);
            int cellY = (int) Math.round(y);
            boolean outside = outside(world, cellX, cellY);
            double z = startZ + dz * index / steps;
            // Each sample gets an interpolated time, so the hero's height is tested at the moment
            // of passage.
            long now = cursor + (stop - cursor) * index / steps;
            // The missile's current cell is not tested, so objects it starts beside do not stop
            // it.
            Entity blocker = outside || cellX == missile.x && cellY == missile.y
                    ? null : collider(world, missile, cellX, cellY, z, target, now);
            // Type 251 also hits its target when it reaches the target's cell
            // at an overlapping height.
            if (blocker == null && missile.type == 251 && target != null
                    && cellX == target.x && cellY == target.y
                    && overlaps(target, missile, z))
                blocker = target;
            if (outside || blocker != null) {
                // Powered player missiles do not explode on contact; they stop, and projectile
                // explodes them when expires is reached.
                if (player) {
                    missile.vx = 0;
                    missile.vy = 0;
                } else {
                    // Fireballs hitting a wall or door explode inside their own cell.
                    if (outside) {
                        x = missile.mapX();
                        y = missile.mapY();
                    } else if (missile.type == 208
                            && (blocker.blocksSight() || blocker.door()) && blocker != world.hero) {
                        x = Perception.insideCell(x, missile.x);
                        y = Perception.insideCell(y, missile.y);
                    }
                    explode(world, missile, x, y, z, blocker);
                }
                return;
            }
            // The missile moves only to samples that passed the check, so it stops at the last
            // free one.
            missile.position(x, y);
            missile.altitude = z;
        }
    }

    private static Entity collider(World world, Entity missile, int x, int y, double altitude,
                                   Entity target, long now) {
        // A type 251 aimed at a helicopter passes through the hero, flying projectiles, robots and
        // type 102.
        boolean helicopterTarget = missile.type == 251 && target != null && target.type == 801;
        // The hero is hit when its height at that moment exceeds the missile's lower edge, which
        // is altitude minus Height.
        if (!helicopterTarget && x == world.hero.x && y == world.hero.y
                && world.heroHeightAt(now) > altitude - missile.props.number("Height", 0))
            return world.hero;
        for (Entity object : world.at(x, y))
            if (!helicopterTarget || (!object.flyingProjectile() && !object.robot()
                    && object.type != 102))
                if (object != missile && (object.blocks() || object == target)
                        && overlaps(object, missile, altitude)) return object;
        return null;
    }

    private static boolean overlaps(Entity object, Entity missile, double altitude) {
        // Checks that two vertical spans overlap. The missile spans altitude−Height to altitude,
        // and the object spans its altitude−Height to its altitude. An object without Height
        // reaches down to 0, so one at 3 spans 0 to 3.
        return object.altitude >= altitude - missile.props.number("Height", 0)
                && altitude >= object.altitude - object.props.number("Height", object.altitude);
    }

    private static boolean outside(World world, int x, int y) {
        return x < 0 || y < 0 || x >= world.width || y >= world.height;
    }

    private static void explode(World world, Entity missile, double x, double y, double altitude,
                                Entity directHit) {
        // The missile dies before anything spawns, so callers check dead to stop moving it.
        missile.dead = true;
        world.out.stopSounds(missile);
        String death = missile.damageCause;
        // Type 208 without its own damage cause uses the fireball message.
        if ((death == null || death.isEmpty()) && missile.type == 208)
            death = FIREBALL_HIT;
        // Only type 251 passes the impact altitude; every other type passes NaN.
        Entity after = world.spawnAt(missile.props.text("AfterObject"), x, y, death,
                missile.type == 251 ? altitude : Double.NaN);
        if (after != null) {
            after.playerOwned = missile.playerOwned;
            // Area effects get the helicopter only on a direct hit on the missile's own type 801
            // target.
            if (missile.type == 208 || missile.type == 251)
                world.updateAreaEffect(after,
                        missile.type == 251 && directHit != null && directHit.id == missile.targetId
                                && directHit.type == 801 ? directHit : null);
        }
    }

    /**
     * Adjusts restored save data: starts the rescue timer if the crash signal
     * is already set, and moves fireball impacts out of blocking cells.
     */
    static void restoreLegacyState(World world) {
        // If the crash signal is present but no timer is set, the win check starts 5000 ms from
        // now.
        if (world.rescueWinAt == 0 && world.signals.containsKey(KILLER_CRASH_SIGNAL))
            world.rescueWinAt = world.now + RESCUE_DELAY_MS;
        for (Entity explosion : world.entities) restoreFireballImpact(world, explosion);
    }

    private static void restoreFireballImpact(World world, Entity explosion) {
        // Acts only on type 204 or 201 fireball explosions that sit in a cell blocking sight.
        if (explosion.type != 204 && explosion.type != 201) return;
        if (!FIREBALL_HIT.equals(explosion.damageCause)) return;
        if (world.at(explosion.x, explosion.y).stream().noneMatch(Entity::blocksSight)) return;
        // The signs of the offsets must point at exactly one orthogonal neighbour; for example,
        // offsetX −0.3 and offsetY 0 give the cell to the left.
        int dx = (int) Math.signum(explosion.offsetX);
        int dy = (int) Math.signum(explosion.offsetY);
        if (Math.abs(dx) + Math.abs(dy) != 1) return;
        int originX = explosion.x + dx;
        int originY = explosion.y + dy;
        if (originX < 0 || originY < 0 || originX >= world.width || originY >= world.height) return;
        // The explosion moves only when that neighbour is on the map and clear, and it is clamped
        // just inside that cell.
        if (world.at(originX, originY).stream().anyMatch(Entity::blocksSight)) return;
        explosion.position(Perception.insideCell(explosion.mapX(), originX),
                Perception.insideCell(explosion.mapY(), originY));
    }

    enum Phase { RADIO, LANDING, BOARDING, DOOR, DEPARTURE }

    /**
     * Serializable so that a running cue survives in saved state.
     */
    static final class Cue implements Serializable {
        private static final long serialVersionUID = 1L;
        final Phase phase;
        final String alias;
        /**
         * Milliseconds of the cue consumed so far, never more than length.
         */
        int played;

        Cue(Phase phase, String alias) {
            this.phase = phase;
            this.alias = alias;
        }

        String secondAlias(Entity helicopter) {
            return phase == Phase.LANDING ? helicopter.props.text("TouchSound") : "";
        }

        int length(GameData data, Entity helicopter) {
            // The cue lasts as long as the longer of its two sounds; unknown aliases count as 0.
            return Math.max(data.durations.integer(alias, 0), data.durations.integer(secondAlias(helicopter), 0));
        }

        boolean advance(World world, Entity helicopter, int delta) {
            int total = length(world.data, helicopter);
            // Adds delta but never passes the total: a total of 3000 ms, 2950 played and a delta
            // of 100 give 3000.
            played += Math.min(delta, Math.max(0, total - played));
            // Finishes only when the time is used up and output no longer reports the cue playing.
            return played >= total && !world.out.rescueCuePlaying(helicopter);
        }
    }
}
