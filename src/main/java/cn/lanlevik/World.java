/*
 * Holds the whole state of one floor of the game and runs it. That state is the map entities read
 * from a level file, plus the hero's pose, health, armor, weapons, ammunition, keys, items and
 * pending signals. Player commands enter through action(), which dispatches to movement, turning,
 * inspection, use and firing. Time advances only through tick(), which moves the clock `now`, then
 * updates reload, expired signals, each entity, carriers and mines, and finally purges dead
 * entities. All audio and speech leave through Output. GameData, Output and the level config are
 * transient, so after deserialization attach() must run before anything else. load() replaces the
 * floor and resets the per-floor fields.
 */
package cn.lanlevik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

final class World implements Serializable {

    /**
     * Receives all audio and speech. Only sound, silence and say must be implemented. The
     * positional variants default to a plain non-looping sound(). The queries default to: no
     * teleport or rescue cue playing, quarter turns aligned, and full rather than simplified
     * speech.
     */
    interface Output {
        void sound(String sound, Entity source, boolean loop);

        default void contactSound(String sound, Entity source, double worldX, double height, double worldY) {
            sound(sound, source, false);
        }

        default void groundSound(String sound, Entity source, double worldX, double worldY) {
            sound(sound, source, false);
        }

        default void echo(String sound, Entity source, double wallX, double wallY, int volume) {
            sound(sound, source, false);
        }

        default void timedSound(String sound, Entity source, int seek) {
            sound(sound, source, false);
        }

        default boolean teleportSoundPlaying() { return false; }

        default boolean rescueCuePlaying(Entity source) { return false; }

        default void stopSounds(Entity source) { }

        default boolean alignQuarterTurns() { return true; }

        default boolean simplifiedSpeech() { return false; }

        void silence();

        void say(String message);

        /**
         * Called by load() after every per-floor field has been replaced and before the floor
         * number is announced; an IOException here aborts load() after the state change.
         */
        default void floorEntered(World world) throws IOException { }
    }

    /**
     * Package-visible; used as the fixed delay after an automatic weapon clicks empty, and as the
     * floor on the shot interval of weapon Index 3.
     */
    static final int MACHINEGUN_SHOT_INTERVAL = 300;
    private static final int SHOTGUN_SHOT_INTERVAL = 200;
    private static final double GRENADE_CATCH_RADIUS = 0.5;
    /**
     * Tangent of 15 degrees: the catch corridor widens by about 0.268 map units of sideways offset
     * for each map unit the grenade is ahead of the hero.
     */
    private static final double GRENADE_CATCH_CONE = Math.tan(Math.toRadians(15));
    /**
     * Indexed directly by difficulty in action("crouch"), so the code relies on difficulty staying
     * within 0 to 4.
     */
    private static final int[] CROUCH_COOLDOWN = {2000, 2500, 3000, 4000, 5000};
    private static final int CROUCH_DURATION = 2000;
    private static final int YAWN_INTERVAL = 30_000;
    /**
     * The sight drains one percent per (5 - difficulty) * 1500 ms: 7500 ms at difficulty 0 and
     * 1500 ms at difficulty 4.
     */
    private static final int FASTEST_DRAIN_MS = 1500;
    private static final String NO_SIGHT = "没有声学瞄准器";
    private static final String OWN_GRENADE_DEATH = "你被自己的手雷炸死了";
    private static final String MINE_DEATH = "你被地雷炸死了";
    private static final String[] ADMIN_WEAPONS = {
            "Axe", "Rifle", "Shotgun", "Machinegun",
            "Flamethrower", "Laser", "Bazooka", "GasSpray"
    };

    /**
     * Maps an admin command key, case-insensitively, to its spoken label; an unknown key comes
     * back unchanged, and admin() uses this as its default reply.
     */
    static String adminLabel(String message) {
        return switch (message.toLowerCase(Locale.ROOT)) {
            case "msghealth" -> "恢复生命";
            case "msgyourarmor" -> "恢复护甲";
            case "msgyourweapon" -> "获得所有武器";
            case "msgadminammo" -> "获得大量弹药";
            case "msgkeys" -> "获得全部钥匙";
            case "msgsoundsight" -> "补满声学瞄准器电量";
            case "msgplacemarks" -> "补充路标";
            case "msgdifficult" -> "调整难度";
            case "msgaccesscode" -> "获取五位密码并复制";
            default -> message;
        };
    }

    /**
     * Only the non-transient fields below survive serialization; data, out, levelConfig, cellUnit
     * and the weapon cache are rebuilt by attach().
     */
    private static final long serialVersionUID = 1L;
    transient GameData data;
    transient Output out;
    int difficulty;
    int level, width, height;
    /**
     * bearing(), turn() and cardinalAngle() treat every 18 steps as a quarter turn, so 18, 36 and
     * 54 are the other three cardinal headings.
     */
    int angle; // 72 steps of 5 degrees; 0 faces east.
    int health = 100, armor = 0;
    int placemarks;
    final ArrayList<Entity> entities = new ArrayList<>();
    Entity hero, codeDoor, commandHuman, teleportPad;
    LiftRide ride;
    /**
     * All of these are absolute times compared against now, with two exceptions. drainAt holds the
     * next drain time while the sight is on, and the negated remaining milliseconds while it is
     * off. idleTime is an accumulated duration.
     */
    long now, crouchUntil, nextCrouch, nextFire, reloadAt, rescueWinAt,
            nextInjurySound, drainAt, idleTime, inputReadyAt, nextAim, nextDanger;
    boolean crashFailure, airCrash, sightOn, paused, won;
    /**
     * weaponProps() caches the props of the current weapon name; both fields are cleared to null
     * whenever the level config may have changed.
     */
    private transient String cachedWeapon;
    private transient GameData.Props cachedWeaponProps;

    int energy;
    String reloading = "";
    /**
     * Scale from map units to the units used by config ranges and spoken distances: distance()
     * multiplies by it, and stepLength() and other config values divide by it.
     */
    transient double cellUnit;
    String accessDigits = "";
    String entered = "";
    String deathSound = "";
    String deathCause = "";
    transient GameData.Ini levelConfig;
    /**
     * Leftover milliseconds below 100 kept between ticks so carriers move once per full 100 ms.
     */
    int carryRemainder;
    int nextId;
    /**
     * Milliseconds of the teleport sound already played; advanceTeleport() compares it with the
     * duration table and resumeTravelSound() seeks to it.
     */
    int teleportPlayed;
    private double teleportToX, teleportToY;
    /**
     * Keyed by the weapon's Index, so cycle() walks weapons in ascending Index order and a new
     * weapon with an existing Index replaces the old one.
     */
    final TreeMap<Integer, String> weapons = new TreeMap<>();
    /**
     * Rounds currently loaded, keyed by weapon name; grenades are also counted here, since
     * placeMine() and fire() take them from the magazine.
     */
    final HashMap<String, Integer> magazines = new HashMap<>();
    /**
     * Spare ammunition per AmmoId, kept between 0 and ammoLimit() by addAmmo() and
     * setDifficulty().
     */
    final HashMap<Integer, Integer> reserve = new HashMap<>();
    /**
     * Key Status numbers held; openDoor() checks a door's AccessCode against this set, and load()
     * drops statuses 1 to 3 on a new floor.
     */
    final HashSet<Integer> keys = new HashSet<>();
    /**
     * Active signal id mapped to its expiry time, with Long.MAX_VALUE for signals that never
     * expire; tick() turns off those whose time has passed.
     */
    final HashMap<Integer, Long> signals = new HashMap<>();
    final ArrayList<String> items = new ArrayList<>();
    String weapon = "";

    /**
     * Starts a new game on level 1. level is still 0 here, so load() skips the per-floor key
     * removal.
     */
    World(GameData data, Output out, int difficulty) throws IOException {
        this.data = data;
        this.out = out;
        this.difficulty = difficulty;
        load(1);
    }

    /**
     * Rebuilds the transient state after deserialization. The config and cellUnit are reloaded,
     * and setDifficulty() with an unchanged value only reclamps reserve. A stored lift ride gets
     * its opening back, and a sight with no energy is forced off.
     */
    void attach(GameData data, Output out) throws IOException {
        this.data = data;
        this.out = out;
        levelConfig = data.ini("level" + level + ".ini");
        setDifficulty(difficulty);
        cachedWeapon = null;
        cellUnit = levelConfig.section("General").number("CellUnit", 1.0);
        if (ride != null) {
            ride.restoreOpening(this);
        }
        if (energy == 0) {
            sightOn = false;
        }
        // A stored item under that literal label is replaced by the configured display name of
        // KeyRed, added only if not already present.
        if (items.removeIf(item -> "假红钥匙".equals(item))) {
            String name = this.data.name(
                    "KeyRed", this.data.properties("KeyRed", "ItemKey", levelConfig));
            if (!items.contains(name)) {
                items.add(name);
            }
        }
        // On level 3, once key status 1 is held and no live KeyRed entity remains, all KeyRedBad
        // entities are removed, matching what collect() does when KeyRed is picked up.
        if (level == 3 && keys.contains(1)
                && entities.stream().noneMatch(a -> !a.dead && a.name.equalsIgnoreCase("KeyRed"))) {
            entities.removeIf(a -> a.name.equalsIgnoreCase("KeyRedBad"));
        }
    }

    // Reserve ammunition per type is capped lower on harder difficulties.
    private int ammoLimit() {
        // 1000 spare rounds per ammo type at difficulty 0, down to 600 at difficulty 4.
        return 1000 - difficulty * 100;
    }

    /**
     * Applies to a running sight (sightOn) or a paused one (drainAt < 0). The remaining time to
     * the next drain is capped at the old period and rescaled by the ratio of new to old period.
     */
    void setDifficulty(int difficulty) {
        if (difficulty != this.difficulty && (sightOn || drainAt < 0)) {
            int maxDrainMs = drainPeriod();
            long remainingMs = sightOn ? drainAt - now : -drainAt;
            if (remainingMs > 0) {
                // Rounding up keeps an almost-due drain scheduled instead of collapsing it to zero.
                long adjusted = (Math.min(maxDrainMs, remainingMs) * (5 - difficulty) + (5 - this.difficulty) - 1)
                        / (5 - this.difficulty);
                drainAt = sightOn ? now + adjusted : -adjusted;
            }
        }
        this.difficulty = difficulty;
        int limit = ammoLimit();
        // Lowering the limit discards spare ammunition above it; raising the limit restores
        // nothing.
        reserve.replaceAll((ammoId, packs) -> Math.max(0, Math.min(packs, limit)));
    }

    /**
     * Returns how many rounds were actually accepted. With limit 800, current 750 and packs 100,
     * it accepts 50. Negative packs are treated as 0.
     */
    private int addAmmo(int ammoId, int packs) {
        int current = reserve.getOrDefault(ammoId, 0);
        int accepted = Math.min(Math.max(0, packs), ammoLimit() - current);
        reserve.put(ammoId, current + accepted);
        return accepted;
    }

