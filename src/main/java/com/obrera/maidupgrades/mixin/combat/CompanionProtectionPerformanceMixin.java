/*
 * Runs a type check ahead of every call to the companion-protection tick handler, which receives a
 * living tick event for each living entity, so the handler body is reached only when the check
 * passes.
 */
package com.obrera.maidupgrades.mixin.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraftforge.event.entity.living.LivingEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the living tick handler for every entity that is neither a maid nor a wolf.
 */
@Mixin(targets = "com.obrera.maidupgrades.combat.CompanionProtectionEvents", remap = false)
public abstract class CompanionProtectionPerformanceMixin {

    @Inject(method = "onLivingTick", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidUpgrades$filterLivingTick(LivingEvent.LivingTickEvent event, CallbackInfo ci) {
        LivingEntity living = event.getEntity();
        // A null entity fails both instanceof checks, so it is skipped as well.
        if (!(living instanceof EntityMaid) && !(living instanceof Wolf)) {
            ci.cancel();
        }
    }
}
