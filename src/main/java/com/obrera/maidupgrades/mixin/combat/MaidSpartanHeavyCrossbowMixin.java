/*
 * Runs at the head of every crossbowAttack call on the maid crossbow task and gives
 * SpartanHeavyCrossbowCycleAI first say over the attack, with the same maid and target.
 */
package com.obrera.maidupgrades.mixin.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.combat.SpartanHeavyCrossbowCycleAI;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the crossbow attack to {@link SpartanHeavyCrossbowCycleAI}; when it handles the shot,
 * the original attack is skipped.
 */
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidCrossbowAttack",
        remap = false)
public abstract class MaidSpartanHeavyCrossbowMixin {

    @Inject(method = "crossbowAttack", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidUpgrades$heavyCrossbow(EntityMaid maid, LivingEntity target, CallbackInfo ci) {
        // A true result means the handler has taken the shot, and cancelling keeps the original
        // crossbowAttack from firing a second time in the same call; false lets the stock attack
        // run as usual.
        if (SpartanHeavyCrossbowCycleAI.handle(maid, target)) {
            ci.cancel();
        }
    }
}
