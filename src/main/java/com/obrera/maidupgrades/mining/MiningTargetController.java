/*
 * Finds the closest block within a fixed radius that matches a requested block and that the maid's
 * tool can mine, and steers the maid toward a target, stopping once it is within reach. The two
 * public methods share one NavState per maid, kept in a synchronized weak-keyed map.
 * navigateDirect tracks horizontal progress toward the current target. If progress stalls too
 * long, it records that block as failed, clears the target and the break state, and stops
 * navigation. findNearestTarget counts each search and skips the failed block for the next few
 * searches, so the maid does not keep picking a target it cannot reach.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.MiningTraversalSupport;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Finds the nearest minable target and steers the maid toward it, skipping targets it got stuck on. */
public final class MiningTargetController {
    /**
     * Horizontal search radius in blocks; columns whose centre is more than 14 blocks from the
     * maid horizontally are skipped.
     */
    private static final int DETECTION_RADIUS = 14;
    /**
     * The search covers 6 layers above and 6 below the maid's block layer, 13 layers in all.
     */
    private static final int VERTICAL_RADIUS = 6;
    /**
     * Reach is checked against the squared 3D distance to the aim point, so the maid stops within
     * about 1.118 blocks.
     */
    private static final double REACH_SQUARED = 1.25;
    /**
     * The approach point sits this far short of the target on the horizontal line from the maid,
     * so the maid walks up to the block rather than into it.
     */
    private static final double APPROACH_STANDOFF = 0.82;
    private static final int APPROACH_SAMPLE_TICKS = 4;
    /**
     * Each call without progress adds 4, so 15 such calls in a row, 60 divided by 4, trigger the
     * stuck reset.
     */
    private static final int STUCK_RESET_TICKS = 60;
    /**
     * Horizontal distance must drop by more than this below the best so far to count as progress.
     */
    private static final double MEANINGFUL_PROGRESS = 0.05;
    /**
     * A failed block is skipped while the search counter is at most the count at failure plus 4,
     * which covers the next 4 searches.
     */
    private static final int FAILED_TARGET_SKIP_SEARCHES = 4;
    /**
     * Only one failed position is kept per maid, so a new failure replaces the previous one.
     */
    private static final Map<Object, NavState> NAV_STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private MiningTargetController() {
    }

    /**
     * Returns {x, y, z} of the nearest block, or null if none qualifies, measuring from the maid's
     * exact position to block centres. Ties within 1e-9 go to the lower y, then the lower x, then
     * the lower z.
     */
    public static int[] findNearestTarget(Object maid, Object level, String requestedBlock, int searchRing) {
        if (maid == null || level == null || requestedBlock == null || requestedBlock.isBlank()) {
            return null;
        }
        double mx = MaidReflectionHelper.x(maid), my = MaidReflectionHelper.y(maid), mz = MaidReflectionHelper.z(maid);
        int mcx = floor(mx), mcy = floor(my), mcz = floor(mz);
        NavState state = state(maid);
        // The counter is raised before scanning so that the failed-block window counts this
        // search.
        state.searchSerial++;
        int[] best = null;
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        for (int x = mcx - DETECTION_RADIUS; x <= mcx + DETECTION_RADIUS; x++) {
            double dx = x + 0.5 - mx;
            // Cheap per-column prefilter on the x offset alone, before the circular test on x and
            // z.
            if (Math.abs(dx) > DETECTION_RADIUS + 0.75) {
                continue;
            }
            for (int z = mcz - DETECTION_RADIUS; z <= mcz + DETECTION_RADIUS; z++) {
                double dz = z + 0.5 - mz;
                double horizontal = dx * dx + dz * dz;
                if (horizontal > DETECTION_RADIUS * DETECTION_RADIUS) {
                    continue;
                }
                // Scan vertically outward from the maid's level: 0, +1, -1, +2, -2, ...
                for (int yi = 0; yi <= VERTICAL_RADIUS * 2; yi++) {
                    // Trace of yi mapped to offset: 0 to 0, 1 to +1, 2 to -1, 3 to +2, and so on
                    // up to 12 to -6.
                    int offset = yi == 0 ? 0 : ((yi & 1) == 1 ? ((yi + 1) / 2) : -(yi / 2));
                    int y = mcy + offset;
                    if (isTemporarilyBlocked(state, x, y, z)) {
                        continue;
                    }
                    Object blockState = stateAt(level, x, y, z);
                    if (blockState == null || !FlexibleMiningQuery.matchesBlockState(blockState, requestedBlock)) {
                        continue;
                    }
                    UniversalMiningCompat.ToolCheck tool = UniversalMiningCompat.checkTool(maid, blockState);
                    if (tool == null || !tool.ok()) {
                        continue;
                    }
                    // Example: the maid is at (0.5, 64, 0.5) and the block is (3, 64, 4). Then
                    // dx=3, dz=4 and dy=0.5, giving 9+16+0.25 = 25.25.
                    double distanceSquared = horizontal + (y + 0.5 - my) * (y + 0.5 - my);
                    // The epsilon treats near-equal floating distances as a tie, so tieBreak
                    // decides them in a fixed order.
                    if (distanceSquared < bestDistanceSquared - 1.0e-9
                            || (Math.abs(distanceSquared - bestDistanceSquared) <= 1.0e-9 && tieBreak(x, y, z, best))) {
                        bestDistanceSquared = distanceSquared;
                        best = new int[] {x, y, z};
                    }
                }
            }
        }
        return best;
    }

