package com.obrera.maidupgrades.mixin.combat;

import com.obrera.maidupgrades.performance.PerformanceReflectionCache;

import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.obrera.maidupgrades.combat.CombatEvasionAI", remap = false)
public abstract class CombatEvasionReflectionCacheMixin {
    /**
     * Namespace passed with every cache call; each reflection-cache mixin uses its own value.
     */
    private static final String NS = "evasion";

    // Answers a reflective method lookup from the shared cache when it is already known.
    @Inject(method = "findMethod", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidUpgrades$cachedMethodHead(Class<?> type, String name, boolean isStatic, Object[] args,
            CallbackInfoReturnable<Method> cir) {
        // Unlike the other reflection-cache mixins, isStatic is passed through rather than fixed
        // to false, so it takes part in every lookup.
        if (PerformanceReflectionCache.contains(NS, type, name, args, isStatic)) {
            cir.setReturnValue(PerformanceReflectionCache.get(NS, type, name, args, isStatic));
        }
    }

    @Inject(method = "findMethod", at = @At("RETURN"), remap = false)
    private static void maidUpgrades$cachedMethodReturn(Class<?> type, String name, boolean isStatic, Object[] args,
            CallbackInfoReturnable<Method> cir) {
        // Stores the original lookup's result under the same key, isStatic included, that the head
        // check reads.
        PerformanceReflectionCache.put(NS, type, name, args, isStatic, cir.getReturnValue());
    }
}
