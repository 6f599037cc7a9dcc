/*
 * Spreads a single block break over many calls per maid, the way a player holds the attack button.
 * A per-maid State tracks the target position, ticks done and ticks needed, and the last crack
 * stage sent. prepareInterval readies the tool once per target and returns 1, so breakGradually
 * adds exactly one tick per call, shows crack stages and swings, and breaks through
 * FlexibleMiningQuery.breakAt once enough ticks have passed. A thread-local flag, set only while a
 * break is still in progress, tells the caller to keep its target. pauseForMovement restarts
 * progress, and clear drops the state.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class GradualBlockBreakService {
    /**
     * Weak keys let an entry disappear once its maid is no longer referenced. All access
     * synchronizes on this map.
     */
    private static final Map<Object, State> STATES = new WeakHashMap<>();
    /**
     * Per thread, so a flag set during breakGradually is read back by consumeKeepTargetFlag on the
     * same thread.
     */
    private static final ThreadLocal<Boolean> KEEP_TARGET = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private GradualBlockBreakService() {}

    /**
     * A new target position clears the old crack overlay and resets the state. The tool is
     * optimized only once per target; a failure is ignored, but it still counts as prepared. The
     * interval is clamped to 4..14 (20 becomes 14, 2 becomes 4), and requiredTicks is zeroed so
     * the next breakGradually recomputes timing.
     */
    public static int prepareInterval(Object maid, Object level, int x, int y, int z, int baseInterval) {
        KEEP_TARGET.set(Boolean.FALSE);
        if (maid == null || level == null) return Math.max(1, baseInterval);
        State state = state(maid);
        if (!state.sameTarget(x, y, z)) {
            clearVisual(state);
            state.resetTarget(x, y, z);
        }
        if (!state.toolPrepared) {
            try {
                MiningToolOptimizer.optimizeForTarget(maid, level, x, y, z, Math.max(1, baseInterval));
            } catch (Throwable ignored) {}
            state.toolPrepared = true;
            state.levelBaseInterval = Math.max(4, Math.min(14, baseInterval));
            state.requiredTicks = 0;
        }
        // Progress is counted per call; the break duration is computed in initializeTiming.
        return 1;
    }

    /**
     * Returns "PROGRESS: n/9" while working, a FAILED or REFUSED message, or whatever breakAt
     * returns. The target recheck runs only when both the target and the block id are known.
     */
    public static String breakGradually(Object maid, Object level, Object pos, Object blockState, String target) {
        KEEP_TARGET.set(Boolean.FALSE);
        if (maid == null || level == null || pos == null || blockState == null) {
            return "FAILED: target unavailable.";
        }
        int x = MaidReflectionHelper.posX(pos), y = MaidReflectionHelper.posY(pos), z = MaidReflectionHelper.posZ(pos);
        State state = state(maid);
        if (!state.sameTarget(x, y, z)) {
            clearVisual(state);
            state.resetTarget(x, y, z);
        }
        // Refreshed on every call so sendCrack can reach the maid, level and position.
        state.maid = new WeakReference<>(maid);
        state.level = new WeakReference<>(level);
        state.pos = pos;

        String actual;
        try {
            actual = MiningLegacyBridge.blockId(blockState);
        } catch (Throwable ignored) {
            actual = null;
        }
        if (target != null && actual != null && !FlexibleMiningQuery.matchesBlockState(blockState, target)) {
            clear(maid);
            return "FAILED: target changed before mining.";
        }

        if (state.requiredTicks <= 0) {
            String error = initializeTiming(maid, level, pos, blockState, state);
            if (error != null) {
                clear(maid);
                return error;
            }
        }

        state.progressTicks++;
        // Example: requiredTicks 20 and progressTicks 7 give floor(3.5)=3. The result is clamped
        // to the 0..9 crack stages.
        int stage = Math.min(9, Math.max(0,
                (int) Math.floor((state.progressTicks * 10.0) / Math.max(1, state.requiredTicks))));
        if (stage != state.lastStage) {
            sendCrack(state, stage);
            state.lastStage = stage;
        }
        // Swing once every four ticks.
        if ((state.progressTicks & 3) == 1) {
            try { MiningLegacyBridge.swingCompat(maid); } catch (Throwable ignored) {}
        }

        if (state.progressTicks < state.requiredTicks) {
            KEEP_TARGET.set(Boolean.TRUE);
            return "PROGRESS: " + stage + "/9";
        }

        // Stage −1 removes the overlay before the block is broken; removeState below therefore
        // skips a second clear.
        sendCrack(state, -1);
        String result;
        try {
            result = FlexibleMiningQuery.breakAt(maid, level, pos, blockState, target);
        } catch (Throwable ignored) {
            result = "FAILED: exception while breaking target.";
        }
        if (result != null && result.startsWith("SUCCESS:")) {
            removeState(maid, false);
        } else {
            removeState(maid, false);
        }
        return result;
    }

    public static boolean consumeKeepTargetFlag() {
        boolean active = Boolean.TRUE.equals(KEEP_TARGET.get());
        KEEP_TARGET.set(Boolean.FALSE);
        return active;
    }

    /**
     * Only acts once progress has started. It keeps the target and toolPrepared, so the tool is
     * not re-optimized, but the break time is recomputed and progress starts over.
     */
    public static void pauseForMovement(Object maid) {
        if (maid == null) return;
        State state;
        synchronized (STATES) { state = STATES.get(maid); }
        if (state == null || state.progressTicks <= 0) return;
        sendCrack(state, -1);
        state.progressTicks = 0;
        state.lastStage = -2;
        state.requiredTicks = 0;
    }

    public static void clear(Object maid) {
        removeState(maid, true);
        KEEP_TARGET.set(Boolean.FALSE);
    }

    /**
     * Hardness defaults to 1.0 if unreadable. A negative value is refused, and zero needs a single
     * tick. Example: hardness 2, tool speed 6, harvestable: 6/2/30=0.1 per tick, ×14/14 gives 10
     * ticks; with an interval of 7 it gives 5. The result is capped at 400 ticks.
     */
    private static String initializeTiming(Object maid, Object level, Object pos, Object blockState, State state) {
        float hardness = number(MaidReflectionHelper.invokeFirst(blockState,
                new String[]{"getDestroySpeed", "m_60800_"}, level, pos), 1.0f);
        if (hardness < 0.0f) return "REFUSED: The target block is unbreakable.";
        if (hardness == 0.0f) { state.requiredTicks = 1; return null; }

        UniversalMiningCompat.ToolCheck check;
        try { check = UniversalMiningCompat.checkTool(maid, blockState); }
        catch (Throwable ignored) { check = null; }
        // A failed check aborts with its message. A check that threw proceeds with bare-hand
        // values.
        if (check != null && !check.ok()) return check.message;

        float efficiency = 1.0f;
        boolean canHarvest = false;
        if (check != null && check.choice != null) {
            efficiency = Math.max(1.0f, check.choice.speed);
            canHarvest = check.choice.correct || check.choice.actionMatch;
        }
        boolean needsHarvestTool = Boolean.TRUE.equals(bool(MaidReflectionHelper.invokeFirst(blockState,
                new String[]{"requiresCorrectToolForDrops", "m_60834_"})));
        // The slower divisor applies only when the block needs a correct tool and the chosen tool
        // cannot harvest it.
        double perItemDivisor = canHarvest || !needsHarvestTool ? 30.0 : 100.0;
        double normalPerTick = (efficiency / hardness) / perItemDivisor;
        normalPerTick *= 14.0 / Math.max(4, state.levelBaseInterval);
        state.requiredTicks = Math.max(1, Math.min(400, (int) Math.ceil(1.0 / Math.max(0.0001, normalPerTick))));
        return null;
    }

    /**
     * Uses the maid's entity id as breaker id, or its identity hash if that is unavailable. Stage
     * −1 clears the overlay, and errors are swallowed.
     */
    private static void sendCrack(State state, int stage) {
        if (state == null || state.level == null || state.pos == null || state.maid == null) return;
        Object maid = state.maid.get(), level = state.level.get();
        if (maid == null || level == null) return;
        try {
            Object id = MaidReflectionHelper.invokeFirst(maid, new String[]{"getId", "m_19879_"});
            int breakerId = id instanceof Number n ? n.intValue() : System.identityHashCode(maid);
            MaidReflectionHelper.invokeFirst(level,
                    new String[]{"destroyBlockProgress", "m_6801_"}, breakerId, state.pos, stage);
        } catch (Throwable ignored) {}
    }

    private static State state(Object key) {
        synchronized (STATES) { return STATES.computeIfAbsent(key, ignored -> new State()); }
    }

    private static void removeState(Object key, boolean clearVisual) {
        State old;
        synchronized (STATES) { old = STATES.remove(key); }
        if (clearVisual && old != null) clearVisual(old);
    }

    /**
     * Sends a clear only if a real stage (0..9) was shown.
     */
    private static void clearVisual(State state) {
        if (state != null && state.lastStage >= 0) sendCrack(state, -1);
    }

    private static Boolean bool(Object value) {
        return value instanceof Boolean b ? b : null;
    }

    private static float number(Object value, float fallback) {
        return value instanceof Number n ? n.floatValue() : fallback;
    }

    /**
     * Coordinates of MIN_VALUE mean no target yet. lastStage −2 differs from every real stage and
     * from −1, so the first update is always sent.
     */
    private static final class State {
        int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE, z = Integer.MIN_VALUE;
        int progressTicks, requiredTicks;
        int lastStage = -2;
        int levelBaseInterval = 14;
        boolean toolPrepared;
        WeakReference<Object> maid, level;
        Object pos;

        boolean sameTarget(int nx, int ny, int nz) { return x == nx && y == ny && z == nz; }

        void resetTarget(int nx, int ny, int nz) {
            x = nx; y = ny; z = nz;
            progressTicks = 0;
            requiredTicks = 0;
            lastStage = -2;
            levelBaseInterval = 14;
            toolPrepared = false;
            pos = null;
        }
    }
}
