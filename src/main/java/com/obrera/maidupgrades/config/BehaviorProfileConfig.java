/*
 * Holds a table of four on/off capabilities (combat AI, attacks, special movement, auto-attack)
 * for each BehaviorMode. The table starts from built-in defaults, which a properties file under
 * config then overrides. It loads lazily on the first read or write. set and resetDefaults change
 * the table in memory and then rewrite the whole file through save. A failed read leaves the
 * defaults in place and a failed write is dropped silently, so callers always see the in-memory
 * table.
 */
package com.obrera.maidupgrades.config;

import com.obrera.maidupgrades.behavior.BehaviorMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** Editable mode-by-mode behavior capability matrix. */
public final class BehaviorProfileConfig {
    private static final Path PATH = Paths.get("config", "maid_upgrades_behavior_profiles.properties");

    /**
     * Column indexes into each row of VALUES; key turns each one into the suffix of a property
     * name.
     */
    public static final int COMBAT_AI = 0;
    public static final int ATTACKS = 1;
    public static final int SPECIAL_MOVEMENT = 2;
    public static final int AUTO_ATTACK = 3;

    /**
     * Rows are indexed by BehaviorMode ordinal and columns by the field constants, so every mode
     * ordinal must stay below four.
     */
    private static final boolean[][] VALUES = new boolean[4][4];
    private static boolean loaded;

    private BehaviorProfileConfig() {}

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        // The flag is set before reading, so a failed or partial load is not retried later in the
        // run.
        loaded = true;
        // Defaults are written first, so any key missing from the file, or every key when there is
        // no file, keeps its default.
        resetDefaultsInternal();
        Properties p = new Properties();
        if (Files.exists(PATH)) {
            try (InputStream in = Files.newInputStream(PATH)) { p.load(in); }
            catch (Exception ignored) {}
        }
        for (BehaviorMode mode : BehaviorMode.values()) {
            for (int field = 0; field < 4; field++) {
                // Keys look like <mode id>.combat_ai. A missing key keeps the current value, and
                // any text other than true (in any letter case, after trimming) reads as false.
                VALUES[mode.ordinal()][field] = readBool(p, key(mode, field), VALUES[mode.ordinal()][field]);
            }
        }
    }

    private static void resetDefaultsInternal() {
        setRow(BehaviorMode.AGGRESSIVE, true, true, true, true);
        setRow(BehaviorMode.TIMID, false, true, false, false);
        setRow(BehaviorMode.COWARD, false, false, true, false);
        setRow(BehaviorMode.OBEDIENT, true, true, true, false);
    }

    private static void setRow(BehaviorMode mode, boolean combatAi, boolean attacks, boolean specialMovement, boolean autoAttack) {
        VALUES[mode.ordinal()][COMBAT_AI] = combatAi;
        VALUES[mode.ordinal()][ATTACKS] = attacks;
        VALUES[mode.ordinal()][SPECIAL_MOVEMENT] = specialMovement;
        VALUES[mode.ordinal()][AUTO_ATTACK] = autoAttack;
    }

    public static boolean get(BehaviorMode mode, int field) {
        ensureLoaded();
        return VALUES[mode.ordinal()][field];
    }

    public static synchronized void set(BehaviorMode mode, int field, boolean value) {
        ensureLoaded();
        // A field outside 0 to 3 is ignored and nothing is saved.
        if (field < 0 || field >= 4) return;
        VALUES[mode.ordinal()][field] = value;
        save();
    }

    public static boolean combatAI(BehaviorMode mode) { return get(mode, COMBAT_AI); }
    public static boolean attacks(BehaviorMode mode) { return get(mode, ATTACKS); }
    public static boolean specialMovement(BehaviorMode mode) { return get(mode, SPECIAL_MOVEMENT); }
    public static boolean autoAttack(BehaviorMode mode) { return get(mode, AUTO_ATTACK); }

    public static synchronized void resetDefaults() {
        ensureLoaded();
        // Restores the rows for the four built-in modes and persists them, replacing any edited
        // values in the file.
        resetDefaultsInternal();
        save();
    }

    public static synchronized void save() {
        ensureLoaded();
        Properties p = new Properties();
        for (BehaviorMode mode : BehaviorMode.values()) {
            for (int field = 0; field < 4; field++) {
                p.setProperty(key(mode, field), Boolean.toString(VALUES[mode.ordinal()][field]));
            }
        }
        try {
            Files.createDirectories(PATH.getParent());
            try (OutputStream out = Files.newOutputStream(PATH)) {
                p.store(out, "Maid Upgrades - behavior profiles");
            }
        } catch (Exception ignored) {}
    }

    private static String key(BehaviorMode mode, int field) {
        // Any field number other than 0, 1 or 2 falls through to auto_attack, so this chain must
        // grow if fields are added.
        String suffix = (field == COMBAT_AI) ? "combat_ai" : (field == ATTACKS) ? "attacks" : (field == SPECIAL_MOVEMENT) ? "special_movement" : "auto_attack";
        return mode.id + "." + suffix;
    }

    private static boolean readBool(Properties p, String key, boolean fallback) {
        String raw = p.getProperty(key);
        return raw == null ? fallback : Boolean.parseBoolean(raw.trim());
    }
}
