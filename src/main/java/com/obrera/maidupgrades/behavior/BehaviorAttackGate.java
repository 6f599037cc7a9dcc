/*
 * On every living-entity tick, strips target, combat task and pending assists from any maid whose
 * behavior mode forbids attacking.
 */
package com.obrera.maidupgrades.behavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-tick gate that strips combat state from maids whose behavior mode forbids attacking.
 */
@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BehaviorAttackGate {
    private BehaviorAttackGate() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        // allowAttack is true whenever the behavior system is disabled, so in that case no maid is
        // ever touched here.
        if (!MaidBehaviorData.isMaid(living) || MaidBehaviorData.allowAttack(living)) {
            return;
        }
        MaidBehaviorData.suppressCombat(living);
    }
}
