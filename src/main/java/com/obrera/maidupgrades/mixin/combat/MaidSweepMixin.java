/*
 * Intercepts the maid's doSweepHurt at its head and passes the maid and the target to
 * SpartanCombatIntegration.handleMaidSweep.
 */
package com.obrera.maidupgrades.mixin.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.integration.spartan.SpartanCombatIntegration;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the Spartan integration perform the maid's sweep; when it does, the original sweep is skipped.
 */
@Mixin(EntityMaid.class)
public abstract class MaidSweepMixin {

    @Inject(method = "doSweepHurt", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidUpgrades$enableWeaponSweep(Entity target, CallbackInfo ci) {
        // A true result means the integration has already done the sweep, so cancelling avoids a
        // second sweep from the original body; false keeps the original behaviour.
        if (SpartanCombatIntegration.handleMaidSweep((EntityMaid) (Object) this, target)) {
            ci.cancel();
        }
    }
}
