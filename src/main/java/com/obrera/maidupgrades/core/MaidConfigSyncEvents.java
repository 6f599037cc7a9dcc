/*
 * Keeps each maid's upgrade levels and modifiers in step with the current stats configuration on
 * the server. On a maid tick that OptimizationHooks allows, it compares the stats revision and
 * favor level stored in the maid's persistent data with the current ones. Only when either differs
 * does it re-clamp levels, resync modifiers through MaidUpgradeService and store the new pair.
 */
package com.obrera.maidupgrades.core;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.performance.OptimizationHooks;
import com.obrera.maidupgrades.upgrades.MaidUpgradeService;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = MaidUpgrades.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MaidConfigSyncEvents {
    private static final String REVISION_KEY = "MaidUpgrades_stats_config_revision";
    private static final String FAVOR_KEY = "MaidUpgrades_stats_favor_level";

    private MaidConfigSyncEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Returns early unless the entity is an EntityMaid whose m_9236_() is non-null and whose
        // f_46443_ flag is false.
        if (!(event.getEntity() instanceof EntityMaid maid) || maid.m_9236_() == null || maid.m_9236_().f_46443_) {
            return;
        }

        if (!OptimizationHooks.shouldRunConfigSync(maid)) {
            return;
        }

        CompoundTag tag = maid.getPersistentData();
        int revision = MaidUpgradesConfig.statsRevision();
        int favorLevel = maid.getFavorabilityManager() == null ? 0 : maid.getFavorabilityManager().getLevel();
        // The unchanged case returns before any per-type work, so most ticks cost two comparisons.
        if (tag.m_128451_(REVISION_KEY) == revision && tag.m_128451_(FAVOR_KEY) == favorLevel) {
            return;
        }

        // Caps are applied before modifiers are synced, so the sync sees the adjusted levels. The
        // revision and favor level are stored last, after both steps have run.
        applyConfiguredCaps(maid, tag);
        MaidUpgradeService.syncAllModifiers(maid, tag);
        tag.m_128405_(REVISION_KEY, revision);
        tag.m_128405_(FAVOR_KEY, favorLevel);
    }

    // Clamps levels to the current cap and restores previously clipped levels once the cap rises again.
    private static void applyConfiguredCaps(EntityMaid maid, CompoundTag tag) {
        for (UpgradeType type : UpgradeType.values()) {
            String levelKey = "MaidUpgrades_" + type.id + "_level";
            String overflowKey = "MaidUpgrades_" + type.id + "_configured_overflow";
            // Example: current 30 with no overflow stored records overflow 30. With a cap of 20,
            // the level becomes 20 while overflow stays 30. Once the cap rises to 50, the level is
            // restored to min(30, 50) = 30.
            int current = Math.max(0, tag.m_128451_(levelKey));
            int overflow = Math.max(0, tag.m_128451_(overflowKey));
            if (current > overflow) {
                overflow = current;
                tag.m_128405_(overflowKey, overflow);
            }

            int newCap = MaidUpgradesConfig.effectiveStatMax(maid, type);
            int adjusted = current;
            if (current > newCap) {
                adjusted = newCap;
            } else if (overflow > current && newCap > current) {
                adjusted = Math.min(overflow, newCap);
            }

            if (adjusted != current) {
                tag.m_128405_(levelKey, adjusted);
            }
        }
    }

}
