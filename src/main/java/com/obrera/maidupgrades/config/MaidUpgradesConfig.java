/*
 * Holds the mod's main settings in static fields: the rescue-effect toggles and intensity, the
 * starter amulet switch, favor scaling, and per-UpgradeType stat maximums, amounts, costs and
 * favor bonuses kept in arrays indexed by ordinal. load reads maid_upgrades.properties from the
 * Forge config directory, clamps every number into range, and pushes the stat values into each
 * UpgradeType through applyStat; save writes the current state back. Every public method locks on
 * the class, and each stat setter and reset re-applies that stat, so UpgradeType stays in step
 * with the arrays. statsRevision folds all stat and favor values, plus FavorRequirementConfig
 * requirements, into one hash.
 */
package com.obrera.maidupgrades.config;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

public final class MaidUpgradesConfig {
    private static final String FILE_NAME = "maid_upgrades.properties";

    private static boolean rescueParticles;
    private static boolean rescueSounds;
    private static boolean rescueMessages;
    private static int rescueIntensity;
    private static boolean starterAmulet;
    private static boolean favorScalingEnabled;

    // Indexed by UpgradeType ordinal
    private static final int[] DEFAULT_FAVOR_BONUS = {5, 2, 5, 5, 5, 2};
    /**
     * Live favor bonuses, each kept within 0..100 by clampFavorBonus; unlike the stat arrays,
     * these are never passed to UpgradeType.
     */
    private static final int[] favorBonus = new int[UpgradeType.values().length];

    /**
     * Like the other DEFAULT_ arrays, this one is read by ordinal and copied with statMax.length
     * entries, so each must have at least as many entries as UpgradeType has constants.
     */
    private static final int[] DEFAULT_MAX = {20, 10, 20, 20, 20, 8};
    private static final double[] DEFAULT_AMOUNT = {0.5D, 0.05D, 0.5D, 2.0D, 0.1D, 2.0D};
    private static final int[] DEFAULT_COST = {40, 60, 50, 70, 100, 80};
    private static final int[] statMax = new int[UpgradeType.values().length];
    private static final double[] statAmount = new double[UpgradeType.values().length];
    private static final int[] statCost = new int[UpgradeType.values().length];

    static {
        // Runs at class initialization, so the defaults reach UpgradeType through
        // resetAllStatsDefaults before any load.
        resetDefaults();
    }

    private MaidUpgradesConfig() {}

    public static synchronized void load() {
        // Starting from defaults lets the missing-file branch below apply and save the default
        // values.
        resetDefaults();
        Path path = getPath();

        // On first run no file exists, so the defaults are applied and written out to create it.
        if (!Files.exists(path)) {
            applyAllStats();
            save();
            return;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
            // readBoolean treats anything other than "true", in any letter case, as false, so a
            // value like "yes" turns the option off.
            rescueParticles = readBoolean(properties, "rescueParticles", true);
            rescueSounds = readBoolean(properties, "rescueSounds", true);
            rescueMessages = readBoolean(properties, "rescueMessages", true);
            // An out-of-range value is pulled back into range: rescueIntensity=7 loads as 2, and
            // -1 loads as 0.
            rescueIntensity = clampIntensity(readInt(properties, "rescueIntensity", 2));
            starterAmulet = readBoolean(properties, "starterAmulet", true);
            favorScalingEnabled = readBoolean(properties, "favorScaling.enabled", true);
            for (UpgradeType type : UpgradeType.values()) {
                int index = type.ordinal();
                String prefix = "stat." + type.id;
                // A number that fails to parse falls back to the default before clamping;
                // stat.<id>.max=500 loads as 100, and 0 loads as 1.
                statMax[index] = clampMax(readInt(properties, prefix + ".max", DEFAULT_MAX[index]));
                // The amount limits come from the type's own minimumAmount and maximumAmount, not
                // from a fixed range.
                statAmount[index] = clampAmount(type, readDouble(properties, prefix + ".amount", DEFAULT_AMOUNT[index]));
                statCost[index] = clampCost(readInt(properties, prefix + ".cost", DEFAULT_COST[index]));
                favorBonus[index] = clampFavorBonus(readInt(properties, "favor." + type.id + ".bonus", DEFAULT_FAVOR_BONUS[index]));
            }
        } catch (IOException ignored) {
            // An I/O error discards any values already read, including those from a partly
            // finished loop, so the state is all defaults rather than a mix.
            resetDefaults();
        }

        // Pushes the loaded or reset stats into each UpgradeType; favor bonuses and amulet flags
        // are held only here.
        applyAllStats();
    }

