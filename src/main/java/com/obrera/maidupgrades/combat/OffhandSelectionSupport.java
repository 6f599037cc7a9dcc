/*
 * Lets an automatic weapon chooser weigh the item in a maid's offhand, and afterwards moves that
 * item into the main hand if it wins. All work goes through reflection. Static helpers on
 * AutoTaskSwitching, the Selection constructor and a few game constants are looked up on first use
 * and cached in volatile fields. consider wraps the offhand item in a Selection marked with slot
 * -2 and lets better compare it with the current best. prepareOffhandSelection reads that slot
 * back and, for -2, rearranges the hands. Every reflective failure is caught, so consider falls
 * back to the given best and prepareOffhandSelection simply stops.
 */
package com.obrera.maidupgrades.combat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class OffhandSelectionSupport {
    /**
     * These caches fill lazily with no lock; two threads racing only repeat the lookup and store
     * an equivalent member, so the volatile write is enough.
     */
    private static volatile Class<?> autoClass;
    private static volatile Method isEmptyMethod;
    private static volatile Method isWeaponMethod;
    private static volatile Method hasRequirementsMethod;
    private static volatile Method weaponScoreMethod;
    private static volatile Method betterMethod;
    private static volatile Constructor<?> selectionCtor;
    private static volatile Field slotField;

    /**
     * Game constants fetched once by field name: the two hand values passed to setItemInHand and
     * the shared empty item stack.
     */
    private static volatile Object mainHand;
    private static volatile Object offHand;
    private static volatile Object emptyStack;

    private OffhandSelectionSupport() {
    }

    /**
     * Returns best untouched when the offhand is empty, is not a weapon for this task, lacks its
     * requirements in the given inventory and slot count, or when any reflective step throws.
     * Otherwise it returns whichever of best and the offhand selection better picks, keeping best
     * if better returns null.
     */
    public static Object consider(Object maid,
                                  Object best,
                                  Object task,
                                  String uid,
                                  int priority,
                                  Object inventory,
                                  int slots) {
        try {
            Object offhand = invokeNoArgs(maid, "m_21206_", "getOffhandItem");

            // A non-Boolean answer from isEmpty counts as empty, so an unclear result skips the
            // offhand rather than scoring it.
            if (offhand == null || bool(invokeStatic(methodIsEmpty(), offhand), true)) {
                return best;
            }

            // Here and in the requirements check the fallback is false, so an unclear answer also
            // rejects the offhand.
            if (!bool(invokeStatic(methodIsWeapon(), task, maid, offhand), false)) {
                return best;
            }

            if (!bool(invokeStatic(methodHasRequirements(), inventory, slots, offhand, uid), false)) {
                return best;
            }

            // A non-numeric score becomes 0.0, which still produces a selection but one that
            // better can rank low.
            double score = number(invokeStatic(methodWeaponScore(), offhand, uid), 0.0D)
                    .doubleValue();

            // Slot -2 marks a selection taken from the offhand
            Object selection = selectionCtor().newInstance(
                    task,
                    uid,
                    offhand,
                    -2,
                    score,
                    priority
            );

            Object result = invokeStatic(methodBetter(), best, selection);
            return result != null ? result : best;
        } catch (Throwable ignored) {
            return best;
        }
    }

    /**
     * Does nothing unless the chosen selection carries slot -2. Example: the main hand holds a
     * sword and the offhand a bow. If the whole sword fits in the backpack, it is stored there,
     * the bow moves to the main hand and the offhand is emptied. If the sword does not fit, the
     * bow and sword swap hands.
     */
    public static void prepareOffhandSelection(Object maid, Object selection) {
        if (maid == null || selection == null) {
            return;
        }

        try {
            // The slot field is cached from the first class passed in. A selection of another class
            // makes getInt throw, which is caught and ends the call.
            if (slotField(selection.getClass()).getInt(selection) != -2) {
                return;
            }

            Object offhand = invokeNoArgs(maid, "m_21206_", "getOffhandItem");
            if (offhand == null || bool(invokeStatic(methodIsEmpty(), offhand), true)) {
                return;
            }

            // When the main hand is empty, the else branch runs and the empty main-hand stack is
            // placed in the offhand, which leaves the offhand empty.
            Object mainhand = invokeNoArgs(maid, "m_21205_", "getMainHandItem");

            // Move the main hand item to the backpack if it fits entirely, otherwise swap hands
            if (mainhand != null
                    && !bool(invokeStatic(methodIsEmpty(), mainhand), true)
                    && storeWholeInBackpack(maid, mainhand)) {
                // The offhand item was read into a local earlier, so overwriting the main hand
                // first loses nothing before the offhand is cleared.
                invokeCompatible(maid, new String[]{"m_21008_", "setItemInHand"}, mainHand(), offhand);
                invokeCompatible(maid, new String[]{"m_21008_", "setItemInHand"}, offHand(), emptyStack());
            } else {
                invokeCompatible(maid, new String[]{"m_21008_", "setItemInHand"}, mainHand(), offhand);
                invokeCompatible(maid, new String[]{"m_21008_", "setItemInHand"}, offHand(), mainhand);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing class raises ClassNotFoundException, which reaches the catch in the public
     * methods; the cache stays null, so the next call tries again.
     */
    private static Class<?> autoClass() throws Exception {
        Class<?> result = autoClass;
        if (result == null) {
            result = Class.forName("com.obrera.maidupgrades.combat.AutoTaskSwitching");
            autoClass = result;
        }
        return result;
    }

    private static Method methodIsEmpty() throws Exception {
        Method method = isEmptyMethod;
        if (method == null) {
            method = declared("isEmpty", 1);
            isEmptyMethod = method;
        }
        return method;
    }

    private static Method methodIsWeapon() throws Exception {
        Method method = isWeaponMethod;
        if (method == null) {
            method = declared("isWeapon", 3);
            isWeaponMethod = method;
        }
        return method;
    }

    private static Method methodHasRequirements() throws Exception {
        Method method = hasRequirementsMethod;
        if (method == null) {
            method = declared("hasRequirementsForWeapon", 4);
            hasRequirementsMethod = method;
        }
        return method;
    }

    private static Method methodWeaponScore() throws Exception {
        Method method = weaponScoreMethod;
        if (method == null) {
            method = declared("weaponScore", 2);
            weaponScoreMethod = method;
        }
        return method;
    }

    private static Method methodBetter() throws Exception {
        Method method = betterMethod;
        if (method == null) {
            method = declared("better", 2);
            betterMethod = method;
        }
        return method;
    }

    /**
     * Matches only on name and parameter count and takes the first hit, then makes it accessible
     * so non-public helpers can be called. If nothing matches it throws NoSuchMethodException, and
     * the caller's cache stays empty.
     */
    private static Method declared(String name, int params) throws Exception {
        for (Method method : autoClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == params) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Picks the first declared six-argument constructor. Its parameters must accept the order used
     * in consider: task, uid, stack, slot, score, priority.
     */
    private static Constructor<?> selectionCtor() throws Exception {
        Constructor<?> result = selectionCtor;
        if (result == null) {
            Class<?> selectionClass = Class.forName(
                    "com.obrera.maidupgrades.combat.AutoTaskSwitching$Selection");

            for (Constructor<?> constructor : selectionClass.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == 6) {
                    constructor.setAccessible(true);
                    result = constructor;
                    selectionCtor = constructor;
                    break;
                }
            }
        }

        if (result == null) {
            throw new NoSuchMethodException("Selection ctor");
        }

        return result;
    }

    /**
     * getDeclaredField only sees fields declared on that exact class, so an inherited slot field
     * would not be found.
     */
    private static Field slotField(Class<?> selectionClass) throws Exception {
        Field result = slotField;
        if (result == null) {
            result = selectionClass.getDeclaredField("slot");
            result.setAccessible(true);
            slotField = result;
        }
        return result;
    }

    /**
     * True only when the whole stack ends up in the backpack. It first runs a simulated pass to
     * check that everything fits, and then runs a real pass. Each pass works on its own copy of
     * the stack. Example: 16 items, slot 0 takes 10 and returns 6, slot 1 takes 6 and returns
     * empty, the loop stops, and the real pass repeats this.
     */
    private static boolean storeWholeInBackpack(Object maid, Object item) {
        try {
            Object backpack = invokeNoArgs(maid, "getAvailableBackpackInv");
            if (backpack == null) {
                return false;
            }

            // A non-numeric slot count becomes 0, so the loops never run, the copy stays non-empty
            // and the method returns false.
            int slots = number(
                    invokeCompatible(backpack, new String[]{"getSlots"}),
                    0
            ).intValue();

            Object remaining = invokeNoArgs(item, "m_41777_", "copy");

            // Simulated insert first, so nothing is moved unless the whole stack fits
            for (int slot = 0; slot < slots && !bool(invokeStatic(methodIsEmpty(), remaining), true); slot++) {
                Object skipped = invokeCompatible(
                        backpack,
                        new String[]{"insertItem"},
                        slot,
                        remaining,
                        true
                );

                // A null from insertItem keeps the previous remainder, so a slot that gives no
                // answer counts as taking nothing.
                if (skipped != null) {
                    remaining = skipped;
                }
            }

            if (!bool(invokeStatic(methodIsEmpty(), remaining), true)) {
                return false;
            }

            // A new copy is needed because the simulated pass replaced remaining with what was
            // left over.
            remaining = invokeNoArgs(item, "m_41777_", "copy");

            for (int slot = 0; slot < slots && !bool(invokeStatic(methodIsEmpty(), remaining), true); slot++) {
                Object leftover = invokeCompatible(
                        backpack,
                        new String[]{"insertItem"},
                        slot,
                        remaining,
                        false
                );

                if (leftover != null) {
                    remaining = leftover;
                }
            }

            // Reports the outcome of the real pass itself instead of assuming it matches the
            // simulation.
            return bool(invokeStatic(methodIsEmpty(), remaining), true);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads a public static field, hence get(null).
     */
    private static Object emptyStack() throws Exception {
        Object result = emptyStack;
        if (result == null) {
            result = Class.forName("net.minecraft.world.item.ItemStack")
                    .getField("f_41583_")
                    .get(null);
            emptyStack = result;
        }
        return result;
    }

    private static Object mainHand() throws Exception {
        Object result = mainHand;
        if (result == null) {
            result = Class.forName("net.minecraft.world.InteractionHand")
                    .getField("MAIN_HAND")
                    .get(null);
            mainHand = result;
        }
        return result;
    }

    private static Object offHand() throws Exception {
        Object result = offHand;
        if (result == null) {
            result = Class.forName("net.minecraft.world.InteractionHand")
                    .getField("OFF_HAND")
                    .get(null);
            offHand = result;
        }
        return result;
    }

    private static Object invokeStatic(Method method, Object... args) throws Exception {
        return method.invoke(null, args);
    }

    private static Object invokeNoArgs(Object object, String... names) throws Exception {
        return invokeCompatible(object, names);
    }

    /**
     * Tries each name in order and invokes the first method on the runtime class or a superclass
     * whose parameters accept args. A null target or no match returns null instead of throwing,
     * and callers handle null through their fallbacks.
     */
    private static Object invokeCompatible(Object object, String[] names, Object... args) throws Exception {
        if (object == null) {
            return null;
        }

        for (String name : names) {
            Method method = findMethod(object.getClass(), name, args);
            if (method != null) {
                method.setAccessible(true);
                return method.invoke(object, args);
            }
        }

        return null;
    }

    /**
     * Walks the class and then its superclasses, including non-public methods; interfaces are not
     * searched, so interface default methods are never found.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }

                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;

                for (int index = 0; index < parameters.length; index++) {
                    if (!compatible(parameters[index], args[index])) {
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
     * A null argument fits any reference type but no primitive. Primitive parameters need the
     * exact wrapper, with no widening: the boxed int slot and boolean simulate flag passed to
     * insertItem match int and boolean, but an Integer would not match a long parameter.
     */
    private static boolean compatible(Class<?> parameterType, Object argument) {
        if (argument == null) {
            return !parameterType.isPrimitive();
        }

        if (parameterType.isInstance(argument)) {
            return true;
        }

        if (!parameterType.isPrimitive()) {
            return false;
        }

        if (parameterType == boolean.class) {
            return argument instanceof Boolean;
        }

        if (parameterType == int.class) {
            return argument instanceof Integer;
        }

        if (parameterType == float.class) {
            return argument instanceof Float;
        }

        if (parameterType == double.class) {
            return argument instanceof Double;
        }

        if (parameterType == long.class) {
            return argument instanceof Long;
        }

        if (parameterType == short.class) {
            return argument instanceof Short;
        }

        if (parameterType == byte.class) {
            return argument instanceof Byte;
        }

        if (parameterType == char.class) {
            return argument instanceof Character;
        }

        return false;
    }

    /**
     * Both helpers turn a wrong-typed or null reflective result into the caller's chosen fallback.
     */
    private static boolean bool(Object value, boolean fallback) {
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    private static Number number(Object value, Number fallback) {
        return value instanceof Number ? (Number) value : fallback;
    }
}
