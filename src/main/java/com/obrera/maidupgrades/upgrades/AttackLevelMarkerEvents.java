/*
 * Forwards each living-entity tick for an EntityMaid to OptimizationHooks.levelMarkerTick. It
 * returns early for any other entity, and for a maid whose m_9236_() has f_46443_ set, so the hook
 * runs only when that flag is false.
 */
package com.obrera.maidupgrades.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.performance.OptimizationHooks;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AttackLevelMarkerEvents {
    private AttackLevelMarkerEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid) || maid.m_9236_().f_46443_) {
            return;
        }
        OptimizationHooks.levelMarkerTick(maid);
    }
}
