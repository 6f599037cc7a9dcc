/*
 * Sets a maid's movement-speed base value when an entity joins a level. It does this entirely
 * through reflection, so a missing class, field or method makes it do nothing without any error.
 * applyJoinEvent pulls the entity out of the event and apply checks that it is a maid. apply then
 * reads the movement-speed attribute key, fetches that attribute from the entity and writes
 * BASE_SPEED. The helpers try each given name in order and walk the class hierarchy, so whichever
 * name exists at runtime is used.
 */
package com.obrera.maidupgrades.home;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Resets a maid's movement speed attribute to the base value when it joins a level.
 */
public final class MaidMovementBase {
    /**
     * The value written replaces any existing base value every time a maid joins.
     */
    private static final double BASE_SPEED = 0.60D;

    private MaidMovementBase() {
    }

    public static void applyJoinEvent(Object event) {
        if (event == null) return;
        try {
            Object entity = event.getClass().getMethod("getEntity").invoke(event);
            apply(entity);
        } catch (Throwable ignored) {
        }
    }

    private static void apply(Object entity) {
        if (entity == null) return;
        try {
            Class<?> maidClass = Class.forName("com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid");
            // Entities that are not maids, and a runtime without the maid class, leave things
            // unchanged.
            if (!maidClass.isInstance(entity)) return;

            Class<?> attributes = Class.forName("net.minecraft.world.entity.ai.attributes.Attributes");
            Object movementSpeed = readStaticField(attributes, "f_22279_", "MOVEMENT_SPEED");
            if (movementSpeed == null) return;

            Object instance = invokeCompatible(entity, new String[]{"m_21051_", "getAttribute"}, movementSpeed);
            if (instance == null) return;
            invokeDouble(instance, new String[]{"m_22100_", "setBaseValue"}, BASE_SPEED);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries public fields first, inherited ones included, then the class's own declared fields
     * made accessible. The first name that can be read wins, and null means none could be read.
     */
    private static Object readStaticField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field field;
                try {
                    field = type.getField(name);
                } catch (NoSuchFieldException ignored) {
                    field = type.getDeclaredField(name);
                    field.setAccessible(true);
                }
                return field.get(null);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object invokeCompatible(Object target, String[] names, Object firstArgument) {
        for (String name : names) {
            // Looks for each name across the whole hierarchy before trying the next name, from the
            // runtime class upward.
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                    Class<?> parameter = method.getParameterTypes()[0];
                    // A null argument matches any single-parameter method of that name. A non-null
                    // argument must fit the parameter type.
                    if (firstArgument != null && !parameter.isAssignableFrom(firstArgument.getClass())) continue;
                    try {
                        method.setAccessible(true);
                        // If the call throws, the search moves on to the next candidate. A null
                        // result is indistinguishable from finding no method.
                        return method.invoke(target, firstArgument);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return null;
    }

    private static void invokeDouble(Object target, String[] names, double value) {
        for (String name : names) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                    Class<?> parameter = method.getParameterTypes()[0];
                    // Only a double or Double parameter qualifies. The search stops after the
                    // first successful call and does nothing if there is none.
                    if (parameter != double.class && parameter != Double.class) continue;
                    try {
                        method.setAccessible(true);
                        method.invoke(target, value);
                        return;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
