/*
 * Checks two config effects on upgrades. Favor scaling raises a stat's cap, and the stats switch
 * strips the maid's upgrade modifiers and refuses upgrade requests. Play snapshots the config
 * files before changing settings and puts them back in finally. Upgrade levels live in her
 * persistent data under the ATTACK and REGEN keys. ModNetwork.send with her entity id stands for
 * the player's upgrade request.
 */
package com.obrera.maidupgrades.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.upgrades.UpgradeType;
import com.obrera.maidupgrades.upgrades.network.ModNetwork;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import launcher.DemoWorld;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import org.junit.jupiter.api.Test;

class ConfigCapsTest {
    @Test
    void favorRaisesTheCapByItsBonusPerLevelAboveTheRequirement() {
        Play.favorCap();
    }

    @Test
    void statsSwitchedOffStripHerModifiersAndRefuseUpgrades() {
        Play.statsOff();
    }

    /** Loaded only after the boot, so the classes it names are woven. */
    static final class Play {
        private static final String ATTACK = "MaidUpgrades_attack_level";
        private static final String REGEN = "MaidUpgrades_regen_level";

        static void favorCap() {
            Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
            try {
                MaidUpgradesConfig.setFavorScalingEnabled(true);
                // changeStatMax and changeFavorBonus take a difference, so subtracting the current
                // value sets the cap to exactly 40 and the bonus to exactly 10, whatever they were
                // before.
                MaidUpgradesConfig.changeStatMax(UpgradeType.ATTACK, 40 - MaidUpgradesConfig.statMax(UpgradeType.ATTACK));
                MaidUpgradesConfig.changeFavorBonus(UpgradeType.ATTACK, 10 - MaidUpgradesConfig.favorBonus(UpgradeType.ATTACK));
                FavorRequirementConfig.setRequired(UpgradeType.ATTACK.ordinal(), 2);
                DemoWorld world = new DemoWorld();
                world.maid.setFavorability(384); // favor level 3
                // Levels 2 and 3 both meet the requirement of 2, so the bonus counts (3 - 2 + 1) =
                // 2 times: 40 + 2 * 10 = 60.
                assertEquals(40 + (3 - 2 + 1) * 10, MaidUpgradesConfig.effectiveStatMax(world.maid, UpgradeType.ATTACK));

                // The player buys past the base cap, up to the favor cap.
                world.maid.getPersistentData().m_128405_(ATTACK, 59);
                world.maid.setExperience(1000);
                ModNetwork.send(world.maid.m_19879_(), UpgradeType.ATTACK);
                // From 59, the first request reaches the cap of 60 and the second is refused,
                // which the 60 below shows.
                ModNetwork.send(world.maid.m_19879_(), UpgradeType.ATTACK);
                assertEquals(60, world.maid.getPersistentData().m_128451_(ATTACK));

                world.maid.setFavorability(64); // level 1, below the requirement
                // At favor level 1 the requirement of 2 is not met, so the cap falls back to the
                // base 40.
                assertEquals(40, MaidUpgradesConfig.effectiveStatMax(world.maid, UpgradeType.ATTACK));
                world.maid.setFavorability(384);
                MaidUpgradesConfig.setFavorScalingEnabled(false);
                // With scaling off, favor level 3 no longer counts and the cap is the base 40.
                assertEquals(40, MaidUpgradesConfig.effectiveStatMax(world.maid, UpgradeType.ATTACK));
            } finally {
                ConfigFilesTest.restore(saved);
            }
        }

        static void statsOff() {
            Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
            try {
                SystemFeatureConfig.setStatsEnabled(true);
                MaidUpgradesConfig.setFavorScalingEnabled(false);
                DemoWorld world = new DemoWorld();
                world.maid.getPersistentData().m_128405_(ATTACK, 3);
                world.maid.getPersistentData().m_128405_(REGEN, 2);
                world.tick();
                assertNotNull(modifier(world.maid, UpgradeType.ATTACK, UpgradeType.ATTACK.modifierId));
                // Marker of the first regen level's modifier, built from the name's bytes; it is
                // looked up alongside the attack modifier's own id.
                UUID firstRegenMarker = UUID.nameUUIDFromBytes("maid_upgrades:regen_level:1".getBytes());
                assertNotNull(modifier(world.maid, UpgradeType.REGEN, firstRegenMarker));

                SystemFeatureConfig.setStatsEnabled(false); // as the Stats screen's switch does
                world.tick();
                assertNull(modifier(world.maid, UpgradeType.ATTACK, UpgradeType.ATTACK.modifierId));
                assertNull(modifier(world.maid, UpgradeType.REGEN, firstRegenMarker));

                // With stats off, an upgrade request must change neither the level of 3 nor the
                // 1000 experience.
                world.maid.setExperience(1000);
                ModNetwork.send(world.maid.m_19879_(), UpgradeType.ATTACK);
                assertEquals(3, world.maid.getPersistentData().m_128451_(ATTACK));
                assertEquals(1000, world.maid.getExperience());

                // Switching stats back on and ticking once must restore the modifier from the
                // stored level.
                SystemFeatureConfig.setStatsEnabled(true);
                world.tick();
                assertNotNull(modifier(world.maid, UpgradeType.ATTACK, UpgradeType.ATTACK.modifierId));
            } finally {
                ConfigFilesTest.restore(saved);
            }
        }

        private static Object modifier(EntityMaid maid, UpgradeType type, UUID id) {
            AttributeInstance instance = maid.m_21051_(type.attribute);
            // getModifier gives null when she has no modifier with that id, which the assertNull
            // checks rely on.
            return instance.getModifier(id);
        }
    }
}
