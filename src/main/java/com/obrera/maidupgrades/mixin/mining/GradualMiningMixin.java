/*
 * Rewires the static tick of MiningTaskService so that blocks are broken over time rather than at
 * once. The reach literal is shortened, and both interval preparation and the break call are
 * routed to GradualBlockBreakService. One flag write is skipped while the service asks to keep the
 * target. Progress is paused just before tickTravel is called and cleared when finish starts. The
 * mixin has no fields, so any state carried between ticks lives in the service.
 */
package com.obrera.maidupgrades.mixin.mining;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.mining.GradualBlockBreakService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.obrera.maidupgrades.mining.MiningTaskService", remap = false)
public abstract class GradualMiningMixin {
    /** Shorter break reach for every mining path. */
    @ModifyConstant(method = "tick",
            constant = @Constant(doubleValue = 30.25), remap = false)
    private static double maidupgrades$miningReach(double original) {
        // Every occurrence of the literal 30.25 in tick is replaced, because the @Constant has no
        // ordinal; the original value is ignored.
        return 1.25;
    }

    /** Lets the gradual break service decide the interval before each target. */
    @Redirect(method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/obrera/maidupgrades/mining/MiningToolOptimizer;optimizeForTarget(Ljava/lang/Object;Ljava/lang/Object;IIII)I"),
            remap = false)
    private static int maidupgrades$prepareGradualMining(Object maid, Object target, int taskSerial,
                                                         int index, int size, int expectedBroken) {
        // MiningToolOptimizer.optimizeForTarget is never called. Its six arguments pass through
        // unchanged, and the service's result becomes the int that tick receives.
        return GradualBlockBreakService.prepareInterval(
                maid, target, taskSerial, index, size, expectedBroken);
    }

    /** Replaces the instant break with the gradual break service. */
    @Redirect(method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/obrera/maidupgrades/mining/FlexibleMiningQuery;breakAt(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;"),
            remap = false)
    private static String maidupgrades$breakGradually(Object maid, Object level, Object pos,
                                                       Object state, String mineFenceKey) {
        // breakAt is not invoked; the String returned by breakGradually is what tick receives as
        // the break result.
        return GradualBlockBreakService.breakGradually(maid, level, pos, state, mineFenceKey);
    }

    /** Skips the flag write while a dig is still in progress, keeping the current target. */
    @Redirect(method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/obrera/maidupgrades/common/MaidReflectionHelper;putBool(Ljava/lang/Object;Ljava/lang/String;Z)V", ordinal = 3),
            remap = false)
    private static void maidupgrades$keepTargetWhileCracking(Object maid, String fieldName,
                                                             boolean value) {
        // ordinal = 3 selects the fourth putBool call in tick, counting from zero, and leaves the
        // other calls untouched. When consumeKeepTargetFlag returns true, that write is dropped
        // entirely and the field keeps its old value.
        if (GradualBlockBreakService.consumeKeepTargetFlag()) {
            return;
        }
        // Otherwise the call is forwarded with the same maid, field name and value, matching the
        // original write.
        MaidReflectionHelper.putBool(maid, fieldName, value);
    }

    /** Pauses break progress while the maid is moving. */
    @Inject(method = "tick", at = @At(value = "INVOKE", target = "Lcom/obrera/maidupgrades/home/MiningRouteBridge;tickTravel(Ljava/lang/Object;IDDD)Lcom/obrera/maidupgrades/home/MaidRouteNavigation$TravelResult;"), remap = false)
    private static void maidupgrades$resetCracksWhileApproaching(EntityMaid maid, CallbackInfo ci) {
        // Runs just before each tickTravel call inside tick and does not cancel it. The handler
        // receives tick's EntityMaid argument.
        GradualBlockBreakService.pauseForMovement(maid);
    }

    /** Discards the maid's break progress. */
    @Inject(method = "finish", at = @At("HEAD"), remap = false)
    private static void maidupgrades$clearCracksOnFinish(EntityMaid maid, Object source, String reason,
                                                         CallbackInfo ci) {
        // Placed at HEAD, so progress is cleared before finish's own body runs, whatever source or
        // reason is passed.
        GradualBlockBreakService.clear(maid);
    }
}
