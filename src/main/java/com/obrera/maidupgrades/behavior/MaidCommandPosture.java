/*
 * Stands a sitting maid up while a mining or go-home command is active, looking up those services
 * by class name and calling their static checks reflectively. shouldPauseWhileSitting lets callers
 * decide whether to skip work. It stands the maid and returns false when a command is active, and
 * returns true only for a sitting maid with no command. Standing means leaving a sit entity if the
 * maid rides one, then clearing the sitting pose.
 */
package com.obrera.maidupgrades.behavior;

import java.lang.reflect.Method;

/**
 * Makes a sitting maid stand up while a mining or go-home command is active.
 */
public final class MaidCommandPosture {
    /**
     * A class here that cannot be loaded makes its check return false.
     */
    private static final String MINING_SERVICE =
        "com.obrera.maidupgrades.mining.MiningTaskService";
    private static final String HOME_DATA =
        "com.obrera.maidupgrades.home.MaidHomeData";
    private static final String VANILLA_SIT_ENTITY =
        "com.github.tartaricacid.touhoulittlemaid.entity.item.EntitySit";

    private MaidCommandPosture() {
    }

    /** True when the maid is sitting and has no movement command that should stand her up. */
    public static boolean shouldPauseWhileSitting(Object maid) {
        // A maid that is not sitting, or whose pose cannot be read, is never paused.
        if (maid == null || !isSitting(maid)) return false;
        if (hasMovementCommand(maid)) {
            ensureStanding(maid);
            return false;
        }
        return true;
    }

    public static void ensureStandingForMining(Object maid) {
        if (maid == null) return;
        if (invokeStaticBoolean(MINING_SERVICE, "isActive", maid)) {
            ensureStanding(maid);
        }
    }

    public static void ensureStandingForHome(Object maid) {
        if (maid == null) return;
        if (invokeStaticBoolean(HOME_DATA, "isGoing", maid)) {
            ensureStanding(maid);
        }
    }

    public static void ensureStanding(Object maid) {
        if (maid == null) return;
        try {
            Object vehicle = invokeNoArgs(maid, "getVehicle", "m_20202_");
            // Only the sit entity is left; riding any other vehicle is kept.
            if (vehicle != null && VANILLA_SIT_ENTITY.equals(vehicle.getClass().getName())) {
                invokeNoArgs(maid, "stopRiding", "m_8127_");
            }
        } catch (Throwable ignored) {
        }
        // Separate try so the pose is still cleared when the dismount step throws.
        try {
            invokeBoolean(maid, new String[]{"setInSittingPose", "m_21837_"}, false);
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasMovementCommand(Object maid) {
        return invokeStaticBoolean(MINING_SERVICE, "isActive", maid)
            || invokeStaticBoolean(HOME_DATA, "isGoing", maid);
    }

    private static boolean isSitting(Object maid) {
        try {
            // Tries several getter names in turn; anything but Boolean true counts as not sitting.
            Object value = invokeNoArgs(maid, "isMaidInSittingPose", "isInSittingPose", "m_21825_");
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean invokeStaticBoolean(String className, String name, Object maid) {
        try {
            // Loaded without initialization; the class initializes only when one of its methods is
            // invoked.
            Class<?> type = Class.forName(className, false, MaidCommandPosture.class.getClassLoader());
            for (Method method : type.getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                // Takes the first public method with this name and one parameter that accepts the
                // maid's runtime class; a non-Boolean result counts as false.
                if (!method.getName().equals(name) || parameters.length != 1
                    || !parameters[0].isAssignableFrom(maid.getClass())) continue;
                Object value = method.invoke(null, maid);
                return value instanceof Boolean && (Boolean) value;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Tries names in order and calls the first public no-argument match; NoSuchMethodException if
     * none exists.
     */
    private static Object invokeNoArgs(Object target, String... names) throws Exception {
        for (String name : names) {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method.invoke(target);
                }
            }
        }
        throw new NoSuchMethodException();
    }

    /**
     * Same search as invokeNoArgs, but the single parameter may be primitive or boxed boolean.
     */
    private static void invokeBoolean(Object target, String[] names, boolean value) throws Exception {
        for (String name : names) {
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (method.getName().equals(name) && parameters.length == 1
                    && (parameters[0] == boolean.class || parameters[0] == Boolean.class)) {
                    method.setAccessible(true);
                    method.invoke(target, value);
                    return;
                }
            }
        }
        throw new NoSuchMethodException();
    }
}
