/*
 * Checks the one-time rescaling that ConfigMigrationFix.load applies to the main file. With both
 * markers missing, old values are rescaled and the balance marker is written, and a second load
 * changes nothing more. The speed step has its own marker and runs on its own. A fresh install
 * gets current defaults without any rescaling. Each test snapshots the files first and restores
 * them in finally.
 */
package com.obrera.maidupgrades.config;

import static com.obrera.maidupgrades.config.ConfigFilesTest.MAIN;
import static com.obrera.maidupgrades.config.ConfigFilesTest.delete;
import static com.obrera.maidupgrades.config.ConfigFilesTest.read;
import static com.obrera.maidupgrades.config.ConfigFilesTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrera.maidupgrades.core.ConfigMigrationFix;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigMigrationTest {
    /**
     * Marker file names. Whether each one exists decides whether load runs the matching rescale.
     */
    private static final String BALANCE = ".maid_upgrades_0.3.54_balance_migrated";
    private static final String SPEED = ".maid_upgrades_0.3.81_speed_migrated";

    @Test
    void anOldFileIsRescaledOnce() {
        Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
        try {
            // Old-scale values. assertRescaled expects attack max 30 to become 60, amount 0.5 to
            // become 0.25, favor bonus 5 to become 10, detection max 60 to become 100 and speed
            // 0.08 to become 0.04.
            write(MAIN, "stat.attack.max=30\nstat.attack.amount=0.5\nfavor.attack.bonus=5\nstat.detection.max=60\n"
                    + "stat.speed.amount=0.08\n");
            delete(BALANCE);
            delete(SPEED);
            ConfigMigrationFix.load();
            assertRescaled(read(MAIN));
            assertTrue(Files.exists(Paths.get("config", BALANCE)));

            // The balance marker now exists, so this load must not rescale again: 60 stays 60, not
            // 120.
            ConfigMigrationFix.load(); // the next start
            assertRescaled(read(MAIN));
        } finally {
            ConfigFilesTest.restore(saved);
        }
    }

    private static void assertRescaled(Properties file) {
        assertEquals("60", file.getProperty("stat.attack.max"));
        assertEquals("0.25", file.getProperty("stat.attack.amount"));
        assertEquals("10", file.getProperty("favor.attack.bonus"));
        assertEquals("100", file.getProperty("stat.detection.max"));
        // A speed amount of the player's own is halved, not moved.
        assertEquals("0.04", file.getProperty("stat.speed.amount"));
        // The loaded config, not only the file, carries the rescaled max.
        assertEquals(60, MaidUpgradesConfig.statMax(UpgradeType.ATTACK));
    }

    @Test
    void anOldSpeedAmountMovesTo001Once() {
        Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
        try {
            // Only the speed marker is deleted, and stat.attack.max is expected to stay 30, so
            // only the speed step is exercised.
            write(MAIN, "stat.attack.max=30\nstat.speed.amount=0.05\n");
            delete(SPEED);
            ConfigMigrationFix.load();
            assertEquals("0.01", read(MAIN).getProperty("stat.speed.amount"));
            assertEquals("30", read(MAIN).getProperty("stat.attack.max"));
            assertTrue(Files.exists(Paths.get("config", SPEED)));

            // With the speed marker now present, a rewritten 0.05 survives load and is read as
            // 0.05.
            write(MAIN, "stat.speed.amount=0.05\n");
            ConfigMigrationFix.load();
            assertEquals(0.05, MaidUpgradesConfig.statAmount(UpgradeType.SPEED));
        } finally {
            ConfigFilesTest.restore(saved);
        }
    }

    @Test
    void aFreshInstallIsNotRescaled() {
        Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
        try {
            // With the main file and both markers deleted, load must write the current defaults:
            // attack max 40, not a rescaled 80.
            delete(MAIN);
            delete(BALANCE);
            delete(SPEED);
            ConfigMigrationFix.load();
            Properties file = read(MAIN);
            assertEquals("40", file.getProperty("stat.attack.max"));
            assertEquals("0.25", file.getProperty("stat.attack.amount"));
            assertEquals("10", file.getProperty("favor.attack.bonus"));
            assertEquals("0.01", file.getProperty("stat.speed.amount"));
            assertTrue(Files.exists(Paths.get("config", BALANCE)));
        } finally {
            ConfigFilesTest.restore(saved);
        }
    }
}
