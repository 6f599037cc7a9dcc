/*
 * Reflection helpers that keep maid entities alive and persistent. They undo a dead or removed
 * state when a maid loads or before it is stored as a soul. They also repair the MaidInfo compound
 * inside a wand's tag. Every accessor tries a list of method or field names and searches declared
 * members up the superclass chain. Each accessor swallows every failure and falls back to a
 * default value or does nothing, so a member that cannot be resolved never stops the caller.
 */
package com.obrera.maidupgrades.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class LifecycleFixes {
    /**
     * Compared by name against the target's class and each superclass, so subclasses of the maid
     * entity also qualify.
     */
    private static final String MAID_CLASS = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid";

    private LifecycleFixes() {
    }

    /**
     * Revives only when isInvalidDeathState reports a problem. Health is then set to the max
     * health, but at least 1: a max of 0 gives 1, and an unresolved getter gives 20.
     */
    public static void onMaidLoaded(Object target) {
        if (!isMaid(target)) {
            return;
        }

        setPersistence(target);
        if (isInvalidDeathState(target)) {
            revive(target);
            clearTransientDeathState(target);
            float max = invokeFloat(target, new String[]{"getMaxHealth", "m_21233_"}, 20.0F);
            invokeFloatSetter(target, new String[]{"setHealth", "m_21153_"}, Math.max(1.0F, max));
        }
    }

    /**
     * Unlike onMaidLoaded, this revives and resets health unconditionally, without first checking
     * the death state.
     */
    public static void prepareForSoulStorage(Object target) {
        if (!isMaid(target)) {
            return;
        }

        revive(target);
        setPersistence(target);
        clearTransientDeathState(target);
        float max = invokeFloat(target, new String[]{"getMaxHealth", "m_21233_"}, 20.0F);
        invokeFloatSetter(target, new String[]{"setHealth", "m_21153_"}, Math.max(1.0F, max));
    }

    /**
     * Takes the first CompoundTag from the wand's no-arg methods, then the "MaidInfo" compound
     * from it. Any exception ends the repair silently.
     */
    public static void sanitizeStoredSoulSpell(Object wand) {
        try {
            Object tag = invokeNoArgReturning(wand, "net.minecraft.nbt.CompoundTag", "getTag", "m_41783_");
            if (tag == null) {
                return;
            }
            Object maidInfo = invokeStringReturning(tag, "net.minecraft.nbt.CompoundTag", "getCompound", "m_128469_", "MaidInfo");
            if (maidInfo != null) {
                sanitizeCompound(maidInfo);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void sanitizeCompound(Object tag) {
        // An unresolvable getter yields 20, so Health is only rewritten when a value of 0 or less
        // is actually read. For example, -3 becomes 20. The timers and fall distance below are
        // always reset.
        if (invokeStringFloat(tag, new String[]{"getFloat", "m_128457_"}, "Health", 20.0F) <= 0.0F) {
            putFloat(tag, "Health", 20.0F);
        }
        putShort(tag, "HurtTime", (short) 0);
        putShort(tag, "DeathTime", (short) 0);
        putInt(tag, "HurtByTimestamp", 0);
        putFloat(tag, "FallDistance", 0.0F);
    }

    private static boolean isMaid(Object target) {
        if (target == null) {
            return false;
        }
        Class<?> owner = target.getClass();
        while (owner != null) {
            if (MAID_CLASS.equals(owner.getName())) {
                return true;
            }
            owner = owner.getSuperclass();
        }
        return false;
    }

    private static void setPersistence(Object target) {
        invokeNoArgVoid(target, "setPersistenceRequired", "m_21530_");
        setBooleanField(target, true, "persistenceRequired", "f_21353_");
    }

    private static boolean isInvalidDeathState(Object target) {
        // The fallbacks (health 1, deathTime 0, removed false) make an unresolvable member count
        // as alive, so a lookup failure alone never triggers a revive.
        float health = invokeFloat(target, new String[]{"getHealth", "m_21223_"}, 1.0F);
        int deathTime = getIntField(target, "deathTime", "f_20919_");
        boolean removed = invokeBoolean(target, new String[]{"isRemoved", "m_213877_"}, false);
        return health <= 0.0F || deathTime > 0 || removed;
    }

    private static void revive(Object target) {
        // After revive is invoked, the removed flag is also cleared directly, if a boolean field
        // with either name exists.
        invokeNoArgVoid(target, "revive");
        setBooleanField(target, false, "removed", "f_19828_");
    }

    private static void clearTransientDeathState(Object target) {
        setIntField(target, 0, "hurtTime", "f_20916_");
        setIntField(target, 0, "hurtDuration", "f_20917_");
        setIntField(target, 0, "deathTime", "f_20919_");
        setIntField(target, 0, "invulnerableTime", "f_19817_");
        setFloatField(target, 0.0F, "fallDistance", "f_19789_");
    }

    /**
     * Invokes the first name that resolves to a zero-parameter method and stops there. A missing
     * name, or one whose call throws, moves on to the next name.
     */
    private static void invokeNoArgVoid(Object target, String... names) {
        if (target == null) {
            return;
        }
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name);
                if (method == null || method.getParameterCount() != 0) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(target);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * If no named method matches, every public zero-parameter method with the wanted return type
     * is invoked, in getMethods() order, until one returns non-null.
     */
    private static Object invokeNoArgReturning(Object target, String returnType, String... names) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name);
                if (method == null || method.getParameterCount() != 0 || !method.getReturnType().getName().equals(returnType)) {
                    continue;
                }
                method.setAccessible(true);
                return method.invoke(target);
            } catch (Throwable ignored) {
            }
        }
        for (Method method : target.getClass().getMethods()) {
            try {
                if (method.getParameterCount() != 0 || !method.getReturnType().getName().equals(returnType)) {
                    continue;
                }
                method.setAccessible(true);
                Object value = method.invoke(target);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Unlike the no-arg variant, the scan returns the first public one-String method with the
     * right return type even if that call returns null.
     */
    private static Object invokeStringReturning(Object target, String returnType, String name, String obfName, String key) {
        if (target == null) {
            return null;
        }
        for (String actual : new String[]{name, obfName}) {
            try {
                Method method = findMethod(target.getClass(), actual, String.class);
                if (method == null || !method.getReturnType().getName().equals(returnType)) {
                    continue;
                }
                method.setAccessible(true);
                return method.invoke(target, key);
            } catch (Throwable ignored) {
            }
        }
        for (Method method : target.getClass().getMethods()) {
            try {
                if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class || !method.getReturnType().getName().equals(returnType)) {
                    continue;
                }
                method.setAccessible(true);
                return method.invoke(target, key);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Any Number result is converted to float. A non-Number or null result moves on to the next
     * name, and the fallback is returned when no name yields one.
     */
    private static float invokeFloat(Object target, String[] names, float fallback) {
        if (target == null) {
            return fallback;
        }
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name);
                if (method == null || method.getParameterCount() != 0) {
                    continue;
                }
                method.setAccessible(true);
                Object value = method.invoke(target);
                if (value instanceof Number number) {
                    return number.floatValue();
                }
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }

    private static boolean invokeBoolean(Object target, String[] names, boolean fallback) {
        if (target == null) {
            return fallback;
        }
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name);
                if (method == null || method.getParameterCount() != 0) {
                    continue;
                }
                method.setAccessible(true);
                Object value = method.invoke(target);
                if (value instanceof Boolean bool) {
                    return bool;
                }
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }

    /**
     * Only matches a method taking exactly one primitive float parameter.
     */
    private static void invokeFloatSetter(Object target, String[] names, float value) {
        if (target == null) {
            return;
        }
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name, float.class);
                if (method == null) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(target, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    private static float invokeStringFloat(Object target, String[] names, String key, float fallback) {
        if (target == null) {
            return fallback;
        }
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name, String.class);
                // Filters on the return type first, so a same-named getter returning a non-number
                // is skipped without being called.
                if (method == null || (method.getReturnType() != float.class && !Number.class.isAssignableFrom(method.getReturnType()))) {
                    continue;
                }
                method.setAccessible(true);
                Object value = method.invoke(target, key);
                if (value instanceof Number number) {
                    return number.floatValue();
                }
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }

    private static void putFloat(Object tag, String key, float value) {
        invokePut(tag, key, value, float.class, "putFloat", "m_128350_");
    }

    private static void putShort(Object tag, String key, short value) {
        invokePut(tag, key, value, short.class, "putShort", "m_128376_");
    }

    private static void putInt(Object tag, String key, int value) {
        invokePut(tag, key, value, int.class, "putInt", "m_128405_");
    }

    /**
     * The value arrives boxed, and Method.invoke unboxes it to the primitive type. The scan
     * fallback requires a public void method whose parameters are exactly (String, type).
     */
    private static void invokePut(Object tag, String key, Object value, Class<?> type, String primary, String secondary) {
        if (tag == null) {
            return;
        }
        for (String name : new String[]{primary, secondary}) {
            try {
                Method method = findMethod(tag.getClass(), name, String.class, type);
                if (method == null) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(tag, key, value);
                return;
            } catch (Throwable ignored) {
            }
        }
        for (Method method : tag.getClass().getMethods()) {
            try {
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 2 || params[0] != String.class || params[1] != type || method.getReturnType() != void.class) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(tag, key, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Walks declared methods from the class upward, so private and protected methods of
     * superclasses are found. Parameter types must match exactly, and null is returned when no
     * class matches.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?>... params) {
        Class<?> c = owner;
        while (c != null) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Each class level tries all names before moving up. A subclass field under a later name
     * therefore wins over a superclass field under an earlier one.
     */
    private static Field findField(Class<?> owner, String... names) {
        Class<?> c = owner;
        while (c != null) {
            for (String name : names) {
                try {
                    return c.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Returns 0 when no field is found or the read throws, for example when Field.getInt cannot
     * widen the field's type.
     */
    private static int getIntField(Object target, String... names) {
        try {
            Field field = findField(target.getClass(), names);
            if (field == null) {
                return 0;
            }
            field.setAccessible(true);
            return field.getInt(target);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void setIntField(Object target, int value, String... names) {
        try {
            Field field = findField(target.getClass(), names);
            // The exact type check makes a field with a different type a silent no-op.
            if (field == null || field.getType() != int.class) {
                return;
            }
            field.setAccessible(true);
            field.setInt(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setFloatField(Object target, float value, String... names) {
        try {
            Field field = findField(target.getClass(), names);
            if (field == null || field.getType() != float.class) {
                return;
            }
            field.setAccessible(true);
            field.setFloat(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setBooleanField(Object target, boolean value, String... names) {
        try {
            Field field = findField(target.getClass(), names);
            if (field == null || field.getType() != boolean.class) {
                return;
            }
            field.setAccessible(true);
            field.setBoolean(target, value);
        } catch (Throwable ignored) {
        }
    }
}
