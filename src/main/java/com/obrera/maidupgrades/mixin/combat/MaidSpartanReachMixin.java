/*
 * Hooks m_217066_ on every Mob, but only maids with combat assist enabled are affected. For them,
 * a true answer from SpartanCombatIntegration.isWithinSpartanReach replaces the result with true;
 * any other mob or answer leaves the original check running.
 */
package com.obrera.maidupgrades.mixin.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.behavior.MaidBehaviorData;
import com.obrera.maidupgrades.integration.spartan.SpartanCombatIntegration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Treats a target as within melee range for a combat-assisted maid whose Spartan weapon reaches it.
 */
@Mixin(Mob.class)
public abstract class MaidSpartanReachMixin {

    @Inject(method = "m_217066_", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidUpgrades$spartanReach(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        // The instanceof test comes first, so every non-maid mob is filtered out before the two
        // helper calls are made.
        if ((Object) this instanceof EntityMaid
                && MaidBehaviorData.allowCombatAssist(this)
                && SpartanCombatIntegration.isWithinSpartanReach(this, target)) {
            cir.setReturnValue(true);
        }
    }
}
