/*
 * Frees a maid's off hand for a heal meal. When both hands hold non-empty items, neither is a heal
 * meal, and the backpack holds one, the off-hand item is inserted into the backpack slot by slot
 * and the hand is set to the leftover. Heal meals are recognised through a one-parameter
 * isHealMeal method found by reflection and cached in volatile fields. Every failure is swallowed.
 */
package com.obrera.maidupgrades.combat;

import java.lang.reflect.Method;

public final class SafeHealHandSupport {
    private static volatile Method isHealMeal;
    private static volatile Class<?> healMealClass;
    private static volatile Object offHand;

    private SafeHealHandSupport() {
    }

    public static void prepare(Object maid) {
        if (maid == null) return;
        try {
            Object mainHand = invokeNoArgs(maid, "m_21205_", "getMainHandItem");
            Object offHandStack = invokeNoArgs(maid, "m_21206_", "getOffhandItem");
            if (isEmpty(mainHand) || isEmpty(offHandStack)) return;
            if (isHealMeal(mainHand) || isHealMeal(offHandStack)) return;
            Object inventory = invokeNoArgs(maid, "getAvailableBackpackInv");
            if (inventory == null) return;
            // A missing getSlots gives 0, so the scan finds nothing and prepare returns.
            int slots = intValue(invoke(inventory, new String[]{"getSlots"}), 0);
            boolean hasHealMeal = false;
            for (int slot = 0; slot < slots; slot++) {
                // The slot index is boxed to Integer, which compatible matches to an int
                // parameter.
                Object stack = invoke(inventory, new String[]{"getStackInSlot"}, slot);
                if (!isEmpty(stack) && isHealMeal(stack)) { hasHealMeal = true; break; }
            }
            if (!hasHealMeal) return;
            // Move the off-hand item into the backpack so a heal meal can be held there
            Object toStore = invokeNoArgs(offHandStack, "m_41777_", "copy");
            if (toStore == null) return;
            for (int slot = 0; slot < slots && !isEmpty(toStore); slot++) {
                // Each slot receives what the previous slot could not take; the third argument is
                // passed as false.
                Object remaining = invoke(inventory, new String[]{"insertItem"}, slot, toStore, false);
                // If insertItem is missing, invoke returns null, toStore stays the full copy, and
                // the hand gets it back unchanged.
                if (remaining != null) toStore = remaining;
            }
            // The hand receives whatever could not be stored: empty when everything fit, the whole
            // copy when nothing fit.
            invoke(maid, new String[]{"m_21008_", "setItemInHand"}, offHand(), toStore);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The method is invoked with a null receiver, so an instance method throws and reads as false.
     * When no match exists nothing is cached and the search repeats on each call.
     */
    private static boolean isHealMeal(Object stack) {
        if (stack == null) return false;
        try {
            Method method = isHealMeal;
            if (method == null) {
                Class<?> type = healMealClass;
                if (type == null) {
                    type = Class.forName("com.github.tartaricacid.touhoulittlemaid.entity.task.meal.DefaultMaidHealSelfMeal");
                    healMealClass = type;
                }
                for (Method candidate : type.getDeclaredMethods()) {
                    if (candidate.getName().equals("isHealMeal") && candidate.getParameterCount() == 1) {
                        candidate.setAccessible(true);
                        method = candidate;
                        isHealMeal = candidate;
                        break;
                    }
                }
            }
            return method != null && Boolean.TRUE.equals(method.invoke(null, stack));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A stack whose emptiness cannot be read counts as non-empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Object result = invoke(stack, new String[]{"m_41619_", "isEmpty"});
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Throws when the constant cannot be read; prepare catches it and the hand is not set.
     */
    private static Object offHand() throws Exception {
        Object value = offHand;
        if (value == null) {
            value = Class.forName("net.minecraft.world.InteractionHand").getField("OFF_HAND").get(null);
            offHand = value;
        }
        return value;
    }

    private static int intValue(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static Object invokeNoArgs(Object target, String... names) throws Exception {
        return invoke(target, names);
    }

    /**
     * Unlike a lookup that throws, a null target or no matching name returns null here.
     */
    private static Object invoke(Object target, String[] names, Object... args) throws Exception {
        if (target == null) return null;
        for (String name : names) {
            Method method = find(target.getClass(), name, args);
            if (method != null) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        return null;
    }

    /**
     * Only declared methods up the superclass chain are searched, so interface default methods are
     * not found.
     */
    private static Method find(Class<?> type, String name, Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (!compatible(parameters[i], args[i])) { compatible = false; break; }
                }
                if (compatible) return method;
            }
        }
        return null;
    }

    private static boolean compatible(Class<?> parameter, Object value) {
        if (value == null) return !parameter.isPrimitive();
        if (parameter.isInstance(value)) return true;
        if (!parameter.isPrimitive()) return false;
        return (parameter == boolean.class && value instanceof Boolean)
                || (parameter == int.class && value instanceof Integer)
                || (parameter == float.class && value instanceof Float)
                || (parameter == double.class && value instanceof Double)
                || (parameter == long.class && value instanceof Long)
                || (parameter == short.class && value instanceof Short)
                || (parameter == byte.class && value instanceof Byte)
                || (parameter == char.class && value instanceof Character);
    }
}
