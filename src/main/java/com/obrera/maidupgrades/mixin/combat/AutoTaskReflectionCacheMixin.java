package com.obrera.maidupgrades.mixin.combat;

import com.obrera.maidupgrades.performance.PerformanceReflectionCache;

import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.obrera.maidupgrades.combat.AutoTaskSwitching", remap = false)
public abstract class AutoTaskReflectionCacheMixin {
    /**
     * Namespace passed with every cache call; each reflection-cache mixin uses its own value.
     */
    private static final String NS = "auto";

    // Answers a reflective method lookup from the shared cache when it is already known.
    @Inject(method = "findMethod", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidUpgrades$cachedMethodHead(Class<?> type, String name, Object[] args,
            CallbackInfoReturnable<Method> cir) {
        // Setting the return value ends the lookup early, so the reflective search runs only when
        // the key is not cached.
        if (PerformanceReflectionCache.contains(NS, type, name, args, false)) {
            cir.setReturnValue(PerformanceReflectionCache.get(NS, type, name, args, false));
        }
    }

    @Inject(method = "findMethod", at = @At("RETURN"), remap = false)
    private static void maidUpgrades$cachedMethodReturn(Class<?> type, String name, Object[] args,
            CallbackInfoReturnable<Method> cir) {
        // Stores whatever the original lookup returned under the same key the head check uses,
        // with requireStatic fixed to false.
        PerformanceReflectionCache.put(NS, type, name, args, false, cir.getReturnValue());
    }
}
