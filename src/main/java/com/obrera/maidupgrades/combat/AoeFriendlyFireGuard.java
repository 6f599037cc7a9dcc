/*
 * Decides whether damage dealt by a maid should be blocked. protectEvent reads the target and
 * damage source from an event by reflection, takes the maid from either the source's causing
 * entity or its direct entity, and passes it to isFriendly. isFriendly compares owner references,
 * owner UUIDs and alliance calls in both directions. Every member access goes through invokeFirst
 * or invokeCompatible, which rely on findMethod's hierarchy walk, so no compile-time types are
 * needed, and failures end as a false result instead of propagating.
 */
package com.obrera.maidupgrades.combat;

import java.lang.reflect.Method;
import java.util.UUID;

public final class AoeFriendlyFireGuard {
    private AoeFriendlyFireGuard() {
    }

    /**
     * Zeroes and cancels a damage event when a maid hits its owner or an ally.
     */
    public static boolean protectEvent(Object event) {
        if (event == null) return false;
        try {
            Object target = invokeFirst(event, "getEntity");
            Object source = invokeFirst(event, "getSource");
            if (target == null || source == null) return false;
            // The causing entity is preferred; the direct entity counts only when the causing one
            // is not a maid, so either of them can make the hit a maid's.
            Object actor = invokeFirst(source, "getEntity", "m_7639_");
            Object direct = invokeFirst(source, "getDirectEntity", "m_7640_");
            Object maid = isMaid(actor) ? actor : (isMaid(direct) ? direct : null);
            if (maid == null || !isFriendly(maid, target)) return false;
            // The amount is zeroed before cancelling, so the damage is still nullified when the
            // event has no setCanceled method. invokeCompatible then returns null, and true is
            // returned regardless.
            invokeCompatible(event, "setAmount", 0.0f);
            invokeCompatible(event, "setCanceled", Boolean.TRUE);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isFriendly(Object source, Object target) {
        // Missing or identical entities are treated as friendly
        if (source == null || target == null || source == target) return true;
        // A non-maid source that is neither null nor the target itself is never friendly.
        if (!isMaid(source)) return false;
        try {
            Object owner = invokeFirst(source, "getOwner", "m_269323_");
            // The owner entity is compared by reference; if it is a different object, the UUID
            // checks below still catch it.
            if (owner != null && owner == target) return true;
            UUID sourceOwner = ownerUuid(source);
            UUID targetUuid = entityUuid(target);
            // The target is the maid's owner by UUID; a null target UUID fails the equals check.
            if (sourceOwner != null && sourceOwner.equals(targetUuid)) return true;
            UUID targetOwner = ownerUuid(target);
            // The target shares the maid's owner, as with two maids of the same owner.
            if (sourceOwner != null && sourceOwner.equals(targetOwner)) return true;
            // Alliance is tested from the maid's side first and then from the target's side, so
            // either side declaring the alliance is enough.
            if (booleanCall(source, target, "isAlliedTo", "m_7307_")) return true;
            return booleanCall(target, source, "isAlliedTo", "m_7307_");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isMaid(Object entity) {
        if (entity == null) return false;
        for (Class<?> cls = entity.getClass(); cls != null; cls = cls.getSuperclass()) {
            if ("com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid".equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    private static UUID ownerUuid(Object entity) {
        if (entity == null) return null;
        try {
            Object value = invokeFirst(entity, "getOwnerUUID", "m_21805_");
            // A non-UUID or null value falls through to the owner-entity fallback below.
            if (value instanceof UUID uuid) return uuid;
        } catch (Throwable ignored) {
        }
        // Fall back to the owner entity's own UUID
        try {
            return entityUuid(invokeFirst(entity, "getOwner", "m_269323_"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static UUID entityUuid(Object entity) {
        if (entity == null) return null;
        try {
            Object value = invokeFirst(entity, "getUUID", "m_20148_");
            return value instanceof UUID uuid ? uuid : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean booleanCall(Object owner, Object arg, String... names) {
        for (String name : names) {
            try {
                Object value = invokeCompatible(owner, name, arg);
                // Only a Boolean true counts; a missing method, a non-Boolean result or an
                // exception moves on to the next name.
                if (value instanceof Boolean bool && bool) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Invokes the first no-argument method found under any of the given names.
     */
    private static Object invokeFirst(Object owner, String... names) {
        if (owner == null) return null;
        for (String name : names) {
            try {
                // No arguments are passed here, so findMethod matches only zero-parameter methods.
                Method method = findMethod(owner.getClass(), name);
                if (method == null) continue;
                method.setAccessible(true);
                // The first method found decides the result, even a null one; later names are
                // tried only when lookup or invocation throws.
                return method.invoke(owner);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object invokeCompatible(Object owner, String name, Object... args) throws Exception {
        if (owner == null) return null;
        // Unlike invokeFirst, exceptions from invoke propagate to the caller.
        Method method = findMethod(owner.getClass(), name, args);
        if (method == null) return null;
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /**
     * Finds a method whose parameters accept the given arguments; null arguments match any type.
     */
    private static Method findMethod(Class<?> type, String name, Object... args) {
        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            // Declared methods include private ones, and subclasses are scanned first, so an
            // override is found before its parent.
            for (Method method : cls.getDeclaredMethods()) {
                if (!method.getName().equals(name)) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != args.length) continue;
                boolean compatible = true;
                for (int i = 0; i < params.length; i++) {
                    if (args[i] == null) continue;
                    // Boxing the parameter type lets a boxed argument match a primitive parameter,
                    // e.g. Float 0.0f matches setAmount(float).
                    if (!wrap(params[i]).isAssignableFrom(args[i].getClass())) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) return method;
            }
        }
        return null;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }
}
