/*
 * Checks that runtime changes to the attack cap and to the favor requirement reach a maid already
 * living in a DemoWorld. The stored level is clamped within some ticks of the change, and the
 * attack modifier follows as level times UpgradeType.ATTACK.amount. Each body changes config
 * values through the same setters the screens use, then ticks the world and reads the maid's
 * persistent data. The files are restored in finally.
 */
package com.obrera.maidupgrades.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import java.nio.file.Path;
import java.util.Map;

import launcher.DemoWorld;
import org.junit.jupiter.api.Test;

class ConfigResyncTest {
    @Test
    void aLoweredCapClampsHerAndARaisedOneGivesHerLevelBack() {
        Play.lowerAndRaiseTheCap();
    }

    @Test
    void aRaisedFavorRequirementClampsHer() {
        Play.raiseTheRequirement();
    }

    /** Loaded only after the boot, so the classes it names are woven. */
    static final class Play {
        /**
         * Persistent-data key holding the maid's attack upgrade level.
         */
        private static final String LEVEL = "MaidUpgrades_attack_level";

        static void lowerAndRaiseTheCap() {
            Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
            try {
                // Favor scaling is turned off so the cap is the stat max alone.
                MaidUpgradesConfig.setFavorScalingEnabled(false);
                setMax(40);
                DemoWorld world = new DemoWorld();
                world.maid.getPersistentData().m_128405_(LEVEL, 30);
                world.tick();
                // With 30 levels and cap 40, the modifier is 30 times the per-level amount.
                assertEquals(30 * UpgradeType.ATTACK.amount, bonus(world.maid), 1e-9);

                setMax(20); // as the Stats screen's "−" would
                // The clamp is not immediate; twenty ticks give the resync time to run.
                ticks(world, 20);
                assertEquals(20, world.maid.getPersistentData().m_128451_(LEVEL));
                assertEquals(20 * UpgradeType.ATTACK.amount, bonus(world.maid), 1e-9);

                setMax(40);
                ticks(world, 20);
                // Reading 30 again after the cap returns to 40 shows that lowering the cap did not
                // lose the earlier level.
                assertEquals(30, world.maid.getPersistentData().m_128451_(LEVEL));
                assertEquals(30 * UpgradeType.ATTACK.amount, bonus(world.maid), 1e-9);
            } finally {
                ConfigFilesTest.restore(saved);
            }
        }

        static void raiseTheRequirement() {
            Map<Path, byte[]> saved = ConfigFilesTest.snapshot();
            try {
                // With favor scaling on, the cap is the stat max plus the favor bonus once the
                // maid's favor level meets the requirement.
                MaidUpgradesConfig.setFavorScalingEnabled(true);
                setMax(20);
                // changeFavorBonus takes a delta, so passing 5 minus the current bonus sets it to
                // exactly 5.
                MaidUpgradesConfig.changeFavorBonus(UpgradeType.ATTACK, 5 - MaidUpgradesConfig.favorBonus(UpgradeType.ATTACK));
                // Requirement 1 lets favor level 1 unlock the bonus, so level 25 is allowed.
                FavorRequirementConfig.setRequired(UpgradeType.ATTACK.ordinal(), 1);
                DemoWorld world = new DemoWorld();
                world.maid.setFavorability(64); // favor level 1: cap 20 + 5
                world.maid.getPersistentData().m_128405_(LEVEL, 25);
                world.tick();
                assertEquals(25, world.maid.getPersistentData().m_128451_(LEVEL));

                FavorRequirementConfig.cycleRequired(UpgradeType.ATTACK.ordinal()); // as the Favor screen does: 1 -> 2
                ticks(world, 20);
                // Once the requirement is 2, favor level 1 no longer grants the bonus, so 25 is
                // clamped to the plain cap of 20.
                assertEquals(20, world.maid.getPersistentData().m_128451_(LEVEL));
            } finally {
                ConfigFilesTest.restore(saved);
            }
        }

        private static void setMax(int max) {
            // changeStatMax also takes a delta; passing max minus the current value moves the cap
            // to max.
            MaidUpgradesConfig.changeStatMax(UpgradeType.ATTACK, max - MaidUpgradesConfig.statMax(UpgradeType.ATTACK));
        }

        private static void ticks(DemoWorld world, int count) {
            for (int i = 0; i < count; i++) {
                world.tick();
            }
        }

        private static double bonus(EntityMaid maid) {
            // Reads the amount of the attack upgrade's modifier, looked up by its id on the maid's
            // attack attribute.
            return maid.m_21051_(UpgradeType.ATTACK.attribute).getModifier(UpgradeType.ATTACK.modifierId).m_22218_();
        }
    }
}
