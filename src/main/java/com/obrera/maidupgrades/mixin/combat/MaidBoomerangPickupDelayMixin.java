/*
 * Puts BoomerangRecoveryDelay in front of the maid's pickupArrow, so a projectile it flags cannot
 * be picked up yet.
 */
package com.obrera.maidupgrades.mixin.combat;

import com.obrera.maidupgrades.combat.BoomerangRecoveryDelay;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidBoomerangPickupDelayMixin {

    @Inject(method = "pickupArrow", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidUpgrades$delayFreshBoomerangPickup(AbstractArrow arrow,
                                                        boolean shouldDamage,
                                                        CallbackInfoReturnable<Boolean> cir) {
        // When the delay applies, pickup reports false and the original body is skipped, so the
        // projectile stays in the world for now; the Spartan recovery mixin uses the same check.
        if (BoomerangRecoveryDelay.shouldDelay(arrow)) {
            cir.setReturnValue(false);
        }
    }
}
