/*
 * Maps slot numbers 1 to 10 to files in one directory, preferring the portable .shwj file and
 * falling back to a legacy .sav only when no portable file exists. save always writes the portable
 * format through a temporary file and an atomic rename. load and describe choose the reader by the
 * extension that slot returns, and loaded worlds are attached before being returned. snapshot and
 * restore use plain Java serialization for in-memory checkpoints.
 */
package cn.lanlevik;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Ten save slots in the portable format; legacy serialized saves remain readable. */
final class SavedGames {
    static final int SLOTS = 10;
    final File directory;

    SavedGames(File directory) {
        this.directory = directory;
    }

    File slot(int number) {
        if (number < 1 || number > SLOTS)
            throw new IllegalArgumentException("存档槽超出范围");
        File portable = new File(directory, "slot" + number + ".shwj");
        File legacy = new File(directory, "slot" + number + ".sav");
        // Once a portable file is saved, it hides the legacy file for that slot.
        return !portable.exists() && legacy.exists() ? legacy : portable;
    }

    /** Describes a slot's level and save time without changing the session. */
    String describe(int number, GameData data) {
        File file = slot(number);
        // A missing slot gives the empty label without touching the readers.
        if (!file.isFile()) return number + "，空";
        try {
            int level;
            if (file.getName().endsWith(".shwj")) {
                try (InputStream input = new FileInputStream(file)) {
                    level = PortableSave.level(input);
                }
            } else {
                // For legacy files the level comes from a full load, with PortableSave.SILENT as
                // the output.
                level = load(number, data, PortableSave.SILENT).level;
            }
            // The time shown is the file's modification time, not a value stored in the save.
            String time = new SimpleDateFormat("yyyy年M月d日 HH时mm分ss秒",
                    Locale.SIMPLIFIED_CHINESE).format(new Date(Files.getLastModifiedTime(file.toPath()).toMillis()));
            return number + "，" + data.msg("MsgLevel") + " " + level + "，" + time;
        } catch (IOException | RuntimeException error) {
            return number + "，存档无法读取";
        }
    }

    /** Serializes the world into an in-memory checkpoint. */
    static byte[] snapshot(World world) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(output)) {
            objects.writeObject(world);
        }
        return output.toByteArray();
    }

    static World restore(byte[] state, GameData data, World.Output output) throws IOException {
        // A null state means no checkpoint was taken.
        if (state == null) throw new IOException("缺少楼层起点");
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(state))) {
            World world = (World) objects.readObject();
            // A deserialized world must be attached to data and output before use.
            world.attach(data, output);
            return world;
        } catch (ClassNotFoundException error) {
            throw new IOException(error);
        }
    }

    void save(World world, int number) throws IOException {
        // The temporary file sits in the same directory so the rename can be atomic.
        File temporary = File.createTempFile("saving", ".part", directory);
        try {
            // Validates the slot number.
            slot(number);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                PortableSave.write(world, output);
                // sync forces the bytes to disk before the rename makes them visible.
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), new File(directory, "slot" + number + ".shwj").toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only
            // matters on failure.
            temporary.delete();
        }
    }

    World load(int number, GameData data, World.Output output) throws IOException {
        if (slot(number).getName().endsWith(".shwj")) {
            try (InputStream input = new FileInputStream(slot(number))) {
                World world = PortableSave.read(input, data);
                world.attach(data, output);
                return world;
            }
        }
        try (ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(
                new FileInputStream(slot(number))))) {
            // Legacy files start with a UTF version string; any other value is rejected before the
            // object is read.
            if (!input.readUTF().equals("Lanlevik Android 1"))
                throw new IOException("存档版本不匹配");
            World world = (World) input.readObject();
            world.attach(data, output);
            // Legacy worlds also go through Missions.restoreLegacyState after attach, which
            // portable loads skip.
            Missions.restoreLegacyState(world);
            return world;
        } catch (ClassNotFoundException | ClassCastException error) {
            throw new IOException("存档无法读取", error);
        }
    }
}
