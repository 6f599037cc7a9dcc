/*
 * Stores a maid's marked home and travel flags in its persistent tag, and swaps the maid's own
 * schedule home settings while it travels. markHome records block and exact coordinates, dimension
 * and yaw. startGoHome works only in the home's dimension: it backs up the native home mode and
 * schedule, disables home mode and sets the go flag. arrived clears the flags and tries to install
 * the marked point as the native home, otherwise restoring the backup; stopTravel restores any
 * pending backup. B_VALID marks a backup that has not yet been consumed.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

public final class MaidHomeData {

    /**
     * K_SET marks that a home exists; K_EXACT marks that the double coordinates under K_XD, K_YD
     * and K_ZD were written.
     */
    public static final String K_SET = "MaidUpgradesHomeSet";
    public static final String K_X = "MaidUpgradesHomeX";
    public static final String K_Y = "MaidUpgradesHomeY";
    public static final String K_Z = "MaidUpgradesHomeZ";
    public static final String K_DIM = "MaidUpgradesHomeDim";
    public static final String K_EXACT = "MaidUpgradesHomeExact";
    public static final String K_XD = "MaidUpgradesHomeExactX";
    public static final String K_YD = "MaidUpgradesHomeExactY";
    public static final String K_ZD = "MaidUpgradesHomeExactZ";
    public static final String K_YAW = "MaidUpgradesHomeYaw";
    public static final String K_GO = "MaidUpgradesGoHome";
    public static final String K_STAY = "MaidUpgradesStayHome";
    /**
     * Keys for the native home backup; B_VALID is true while a backup is waiting to be restored or
     * consumed.
     */
    private static final String B_VALID = "MaidUpgradesPrevHomeValid";
    private static final String B_HOME_ENABLED = "MaidUpgradesPrevHomeEnabled";
    private static final String B_CONFIGURED = "MaidUpgradesPrevScheduleConfigured";
    private static final String B_DIM = "MaidUpgradesPrevScheduleDim";
    private static final String B_WX = "MaidUpgradesPrevWorkX";
    private static final String B_WY = "MaidUpgradesPrevWorkY";
    private static final String B_WZ = "MaidUpgradesPrevWorkZ";
    private static final String B_IX = "MaidUpgradesPrevIdleX";
    private static final String B_IY = "MaidUpgradesPrevIdleY";
    private static final String B_IZ = "MaidUpgradesPrevIdleZ";
    private static final String B_SX = "MaidUpgradesPrevSleepX";
    private static final String B_SY = "MaidUpgradesPrevSleepY";
    private static final String B_SZ = "MaidUpgradesPrevSleepZ";

    private MaidHomeData() {
    }

    /**
     * Writes nothing and returns false when the maid has no persistent tag or block position;
     * otherwise it stores both integer block and exact double coordinates.
     */
    public static boolean markHome(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        Object pos = MaidReflectionHelper.blockPos(maid);
        if (tag == null || pos == null) return false;
        MaidReflectionHelper.putInt(tag, K_X, MaidReflectionHelper.posX(pos));
        MaidReflectionHelper.putInt(tag, K_Y, MaidReflectionHelper.posY(pos));
        MaidReflectionHelper.putInt(tag, K_Z, MaidReflectionHelper.posZ(pos));
        MaidReflectionHelper.putString(tag, K_DIM, MaidReflectionHelper.dimension(maid));
        MaidReflectionHelper.putDouble(tag, K_XD, MaidReflectionHelper.x(maid));
        MaidReflectionHelper.putDouble(tag, K_YD, MaidReflectionHelper.y(maid));
        MaidReflectionHelper.putDouble(tag, K_ZD, MaidReflectionHelper.z(maid));
        MaidReflectionHelper.putDouble(tag, K_YAW, MaidReflectionHelper.yaw(maid));
        MaidReflectionHelper.putBool(tag, K_EXACT, true);
        MaidReflectionHelper.putBool(tag, K_SET, true);
        return true;
    }

    public static boolean hasHome(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        return tag != null && MaidReflectionHelper.getBool(tag, K_SET);
    }

    public static int homeX(Object maid) {
        return MaidReflectionHelper.getInt(MaidReflectionHelper.persistent(maid), K_X);
    }

    public static int homeY(Object maid) {
        return MaidReflectionHelper.getInt(MaidReflectionHelper.persistent(maid), K_Y);
    }

    public static int homeZ(Object maid) {
        return MaidReflectionHelper.getInt(MaidReflectionHelper.persistent(maid), K_Z);
    }

    public static String homeDim(Object maid) {
        return MaidReflectionHelper.getString(MaidReflectionHelper.persistent(maid), K_DIM);
    }

    /**
     * Uses the stored exact X when K_EXACT is set; otherwise it uses the block centre, so home X
     * 10 gives 10.5.
     */
    public static double homeExactX(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        return tag != null && MaidReflectionHelper.getBool(tag, K_EXACT)
                ? MaidReflectionHelper.getDouble(tag, K_XD) : homeX(maid) + 0.5D;
    }

    /**
     * The fallback Y is not offset, because it is already the block's floor.
     */
    public static double homeExactY(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        return tag != null && MaidReflectionHelper.getBool(tag, K_EXACT)
                ? MaidReflectionHelper.getDouble(tag, K_YD) : homeY(maid);
    }

    public static double homeExactZ(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        return tag != null && MaidReflectionHelper.getBool(tag, K_EXACT)
                ? MaidReflectionHelper.getDouble(tag, K_ZD) : homeZ(maid) + 0.5D;
    }

    public static boolean isGoing(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        return tag != null && MaidReflectionHelper.getBool(tag, K_GO);
    }

    public static boolean isStaying(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        return tag != null && MaidReflectionHelper.getBool(tag, K_STAY);
    }

    public static boolean isIndependent(Object maid) {
        return isGoing(maid) || isStaying(maid);
    }

    /**
     * Returns false without changes when there is no home, the home dimension is missing or empty,
     * or it differs from the maid's current dimension string.
     */
    public static boolean startGoHome(Object maid) {
        if (!hasHome(maid)) return false;
        String dim = MaidReflectionHelper.dimension(maid);
        String home = homeDim(maid);
        if (home == null || home.isEmpty() || !home.equals(dim)) return false;
        Object tag = MaidReflectionHelper.persistent(maid);
        if (tag == null) return false;
        // A backup is taken only when none is pending. A second start before arrival therefore
        // keeps the first backup rather than capturing home mode already switched off below.
        if (!MaidReflectionHelper.getBool(tag, B_VALID)) backupNativeHome(maid, tag);
        setNativeHomeEnabled(maid, false);
        MaidReflectionHelper.putBool(tag, K_STAY, false);
        MaidReflectionHelper.putBool(tag, K_GO, true);
        return true;
    }

    public static void arrived(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        if (tag == null) return;
        MaidReflectionHelper.putBool(tag, K_GO, false);
        MaidReflectionHelper.putBool(tag, K_STAY, false);
        // On success the backup is dropped, because the marked point is now the native home; on
        // failure the saved settings are put back.
        if (applyMarkedPointAsNativeHome(maid)) {
            MaidReflectionHelper.putBool(tag, B_VALID, false);
        } else {
            restoreNativeHome(maid, tag);
        }
    }

    /**
     * Ends travel without adopting the marked point and restores the native settings if a backup
     * is pending.
     */
    public static void stopTravel(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        if (tag == null) return;
        MaidReflectionHelper.putBool(tag, K_GO, false);
        MaidReflectionHelper.putBool(tag, K_STAY, false);
        restoreNativeHome(maid, tag);
    }

    /**
     * Only the stay flag is cleared; going state and any backup stay as they are.
     */
    public static void clearStay(Object maid) {
        Object tag = MaidReflectionHelper.persistent(maid);
        if (tag != null) MaidReflectionHelper.putBool(tag, K_STAY, false);
    }

    /**
     * Missing or non-Boolean answers are stored as false; schedule fields are saved only when the
     * maid returns a schedule.
     */
    private static void backupNativeHome(Object maid, Object tag) {
        try {
            Object enabled = MaidReflectionHelper.invokeFirst(maid, new String[]{"isHomeModeEnable"});
            MaidReflectionHelper.putBool(tag, B_HOME_ENABLED,
                    enabled instanceof Boolean b && b);
            Object schedule = getSchedule(maid);
            if (schedule != null) {
                Object configured = MaidReflectionHelper.invokeFirst(schedule, new String[]{"isConfigured"});
                MaidReflectionHelper.putBool(tag, B_CONFIGURED,
                        configured instanceof Boolean b && b);
                backupPos(tag, schedule, "getWorkPos", B_WX, B_WY, B_WZ);
                backupPos(tag, schedule, "getIdlePos", B_IX, B_IY, B_IZ);
                backupPos(tag, schedule, "getSleepPos", B_SX, B_SY, B_SZ);
                Object dim = MaidReflectionHelper.invokeFirst(schedule, new String[]{"getDimension"});
                if (dim != null) MaidReflectionHelper.putString(tag, B_DIM, dim.toString());
            }
            MaidReflectionHelper.putBool(tag, B_VALID, true);
        } catch (Throwable t) {
            MaidReflectionHelper.putBool(tag, B_VALID, true);
        }
    }

    private static void backupPos(Object tag, Object schedule, String getter,
                                   String x, String y, String z) {
        // A null position writes nothing, leaving any earlier values under those keys.
        Object pos = MaidReflectionHelper.invokeFirst(schedule, new String[]{getter});
        if (pos == null) return;
        MaidReflectionHelper.putInt(tag, x, MaidReflectionHelper.posX(pos));
        MaidReflectionHelper.putInt(tag, y, MaidReflectionHelper.posY(pos));
        MaidReflectionHelper.putInt(tag, z, MaidReflectionHelper.posZ(pos));
    }

    private static Object getSchedule(Object maid) {
        return MaidReflectionHelper.invokeFirst(maid, new String[]{"getSchedulePos"});
    }

    private static void setNativeHomeEnabled(Object maid, boolean enabled) {
        MaidReflectionHelper.invokeFirst(maid, new String[]{"setHomeModeEnable"}, enabled);
    }

    /**
     * Points work, idle and sleep at the marked block, then enables home mode on the maid and on
     * the schedule. Success is judged by reading home mode back from the maid, and any exception
     * counts as failure.
     */
    private static boolean applyMarkedPointAsNativeHome(Object maid) {
        try {
            Object schedule = getSchedule(maid);
            Object home = MaidReflectionHelper.newBlockPos(
                    homeX(maid), homeY(maid), homeZ(maid));
            if (schedule == null || home == null) return false;
            MaidReflectionHelper.invokeFirst(schedule, new String[]{"setConfigured"}, Boolean.FALSE);
            MaidReflectionHelper.invokeFirst(schedule, new String[]{"setWorkPos"}, home);
            MaidReflectionHelper.invokeFirst(schedule, new String[]{"setIdlePos"}, home);
            MaidReflectionHelper.invokeFirst(schedule, new String[]{"setSleepPos"}, home);
            setNativeHomeEnabled(maid, true);
            MaidReflectionHelper.invokeFirst(schedule, new String[]{"setHomeModeEnable"}, maid, home);
            Object enabled = MaidReflectionHelper.invokeFirst(maid, new String[]{"isHomeModeEnable"});
            return enabled instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void restoreNativeHome(Object maid, Object tagObject) {
        // Without a pending backup, nothing is restored.
        if (tagObject == null || !MaidReflectionHelper.getBool(tagObject, B_VALID)) return;
        Object schedule = null;
        try {
            schedule = getSchedule(maid);
            if (schedule != null) {
                Object work = MaidReflectionHelper.newBlockPos(MaidReflectionHelper.getInt(tagObject, B_WX),
                        MaidReflectionHelper.getInt(tagObject, B_WY), MaidReflectionHelper.getInt(tagObject, B_WZ));
                Object idle = MaidReflectionHelper.newBlockPos(MaidReflectionHelper.getInt(tagObject, B_IX),
                        MaidReflectionHelper.getInt(tagObject, B_IY), MaidReflectionHelper.getInt(tagObject, B_IZ));
                Object sleep = MaidReflectionHelper.newBlockPos(MaidReflectionHelper.getInt(tagObject, B_SX),
                        MaidReflectionHelper.getInt(tagObject, B_SY), MaidReflectionHelper.getInt(tagObject, B_SZ));
                if (work != null) MaidReflectionHelper.invokeFirst(schedule, new String[]{"setWorkPos"}, work);
                if (idle != null) MaidReflectionHelper.invokeFirst(schedule, new String[]{"setIdlePos"}, idle);
                if (sleep != null) MaidReflectionHelper.invokeFirst(schedule, new String[]{"setSleepPos"}, sleep);
                // The dimension is rebuilt as a ResourceLocation from the stored string and is
                // skipped when absent or not constructible.
                Object dim = newResourceLocation(MaidReflectionHelper.getString(tagObject, B_DIM));
                if (dim != null) MaidReflectionHelper.invokeFirst(schedule, new String[]{"setDimension"}, dim);
                MaidReflectionHelper.invokeFirst(schedule, new String[]{"setConfigured"},
                        MaidReflectionHelper.getBool(tagObject, B_CONFIGURED));
            }
            boolean enabled = MaidReflectionHelper.getBool(tagObject, B_HOME_ENABLED);
            setNativeHomeEnabled(maid, enabled);
            // restrictTo runs only when home mode is restored as enabled and a schedule exists.
            if (enabled && schedule != null) {
                MaidReflectionHelper.invokeFirst(schedule, new String[]{"restrictTo"}, maid);
            }
        } catch (Throwable ignored) {
            // If restoring the schedule throws, the saved home-mode flag is still applied.
            setNativeHomeEnabled(maid, MaidReflectionHelper.getBool(tagObject, B_HOME_ENABLED));
        } finally {
            // Clearing the flag in finally means a backup is applied at most once, even when
            // restoring fails.
            MaidReflectionHelper.putBool(tagObject, B_VALID, false);
        }
    }

    /**
     * Returns null for a null or empty string, or when the ResourceLocation constructor is
     * unavailable or throws.
     */
    private static Object newResourceLocation(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            Class<?> resourceLocation = Class.forName("net.minecraft.resources.ResourceLocation");
            return resourceLocation.getConstructor(String.class).newInstance(value);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
