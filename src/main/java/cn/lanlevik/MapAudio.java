/*
 * Drives positional game audio each frame: update places the listener at the hero, keeps the
 * hero's health or snoring loop and the single nearest-conveyor loop current, refreshes rescue cue
 * events on scanning frames, and on a 100 ms scan updates per-entity ambient loops and tracked
 * one-shot effects. Loops are keyed by positive channel ids (an entity id or a reserved high
 * constant), while one-shot event sounds start under a negated owner that updateEvents and
 * eventsPlaying later address as the positive number. The loops, effects and rescueSounds maps
 * mirror what has been started so that stale channels can be stopped. clear resets them together
 * with Spatial, and stopSounds handles one entity. Map y becomes negative z everywhere, matching
 * the listener.
 */
package cn.lanlevik;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class MapAudio {
    /**
     * Channel shared by every conveyor, so only one conveyor loop plays at a time.
     */
    static final int CONVEYOR_LOOP = Integer.MAX_VALUE - 1;
    private static final int HERO_LOOP = Integer.MAX_VALUE;
    /**
     * Teleport one-shots start under the negation of this owner, which teleportSoundPlaying then
     * queries.
     */
    private static final int TELEPORT_EVENT_OWNER = Integer.MAX_VALUE;

    private final GameData data;
    private final Trace trace;
    /**
     * Maps an entity id to the ambient loop name started on that channel; it is used to detect a
     * changed sound and to stop channels that are no longer audible.
     */
    private final Map<Integer, String> loops = new HashMap<>();
    /**
     * One-shot sounds started by play with owner 0, keyed by entity id, are kept so that each scan
     * can move them with the entity until updateEvents reports them done.
     */
    private final Map<Integer, Entity> effects = new HashMap<>();
    /**
     * Maps an entity id to the cue whose sounds were last started; the cues are compared by
     * identity, so a new cue object restarts its sounds.
     */
    private final Map<Integer, Missions.Cue> rescueSounds = new HashMap<>();
    /**
     * Time of the next ambient and effect scan; zero forces a scan on the next update.
     */
    private long nextScan;
    /**
     * Multiplier from map cells to audio units, copied from the world on each update.
     */
    private double cellUnit = 1.0;
    private String heroLoop = "";
    /**
     * Sound name of the running conveyor loop, empty when none is playing.
     */
    private String conveyorLoop = "";

    MapAudio(GameData data, Trace trace) {
        this.data = data;
        this.trace = trace;
    }

    void clear() {
        Spatial.clear();
        loops.clear();
        effects.clear();
        rescueSounds.clear();
        nextScan = 0;
        heroLoop = "";
        conveyorLoop = "";
    }

    /**
     * Stops everything tied to one entity: its ambient loop channel, its tracked one-shot effect
     * and its rescue cue events, each only if it was recorded.
     */
    void stopSounds(Entity entity) {
        String loop = loops.remove(entity.id);
        if (loop != null) {
            Spatial.stop(entity.id);
            trace.record("循环结束", entity.id + " " + loop);
        }
        if (effects.remove(entity.id) != null)
            Spatial.updateEvents(entity.id, false, 0, 0, 0);
        if (rescueSounds.remove(entity.id) != null)
            Spatial.updateEvents(rescueOwner(entity.id), false, 0, 0, 0);
    }

    /**
     * Picks the looping sound an entity should emit, where an empty string means silence.
     * Conveyors return empty because updateConveyor plays them on their own channel, and an entity
     * whose uses reached a positive AttemptLimit falls silent.
     */
    private String ambient(Entity entity) {
        if (entity.armedGrenade() || entity.conveyor())
            return "";
        if (entity.type == 89 && entity.open)
            return "";
        if (entity.props.integer("AttemptLimit", 0) > 0 && entity.uses >= entity.props.integer("AttemptLimit", 0))
            return "";
        if (entity.door())
            return entity.props.text(entity.open ? "IsOpenedSound" : "IsClosedSound");
        if (entity.type == 801) {
            // While the entity is departing or its cue is landing, the rescue cue events carry the
            // sound instead of this loop.
            if (entity.departing ||
                    (entity.rescueCue != null && entity.rescueCue.phase == Missions.Phase.LANDING))
                return "";
            return entity.props.text(entity.airborne() ? "FlySound" : "LandSound");
        }
        if (entity.type == 250 || entity.type == 251 || entity.type == 208)
            return entity.props.text("MoveSound");
        String loop = entity.props.text("LoopSound");
        if (loop.isEmpty() && entity.type == 201)
            return entity.props.text("EffectSound");
        // Entities with no LoopSound fall back to EffectSound for type 201, or to StandSound for
        // robots and type 102.
        if (loop.isEmpty() && (entity.robot() || entity.type == 102))
            return entity.props.text("StandSound");
        return loop;
    }

    void update(World world) {
        cellUnit = world.cellUnit;
        // The listener faces along the negated radians, and map y maps to negative z, the same
        // flip that every source uses.
        Spatial.listener((float) (world.hero.mapX() * cellUnit), (float) world.heroHeight(),
                (float) -(world.hero.mapY() * cellUnit), (float) -world.radians());
        // Nothing below runs while riding, on a teleport pad, dead or won; channels already
        // playing are neither moved nor stopped here.
        if (world.ride != null || world.teleportPad != null ||
                world.health <= 0 || world.won)
            return;
        updateHeroLoop(world);

        long now = world.now;
        // A Perception is built only on frames that need one: every 100 ms, or every frame while
        // any rescue cue exists or is still tracked.
        boolean scan = now >= nextScan || !rescueSounds.isEmpty() ||
                world.entities.stream().anyMatch(entity -> entity.rescueCue != null);
        Perception perception = scan ? new Perception(world) : null;
        // The conveyor loop updates every frame and builds its own Perception lazily when this one
        // is null.
        updateConveyor(world, perception);
        if (!scan) return;
        // 救援音每帧刷新；循环音与效果音每100 ms扫描一次。
        updateRescueSounds(world, perception);
        // Frames that scanned only for rescue cues stop here until the 100 ms deadline.
        if (now < nextScan) return;
        nextScan = now + 100;
        // Each tracked effect moves to its entity and is marked inaudible when it can't be heard;
        // updateEvents returning false drops the entry.
        effects.entrySet().removeIf(entry -> !Spatial.updateEvents(entry.getKey(), perception.hears(
                        entry.getValue()), (float) (entry.getValue().mapX() * cellUnit),
                (float) entry.getValue().altitude, (float) -(entry.getValue().mapY() * cellUnit)));

        Set<Integer> active = new HashSet<>();
        for (Entity entity : world.entities) {
            if (entity == world.hero || entity.dead || !entity.active)
                continue;
            String sound = ambient(entity);
            if (sound.isEmpty() || !perception.hears(entity))
                continue;
            active.add(entity.id);
            String old = loops.get(entity.id);
            // When an entity's sound changes, the old channel is stopped first so that the new
            // sound starts from scratch.
            if (old != null && !old.equals(sound)) {
                Spatial.stop(entity.id);
                loops.remove(entity.id);
            }
            // 玩家放置的炸弹按剩余时间从音效中段开始播放。
            int offset = 0;
            if (entity.type == 250 && entity.playerOwned && entity.expires > now)
                offset = (int) Math.max(0,
                        data.durations.integer(sound, 0) - (entity.expires - now));
            // playAt runs on every scan for each audible entity, not only when its sound changes.
            boolean started = playAt(sound, entity, entity.id, entity.mapX() * cellUnit,
                    entity.altitude, entity.mapY() * cellUnit, offset);
            // Only a newly started or changed sound is recorded; a failed start leaves the entity
            // out of loops.
            if (started && !sound.equals(old)) {
                loops.put(entity.id, sound);
                trace.record("循环开始", entity.id + " " + entity.name + " " + sound);
            }
        }
        // Channels of entities skipped in this scan, because they went silent, inaudible, inactive
        // or dead, are stopped and forgotten.
        var iterator = loops.entrySet().iterator();
        while (iterator.hasNext()) {
            var loop = iterator.next();
            if (!active.contains(loop.getKey())) {
                Spatial.stop(loop.getKey());
                trace.record("循环结束", loop.getKey() + " " + loop.getValue());
                iterator.remove();
            }
        }
    }

    private void updateConveyor(World world, Perception perception) {
        double xMap = world.hero.mapX(), yMap = world.hero.mapY();
        Entity nearest = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        double bestX = 0, bestY = 0;
        boolean underHero = false;
        // 以传送带格内离玩家最近的点计算距离。
        for (Entity entity : world.entities) {
            if (entity.dead || !entity.active || !entity.conveyor())
                continue;
            // Standing on a conveyor's cell wins outright and plays the loop in listener stereo,
            // so the zero best coordinates are ignored.
            if (entity.x == world.hero.x && entity.y == world.hero.y) {
                nearest = entity;
                underHero = true;
                break;
            }
            // Clamping the hero into the cell square gives the closest point. A conveyor at (3, 4)
            // with the hero at (5.2, 4.3) gives (3.5, 4.3), 1.7 cells away before scaling by
            // cellUnit.
            double nearestX = Math.max(entity.x - 0.5, Math.min(entity.x + 0.5, xMap));
            double nearestY = Math.max(entity.y - 0.5, Math.min(entity.y + 0.5, yMap));
            double distance = Math.hypot(nearestX - xMap, nearestY - yMap) * cellUnit;
            // Candidates no closer than the current best, or beyond the smaller of 25 and the
            // entity's sound range, are skipped before the visibility test.
            if (distance >= bestDistance || distance > Math.min(25, entity.soundRange()))
                continue;
            if (perception == null) perception = new Perception(world);
            if (perception.visibleFromHero(entity, nearestX, nearestY)) {
                nearest = entity;
                bestDistance = distance;
                bestX = nearestX * cellUnit;
                bestY = nearestY * cellUnit;
            }
        }
        if (nearest != null) {
            // The sound name is looked up once and then reused while the loop keeps playing; it is
            // cached only after a successful start.
            String sound = conveyorLoop.isEmpty() ? data.properties("Transporter", "ClassCarry",
                    world.levelConfig).text("LoopSound") : conveyorLoop;
            boolean started = playAt(sound, nearest, CONVEYOR_LOOP, bestX, nearest.altitude, bestY,
                    0, underHero);
            if (started && conveyorLoop.isEmpty()) {
                conveyorLoop = sound;
                trace.record("循环开始", CONVEYOR_LOOP + " Transporter " + sound);
            }
        } else if (!conveyorLoop.isEmpty()) {
            Spatial.stop(CONVEYOR_LOOP);
            trace.record("循环结束", CONVEYOR_LOOP + " " + conveyorLoop);
            conveyorLoop = "";
        }
    }

    private static int rescueOwner(int id) {
        // Example: id 5 gives Integer.MAX_VALUE - 5, and the rescue sounds start under the
        // negation of that number.
        return Integer.MAX_VALUE - id;
    }

    boolean rescueCuePlaying(Entity entity) {
        return Spatial.eventsPlaying(rescueOwner(entity.id));
    }

    boolean teleportSoundPlaying() {
        return Spatial.eventsPlaying(TELEPORT_EVENT_OWNER);
    }

    /**
     * An unchanged cue only follows its entity during DEPARTURE. A new cue stops the old events
     * and starts its two sounds. Entities that are no longer audible, or have no cue, get their
     * events stopped.
     */
    private void updateRescueSounds(World world, Perception perception) {
        Set<Integer> active = new HashSet<>();
        for (Entity entity : world.entities) {
            Missions.Cue next = entity.rescueCue;
            if (entity.dead || !entity.active || next == null || !perception.hears(entity))
                continue;
            active.add(entity.id);
            int owner = rescueOwner(entity.id);
            Missions.Cue old = rescueSounds.put(entity.id, next);
            if (next == old) {
                if (next.phase == Missions.Phase.DEPARTURE)
                    Spatial.updateEvents(owner, true, (float) (entity.mapX() * cellUnit),
                            (float) entity.altitude, (float) -(entity.mapY() * cellUnit));
                continue;
            }
            if (old != null)
                Spatial.updateEvents(owner, false, 0, 0, 0);
            playRescueSound(next.alias, entity, owner, entity.altitude, next.played);
            // The second sound plays at a fixed height of 0.1 rather than at the entity's
            // altitude.
            playRescueSound(next.secondAlias(entity), entity, owner, 0.1, next.played);
        }
        rescueSounds.keySet().removeIf(id -> {
            if (active.contains(id)) return false;
            Spatial.updateEvents(rescueOwner(id), false, 0, 0, 0);
            return true;
        });
    }

    /**
     * Both sounds resume from the cue's played offset, and a sound is skipped once that offset
     * reaches its duration. A sound with no listed duration counts as 0 ms and never plays here.
     * Example: 2500 ms played of a 2000 ms sound plays nothing.
     */
    private void playRescueSound(String sound, Entity entity, int owner, double y, int offset) {
        if (sound.isEmpty() || offset >= data.durations.integer(sound, 0))
            return;
        if (playAt(sound, entity, -owner, entity.mapX() * cellUnit, y,
                entity.mapY() * cellUnit, offset))
            trace.record("演出音", entity.name + " " + sound + " " + offset + " ms");
    }

    private void updateHeroLoop(World world) {
        boolean sleeping = world.sleeping();
        String desired = "";
        // Snoring overrides the health cues: health at or below 30 uses Health2Sound, at or below
        // 60 uses Health1Sound, and higher health plays nothing.
        if (sleeping) desired = "HeroSnoring";
        else if (world.health <= 30) desired = world.hero.props.text("Health2Sound");
        else if (world.health <= 60) desired = world.hero.props.text("Health1Sound");
        // A change stops the old loop before the name is swapped; the new loop starts further
        // down.
        if (!desired.equals(heroLoop)) {
            Spatial.stop(HERO_LOOP);
            heroLoop = desired;
            if (!desired.isEmpty())
                trace.record("循环开始", world.hero.id + " " + world.hero.name + " " + desired);
        }
        if (desired.isEmpty()) return;
        // Example: health 50 gives 100, health 31 gives 138, health 30 drops to 60 and health 10
        // gives 140, each divided by 255.
        int volume = sleeping
                ? world.hero.props.integer("Volume", 200)
                : world.health <= 30 ? 180 - world.health * 4 : 200 - world.health * 2;
        // Called every frame, at the listener and in stereo.
        Spatial.playFrom(path(desired), HERO_LOOP, 0, 0, 0, volume / 255f, 0, true);
    }

    /**
     * Owner 0 starts an effect under the entity's negated id and tracks it in effects so that each
     * scan moves it; any other owner is passed as given and not tracked.
     */
    boolean play(String name, Entity entity, int owner) {
        boolean started = playAt(name, entity, owner == 0 ? -entity.id : owner,
                entity.mapX() * cellUnit, entity.altitude, entity.mapY() * cellUnit, 0);
        if (started && owner == 0)
            effects.put(entity.id, entity);
        return started;
    }

    /**
     * Starts a one-shot at an offset and always traces it. For teleporters, a PlayerTeleportSounds
     * entry keyed by the raw name replaces the resolved path without path normalisation, the sound
     * goes under the teleport owner, and the Volume is used without clamping.
     */
    void timedSound(String name, Entity entity, int offsetMillis) {
        String material = path(name);
        // 传送音可由 PlayerTeleportSounds 覆盖。
        boolean player = entity.teleporter();
        String sound = player
                ? data.types.section("PlayerTeleportSounds").getOrDefault(name, material)
                : material;
        // 传送音与升降机音以立体声在听者处播放。
        boolean listenerStereo = player || stereoLiftCue(name);
        int event = player ? -TELEPORT_EVENT_OWNER : 0;
        boolean played = !sound.isEmpty() && Spatial.playFrom(sound, event,
                listenerStereo ? 0 : (float) (entity.mapX() * cellUnit),
                listenerStereo ? 0 : (float) entity.altitude,
                listenerStereo ? 0 : (float) -(entity.mapY() * cellUnit),
                entity.props.integer("Volume", 200) / 255f, offsetMillis, listenerStereo);
        trace.record(played ? "音效" : "音效失败",
                entity.id + " " + entity.name + " " + name + " " + offsetMillis + " ms");
    }

    void groundSound(String name, Entity entity, double xMap, double yMap) {
        // Ground sounds play at a fixed height of -1.2.
        playAt(name, entity, 0, xMap, -1.2, yMap, 0);
    }

    void contactSound(String name, Entity entity, double xMap, double y, double yMap) {
        playAt(name, entity, 0, xMap, y, yMap, 0);
    }

    /**
     * Resolves the name like path does but without trimming, then plays at a fixed height of 1.5
     * with the caller's volume, taking the coordinates as given, with no cellUnit scaling.
     */
    void echo(String name, Entity entity, double xMap, double yMap, int volume) {
        String sound = data.types.section("Sounds").text(name)
                .replace('\\', '/').toLowerCase(Locale.ROOT);
        if (sound.isEmpty()) return;
        boolean played = Spatial.play(sound, 0, (float) xMap, 1.5f, (float) -yMap, volume / 255f);
        trace.record(played ? "音效" : "音效失败",
                entity.id + " " + entity.name + " " + name + " " + xMap + "," + yMap);
    }

    private boolean playAt(String name, Entity entity, int id, double x, double y, double z,
                           int offsetMillis) {
        // Lift cues switch to listener stereo only for type 94 entities.
        return playAt(name, entity, id, x, y, z, offsetMillis,
                entity.type == 94 && stereoLiftCue(name));
    }

    /**
     * Resolves the name, clamps the entity's Volume to 0..255 (200 by default, about 0.78) and
     * starts the sound; stereo sounds get zero coordinates. It returns false for an empty name or
     * an empty path.
     */
    private boolean playAt(String name, Entity entity, int id, double x, double y, double z,
                           int offsetMillis, boolean listenerStereo) {
        if (name.isEmpty()) return false;
        String sound = path(name);
        boolean played = !sound.isEmpty() && Spatial.playFrom(sound, id,
                listenerStereo ? 0 : (float) x, listenerStereo ? 0 : (float) y,
                listenerStereo ? 0 : (float) -z,
                Math.max(0, Math.min(255, entity.props.integer("Volume", 200))) / 255f,
                offsetMillis, listenerStereo);
        // 正数声道的循环音只在启动失败时记录。
        if (!played || id <= 0) {
            trace.record(played ? "音效" : "音效失败",
                    entity.id + " " + entity.name + " " + name + " " + x + "," + z);
        }
        return played;
    }

    private static boolean stereoLiftCue(String name) {
        return name.equals("LiftClose") || name.equals("LiftMove") || name.equals("LiftMove2");
    }

    /**
     * Normalises a Sounds entry: the key is trimmed, backslashes become slashes, and the result is
     * lower-cased with Locale.ROOT so it doesn't depend on the device language.
     */
    private String path(String name) {
        return data.types.section("Sounds").text(name.trim())
                .replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Receives a category and a message for each sound start, stop or failure.
     */
    interface Trace { void record(String type, String message); }
}