    /**
     * Writes every key that load reads, under the same names, so a saved file reloads to the same
     * state; I/O failures, including failure to create the config directory, are silently dropped.
     */
    public static synchronized void save() {
        Properties properties = new Properties();
        properties.setProperty("rescueParticles", Boolean.toString(rescueParticles));
        properties.setProperty("rescueSounds", Boolean.toString(rescueSounds));
        properties.setProperty("rescueMessages", Boolean.toString(rescueMessages));
        properties.setProperty("rescueIntensity", Integer.toString(rescueIntensity));
        properties.setProperty("starterAmulet", Boolean.toString(starterAmulet));
        properties.setProperty("favorScaling.enabled", Boolean.toString(favorScalingEnabled));
        for (UpgradeType type : UpgradeType.values()) {
            int index = type.ordinal();
            String prefix = "stat." + type.id;
            properties.setProperty(prefix + ".max", Integer.toString(statMax[index]));
            properties.setProperty(prefix + ".amount", Double.toString(statAmount[index]));
            properties.setProperty(prefix + ".cost", Integer.toString(statCost[index]));
            properties.setProperty("favor." + type.id + ".bonus", Integer.toString(favorBonus[index]));
        }

        Path path = getPath();
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "Touhou Little Maid Upgrades configuration");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Resets the fields only; nothing reaches disk until save is called.
     */
    public static synchronized void resetDefaults() {
        resetAmuletDefaults();
        resetAllStatsDefaults();
        resetFavorDefaults();
    }

    public static synchronized void resetAmuletDefaults() {
        rescueParticles = true;
        rescueSounds = true;
        rescueMessages = true;
        rescueIntensity = 2;
        starterAmulet = true;
    }

    public static synchronized void resetAllStatsDefaults() {
        System.arraycopy(DEFAULT_MAX, 0, statMax, 0, statMax.length);
        System.arraycopy(DEFAULT_AMOUNT, 0, statAmount, 0, statAmount.length);
        System.arraycopy(DEFAULT_COST, 0, statCost, 0, statCost.length);
        // Keeps UpgradeType in step with the arrays after the bulk copy.
        applyAllStats();
    }

    public static synchronized void resetStatDefaults(UpgradeType type) {
        int index = type.ordinal();
        statMax[index] = DEFAULT_MAX[index];
        statAmount[index] = DEFAULT_AMOUNT[index];
        statCost[index] = DEFAULT_COST[index];
        applyStat(type);
    }

    public static synchronized void resetFavorDefaults() {
        favorScalingEnabled = true;
        // There is no apply step here because favor bonuses are not pushed into UpgradeType.
        System.arraycopy(DEFAULT_FAVOR_BONUS, 0, favorBonus, 0, favorBonus.length);
    }

    public static synchronized boolean rescueParticles() {
        return rescueParticles;
    }

    public static synchronized void setRescueParticles(boolean value) {
        rescueParticles = value;
    }

    public static synchronized boolean rescueSounds() {
        return rescueSounds;
    }

    public static synchronized void setRescueSounds(boolean value) {
        rescueSounds = value;
    }

    public static synchronized boolean rescueMessages() {
        return rescueMessages;
    }

    public static synchronized void setRescueMessages(boolean value) {
        rescueMessages = value;
    }

    public static synchronized int rescueIntensity() {
        return rescueIntensity;
    }

    public static synchronized void cycleRescueIntensity() {
        // Steps through 0, 1 and 2, then wraps from 2 back to 0.
        rescueIntensity = (rescueIntensity + 1) % 3;
    }

    public static synchronized boolean starterAmulet() {
        return starterAmulet;
    }

    public static synchronized void setStarterAmulet(boolean value) {
        starterAmulet = value;
    }

    public static synchronized boolean favorScalingEnabled() {
        return favorScalingEnabled;
    }

