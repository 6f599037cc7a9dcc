/*
 * Stores six favor-level requirements, each between 0 and 3, which FavorLimitGate compares against
 * a maid's favor using the upgrade type's ordinal. Values load lazily from a properties file on
 * first use, and every change rewrites the whole file through save. Load and save errors are
 * swallowed, so the default of 1 or the current in-memory values stay in effect.
 */
package com.obrera.maidupgrades.config;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** Per-upgrade favor-level requirements for favor-scaled upgrade limits. */
public final class FavorRequirementConfig {
    private static final Path PATH = Paths.get("config", "maid_upgrades_favor_requirements.properties");
    private static final int COUNT = 6;
    /**
     * One slot per upgrade ordinal, each defaulting to a requirement of 1.
     */
    private static final int[] required = {1, 1, 1, 1, 1, 1};
    private static boolean loaded;

    private FavorRequirementConfig() {
    }

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        // The flag is set before reading, so a failed load is not retried.
        loaded = true;
        Properties p = new Properties();
        try {
            if (Files.exists(PATH)) {
                try (InputStream in = Files.newInputStream(PATH)) { p.load(in); }
            }
        } catch (Exception ignored) {
        }
        for (int i = 0; i < COUNT; i++) {
            // Missing or non-numeric entries become 1, and out-of-range ones are clamped, so 7
            // reads as 3 and -2 as 0.
            required[i] = clamp(readInt(p, "required." + i, 1), 0, 3);
        }
    }

    public static int required(int index) {
        ensureLoaded();
        // An index outside the table gets the default requirement of 1 instead of an exception.
        return index >= 0 && index < COUNT ? required[index] : 1;
    }

    public static synchronized void setRequired(int index, int value) {
        ensureLoaded();
        if (index < 0 || index >= COUNT) return;
        required[index] = clamp(value, 0, 3);
        save();
    }

    public static synchronized void cycleRequired(int index) {
        ensureLoaded();
        if (index < 0 || index >= COUNT) return;
        // Steps through 0, 1, 2, 3 and wraps back to 0.
        required[index] = required[index] >= 3 ? 0 : required[index] + 1;
        save();
    }

    public static synchronized void resetDefaults() {
        ensureLoaded();
        for (int i = 0; i < COUNT; i++) required[i] = 1;
        save();
    }

    public static synchronized void save() {
        ensureLoaded();
        Properties p = new Properties();
        for (int i = 0; i < COUNT; i++) p.setProperty("required." + i, Integer.toString(required[i]));
        try {
            Files.createDirectories(PATH.getParent());
            try (OutputStream out = Files.newOutputStream(PATH)) { p.store(out, "Maid Upgrades - favor requirements"); }
        } catch (Exception ignored) {
        }
    }

    private static int readInt(Properties p, String key, int fallback) {
        // getProperty supplies the fallback as text when the key is absent, and the catch returns
        // it for unparsable values.
        try { return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim()); }
        catch (Exception ignored) { return fallback; }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
