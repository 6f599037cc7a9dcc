/*
 * Holds four on/off switches for the mod's systems (stats, home, behavior and demolition), loaded
 * lazily from maid_upgrades_systems.properties on the first getter or setter call. Getters call
 * ensureLoaded and then read the field. Setters change the value and save at once, rewriting the
 * whole file with all four keys. A missing or unreadable file leaves each switch at its fallback,
 * and the file is created only by a save.
 */
package com.obrera.maidupgrades.config;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class SystemFeatureConfig {
    private static final Path PATH = Paths.get("config", "maid_upgrades_systems.properties");

    private static boolean loaded;
    /**
     * These initial values match the fallbacks passed to readBool.
     */
    private static boolean statsEnabled = true;
    private static boolean homeEnabled = false;
    private static boolean behaviorEnabled = true;
    private static boolean demolitionEnabled = false;

    private SystemFeatureConfig() {
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Marked before the read, so an exception while reading does not cause a retry on every
        // later call.
        loaded = true;

        Properties properties = new Properties();
        if (Files.exists(PATH)) {
            try (InputStream input = Files.newInputStream(PATH)) {
                properties.load(input);
            } catch (Exception ignored) {
            }
        }

        statsEnabled = readBool(properties, "stats.enabled", true);
        homeEnabled = readBool(properties, "home.enabled", false);
        behaviorEnabled = readBool(properties, "behavior.enabled", true);
        demolitionEnabled = readBool(properties, "demolition.enabled", false);
    }

    /**
     * Only ensureLoaded is synchronized here; the field read that follows it happens outside the
     * lock.
     */
    public static boolean statsEnabled() {
        ensureLoaded();
        return statsEnabled;
    }

    public static boolean homeEnabled() {
        ensureLoaded();
        return homeEnabled;
    }

    public static boolean behaviorEnabled() {
        ensureLoaded();
        return behaviorEnabled;
    }

    public static boolean demolitionEnabled() {
        ensureLoaded();
        return demolitionEnabled;
    }

    public static synchronized void setStatsEnabled(boolean value) {
        ensureLoaded();
        statsEnabled = value;
        // Each setter saves at once; unlike the other config classes, there is no separate save
        // step.
        save();
    }

    public static synchronized void setHomeEnabled(boolean value) {
        ensureLoaded();
        homeEnabled = value;
        save();
    }

    public static synchronized void setBehaviorEnabled(boolean value) {
        ensureLoaded();
        behaviorEnabled = value;
        save();
    }

    public static synchronized void setDemolitionEnabled(boolean value) {
        ensureLoaded();
        demolitionEnabled = value;
        save();
    }

    public static synchronized void save() {
        // Loading first means that a save made before any read writes the file's values, not just
        // the field initializers, for the switches not being changed.
        ensureLoaded();

        Properties properties = new Properties();
        properties.setProperty("stats.enabled", Boolean.toString(statsEnabled));
        properties.setProperty("home.enabled", Boolean.toString(homeEnabled));
        properties.setProperty("behavior.enabled", Boolean.toString(behaviorEnabled));
        properties.setProperty("demolition.enabled", Boolean.toString(demolitionEnabled));

        try {
            Files.createDirectories(PATH.getParent());
            try (OutputStream output = Files.newOutputStream(PATH)) {
                properties.store(output, "Maid Upgrades - system switches");
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean readBool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // Surrounding spaces are trimmed; a missing key gives the fallback, and any text other
        // than "true", in any case, gives false.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }
}
