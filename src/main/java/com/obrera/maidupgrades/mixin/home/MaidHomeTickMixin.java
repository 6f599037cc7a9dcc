/*
 * Calls MaidHomeTravel.tick with the maid at the start of every run of m_8119_ on EntityMaid. The
 * injection is not cancellable, so the original method body always runs afterwards.
 */
package com.obrera.maidupgrades.mixin.home;

import com.obrera.maidupgrades.home.MaidHomeTravel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidHomeTickMixin {
    @Inject(method = "m_8119_", at = @At("HEAD"), remap = false)
    private void maidupgrades$homeTick(CallbackInfo ci) {
        MaidHomeTravel.tick(this);
    }
}
