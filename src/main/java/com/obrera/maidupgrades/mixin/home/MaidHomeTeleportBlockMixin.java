/*
 * Both injections run at the head of EntityMaid methods. For an independent maid they return false
 * before the original body runs; otherwise they do nothing and the original logic decides.
 */
package com.obrera.maidupgrades.mixin.home;

import com.obrera.maidupgrades.mining.MiningIndependentMode;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers false for owner teleport and home restriction checks while the maid is independent.
 */
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidHomeTeleportBlockMixin {
    @Inject(method = "teleportToOwner", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidupgrades$blockOwnerTeleport(LivingEntity owner, CallbackInfoReturnable<Boolean> cir) {
        // this is passed as the maid because at run time the mixin's methods execute inside
        // EntityMaid, so this is the maid object itself.
        if (MiningIndependentMode.independent(this)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * m_21536_ takes no arguments and returns a boolean. Answering false for an independent maid
     * leaves the original home-restriction result in force only for maids that are not
     * independent.
     */
    @Inject(method = "m_21536_", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidupgrades$ignoreOriginalHomeRestriction(CallbackInfoReturnable<Boolean> cir) {
        if (MiningIndependentMode.independent(this)) {
            cir.setReturnValue(false);
        }
    }
}
