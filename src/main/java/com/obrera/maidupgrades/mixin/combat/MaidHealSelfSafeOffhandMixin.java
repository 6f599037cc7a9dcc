/*
 * Calls SafeHealHandSupport.prepare with the maid at the head of the heal-self task's m_6735_,
 * before any of the task's own code runs. Whatever prepare records therefore reflects the maid's
 * hands as they were before healing starts. The original method always continues, because nothing
 * here is cancelled.
 */
package com.obrera.maidupgrades.mixin.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.combat.SafeHealHandSupport;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link SafeHealHandSupport} record the maid's offhand before she starts healing herself.
 */
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidHealSelfTask",
        remap = false)
public abstract class MaidHealSelfSafeOffhandMixin {

    @Inject(method = "m_6735_(Lnet/minecraft/server/level/ServerLevel;Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;J)V", at = @At("HEAD"), remap = false)
    private void maidUpgrades$storeOffhandBeforeEating(ServerLevel level, EntityMaid maid, long time,
                                                       CallbackInfo ci) {
        SafeHealHandSupport.prepare(maid);
    }
}
