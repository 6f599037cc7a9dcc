/*
 * Keeps the projectile-immunity switches as static booleans. They are a master enabled flag, one
 * flag per projectile source (the owner, other players, allied mobs, enemy mobs and ownerless
 * projectiles), and two flags for kinds of projectile (effect-carrying and damage-free). The
 * static initializer runs load on first use, which either reads
 * maid_upgrades_projectiles.properties or, when the file is absent, writes the defaults out.
 * Setters change memory only until save is called. Several extra accessors are aliases over the
 * same fields, some of them inverted, so a change made through one is seen through the others; all
 * access locks on the class.
 */
package com.obrera.maidupgrades.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class ProjectileProtectionConfig {
    /**
     * This is a relative path, resolved against the process working directory.
     */
    private static final Path PATH = Paths.get("config", "maid_upgrades_projectiles.properties");

    private static boolean enabled;
    private static boolean ownerPlayer;
    private static boolean otherPlayers;
    private static boolean alliedMobs;
    private static boolean enemyMobs;
    private static boolean ownerless;
    private static boolean effectProjectiles;
    private static boolean noDamageProjectiles;

    static {
        // Loading at class initialization means the first call to any accessor already sees file
        // values, and creates the file if it is missing.
        load();
    }

    private ProjectileProtectionConfig() {}

    public static synchronized void load() {
        // Fields start from defaults so that the missing-file branch saves the defaults.
        resetDefaults();
        if (!Files.exists(PATH)) {
            save();
            return;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(PATH)) {
            properties.load(input);
            // Boolean.parseBoolean turns any value other than "true", ignoring case, into false
            // without raising an error.
            enabled = readBoolean(properties, "enabled", true);
            ownerPlayer = readBoolean(properties, "ownerPlayer", true);
            otherPlayers = readBoolean(properties, "otherPlayers", false);
            alliedMobs = readBoolean(properties, "alliedMobs", true);
            enemyMobs = readBoolean(properties, "enemyMobs", false);
            // Falls back to the older "unknownSources" key
            ownerless = readBoolean(
                properties,
                "ownerless",
                readBoolean(properties, "unknownSources", false)
            );
            effectProjectiles = readBoolean(properties, "effectProjectiles", false);
            noDamageProjectiles = readBoolean(properties, "noDamageProjectiles", false);
        } catch (IOException ignored) {
            // An I/O error drops anything read so far and leaves every flag at its default.
            resetDefaults();
        }
    }

    public static synchronized void save() {
        Properties properties = new Properties();
        properties.setProperty("enabled", Boolean.toString(enabled));
        properties.setProperty("ownerPlayer", Boolean.toString(ownerPlayer));
        properties.setProperty("otherPlayers", Boolean.toString(otherPlayers));
        properties.setProperty("alliedMobs", Boolean.toString(alliedMobs));
        properties.setProperty("enemyMobs", Boolean.toString(enemyMobs));
        // Only the new key is written, and the file is overwritten, so after a save any old
        // unknownSources entry is gone and ownerless carries its value.
        properties.setProperty("ownerless", Boolean.toString(ownerless));
        properties.setProperty("effectProjectiles", Boolean.toString(effectProjectiles));
        properties.setProperty("noDamageProjectiles", Boolean.toString(noDamageProjectiles));

        try {
            Files.createDirectories(PATH.getParent());
            try (OutputStream output = Files.newOutputStream(PATH)) {
                properties.store(output, "Maid Upgrades - projectile immunity");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Changes memory only; call save to persist.
     */
    public static synchronized void resetDefaults() {
        enabled = true;
        ownerPlayer = true;
        otherPlayers = false;
        alliedMobs = true;
        enemyMobs = false;
        ownerless = false;
        effectProjectiles = false;
        noDamageProjectiles = false;
    }

    public static synchronized boolean enabled() {
        return enabled;
    }

    public static synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    public static synchronized boolean ownerPlayer() {
        return ownerPlayer;
    }

    public static synchronized void setOwnerPlayer(boolean value) {
        ownerPlayer = value;
    }

    public static synchronized boolean otherPlayers() {
        return otherPlayers;
    }

    public static synchronized void setOtherPlayers(boolean value) {
        otherPlayers = value;
    }

    public static synchronized boolean alliedMobs() {
        return alliedMobs;
    }

    public static synchronized void setAlliedMobs(boolean value) {
        alliedMobs = value;
    }

    public static synchronized boolean enemyMobs() {
        return enemyMobs;
    }

    public static synchronized void setEnemyMobs(boolean value) {
        enemyMobs = value;
    }

    public static synchronized boolean ownerless() {
        return ownerless;
    }

    public static synchronized void setOwnerless(boolean value) {
        ownerless = value;
    }

    public static synchronized boolean effectProjectiles() {
        return effectProjectiles;
    }

    public static synchronized void setEffectProjectiles(boolean value) {
        effectProjectiles = value;
    }

    public static synchronized boolean noDamageProjectiles() {
        return noDamageProjectiles;
    }

    public static synchronized void setNoDamageProjectiles(boolean value) {
        noDamageProjectiles = value;
    }

    /**
     * The old name is kept as an alias that reads and writes the same ownerless flag.
     */
    public static synchronized boolean unknownSources() {
        return ownerless;
    }

    public static synchronized void setUnknownSources(boolean value) {
        ownerless = value;
    }

    /**
     * This is an inverted view: snowball vulnerability is true exactly when damage-free
     * projectiles are not blocked.
     */
    public static synchronized boolean snowballVulnerability() {
        return !noDamageProjectiles;
    }

    public static synchronized void setSnowballVulnerability(boolean value) {
        noDamageProjectiles = !value;
    }

    /**
     * Effect-arrow and spectral-arrow vulnerability share effectProjectiles, so setting one also
     * changes the other, and both read as its negation.
     */
    public static synchronized boolean effectArrowVulnerability() {
        return !effectProjectiles;
    }

    public static synchronized void setEffectArrowVulnerability(boolean value) {
        effectProjectiles = !value;
    }

    public static synchronized boolean spectralArrowVulnerability() {
        return !effectProjectiles;
    }

    public static synchronized void setSpectralArrowVulnerability(boolean value) {
        effectProjectiles = !value;
    }

    /**
     * A missing key yields the fallback; a present value that is not "true" gives false.
     */
    private static boolean readBoolean(Properties properties, String key, boolean fallback) {
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(fallback)));
    }
}