    public static void navigateDirect(Object maid, double x, double y, double z, double speed) {
        if (maid == null) {
            return;
        }
        try {
            // Failures while configuring door pathing are ignored so that navigation still
            // proceeds.
            MiningTraversalSupport.configureDoorPathing(maid);
        } catch (Throwable ignored) {
        }
        lookAt(maid, x, y, z);
        double mx = MaidReflectionHelper.x(maid), my = MaidReflectionHelper.y(maid), mz = MaidReflectionHelper.z(maid);
        // Only y is shifted to the block centre; x and z are used as passed in.
        double aimY = y + 0.5;
        double dx = x - mx, dy = aimY - my, dz = z - mz;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        NavState state = state(maid);
        int tx = floor(x), ty = floor(y), tz = floor(z);
        // A new target resets progress tracking to the current horizontal distance, while repeated
        // calls for the same block keep their counters.
        if (!state.sameTarget(tx, ty, tz)) {
            state.setTarget(tx, ty, tz, Math.sqrt(dx * dx + dz * dz));
        }
        // Example: dx=1, dy=0.5 and dz=0 give 1.25, which counts as reached, so navigation stops.
        if (distanceSquared <= REACH_SQUARED) {
            state.stagnantTicks = 0;
            state.bestHorizontalDistance = Math.sqrt(dx * dx + dz * dz);
            MaidReflectionHelper.stopNavigation(maid);
            return;
        }

        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Example: if the best is 5.0, a new distance of 4.94 counts as progress but 4.96 does
        // not.
        if (horizontal + MEANINGFUL_PROGRESS < state.bestHorizontalDistance) {
            state.bestHorizontalDistance = horizontal;
            state.stagnantTicks = 0;
        } else {
            // Each call without horizontal progress counts as one sample interval.
            state.stagnantTicks += APPROACH_SAMPLE_TICKS;
        }
        // On stall, the block is remembered as failed and the target is dropped. The flags in
        // persistent data are reset, the gradual break is cleared and the maid stops, so the next
        // search picks another block.
        if (state.stagnantTicks >= STUCK_RESET_TICKS) {
            state.failedX = tx;
            state.failedY = ty;
            state.failedZ = tz;
            state.blockedUntilSearch = state.searchSerial + FAILED_TARGET_SKIP_SEARCHES;
            state.clearTarget();
            try {
                Object data = MaidReflectionHelper.persistent(maid);
                MaidReflectionHelper.putBool(data, "MaidUpgradesBreakBlocks_HasTarget", false);
                MaidReflectionHelper.putString(data, "MaidUpgradesBreakBlocks_Status", "restarting_search");
            } catch (Throwable ignored) {
            }
            try {
                GradualBlockBreakService.clear(maid);
            } catch (Throwable ignored) {
            }
            MaidReflectionHelper.stopNavigation(maid);
            return;
        }
        double approachX = mx, approachZ = mz;
        // When the maid is directly above or below the target, the direction is undefined, so the
        // maid navigates to its own x and z.
        if (horizontal > 0.0001) {
            // Example: a target 10 blocks due east gives an approach point 0.82 blocks west of x,
            // level with z.
            approachX = x - dx / horizontal * APPROACH_STANDOFF;
            approachZ = z - dz / horizontal * APPROACH_STANDOFF;
        }
        MaidReflectionHelper.navigate(maid, approachX, y, approachZ, speed);
    }

    private static NavState state(Object maid) {
        synchronized (NAV_STATES) {
            return NAV_STATES.computeIfAbsent(maid, ignored -> new NavState());
        }
    }

    private static boolean isTemporarilyBlocked(NavState state, int x, int y, int z) {
        return x == state.failedX && y == state.failedY && z == state.failedZ && state.searchSerial <= state.blockedUntilSearch;
    }

    private static Object stateAt(Object level, int x, int y, int z) {
        try {
            Object position = MaidReflectionHelper.newBlockPos(x, y, z);
            // The first name that resolves on the level is used to read the block state; any
            // failure yields null, which the search treats as no match.
            return position == null ? null : MaidReflectionHelper.invokeFirst(level,
                    new String[] {"getBlockState", "m_8055_"}, position);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void lookAt(Object maid, double x, double y, double z) {
        try {
            MaidReflectionHelper.invokeFirst(maid, new String[] {"getLookControl", "m_21563_"});
            Object look = MaidReflectionHelper.invokeFirst(maid, new String[] {"getLookControl", "m_21563_"});
            if (look != null) {
                MaidReflectionHelper.invokeFirst(look, new String[] {"setLookAt", "m_24950_"}, x, y + 0.5, z);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean tieBreak(int x, int y, int z, int[] best) {
        if (best == null) {
            return true;
        }
        return y != best[1] ? y < best[1] : x != best[0] ? x < best[0] : z < best[2];
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Integer.MIN_VALUE coordinates mean no target or no failed block; with those,
     * isTemporarilyBlocked cannot match a real position.
     */
    private static final class NavState {
        int targetX = Integer.MIN_VALUE;
        int targetY = Integer.MIN_VALUE;
        int targetZ = Integer.MIN_VALUE;
        double bestHorizontalDistance = Double.POSITIVE_INFINITY;
        int stagnantTicks;
        int searchSerial;
        int failedX = Integer.MIN_VALUE;
        int failedY = Integer.MIN_VALUE;
        int failedZ = Integer.MIN_VALUE;
        int blockedUntilSearch = -1;

        boolean sameTarget(int x, int y, int z) {
            return targetX == x && targetY == y && targetZ == z;
        }

        void setTarget(int x, int y, int z, double horizontalDistance) {
            targetX = x;
            targetY = y;
            targetZ = z;
            bestHorizontalDistance = horizontalDistance;
            stagnantTicks = 0;
        }

        void clearTarget() {
            targetX = Integer.MIN_VALUE;
            targetY = Integer.MIN_VALUE;
            targetZ = Integer.MIN_VALUE;
            bestHorizontalDistance = Double.POSITIVE_INFINITY;
            stagnantTicks = 0;
        }
    }
}
