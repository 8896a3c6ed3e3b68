/*
 * Loads the game's INI text files through a Files opener and answers lookups on them. ini() parses
 * a file into case-insensitive sections of case-insensitive keys and records the key order of each
 * section. The constructor loads every table up front, so any unreadable file makes construction
 * fail. properties() merges an object's prototype chains and level overrides into one map. msg()
 * and name() turn keys and object names into display text from the language table.
 */
package cn.lanlevik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class GameData {
    interface Files { InputStream open(String name) throws IOException; }
    /**
     * Values stay strings and are parsed on request. A missing or non-numeric value yields the
     * fallback, and integer() truncates toward zero, so 2.9 gives 2.
     */
    static final class Props extends TreeMap<String, String> {
        private static final long serialVersionUID = 1L;
        Props() { super(String.CASE_INSENSITIVE_ORDER); }
        String text(String name) { return getOrDefault(name, ""); }
        double number(String name, double fallback) {
            try { return Double.parseDouble(text(name)); }
            catch (NumberFormatException ignored) { return fallback; }
        }
        int integer(String name, int fallback) { return (int) number(name, fallback); }
        /**
         * Any value that truncates to non-zero counts as set; 0.5 counts as false.
         */
        boolean flag(String name) { return integer(name, 0) != 0; }
    }
    static final class Ini extends TreeMap<String, Props> {
        final Map<String, List<String>> order = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Ini() { super(String.CASE_INSENSITIVE_ORDER); }
        Props section(String name) {
            // An absent section returns a new empty Props that is never stored, so writes to it
            // are lost.
            return getOrDefault(name, new Props());
        }
    }

    final Files files;
    final Ini objects, types, menus, language, navigator, help;
    final Props durations;

    GameData(Files files) throws IOException {
        this.files = files;
        objects = ini("objects.ini");
        types = ini("ts.ini");
        menus = ini("menu.ini");
        Props typeSounds = types.section("Sounds");
        // Copies the TeleportUsed sound into TeleportUse unless TeleportUse already exists. The
        // write lands in the stored section, because the key test passes only when that section
        // exists.
        if (typeSounds.containsKey("TeleportUsed"))
            typeSounds.putIfAbsent("TeleportUse", typeSounds.text("TeleportUsed"));
        language = ini("zh.ini");
        navigator = ini("sndexpl.ini");
        help = ini("help.ini");
        // Only the Milliseconds section of the durations file is kept.
        durations = ini("durations.ini").section("Milliseconds");
    }

    BufferedReader reader(String name) throws IOException {
        return new BufferedReader(new InputStreamReader(files.open(name), StandardCharsets.UTF_8));
    }

    Ini ini(String name) throws IOException {
        Ini result = new Ini();
        Props section = null;
        List<String> order = null;
        try (BufferedReader reader = reader(name)) {
            for (String raw; (raw = reader.readLine()) != null;) {
                String line = raw.trim();
                // A header reuses any existing section of the same name, ignoring case, so a
                // repeated header adds to it. Lines before the first header, and lines with
                // nothing before the =, are skipped.
                if (line.startsWith("[") && line.endsWith("]")) {
                    String title = line.substring(1, line.length() - 1);
                    section = result.computeIfAbsent(title, ignored -> new Props());
                    order = result.order.computeIfAbsent(title, ignored -> new ArrayList<>());
                } else if (section != null && line.indexOf('=') > 0) {
                    int split = line.indexOf('=');
                    String key = line.substring(0, split).trim();
                    // A repeated key keeps its first place in order but takes the last value. Only
                    // the first = splits a line, so a value may itself contain =.
                    if (!section.containsKey(key)) order.add(key);
                    section.put(key, line.substring(split + 1).trim());
                }
            }
        }
        return result;
    }

    /**
     * kind is merged before name, so name's chain wins on shared keys. Each chain is pushed while
     * following Prototype links and then popped root first, so nearer sections override their
     * prototypes. The walk stops at a name that is not a section or was already visited. The
     * level's section for name is applied last and overrides all.
     */
    Props properties(String name, String kind, Ini level) {
        Props result = new Props();
        for (String base : new String[] {kind, name}) {
            Deque<Props> chain = new ArrayDeque<>();
            Set<String> visited = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            while (objects.containsKey(base) && visited.add(base)) {
                Props section = objects.get(base);
                chain.push(section);
                base = section.text("Prototype");
            }
            while (!chain.isEmpty()) result.putAll(chain.pop());
        }
        result.putAll(level.section(name));
        return result;
    }

    String msg(String key) {
        // An unknown key returns itself.
        return language.section("Messages").getOrDefault(key, key);
    }

    String name(String itemName, Props properties) {
        // KeyRedBad shares KeyRed's display name.
        String entry = itemName.equalsIgnoreCase("KeyRedBad") ? "KeyRed" : itemName;
        String info = properties.text("Info");
        if (entry.equalsIgnoreCase("HelicopterKiller"))
            return language.section("Objects").getOrDefault(entry, "直升机杀手");
        if (info.equalsIgnoreCase("MsgWall") || entry.equalsIgnoreCase("WallWood")
                || entry.equalsIgnoreCase("WallIron") || entry.equalsIgnoreCase("WallStone"))
            return "墙";
        if (!info.isEmpty() && !info.equalsIgnoreCase("MsgEquip")
                && !info.equalsIgnoreCase("MsgWall") && !info.equalsIgnoreCase("MsgDoor")
                && !info.equalsIgnoreCase("MsgKey")) {
            // Only the part of Info before the first comma is looked up. If Messages has no text
            // for it, the Objects entry is used, and failing that msg() of the whole Info.
            String key = info.split(",")[0].trim();
            String value = language.section("Messages").text(key);
            if (!value.isEmpty()) return value;
        }
        return language.section("Objects").getOrDefault(entry, msg(info));
    }
}
