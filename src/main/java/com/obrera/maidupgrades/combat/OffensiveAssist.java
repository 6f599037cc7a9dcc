/*
 * Makes aggressive maids join their owner's attacks: when a player hurts an entity by melee or
 * projectile, each loaded maid is checked and, if it is owned by that player and may fight,
 * switched to a suitable combat task, equipped and pointed at the victim. All game logic is
 * reached by reflection, through static helpers of AutoTaskSwitching (private ones included) found
 * by name and argument types, and through instance methods looked up on the runtime class. The
 * victim each maid was sent after is kept in OWNER_SELECTED_TARGET by maid UUID, and
 * getPriorityTarget hands it out only while it stays valid. Every reflective failure is swallowed,
 * so an unmatched method simply means no assist.
 */
package com.obrera.maidupgrades.combat;

import com.obrera.maidupgrades.behavior.MaidBehaviorData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OffensiveAssist {
    private static final Class<?> AUTO_TASK_SWITCHING = AutoTaskSwitching.class;
    /**
     * Maid UUID to the victim chosen by the owner; tryEngageOffensively writes it,
     * getPriorityTarget prunes it and clearForMaid clears it.
     */
    private static final Map<UUID, Object> OWNER_SELECTED_TARGET = new ConcurrentHashMap<UUID, Object>();

    private OffensiveAssist() {
    }

    public static void onLivingHurt(Object event) {
        try {
            Object victim = callInstance(event, "getEntity");
            if (victim == null) {
                return;
            }
            Object attacker = callPrivate("resolveAttacker", event);
            if (attacker == null) {
                return;
            }
            // Only attackers that are instances of AutoTaskSwitching's playerClass lead to
            // assistance.
            if (!((Class<?>) callPrivate("playerClass")).isInstance(attacker)) {
                return;
            }
            Object maids = callPrivate("loadedMaids");
            if (!(maids instanceof Collection)) {
                return;
            }
            // Loops over an array copy rather than the live collection.
            Object[] snapshot = ((Collection<?>) maids).toArray();
            for (Object maid : snapshot) {
                tryEngageOffensively(attacker, maid, victim);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void onProjectileImpact(Object event) {
        try {
            Object result = callInstance(event, "getRayTraceResult");
            if (result == null) {
                return;
            }
            Object victim;
            try {
                // Tries m_82443_ first and getEntity second; if neither exists on the hit result's
                // class, the event is ignored.
                victim = callInstance(result, "m_82443_");
            } catch (Throwable first) {
                try {
                    victim = callInstance(result, "getEntity");
                } catch (Throwable ignored) {
                    return;
                }
            }
            if (victim == null) {
                return;
            }
            Object projectile = callInstance(event, "getProjectile");
            if (projectile == null) {
                return;
            }
            Object attacker;
            try {
                // Same two-name fallback for the projectile's owner: m_19749_, then getOwner.
                attacker = callInstance(projectile, "m_19749_");
            } catch (Throwable first) {
                try {
                    attacker = callInstance(projectile, "getOwner");
                } catch (Throwable ignored) {
                    return;
                }
            }
            if (attacker == null) {
                return;
            }
            if (!((Class<?>) callPrivate("playerClass")).isInstance(attacker)) {
                return;
            }
            Object maids = callPrivate("loadedMaids");
            if (!(maids instanceof Collection)) {
                return;
            }
            Object[] snapshot = ((Collection<?>) maids).toArray();
            for (Object maid : snapshot) {
                tryEngageOffensively(attacker, maid, victim);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the stored victim only while AutoTaskSwitching still finds it viable and within
     * pursuit radius; otherwise, or if those checks throw, the entry is dropped and null is
     * returned, so a stale target is thrown away on its first read.
     */
    public static Object getPriorityTarget(Object maid) {
        UUID id = uuid(maid);
        if (id == null) {
            return null;
        }
        Object target = OWNER_SELECTED_TARGET.get(id);
        if (target == null) {
            return null;
        }
        try {
            if (!boolPrivate("isViableCombatTarget", maid, target) || !boolPrivate("isWithinPursuitRadius", maid, target)) {
                OWNER_SELECTED_TARGET.remove(id);
                return null;
            }
            return target;
        } catch (Throwable ignored) {
            OWNER_SELECTED_TARGET.remove(id);
            return null;
        }
    }

    public static void clearForMaid(Object maid) {
        UUID id = uuid(maid);
        if (id != null) {
            OWNER_SELECTED_TARGET.remove(id);
        }
    }

    /**
     * Each guard returns early; a maid is engaged only if it is aggressive and owned by the
     * attacker, the victim is not friendly to its owner, is viable and is within pursuit radius,
     * the maid is neither resting nor dying, and its state allows combat.
     */
    private static void tryEngageOffensively(Object attacker, Object maid, Object victim) {
        if (!MaidBehaviorData.isAggressive(maid)) {
            return;
        }
        try {
            if (maid == null || victim == null || victim == attacker || victim == maid) {
                return;
            }
            Object owner = callInstance(maid, "m_269323_");
            // Matched by identity or by equal UUID, so a different object for the same player
            // still counts as the owner.
            if (!sameEntity(owner, attacker)) {
                return;
            }
            if (boolPrivate("isFriendlyToMaidOwner", maid, victim)) {
                return;
            }
            if (!boolPrivate("isViableCombatTarget", maid, victim)) {
                return;
            }
            if (!boolPrivate("isWithinPursuitRadius", maid, victim)) {
                return;
            }
            if (boolPrivate("isRestingOrSleeping", maid) || boolPrivate("isDeadOrDying", maid)) {
                return;
            }
            if (!boolPrivate("basicMaidStateAllowsCombat", maid)) {
                return;
            }
            // Also requires the maid to be within pursuit radius of the attacker; a distance that
            // is not a Number skips this check.
            Object distance = callInstance(maid, "m_20270_", attacker);
            float assistRange = ((Number) callPrivate("pursuitRadius", maid)).floatValue();
            if (distance instanceof Number && ((Number) distance).floatValue() > assistRange) {
                return;
            }

            Object task = callInstance(maid, "getTask");
            if (task == null) {
                return;
            }
            String currentUid = String.valueOf(callPrivate("uid", task));
            // Only an idle maid or one already on a combat task is redirected; maids doing other
            // work are left alone.
            if (!"touhou_little_maid:idle".equals(currentUid) && !boolPrivate("isCombatUid", currentUid)) {
                return;
            }
            // At critical health the maid retreats instead and forgets any chosen target.
            if (boolPrivate("isCriticalHealth", maid)) {
                callPrivate("emergencyRetreat", maid);
                clearForMaid(maid);
                return;
            }

            Object preference = callPrivate("combatPreference", maid, victim, currentUid);
            // Falls back to the ANY preference when nothing matches the victim-specific one; if
            // there is still no selection, the maid does not assist.
            Object selection = callPrivate("findBestSelection", maid, preference);
            if (selection == null) {
                Class<?> preferenceClass = Class.forName("com.obrera.maidupgrades.combat.AutoTaskSwitching$Preference");
                Field anyField = preferenceClass.getDeclaredField("ANY");
                anyField.setAccessible(true);
                selection = callPrivate("findBestSelection", maid, anyField.get(null));
            }
            if (selection == null) {
                return;
            }

            // The victim is recorded before equipping, so getPriorityTarget can return it.
            UUID id = uuid(maid);
            if (id != null) {
                OWNER_SELECTED_TARGET.put(id, victim);
            }

            callPrivate("equipSelection", maid, selection);
            Field selectionUidField = selection.getClass().getDeclaredField("uid");
            selectionUidField.setAccessible(true);
            // The task is replaced only when the selection's uid differs from the current one, so
            // a task that already matches is left untouched.
            if (!String.valueOf(selectionUidField.get(selection)).equals(currentUid)) {
                Field taskField = selection.getClass().getDeclaredField("task");
                taskField.setAccessible(true);
                callInstance(maid, "setTask", taskField.get(selection));
            }
            callPrivate("equipBestShield", maid);
            callPrivate("setCombatTarget", maid, victim);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Anything other than Boolean.TRUE, including null, counts as false.
     */
    private static boolean boolPrivate(String name, Object... args) throws Exception {
        return Boolean.TRUE.equals(callPrivate(name, args));
    }

    // Invokes a static helper of AutoTaskSwitching by name, private ones included.
    private static Object callPrivate(String name, Object... args) throws Exception {
        // Searches AutoTaskSwitching and its superclasses; when nothing matches, the
        // NoSuchMethodException thrown here is caught by the public callers.
        Method method = findMethod(AUTO_TASK_SWITCHING, name, args);
        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static Object callInstance(Object target, String name, Object... args) throws Exception {
        // Lookup starts at the target's runtime class; a null target throws before any lookup, and
        // the callers catch that too.
        Method method = findMethod(target.getClass(), name, args);
        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Returns the first method with the right name, argument count and compatible arguments,
     * checking each class's declared methods before moving to its superclass; interfaces are not
     * searched, and among matching overloads in one class the order of getDeclaredMethods decides.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (!compatible(parameters[i], args[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A null argument fits any reference parameter but no primitive one; a boxed value fits only
     * its own primitive, with no widening, so an Integer argument matches int but not long.
     */
    private static boolean compatible(Class<?> parameter, Object arg) {
        if (arg == null) {
            return !parameter.isPrimitive();
        }
        if (parameter.isInstance(arg)) {
            return true;
        }
        if (!parameter.isPrimitive()) {
            return false;
        }
        return parameter == boolean.class && arg instanceof Boolean
                || parameter == int.class && arg instanceof Integer
                || parameter == long.class && arg instanceof Long
                || parameter == float.class && arg instanceof Float
                || parameter == double.class && arg instanceof Double
                || parameter == short.class && arg instanceof Short
                || parameter == byte.class && arg instanceof Byte
                || parameter == char.class && arg instanceof Character;
    }

    /**
     * getUUID is tried only when the m_20148_ call throws; if m_20148_ exists but returns
     * something that is not a UUID, null is returned at once.
     */
    private static UUID uuid(Object entity) {
        if (entity == null) {
            return null;
        }
        try {
            Object value = callInstance(entity, "m_20148_");
            return value instanceof UUID ? (UUID) value : null;
        } catch (Throwable ignored) {
        }
        try {
            Object value = callInstance(entity, "getUUID");
            return value instanceof UUID ? (UUID) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Two nulls count as the same entity; one null never matches a non-null entity, because its
     * UUID is null.
     */
    private static boolean sameEntity(Object left, Object right) {
        if (left == right) {
            return true;
        }
        UUID leftId = uuid(left);
        UUID rightId = uuid(right);
        return leftId != null && leftId.equals(rightId);
    }
}
