/*
 * On every living tick of a maid entity, runs the mining controller's tick while the demolition
 * gate reports mining as active, and otherwise asks it to clear idle state; ticks of other
 * entities are ignored.
 */
package com.obrera.maidupgrades.mining;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.DemolitionFeatureGate;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ticks the V2 mining controller for maids with active mining and clears it otherwise. */
@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MiningTaskEvents {
    private MiningTaskEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }
        if (DemolitionFeatureGate.isMiningActive(maid)) {
            MiningV2Controller.tick(maid);
        } else {
            MiningV2Controller.clearIfIdle(maid);
        }
    }
}
