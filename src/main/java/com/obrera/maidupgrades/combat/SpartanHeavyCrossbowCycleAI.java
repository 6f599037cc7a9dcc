/*
 * Runs a load, pause, aim and fire cycle, one step per call, for an entity holding a heavy
 * crossbow, and `handle` is called with the current target. Every game call goes through
 * reflection. `invokeAny` tries a list of method names along the object's class chain. Firing,
 * ammo lookup, weapon wear and the main-hand value come from static methods of a class loaded by
 * name. Each entity's progress is a `State` in a synchronized weak map keyed by the entity,
 * removed whenever the weapon, target or assist check fails. `handle` returns false only when no
 * heavy crossbow is held or combat assist is refused.
 */
package com.obrera.maidupgrades.combat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class SpartanHeavyCrossbowCycleAI {
    /**
     * Phase order is LOAD, then RELEASE_GAP, then AIM, then back to LOAD after a successful shot.
     * RELEASE_GAP is also the retry point when firing fails or no ammo is found.
     */
    private static final int PHASE_LOAD = 0;
    private static final int PHASE_RELEASE_GAP = 1;
    private static final int PHASE_AIM = 2;
    /**
     * Used when the item has no `getFullLoadTicks` or `getAimTicks` that accepts the stack and
     * returns a Number.
     */
    private static final int FALLBACK_LOAD_TICKS = 25;
    private static final int FALLBACK_AIM_TICKS = 10;
    /**
     * Gap of 2: the first call only raises ticks to 1 and returns, and the second call reaches 2
     * and starts aiming, so the entity stays idle for one call.
     */
    private static final int RELEASE_GAP_TICKS = 2;

    /**
     * Weak keys let an unreachable entity's State be dropped without an explicit clear.
     */
    private static final Map<Object, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Lookups are cached lazily; volatile makes a cached value visible to other threads, and a
     * race only repeats the lookup.
     */
    private static volatile Class<?> legacyClass;
    private static volatile Class<?> behaviorClass;
    private static volatile Method allowCombatAssist;

    private SpartanHeavyCrossbowCycleAI() {
    }

    public static boolean handle(Object entity, Object target) {
        boolean heavy = false;
        try {
            heavy = isHeavyCrossbowInMainHand(entity);
            if (!heavy) {
                clearLocal(entity);
                return false;
            }

            // A null stack here clears only the local State and still reports the call as taken,
            // since a heavy crossbow was just seen.
            Object mainHandStack = getMainHandStack(entity);
            if (mainHandStack == null) {
                clearLocal(entity);
                return true;
            }

            // A refusal goes through `reset`, which also clears the Charged tag, so a loaded bolt
            // is dropped.
            if (!allowsCombatAssist(entity)) {
                reset(entity, mainHandStack);
                return false;
            }

            Object item = itemOf(mainHandStack);
            if (item == null) {
                reset(entity, mainHandStack);
                return true;
            }

            // A missing or dead target resets too, and the charge is discarded again.
            if (target == null || !isAlive(target)) {
                reset(entity, mainHandStack);
                return true;
            }

            // Item and stack are compared by identity, so swapping in a different stack object,
            // even an equal one, restarts the cycle. A stack that is already charged skips
            // loading.
            State state = STATES.computeIfAbsent(entity, ignored -> new State());
            if (state.weaponItem != item || state.weaponStack != mainHandStack) {
                safeStopUsing(entity);
                setChargingCrossbow(entity, false);
                state.weaponItem = item;
                state.weaponStack = mainHandStack;
                state.phase = isCharged(mainHandStack) ? PHASE_RELEASE_GAP : PHASE_LOAD;
                state.ticks = 0;
            }

            // The stack's Charged tag overrides the stored phase: a lost charge forces a reload. A
            // charge found on a fresh LOAD (ticks 0) jumps to the gap, but mid-load it is ignored.
            boolean charged = isCharged(mainHandStack);
            if (!charged && state.phase != PHASE_LOAD) {
                safeStopUsing(entity);
                state.phase = PHASE_LOAD;
                state.ticks = 0;
            } else if (charged && state.phase == PHASE_LOAD && state.ticks == 0) {
                state.phase = PHASE_RELEASE_GAP;
            }

            // A missing method gives null, so the fallback applies, and `max(1, ...)` turns a zero
            // or negative result into 1 so each phase ends.
            int fullLoadTicks = Math.max(1, intValue(
                    invokeCompatible(item, "getFullLoadTicks", mainHandStack), FALLBACK_LOAD_TICKS));
            int aimTicks = Math.max(1, intValue(
                    invokeCompatible(item, "getAimTicks", mainHandStack), FALLBACK_AIM_TICKS));

            // The target is faced every call, before any phase work, so the entity turns even on
            // calls that only count.
            faceTarget(entity, target);

            switch (state.phase) {
                case PHASE_LOAD:
                    return tickLoading(entity, target, mainHandStack, state, fullLoadTicks);
                case PHASE_RELEASE_GAP:
                    return tickReleaseGap(entity, target, mainHandStack, state);
                case PHASE_AIM:
                    return tickAiming(entity, target, mainHandStack, item, state, aimTicks);
                // Any other phase value restarts loading from zero.
                default:
                    state.phase = PHASE_LOAD;
                    state.ticks = 0;
                    return true;
            }
        } catch (Throwable ignored) {
            try {
                reset(entity, getMainHandStack(entity));
            } catch (Throwable cleanupIgnored) {
                clearLocal(entity);
            }
            return heavy || safeIsHeavy(entity);
        }
    }

    /**
     * Counts calls while the entity holds use. With maxTicks 25, calls 1 to 24 return early and
     * the 25th stops use and marks the stack charged itself, so the charge never depends on the
     * item's own release logic.
     */
    private static boolean tickLoading(
            Object entity,
            Object target,
            Object stack,
            State state,
            int maxTicks) throws Exception {
        // On the first call the Charged tag is cleared, so the stack looks empty while the
        // charging pose and use animation run.
        if (state.ticks == 0) {
            safeSetCharged(stack, false);
            safeStopUsing(entity);
            setChargingCrossbow(entity, true);
            startUsingMainHand(entity);
        } else if (!isUsingItem(entity)) {
            state.ticks = 0;
            setChargingCrossbow(entity, true);
            startUsingMainHand(entity);
        }

        faceTarget(entity, target);
        state.ticks++;
        if (state.ticks < maxTicks) {
            return true;
        }

        safeStopUsing(entity);
        setChargingCrossbow(entity, false);
        safeSetCharged(stack, true);
        state.phase = PHASE_RELEASE_GAP;
        state.ticks = 0;
        return true;
    }

    /**
     * Keeps use and the charging pose off for the gap, then starts aiming only if the stack is
     * still charged; otherwise it falls back to loading.
     */
    private static boolean tickReleaseGap(
            Object entity,
            Object target,
            Object stack,
            State state) throws Exception {
        safeStopUsing(entity);
        setChargingCrossbow(entity, false);
        faceTarget(entity, target);

        state.ticks++;
        if (state.ticks < RELEASE_GAP_TICKS) {
            return true;
        }

        if (!isCharged(stack)) {
            state.phase = PHASE_LOAD;
            state.ticks = 0;
            return true;
        }

        // Use is started again so the aim phase holds the charged crossbow raised.
        startUsingMainHand(entity);
        state.phase = PHASE_AIM;
        state.ticks = 0;
        faceTarget(entity, target);
        return true;
    }

    /**
     * Holds use for aimTicks calls, then fires through the helper class. Without ammo the charge
     * is kept and the cycle loops gap then aim, so each retry takes 2 plus aimTicks calls.
     */
    private static boolean tickAiming(
            Object entity,
            Object target,
            Object stack,
            Object item,
            State state,
            int aimTicks) throws Exception {
        // A charge lost during aim, for example from a tag change elsewhere, sends the entity back
        // to loading.
        if (!isCharged(stack)) {
            safeStopUsing(entity);
            state.phase = PHASE_LOAD;
            state.ticks = 0;
            return true;
        }

        // Interrupted use restarts the aim count, so a full aim is always held before firing.
        if (!isUsingItem(entity)) {
            startUsingMainHand(entity);
            state.ticks = 0;
        }

        faceTarget(entity, target);
        state.ticks++;
        if (state.ticks < aimTicks) {
            return true;
        }

        safeStopUsing(entity);
        faceTarget(entity, target);
        Object ammo = findAmmo(entity);
        if (ammo == null) {
            state.phase = PHASE_RELEASE_GAP;
            state.ticks = 0;
            return true;
        }

        // A successful shot wears the weapon and clears the charge before the next load. A failed
        // shot re-marks the stack charged and retries after the gap.
        if (fire(entity, target, stack, item, ammo)) {
            damageWeapon(stack, entity);
            safeSetCharged(stack, false);
            setChargingCrossbow(entity, false);
            state.phase = PHASE_LOAD;
            state.ticks = 0;
        } else {
            safeSetCharged(stack, true);
            state.phase = PHASE_RELEASE_GAP;
            state.ticks = 0;
        }
        return true;
    }

    /**
     * The State is removed first, so later steps that fail do not leave stale progress. Then the
     * charge, use and charging pose are all cleared.
     */
    private static void reset(Object entity, Object stack) {
        clearLocal(entity);
        try {
            safeSetCharged(stack, false);
        } catch (Throwable ignored) {
        }
        safeStopUsing(entity);
        setChargingCrossbow(entity, false);
    }

    private static void clearLocal(Object entity) {
        if (entity != null) {
            STATES.remove(entity);
        }
    }

    /**
     * The static `allowCombatAssist(Object)` is looked up once on the behavior class and cached. A
     * non-Boolean result or any failure, including a missing class or method, counts as allowed.
     */
    private static boolean allowsCombatAssist(Object entity) {
        try {
            Method method = allowCombatAssist;
            if (method == null) {
                Class<?> clazz = behaviorClass;
                if (clazz == null) {
                    clazz = Class.forName(
                            "com.obrera.maidupgrades.behavior.MaidBehaviorData");
                    behaviorClass = clazz;
                }
                method = clazz.getMethod("allowCombatAssist", Object.class);
                method.setAccessible(true);
                allowCombatAssist = method;
            }
            Object value = method.invoke(null, entity);
            return !(value instanceof Boolean) || (Boolean) value;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Class names are compared up the superclass chain, so subclasses match without linking
     * against the crossbow mod's class.
     */
    private static boolean isHeavyCrossbowInMainHand(Object entity) throws Exception {
        Object item = itemOf(getMainHandStack(entity));
        if (item == null) {
            return false;
        }
        for (Class<?> current = item.getClass(); current != null; current = current.getSuperclass()) {
            if ("com.oblivioussp.spartanweaponry.item.HeavyCrossbowItem"
                    .equals(current.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean safeIsHeavy(Object entity) {
        try {
            return isHeavyCrossbowInMainHand(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any non-Boolean result counts as alive.
     */
    private static boolean isAlive(Object entity) throws Exception {
        Object value = invokeAny(entity, new String[] {"isAlive", "m_6084_"});
        return !(value instanceof Boolean) || (Boolean) value;
    }

    private static Object getMainHandStack(Object entity) throws Exception {
        return invokeAny(entity, new String[] {"getMainHandItem", "m_21205_"});
    }

    private static Object itemOf(Object stack) throws Exception {
        return stack == null ? null : invokeAny(stack, new String[] {"getItem", "m_41720_"});
    }

    /**
     * A failed call or non-Boolean result counts as not using, which makes loading and aiming
     * restart their counts.
     */
    private static boolean isUsingItem(Object entity) {
        try {
            Object value = invokeAny(entity, new String[] {"isUsingItem", "m_6117_"});
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the boolean "Charged" from the stack's tag; any failure or missing tag reads as
     * uncharged.
     */
    private static boolean isCharged(Object stack) {
        if (stack == null) {
            return false;
        }
        try {
            Object tag = invokeAny(stack,
                    new String[] {"getOrCreateTag", "m_41783_"});
            if (tag == null) {
                return false;
            }
            Object value = invokeAny(tag,
                    new String[] {"getBoolean", "m_128471_"},
                    "Charged");
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes "Charged" into the stack's tag. The helper class's `setCharged(stack, boolean)` is
     * tried only when the tag call threw or gave null, and all failures are swallowed.
     */
    private static void safeSetCharged(Object stack, boolean charged) {
        if (stack == null) {
            return;
        }
        try {
            Object tag = invokeAny(stack,
                    new String[] {"getOrCreateTag", "m_41784_"});
            if (tag != null) {
                invokeAny(tag,
                        new String[] {"putBoolean", "m_128379_"},
                        "Charged",
                        charged);
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            legacyMethod("setCharged", 2).invoke(null, stack, charged);
        } catch (Throwable ignored) {
        }
    }

    private static void startUsingMainHand(Object entity) throws Exception {
        // The hand argument comes from the helper class's `mainHand()`, so this throws if that
        // class or method is absent.
        invokeAny(entity, new String[] {"startUsingItem", "m_6672_"}, mainHand());
    }

    private static void safeStopUsing(Object entity) {
        try {
            invokeAny(entity, new String[] {"stopUsingItem", "m_21253_"});
        } catch (Throwable ignored) {
        }
    }

    private static void setChargingCrossbow(Object entity, boolean charging) {
        try {
            invokeAny(entity,
                    new String[] {"setChargingCrossbow", "m_6136_"},
                    charging);
        } catch (Throwable ignored) {
        }
    }

    /**
     * First tries `setLookAt(target, 30f, 30f)`, then the single-argument form; if both fail the
     * entity simply does not turn this call.
     */
    private static void faceTarget(Object entity, Object target) {
        try {
            Object controls = invokeAny(entity,
                    new String[] {"getLookControl", "m_21563_"});
            if (controls == null) {
                return;
            }
            try {
                invokeAny(controls,
                        new String[] {"setLookAt", "m_24950_"},
                        target,
                        30.0F,
                        30.0F);
            } catch (Throwable ignored) {
                invokeAny(controls,
                        new String[] {"setLookAt", "m_24950_"},
                        target);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns whatever the helper's `findBoltAmmo` gives; null means no ammo and keeps the charge
     * for a retry.
     */
    private static Object findAmmo(Object entity) throws Exception {
        return legacyMethod("findBoltAmmo", 1).invoke(null, entity);
    }

    private static Object mainHand() throws Exception {
        return legacyMethod("mainHand", 0).invoke(null);
    }

    private static boolean fire(
            Object entity,
            Object target,
            Object stack,
            Object item,
            Object ammo) throws Exception {
        // Only a Boolean true counts as a shot; any other result is treated as a failed fire.
        Object value = legacyMethod("fire", 5)
                .invoke(null, entity, target, stack, item, ammo);
        return value instanceof Boolean && (Boolean) value;
    }

    private static void damageWeapon(Object stack, Object entity) {
        try {
            legacyMethod("damageWeapon", 2).invoke(null, stack, entity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The class is cached, but the method is found on every call by scanning the declared methods
     * for the first static one with this name and parameter count. If none matches, it throws
     * NoSuchMethodException naming "name/count".
     */
    private static Method legacyMethod(String name, int parameterCount) throws Exception {
        Class<?> clazz = legacyClass;
        if (clazz == null) {
            clazz = Class.forName(
                    "com.obrera.maidupgrades.combat.SpartanHeavyCrossbowAI");
            legacyClass = clazz;
        }
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == parameterCount
                    && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name + "/" + parameterCount);
    }

    /**
     * Unlike `invokeAny`, a null target or no matching method gives null instead of throwing,
     * which lets callers fall back through `intValue`.
     */
    private static Object invokeCompatible(
            Object target,
            String name,
            Object... args) throws Exception {
        if (target == null) {
            return null;
        }
        Method method = findCompatible(target.getClass(),
                new String[] {name},
                args);
        if (method == null) {
            return null;
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private static Object invokeAny(
            Object target,
            String[] names,
            Object... args) throws Exception {
        if (target == null) {
            return null;
        }
        Method method = findCompatible(target.getClass(), names, args);
        if (method == null) {
            throw new NoSuchMethodException(String.join("/", names));
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Declared methods are searched from the class upward, which reaches non-public ones, then
     * public methods, which also covers interface defaults. The first match wins, and the order
     * within one class follows `getDeclaredMethods`, which is unspecified.
     */
    private static Method findCompatible(
            Class<?> targetClass,
            String[] names,
            Object[] args) {
        for (Class<?> current = targetClass; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (named(method, names)
                        && method.getParameterCount() == args.length
                        && compatible(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        for (Method method : targetClass.getMethods()) {
            if (named(method, names)
                    && method.getParameterCount() == args.length
                    && compatible(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean named(Method method, String[] names) {
        for (String name : names) {
            if (method.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null fits only reference parameters. Other arguments must be instances of the parameter
     * type, with primitives checked through their wrapper and no widening, so an Integer does not
     * match a long parameter.
     */
    private static boolean compatible(Class<?>[] types, Object[] args) {
        for (int index = 0; index < types.length; index++) {
            Object value = args[index];
            if (value == null) {
                if (types[index].isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (!wrap(types[index]).isInstance(value)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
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

    private static int intValue(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Starts in LOAD with ticks 0. `weaponItem` and `weaponStack` record the identity of the last
     * seen weapon so a swap can be detected.
     */
    private static final class State {
        int phase = PHASE_LOAD;
        int ticks = 0;
        Object weaponItem;
        Object weaponStack;
    }
}
