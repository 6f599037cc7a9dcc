/*
 * Checks a persistent active flag on the maid and, while it is set, erases two brain memories (the
 * vanilla walk target and a Touhou Little Maid target position) and makes her stop riding. enter
 * also stops navigation, so it suits the start of an order; maintain repeats only the memory
 * clearing and the dismount. Both memory-type objects are resolved by reflection at most once per
 * JVM and kept in static volatile fields. Each reflective step either tries a second method name
 * or swallows the failure, so a missing member just skips that step.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.reflect.Field;

/**
 * Keeps a maid independent from owner follow while a Rompebloques order is active.
 * It clears the walk-target and Touhou target-position memories, stops navigation on entry
 * and dismounts the maid if she is riding something.
 */
public final class MiningIndependentController {
    /**
     * Must match the key the order writes; MiningIndependentMode and MiningNoProgressTimeout read
     * the identical string.
     */
    private static final String K_ACTIVE = "MaidUpgradesBreakBlocks_Active";

    private static volatile Object WALK_TARGET_MEMORY;
    private static volatile Object TARGET_POS_MEMORY;
    /**
     * Set to true before the lookup runs, so a failed lookup leaves the cached value null and is
     * not retried.
     */
    private static volatile boolean WALK_LOOKED_UP;
    private static volatile boolean TARGET_LOOKED_UP;

    private MiningIndependentController() {}

    public static void enter(Object maid) {
        if (maid == null) return;
        if (!miningActive(maid)) return;
        try {
            clearOwnerFollowMemories(maid);
            MaidReflectionHelper.stopNavigation(maid);
            dismountIfNeeded(maid);
        } catch (Throwable ignored) {}
    }

    public static void maintain(Object maid) {
        if (maid == null || !miningActive(maid)) return;
        try {
            clearOwnerFollowMemories(maid);
            dismountIfNeeded(maid);
        } catch (Throwable ignored) {}
    }

    private static boolean miningActive(Object maid) {
        try {
            Object data = MaidReflectionHelper.persistent(maid);
            return data != null && MaidReflectionHelper.getBool(data, K_ACTIVE);
        } catch (Throwable t) { return false; }
    }

    private static void clearOwnerFollowMemories(Object maid) {
        Object brain = MaidReflectionHelper.invokeFirst(maid, new String[]{"getBrain", "m_6274_"});
        if (brain == null) return;
        Object walk = walkTargetMemory();
        // Each erase is skipped when its memory type could not be resolved, so one missing type
        // does not block clearing the other.
        if (walk != null) MaidReflectionHelper.invokeFirst(brain, new String[]{"eraseMemory", "m_21936_"}, walk);
        Object target = targetPosMemory();
        if (target != null) MaidReflectionHelper.invokeFirst(brain, new String[]{"eraseMemory", "m_21936_"}, target);
    }

    private static void dismountIfNeeded(Object maid) {
        Object riding = MaidReflectionHelper.invokeFirst(maid, new String[]{"isPassenger", "m_20159_"});
        if (Boolean.TRUE.equals(riding)) MaidReflectionHelper.invokeFirst(maid, new String[]{"stopRiding", "m_8127_"});
    }

    private static Object walkTargetMemory() {
        // Fast path without locking; the second check inside the synchronized block stops two
        // threads from both running the lookup.
        if (WALK_LOOKED_UP) return WALK_TARGET_MEMORY;
        synchronized (MiningIndependentController.class) {
            if (WALK_LOOKED_UP) return WALK_TARGET_MEMORY;
            WALK_LOOKED_UP = true;
            try {
                WALK_TARGET_MEMORY = staticField(Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType"), "WALK_TARGET", "f_26370_");
            } catch (Throwable t) { WALK_TARGET_MEMORY = null; }
            return WALK_TARGET_MEMORY;
        }
    }

    private static Object targetPosMemory() {
        if (TARGET_LOOKED_UP) return TARGET_POS_MEMORY;
        synchronized (MiningIndependentController.class) {
            if (TARGET_LOOKED_UP) return TARGET_POS_MEMORY;
            TARGET_LOOKED_UP = true;
            try {
                // The Touhou field holds a holder rather than the memory type itself, so get() is
                // called on it to obtain the value passed to eraseMemory.
                Object holder = staticField(Class.forName("com.github.tartaricacid.touhoulittlemaid.init.InitEntities"), "TARGET_POS");
                if (holder != null) TARGET_POS_MEMORY = MaidReflectionHelper.invokeFirst(holder, new String[]{"get"});
            } catch (Throwable t) { TARGET_POS_MEMORY = null; }
            return TARGET_POS_MEMORY;
        }
    }

    /**
     * Tries each name in order and returns the first declared static field that can be read; null
     * when no name exists or every read fails.
     */
    private static Object staticField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(null);
            } catch (Throwable ignored) {}
        }
        return null;
    }
}
