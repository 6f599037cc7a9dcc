/*
 * Rebalances the upgrade config at startup by reflection on MaidUpgradesConfig. load() overwrites
 * its default arrays in place, invokes its load method, then rescales an existing config once,
 * guarded by a marker file under config. If any reflective step throws, it retries a plain load
 * with no patching. SpeedConfigMigration.apply() runs after either path.
 */
package com.obrera.maidupgrades.core;

import com.obrera.maidupgrades.performance.OptimizationHooks;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigMigrationFix {
    /**
     * Marker file name; once this file exists, the rescale never runs again.
     */
    private static final String MIGRATION_MARKER = ".maid_upgrades_0.3.54_balance_migrated";

    /**
     * The three default tables are copied by index into the matching MaidUpgradesConfig arrays, so
     * entry i in each table belongs to the same stat.
     */
    private static final int[] NEW_DEFAULT_MAX = {40, 20, 40, 40, 40, 16};
    private static final double[] NEW_DEFAULT_AMOUNT = {0.25D, 0.05D, 0.25D, 1.0D, 0.05D, 1.0D};
    private static final int[] NEW_DEFAULT_FAVOR_BONUS = {10, 4, 10, 10, 10, 4};

    private ConfigMigrationFix() {
    }

    /**
     * The default arrays are patched before MaidUpgradesConfig's load is invoked, so that load
     * sees the new defaults.
     */
    public static void load() {
        OptimizationHooks.registerServerCleanup();

        try {
            Path configPath = Path.of("config", "maid_upgrades.properties");
            // Checked before the config class is touched, so the result reflects whether the file
            // existed at startup.
            boolean configExisted = Files.exists(configPath);

            Class<?> configClass = Class.forName("com.obrera.maidupgrades.config.MaidUpgradesConfig");

            replaceArray(configClass, "DEFAULT_MAX", NEW_DEFAULT_MAX);
            replaceArray(configClass, "DEFAULT_AMOUNT", NEW_DEFAULT_AMOUNT);
            replaceArray(configClass, "DEFAULT_FAVOR_BONUS", NEW_DEFAULT_FAVOR_BONUS);

            configClass.getMethod("load").invoke(null);
            migrateExistingConfigurationOnce(configClass, configExisted);
        } catch (Throwable ignored) {
            // The retry skips default patching and migration and only invokes MaidUpgradesConfig's
            // load; a second failure is swallowed.
            try {
                Class<?> fallback = Class.forName("com.obrera.maidupgrades.config.MaidUpgradesConfig");
                fallback.getMethod("load").invoke(null);
            } catch (Throwable ignoredAgain) {
            }
        }

        SpeedConfigMigration.apply();
    }

    /**
     * A fresh install (no config file) gets the marker without any rescaling, so later starts
     * never rescale values that were created under the new defaults.
     */
    private static void migrateExistingConfigurationOnce(Class<?> configClass, boolean configExisted) throws Exception {
        Path marker = Path.of("config", MIGRATION_MARKER);
        if (Files.exists(marker)) {
            return;
        }

        if (configExisted) {
            int[] statMax = (int[]) readField(configClass, "statMax");
            double[] statAmount = (double[]) readField(configClass, "statAmount");
            int[] favorBonus = (int[]) readField(configClass, "favorBonus");

            // The loop bound comes from statMax, and statAmount and favorBonus are indexed with
            // the same i. For example, a cap of 40 becomes 80, a cap of 60 is clamped to 100, and
            // a cap of 0 is raised to 1. An amount of 0.25 becomes 0.125, and a favor bonus of 10
            // becomes 20.
            for (int i = 0; i < statMax.length; i++) {
                statMax[i] = Math.max(1, Math.min(100, statMax[i] * 2));
                statAmount[i] = statAmount[i] * 0.5D;
                favorBonus[i] = Math.max(0, Math.min(100, favorBonus[i] * 2));
            }

            // applyAllStats is looked up as a declared method and made accessible, because
            // getMethod finds only public methods.
            Method applyAllStats = configClass.getDeclaredMethod("applyAllStats");
            applyAllStats.setAccessible(true);
            applyAllStats.invoke(null);
            configClass.getMethod("save").invoke(null);
        }

        try {
            // A write failure is ignored, so the rescale would run again on the next start.
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "Maid Upgrades 0.3.54: doubled stat caps and trust cap bonuses; halved stat gain per level.\n");
        } catch (IOException ignored) {
        }
    }

    private static Object readField(Class<?> configClass, String name) throws Exception {
        Field field = configClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Copies into the existing array object rather than replacing the field. Only min(lengths)
     * entries are copied: a 5-entry field keeps 5 entries, and the sixth default is dropped.
     */
    private static void replaceArray(Class<?> configClass, String name, int[] defaults) throws Exception {
        int[] current = (int[]) readField(configClass, name);
        System.arraycopy(defaults, 0, current, 0, Math.min(current.length, defaults.length));
    }

    private static void replaceArray(Class<?> configClass, String name, double[] defaults) throws Exception {
        double[] current = (double[]) readField(configClass, name);
        System.arraycopy(defaults, 0, current, 0, Math.min(current.length, defaults.length));
    }
}
