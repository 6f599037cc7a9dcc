/*
 * Brackets each performRangedAttack call on the bow task. The head injection stores the shooting
 * maid in an instance field, the two call-site hooks inside the method read it to choose charge
 * and velocity, and the return injection clears it. The hooks depend on that order, because they
 * can only see the maid of the shot in progress.
 */
package com.obrera.maidupgrades.mixin.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.behavior.MaidBehaviorData;
import com.obrera.maidupgrades.combat.MaidBowBallisticsHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the shooting maid for the duration of one shot so that a combat-assisted maid
 * fires with full charge and her own arrow velocity.
 */
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.task.TaskBowAttack", remap = false)
public abstract class MaidBowBallisticsMixin {

    /**
     * Set only for the length of one performRangedAttack call and null outside it; as an instance
     * field of the task, it is shared by every call made on the same task object.
     */
    @Unique
    private EntityMaid maidUpgrades$currentBowShooter;

    @Inject(method = "performRangedAttack", at = @At("HEAD"), remap = false)
    private void maidUpgrades$captureShooter(EntityMaid maid,
                                             LivingEntity target,
                                             float distanceFactor,
                                             CallbackInfo ci) {
        this.maidUpgrades$currentBowShooter = maid;
    }

    /**
     * Example: a combat-assisted maid whose original charge is 0.4F gets getArrow(maid, 1.0F),
     * while a maid without combat assist keeps 0.4F.
     */
    @ModifyArg(method = "performRangedAttack",
            at = @At(value = "INVOKE",
                    target = "Lcom/github/tartaricacid/touhoulittlemaid/entity/task/TaskBowAttack;"
                            + "getArrow(Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;F)"
                            + "Lnet/minecraft/world/entity/projectile/AbstractArrow;",
                    remap = false),
            index = 1, remap = false)
    private float maidUpgrades$forceFullBowCharge(float chargeTime) {
        // The second argument to getArrow becomes a full 1.0F charge for combat-assisted maids;
        // every other maid keeps the original charge value.
        return MaidBehaviorData.allowCombatAssist(this.maidUpgrades$currentBowShooter) ? 1.0F : chargeTime;
    }

    /**
     * Replaces the arrow's m_6686_ call so that only the velocity argument can change; direction
     * and inaccuracy pass through unchanged.
     */
    @Redirect(method = "performRangedAttack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/projectile/AbstractArrow;"
                            + "m_6686_(DDDFF)V",
                    remap = false),
            remap = false)
    private void maidUpgrades$playerArrowVelocity(
            AbstractArrow arrow,
            double directionX, double directionY, double directionZ,
            float originalVelocity, float inaccuracy) {
        EntityMaid shooter = this.maidUpgrades$currentBowShooter;
        // The null check keeps any call outside the captured window on the original velocity; for
        // a combat-assisted shooter, MaidBowBallisticsHelper supplies the value from the maid
        // herself.
        float velocity = shooter != null && MaidBehaviorData.allowCombatAssist(shooter)
                ? MaidBowBallisticsHelper.velocityFor(shooter) : originalVelocity;
        arrow.m_6686_(directionX, directionY, directionZ, velocity, inaccuracy);
    }

    @Inject(method = "performRangedAttack", at = @At("RETURN"), remap = false)
    private void maidUpgrades$clearShooter(EntityMaid maid,
                                           LivingEntity target,
                                           float distanceFactor,
                                           CallbackInfo ci) {
        // Clearing here stops a later read of the field from acting on this maid after her shot
        // has ended.
        this.maidUpgrades$currentBowShooter = null;
    }
}