    /**
     * Parses the whole map into locals first, so a read or parse failure, or a missing player
     * start, leaves the current floor untouched.
     */
    void load(int level) throws IOException {
        var config = data.ini("level" + level + ".ini");
        var loaded = new ArrayList<Entity>();
        Entity player = null;
        int id = 0;
        int width = 0;
        int height = 0;
        try (BufferedReader reader = data.reader("level" + level + ".map")) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty() || line.equalsIgnoreCase("end")) {
                    continue;
                }
                // The split stops after three separators, so x and y are the first two fields,
                // part[2] the next field, and everything after the third separator goes unsplit
                // into part[3]. A line with fewer fields throws.
                String[] part = line.split("[,:]", 4);
                int x = Integer.parseInt(part[0]);
                int y = Integer.parseInt(part[1]);
                // Ids are numbered 1 upward in file order; nextId later continues from the last
                // one so spawned entities never reuse an id.
                Entity entity = new Entity(++id, part[2], part[3], x, y, data, config, now, difficulty);
                loaded.add(entity);
                if (entity.type == 101) {
                    player = entity;
                }
                // The map size is one more than the largest coordinate on each axis; cells with no
                // line are still inside the map.
                width = Math.max(width, x + 1);
                height = Math.max(height, y + 1);
            }
        }
        if (player == null) {
            throw new IOException("地图没有玩家起点");
        }
        // Physical keys are not cumulative across floors; mission items, weapons and ammunition are.
        if (this.level != 0 && this.level != level) {
            for (String keyName : new String[]{"KeyRed", "KeyYellow", "KeyBlue", "KeyRedBad"}) {
                items.removeIf(data.name(keyName, data.properties(keyName, "ItemKey", levelConfig))::equals);
            }
            for (int status = 1; status <= 3; status++) {
                keys.remove(status);
            }
        }
        out.silence();
        this.level = level;
        this.levelConfig = config;
        this.cachedWeapon = null;
        this.cellUnit = config.section("General").number("CellUnit", 1.0);
        entities.clear();
        entities.addAll(loaded);
        signals.clear();
        rescueWinAt = 0L;
        this.width = width;
        this.height = height;
        nextId = id;
        hero = player;
        codeDoor = null;
        commandHuman = null;
        ride = null;
        inputReadyAt = 0L;
        crouchUntil = 0L;
        nextCrouch = 0L;
        teleportPad = null;
        teleportPlayed = 0;
        idleTime = 0L;
        // Generated once per game and kept across floors: five digits, each from 1 to 9, since
        // nextInt(9) gives 0 to 8.
        if (accessDigits.isEmpty()) {
            var randomDigits = new StringBuilder();
            var random = new Random();
            for (int digit = 0; digit < 5; digit++) {
                randomDigits.append(random.nextInt(9) + 1);
            }
            accessDigits = randomDigits.toString();
        }
        // Takes the start heading from the hero's AngleIndex (default 18) and wraps it into 0 to
        // 71.
        angle = Math.floorMod(player.props.integer("AngleIndex", 18), 72);
        out.floorEntered(this);
        say(data.msg("MsgLevel") + " " + this.level);
    }

    /**
     * Empty text is dropped, so a message key that resolves to an empty string produces no speech.
     */
    void say(String text) {
        if (!text.isEmpty()) {
            out.say(text);
        }
    }

    String name(Entity entity) {
        return data.name(entity.name, entity.props);
    }

    void sound(Entity source, String field, boolean loop) {
        playSound(source, source.props.text(field), loop);
    }

    /**
     * All world sounds are muted while dead, won, riding a lift or teleporting. The hero's own
     * sounds skip the hearing test that other sources must pass.
     */
    void playSound(Entity source, String sound, boolean loop) {
        if (health <= 0 || won || ride != null || teleportPad != null) {
            return;
        }
        if (!sound.isEmpty() && (source == hero || new Perception(this).hears(source))) {
            out.sound(sound, source, loop);
        }
    }

    /**
     * Each angle step is 5 degrees, so angle 18 gives 90 degrees.
     */
    double radians() {
        return Math.toRadians(angle * 5.0);
    }

    /**
     * Offsets are degrees subtracted from the facing, so a positive offset turns toward lower
     * angles. move(90) for "right" and move(-90) for "left" use this convention.
     */
    double heading(int offset) {
        return radians() - Math.toRadians(offset);
    }

    /**
     * Rounds the sampled point to the nearest cell. The tiny bias makes a value a rounding error
     * below a half still round up. Hero at x 2.0 facing angle 0 with distance 0.5 gives
     * floor(3.000000001) = 3.
     */
    int rayX(int offset, double distance) {
        return (int) Math.floor(hero.mapX() + distance * Math.cos(heading(offset)) + 0.500000001);
    }

    int rayY(int offset, double distance) {
        return (int) Math.floor(hero.mapY() + distance * Math.sin(heading(offset)) + 0.500000001);
    }

    /**
     * Velocity is in config units, so dividing by cellUnit gives the step in map units.
     */
    double stepLength() {
        return hero.props.number("Velocity", 0.5) / cellUnit;
    }

    /**
     * Returns a fresh list without the hero and dead entities, so callers may change entities
     * while iterating the result.
     */
    List<Entity> at(int x, int y) {
        var result = new ArrayList<Entity>();
        for (Entity entity : entities) {
            if (!entity.dead && entity != hero && entity.x == x && entity.y == y) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Cells outside the map count as blocked.
     */
    boolean blocked(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return true;
        }
        for (Entity entity : at(x, y)) {
            if (entity.blocks()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds to the nearest cardinal, then names the deviation in 5 degree steps. Angle 25 gives
     * base 1, remainder 7 and side 2 for a 35 degree offset. Angle 30 gives remainder 12, which
     * moves to base 2 with remainder -6, side 1 and 30 degrees. A remainder of exactly 9 stays
     * with the lower cardinal.
     */
    String bearing() {
        String[] directions = {"东", "北", "西", "南"};
        int base = angle / 18;
        int remainder = angle % 18;
        if (remainder > 9) {
            base = (base + 1) % 4;
            remainder -= 18;
        }
        if (remainder == 0) {
            return "正" + directions[base];
        }
        int side = Math.floorMod(base + Integer.signum(remainder), 4);
        return directions[base] + "偏" + directions[side] + Math.abs(remainder) * 5 + "度";
    }

    /**
     * A crouched hero cannot move. A walk is one stepLength; a jump is two or three hops of 0.5 /
     * cellUnit. Direction components below 1e-12 are zeroed so straight moves stay exactly on the
     * axis.
     */
    private void move(int heading, boolean jump) {
        if (crouched()) {
            return;
        }
        double distance = jump ? 0.5 / cellUnit : stepLength();
        double oldX = hero.mapX();
        double oldY = hero.mapY();
        double dx = Math.cos(heading(heading));
        double dy = Math.sin(heading(heading));
        if (Math.abs(dx) < 1E-12) {
            dx = 0.0;
        }
        if (Math.abs(dy) < 1E-12) {
            dy = 0.0;
        }
        // If even the first step is refused (wall, map edge, lift entry or death), nothing else
        // happens: no landing checks and no footstep.
        if (!tryMoveStep(heading, dx, dy, distance)) {
            return;
        }
        boolean moved = true;
        // The jump sound plays between the first and second hop. Level 1 always adds a third hop;
        // other levels add it only when needsExtraJumpStep() finds a hazard entered within the hop
        // length.
        if (jump) {
            sound(hero, "JumpSound", false);
            moved = tryMoveStep(heading, dx, dy, distance);
            if (moved && (level == 1
                    || needsExtraJumpStep(landingObjects(), oldX, oldY, dx, dy, distance))) {
                moved = tryMoveStep(heading, dx, dy, distance);
            }
            // A hop may have started a lift ride or killed the hero, and either ends the move.
            if (ride != null || health <= 0) {
                return;
            }
        }
        // Landing checks use landingObjects(), which may first shift the footprint off a boundary
        // cell with a hazard. A deadly cell kills, with the cause chosen by a RoofEdge name
        // prefix. An unplaced trap detonates.
        List<Entity> contents = landingObjects();
        for (Entity entity : contents) {
            if (!entity.active) {
                continue;
            }
            if (entity.props.flag("IsDeadly")) {
                die("HeroDeathPit", entity.name.startsWith("RoofEdge") ? "你从天台坠落"
                        : "你掉进了陷阱");
                return;
            }
            if (entity.props.flag("Trap") && !entity.placedMine()) {
                detonate(entity);
            }
        }
        triggerMinesUnderPlayer(oldX, oldY);
        // Mines are handled before teleporters; stepping onto an active teleporter ends the move
        // without footsteps or echoes.
        if (startTeleportOn(contents)) {
            return;
        }
        // When walking, each active, non-blocking object with a CollisionSound plays it. A low one
        // (altitude up to 0.1) replaces the footstep sound.
        if (!jump) {
            boolean obstacle = false;
            for (Entity entity : contents) {
                if (!entity.door() && entity.active && !entity.blocks()
                        && !entity.props.text("CollisionSound").isEmpty()) {
                    sound(entity, "CollisionSound", false);
                    if (entity.altitude <= 0.1) {
                        obstacle = true;
                    }
                }
            }
            if (!obstacle) {
                sound(hero, "MoveSound", false);
            }
        }
        // For a walk, moved stays true; for a jump, it records whether the last hop succeeded.
        if (moved) {
            stepAcoustics(heading);
        }
        // Every live, active entity with a WarningSound warns when the hero is within its
        // WarningZone, measured in config units.
        for (Entity entity : entities) {
            if (!entity.dead && entity.active
                    && !entity.props.text("WarningSound").isEmpty()
                    && distance(entity) <= entity.props.number("WarningZone", 0.0)) {
                sound(entity, "WarningSound", false);
            }
        }
        grabNearby();
        // On difficulty 0 only, the hero is told when an active type 207 entity sits in the cell
        // one step straight ahead.
        if (difficulty == 0) {
            double probeDistance = stepLength();
            for (Entity entity : at(rayX(0, probeDistance), rayY(0, probeDistance))) {
                if (entity.active && entity.type == 207) {
                    say(data.msg("MsgWarning"));
                    break;
                }
            }
        }
    }

    // Snaps values within 1e-7 of a half-cell boundary onto that boundary.
    private static double snapBoundary(double value) {
        double snapped = Math.rint(value * 2) / 2;
        return Math.abs(value - snapped) < 1E-7 ? snapped : value;
    }

    private static double movementCoordinate(double start, double direction, double distance) {
        // An axis with zero direction keeps its exact start value, so a straight move never drifts
        // sideways.
        return direction == 0 ? start : snapBoundary(start + direction * distance);
    }

    /**
     * Walks the segment one cell boundary at a time so a thin blocking cell cannot be skipped. It
     * returns true only when the end point is reached. It returns false at the map edge, at a
     * blocker (a door that opens on collision lets the walk continue), on type 92 death, or on
     * lift entry.
     */
    private boolean tryMoveStep(int heading, double dx, double dy, double distance) {
        double oldX = hero.mapX();
        double oldY = hero.mapY();
        double endX = movementCoordinate(oldX, dx, distance);
        double endY = movementCoordinate(oldY, dy, distance);
        double travelled = 0.0;
        // Example with hero at x 2.0, dx 1 and distance 1.0. The first pass checks cell 2, whose
        // edge is 0.5 away, so travelled becomes 0.5000001 and the next pass lands in cell 3. That
        // cell's edge is at 1.5, so travelled caps at 1.0 and the final pass places the hero at
        // 3.0 in cell 3.
        while (true) {
            boolean finalStep = travelled >= distance;
            double nextX = finalStep ? endX : oldX + dx * travelled;
            double nextY = finalStep ? endY : oldY + dy * travelled;

            // The footprint cell only changes along an axis that moves.
            int cellX = travelled == 0.0 || dx == 0.0 ? hero.x
                    : (int) Math.floor(nextX + 0.5);
            int cellY = travelled == 0.0 || dy == 0.0 ? hero.y
                    : (int) Math.floor(nextY + 0.5);

            if (cellX < 0 || cellY < 0 || cellX >= width || cellY >= height) {
                sound(hero, "CollisionSound", false);
                return false;
            }
            for (Entity entity : at(cellX, cellY)) {
                if (entity.blocks()) {
                    // A door with CollisionOpen that openDoor() manages to open no longer stops
                    // the step; the loop moves on to the cell's other entities.
                    if (entity.door() && entity.props.flag("CollisionOpen") && openDoor(entity, false)) {
                        continue;
                    }
                    if (entity.type == 92) {
                        die("HeroDeathDefault", "你碰到关闭的电门，触电身亡");
                        return false;
                    }
                    sound(hero, "CollisionSound", false);
                    String sound = entity.props.text("CollisionSound");
                    if (!sound.isEmpty()) {
                        // The contact height is the hero's height clamped into the blocker's
                        // vertical span, from altitude minus Height up to altitude.
                        double contactY = Math.max(entity.altitude - entity.props.number("Height", 0.0),
                                Math.min(heroHeight(), entity.altitude));
                        out.contactSound(sound, entity, nextX * cellUnit, contactY, nextY * cellUnit);
                    }
                    stepAcoustics(heading);
                    return false;
                }
            }
            // An open, active type 94 cell is entered when the sampled point is inside its cell or
            // on its edge moving inward. It is also entered when the hero moves toward it and ends
            // within about one config unit of it.
            for (Entity entity : entities) {
                if (entity.type == 94 && entity.open
                        && entity.active && !entity.dead) {
                    boolean inside = insideOrEntering(nextX, entity.x, dx)
                            && insideOrEntering(nextY, entity.y, dy);
                    boolean crossing = (entity.x - oldX) * dx + (entity.y - oldY) * dy > 1E-9
                            && entity.range(nextX, nextY) * cellUnit <= 1.000000001;
                    if (!inside && !crossing) {
                        continue;
                    }
                    // If the way into the lift is not clear, a near pass is ignored, but being
                    // inside its cell is treated as a collision.
                    if (!clearLiftEntrance(entity, oldX, oldY)) {
                        if (!inside) {
                            continue;
                        }
                        sound(hero, "CollisionSound", false);
                        return false;
                    }
                    // Entering a lift places the hero, silences output and hands control to a new
                    // LiftRide. Returning false stops move() from treating this as an ordinary
                    // step.
                    hero.position(nextX, nextY, cellX, cellY);
                    out.silence();
                    ride = new LiftRide(entity);
                    ride.enter(this);
                    return false;
                }
            }
            if (finalStep) {
                hero.position(nextX, nextY, cellX, cellY);
                return true;
            }
            // Distance along the direction to the far edge of the current cell on each axis. The
            // smaller one is the next boundary. max() keeps progress from going backwards, and the
            // extra 1e-7 steps just past the boundary.
            double toEdgeX = dx == 0.0 ? Double.POSITIVE_INFINITY
                    : (cellX + Math.copySign(0.5, dx) - oldX) / dx;
            double toEdgeY = dy == 0.0 ? Double.POSITIVE_INFINITY
                    : (cellY + Math.copySign(0.5, dy) - oldY) / dy;
            travelled = Math.min(distance, Math.max(travelled, Math.min(toEdgeX, toEdgeY)) + 1E-7);
        }
    }

    /**
     * True when strictly within half a cell of the centre, or exactly on the edge while moving
     * toward it. For centre 3 and position 2.5, direction +1 gives true and direction -1 gives
     * false.
     */
    private static boolean insideOrEntering(double position, int center, double direction) {
        double offset = center - position;
        return Math.abs(offset) < 0.5
                || Math.abs(offset) == 0.5 && offset * direction > 0;
    }

    // The lift cell must be free and reachable in a straight line from the old position.
    private boolean clearLiftEntrance(Entity door, double oldX, double oldY) {
        // Only entities that block movement count as obstacles here; the start cell comes from
        // Perception.insideCell() of the old exact position.
        var perception = new Perception(this, Entity::blocks);
        if (perception.obstructs(door.x, door.y)) {
            return false;
        }
        return perception.clear(Perception.insideCell(oldX, hero.x),
                Perception.insideCell(oldY, hero.y), door.x, door.y);
    }

    // When standing on a cell boundary over a hazard, the footprint moves to a safe neighbouring cell.
    private List<Entity> landingObjects() {
        List<Entity> current = at(hero.x, hero.y);
        int minX = hero.offsetX == -0.5 ? hero.x - 1 : hero.x;
        int minY = hero.offsetY == -0.5 ? hero.y - 1 : hero.y;
        int maxX = hero.offsetX == 0.5 ? hero.x + 1 : hero.x;
        int maxY = hero.offsetY == 0.5 ? hero.y + 1 : hero.y;
        if ((minX == maxX && minY == maxY) || current.stream().noneMatch(World::groundHazard)) {
            return current;
        }
        // Candidates are scanned row by row, clamped to the map. The first one with neither a
        // blocker nor a hazard wins. If none qualifies, the hazardous current cell is kept.
        for (int y = Math.max(0, minY); y <= Math.min(height - 1, maxY); y++) {
            for (int x = Math.max(0, minX); x <= Math.min(width - 1, maxX); x++) {
                if (x == hero.x && y == hero.y) {
                    continue;
                }
                List<Entity> contents = at(x, y);
                if (contents.stream().noneMatch(candidate ->
                        candidate.blocks() || groundHazard(candidate))) {
                    // Only the footprint cell changes; the exact position is kept.
                    hero.position(hero.mapX(), hero.mapY(), x, y);
                    return contents;
                }
            }
        }
        return current;
    }

    /**
     * Active entities that are deadly, or traps other than placed mines.
     */
    private static boolean groundHazard(Entity entity) {
        return entity.active && (entity.props.flag("IsDeadly")
                || entity.props.flag("Trap") && !entity.placedMine());
    }

    // A jump takes one more step when it landed in a hazard whose cell it entered within the jump length.
    private boolean needsExtraJumpStep(List<Entity> contents, double oldX, double oldY,
                                       double directionX, double directionY, double distance) {
        for (Entity contact : contents) {
            boolean hostile = contact.active && contact.type >= 201 && contact.type <= 203
                    && contact.props.integer("Power", 0) > 0 && distance(contact) <= contact.props.number("Range", 0.0);
            if ((groundHazard(contact) || hostile)
                    && cellEntryDistance(contact, oldX, oldY, directionX, directionY) <= distance + 1E-7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distance along the move direction from the start to the near edge of the entity's cell,
     * taking the later of the two axes and never below 0. Start x 2.0, dx 1 and entity x 4 give (4
     * - 0.5 - 2) / 1 = 1.5; an axis with no movement contributes 0.
     */
    private static double cellEntryDistance(Entity entity, double oldX, double oldY,
                                            double directionX, double directionY) {
        double x = Math.abs(directionX) < 1E-12 ? 0.0
                : (entity.x - Math.copySign(0.5, directionX) - oldX) / directionX;
        double y = Math.abs(directionY) < 1E-12 ? 0.0
                : (entity.y - Math.copySign(0.5, directionY) - oldY) / directionY;
        return Math.max(0.0, Math.max(x, y));
    }

    /**
     * First warns when a blocking entity of type 81 to 94 or 21 to 35 stands one step along the
     * move heading. Then, if the hero has a StepEchoSound, it probes left and right for a wall to
     * echo from.
     */
    private void stepAcoustics(int heading) {
        double reach = stepLength();
        for (Entity entity : at(rayX(heading, reach), rayY(heading, reach))) {
            if (entity.blocks() && (entity.type >= 81 && entity.type <= 94
                    || entity.type >= 21 && entity.type <= 35)) {
                out.sound("HeroStepWarning", hero, false);
                break;
            }
        }
        String echo = hero.props.text("StepEchoSound");
        if (echo.isEmpty()) {
            return;
        }
        for (int sideAngle : new int[]{-90, 90}) {
            double horizontal = stepLength();
            // Each side probe advances one stepLength at a time for up to 45 config units and
            // stops at the map edge. A wall here also includes type 80.
            while (horizontal * cellUnit <= 45.0) {
                int x = rayX(sideAngle, horizontal);
                int y = rayY(sideAngle, horizontal);
                if (x < 0 || y < 0 || x >= width || y >= height) {
                    break;
                }
                boolean wall = false;
                for (Entity entity : at(x, y)) {
                    if (entity.blocks() && (entity.type >= 80 && entity.type <= 94
                            || entity.type >= 21 && entity.type <= 35)) {
                        wall = true;
                        break;
                    }
                }
                if (!wall) {
                    horizontal += stepLength();
                    continue;
                }
                // The first wall found ends the probe. A wall under 8 units away gives no echo.
                // From 8 to under 15 it gives one echo at level 200, and from 15 on two echoes at
                // 255, placed at the wall point in config units.
                double range = horizontal * cellUnit;
                if (range >= 8.0) {
                    double wallX = (hero.mapX() + Math.cos(heading(sideAngle)) * horizontal) * cellUnit;
                    double wallY = (hero.mapY() + Math.sin(heading(sideAngle)) * horizontal) * cellUnit;
                    out.echo(echo, hero, wallX, wallY, range < 15.0 ? 200 : 255);
                    if (range >= 15.0) { out.echo(echo, hero, wallX, wallY, 255); }
                }
                break;
            }
        }
    }

    /**
     * Picks up live, active AutoGrab pickups of type 21 to 33 that are not armed grenades. They
     * must be in plain sight and less than about 1.5 config units away: distance squared plus 0.01
     * must stay under 2.25.
     */
    private void grabNearby() {
        // Iterate over a copy: collecting a trap or a broken item spawns new entities.
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.dead && entity.active && entity.type >= 21 && entity.type <= 33
                    && !entity.armedGrenade()
                    && entity.props.flag("AutoGrab")) {
                double distance = distance(entity);
                if (distance * distance + 0.01 < 2.25 && sight(hero, entity)) {
                    collect(entity);
                }
            }
        }
    }

    /**
     * Distance from the hero in config units, i.e. map distance times cellUnit.
     */
    double distance(Entity entity) {
        return entity.range(hero.mapX(), hero.mapY()) * cellUnit;
    }

    /**
     * Ignores all commands while paused, dead, won, riding or teleporting. Before dispatching, it
     * checks whether the hero stands on an active teleporter.
     */
    void action(String command) {
        if (paused || health <= 0 || won || ride != null || teleportPad != null) {
            return;
        }
        if (startTeleportOn(at(hero.x, hero.y))) {
            return;
        }
        // A seven-character "weapon" command picks by Index from its last character: "weapon3"
        // looks up Index 2. This is handled before the input lockout, so it works during one.
        if (command.length() == 7 && command.startsWith("weapon")) {
            idleTime = 0L;
            String selected = weapons.get(command.charAt(6) - '1');
            if (selected == null) {
                out.sound("WeaponNone", hero, false);
            } else {
                weapon = selected;
                say(weaponDescription(false));
            }
            return;
        }
        // While inputReadyAt is in the future, only the listed firing, cycling, mine, catch and
        // bearing commands get through.
        if (now < inputReadyAt && !command.equals("previous") && !command.equals("next")
                && !command.equals("fire") && !command.equals("holdFire")
                && !command.equals("repeatFire") && !command.equals("placeMine")
                && !command.equals("catchGrenade") && !command.equals("bearing")) {
            return;
        }
        // Any command that passes the lockout resets idleness, including a name the switch does
        // not handle.
        idleTime = 0L;
        switch (command) {
            case "forward" -> move(0, false);
            case "backward" -> move(180, false);
            case "left" -> move(-90, false);
            case "right" -> move(90, false);
            case "jumpForward" -> move(0, true);
            case "jumpLeft" -> move(-90, true);
            case "jumpRight" -> move(90, true);
            case "turnLeft" -> turn(1);
            case "turnRight" -> turn(-1);
            case "quarterLeft" -> quarterTurn(18);
            case "quarterRight" -> quarterTurn(-18);
            // 36 steps is half a turn, and align turns by the difference to the nearest cardinal.
            case "turnBack" -> turn(36);
            case "align" -> turn(cardinalAngle() - angle);
            case "bearing" -> say(bearing());
            // A crouch lasts CROUCH_DURATION. The next one is allowed only after the difficulty's
            // cooldown, counted from the crouch start.
            case "crouch" -> {
                if (!crouched() && now >= nextCrouch) {
                    crouchUntil = now + CROUCH_DURATION;
                    nextCrouch = now + CROUCH_COOLDOWN[difficulty];
                    out.sound("HeroCurtsey", hero, false);
                }
            }
            case "coordinates" -> reportCoordinates();
            case "health" -> say(out.simplifiedSpeech()
                    ? health + "。" + armor
                    : data.msg("MsgHealth") + " " + health + "，护甲 " + armor);
            case "difficulty" -> say(data.msg("MsgDifficult") + " " + difficulty);
            case "energy" -> say(out.simplifiedSpeech()
                    ? sightDescription()
                    : sightDescription() + "。" + weaponDescription(true));
            case "weapon" -> say(weaponDescription(false));
            case "ammo" -> say(weaponDescription(true));
            // The sight kit is removed from the listed names because sightDescription() already
            // reports it. If the sight is the only item, the "no items" text is left out.
            case "items" -> {
                List<String> details = new ArrayList<>(items);
                boolean hasSightKit = details.remove(data.msg("MsgSoundsight"));
                if (out.simplifiedSpeech()) {
                    String description = details.isEmpty() ? "没有物品"
                            : String.join("。", details);
                    say(sightDescription() + "。" + description);
                } else {
                    String description = details.isEmpty()
                            ? (hasSightKit ? "" : "没有物品。")
                            : data.msg("MsgItem") + "，" + String.join("，", details) + "。";
                    say(description + sightDescription() + "。" + weaponDescription(true));
                }
            }
            // With no energy, the command forces the sight off and explains why instead of
            // toggling.
            case "soundsight" -> {
                if (!hasSoundsight()) {
                    say(NO_SIGHT);
                } else if (energy == 0) {
                    sightOn = false;
                    say(energyDescription() + "，无法开启");
                } else {
                    toggleSightPower();
                    say(out.simplifiedSpeech()
                            ? (sightOn ? "开" : "关")
                            : data.msg("MsgSoundsight") + "，"
                            + data.msg(sightOn ? "MsgOn" : "MsgOff"));
                }
            }
            case "front" -> inspect(true);
            case "around" -> inspect(false);
            case "use" -> use();
            // Catching a grenade takes priority; use() runs only when nothing was caught.
            case "useOrCatch" -> {
                if (!catchGrenade()) {
                    use();
                }
            }
            case "catchGrenade" -> catchGrenade();
            case "useAbout" -> useAbout();
            case "alignDoor" -> alignDoor();
            case "setPlacemark" -> setPlacemark();
            case "findPlacemark" -> findPlacemark();
            case "placeMine" -> placeMine();
            case "previous" -> cycle(-1);
            case "next" -> cycle(1);
            case "fire" -> fire();
            // holdFire fires with any held weapon, while repeatFire fires only automatic ones.
            case "holdFire" -> {
                if (!weapon.isEmpty()) {
                    fire();
                }
            }
            case "repeatFire" -> {
                if (automaticWeapon()) {
                    fire();
                }
            }
        }
    }

    private boolean hasSoundsight() {
        return items.contains(data.msg("MsgSoundsight"));
    }

    private String energyDescription() {
        return "电量剩余" + energy + "%";
    }

    private String sightDescription() {
        if (!hasSoundsight()) {
            return NO_SIGHT;
        }
        return out.simplifiedSpeech()
                ? "电量" + energy
                : data.msg("MsgSoundsight") + "，" + energyDescription();
    }

    /**
     * Rounds to the nearest multiple of 18. Angle 26 gives 18 and 27 gives 36. Angle 70 gives 72,
     * which wraps to 0.
     */
    private int cardinalAngle() {
        return ((angle + 9) / 18 * 18) % 72;
    }

    private void reportCoordinates() {
        say(out.simplifiedSpeech()
                ? hero.x + "。" + hero.y
                : "坐标 " + hero.x + "，" + hero.y);
    }

    boolean crouched() {
        return now < crouchUntil;
    }

    double heroHeight() {
        return heroHeightAt(now);
    }

    /**
     * During a crouch the hero's height is CurtseyHeight (default 0.5); otherwise it is the entity
     * altitude.
     */
    double heroHeightAt(long instant) {
        return instant < crouchUntil ? hero.props.number("CurtseyHeight", 0.5) : hero.altitude;
    }

    // Optionally snaps to the nearest cardinal direction before turning.
    private void quarterTurn(int amount) {
        turn(amount + (out.alignQuarterTurns() ? cardinalAngle() - angle : 0));
    }

    /**
     * Turning is blocked while crouched. A zero turn makes no sound but still announces the
     * bearing if the hero faces a cardinal.
     */
    void turn(int amount) {
        if (crouched()) {
            return;
        }
        angle = Math.floorMod(angle + amount, 72);
        if (amount != 0) {
            out.sound("MobileTurn", hero, false);
        }
        if (angle % 18 == 0) {
            say(bearing());
        }
    }

    /**
     * Applies one admin cheat and returns text to speak. Branches without their own return fall
     * back to adminLabel(); "msgdifficult" changes no state here.
     */
    String admin(String message) {
        switch (message.toLowerCase(Locale.ROOT)) {
            case "msghealth" -> health = 100;
            case "msgyourarmor" -> armor = 100;
            case "msgyourweapon" -> {
                // Each admin weapon is registered under its own Index with a full magazine
                // (CartridgeLimit, at least 1). With nothing selected, the lowest Index becomes
                // current.
                for (String name : ADMIN_WEAPONS) {
                    GameData.Props p = data.properties(name, "", levelConfig);
                    weapons.put(p.integer("Index", 0), name);
                    magazines.put(name, Math.max(1, p.integer("CartridgeLimit", 1)));
                }
                if (weapon.isEmpty()) {
                    weapon = weapons.firstEntry().getValue();
                }
            }
            case "msgadminammo" -> {
                Set<Integer> ammo = new HashSet<>();
                int added = 0;
                // Adds 100 once per distinct AmmoId. The reply says whether every type took all
                // 100, none took any, or some were capped by ammoLimit().
                for (String name : ADMIN_WEAPONS) {
                    int id = data.properties(name, "ItemWeapon", levelConfig).integer("AmmoId", 0);
                    if (id > 0 && ammo.add(id)) {
                        added += addAmmo(id, 100);
                    }
                }
                if (added == ammo.size() * 100) {
                    return "每种备用弹药增加 100";
                }
                if (added == 0) {
                    return "备用弹药已满，每种上限 " + ammoLimit() + " 发";
                }
                return "已补充备用弹药，每种上限 " + ammoLimit() + " 发";
            }
            case "msgkeys" -> {
                for (String name : new String[]{"KeyRed", "KeyBlue", "KeyYellow"}) {
                    GameData.Props p = data.properties(name, "", levelConfig);
                    keys.add(p.integer("Status", 0));
                    String displayName = data.name(name, p);
                    if (!items.contains(displayName)) {
                        items.add(displayName);
                    }
                }
            }
            case "msgsoundsight" -> {
                String name = data.msg("MsgSoundsight");
                if (!items.contains(name)) {
                    items.add(name);
                }
                energy = 100;
            }
            case "msgplacemarks" -> placemarks = 10;
            case "msgaccesscode" -> {
                // The regex splits before every character except the first, so the five digits are
                // spoken one by one with separators.
                return data.msg("MsgAccessCode") + "，" + String.join("，",
                        accessDigits.split("(?!^)"));
            }
        }
        return adminLabel(message);
    }

    /**
     * Scans only ahead, or ahead, behind, left and right. Each ray samples every 0.25 map units up
     * to 10. A cell is listed the first time the ray enters it. The ray stops at the map edge, or
     * after listing a cell that holds a sight-blocking entity.
     */
    void inspect(boolean front) {
        String separator = out.simplifiedSpeech() ? "。" : "，";
        String[] directions = {"前方", "后方", "左方", "右方"};
        int[] offsets = {0, 180, -90, 90};
        List<String> areas = new ArrayList<>();
        for (int part = 0; part < (front ? 1 : 4); part++) {
            int lastX = hero.x;
            int lastY = hero.y;
            double dx = Math.cos(heading(offsets[part]));
            double dy = Math.sin(heading(offsets[part]));
            List<String> objects = new ArrayList<>();
            for (double distance = 0.25; distance <= 10.0; distance += 0.25) {
                // An axis whose direction component is negligible stays on the hero's cell so
                // rounding cannot drift the ray sideways.
                int x = Math.abs(dx) < 1E-12 ? hero.x : rayX(offsets[part], distance);
                int y = Math.abs(dy) < 1E-12 ? hero.y : rayY(offsets[part], distance);
                if (x == lastX && y == lastY) {
                    continue;
                }
                if (x < 0 || y < 0 || x >= width || y >= height) {
                    break;
                }
                boolean stopped = false;
                for (Entity entity : at(x, y)) {
                    stopped |= entity.blocksSight();
                    double range = distance(entity);
                    // An entity is reported when active, not Hidden, has Info text or is a mine,
                    // and is within its own soundRange. Robots are skipped beyond their
                    // MediumZone, which defaults to 10.
                    if (entity.active && !entity.props.flag("Hidden")
                            && (!entity.props.text("Info").isEmpty() || entity.mine())
                            && !(range > entity.soundRange())) {
                        if (entity.robot() && range + 0.01 > entity.props.number("MediumZone", 10.0)) {
                            continue;
                        }
                        // Deadly terrain reports the distance to its cell edge, rounded up to half a metre.
                        if (entity.props.flag("IsDeadly")) {
                            range = Math.max(0.5, Math.ceil(
                                    cellEntryDistance(entity, hero.mapX(), hero.mapY(),
                                            dx, dy) * cellUnit * 2 - 1E-7) / 2.0);
                        }
                        objects.add(targetDescription(entity, range, separator));
                    }
                }
                lastX = x;
                lastY = y;
                if (stopped) {
                    break;
                }
            }
            String partText = front && out.simplifiedSpeech() ? ""
                    : directions[part] + separator;
            areas.add(partText + (objects.isEmpty()
                    ? "视野内无目标" : String.join(separator, objects)));
        }
        // Mines in the hero's own cell are reported separately, since the rays skip the starting
        // cell.
        List<String> current = new ArrayList<>();
        for (Entity entity : at(hero.x, hero.y)) {
            if (entity.mine() && entity.active && !entity.props.flag("Hidden")) {
                current.add(targetDescription(entity, distance(entity), separator));
            }
        }
        if (!current.isEmpty()) {
            areas.add("当前位置" + separator + String.join(separator, current));
        }
        say(String.join("。", areas));
    }

    /**
     * Rounds to the nearest half unit. 2.3 gives 5 halves, spoken as 2 plus ".5"; 3.0 gives 6
     * halves, spoken as 3. Mines are named with a generic booby-trap message instead of their own
     * name.
     */
    private String targetDescription(Entity entity, double distance, String separator) {
        long halfMeters = Math.round(distance * 2);
        String text = halfMeters / 2 + (halfMeters % 2 == 0 ? "" : ".5");
        String name = entity.mine() ? data.msg("MsgBoobyTrap") : name(entity);
        return name + separator + text + " 米";
    }

    /**
     * Samples the straight line between two cells with rounding. From (0,0) to (4,2) it checks
     * (1,1), (2,1) and (3,2). The same or an adjacent cell returns true without checking anything.
     */
    boolean visible(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int xStep = Math.abs(dx);
        int dy = y1 - y0;
        int yStep = Math.abs(dy);
        int steps = Math.max(xStep, yStep);
        // Exclude the endpoints: a wall on the target square is still visible.
        for (int n = 1; n < steps; n++) {
            int sampleX = (int) Math.round(dx * n / (double) steps) + x0;
            int sampleY = (int) Math.round(dy * n / (double) steps) + y0;
            if (blocked(sampleX, sampleY)) {
                return false;
            }
        }
        return true;
    }

    boolean sight(Entity source, Entity target) {
        return new Perception(this).clear(source, target);
    }

    /**
     * Collects names from the hero's cell and the eight around it, de-duplicated in first-seen
     * order. With nothing found the joined text is empty and say() stays silent.
     */
    private void useAbout() {
        Set<String> nearby = new LinkedHashSet<>();
        for (int x = hero.x - 1; x <= hero.x + 1; x++) {
            for (int y = hero.y - 1; y <= hero.y + 1; y++) {
                for (Entity entity : at(x, y)) {
                    if (entity.active && !entity.props.flag("Hidden")
                            && (!entity.props.text("Info").isEmpty() || entity.mine())) {
                        nearby.add(entity.mine() ? data.msg("MsgBoobyTrap") : name(entity));
                    }
                }
            }
        }
        say(String.join("，", nearby));
    }

    // Faces an adjacent door or lift and lines up with it.
    private void alignDoor() {
        if (crouched()) {
            return;
        }
        // Each candidate is a neighbour offset and the angle that faces it. They are checked in
        // the order +x, +y, -x, -y, and the first active type 91 to 94 entity wins.
        int[][] candidates = {{1, 0, 0}, {0, 1, 18}, {-1, 0, 36}, {0, -1, 54}};
        for (int[] candidate : candidates) {
            for (Entity entity : at(hero.x + candidate[0], hero.y + candidate[1])) {
                if (entity.active && entity.type >= 91 && entity.type <= 94) {
                    // Moves the hero to exactly one cell short of the entity's position without
                    // changing the footprint cell, then faces it.
                    hero.position(entity.mapX() - candidate[0],
                            entity.mapY() - candidate[1], hero.x, hero.y);
                    angle = candidate[2];
                    return;
                }
            }
        }
    }

    private void setPlacemark() {
        if (placemarks == 0) {
            out.sound("HeroRefuse", hero, false);
            return;
        }
        placemarks--;
        // The placemark is spawned at the hero's exact position with altitude 0.3.
        spawnAt("Placemark:NavigationPlacemark",
                hero.mapX(), hero.mapY(), "", 0.3);
        say(data.msg("MsgSetPlacemark"));
    }

    /**
     * Every live, active type 301 entity within 5 config units answers with its ResponseSound.
     */
    private void findPlacemark() {
        for (Entity entity : entities) {
            if (entity.type == 301 && !entity.dead && entity.active
                    && distance(entity) <= 5.0) {
                sound(entity, "ResponseSound", false);
            }
        }
    }

    /**
     * Candidates are the hero's cell, then the cell one map unit ahead. The first entity that is
     * acted on ends the command. Skipped ones fall through to the next, and if none is acted on a
     * refusal sound plays.
     */
    void use() {
        ArrayList<Entity> targets = new ArrayList<>(at(hero.x, hero.y));
        targets.addAll(at(rayX(0, 1.0), rayY(0, 1.0)));
        for (Entity entity : targets) {
            if (!entity.active) {
                continue;
            }
            // A door counts as handled whether or not it actually opens.
            if (entity.door()) {
                openDoor(entity);
            } else if (entity.type == 89) {
                if (!entity.props.flag("TogglePerShot")) {
                    toggle(entity);
                } else {
                    continue;
                }
            } else if (entity.teleporter()) {
                carry(entity, hero);
            } else if (entity.type == 102) {
                // Using a type 102 entity only selects it; the actual order comes later through
                // humanOrder().
                commandHuman = entity;
            } else if (entity.type >= 21 && entity.type <= 35) {
                if (!collect(entity)) {
                    continue;
                }
            } else if (entity.props.integer("SignalUsed", 0) > 0) {
                signal(entity.props.integer("SignalUsed", 0), true, 0);
            } else {
                continue;
            }
            return;
        }
        out.sound("HeroRefuse", hero, false);
    }

    boolean openDoor(Entity door) {
        return openDoor(door, true);
    }

    /**
     * Returns true only if the door is, or ends up, open. AccessCode 10 or more on an unlocked
     * door starts keypad entry and returns false. Lower non-zero codes need the matching key
     * status, and 0 needs nothing.
     */
    boolean openDoor(Entity door, boolean announceLock) {
        if (door.open) {
            return true;
        }
        int accessCode = door.props.integer("AccessCode", 0);
        if (accessCode >= 10 && !door.locked) {
            codeDoor = door;
            entered = "";
            return false;
        }
        if (door.locked || accessCode != 0 && !keys.contains(accessCode)) {
            sound(door, "LockedSound", false);
            if (announceLock) {
                say(data.msg("MsgLocked"));
            }
            return false;
        }
        setDoor(door, true);
        return true;
    }

    /**
     * Accepts one digit from 1 to 9 while a keypad is active. Returns true only on the fifth
     * digit, which triggers checkCode().
     */
    boolean digit(String number) {
        if (codeDoor == null || !number.matches("[1-9]")) {
            return false;
        }
        entered += number;
        if (entered.length() < 5) {
            return false;
        }
        checkCode(entered);
        return true;
    }

    /**
     * Both outcomes end keypad entry, so a wrong code must be started over by using the door
     * again.
     */
    void checkCode(String code) {
        if (codeDoor == null) {
            return;
        }
        boolean accepted = accessDigits.equals(code);
        if (accepted) {
            setDoor(codeDoor, true);
        } else {
            inputReadyAt = now + 1500; // Blocks further input for 1.5 seconds.
        }
        say(accepted ? "密码正确" : data.msg("MsgInvalidCode"));
        codeDoor = null;
        entered = "";
    }

    /**
     * Only MsgFollowMe and MsgStand change the follower state, but any key is spoken. Clearing
     * commandHuman means each order needs a fresh use().
     */
    void humanOrder(String key) {
        if (commandHuman == null) {
            return;
        }
        if (key.equalsIgnoreCase("MsgFollowMe")) {
            commandHuman.following = true;
        }
        if (key.equalsIgnoreCase("MsgStand")) {
            commandHuman.following = false;
        }
        say(data.msg(key));
        commandHuman = null;
    }

    /**
     * Permanently opened doors ignore closing. Closing a door on the hero's cell kills the hero,
     * unless the door has CarefulClose, in which case it stays open.
     */
    void setDoor(Entity door, boolean open) {
        if (door.permanentOpen && !open) {
            return;
        }
        if (door.open && !open && door.door() && hero.x == door.x && hero.y == door.y) {
            if (door.props.flag("CarefulClose")) {
                return;
            }
            die("HeroDeathPressure", "你被房门夹死了");
        }
        // The sound and openedAt change only on an actual state change. closeAt is set from
        // OpenedInterval only when opening, so a closing call clears any pending auto-close.
        if (door.open != open) {
            sound(door, open ? "OpenSound" : "CloseSound", false);
            if (open) {
                door.openedAt = now;
            }
        }
        door.open = open;
        int delay = door.props.integer("OpenedInterval", 0);
        door.closeAt = open && delay > 0 ? now + delay : 0L;
    }

    /**
     * A button latches: while on, further toggles are ignored. With OnInterval above 0, tick()
     * turns it off at closeAt and sends SignalOff. SignalOn is sent with that same interval as its
     * lifetime.
     */
    void toggle(Entity button) {
        if (button.open) {
            return;
        }
        button.open = true;
        int delay = button.props.integer("OnInterval", 0);
        button.closeAt = delay > 0 ? now + delay : 0L;
        sound(button, "ToggleSound", false);
        signal(button.props.integer("SignalOn", 0), true, delay);
    }

    /**
     * An id of 0 or less does nothing. Turning a signal on records its expiry, or Long.MAX_VALUE
     * when ttl is 0. Turning it off only closes SignalToOpen doors; every other reaction happens
     * only on activation.
     */
    void signal(int id, boolean on, int ttl) {
        if (id <= 0) {
            return;
        }
        if (on) {
            signals.put(id, ttl > 0 ? now + ttl : Long.MAX_VALUE);
        } else {
            signals.remove(id);
        }
        // Iterate over a copy: reactions may spawn new entities.
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.dead) {
                continue;
            }
            if (entity.props.integer("SignalToOpen", 0) == id) {
                setDoor(entity, on);
            }
            if (!on) {
                continue;
            }
            if (entity.props.integer("SignalToOpenAlways", 0) == id) {
                entity.permanentOpen = true;
                setDoor(entity, true);
            }
            if (entity.props.integer("SignalToClose", 0) == id) {
                setDoor(entity, false);
            }
            if (entity.props.integer("SignalToLock", 0) == id) {
                entity.locked = true;
            }
            if (entity.props.integer("SignalToUnlock", 0) == id) {
                entity.locked = false;
            }
            // Starting a type 206 generator produces its object at once. With Interval 0 it is a
            // one-shot and is deactivated again.
            if (entity.props.integer("SignalToStart", 0) == id && !entity.active) {
                entity.active = true;
                if (entity.type == 206) {
                    generate(entity);
                    if (entity.props.integer("Interval", 0) == 0) {
                        entity.active = false;
                    }
                }
            }
            if (entity.props.integer("SignalToStop", 0) == id) {
                entity.active = false;
            }
            if (entity.type == 801
                    && entity.props.integer("SignalToLanding", 0) == id && !entity.departing) {
                entity.landing = true;
            }
        }
    }

    /**
     * Spawns the generator's Object in its cell and schedules the next run Interval ms later
     * (default 30000). DeleteAfterEffect removes the generator after this run.
     */
    private void generate(Entity generator) {
        sound(generator, "EffectSound", false);
        spawn(generator.props.text("Object"), generator.x, generator.y);
        generator.effectAt = now + generator.props.integer("Interval", 30000);
        if (generator.props.flag("DeleteAfterEffect")) {
            generator.dead = true;
        }
    }

    /**
     * Returns true only when a timed teleport of the hero actually started, which callers use to
     * stop their own processing.
     */
    private boolean startTeleportOn(List<Entity> objects) {
        if (health <= 0) {
            return false;
        }
        for (Entity entity : objects) {
            if (entity.active && entity.teleporter()) {
                carry(entity, hero);
                if (teleportPad != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The destination comes from ToX and ToZ (default: the pad's own position), offset by the
     * carried entity's position when the pad is Relative. A relative ToX of 2 moves a hero at 5.0
     * to 7.0.
     */
    private void carry(Entity pad, Entity carried) {
        if (carried == hero && (crouched() || teleportPad != null)) {
            return;
        }
        boolean relative = pad.props.flag("Relative");
        double destinationX = pad.props.number("ToX", pad.mapX())
                + (relative ? carried.mapX() : 0);
        double destinationY = pad.props.number("ToZ", pad.mapY())
                + (relative ? carried.mapY() : 0);
        if (carried.mapX() == destinationX && carried.mapY() == destinationY) {
            return;
        }
        // An axis that does not change keeps the current cell; the other rounds to the nearest
        // cell.
        int x = destinationX == carried.mapX() ? carried.x
                : (int) Math.round(destinationX);
        int y = destinationY == carried.mapY() ? carried.y
                : (int) Math.round(destinationY);
        // The move is silently dropped when the target is off the map, holds another blocker, or
        // would put a non-hero entity on the hero's cell.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        for (Entity occupant : at(x, y)) {
            if (occupant != carried && occupant.blocks()) {
                return;
            }
        }
        if (carried != hero && x == hero.x && y == hero.y) {
            return;
        }
        String sound = pad.props.text("EffectSound");
        // For the hero on a teleporter, nothing moves yet. The destination is stored and the sound
        // starts from 0, and advanceTeleport() finishes the trip when the sound ends.
        if (carried == hero && pad.teleporter()) {
            teleportPad = pad;
            teleportPlayed = 0;
            teleportToX = destinationX;
            teleportToY = destinationY;
            out.silence();
            out.timedSound(sound, pad, 0);
            return;
        }
        if (!sound.isEmpty()) {
            sound(pad, "EffectSound", false);
        }
        carried.position(destinationX, destinationY, x, y);
        // After an instant carry, the hero may land on a teleporter, which then takes over and
        // skips the arrival sound.
        if (carried == hero && startTeleportOn(landingObjects())) {
            return;
        }
        if (!sound.isEmpty() && (carried == hero || (sight(hero, carried)
                && distance(carried) <= pad.soundRange()))) {
            out.sound(sound, carried, false);
        }
    }

    /**
     * Restarts the lift sound and, if the teleport sound has not run its full table duration,
     * resumes it from the played offset.
     */
    void resumeTravelSound() {
        if (ride != null) {
            ride.resumeSound(this);
        }
        if (teleportPad != null) {
            String sound = teleportPad.props.text("EffectSound");
            if (teleportPlayed < data.durations.integer(sound, 0)) {
                out.timedSound(sound, teleportPad, teleportPlayed);
            }
        }
    }

    // The player arrives once the teleport sound has finished playing.
    private void advanceTeleport(int ticks) {
        // Playback is counted in ticks and capped at the table duration, with a long sum to avoid
        // overflow. Arrival also waits until the output reports the sound has stopped.
        int duration = data.durations.integer(teleportPad.props.text("EffectSound"), 0);
        teleportPlayed = (int) Math.min(duration, (long) teleportPlayed + ticks);
        if (teleportPlayed < duration || out.teleportSoundPlaying()) {
            return;
        }
        double oldX = hero.mapX();
        double oldY = hero.mapY();
        hero.position(teleportToX, teleportToY,
                teleportToX == oldX ? hero.x : (int) Math.round(teleportToX),
                teleportToY == oldY ? hero.y : (int) Math.round(teleportToY));
        teleportPad = null;
        teleportPlayed = 0;
        // Called only for its side effect of moving the footprint off a hazardous boundary cell;
        // the returned list is not used.
        landingObjects();
        triggerMinesUnderPlayer(oldX, oldY);
    }

    // Carriers move the entities standing on them once per 100 ticks.
    private void updateCarriers(int ticks) {
        // Example: 250 ms with no remainder gives 2 passes and keeps 50 ms for the next tick.
        carryRemainder += ticks;
        if (carryRemainder < 100) {
            return;
        }
        int passes = carryRemainder / 100;
        carryRemainder %= 100;
        HashMap<Integer, Entity> pads = new HashMap<>();
        for (Entity entity : entities) {
            if (entity.type == 84 && entity.active && !entity.dead) {
                // Pads are indexed by cell as y * width + x; a second type 84 entity in the same
                // cell replaces the first.
                pads.put(entity.y * width + entity.x, entity);
            }
        }
        if (pads.isEmpty()) {
            return;
        }
        for (int pass = 0; pass < passes; pass++) {
            for (Entity entity : entities) {
                // Carried are the hero, robots, type 102 entities and pickups of type 21 to 33 not
                // flagged Immovable.
                if (entity.dead || (entity != hero && !entity.robot()
                        && entity.type != 102
                        && !(entity.type >= 21 && entity.type <= 33
                        && !entity.props.flag("Immovable")))) {
                    continue;
                }
                Entity pad = pads.get(entity.y * width + entity.x);
                if (pad == null) {
                    continue;
                }
                carry(pad, entity);
                // A carry that starts the hero's teleport stops all remaining passes this tick.
                if (teleportPad != null) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true when the item was used up or triggered something, which stops use() at this
     * item. Armed grenades and placed mines are refused.
     */
    boolean collect(Entity item) {
        if (item.dead || item.armedGrenade() || item.placedMine()) {
            return false;
        }
        if (item.type == 34 && item.props.integer("SignalUsed", 0) > 0
                && Missions.callHelicopter(this, item)) {
            return true;
        }
        // An item whose AttemptLimit is used up breaks instead of being collected. The entity
        // named Toilet explodes, leaves fire and hurts the hero by 25; others play CrashSound and
        // leave AfterObject.
        if (item.props.integer("AttemptLimit", 0) > 0 && item.uses >= item.props.integer("AttemptLimit", 0)) {
            item.dead = true;
            if (item.name.equalsIgnoreCase("Toilet")) {
                out.sound("Explode", item, false);
                spawn("FlamethrowerFire:EnvironmentFlame", item.x, item.y);
                hurt(25, "你被洗澡间的火球炸死了");
            } else {
                sound(item, "CrashSound", false);
                spawn(item.props.text("AfterObject"), item.x, item.y);
            }
            return true;
        }
        // Health pickups of type 23 are refused at full health.
        if (item.type == 23 && health >= 100) {
            return false;
        }
        String section = item.name;
        GameData.Props props = item.props;
        int effectiveType = item.type;
        // A weapon pickup for a weapon already owned is handled as its ammunition, with the ammo
        // section's props and type 22.
        if (item.type == 21) {
            String ammoSection = ammoForOwnedWeapon(props);
            if (!ammoSection.isEmpty()) {
                section = ammoSection;
                effectiveType = 22;
                props = data.properties(section, "ItemAmmo", levelConfig);
            }
        }
        int value = props.integer("Status", 0);
        switch (effectiveType) {
            case 21, 32, 33 -> {
                // A weapon-type pickup flagged Trap detonates instead of being collected.
                if (item.props.flag("Trap")) {
                    detonate(item);
                    return true;
                }
                int index = item.props.integer("Index", 0);
                // Only on level 1, the first Index 0 weapon is selected automatically.
                boolean autoSelect = level == 1 && index == 0 && !weapons.containsKey(0);
                weapons.put(index, item.name);
                magazines.put(item.name, Math.max(1, item.props.integer("CartridgeLimit", 1)));
                if (autoSelect) {
                    weapon = item.name;
                }
            }
            // addAmmo() may accept only part of the pack, but the pickup is still consumed.
            case 22 -> addAmmo(props.integer("Id", 0), props.integer("Pack", 0));
            case 23 -> health = Math.min(100, health + value);
            case 24 -> {
                if (armor >= 100) {
                    return false;
                }
                armor = Math.min(100, armor + value);
            }
            case 25 -> {
                keys.add(value);
                String displayName = name(item);
                if (!items.contains(displayName)) {
                    items.add(displayName);
                }
                // Picking up KeyRed removes every live KeyRedBad entity and stops its sounds.
                if (item.name.equalsIgnoreCase("KeyRed")) {
                    for (Entity entity : entities) {
                        if (!entity.dead && entity.name.equalsIgnoreCase("KeyRedBad")) {
                            entity.dead = true;
                            out.stopSounds(entity);
                        }
                    }
                }
            }
            case 26 -> {
                // A recharge is refused without the sight kit or at full energy.
                if (!items.contains(data.msg("MsgSoundsight")) || energy == 100) {
                    return false;
                }
                energy = Math.min(100, energy + value);
            }
            case 27 -> {
                if (!items.contains(name(item))) { items.add(name(item)); }
                energy = Math.min(100, energy + value);
                // A running sight is switched off so its drain timer restarts from a full period
                // on the next toggle.
                if (sightOn) {
                    toggleSightPower();
                }
            }
            case 34, 35 -> {
                // Their effect is the signal and announcement below.
            }
            // Any other pickup type adds its display name, even if already listed.
            default -> items.add(name(item));
        }
        signal(item.props.integer("SignalUsed", 0), true, 0);
        item.uses++;
        // Weapon, ammo, health and types 32 to 35 lock input for their UsedTimeout, never
        // shortening a lockout already in place.
        if (effectiveType == 21 || effectiveType == 22 || effectiveType == 23
                || effectiveType >= 32 && effectiveType <= 35) {
            // These pickups block further input for their UsedTimeout.
            inputReadyAt = Math.max(inputReadyAt, now + props.integer("UsedTimeout", 0));
        }
        playSound(item, props.text("GrabSound"), false);
        // Levels 1 to 5 each reveal their own digit; later levels cycle through them by use count.
        int digitIndex = level <= 5 ? level - 1 : Math.floorMod(item.uses - 1, 5);
        say(effectiveType == 35 ? data.msg("MsgAccessCode") + "，" + accessDigits.charAt(digitIndex)
                : data.name(section, props));
        if (!item.props.flag("Immovable")) {
            item.dead = true;
        }
        return true;
    }

    // A weapon pickup becomes its ammunition when that weapon is already owned.
    private String ammoForOwnedWeapon(GameData.Props pickup) {
        // The pickup must name a positive AmmoId and an Index already in weapons; the result may
        // still be empty if it has no AmmoSection.
        int ammoId = pickup.integer("AmmoId", 0);
        if (ammoId <= 0
                || !weapons.containsKey(pickup.integer("Index", -1))) {
            return "";
        }
        return pickup.text("AmmoSection");
    }

    /**
     * The cache is keyed by weapon name; a null cachedWeapon never equals a name, so the first
     * call and any call after a config change reload.
     */
    GameData.Props weaponProps() {
        if (!weapon.equals(cachedWeapon)) {
            cachedWeaponProps = data.properties(weapon, "", levelConfig);
            cachedWeapon = weapon;
        }
        return cachedWeaponProps;
    }

    boolean automaticWeapon() {
        return !weapon.isEmpty() && weaponProps().flag("Automatic");
    }

    /**
     * Mines use the Index 6 weapon only if it is named Grenade, ignoring case. They are taken from
     * its magazine, not from reserve.
     */
    private void placeMine() {
        String grenade = weapons.get(6);
        int available = magazines.getOrDefault(grenade, 0);
        if (!"Grenade".equalsIgnoreCase(grenade) || available <= 0) {
            out.sound("AmmoNone", hero, false);
            return;
        }
        // The mine goes one config unit straight ahead, with near-boundary values snapped. It is
        // refused if that cell is obstructed or the line to it is blocked.
        double safeDistance = 1.0 / cellUnit;
        double mineX = movementCoordinate(hero.mapX(), Math.cos(radians()), safeDistance);
        double mineY = movementCoordinate(hero.mapY(), Math.sin(radians()), safeDistance);
        var perception = new Perception(this);
        if (perception.obstructs((int) Math.floor(mineX + 0.5), (int) Math.floor(0.5 + mineY))
                || !perception.clear(hero.mapX(), hero.mapY(), mineX, mineY)) {
            out.sound("HeroRefuse", hero, false);
            return;
        }
        Entity mine = spawnAt("PlacedMine:ItemGrenade",
                mineX, mineY, MINE_DEATH);
        mine.playerOwned = true;
        magazines.put(grenade, available - 1);
        out.sound("MinePlace", mine, false);
        // A robot already standing on the new mine's cell sets it off at once.
        triggerMinesUnderEnemies();
    }

    /**
     * Steps through weapons in Index order and wraps around. If the current weapon is not owned,
     * it starts from the first or last one.
     */
    void cycle(int direction) {
        if (weapons.isEmpty()) {
            out.sound("WeaponNone", hero, false);
            return;
        }
        List<String> order = new ArrayList<>(weapons.values());
        int current = order.indexOf(weapon);
        if (current < 0) {
            weapon = order.get(direction > 0 ? 0 : order.size() - 1);
        } else {
            weapon = order.get(Math.floorMod(current + direction, order.size()));
        }
        say(weaponDescription(false));
    }

    /**
     * Weapons with CartridgeLimit 0 or less need no ammunition. Simplified speech gives just name,
     * loaded count and, when an AmmoId exists, spare count.
     */
    private String weaponDescription(boolean reportAmmo) {
        if (weapon.isEmpty()) {
            return "空手";
        }
        GameData.Props props = weaponProps();
        String name = data.name(weapon, props);
        if (props.integer("CartridgeLimit", 0) <= 0) {
            return reportAmmo ? name + "，无需弹药" : name;
        }
        int loaded = magazines.getOrDefault(weapon, 0);
        String ammo = props.text("AmmoSection");
        int ammoId = props.integer("AmmoId", 0);
        if (!reportAmmo && out.simplifiedSpeech()) {
            String description = name + "。" + loaded;
            if (ammoId > 0) {
                description += "。" + reserve.getOrDefault(ammoId, 0);
            }
            return description;
        }
        String detail;
        // Without an AmmoSection, Index 6 and Index 8 are counted in their own units, and any
        // other weapon is described as rockets.
        if (!ammo.isEmpty()) {
            detail = name + "，" + data.name(ammo,
                    data.properties(ammo, "ItemAmmo", levelConfig)) + "，已装填" + loaded + "发";
        } else if (props.integer("Index", -1) == 6) {
            detail = name + "，剩余" + loaded + "枚";
        } else if (props.integer("Index", -1) == 8) {
            detail = name + "，剩余" + loaded + "次";
        } else {
            detail = name + "，火箭弹，已装填" + loaded + "发";
        }
        if (reportAmmo) {
            detail += ammoId > 0
                    ? "，备用" + reserve.getOrDefault(ammoId, 0) + "发"
                    : "，无备用弹药";
        }
        return detail;
    }

    /**
     * Does nothing until nextFire has passed and no reload is pending. Indexes 6 and 7 are refused
     * near a wall.
     */
    private void fire() {
        if (weapon.isEmpty()) {
            out.sound("WeaponNone", hero, false);
            return;
        }
        if (now < nextFire || reloadAt > now) {
            return;
        }

        GameData.Props props = weaponProps();
        int weaponIndex = props.integer("Index", -1);
        if ((weaponIndex == 6 || weaponIndex == 7) && nearLaunchObstacle()) {
            out.sound("HeroRefuse", hero, false);
            say("离墙距离太近，无法发射");
            return;
        }
        int loaded = magazines.getOrDefault(weapon, 0);
        int limit = props.integer("CartridgeLimit", 0);
        int ammoId = props.integer("AmmoId", 0);
        // With an empty magazine and spare ammunition, nothing happens here; tick() starts the
        // reload. With nothing spare, the empty click plays, and automatic weapons wait
        // MACHINEGUN_SHOT_INTERVAL before the next try.
        if (limit > 0 && loaded <= 0) {
            if (reserve.getOrDefault(ammoId, 0) <= 0) {
                if (props.flag("Automatic")) {
                    nextFire = now + MACHINEGUN_SHOT_INTERVAL;
                }
                out.sound(props.text("AmmoEmptySound"), hero, false);
            }
            return;
        }
        if (limit > 0) {
            magazines.put(weapon, loaded - 1);
        }
        // The shot interval is ShotTimeout (default 500). Index 2 always uses 200 ms, and Index 3
        // never goes below 300 ms.
        int interval = props.integer("ShotTimeout", 500);
        if (weaponIndex == 2) {
            interval = SHOTGUN_SHOT_INTERVAL;
        }
        if (weaponIndex == 3) {
            interval = Math.max(MACHINEGUN_SHOT_INTERVAL, interval);
        }
        nextFire = now + interval;
        out.sound(props.text("ShotSound"), hero, false);

        if (weaponIndex == 7) { // Rockets lock onto a robot in the line of fire, if any.
            // The rocket trace spawns nothing and only locks on when the first thing hit is a
            // robot.
            Entity locked = traceShot(props.integer("Range", 15), "", null);
            Missions.launchMissile(this, "Missile:MobileMissile", hero,
                    Math.cos(radians()), Math.sin(radians()), "你被自己的导弹炸死了", true,
                    locked != null && locked.robot() ? locked : null);
            postShot(props);
            return;
        }

        // Grenades land at the last point the trace reached.
        int[] traceStart = new int[]{hero.x, hero.y};
        double[] grenadeStart = weaponIndex == 6 ? new double[]{hero.mapX(), hero.mapY()} : null;
        // traceShot updates traceStart to the last cell entered and, for grenades, grenadeStart to
        // the last sampled point.
        Entity hit = traceShot(props.integer("Range", 1), props.text("TraceObject"),
                traceStart, grenadeStart);
        if (weaponIndex == 6) {
            double travel = hero.range(grenadeStart[0], grenadeStart[1]) * cellUnit;
            // Example: with cellUnit 1 and a grenade that flew 5 units, hitting nothing or a
            // non-robot of type 80 or above pulls the landing point back 1 map unit; a 0.5 unit
            // flight is pulled back only 0.5.
            if (hit == null || hit.type >= 80 && !hit.robot()) {
                // Pull the landing point back by up to one metre from the obstacle.
                double adjust = Math.min(travel, 1.0) / cellUnit;
                grenadeStart[0] -= Math.cos(radians()) * adjust;
                grenadeStart[1] -= Math.sin(radians()) * adjust;
            }
            throwGrenade(hero, "Grenade:ItemGrenade", grenadeStart[0],
                    grenadeStart[1], props.text("ShotSound"), OWN_GRENADE_DEATH, true);
            postShot(props);
            return;
        }
        if (hit != null) {
            // Bullet weapons switch TogglePerShot buttons. Type 15 targets take no damage, but the
            // AfterObject still appears in the last traced cell.
            if (hit.props.flag("TogglePerShot") && SetOf.bullet(weapon)) {
                toggle(hit);
            }
            if (hit.type != 15) {
                damage(hit, props.integer("Power", 0), weaponIndex);
            }
        }
        Entity impact = spawn(props.text("AfterObject"), traceStart[0], traceStart[1]);
        if (impact != null) {
            impact.playerOwned = true;
        }
        postShot(props);
    }

    /**
     * The point (sin, -cos) is one config unit to the hero's right, the same side as heading(90),
     * so the post-shot sound lands beside the hero.
     */
    private void postShot(GameData.Props props) {
        if (!props.text("PostShotSound").isEmpty()) {
            out.groundSound(props.text("PostShotSound"), hero,
                    hero.mapX() * cellUnit + Math.sin(radians()),
                    hero.mapY() * cellUnit - Math.cos(radians()));
        }
    }

    /**
     * Samples from the hero's cell out to exactly 3 config units in 0.25 unit steps. Any blocker
     * other than a robot or type 102 counts.
     */
    private boolean nearLaunchObstacle() {
        double limit = 3.0 / cellUnit;
        for (double distance = 0.0; ; distance = Math.min(limit, distance + 0.25 / cellUnit)) {
            for (Entity entity : at(rayX(0, distance), rayY(0, distance))) {
                if (entity.blocks() && !entity.robot() && entity.type != 102) {
                    return true;
                }
            }
            if (distance >= limit) {
                return false;
            }
        }
    }

    void throwGrenade(Entity source, String grenadeName, double endX, double endY,
                      String throwSound, String cause, boolean playerOwned) {
        // The grenade is spawned at the thrower's exact position; a section without a colon spawns
        // nothing and no flight starts.
        Entity grenade = spawnAt(grenadeName, source.mapX(), source.mapY(), cause);
        if (grenade == null) {
            return;
        }
        startGrenadeFlight(grenade, endX, endY, throwSound, playerOwned);
    }

    private void startGrenadeFlight(
            Entity grenade, double endX, double endY, String throwSound, boolean playerOwned) {
        // Flight time is the throw sound's duration, at least 1 ms. A 4 unit throw with an 800 ms
        // sound moves 0.005 units per ms. It lands at effectAt and explodes 200 ms later.
        int travelTicks = Math.max(1, data.durations.integer(throwSound, 0));
        grenade.playerOwned = playerOwned;
        grenade.fx = endX;
        grenade.fy = endY;
        grenade.vx = (endX - grenade.mapX()) / travelTicks;
        grenade.vy = (endY - grenade.mapY()) / travelTicks;
        grenade.travelStarted = true;
        grenade.effectAt = now + travelTicks;
        grenade.expires = grenade.effectAt + 200;
    }

    // Catches the nearest enemy grenade in the facing cone whose flight passes the player.
    private boolean catchGrenade() {
        Perception perception = new Perception(this);
        double facingX = Math.cos(radians());
        double facingY = Math.sin(radians());
        double targetRadius = GRENADE_CATCH_RADIUS / cellUnit;
        Entity target = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (Entity grenade : entities) {
            if (grenade.dead || !grenade.active || !grenade.armedGrenade()
                    || grenade.playerOwned || !grenade.travelStarted
                    || now >= grenade.effectAt) {
                continue;
            }
            double offsetX = grenade.mapX() - hero.mapX();
            double offsetY = grenade.mapY() - hero.mapY();
            // Cone test: the grenade must be ahead, and its sideways offset must be within the
            // radius plus along times tan 15 degrees. With cellUnit 1, a grenade 4 units ahead may
            // be up to 0.5 + 1.07 = 1.57 units off axis.
            double along = offsetX * facingX + offsetY * facingY;
            if (along <= 0 || Math.abs(offsetX * facingY - offsetY * facingX)
                    > targetRadius + along * GRENADE_CATCH_CONE) {
                continue;
            }

            // Closest approach of the remaining flight to the player.
            double motionX = grenade.fx - grenade.mapX();
            double motionY = grenade.fy - grenade.mapY();
            // A positive approach means the remaining flight heads toward the hero. motionAlong is
            // the fraction of it at the closest point, capped at the landing point, which must
            // come within the catch radius.
            double approach = -(motionX * offsetX + motionY * offsetY);
            if (approach <= 0) {
                continue;
            }
            double motionAlong = Math.min(1.0, approach / (motionX * motionX + motionY * motionY));
            if (Math.hypot(offsetX + motionX * motionAlong,
                    offsetY + motionY * motionAlong) > targetRadius
                    || !perception.clear(hero, grenade)) {
                continue;
            }
            double distance = Math.hypot(offsetX, offsetY);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                target = grenade;
            }
        }
        if (target == null) {
            return false;
        }

        // Send it back along its own flight line.
        int returnTicks = Math.max(1, data.durations.integer("BomberGrenade", 0));
        double returnX = target.fx - target.vx * returnTicks;
        double returnY = target.fy - target.vy * returnTicks;
        // A grenade with zero velocity is instead interpolated from its landing point back through
        // its current position. effectAt - now is positive here because landed grenades were
        // filtered out.
        if (target.vx == 0.0 && target.vy == 0.0) {
            double completed = returnTicks / (double) (target.effectAt - now);
            returnX = target.fx + (target.mapX() - target.fx) * completed;
            returnY = target.fy + (target.mapY() - target.fy) * completed;
        }
        returnGrenade(target, returnX, returnY, perception);
        return true;
    }

    // The return flight stops one metre short of the first obstacle on its way.
    private void returnGrenade(
            Entity grenade, double returnX, double returnY, Perception perception) {
        // Walks from the hero toward the return point in 0.25 config unit steps. At the first
        // obstruction it stops one config unit short, but never behind the hero.
        double deltaX = returnX - hero.mapX();
        double deltaY = returnY - hero.mapY();
        double length = Math.hypot(deltaX, deltaY);
        double sampled = 0.0;
        while (sampled < length) {
            sampled = Math.min(length, sampled + 0.25 / cellUnit);
            int sampleX = (int) Math.round(hero.mapX() + deltaX * sampled / length);
            int sampleY = (int) Math.round(hero.mapY() + deltaY * sampled / length);
            if (perception.obstructs(sampleX, sampleY)) {
                double reach = Math.max(0.0, sampled - 1.0 / cellUnit);
                returnX = hero.mapX() + deltaX * reach / length;
                returnY = hero.mapY() + deltaY * reach / length;
                break;
            }
        }

        // The caught grenade restarts from the hero as player-owned, with the own-grenade death
        // cause and a flight timed by the GrenadeShot duration.
        grenade.position(hero.mapX(), hero.mapY(), hero.x, hero.y);
        grenade.damageCause = OWN_GRENADE_DEATH;
        startGrenadeFlight(grenade, returnX, returnY, "GrenadeShot", true);
        out.sound("GrenadeShot", hero, false);
    }

    private void updateGrenade(Entity grenade, int elapsed) {
        if (grenade.travelStarted) {
            // The fraction covers this tick's share of the time that remained before it. With
            // effectAt 1000, now 600 and elapsed 200, it is 200 / 600, a third of the remaining
            // distance.
            double progress = Math.min(
                    1.0, elapsed / (double) Math.max(1L, grenade.effectAt - (now - elapsed)));
            grenade.position(grenade.mapX() + (grenade.fx - grenade.mapX()) * progress,
                    grenade.mapY() + (grenade.fy - grenade.mapY()) * progress);
            if (now < grenade.effectAt) {
                return;
            }
            grenade.travelStarted = false;
        }
        // After landing, the drop sound plays once, since effectAt is then pushed to
        // Long.MAX_VALUE. Detonation waits for expires.
        if (now >= grenade.effectAt) {
            playSound(grenade, "GrenadeDrop", false);
            grenade.effectAt = Long.MAX_VALUE;
        }
        if (now >= grenade.expires) {
            detonate(grenade);
        }
    }

    Entity traceShot(int range, String trace, int[] endCell) {
        return traceShot(range, trace, endCell, null);
    }

    // Continues a robot's missed rifle shot past the player and damages the first structure it hits.
    void missedRifleShot(Entity robot) {
        double dx = hero.mapX() - robot.mapX();
        double dy = hero.mapY() - robot.mapY();
        double length = Math.hypot(dx, dy);
        if (length == 0.0) {
            return;
        }
        dx /= length;
        dy /= length;
        var rifle = data.properties("Rifle", "ItemWeapon", levelConfig);
        double range = rifle.number("Range", 10.0) / cellUnit;
        int x = hero.x;
        int y = hero.y;
        for (double distance = length; distance <= range; distance += 0.25 / cellUnit) {
            int gridX = (int) Math.round(robot.mapX() + distance * dx);
            int gridY = (int) Math.round(robot.mapY() + distance * dy);
            if (gridX == x && gridY == y) {
                continue;
            }
            if (gridX < 0 || gridY < 0 || gridX >= width || gridY >= height) {
                return;
            }
            for (Entity entity : at(gridX, gridY)) {
                if (entity.stopsShot()) {
                    if (entity.type >= 80 && entity.type <= 94 || entity.props.flag("Trap")) {
                        damage(entity, rifle.integer("Power", 34), 1, false);
                    }
                    return;
                }
            }
            x = gridX;
            y = gridY;
        }
    }

    /**
     * Samples every 0.25 map units straight ahead and stops past range cells on either axis or at
     * the map edge. endPoint follows every sample. Trace objects, endCell and hit tests happen
     * only on entering a new cell. Returns the first shot-stopper or null.
     */
    private Entity traceShot(int range, String traceName, int[] endCell, double[] endPoint) {
        int lastX = hero.x;
        int lastY = hero.y;
        double distance = 0.25;
        while (distance <= (range + 1) * 2) {
            int x = rayX(0, distance);
            int y = rayY(0, distance);
            if (Math.max(Math.abs(x - hero.x), Math.abs(y - hero.y)) > range
                    || x < 0 || x >= width || y < 0 || y >= height) {
                break;
            }
            if (endPoint != null) {
                endPoint[0] = hero.mapX() + Math.cos(radians()) * distance;
                endPoint[1] = hero.mapY() + Math.sin(radians()) * distance;
            }
            if (x != lastX || y != lastY) {
                if (!traceName.isEmpty()) {
                    Entity trace = spawn(traceName, x, y);
                    if (trace != null) {
                        trace.playerOwned = true;
                    }
                }
                if (endCell != null) {
                    endCell[0] = x;
                    endCell[1] = y;
                }
                for (Entity entity : at(x, y)) {
                    if (entity.stopsShot()) {
                        return entity;
                    }
                }
                lastY = y;
            }
            distance += 0.25;
            lastX = x;
        }
        return null;
    }

    /**
     * The entity is marked dead first, so chained explosions reaching it again do nothing.
     * Grenades keep their own cause; everything else uses the mine death text. The AfterObject
     * inherits player ownership.
     */
    void detonate(Entity entity) {
        if (entity.dead) {
            return;
        }
        entity.dead = true;
        if (!entity.armedGrenade() && !entity.placedMine()) {
            sound(entity, "ShotSound", false);
        }
        String cause = entity.armedGrenade() ? entity.damageCause : MINE_DEATH;
        Entity fire = spawnAt(entity.props.text("AfterObject"), entity.mapX(), entity.mapY(), cause);
        if (fire != null) {
            fire.playerOwned = entity.playerOwned;
        }
    }

    void damage(Entity entity, int power) {
        damage(entity, power, -1);
    }

    void damage(Entity entity, int power, int mode) {
        // Mode is the weapon Index passed by fire(); -1 means no weapon, and by default only
        // weapon damage counts as player-caused.
        damage(entity, power, mode, mode >= 0);
    }

    /**
     * Runs in this order: impact sound, then the Indestructible check (skipped once AttemptLimit
     * is used up), then break on a used-up limit, trap detonation and landed-grenade detonation.
     * Other non-robots need a positive DestroyPower, except type 102.
     */
    void damage(Entity entity, int power, int mode, boolean playerCaused) {
        if (power <= 0 || entity.dead) {
            return;
        }

        // Impact sounds are only played when the target can be heard.
        boolean structural = entity.type >= 80 && entity.type <= 94 || entity.type == 801;
        boolean wood = entity.props.text("Material").equalsIgnoreCase("Wood");
        String impact = "";
        if (structural && (wood || entity.props.text("Material").isEmpty()
                || entity.props.text("Material").equalsIgnoreCase("Stone"))) {
            if (mode == 0) {
                impact = wood ? "WoodAxe" : "StoneAxe";
            } else if (wood && mode == 4) {
                impact = "WoodFlame";
            } else if (mode == 1 || mode == 2) {
                impact = "StoneShotgun";
            } else if (mode == 3) {
                impact = "StoneMachinegun";
            }
        } else if (entity.robot() && mode == 0) {
            impact = "RobotAxe";
        }
        if (!impact.isEmpty() && new Perception(this).hears(entity)) {
            out.sound(impact, entity, false);
        }

        if (entity.props.flag("Indestructible")
                && (entity.props.integer("AttemptLimit", 0) <= 0
                || entity.uses < entity.props.integer("AttemptLimit", 0))) {
            return;
        }
        if (entity.props.integer("AttemptLimit", 0) > 0 && entity.uses >= entity.props.integer("AttemptLimit", 0)) {
            entity.dead = true;
            sound(entity, "CrashSound", false);
            spawn(entity.props.text("AfterObject"), entity.x, entity.y);
            return;
        }
        if (entity.props.flag("Trap")) {
            detonate(entity);
            return;
        }
        if (entity.armedGrenade()) {
            if (!entity.travelStarted) {
                detonate(entity);
            }
            return;
        }
        if (!entity.robot() && entity.type != 102
                && entity.props.integer("DestroyPower", 0) <= 0) {
            return;
        }

        // Structures take power minus DestroyPower (default 255), never below 0; power 300 against
        // 255 deals 45. Wood hit by mode 4 loses all its health. Other targets take full power.
        int damage = structural ? (wood
                && mode == 4 ? entity.health : Math.max(0,
                power - entity.props.integer("DestroyPower", 255))) : power;
        // A type 14 entity with DamageResponse spawns its ResponseObject when the hero is within
        // ResponseZone.
        if (entity.type == 14 && entity.props.flag("DamageResponse")
                && distance(entity) <= entity.props.number("ResponseZone", 0.0)) {
            spawn(entity.props.text("ResponseObject"), entity.x, entity.y,
                    "你被" + name(entity) + "杀死了");
        }
        entity.health -= damage;
        // Any damage the player causes to a hostage ends the game.
        if (entity.type == 102 && playerCaused && health > 0) {
            die(entity.props.text("DestroySound"), "你误伤了人质");
        }
        if (entity.health > 0) {
            sound(entity, "DestroySound", false);
            return;
        }

        // Everything below runs only when the hit reduced health to 0 or less.
        if (entity.type == 102 && health > 0) {
            die(entity.props.text("CrashSound"), "人质遇难");
        }
        if (entity.props.flag("MissionFailedOnCrash") && health > 0) {
            crashFailure = true;
            airCrash = entity.airborne();
            die(entity.props.text(airCrash ? "FlyCrashSound" : "LandingCrashSound"), "救援直升机被摧毁了");
        }
        if (entity.type == 801) {
            out.stopSounds(entity);
            sound(entity, entity.airborne() ? "FlyCrashSound" : "LandingCrashSound", false);
        }
        entity.dead = true;
        if (entity.robot()) {
            out.stopSounds(entity);
        }
        sound(entity, "CrashSound", false);

        String itemName = entity.props.text("Item");
        // A robot's weapon drop turns into that weapon's ammunition when the player already owns
        // it.
        if (entity.robot() && itemName.endsWith(":ItemWeapon")) {
            String weaponName = itemName.substring(0, itemName.indexOf(':'));
            String ammoSection = ammoForOwnedWeapon(
                    data.properties(weaponName, "ItemWeapon", levelConfig));
            if (!ammoSection.isEmpty()) {
                itemName = ammoSection + ":ItemAmmo";
            }
        }
        spawn(itemName, entity.x, entity.y);
        spawn(entity.props.text("AfterObject"), entity.x, entity.y);
        signal(entity.props.integer("SignalCrash", 0), true, 0);
        if (entity.helicopterKiller()
                && entity.props.integer("SignalCrash", 0) == Missions.KILLER_CRASH_SIGNAL) {
            rescueWinAt = now + Missions.RESCUE_DELAY_MS; // Victory follows five seconds later.
        }
        // A fixed LCG on the clock decides whether the hero laughs.
        if (entity.robot() && mode >= 0 && playerCaused
                && (mode == 5 || laughRoll(now))) {
            out.sound("HeroLaugh", hero, false);
        }
    }

    private static boolean laughRoll(long seed) {
        // The same now always gives the same answer; the result is true when the mixed value
        // leaves remainder 5 modulo 9.
        long state = Integer.toUnsignedLong((int) seed * 22_695_477 + 1);
        long mixed = (20_021L * state >>> 32) + state * 346L;
        int sample = (int) mixed & 0x7FFF_FFFF;
        return sample % 9 == 5;
    }

    Entity spawn(String section, int x, int y) {
        return spawn(section, x, y, "");
    }

    Entity spawn(String section, int x, int y, String cause) {
        return spawnAt(section, x, y, cause);
    }

    Entity spawnAt(String section, double x, double y, String cause) {
        return spawnAt(section, x, y, cause, Double.NaN);
    }

    /**
     * Needs a "name:section" string, split at the first colon; without a colon nothing is spawned
     * and null is returned. The cell is the exact position rounded half up, so x 2.5 gives cell 3.
     * NaN altitude keeps the Entity's own.
     */
    Entity spawnAt(String section, double x, double y, String cause, double altitude) {
        if (!section.contains(":")) {
            return null;
        }
        String[] parts = section.trim().split(":", 2);
        Entity entity = new Entity(++nextId, parts[0].trim(), parts[1].trim(),
                (int) Math.floor(x + 0.5), (int) Math.floor(0.5 + y), data, levelConfig,
                now, difficulty);
        entity.position(x, y);
        if (!Double.isNaN(altitude)) {
            entity.altitude = altitude;
        }
        entity.damageCause = cause == null ? "" : cause;
        entities.add(entity);
        // Types 204 and 209 announce themselves with EffectSound as soon as they appear.
        if (entity.type == 204 || entity.type == 209) {
            sound(entity, "EffectSound", false);
        }
        return entity;
    }

    void hurt(int power) {
        hurt(power, "你受伤过重");
    }

    void hurt(int power, String cause) {
        hurt(power, cause, false);
    }

    /**
     * Damage is (101 - armor) * power / 100 with integer division. Power 10 does 10 at armor 0, 5
     * at armor 50 and 0 at armor 100. Each hit also wears armor down by one.
     */
    void hurt(int power, String cause, boolean urgent) {
        if (health <= 0) {
            return;
        }
        if (power <= 0) {
            return;
        }
        idleTime = 0L;
        long inflicted = (101L - armor) * power / 100;
        health = (int) Math.max(0, health - inflicted);
        boolean armored = armor > 0;
        if (armored) {
            armor--;
        }
        if (health == 0) {
            die("HeroDeathDefault", cause);
            return;
        }
        if (armored) {
            out.sound("ArmorBlock", hero, false);
        }
        // The injury sound is limited to one per 2001 ms, unless armor absorbed part of the hit or
        // the caller marks it urgent. Power under 7 picks the lighter sound.
        if (inflicted > 0 && (armored || urgent || now >= nextInjurySound)) {
            sound(hero, power < 7 ? "DestroySound" : "DestroySound2", false);
            nextInjurySound = now + 2001;
        }
        if (inflicted > 0) {
            say("伤" + inflicted);
        }
    }

    /**
     * The first recorded cause wins; later calls leave health, sound and cause as they are.
     */
    void die(String sound, String cause) {
        if (deathCause != null && !deathCause.isEmpty()) {
            return;
        }
        health = 0;
        deathSound = sound;
        deathCause = cause;
        out.silence();
    }

    /**
     * Area hazards of type 201 to 203 report their own fixed cause. The three mine-related causes
     * are merged into one, and anything else uses its damageCause or a generic explosion text.
     */
    String hazardCause(Entity hazard) {
        if (hazard.type == 201) { return "你不幸葬身于火海"; }
        if (hazard.type == 202) { return "你在硫酸中浸泡太久，全身腐烂"; }
        if (hazard.type == 203) { return "你受到致命辐射"; }
        // Every mine-triggered cause is reported with the same sentence.
        if ("你触发了诡雷".equals(hazard.damageCause)
                || "你触发了地雷".equals(hazard.damageCause)
                || "你被自己布置的地雷炸死了".equals(hazard.damageCause)) { return MINE_DEATH; }
        if (hazard.damageCause != null && !hazard.damageCause.isEmpty()) { return hazard.damageCause; }
        return "你被爆炸击中";
    }

    private int drainPeriod() {
        return (5 - difficulty) * FASTEST_DRAIN_MS;
    }

    /**
     * Turning off stores the remaining time as a negative number from 1 up to one period, e.g. now
     * + 2000 becomes -2000. Turning on resumes that time, or a full period when drainAt is not
     * negative.
     */
    private void toggleSightPower() {
        int period = drainPeriod();
        if (sightOn) {
            drainAt = -Math.max(1L, Math.min(period, drainAt - now));
        } else {
            drainAt = now + (drainAt < 0 ? Math.min(period, -drainAt) : period);
        }
        sightOn = !sightOn;
    }

    /**
     * Sleep starts after MoveTimeoutLimit idle milliseconds (default 300000), never less than
     * 5000.
     */
    private int sleepLimit() {
        return Math.max(5_000, hero.props.integer("MoveTimeoutLimit", 300_000));
    }

    boolean sleeping() {
        // Idle time is truncated to 100 ms first. With a 300000 limit, 300099 is not sleeping and
        // 300100 is.
        return idleTime / 100L * 100L > sleepLimit();
    }

    private void updateRest(int elapsed) {
        long previous = idleTime;
        idleTime += elapsed;
        int sleepAfter = sleepLimit();
        // Yawns fall on multiples of 30000 after half the sleep limit and below the limit. With a
        // 300000 limit, that is at 180000, 210000, 240000 and 270000, each once when crossed.
        long nextYawn = (Math.max(previous, sleepAfter / 2) / YAWN_INTERVAL + 1) * YAWN_INTERVAL;
        if (nextYawn < sleepAfter && nextYawn <= idleTime) {
            out.sound("HeroYawn", hero, false);
        }
        if (sleeping()) {
            // While asleep, health rises by 1 for every 90000 ms (difficulty 0 or 1) or 180000 ms
            // past the sleep limit crossed this tick, capped at 100.
            int recoveryPeriod = difficulty < 2 ? 90_000 : 180_000;
            long recoveries = idleTime / recoveryPeriod
                    - Math.max(previous, sleepAfter) / recoveryPeriod;
            health = (int) Math.min(100L, health + recoveries);
        }
    }

    /**
     * At zero the sight shuts off and drainAt is reset. From 50 down, each crossing of a
     * ten-percent band is announced: 51 to 50 and 41 to 40 are announced, 50 to 49 is not.
     */
    private void drainEnergy(long steps) {
        int previous = energy;
        energy = (int) Math.max(0, energy - steps);
        if (energy == 0) {
            sightOn = false;
            drainAt = 0;
            out.sound("EnergyZero", hero, false);
            say(energyDescription() + "，声学瞄准器已自动关闭");
        } else if (energy <= 50
                && (Math.min(previous, 51) - 1) / 10 > (energy - 1) / 10) {
            out.sound("EnergyWaste", hero, false);
            say(energyDescription());
        }
    }

    private void updateSoundsight() {
        if (!sightOn || energy <= 0) {
            return;
        }
        // Every 500 ms the current weapon is traced. Aiming at a robot closer than its
        // MuteDistance plays the cue and brings the next drain 3000 ms earlier.
        if (!weapon.isEmpty() && now >= nextAim) {
            nextAim = now + 500;
            GameData.Props props = weaponProps();
            Entity aimed = traceShot(props.integer("Range", 1), "", null);
            if (aimed != null && aimed.robot()
                    && distance(aimed) < aimed.props.number("MuteDistance", 5.0)) {
                out.sound("Targetting", hero, false);
                // Targeting brings the next drain three seconds closer.
                drainAt -= 3000;
            }
        }
        if (now >= drainAt) {
            int period = drainPeriod();
            // Drains missed during a long tick are caught up. With a 3000 ms period, drainAt 1000
            // and now 7500, 3 percent are drained and drainAt becomes 10000.
            long steps = 1 + (now - drainAt) / period;
            drainAt += period * steps;
            drainEnergy(steps);
        }
    }

    void tick(int elapsed) {
        tick(elapsed, true);
    }

    /**
     * With realtime false, the teleport does not progress, a lift only waits for playback, and
     * helicopters and the radio are skipped.
     */
    void tick(int elapsed, boolean realtime) {
        if (paused || health <= 0 || won) {
            return;
        }
        // During a teleport the clock does not advance, so every other timer is frozen until
        // arrival.
        if (teleportPad != null) {
            if (realtime) {
                advanceTeleport(elapsed);
            }
            return;
        }
        if (ride == null && startTeleportOn(at(hero.x, hero.y))) {
            return;
        }
        boolean crouching = crouched();
        now += elapsed;
        if (ride != null) {
            if (realtime) {
                ride.advance(this);
            } else {
                ride.waitForPlayback(elapsed);
            }
            return;
        }
        // A crouch that ended during this tick plays the stand-up sound.
        if (crouching && !crouched()) {
            out.sound("HeroCurtsey", hero, false);
        }
        updateRest(elapsed);
        updateSoundsight();

        // A reload starts automatically once the shot interval has passed, the current magazine is
        // empty and spare ammunition exists. It loads the weapon recorded in reloading, even if
        // the player switches weapons meanwhile.
        if (reloadAt == 0 && now >= nextFire && !weapon.isEmpty()
                && magazines.getOrDefault(weapon, 0) == 0) {
            GameData.Props props = weaponProps();
            if (props.integer("AmmoId", 0) > 0
                    && reserve.getOrDefault(props.integer("AmmoId", 0), 0) > 0) {
                reloading = weapon;
                reloadAt = now + props.integer("ReloadTimeout", 0);
                out.sound(props.text("ReloadSound"), hero, false);
            }
        }
        if (reloadAt > 0 && now >= reloadAt) {
            GameData.Props props = data.properties(reloading, "", levelConfig);
            int ammoId = props.integer("AmmoId", 0);
            int available = reserve.getOrDefault(ammoId, 0);
            int loaded = Math.min(available, props.integer("CartridgeLimit", 1));
            magazines.put(reloading, loaded);
            reserve.put(ammoId, available - loaded);
            reloadAt = 0;
        }

        // Iterates a copy of the keys because signal(id, false, 0) removes entries and its
        // reactions may add more.
        for (int id : new ArrayList<>(signals.keySet())) {
            if (signals.get(id) <= now) {
                signal(id, false, 0);
            }
        }

        // Entities spawned during this pass are handled from the next tick on.
        List<Entity> snapshot = new ArrayList<>(entities);
        // A death or win partway through stops the loop. Each entity gets at most one handler,
        // chosen in the order of the chain below.
        for (Entity entity : snapshot) {
            if (health <= 0 || won) {
                break;
            }
            if (entity.dead || !entity.active || entity == hero) {
                continue;
            }
            if (entity.armedGrenade()) {
                updateGrenade(entity, elapsed);
                continue;
            }
            if (entity.flyingProjectile()) {
                Missions.projectile(this, entity, elapsed);
                continue;
            }

            if (entity.expires > 0 && now >= entity.expires) {
                entity.dead = true;
                Entity after = spawnAt(entity.props.text("AfterObject"),
                        entity.mapX(), entity.mapY(), entity.damageCause);
                if (after != null) {
                    after.playerOwned = entity.playerOwned;
                }
            } else if (entity.door()) {
                // A CarefulClose door waits while the hero stands in it; AutoOpenPeriod doors
                // reopen on their own schedule.
                if (entity.open && entity.closeAt > 0 && now >= entity.closeAt
                        && (!entity.props.flag("CarefulClose")
                        || hero.x != entity.x || hero.y != entity.y)) {
                    setDoor(entity, false);
                }
                int period = entity.props.integer("AutoOpenPeriod", 0);
                if (period > 0 && now >= entity.openAt) {
                    setDoor(entity, true);
                    entity.openAt = now + period;
                }
            } else if (entity.type == 89
                    && entity.open && entity.closeAt > 0 && now >= entity.closeAt) {
                entity.open = false;
                entity.closeAt = 0L;
                signal(entity.props.integer("SignalOff", 0), true, 0);
            } else if (entity.robot()) {
                Robots.update(this, entity);
            } else if (entity.type == 801 && realtime) {
                Missions.helicopter(this, entity, elapsed);
            } else if (entity.type == 102 && entity.following) {
                Robots.moveHostage(this, entity, hero);
            } else if (entity.type == 206 && entity.props.integer("Interval", 30000) > 0
                    && now >= entity.effectAt) {
                generate(entity);
            } else if (entity.type >= 201 && entity.type <= 209 && now >= entity.effectAt) {
                updateAreaEffect(entity, null);
            }
        }
        // Radio progress runs only in real time and only while the game is still going.
        if (realtime && health > 0 && !won) {
            for (Entity entity : snapshot) {
                if (entity.type == 34 && !entity.dead && entity.active
                        && entity.rescueCue != null) {
                    Missions.advanceRadio(this, entity, elapsed);
                }
            }
        }
        // Carriers run after the entity updates. The hero's mines are checked only if a carrier
        // moved the hero, and robots' mines on every tick.
        if (health > 0) {
            double oldX = hero.mapX();
            double oldY = hero.mapY();
            updateCarriers(elapsed);
            if (teleportPad != null) { return; }
            if (hero.mapX() != oldX || hero.mapY() != oldY) {
                triggerMinesUnderPlayer(oldX, oldY);
            }
            triggerMinesUnderEnemies();
            grabNearby();
        }

        Missions.finishRescue(this);
        // Dead entities are removed only here, at the end of the tick, so everything above may
        // still see and skip them.
        entities.removeIf(entity -> entity.dead);
    }

    // Detonates placed mines that the player has just moved onto.
    private void triggerMinesUnderPlayer(double oldX, double oldY) {
        // Disabled on difficulty 0. A mine fires only when the hero came from beyond one step away
        // to within one step, so standing on or near a mine does not re-trigger it.
        if (difficulty == 0) {
            return;
        }
        double step = stepLength() + 1E-7;
        var triggered = new ArrayList<Entity>();
        for (Entity entity : entities) {
            if (entity.placedMine() && entity.active && !entity.dead
                    && entity.range(oldX, oldY) > step
                    && entity.range(hero.mapX(), hero.mapY()) <= step) {
                triggered.add(entity);
            }
        }
        // Detonation spawns new entities, so matches are collected first and detonated after the
        // scan.
        for (Entity mine : triggered) {
            detonate(mine);
        }
    }

    /**
     * A placed mine goes off when any live, active robot shares its cell, whoever placed the mine.
     */
    private void triggerMinesUnderEnemies() {
        var triggered = new ArrayList<Entity>();
        for (Entity mine : entities) {
            if (!mine.placedMine() || !mine.active || mine.dead) {
                continue;
            }
            for (Entity robot : entities) {
                if (robot.robot() && robot.active && !robot.dead
                        && robot.x == mine.x && robot.y == mine.y) {
                    triggered.add(mine);
                    break;
                }
            }
        }
        for (Entity mine : triggered) {
            detonate(mine);
        }
    }

    /**
     * Hurts the hero, a direct target and, for some hazards, other entities in range, then
     * schedules the next activation.
     */
    void updateAreaEffect(Entity hazard, Entity directTarget) {
        int power = hazard.props.integer("Power", 0);
        double range = hazard.props.number("Range", 0.0);
        double heroDistance = distance(hazard);
        // A type 204 effect above the hero's configured Y (default 1.8) measures a 3D distance
        // using the hero's current height.
        if (hazard.type == 204 && hazard.altitude > hero.props.number("Y", 1.8)) {
            heroDistance = Math.hypot(heroDistance, hazard.altitude - heroHeight());
        }
        // Perception is created only when it can be needed; when perception is null, heroDistance is
        // out of range, so the && short-circuits before it is used.
        Perception perception = heroDistance <= range || hazard.type == 204 ? new Perception(this) : null;
        if (directTarget != null) { damage(directTarget, power, -1, hazard.playerOwned); }
        boolean heroVisible = heroDistance <= range && perception.clear(hazard, hero);
        if (power > 0 && heroVisible) {
            hurt(areaPower(power, heroDistance), hazardCause(hazard));
        }
        // Type 204, type 209 and player-owned effects also reach other entities.
        if (hazard.type == 204 || hazard.playerOwned || hazard.type == 209) {
            for (Entity entity : entities.toArray(new Entity[0])) {
                if (entity == hero || entity == hazard || entity == directTarget || entity.dead) {
                    continue;
                }
                double distance = entity.range(hazard.mapX(), hazard.mapY()) * cellUnit;
                if (entity.airborne()) {
                    distance = Math.hypot(distance, entity.altitude - hazard.altitude);
                }
                if (!(distance > range)) {
                    if (perception == null) { perception = new Perception(this); }
                    if (!perception.clear(hazard, entity)) {
                        continue;
                    }
                    if (hazard.type == 209 && entity.type == 15) {
                        damage(entity, 50);
                    } else if (entity.type != 15
                            && (hazard.type == 204
                            || hazard.playerOwned
                            && entity.type == 102)) {
                        damage(entity, areaPower(power, distance), -1, hazard.playerOwned);
                    }
                }
            }
        }
        // Type 204 acts once. Others wait AgressivePeriod (default 2000) after reaching the hero,
        // or after any activation if they are type 209 or player-owned. Otherwise effectAt is
        // unchanged and they retry on the next tick.
        if (hazard.type == 204) {
            // Type 204 takes effect only once.
            hazard.effectAt = Long.MAX_VALUE;
        } else if (heroVisible || hazard.type == 209 || hazard.playerOwned) {
            hazard.effectAt = now + hazard.props.integer("AgressivePeriod", 2000);
        }
    }

    private static int areaPower(int power, double distance) {
        // Power is divided by the whole-unit distance, minimum 1: power 30 gives 15 at distance
        // 2.7 and 30 at distance 0.4.
        return power / Math.max(1, (int) distance);
    }

    static class SetOf {
        /**
         * Exact, case-sensitive weapon names; fire() uses it to decide which weapons switch
         * TogglePerShot buttons.
         */
        static boolean bullet(String weapon) {
            return weapon.equals("Rifle") || weapon.equals("Shotgun")
                    || weapon.equals("Machinegun");
        }
    }
}
