/*
 * Cancels m_8024_ on EntityMaid at its head whenever MaidCommandPosture.shouldPauseWhileSitting
 * returns true for the maid. None of the original body runs on those calls; otherwise it runs as
 * normal.
 */
package com.obrera.maidupgrades.mixin.home;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.behavior.MaidCommandPosture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityMaid.class)
public abstract class MaidSittingTaskMixin {
    @Inject(method = "m_8024_", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidUpgrades$pauseTasksWhileSitting(CallbackInfo ci) {
        if (MaidCommandPosture.shouldPauseWhileSitting(this)) {
            ci.cancel();
        }
    }
}
