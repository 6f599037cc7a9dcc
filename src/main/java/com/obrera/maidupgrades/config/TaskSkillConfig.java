/*
 * Holds the task-leveling balance settings as static state backed by a properties file that is
 * read on first use. Every getter and setter calls ensureLoaded, so the first access runs load,
 * which resets to defaults and then overrides them with whatever the file holds. Setters and the
 * cycle helpers only change memory, clamped to the same ranges load uses, so nothing persists
 * until save is called. neededForNext and scaleExperience turn the settings into experience
 * thresholds and scaled gains, and read errors or write errors are swallowed rather than reported.
 */
package com.obrera.maidupgrades.config;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

/**
 * File-backed balance settings for the task leveling system.
 */
public final class TaskSkillConfig {
    /**
     * Relative path, so the file resolves against the process working directory, under a config
     * folder.
     */
    private static final Path PATH = Paths.get("config", "maid_upgrades_task_leveling.properties");

    /**
     * False until load or resetDefaults runs; ensureLoaded checks it so the file is read at most
     * once unless load is called again.
     */
    private static boolean loaded;
    private static boolean enabled;
    private static int maxLevel;
    private static int difficultyPercent;
    private static int experienceGainPercent;
    /**
     * Each bonus has a base percent and an extra percent per level, and every one of them is
     * clamped to 0 to 300 wherever it is assigned.
     */
    private static double combatLootBase;
    private static double combatLootExtra;
    private static double combatExperienceBase;
    private static double combatExperienceExtra;
    private static double farmOutputBase;
    private static double farmOutputExtra;
    private static double gatherOutputBase;
    private static double gatherOutputExtra;
    private static double resourceSaveBase;
    private static double resourceSaveExtra;
    private static boolean levelUpFireworks;

    private TaskSkillConfig() {
    }

    /**
     * Resetting first means any key missing from the file, or an unreadable file, leaves that
     * setting at its default rather than at a stale value.
     */
    public static synchronized void load() {
        resetDefaultsInternal();
        Properties p = new Properties();

        try {
            // A missing file is not created here, so the settings stay at their defaults until
            // save writes one.
            if (Files.exists(PATH)) {
                try (InputStream stream = Files.newInputStream(PATH)) {
                    p.load(stream);
                }
            }
        } catch (Exception ignored) {
        }

        // Any value other than a case-insensitive "true" reads as false; only an absent key keeps
        // the default.
        enabled = readBoolean(p, "enabled", enabled);
        // Out-of-range values are pulled to the nearest bound, so maxLevel=99 becomes 50 and
        // difficultyPercent=10 becomes 25.
        maxLevel = clamp(readInt(p, "maxLevel", maxLevel), 2, 50);
        difficultyPercent = clamp(readInt(p, "difficultyPercent", difficultyPercent), 25, 500);
        experienceGainPercent = clamp(readInt(p, "experienceGainPercent", experienceGainPercent), 10, 500);

        // Base values fall back to the older per-level keys when the base keys
        // are absent; extra values default to one and a half times the base.
        combatLootBase = clamp(TaskSkillBonusMigration.readDouble(p, "combatLootBasePercentV2",
                TaskSkillBonusMigration.readDouble(p, "combatLootPercentPerLevelV2", combatLootBase)), 0.0, 300.0);
        combatExperienceBase = clamp(TaskSkillBonusMigration.readDouble(p, "combatExperienceBasePercentV2",
                TaskSkillBonusMigration.readDouble(p, "combatExperiencePercentPerLevelV2", combatExperienceBase)), 0.0, 300.0);
        farmOutputBase = clamp(TaskSkillBonusMigration.readDouble(p, "farmOutputBasePercentV2",
                TaskSkillBonusMigration.readDouble(p, "farmOutputPercentPerLevelV2", farmOutputBase)), 0.0, 300.0);
        gatherOutputBase = clamp(TaskSkillBonusMigration.readDouble(p, "gatherOutputBasePercentV2",
                TaskSkillBonusMigration.readDouble(p, "gatherOutputPercentPerLevelV2", gatherOutputBase)), 0.0, 300.0);
        resourceSaveBase = clamp(TaskSkillBonusMigration.readDouble(p, "resourceSaveBasePercentV2",
                TaskSkillBonusMigration.readDouble(p, "resourceSavePercentPerLevelV2", resourceSaveBase)), 0.0, 300.0);
        // Extras are read after the bases because their fallback uses the base just loaded: a file
        // with combatLootBasePercentV2=20 and no extra key gives an extra of 30.
        combatLootExtra = clamp(TaskSkillBonusMigration.readDouble(p, "combatLootExtraPercentPerLevelV2", combatLootBase * 1.5), 0.0, 300.0);
        combatExperienceExtra = clamp(TaskSkillBonusMigration.readDouble(p, "combatExperienceExtraPercentPerLevelV2", combatExperienceBase * 1.5), 0.0, 300.0);
        farmOutputExtra = clamp(TaskSkillBonusMigration.readDouble(p, "farmOutputExtraPercentPerLevelV2", farmOutputBase * 1.5), 0.0, 300.0);
        gatherOutputExtra = clamp(TaskSkillBonusMigration.readDouble(p, "gatherOutputExtraPercentPerLevelV2", gatherOutputBase * 1.5), 0.0, 300.0);
        resourceSaveExtra = clamp(TaskSkillBonusMigration.readDouble(p, "resourceSaveExtraPercentPerLevelV2", resourceSaveBase * 1.5), 0.0, 300.0);

        levelUpFireworks = readBoolean(p, "levelUpFireworks", levelUpFireworks);
        // Set last, so getters reached during load do not see the flag early.
        loaded = true;
    }

