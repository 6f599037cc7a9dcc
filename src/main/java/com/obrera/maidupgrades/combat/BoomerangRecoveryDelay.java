/*
 * Reports whether a boomerang-like entity is still within its first 40 ticks, reading its tick
 * counter by reflection. Field lookups are cached per runtime class in concurrent maps, and
 * classes without a suitable int field are remembered so they are not rescanned. An entity whose
 * age can't be read is never delayed.
 */
package com.obrera.maidupgrades.combat;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BoomerangRecoveryDelay {
    /**
     * With age 39 the entity is delayed; with age 40 it is not.
     */
    private static final int MIN_FLIGHT_TICKS = 40;
    /**
     * Keyed by the entity's concrete class, not by the class that declares the field.
     */
    private static final Map<Class<?>, Field> AGE_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Boolean> NO_AGE_FIELD = new ConcurrentHashMap<>();

    private BoomerangRecoveryDelay() {
    }

    public static boolean shouldDelay(Object entity) {
        if (entity == null || !isBoomerang(entity)) return false;
        int age = readAge(entity);
        return age >= 0 && age < MIN_FLIGHT_TICKS;
    }

    private static boolean isBoomerang(Object entity) {
        for (Class<?> cls = entity.getClass(); cls != null; cls = cls.getSuperclass()) {
            String name = cls.getName();
            // Any class in the hierarchy counts, so subclasses of a boomerang class match too.
            if (name.endsWith("BoomerangEntity") || name.contains(".BoomerangEntity")) return true;
        }
        return false;
    }

    /**
     * Reads the entity's tick count via a cached field lookup, or -1 if none exists.
     */
    private static int readAge(Object entity) {
        Class<?> cls = entity.getClass();
        Field field = AGE_FIELDS.get(cls);
        if (field != null) {
            try {
                return field.getInt(entity);
            } catch (Throwable ignored) {
                // A cached field that fails to read is dropped, and the class is searched again
                // below.
                AGE_FIELDS.remove(cls);
            }
        }
        if (NO_AGE_FIELD.containsKey(cls)) return -1;
        for (Class<?> search = cls; search != null; search = search.getSuperclass()) {
            for (String name : new String[]{"tickCount", "f_19797_"}) {
                try {
                    Field declared = search.getDeclaredField(name);
                    // Only int fields are accepted, so getInt cannot fail on the field's type.
                    if (declared.getType() != int.class) continue;
                    declared.setAccessible(true);
                    AGE_FIELDS.put(cls, declared);
                    return declared.getInt(entity);
                } catch (Throwable ignored) {
                }
            }
        }
        // Entries here are never removed, so such a class returns -1 from now on.
        NO_AGE_FIELD.put(cls, Boolean.TRUE);
        return -1;
    }
}