    public static synchronized void setFavorScalingEnabled(boolean value) {
        favorScalingEnabled = value;
    }

    public static synchronized int favorBonus(UpgradeType type) {
        return favorBonus[type.ordinal()];
    }

    public static synchronized void changeFavorBonus(UpgradeType type, int delta) {
        int index = type.ordinal();
        // Clamped to 0..100, so from 98 a delta of +5 stops at 100.
        favorBonus[index] = clampFavorBonus(favorBonus[index] + delta);
    }

    public static synchronized int effectiveStatMax(EntityMaid maid, UpgradeType type) {
        // Delegates to FavorLimitGate while holding this class's lock.
        return FavorLimitGate.effectiveStatMax(maid, type);
    }

    public static synchronized int statMax(UpgradeType type) {
        return statMax[type.ordinal()];
    }

    public static synchronized double statAmount(UpgradeType type) {
        return statAmount[type.ordinal()];
    }

    public static synchronized int statCost(UpgradeType type) {
        return statCost[type.ordinal()];
    }

    public static synchronized void changeStatMax(UpgradeType type, int delta) {
        int index = type.ordinal();
        // Clamped to 1..100, so a maximum of 1 with a delta of -5 stays at 1.
        statMax[index] = clampMax(statMax[index] + delta);
        applyStat(type);
    }

    public static synchronized void changeStatAmount(UpgradeType type, int steps) {
        int index = type.ordinal();
        // steps counts increments of the type's amountStep; with an amountStep of 0.1, two steps
        // from 0.5 give 0.7 before the type's minimum and maximum clamp it.
        statAmount[index] = clampAmount(type, statAmount[index] + type.amountStep * steps);
        applyStat(type);
    }

    public static synchronized void changeStatCost(UpgradeType type, int delta) {
        int index = type.ordinal();
        statCost[index] = clampCost(statCost[index] + delta);
        applyStat(type);
    }

    // Hash of all stat and favor settings, changes whenever any of them changes
    public static synchronized int statsRevision() {
        // Nests the four array hashes with multiplier 31, as Arrays.hashCode does for elements,
        // then adds 1 when favor scaling is on and 31 times the favor requirement hash, so
        // FavorRequirementConfig values also move the result.
        return 31 * (31 * (31 * (31 * Arrays.hashCode(statMax)
                + Arrays.hashCode(statAmount))
                + Arrays.hashCode(statCost))
                + Arrays.hashCode(favorBonus))
                + (favorScalingEnabled ? 1 : 0) + 31 * favorRequirementsHash();
    }

    private static int favorRequirementsHash() {
        int hash = 0;
        for (UpgradeType type : UpgradeType.values()) {
            // Combines each type's requirement in ordinal order, so swapping two requirements also
            // changes the hash.
            hash = 31 * hash + FavorRequirementConfig.required(type.ordinal());
        }
        return hash;
    }

    private static void applyAllStats() {
        for (UpgradeType type : UpgradeType.values()) {
            applyStat(type);
        }
    }

    private static void applyStat(UpgradeType type) {
        int index = type.ordinal();
        type.applyConfiguredValues(statMax[index], statAmount[index], statCost[index]);
    }

    private static Path getPath() {
        // Resolved against Forge's config directory, not the process working directory.
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static boolean readBoolean(Properties properties, String key, boolean defaultValue) {
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(defaultValue)));
    }

    private static int readInt(Properties properties, String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(defaultValue)));
        } catch (RuntimeException ignored) {
            // Catches a non-numeric value and returns the caller's default, which load then
            // clamps.
            return defaultValue;
        }
    }

    private static double readDouble(Properties properties, String key, double defaultValue) {
        try {
            return Double.parseDouble(properties.getProperty(key, Double.toString(defaultValue)));
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    private static int clampIntensity(int value) {
        return Math.max(0, Math.min(2, value));
    }

    private static int clampMax(int value) {
        return Math.max(1, Math.min(100, value));
    }

    private static int clampCost(int value) {
        return Math.max(0, Math.min(10000, value));
    }

    private static int clampFavorBonus(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private static double clampAmount(UpgradeType type, double value) {
        return Math.max(type.minimumAmount, Math.min(type.maximumAmount, value));
    }
}