    /**
     * ensureLoaded first means saving before any access writes the file's own values back, not the
     * all-zero field values.
     */
    public static synchronized void save() {
        ensureLoaded();
        Properties p = new Properties();
        p.setProperty("enabled", Boolean.toString(enabled));
        p.setProperty("maxLevel", Integer.toString(maxLevel));
        p.setProperty("difficultyPercent", Integer.toString(difficultyPercent));
        p.setProperty("experienceGainPercent", Integer.toString(experienceGainPercent));
        p.setProperty("combatLootBasePercentV2", decimal(combatLootBase));
        p.setProperty("combatLootExtraPercentPerLevelV2", decimal(combatLootExtra));
        p.setProperty("combatExperienceBasePercentV2", decimal(combatExperienceBase));
        p.setProperty("combatExperienceExtraPercentPerLevelV2", decimal(combatExperienceExtra));
        p.setProperty("farmOutputBasePercentV2", decimal(farmOutputBase));
        p.setProperty("farmOutputExtraPercentPerLevelV2", decimal(farmOutputExtra));
        p.setProperty("gatherOutputBasePercentV2", decimal(gatherOutputBase));
        p.setProperty("gatherOutputExtraPercentPerLevelV2", decimal(gatherOutputExtra));
        p.setProperty("resourceSaveBasePercentV2", decimal(resourceSaveBase));
        p.setProperty("resourceSaveExtraPercentPerLevelV2", decimal(resourceSaveExtra));
        // The older per-level keys are still written; the base keys take precedence on reload.
        p.setProperty("combatLootPercentPerLevelV2", decimal(combatLootBase));
        p.setProperty("combatExperiencePercentPerLevelV2", decimal(combatExperienceBase));
        p.setProperty("farmOutputPercentPerLevelV2", decimal(farmOutputBase));
        p.setProperty("gatherOutputPercentPerLevelV2", decimal(gatherOutputBase));
        p.setProperty("resourceSavePercentPerLevelV2", decimal(resourceSaveBase));
        p.setProperty("levelUpFireworks", Boolean.toString(levelUpFireworks));

        try {
            // The config folder is created if absent, and newOutputStream truncates an existing
            // file, so keys not written here are dropped.
            Files.createDirectories(PATH.getParent());
            try (OutputStream stream = Files.newOutputStream(PATH)) {
                p.store(stream, "Maid Upgrades - task leveling configuration");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Marking loaded before save stops save's ensureLoaded from rereading the file over the
     * defaults just set.
     */
    public static synchronized void resetDefaults() {
        resetDefaultsInternal();
        loaded = true;
        save();
    }

    /**
     * Each extra is one and a half times its base, matching the fallback load uses and the
     * defaultBase and defaultExtra tables.
     */
    private static void resetDefaultsInternal() {
        enabled = true;
        maxLevel = 10;
        difficultyPercent = 100;
        experienceGainPercent = 100;
        combatLootBase = 10.0;
        combatLootExtra = 15.0;
        combatExperienceBase = 15.0;
        combatExperienceExtra = 22.5;
        farmOutputBase = 15.0;
        farmOutputExtra = 22.5;
        gatherOutputBase = 12.5;
        gatherOutputExtra = 18.75;
        resourceSaveBase = 7.5;
        resourceSaveExtra = 11.25;
        levelUpFireworks = true;
    }

    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * These setters change only the in-memory value; call save to keep it across a reload.
     */
    public static boolean isEnabled() { ensureLoaded(); return enabled; }
    public static void setEnabled(boolean value) { ensureLoaded(); enabled = value; }

    public static int getMaxLevel() { ensureLoaded(); return maxLevel; }
    public static void setMaxLevel(int value) { ensureLoaded(); maxLevel = clamp(value, 2, 50); }

    public static int getDifficultyPercent() { ensureLoaded(); return difficultyPercent; }
    public static void setDifficultyPercent(int value) { ensureLoaded(); difficultyPercent = clamp(value, 25, 500); }

    public static int getExperienceGainPercent() { ensureLoaded(); return experienceGainPercent; }
    public static void setExperienceGainPercent(int value) { ensureLoaded(); experienceGainPercent = clamp(value, 10, 500); }

    public static boolean levelUpFireworks() { ensureLoaded(); return levelUpFireworks; }
    public static void setLevelUpFireworks(boolean value) { ensureLoaded(); levelUpFireworks = value; }

    public static double getCombatLootBasePercent() { ensureLoaded(); return combatLootBase; }
    public static double getCombatLootExtraPercentPerLevel() { ensureLoaded(); return combatLootExtra; }
    public static double getCombatExperienceBasePercent() { ensureLoaded(); return combatExperienceBase; }
    public static double getCombatExperienceExtraPercentPerLevel() { ensureLoaded(); return combatExperienceExtra; }
    public static double getFarmOutputBasePercent() { ensureLoaded(); return farmOutputBase; }
    public static double getFarmOutputExtraPercentPerLevel() { ensureLoaded(); return farmOutputExtra; }
    public static double getGatherOutputBasePercent() { ensureLoaded(); return gatherOutputBase; }
    public static double getGatherOutputExtraPercentPerLevel() { ensureLoaded(); return gatherOutputExtra; }
    public static double getResourceSaveBasePercent() { ensureLoaded(); return resourceSaveBase; }
    public static double getResourceSaveExtraPercentPerLevel() { ensureLoaded(); return resourceSaveExtra; }

    public static void setCombatLootBasePercent(double value) { ensureLoaded(); combatLootBase = clamp(value, 0.0, 300.0); }
    public static void setCombatLootExtraPercentPerLevel(double value) { ensureLoaded(); combatLootExtra = clamp(value, 0.0, 300.0); }
    public static void setCombatExperienceBasePercent(double value) { ensureLoaded(); combatExperienceBase = clamp(value, 0.0, 300.0); }
    public static void setCombatExperienceExtraPercentPerLevel(double value) { ensureLoaded(); combatExperienceExtra = clamp(value, 0.0, 300.0); }
    public static void setFarmOutputBasePercent(double value) { ensureLoaded(); farmOutputBase = clamp(value, 0.0, 300.0); }
    public static void setFarmOutputExtraPercentPerLevel(double value) { ensureLoaded(); farmOutputExtra = clamp(value, 0.0, 300.0); }
    public static void setGatherOutputBasePercent(double value) { ensureLoaded(); gatherOutputBase = clamp(value, 0.0, 300.0); }
    public static void setGatherOutputExtraPercentPerLevel(double value) { ensureLoaded(); gatherOutputExtra = clamp(value, 0.0, 300.0); }
    public static void setResourceSaveBasePercent(double value) { ensureLoaded(); resourceSaveBase = clamp(value, 0.0, 300.0); }
    public static void setResourceSaveExtraPercentPerLevel(double value) { ensureLoaded(); resourceSaveExtra = clamp(value, 0.0, 300.0); }

    // Aliases that return the configured base value.
    public static double getCombatLootPercentPerLevel() { return getCombatLootBasePercent(); }
    public static double getCombatExperiencePercentPerLevel() { return getCombatExperienceBasePercent(); }
    public static double getFarmOutputPercentPerLevel() { return getFarmOutputBasePercent(); }
    public static double getGatherOutputPercentPerLevel() { return getGatherOutputBasePercent(); }
    public static double getResourceSavePercentPerLevel() { return getResourceSaveBasePercent(); }

    /**
     * Percent is divided by 100 to give a fraction, so a base of 12.5 returns 0.125.
     */
    public static double getCombatLootPerLevelDecimal() { return getCombatLootBasePercent() / 100.0; }
    public static float getCombatExperiencePerLevelFloat() { return (float) (getCombatExperienceBasePercent() / 100.0); }
    public static double getFarmOutputPerLevelDecimal() { return getFarmOutputBasePercent() / 100.0; }
    public static double getGatherOutputPerLevelDecimal() { return getGatherOutputBasePercent() / 100.0; }
    public static double getResourceSavePerLevelDecimal() { return getResourceSaveBasePercent() / 100.0; }

    /**
     * Steps up by one until the value reaches 30, then wraps to 5: 10 gives 11 and 30 gives 5, and
     * a file value of 40 also jumps straight to 5.
     */
    public static void cycleMaxLevel() { setMaxLevel(getMaxLevel() >= 30 ? 5 : getMaxLevel() + 1); }
    /**
     * Moves to the next listed preset above the current value, so 100 gives 125, an off-list 110
     * gives 125, and 300 or more wraps to 25.
     */
    public static void cycleDifficulty() { setDifficultyPercent(nextPreset(getDifficultyPercent(), new int[]{25, 50, 75, 100, 125, 150, 200, 250, 300})); }
    public static void cycleExperienceGain() { setExperienceGainPercent(nextPreset(getExperienceGainPercent(), new int[]{10, 25, 50, 75, 100, 125, 150, 200, 250, 300})); }

    /**
     * Only the base percent is cycled; the matching extra percent is left as it is.
     */
    public static void cycleCombatLoot() { setCombatLootBasePercent(nextHalf(getCombatLootBasePercent())); }
    public static void cycleCombatExperience() { setCombatExperienceBasePercent(nextHalf(getCombatExperienceBasePercent())); }
    public static void cycleFarmOutput() { setFarmOutputBasePercent(nextHalf(getFarmOutputBasePercent())); }
    public static void cycleGatherOutput() { setGatherOutputBasePercent(nextHalf(getGatherOutputBasePercent())); }
    public static void cycleResourceSave() { setResourceSaveBasePercent(nextHalf(getResourceSaveBasePercent())); }

    /**
     * Returns 0 when leveling is off or the level has reached the cap, which callers can read as
     * no further level.
     */
    public static int neededForNext(int level) {
        ensureLoaded();
        if (!enabled || level >= maxLevel) {
            return 0;
        }

        // Long arithmetic keeps the square from overflowing; level 2 gives 400 + 250 × 4 = 1400,
        // and at difficulty 150 that becomes 2100.
        long base = 400L + 250L * level * level;
        long adjusted = Math.round(base * (difficultyPercent / 100.0));
        // The result is bounded to 1 through Integer.MAX_VALUE so a huge product still fits the
        // int return.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, adjusted));
    }

    /**
     * Returns 0 when leveling is off or the amount is zero or negative; otherwise scales by the
     * gain percent.
     */
    public static int scaleExperience(int amount) {
        ensureLoaded();
        if (!enabled || amount <= 0) {
            return 0;
        }

        int scaled = (int) Math.round(amount * (experienceGainPercent / 100.0));
        // A positive amount never scales to nothing: 3 at 10% rounds 0.3 to 0 and is raised to 1.
        return Math.max(1, scaled);
    }

    /**
     * These repeat the values in resetDefaultsInternal and do not trigger a load.
     */
    public static int defaultMaxLevel() { return 10; }
    public static int defaultDifficultyPercent() { return 100; }
    public static int defaultExperienceGainPercent() { return 100; }
    /**
     * Index order is combat loot, combat experience, farm output, gather output, resource save; an
     * out-of-range index is clamped, so -1 reads slot 0 and 9 reads slot 4.
     */
    public static double defaultBase(int index) { return (new double[]{10.0, 15.0, 15.0, 12.5, 7.5})[clamp(index, 0, 4)]; }
    public static double defaultExtra(int index) { return (new double[]{15.0, 22.5, 22.5, 18.75, 11.25})[clamp(index, 0, 4)]; }

    private static double nextHalf(double value) {
        // Move half a percentage point at a time to 25%, then wrap to zero.
        double next = Math.floor((value * 2.0) + 1.0) / 2.0;
        return next > 25.0 ? 0.0 : next;
    }

    /**
     * Returns the first preset strictly greater than current, so the array must be ascending; when
     * none is greater, it wraps to the first entry.
     */
    private static int nextPreset(int current, int[] presets) {
        for (int preset : presets) {
            if (preset > current) {
                return preset;
            }
        }
        return presets[0];
    }

    /**
     * Surrounding whitespace is trimmed before parsing; an absent key returns the fallback.
     */
    private static boolean readBoolean(Properties p, String key, boolean fallback) {
        String value = p.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * An absent key parses the fallback's own text; non-numeric text such as "abc" or "12.5"
     * throws and also yields the fallback.
     */
    private static int readInt(Properties p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same pattern as readInt, with Double.parseDouble accepting decimal and exponent forms.
     */
    private static double readDouble(Properties p, String key, double fallback) {
        try {
            return Double.parseDouble(p.getProperty(key, Double.toString(fallback)).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Locale.ROOT keeps a dot separator whatever the default locale is, so the file reads back the
     * same everywhere.
     */
    private static String decimal(double value) {
        String text = String.format(Locale.ROOT, "%.4f", value);
        // Trailing zeros are stripped and then a bare dot: 22.5 gives "22.5000" then "22.5", and
        // 10.0 ends as "10"; anything beyond four places is rounded away.
        text = text.replaceAll("0+$", "");
        return text.replaceAll("\\.$", "");
    }
}
