/*
 * Applies the BoomerangRecoveryDelay check that guards a maid's arrow pickup to
 * SpartanCombatIntegration.recoverProjectileIntoMaid as well, so both ways of pulling a projectile
 * back into a maid wait on the same rule.
 */
package com.obrera.maidupgrades.mixin.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.combat.BoomerangRecoveryDelay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.obrera.maidupgrades.integration.spartan.SpartanCombatIntegration",
        remap = false)
public abstract class SpartanBoomerangRecoveryDelayMixin {

    @Inject(method = "recoverProjectileIntoMaid", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidUpgrades$delayFreshBoomerangRecovery(EntityMaid maid, Object self,
                                                                 CallbackInfoReturnable<Boolean> cir) {
        // A delayed projectile makes recovery return false without running the original, so the
        // projectile stays where it is for now.
        if (BoomerangRecoveryDelay.shouldDelay(self)) {
            cir.setReturnValue(false);
        }
    }
}
