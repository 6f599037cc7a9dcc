/*
 * Ticks a demo world for a maid whose upgrade levels are already in her persistent data, and
 * checks the server-side upgrade tick. Regeneration heals `amount × level` on the 20th tick. The
 * first tick sets the auto-sync flag, moves a health bonus baked into the base into a modifier,
 * and adds a missing attack modifier. Visible level markers follow the saved level on a 20-tick
 * cycle. Stats are enabled and favor scaling is off for each test, then both are restored.
 */
package com.obrera.maidupgrades.upgrades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import launcher.DemoWorld;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server-side ticks of the stat upgrades, on a maid who joined with levels saved in her data. */
class UpgradeTickTest {
    private boolean stats;
    private boolean favor;

    @BeforeEach
    void config() {
        stats = SystemFeatureConfig.statsEnabled();
        favor = MaidUpgradesConfig.favorScalingEnabled();
        SystemFeatureConfig.setStatsEnabled(true);
        MaidUpgradesConfig.setFavorScalingEnabled(false);
    }

    @AfterEach
    void restore() {
        SystemFeatureConfig.setStatsEnabled(stats);
        MaidUpgradesConfig.setFavorScalingEnabled(favor);
    }

    @Test
    void regenerationHealsAmountTimesLevelEveryTwentyTicks() {
        DemoWorld world = new DemoWorld();
        EntityMaid maid = world.maid;
        // Level 5 at 10 health: 19 ticks leave her at 10, and the 20th heals 5 × REGEN.amount.
        maid.getPersistentData().m_128405_("MaidUpgrades_regen_level", 5);
        maid.m_21153_(10.0F);
        ticks(world, 19);
        assertEquals(10.0F, maid.m_21223_(), 1e-5);
        ticks(world, 1);
        assertEquals(10.0F + (float) (UpgradeType.REGEN.amount * 5), maid.m_21223_(), 1e-5);
    }

    @Test
    void firstTickResyncsModifiersAndMovesALegacyBakedBonusIntoAModifier() {
        DemoWorld world = new DemoWorld();
        EntityMaid maid = world.maid;
        CompoundTag data = maid.getPersistentData();
        // An old version baked health level 3 into the base (20 + 3 x amount) and kept the old base.
        data.m_128405_("MaidUpgrades_health_level", 3);
        data.m_128405_("MaidUpgrades_health_init", 1);
        data.m_128347_("MaidUpgrades_health_base", 20.0D);
        AttributeInstance health = maid.m_21051_(Attributes.f_22276_);
        // Base set to 20 + 3 × amount, the baked value, while the saved base stays 20.
        health.m_22100_(20.0D + UpgradeType.HEALTH.amount * 3);
        // Attack level 2 is saved, but its modifier is not on her.
        data.m_128405_("MaidUpgrades_attack_level", 2);
        assertNull(maid.m_21051_(Attributes.f_22281_).getModifier(UpgradeType.ATTACK.modifierId));

        ticks(world, 1);

        assertEquals(1, data.m_128451_("MaidUpgrades_auto_sync_v2"));
        // The base goes back to the saved 20 and the 3 levels move into the modifier, so max
        // health is unchanged: 20 + 3 × amount.
        assertEquals(20.0D, health.m_22115_(), 1e-9);
        assertEquals(UpgradeType.HEALTH.amount * 3, health.getModifier(UpgradeType.HEALTH.modifierId).m_22218_(), 1e-9);
        assertEquals(20.0D + UpgradeType.HEALTH.amount * 3, maid.m_21233_(), 1e-5);
        assertEquals(UpgradeType.ATTACK.amount * 2,
                maid.m_21051_(Attributes.f_22281_).getModifier(UpgradeType.ATTACK.modifierId).m_22218_(), 1e-9);
    }

    @Test
    void levelMarkersFollowTheSavedLevelEveryTwentyTicks() {
        DemoWorld world = new DemoWorld();
        EntityMaid maid = world.maid;
        maid.getPersistentData().m_128405_("MaidUpgrades_speed_level", 2);
        // The first tick shows level 2. After the data changes to 3, 19 more ticks still show 2,
        // and the 20th after that shows 3, so markers refresh every 20 ticks counted from that
        // first tick.
        ticks(world, 1);
        assertEquals(2, UpgradeLevelMarkers.getVisibleLevel(maid, UpgradeType.SPEED));
        maid.getPersistentData().m_128405_("MaidUpgrades_speed_level", 3);
        ticks(world, 19);
        assertEquals(2, UpgradeLevelMarkers.getVisibleLevel(maid, UpgradeType.SPEED));
        ticks(world, 1);
        assertEquals(3, UpgradeLevelMarkers.getVisibleLevel(maid, UpgradeType.SPEED));
    }

    private static void ticks(DemoWorld world, int count) {
        for (int tick = 0; tick < count; tick++) {
            world.tick();
        }
    }
}
