/*
 * Turns a World and its entities into a versioned binary container guarded by a SHA-256 digest,
 * and rebuilds a World from one with strict checks. write builds the whole payload in memory, then
 * emits magic, length, digest and payload. read and level open the container, derive a format
 * version from the magic, check the digest and decode from the in-memory body. The field order in
 * writeWorld, writeEntity and the sections of write must match readWorld, readEntity and read
 * exactly. Any value out of range, and any leftover byte, becomes an IOException.
 */
package cn.lanlevik;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

final class PortableSave {
    private static final int MAX_ENTITIES = 32768;
    /**
     * Payload cap in bytes, checked by write before output and by payload before the body buffer
     * is allocated, so a forged length cannot force a huge allocation.
     */
    private static final int LIMIT = 8 * 1024 * 1024;
    private static final int FIRST_MAGIC = 0x54535331; // "TSS1"
    /**
     * Accepted magics run from FIRST_MAGIC as version 1 to MAGIC as version 6; write always emits
     * MAGIC, so new saves carry every field.
     */
    private static final int MAGIC = 0x54535336; // "TSS6"
    /**
     * No-op output used while building and attaching a loaded World, so restoring a save emits no
     * text or sound.
     */
    static final World.Output SILENT = new World.Output() {
        public void say(String text) {}
        public void sound(String sound, Entity source, boolean loop) {}
        public void silence() {}
    };

