/*
 * Tests that values typed into the config files are what a simulated next start reads, with
 * out-of-range values clamped, and holds the file helpers shared with the other config tests.
 * read, write and delete each work on one file under config/. snapshot records the bytes of every
 * FILES entry, with null for an absent file. restore puts those bytes back and then calls restart.
 * A test must therefore take a snapshot before its edits and restore it in a finally block, so
 * later tests see the original files and configs.
 */
package com.obrera.maidupgrades.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrera.maidupgrades.behavior.BehaviorMode;
import com.obrera.maidupgrades.core.ConfigMigrationFix;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

public class ConfigFilesTest {
    public static final String MAIN = "maid_upgrades.properties";
    /**
     * Only files named here are saved and put back by snapshot and restore; the two dotted entries
     * are migration markers whose presence ConfigMigrationFix.load checks.
     */
    public static final String[] FILES = {MAIN, "maid_upgrades_systems.properties",
            "maid_upgrades_behavior_profiles.properties", "maid_upgrades_favor_requirements.properties",
            "maid_upgrades_home_keys.properties", "maid_upgrades_projectiles.properties",
            "maid_upgrades_task_leveling.properties", ".maid_upgrades_0.3.54_balance_migrated",
            ".maid_upgrades_0.3.81_speed_migrated"};

    @Test
    void editedFilesAreWhatTheNextStartUsesClamped() {
        // Taken before any write so the finally block can undo every edit, including files this
        // test creates.
        Map<Path, byte[]> saved = snapshot();
        try {
            // Out-of-range on purpose: attack max 500 must come back as 100, favor bonus -3 as 0
            // and rescueIntensity 9 as 2, while armor cost 25 and starterAmulet false are kept as
            // written.
            write(MAIN, "stat.attack.max=500\nstat.armor.cost=25\nfavor.health.bonus=-3\nstarterAmulet=false\nrescueIntensity=9\n");
            write("maid_upgrades_systems.properties", "demolition.enabled=true\n");
            write("maid_upgrades_behavior_profiles.properties", "timid.attacks=false\n");
            // The value 7 is not kept; the assertion below expects 3.
            write("maid_upgrades_favor_requirements.properties", "required.3=7\n");
            // 90 is kept as GLFW_KEY_Z, GLFW's code for Z, while 500 is replaced and read back as
            // GLFW_KEY_P.
            write("maid_upgrades_home_keys.properties", "remote.key=90\nstop.key=500\n");
            write("maid_upgrades_projectiles.properties", "enemyMobs=true\nunknownSources=true\n");
            // maxLevel 99 is read back as 50; the per-level value 2 ends up as a base percent of
            // 10.0.
            write("maid_upgrades_task_leveling.properties", "maxLevel=99\nfarmOutputPercentPerLevel=2\n");
            // Without this, the lazily loaded configs would keep returning the values cached
            // before the writes.
            restart();

            assertEquals(100, MaidUpgradesConfig.statMax(UpgradeType.ATTACK));
            // The enum's max field follows the clamped config, not the raw 500 in the file.
            assertEquals(100, UpgradeType.ATTACK.max);
            assertEquals(25, MaidUpgradesConfig.statCost(UpgradeType.ARMOR));
            assertEquals(0, MaidUpgradesConfig.favorBonus(UpgradeType.HEALTH));
            assertFalse(MaidUpgradesConfig.starterAmulet());
            assertEquals(2, MaidUpgradesConfig.rescueIntensity());
            assertTrue(SystemFeatureConfig.demolitionEnabled());
            assertFalse(BehaviorProfileConfig.attacks(BehaviorMode.TIMID));
            assertEquals(3, FavorRequirementConfig.required(3));
            assertEquals(GLFW.GLFW_KEY_Z, GameplayKeyConfig.remoteKey());
            assertEquals(GLFW.GLFW_KEY_P, GameplayKeyConfig.stopKey());
            assertTrue(ProjectileProtectionConfig.enemyMobs());
            assertTrue(ProjectileProtectionConfig.ownerless());
            assertEquals(50, TaskSkillConfig.getMaxLevel());
            // The old per-level key is read five times over.
            assertEquals(10.0, TaskSkillConfig.getFarmOutputBasePercent());
        } finally {
            // Restores the files and reloads, so none of the edited values leak into later tests.
            restore(saved);
        }
    }

    // ---- shared by the config and config-screen tests ----

    public static Properties read(String file) {
        // An IOException, such as a missing file, is rethrown unchecked so tests need no throws
        // clause.
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Path.of("config", file))) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static void write(String file, String text) {
        try {
            // Replaces the whole file, so any key not in text is absent afterwards.
            Files.writeString(Path.of("config", file), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void delete(String file) {
        try {
            // Deleting a file that does not exist is not an error, so tests can clear markers
            // without checking first.
            Files.deleteIfExists(Path.of("config", file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The config files and markers as they are now (null: absent). */
    public static Map<Path, byte[]> snapshot() {
        // LinkedHashMap keeps FILES order, so restore rewrites the files in the same order.
        Map<Path, byte[]> saved = new LinkedHashMap<>();
        try {
            for (String file : FILES) {
                Path path = Path.of("config", file);
                // Null records absence, so restore later deletes a file the test created.
                saved.put(path, Files.exists(path) ? Files.readAllBytes(path) : null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saved;
    }

    /** Puts the files back and reads them again, as the next start would. */
    public static void restore(Map<Path, byte[]> saved) {
        try {
            for (Map.Entry<Path, byte[]> entry : saved.entrySet()) {
                // A null value means the file did not exist at snapshot time; deleting it removes
                // files the test or a load wrote.
                if (entry.getValue() == null) {
                    Files.deleteIfExists(entry.getKey());
                } else {
                    Files.write(entry.getKey(), entry.getValue());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Reloading after the writes makes the in-memory configs match the restored files.
        restart();
    }

    /**
     * The next start: the mod constructor's loads, and the lazily read configs unread again, as in a
     * new process.
     */
    public static void restart() {
        // These two are loaded eagerly, so they are called directly rather than reset.
        ConfigMigrationFix.load();
        ProjectileProtectionConfig.load();
        // Each listed class must have a static boolean field named loaded. Clearing it makes the
        // class's next accessor reread its file.
        for (Class<?> lazy : new Class<?>[] {SystemFeatureConfig.class, BehaviorProfileConfig.class,
                FavorRequirementConfig.class, GameplayKeyConfig.class, TaskSkillConfig.class}) {
            try {
                Field loaded = lazy.getDeclaredField("loaded");
                loaded.setAccessible(true);
                // The null target works only because the field is static.
                loaded.setBoolean(null, false);
            } catch (ReflectiveOperationException e) {
                // A renamed or missing loaded field fails the calling test here instead of
                // silently leaving stale values.
                throw new IllegalStateException(e);
            }
        }
    }
}
