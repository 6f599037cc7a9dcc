/*
 * Sends upgrade requests through `ModNetwork.send` and checks the server's rules. Too little
 * experience, the level already at its maximum, and a maid owned by someone else each leave her
 * level and experience unchanged. A second test turns favor scaling on and lets regen pass level
 * 100. It then checks that each regen level keeps one named marker modifier on max health,
 * including after another stat is upgraded. Every changed config value is put back in `finally`.
 */
package com.obrera.maidupgrades.upgrades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.FavorRequirementConfig;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.upgrades.network.ModNetwork;

import java.util.UUID;

import launcher.DemoWorld;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Upgrade requests as the client sends them (UpgradePacket), against the server's rules. */
class UpgradeRulesTest {
    @Test
    void refusedRequestsChangeNothing() {
        boolean stats = SystemFeatureConfig.statsEnabled();
        boolean favor = MaidUpgradesConfig.favorScalingEnabled();
        try {
            SystemFeatureConfig.setStatsEnabled(true);
            MaidUpgradesConfig.setFavorScalingEnabled(false);
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            CompoundTag data = maid.getPersistentData();
            UpgradeType armor = UpgradeType.ARMOR;
            String key = "MaidUpgrades_armor_level";

            // One experience short of the first level's cost, so the request is refused.
            maid.setExperience(armor.cost(0) - 1);
            ModNetwork.send(maid.m_19879_(), armor);
            assertEquals(0, data.m_128451_(key));
            assertEquals(armor.cost(0) - 1, maid.getExperience());

            // Already at her maximum level with twice the next cost in experience: the cap refuses
            // the request even though she can afford it.
            int max = MaidUpgradesConfig.effectiveStatMax(maid, armor);
            data.m_128405_(key, max);
            maid.setExperience(armor.cost(max) * 2);
            ModNetwork.send(maid.m_19879_(), armor);
            assertEquals(max, data.m_128451_(key));
            assertEquals(armor.cost(max) * 2, maid.getExperience());

            data.m_128405_(key, 0);
            // With the owner replaced by a random UUID, the same request is refused even though
            // her level and experience allow it.
            maid.m_21816_(UUID.randomUUID());
            ModNetwork.send(maid.m_19879_(), armor);
            assertEquals(0, data.m_128451_(key));
            assertEquals(armor.cost(max) * 2, maid.getExperience());
        } finally {
            SystemFeatureConfig.setStatsEnabled(stats);
            MaidUpgradesConfig.setFavorScalingEnabled(favor);
        }
    }

    /**
     * Counts ADDITION modifiers on max health whose name begins with the regen marker prefix.
     */
    private static long regenMarkers(EntityMaid maid) {
        return maid.m_21051_(Attributes.f_22276_).m_22104_(AttributeModifier.Operation.ADDITION).stream()
                .filter(m -> m.getName().startsWith("Maid Upgrades: regen marker")).count();
    }

    @Test
    void favorScalingLetsRegenGoPastLevelHundred() {
        boolean stats = SystemFeatureConfig.statsEnabled();
        boolean favor = MaidUpgradesConfig.favorScalingEnabled();
        UpgradeType regen = UpgradeType.REGEN;
        // Original values, captured so `finally` can put them back.
        int max = MaidUpgradesConfig.statMax(regen);
        int required = FavorRequirementConfig.required(regen.ordinal());
        int bonus = MaidUpgradesConfig.favorBonus(regen);
        try {
            SystemFeatureConfig.setStatsEnabled(true);
            MaidUpgradesConfig.setFavorScalingEnabled(true);
            // `changeStatMax` and `changeFavorBonus` take a delta: adding (100 − max) sets the cap
            // to 100, and (5 − bonus) sets the bonus to 5.
            MaidUpgradesConfig.changeStatMax(regen, 100 - max);
            FavorRequirementConfig.setRequired(regen.ordinal(), 1);
            MaidUpgradesConfig.changeFavorBonus(regen, 5 - bonus);
            DemoWorld world = new DemoWorld();
            EntityMaid maid = world.maid;
            maid.setFavorability(400);
            // With these settings and favorability 400, favor raises the cap of 100 to 115.
            assertEquals(115, MaidUpgradesConfig.effectiveStatMax(maid, regen));
            maid.getPersistentData().m_128405_("MaidUpgrades_regen_level", 100);
            // Exactly the cost of level 101, so the purchase leaves 0.
            maid.setExperience(regen.cost(100));

            ModNetwork.send(maid.m_19879_(), regen);

            assertEquals(101, maid.getPersistentData().m_128451_("MaidUpgrades_regen_level"));
            assertEquals(0, maid.getExperience());
            // One regen marker per level, the 101st included, and still after another stat's upgrade.
            assertEquals(101, regenMarkers(maid));
            maid.setExperience(UpgradeType.ARMOR.cost(0));
            ModNetwork.send(maid.m_19879_(), UpgradeType.ARMOR);
            assertEquals(1, maid.getPersistentData().m_128451_("MaidUpgrades_armor_level"));
            assertEquals(101, regenMarkers(maid));
        } finally {
            SystemFeatureConfig.setStatsEnabled(stats);
            MaidUpgradesConfig.setFavorScalingEnabled(favor);
            // The deltas are recomputed from the current values, returning the cap and bonus to
            // the numbers captured at the start.
            MaidUpgradesConfig.changeStatMax(regen, max - MaidUpgradesConfig.statMax(regen));
            FavorRequirementConfig.setRequired(regen.ordinal(), required);
            MaidUpgradesConfig.changeFavorBonus(regen, bonus - MaidUpgradesConfig.favorBonus(regen));
        }
    }
}