    /**
     * The 32-byte digest of the payload, written by write and compared by payload.
     */
    private static byte[] hash(byte[] body) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(body);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    /**
     * Fails with IOException without writing to raw if teleportPad is set or the payload exceeds
     * LIMIT. Otherwise raw receives one complete container.
     */
    static void write(World world, OutputStream raw) throws IOException {
        if (world.teleportPad != null)
            throw new IOException("传送中，请在抵达后保存");
        // The body is buffered first because its length and digest must precede it in the
        // container.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(saved);
        writeWorld(out, world);
        // Every map and list section starts with its size, which read bounds through count.
        out.writeInt(world.weapons.size());
        for (var e : world.weapons.entrySet()) {
            out.writeInt(e.getKey());
            out.writeUTF(e.getValue());
        }
        out.writeInt(world.magazines.size());
        for (var e : world.magazines.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue());
        }
        out.writeInt(world.reserve.size());
        for (var e : world.reserve.entrySet()) {
            out.writeInt(e.getKey());
            out.writeInt(e.getValue());
        }
        out.writeInt(world.keys.size());
        for (int key : world.keys)
            out.writeInt(key);
        out.writeInt(world.signals.size());
        for (var e : world.signals.entrySet()) {
            out.writeInt(e.getKey());
            out.writeLong(e.getValue());
        }
        out.writeInt(world.items.size());
        for (String item : world.items)
            out.writeUTF(item);
        out.writeInt(world.entities.size());
        for (Entity e : world.entities) {
            out.writeInt(e.id);
            out.writeUTF(e.name);
            out.writeUTF(e.kind);
            writeEntity(out, e);
        }
        // Cross references are stored as entity ids, with 0 meaning none; read accepts only
        // positive entity ids, so 0 never matches an entity.
        out.writeInt(world.hero.id);
        out.writeInt(world.codeDoor == null ? 0 : world.codeDoor.id);
        out.writeInt(world.commandHuman == null ? 0 : world.commandHuman.id);
        // Presence flag: the ride's own data follows only when this is true.
        out.writeBoolean(world.ride != null);
        if (world.ride != null)
            world.ride.write(out);
        byte[] payload = saved.toByteArray();
        if (payload.length > LIMIT)
            throw new IOException("存档过大");
        // Container layout: magic int, payload length int, 32 digest bytes, then the payload. raw
        // is flushed but not closed.
        DataOutputStream container = new DataOutputStream(raw);
        container.writeInt(MAGIC);
        container.writeInt(payload.length);
        container.write(hash(payload));
        container.write(payload);
        container.flush();
    }

    /**
     * Reads a size or non-negative value and rejects anything outside 0..max. This also stops a
     * negative int from reaching array allocation or loop counts.
     */
    private static int count(DataInputStream in, int max) throws IOException {
        int n = in.readInt();
        require(n >= 0 && n <= max);
        return n;
    }

    private static void require(boolean valid) throws IOException {
        if (!valid)
            throw new IOException("存档损坏或格式不兼容");
    }

    private static DataInputStream open(InputStream raw) throws IOException {
        if (raw == null)
            throw new IOException("无法打开存档");
        return new DataInputStream(new BufferedInputStream(raw));
    }

    /**
     * Maps the magic to a version number, e.g. FIRST_MAGIC + 2 gives version 3 and MAGIC gives 6.
     * Unknown magics fail.
     */
    private static int version(DataInputStream in) throws IOException {
        int magic = in.readInt();
        require(magic >= FIRST_MAGIC && magic <= MAGIC);
        return magic - FIRST_MAGIC + 1;
    }

    /**
     * Reads the length, digest and body, then requires the stream to end right after the body and
     * the digest to match. MessageDigest.isEqual compares every byte no matter where the first
     * difference is.
     */
    private static DataInputStream payload(DataInputStream in) throws IOException {
        int length = count(in, LIMIT);
        byte[] expected = new byte[32];
        byte[] body = new byte[length];
        in.readFully(expected);
        in.readFully(body);
        require(in.read() == -1 && MessageDigest.isEqual(expected, hash(body)));
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    /**
     * Reads only the level number, after the full digest check, so a corrupt file is rejected here
     * as well. try-with-resources closes raw.
     */
    static int level(InputStream raw) throws IOException {
        try (DataInputStream in = open(raw)) {
            version(in);
            DataInputStream body = payload(in);
            int level = body.readInt();
            require(level >= 1 && level <= 7);
            return level;
        }
    }

    /**
     * Decodes in write's order. Scalar world state is checked as one block before the level config
     * is loaded. Entities are then checked one by one and indexed by id, and references are
     * resolved against that index. The version decides which later fields exist and whether legacy
     * mission state is rebuilt at the end.
     */
    static World read(InputStream raw, GameData data) throws IOException {
        DataInputStream container = open(raw);
        int version = version(container);
        DataInputStream in = payload(container);
        World world = new World(data, SILENT, 0);
        readWorld(in, world, version);
        // These checks run before anything uses the values; the level is built into the ini file
        // name on the next line.
        require(world.level >= 1 && world.level <= 7
                && world.difficulty >= 0 && world.difficulty <= 4
                && world.angle >= 0 && world.angle < 72
                && world.now >= 0 && world.health > 0 && world.health <= 100
                && world.armor >= 0 && world.armor <= 100
                && world.energy >= 0 && world.energy <= 100
                && world.width > 0 && world.width <= 512
                && world.height > 0 && world.height <= 512
                && world.accessDigits.matches("[1-9]{5}")
                && world.entered.matches("[1-9]{0,4}")
                && !world.won);
        world.levelConfig = data.ini("level" + world.level + ".ini");
        for (int n = count(in, 64); n > 0; n--)
            world.weapons.put(in.readInt(), in.readUTF());
        for (int n = count(in, 64); n > 0; n--)
            world.magazines.put(in.readUTF(), in.readInt());
        for (int n = count(in, 64); n > 0; n--)
            world.reserve.put(in.readInt(), in.readInt());
        // Runs only after the weapon, magazine and reserve maps are restored, with the difficulty
        // value just read.
        world.setDifficulty(world.difficulty);
        for (int n = count(in, 64); n > 0; n--)
            world.keys.add(in.readInt());
        for (int n = count(in, 4096); n > 0; n--)
            world.signals.put(in.readInt(), in.readLong());
        for (int n = count(in, 8192); n > 0; n--)
            world.items.add(in.readUTF());
        // Clears whatever the fresh World holds, so the entity list contains only saved entities.
        world.entities.clear();
        int player = 0;
        Map<Integer, Entity> byId = new HashMap<>();
        for (int n = count(in, MAX_ENTITIES); n > 0; n--) {
            int id = in.readInt();
            String name = in.readUTF(), kind = in.readUTF();
            // Ids must be positive, at most nextId and unique, and kind must be listed in the
            // Types section. A repeated id fails instead of replacing an earlier entity in byId.
            require(id > 0 && id <= world.nextId && !byId.containsKey(id)
                    && data.types.section("Types").containsKey(kind));
            // The entity is built at 0,0 with the world's config, clock and difficulty, then
            // readEntity overwrites its saved fields.
            Entity entity = new Entity(id, name, kind, 0, 0, data, world.levelConfig, world.now, world.difficulty);
            readEntity(in, entity, version);
            // Position must lie inside the map and sub-cell offsets within ±0.5. E.g. with width
            // 64, x = 64 fails. Non-finite doubles are rejected.
            require(entity.x >= 0 && entity.x < world.width
                    && entity.y >= 0 && entity.y < world.height
                    && Math.abs(entity.offsetX) <= 0.5
                    && Math.abs(entity.offsetY) <= 0.5
                    && Double.isFinite(entity.altitude)
                    && Double.isFinite(entity.fx) && Double.isFinite(entity.fy)
                    && Double.isFinite(entity.vx) && Double.isFinite(entity.vy)
                    && entity.targetId <= world.nextId);
            // A cue may not have played past its length. A RADIO cue needs type 34; any other
            // phase needs type 801 with departing set for DEPARTURE and landing set otherwise.
            if (entity.rescueCue != null) {
                Missions.Phase phase = entity.rescueCue.phase;
                require(entity.rescueCue.played <= entity.rescueCue.length(data, entity)
                        && (phase == Missions.Phase.RADIO
                        ? entity.type == 34
                        : entity.type == 801
                        && (phase == Missions.Phase.DEPARTURE ? entity.departing : entity.landing)));
            }
            // Counts type-101 entities; exactly one must exist and it must be the referenced hero.
            if (entity.type == 101)
                player++;
            byId.put(id, entity);
            world.entities.add(entity);
        }
        world.hero = byId.get(in.readInt());
        require(player == 1 && world.hero != null && world.hero.type == 101
                && !world.hero.dead);
        // A non-zero id that is absent from byId leaves the field null and fails the check below.
        // The code door must pass door() and the command entity must have type 102.
        int codeDoor = in.readInt(), commandHuman = in.readInt();
        world.codeDoor = byId.get(codeDoor);
        world.commandHuman = byId.get(commandHuman);
        require((codeDoor == 0 || world.codeDoor != null && world.codeDoor.door())
                && (commandHuman == 0 || world.commandHuman != null
                        && world.commandHuman.type == 102));
        // The ride is read after all entities so LiftRide.read can resolve them through byId.
        if (in.readBoolean())
            world.ride = LiftRide.read(in, world, byId);
        // The payload must be used up exactly; extra bytes mean a format mismatch.
        require(in.read() == -1);
        world.attach(data, SILENT);
        // Saves older than version 6 lack the mission fields, so Missions rebuilds that state
        // after attach.
        if (version < 6)
            Missions.restoreLegacyState(world);
        return world;
    }

    /**
     * Field order here is the format itself; any change must also be made in readWorld, under a
     * new version check.
     */
    private static void writeWorld(DataOutputStream out, World world) throws IOException {
        out.writeInt(world.level);
        out.writeInt(world.difficulty);
        out.writeInt(world.width);
        out.writeInt(world.height);
        out.writeInt(world.nextId);
        out.writeInt(world.angle);
        out.writeInt(world.health);
        out.writeInt(world.armor);
        out.writeInt(world.energy);
        out.writeInt(world.placemarks);
        out.writeInt(world.carryRemainder);
        out.writeLong(world.now);
        out.writeLong(world.nextFire);
        out.writeLong(world.reloadAt);
        out.writeLong(world.crouchUntil);
        out.writeLong(world.inputReadyAt);
        out.writeLong(world.drainAt);
        out.writeLong(world.nextDanger);
        out.writeLong(world.nextAim);
        out.writeBoolean(world.paused);
        out.writeBoolean(world.won);
        out.writeBoolean(world.sightOn);
        out.writeBoolean(world.crashFailure);
        out.writeBoolean(world.airCrash);
        // Null strings are stored as empty strings, so after a load these fields are never null.
        out.writeUTF(world.weapon == null ? "" : world.weapon);
        out.writeUTF(world.reloading == null ? "" : world.reloading);
        out.writeUTF(world.accessDigits == null ? "" : world.accessDigits);
        out.writeUTF(world.entered == null ? "" : world.entered);
        out.writeUTF(world.deathSound == null ? "" : world.deathSound);
        out.writeLong(world.nextCrouch);
        out.writeLong(world.nextInjurySound);
        out.writeBoolean(world.energy <= 40); // 兼容字段，读取时忽略
        out.writeLong(world.idleTime);
        out.writeLong(world.rescueWinAt);
    }

    /**
     * Fields through deathSound exist in every version. Later groups are read only for versions
     * that wrote them; otherwise the World keeps its constructed values.
     */
    private static void readWorld(DataInputStream in, World world, int version) throws IOException {
        world.level = in.readInt();
        world.difficulty = in.readInt();
        world.width = in.readInt();
        world.height = in.readInt();
        world.nextId = in.readInt();
        world.angle = in.readInt();
        world.health = in.readInt();
        world.armor = in.readInt();
        world.energy = in.readInt();
        world.placemarks = in.readInt();
        world.carryRemainder = in.readInt();
        world.now = in.readLong();
        world.nextFire = in.readLong();
        world.reloadAt = in.readLong();
        world.crouchUntil = in.readLong();
        world.inputReadyAt = in.readLong();
        world.drainAt = in.readLong();
        world.nextDanger = in.readLong();
        world.nextAim = in.readLong();
        world.paused = in.readBoolean();
        world.won = in.readBoolean();
        world.sightOn = in.readBoolean();
        world.crashFailure = in.readBoolean();
        world.airCrash = in.readBoolean();
        world.weapon = in.readUTF();
        world.reloading = in.readUTF();
        world.accessDigits = in.readUTF();
        world.entered = in.readUTF();
        world.deathSound = in.readUTF();
        // Version 2 added two timers and a flag that is read and discarded.
        if (version >= 2) {
            world.nextCrouch = in.readLong();
            world.nextInjurySound = in.readLong();
            in.readBoolean();
            require(world.nextCrouch >= 0 && world.nextInjurySound >= 0);
        }
        if (version >= 3) {
            world.idleTime = in.readLong();
            // idleTime may not exceed the saved clock, e.g. now 9000 with idleTime 9500 fails.
            require(world.idleTime >= 0 && world.idleTime <= world.now);
        }
        if (version >= 6) {
            world.rescueWinAt = in.readLong();
            // rescueWinAt may lie at most 5000 ahead of now. E.g. with now 10000, 14000 passes and
            // 16000 fails.
            require(world.rescueWinAt >= 0 && (world.rescueWinAt <= world.now
                    || world.rescueWinAt - world.now <= Missions.RESCUE_DELAY_MS));
        }
        // Applied to every version, so a save with energy 0 never loads with sightOn true.
        if (world.energy == 0)
            world.sightOn = false;
    }

    /**
     * Per-entity layout, written after the id, name and kind that read consumes itself. The order
     * must match readEntity.
     */
    private static void writeEntity(DataOutputStream out, Entity e) throws IOException {
        out.writeBoolean(e.playerOwned);
        out.writeUTF(e.damageCause == null ? "" : e.damageCause);
        out.writeInt(e.x);
        out.writeInt(e.y);
        out.writeInt(e.health);
        out.writeInt(e.shots);
        out.writeInt(e.targetX);
        out.writeInt(e.targetY);
        out.writeInt(e.boarded);
        out.writeInt(e.uses);
        out.writeDouble(e.offsetX);
        out.writeDouble(e.offsetY);
        out.writeDouble(e.altitude);
        out.writeDouble(e.fx);
        out.writeDouble(e.fy);
        out.writeDouble(e.vx);
        out.writeDouble(e.vy);
        out.writeBoolean(e.travelStarted);
        out.writeBoolean(e.following);
        out.writeBoolean(e.landing);
        out.writeBoolean(e.departing);
        out.writeBoolean(e.trained);
        out.writeBoolean(e.active);
        out.writeBoolean(e.open);
        out.writeBoolean(e.locked);
        out.writeBoolean(e.dead);
        out.writeBoolean(e.permanentOpen);
        // These seven timestamps are read back in the same order into the same fields.
        for (long value : new long[] { e.moveAt, e.fireAt, e.effectAt, e.closeAt, e.openAt,
                e.expires, e.openedAt })
            out.writeLong(value);
        out.writeInt(e.burstRemaining);
        out.writeLong(e.burstAt);
        out.writeInt(e.targetId);
        // The cue phase is stored by enum name, so renaming a Phase constant would make older
        // saves unreadable.
        out.writeBoolean(e.rescueCue != null);
        if (e.rescueCue != null) {
            out.writeUTF(e.rescueCue.phase.name());
            out.writeUTF(e.rescueCue.alias);
            out.writeInt(e.rescueCue.played);
        }
    }

    /**
     * Fills an entity built by read. Fields from later versions are read only when the version has
     * them; otherwise the constructor's values stay.
     */
    private static void readEntity(DataInputStream in, Entity e, int version) throws IOException {
        e.playerOwned = in.readBoolean();
        e.damageCause = in.readUTF();
        e.x = in.readInt();
        e.y = in.readInt();
        e.health = in.readInt();
        e.shots = in.readInt();
        e.targetX = in.readInt();
        e.targetY = in.readInt();
        e.boarded = in.readInt();
        e.uses = in.readInt();
        e.offsetX = in.readDouble();
        e.offsetY = in.readDouble();
        e.altitude = in.readDouble();
        e.fx = in.readDouble();
        e.fy = in.readDouble();
        e.vx = in.readDouble();
        e.vy = in.readDouble();
        e.travelStarted = in.readBoolean();
        e.following = in.readBoolean();
        e.landing = in.readBoolean();
        e.departing = in.readBoolean();
        e.trained = in.readBoolean();
        e.active = in.readBoolean();
        e.open = in.readBoolean();
        e.locked = in.readBoolean();
        e.dead = in.readBoolean();
        e.permanentOpen = in.readBoolean();
        e.moveAt = in.readLong();
        e.fireAt = in.readLong();
        e.effectAt = in.readLong();
        e.closeAt = in.readLong();
        e.openAt = in.readLong();
        e.expires = in.readLong();
        e.openedAt = in.readLong();
        if (version >= 2) {
            // Bursts hold 0 to 6 shots. A non-zero count is allowed only for an entity named
            // Corporal (ignoring case) or one for which helicopterKiller() is true.
            e.burstRemaining = count(in, 6);
            e.burstAt = in.readLong();
            require(e.burstAt >= 0
                    && (e.burstRemaining == 0 || e.name.equalsIgnoreCase("Corporal")
                    || e.helicopterKiller()));
        }
        if (version >= 4)
            e.targetId = count(in, Integer.MAX_VALUE);
        // Version 5 added an optional rescue cue behind a presence flag.
        if (version >= 5 && in.readBoolean()) {
            Missions.Phase phase;
            try {
                phase = Missions.Phase.valueOf(in.readUTF());
            } catch (IllegalArgumentException error) {
                throw new IOException("撤离演出记录损坏", error);
            }
            String alias = in.readUTF();
            require(alias.length() <= 80);
            e.rescueCue = new Missions.Cue(phase, alias);
            e.rescueCue.played = count(in, Integer.MAX_VALUE);
        }
    }
}
