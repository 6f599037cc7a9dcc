/*
 * Runs, once per call to tick, a maid's block-breaking order whose settings and progress sit in
 * the maid's persistent data under the K_* keys. Each tick checks the order is still active and
 * its task unchanged, then locks one target block, walks toward it, and mines it when the maid is
 * within six blocks. Per-maid working memory lives in a State kept in a weak, synchronized map
 * keyed by the entity. That memory is rebuilt whenever the block name or requested count changes.
 * finish and clearIfIdle drop the State and clear persistent mining, so a later order starts from
 * scratch.
 */
package com.obrera.maidupgrades.mining;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.behavior.CowardEscapeAI;
import com.obrera.maidupgrades.behavior.MaidCommandPosture;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.MiningTraversalSupport;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class MiningV2Controller {
    private static final String K_ACTIVE = "MaidUpgradesBreakBlocks_Active";
    private static final String K_BLOCK = "MaidUpgradesBreakBlocks_Block";
    private static final String K_REQUESTED = "MaidUpgradesBreakBlocks_Requested";
    private static final String K_REMAIN = "MaidUpgradesBreakBlocks_Remaining";
    private static final String K_TX = "MaidUpgradesBreakBlocks_TargetX";
    private static final String K_TY = "MaidUpgradesBreakBlocks_TargetY";
    private static final String K_TZ = "MaidUpgradesBreakBlocks_TargetZ";
    private static final String K_HAS_TARGET = "MaidUpgradesBreakBlocks_HasTarget";
    private static final String K_STATUS = "MaidUpgradesBreakBlocks_Status";

    private static final int DETECTION_RADIUS = 10;
    private static final int VERTICAL_RADIUS = 5;
    private static final int SEARCH_INTERVAL = 10;

    private static final double REACH = 3.0D;
    private static final double REACH_SQ = REACH * REACH;
    private static final double APPROACH_STANDOFF = 2.2D;
    private static final double MOVE_SPEED = 0.82D;
    private static final int STUCK_TICKS = 60;
    private static final int FAILED_TARGET_COOLDOWN = 100;
    private static final double PROGRESS_EPSILON = 0.08D;
    private static final int EXPLORE_INTERVAL = 60;
    private static final double EXPLORE_STEP = 4.0D;

    /**
     * Weak keys let a State be collected along with its maid entity; every read and write of the
     * map goes through a synchronized block on the map itself.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private MiningV2Controller() {
    }

    /**
     * The posture call runs before the null check, so it receives null when maid is null. The
     * steps are ordered: escape handling and client levels stop the tick before any State is
     * touched. Only a live order on the server advances state.tick.
     */
    public static void tick(EntityMaid maid) {
        MaidCommandPosture.ensureStandingForMining(maid);
        if (maid == null) {
            return;
        }
        Object data = MaidReflectionHelper.persistent(maid);
        if (data == null || !MaidReflectionHelper.getBool(data, K_ACTIVE)) {
            clearIfIdle(maid);
            return;
        }
        MiningIndependentController.maintain(maid);
        if (CowardEscapeAI.isEscaping(maid)) {
            return;
        }
        Object level = MaidReflectionHelper.level(maid);
        if (level == null || MaidReflectionHelper.clientLevel(level)) {
            return;
        }

        State state = state(maid);
        state.tick++;
        String block = MaidReflectionHelper.getString(data, K_BLOCK);
        int requested = MaidReflectionHelper.getInt(data, K_REQUESTED);
        int remaining = MaidReflectionHelper.getInt(data, K_REMAIN);
        // block and requested together identify an order; "stone#32" differs from "stone#64", so
        // changing either value clears the target and cooldowns through resetForOrder. remaining
        // alone can change without a reset.
        String orderSignature = block + "#" + requested;
        if (!orderSignature.equals(state.orderSignature)) {
            resetForOrder(maid, data, state, orderSignature);
        }
        if (remaining <= 0) {
            finish(maid, data, "complete");
            return;
        }
        if (!isBreakBlocksTask(maid)) {
            finish(maid, data, "cancelled_task_changed");
            return;
        }
        try {
            MiningTraversalSupport.configureDoorPathing(maid);
        } catch (Throwable ignored) {
        }

        // A locked block that no longer matches the request, for example one broken by something
        // else, is dropped here so a new search can run on this same tick.
        if (state.hasTarget && !FlexibleMiningQuery.isRequestedAt(level, state.tx, state.ty, state.tz, block)) {
            clearTarget(maid, data, state);
        }
        if (!state.hasTarget) {
            // clearTarget and resetForOrder set lastSearchTick to -1, and tick grows by one per
            // call. This test therefore passes on every tick without a target, so the search
            // repeats each tick until it finds something.
            if (state.tick - state.lastSearchTick >= 1 || state.lastSearchTick < 0) {
                state.lastSearchTick = state.tick;
                int[] target = MiningTreeSession.findNextOrNearest(maid, level, block, state);
                if (target != null) {
                    lockTarget(data, state, target[0], target[1], target[2], maid);
                }
            }
            if (!state.hasTarget) {
                MaidReflectionHelper.putString(data, K_STATUS, "searching_v2");
                // Status is written before stopping, so observers see searching_v2 while the maid
                // waits in place.
                standStillWithoutTarget(maid, state);
                return;
            }
        }

        // Distances are measured from the maid's position to the block centre, hence the +0.5
        // offsets; a block at (10, 64, 0) is aimed at (10.5, 64.5, 0.5).
        double mx = MaidReflectionHelper.x(maid);
        double my = MaidReflectionHelper.y(maid);
        double mz = MaidReflectionHelper.z(maid);
        double tx = state.tx + 0.5D;
        double ty = state.ty + 0.5D;
        double tz = state.tz + 0.5D;
        double dx = tx - mx;
        double dy = ty - my;
        double dz = tz - mz;
        double distanceSq = dx * dx + dy * dy + dz * dz;
        double distance = Math.sqrt(distanceSq);
        MiningV2FixSupport.lookAtTarget(maid, tx, ty, tz);

        // The tracker is told each tick whether the maid is inside the 6-block mining radius (36 =
        // 6²). When it reports a timeout, the block is barred for 600 ticks, longer than the
        // ordinary 100-tick failure cooldown.
        if (MiningUnreachedTargetTracker.tick(maid, state.tx, state.ty, state.tz, distanceSq <= 36.0D)) {
            MiningUnreachedTargetTracker.markUnreached(maid, state.tx, state.ty, state.tz);
            state.failedX = state.tx;
            state.failedY = state.ty;
            state.failedZ = state.tz;
            state.failedUntilTick = state.tick + 600;
            MaidReflectionHelper.stopNavigation(maid);
            clearTarget(maid, data, state);
            MaidReflectionHelper.putString(data, K_STATUS, "objetivo_no_alcanzado_v2");
            return;
        }

        // Inside the mining radius stagnation no longer counts, and bestDistance is pinned to the
        // current distance. Leaving the radius later therefore measures progress from here.
        if (distanceSq <= 36.0D) {
            state.stagnantTicks = 0;
            state.bestDistance = distance;
            MiningApproachCoordinator.suppressLegacyApproach(maid);
            MaidReflectionHelper.putString(data, K_STATUS, "mining_v2");
            mineLockedTarget(maid, level, data, state, block, remaining);
            return;
        }

        // Progress counts only when the distance drops by more than PROGRESS_EPSILON. With
        // bestDistance 10.00, a distance of 9.95 gives 10.03, which is not below 10.00, so
        // stagnantTicks still rises. Small jitter cannot keep resetting the counter.
        if (distance + PROGRESS_EPSILON < state.bestDistance) {
            state.bestDistance = distance;
            state.stagnantTicks = 0;
        } else {
            state.stagnantTicks++;
        }
        // After STUCK_TICKS ticks without real progress, traversal help gets the horizontal unit
        // direction toward the target. If the maid is directly above or below, the length is about
        // zero and that step is skipped, so the block goes straight to the cooldown.
        if (state.stagnantTicks >= STUCK_TICKS) {
            double hLen = Math.sqrt(dx * dx + dz * dz);
            boolean handled = false;
            if (hLen > 0.0001D) {
                try {
                    handled = MiningTraversalSupport.tryHandleTraversal(maid, level, dx / hLen, dz / hLen);
                } catch (Throwable ignored) {
                }
            }
            if (handled) {
                state.stagnantTicks = 0;
                state.bestDistance = distance;
            } else {
                // Only one failed position is remembered; a new failure overwrites the previous
                // one along with its cooldown.
                state.failedX = state.tx;
                state.failedY = state.ty;
                state.failedZ = state.tz;
                state.failedUntilTick = state.tick + FAILED_TARGET_COOLDOWN;
                clearTarget(maid, data, state);
                MaidReflectionHelper.putString(data, K_STATUS, "restarting_search_v2");
                exploreNow(maid, state);
                return;
            }
        }
        MiningApproachCoordinator.followFarTarget(maid, tx, ty, tz, dx, dy, dz);
        MaidReflectionHelper.putString(data, K_STATUS, "moving_v2");
    }

    /**
     * The tree session and approach coordinator are cleared even when the maid is null. Persistent
     * mining is cleared only if a State existed, so repeated idle ticks after the first do not
     * clear it again.
     */
    public static void clearIfIdle(Object maidEntity) {
        MiningTreeSession.clear(maidEntity);
        MiningApproachCoordinator.clear(maidEntity);
        if (maidEntity == null) return;
        State removed;
        synchronized (STATES) {
            removed = STATES.remove(maidEntity);
        }
        if (removed != null) {
            try {
                MiningV2FixSupport.clearPersistentMining(maidEntity);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The block state is re-read from the world each tick. A block that stopped matching the
     * request unlocks the target with no cooldown. The result string's prefix decides what happens
     * next, and any exception or null result falls into the generic failure branch.
     */
    private static void mineLockedTargetDirect(EntityMaid maid, Object level, Object data, State state, String block, int remaining) {
        Object pos = MaidReflectionHelper.newBlockPos(state.tx, state.ty, state.tz);
        Object targetState = blockState(level, pos);
        if (pos == null || targetState == null || !FlexibleMiningQuery.matchesBlockState(targetState, block)) {
            clearTarget(maid, data, state);
            return;
        }
        try {
            MiningV2FixSupport.preparePersistentMining(maid, level, state.tx, state.ty, state.tz, 8);
        } catch (Throwable ignored) {
        }
        String result;
        try {
            result = MiningV2FixSupport.breakGraduallyVisible(maid, level, pos, targetState, block);
        } catch (Throwable ignored) {
            result = "FAILED: exception while breaking target.";
        }
        if (result == null) {
            result = "FAILED: unknown mining result.";
        }
        MaidReflectionHelper.putString(data, K_STATUS, result);
        if (result.startsWith("SUCCESS:")) {
            // The count is clamped at zero: with remaining 1, left becomes 0 and the order
            // finishes as complete right after the target is cleared.
            int left = Math.max(0, remaining - 1);
            MaidReflectionHelper.putInt(data, K_REMAIN, left);
            grantWorkXp(maid);
            clearTarget(maid, data, state);
            if (left <= 0) finish(maid, data, "complete");
        } else if (result.startsWith("PROGRESS:")
                || result.startsWith("BREAKING:")
                || result.startsWith("MINING:")) {
            // Still breaking: keep the target locked.
        } else if (result.startsWith("NEED_TOOL:")
                || result.startsWith("NEED_BETTER_TOOL:")
                || result.startsWith("REFUSED:")) {
            // Tool problems and refusals end the whole order rather than skipping the block, and
            // the raw result string becomes the final status.
            finish(maid, data, result);
        } else {
            // Any unrecognised result bars this block for FAILED_TARGET_COOLDOWN ticks so the next
            // search picks a different one.
            state.failedX = state.tx;
            state.failedY = state.ty;
            state.failedZ = state.tz;
            state.failedUntilTick = state.tick + FAILED_TARGET_COOLDOWN;
            clearTarget(maid, data, state);
        }
    }

    /**
     * Scans a cylinder of horizontal radius DETECTION_RADIUS and VERTICAL_RADIUS layers above and
     * below the maid's block for the closest matching block the maid's tool can break. Comparing
     * distSq >= best before any world lookup skips blocks that cannot win. Because the comparison
     * is strict, ties keep the first block found in scan order. It returns null when nothing
     * qualifies.
     */
    private static int[] findNearest(EntityMaid maid, Object level, String block, State state) {
        double mx = MaidReflectionHelper.x(maid);
        double my = MaidReflectionHelper.y(maid);
        double mz = MaidReflectionHelper.z(maid);
        // Math.floor rather than a plain cast keeps negative coordinates right: x = -0.3 gives
        // block -1, where (int) would give 0.
        int bx = (int) Math.floor(mx);
        int by = (int) Math.floor(my);
        int bz = (int) Math.floor(mz);
        double best = Double.POSITIVE_INFINITY;
        int[] out = null;
        for (int dy = -VERTICAL_RADIUS; dy <= VERTICAL_RADIUS; dy++) {
            for (int dx = -DETECTION_RADIUS; dx <= DETECTION_RADIUS; dx++) {
                for (int dz = -DETECTION_RADIUS; dz <= DETECTION_RADIUS; dz++) {
                    // Corners of the square fall outside the circle; at dx = 8, dz = 7 the sum 113
                    // exceeds 100 and is skipped.
                    if (dx * dx + dz * dz > DETECTION_RADIUS * DETECTION_RADIUS) continue;
                    int x = bx + dx;
                    int y = by + dy;
                    int z = bz + dz;
                    if (state.tick < state.failedUntilTick && x == state.failedX && y == state.failedY && z == state.failedZ) {
                        continue;
                    }
                    double ddx = x + 0.5D - mx;
                    double ddy = y + 0.5D - my;
                    double ddz = z + 0.5D - mz;
                    double distSq = ddx * ddx + ddy * ddy + ddz * ddz;
                    if (distSq >= best) continue;
                    Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
                    Object candidateState = blockState(level, pos);
                    if (candidateState == null || !FlexibleMiningQuery.matchesBlockState(candidateState, block)) continue;
                    UniversalMiningCompat.ToolCheck tool = UniversalMiningCompat.checkTool(maid, candidateState);
                    if (tool == null || !tool.ok()) continue;
                    best = distSq;
                    out = new int[]{x, y, z};
                }
            }
        }
        return out;
    }

    /**
     * Aims at a point APPROACH_STANDOFF blocks short of the target along the horizontal line
     * toward it. A target centre 10 blocks due east gives a goal 7.8 blocks east. The maid's own
     * height is kept unless the target is more than 2.4 blocks above or below.
     */
    private static void approach(EntityMaid maid, double tx, double ty, double tz, double dx, double dy, double dz) {
        double mx = MaidReflectionHelper.x(maid);
        double my = MaidReflectionHelper.y(maid);
        double mz = MaidReflectionHelper.z(maid);
        double h = Math.sqrt(dx * dx + dz * dz);
        double gx = tx;
        double gz = tz;
        if (h > 0.0001D) {
            gx = tx - (dx / h) * APPROACH_STANDOFF;
            gz = tz - (dz / h) * APPROACH_STANDOFF;
        }
        double gy = Math.abs(dy) <= 2.4D ? my : ty;
        MaidReflectionHelper.navigate(maid, gx, gy, gz, MOVE_SPEED);
    }

    private static void standStillWithoutTarget(EntityMaid maid, State state) {
        // Without a target the maid stands still instead of wandering.
        MaidReflectionHelper.stopNavigation(maid);
    }

    /**
     * Cycles through eight compass directions, one per call, using the low three bits of
     * exploreStep. Each direction is normalised, so diagonal step 1, (1, 1), moves about 2.83
     * blocks on each axis, a total of EXPLORE_STEP. The walk is slower than MOVE_SPEED.
     */
    private static void exploreNow(EntityMaid maid, State state) {
        state.lastExploreTick = state.tick;
        double mx = MaidReflectionHelper.x(maid);
        double my = MaidReflectionHelper.y(maid);
        double mz = MaidReflectionHelper.z(maid);
        int i = state.exploreStep++ & 7;
        double[][] dirs = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        double len = Math.sqrt(dirs[i][0] * dirs[i][0] + dirs[i][1] * dirs[i][1]);
        MaidReflectionHelper.navigate(maid, mx + dirs[i][0] / len * EXPLORE_STEP, my, mz + dirs[i][1] / len * EXPLORE_STEP, 0.72D);
    }

    /**
     * bestDistance starts at the distance when the target is locked, so stagnation is measured
     * from here. The coordinates are mirrored into persistent data alongside the in-memory copy.
     */
    private static void lockTarget(Object data, State state, int x, int y, int z, EntityMaid maid) {
        state.hasTarget = true;
        state.tx = x;
        state.ty = y;
        state.tz = z;
        state.stagnantTicks = 0;
        double dx = x + .5D - MaidReflectionHelper.x(maid);
        double dy = y + .5D - MaidReflectionHelper.y(maid);
        double dz = z + .5D - MaidReflectionHelper.z(maid);
        state.bestDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        MaidReflectionHelper.putInt(data, K_TX, x);
        MaidReflectionHelper.putInt(data, K_TY, y);
        MaidReflectionHelper.putInt(data, K_TZ, z);
        MaidReflectionHelper.putBool(data, K_HAS_TARGET, true);
        MaidReflectionHelper.putString(data, K_STATUS, "target_locked_v2");
    }

    /**
     * Setting lastSearchTick to -1 makes the next tick search again at once. The failed-block
     * cooldown is left untouched, so a block just barred stays excluded.
     */
    private static void clearTarget(Object maid, Object data, State state) {
        MiningApproachCoordinator.clear(maid);
        MiningUnreachedTargetTracker.clearTargetTimer(maid);
        state.hasTarget = false;
        state.stagnantTicks = 0;
        state.bestDistance = Double.POSITIVE_INFINITY;
        state.lastSearchTick = -1;
        MaidReflectionHelper.putBool(data, K_HAS_TARGET, false);
        try {
            MiningV2FixSupport.clearPersistentMining(maid);
        } catch (Throwable ignored) {
        }
        MaidReflectionHelper.stopNavigation(maid);
    }

    /**
     * Clears everything tied to the previous order, including the failed-block cooldown, and
     * stores the new signature so the reset runs only once per change.
     */
    private static void resetForOrder(EntityMaid maid, Object data, State state, String orderSignature) {
        MiningTreeSession.clear(maid);
        MiningUnreachedTargetTracker.clearOrder(maid);
        state.orderSignature = orderSignature;
        state.hasTarget = false;
        state.stagnantTicks = 0;
        state.bestDistance = Double.POSITIVE_INFINITY;
        state.lastSearchTick = -1;
        state.lastExploreTick = -EXPLORE_INTERVAL;
        state.exploreStep = 0;
        state.failedUntilTick = 0;
        MaidReflectionHelper.putBool(data, K_HAS_TARGET, false);
        try {
            MiningV2FixSupport.clearPersistentMining(maid);
        } catch (Throwable ignored) {
        }
        MaidReflectionHelper.stopNavigation(maid);
    }

    /**
     * The block state is fetched through invokeFirst with two candidate method names. A null level
     * or position, or any throwable, gives null, which callers treat as "no matching block".
     */
    private static Object blockState(Object level, Object pos) {
        if (level == null || pos == null) return null;
        try {
            return MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockState", "m_8055_"}, pos);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any reflective failure is swallowed, so a mob without a look control is simply not turned.
     */
    private static void lookAt(Object mob, double x, double y, double z) {
        try {
            Object control = MaidReflectionHelper.invokeFirst(mob, new String[]{"getLookControl", "m_21563_"});
            if (control != null) {
                MaidReflectionHelper.invokeFirst(control, new String[]{"setLookAt", "m_24950_"}, x, y, z);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only a task whose uid is present and different from maid_upgrades:break_blocks returns
     * false. A missing task, missing uid or reflective error all count as still running, so they
     * never cancel the order.
     */
    private static boolean isBreakBlocksTask(Object maid) {
        try {
            Object task = MaidReflectionHelper.invokeFirst(maid, new String[]{"getTask"});
            if (task == null) return true;
            Object uid = MaidReflectionHelper.invokeFirst(task, new String[]{"getUid"});
            return uid == null || "maid_upgrades:break_blocks".equals(String.valueOf(uid));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Finds MiningTaskService's first declared two-parameter method named grantWorkXp and calls it
     * statically with the maid and 1. If none is found or the call throws, no XP is granted and
     * mining carries on.
     */
    private static void grantWorkXp(EntityMaid maid) {
        try {
            for (Method m : MiningTaskService.class.getDeclaredMethods()) {
                if (m.getName().equals("grantWorkXp") && m.getParameterCount() == 2) {
                    m.setAccessible(true);
                    m.invoke(null, maid, 1);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The persistent flags and status are written before the State is removed, and feedback runs
     * last, so it sees the final status. Because the State is gone, a later reactivation starts
     * with an empty signature and goes through resetForOrder.
     */
    private static void finish(EntityMaid maid, Object data, String status) {
        MiningTreeSession.clear(maid);
        MaidReflectionHelper.putBool(data, K_ACTIVE, false);
        MaidReflectionHelper.putBool(data, K_HAS_TARGET, false);
        MaidReflectionHelper.putString(data, K_STATUS, status);
        MaidReflectionHelper.stopNavigation(maid);
        try {
            MiningV2FixSupport.clearPersistentMining(maid);
        } catch (Throwable ignored) {
        }
        synchronized (STATES) {
            STATES.remove(maid);
        }
        try {
            MiningCompletionFeedback.onFinish(maid, status);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The map is locked around computeIfAbsent so two threads cannot create separate States for
     * one maid.
     */
    private static State state(Object maid) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(maid, ignored -> new State());
        }
    }


    /**
     * The approach coordinator can hold off the break attempt for this tick, for example while it
     * still positions the maid. The target stays locked either way.
     */
    private static void mineLockedTarget(EntityMaid maid, Object level, Object data, State state, String block, int remaining) {
        if (MiningApproachCoordinator.shouldBlock(maid, level, data, state, block, state.tx, state.ty, state.tz)) return;
        mineLockedTargetDirect(maid, level, data, state, block, remaining);
    }

    /**
     * Per-maid working memory that lives only in the map, apart from the target coordinates
     * mirrored into persistent data. tick counts only calls that reach the order logic, and the
     * tick-based cooldowns and search timing all compare against it.
     */
    private static final class State {
        int tick;
        String orderSignature = "";
        boolean hasTarget;
        int tx;
        int ty;
        int tz;
        double bestDistance = Double.POSITIVE_INFINITY;
        int stagnantTicks;
        int lastSearchTick = -1;
        int lastExploreTick = -EXPLORE_INTERVAL;
        int exploreStep;
        /**
         * A single remembered failed block, excluded while tick < failedUntilTick; failedUntilTick
         * 0 means no exclusion.
         */
        int failedX;
        int failedY;
        int failedZ;
        int failedUntilTick;
    }
}
