/*
 * Makes m_6114_ of the maid's follow-owner task and follow-owner-vehicle task answer false
 * whenever MiningIndependentMode.independent reports the maid as independent. For any other maid
 * the original method runs unchanged.
 */
package com.obrera.maidupgrades.mixin.home;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.mining.MiningIndependentMode;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = {
        "com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidFollowOwnerTask",
        "com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidFollowOwnerVehicleTask"
}, remap = false)
public abstract class MaidHomeFollowBlockMixin {
    @Inject(method = "m_6114_(Lnet/minecraft/server/level/ServerLevel;Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidupgrades$blockFollow(ServerLevel level, EntityMaid maid, CallbackInfoReturnable<Boolean> cir) {
        // Only the true case is intercepted. Setting a return value in a cancellable HEAD
        // injection skips the original body, while a maid that is not independent falls through to
        // it.
        if (MiningIndependentMode.independent(maid)) {
            cir.setReturnValue(false);
        }
    }
}
