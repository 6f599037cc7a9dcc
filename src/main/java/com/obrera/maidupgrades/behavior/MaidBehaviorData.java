package com.obrera.maidupgrades.behavior;

import com.obrera.maidupgrades.combat.OffensiveAssist;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.config.BehaviorProfileConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.performance.MaidTypeCache;

import java.util.Locale;

/**
 * Reads and writes the per-maid {@link BehaviorMode} stored in the maid's
 * PersistentData tag.
 */
public final class MaidBehaviorData {
    /** NBT key inside the maid's PersistentData. Do not rename -- it is persisted on disk. */
    private static final String KEY = "MaidUpgradesBehaviorMode";

    private MaidBehaviorData() {
    }

    /** Returns the maid's mode, defaulting to {@link BehaviorMode#AGGRESSIVE}. */
    public static BehaviorMode get(Object maid) {
        // With the feature off every maid reads as AGGRESSIVE, whatever is stored.
        if (!SystemFeatureConfig.behaviorEnabled()) return BehaviorMode.AGGRESSIVE;
        if (maid == null) return BehaviorMode.AGGRESSIVE;
        try {
            Object tag = MaidReflectionHelper.persistent(maid);
            // Missing or unrecognised stored values fall back to AGGRESSIVE in byId.
            return BehaviorMode.byId(MaidReflectionHelper.getString(tag, KEY));
        } catch (Throwable ignored) {
            return BehaviorMode.AGGRESSIVE;
        }
    }

    public static int ordinal(Object maid) {
        return get(maid).ordinal();
    }

    /** True when this maid may attack entities and start combat on its own. */
    public static boolean isAggressive(Object maid) {
        return allowAutoCombat(maid);
    }

    /** True when this maid is a coward and its special movement is enabled. */
    public static boolean isCoward(Object maid) {
        // Both the mode and its profile's special-movement flag must agree.
        if (!SystemFeatureConfig.behaviorEnabled()) return false;
        BehaviorMode mode = get(maid);
        return mode == BehaviorMode.COWARD && BehaviorProfileConfig.specialMovement(mode);
    }

    /** True when the maid may deliberately attack an entity in any manner. */
    public static boolean allowAttack(Object maid) {
        // With the feature off, attacking is always allowed.
        return !SystemFeatureConfig.behaviorEnabled() || BehaviorProfileConfig.attacks(get(maid));
    }

    /** True when the mode enables combat AI and allows attacking. */
    public static boolean allowCombatAssist(Object maid) {
        if (!SystemFeatureConfig.behaviorEnabled()) return true;
        BehaviorMode mode = get(maid);
        return BehaviorProfileConfig.combatAI(mode) && BehaviorProfileConfig.attacks(mode);
    }

    /** True when the mode allows attacking and automatic combat. */
    public static boolean allowAutoCombat(Object maid) {
        if (!SystemFeatureConfig.behaviorEnabled()) return true;
        BehaviorMode mode = get(maid);
        return BehaviorProfileConfig.attacks(mode) && BehaviorProfileConfig.autoAttack(mode);
    }

    public static boolean allowSpecialMovement(Object maid) {
        if (!SystemFeatureConfig.behaviorEnabled()) return true;
        return BehaviorProfileConfig.specialMovement(get(maid));
    }

    /** Event-aware guards for auto-combat/provocation paths. Missing context fails open. */
    public static boolean allowAutoCombatEvent(Object event) {
        return allowEvent(event, 0);
    }

    public static boolean allowCombatAssistEvent(Object event) {
        return allowEvent(event, 1);
    }

    public static boolean allowSpecialMovementEvent(Object event) {
        return allowEvent(event, 2);
    }

    /**
     * Shares the combat-assist rule.
     */
    public static boolean allowPriorityEvent(Object event) {
        return allowEvent(event, 1);
    }

    /**
     * kind 0 is auto combat, 2 is special movement, and any other value is combat assist.
     * Non-maids and events without an entity are allowed.
     */
    private static boolean allowEvent(Object event, int kind) {
        Object maid = entityFromEvent(event);
        if (maid == null || !isMaid(maid)) return true;
        return kind == 0 ? allowAutoCombat(maid)
            : kind == 2 ? allowSpecialMovement(maid)
            : allowCombatAssist(maid);
    }

    /** Applies a GUI selection and removes any already-scheduled stale assist/combat state. */
    public static void applySelection(Object maid, int ordinal) {
        if (maid == null) return;
        // Out-of-range ordinals select AGGRESSIVE.
        BehaviorMode mode = BehaviorMode.byOrdinal(ordinal);
        try {
            // The mode is stored first. Each later cleanup step fails on its own without undoing
            // it.
            MaidReflectionHelper.putString(MaidReflectionHelper.persistent(maid), KEY, mode.id);
        } catch (Throwable ignored) {
        }
        try {
            // Pending assists are dropped on every selection, even when the mode is unchanged.
            OffensiveAssist.clearForMaid(maid);
        } catch (Throwable ignored) {
        }
        // A mode that cannot both attack and auto-attack loses its target and combat task at once,
        // not on the next tick.
        if (!BehaviorProfileConfig.autoAttack(mode) || !BehaviorProfileConfig.attacks(mode)) {
            clearTarget(maid);
            clearCombatTask(maid);
        }
        // Escape state only matters for COWARD, so leaving that mode discards it.
        if (mode != BehaviorMode.COWARD) {
            try {
                CowardEscapeAI.clear(maid);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Extracts the entity from an event via its {@code getEntity} method. */
    public static Object entityFromEvent(Object event) {
        if (event == null) return null;
        try {
            return MaidReflectionHelper.invokeFirst(event, new String[]{"getEntity"});
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isMaid(Object entity) {
        return MaidTypeCache.isMaid(entity);
    }

    /** Clears the target, swaps a combat task for the idle task and drops pending assists. */
    public static void suppressCombat(Object maid) {
        // No-op for modes that may attack, so callers can call it without checking first.
        if (maid == null || allowAttack(maid)) return;
        clearTarget(maid);
        clearCombatTask(maid);
        try {
            OffensiveAssist.clearForMaid(maid);
        } catch (Throwable ignored) {
        }
    }

    public static void clearTarget(Object maid) {
        if (maid == null) return;
        try {
            // The null is wrapped in an array so it reaches the method as one null argument, not
            // as a null varargs array.
            MaidReflectionHelper.invokeFirst(maid, new String[]{"m_6710_", "setTarget"}, new Object[]{null});
        } catch (Throwable ignored) {
        }
    }

    private static void clearCombatTask(Object maid) {
        try {
            Object current = MaidReflectionHelper.invokeFirst(maid, new String[]{"getTask"});
            if (current == null) return;
            Object uid = MaidReflectionHelper.invokeFirst(current, new String[]{"getUid"});
            // Lower-cased with Locale.ROOT so matching does not depend on the system locale.
            String id = String.valueOf(uid).toLowerCase(Locale.ROOT);
            if (!isCombatUid(id)) return;
            // Only combat tasks are swapped for the idle task; any other task keeps running.
            Object idle = Class.forName("com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager")
                .getMethod("getIdleTask")
                .invoke(null);
            MaidReflectionHelper.invokeFirst(maid, new String[]{"setTask"}, idle);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Plain melee matches only as an ":attack" suffix; the other kinds match anywhere in the id.
     */
    private static boolean isCombatUid(String id) {
        return id.endsWith(":attack") || id.contains("ranged_attack") || id.contains("crossbow_attack")
            || id.contains("gun_attack") || id.contains("trident_attack") || id.contains("danmaku_attack");
    }
}
