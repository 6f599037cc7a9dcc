/*
 * Runs one block-breaking work order for a maid. startOrder checks the block, count and tool,
 * resets travel and navigation helpers, writes the order into the maid's persistent data and
 * installs BreakBlocksTask, after which tick is called repeatedly to drive it. Each tick reads the
 * stored order, finds or rechecks a target block, walks toward it with re-pathing and stuck
 * handling, and breaks it once close enough and the break interval has passed. Persistent keys
 * hold the order, target, origin, level and xp, while per-maid tick counters live in a weak map
 * and need not survive a reload. finish ends the order on completion, task change or a tool
 * refusal and reports through MiningCompletionFeedback.
 */
package com.obrera.maidupgrades.mining;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.behavior.CowardEscapeAI;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.config.TaskSkillConfig;
import com.obrera.maidupgrades.home.MaidHazardBridgeAI;
import com.obrera.maidupgrades.home.MaidHomeChunkLoader;
import com.obrera.maidupgrades.home.MaidHomeData;
import com.obrera.maidupgrades.home.MaidHomeTravel;
import com.obrera.maidupgrades.home.MaidObstacleClearing;
import com.obrera.maidupgrades.home.MaidRouteNavigation;
import com.obrera.maidupgrades.home.MiningRouteBridge;
import com.obrera.maidupgrades.home.MiningTraversalSupport;
import com.obrera.maidupgrades.upgrades.TaskSkillService;

import java.util.Map;
import java.util.WeakHashMap;

public final class MiningTaskService {
    /**
     * Shared prefix for every persistent key below, so all order data for this feature sits under
     * one namespace in the maid's persistent data object.
     */
    private static final String P = "MaidUpgradesBreakBlocks_";
    private static final String K_ACTIVE = P + "Active";
    private static final String K_BLOCK = P + "Block";
    private static final String K_REQUESTED = P + "Requested";
    private static final String K_REMAIN = P + "Remaining";
    private static final String K_LEVEL = P + "Level";
    private static final String K_XP = P + "Xp";
    private static final String K_TX = P + "TargetX";
    private static final String K_TY = P + "TargetY";
    private static final String K_TZ = P + "TargetZ";
    private static final String K_HAS_TARGET = P + "HasTarget";
    private static final String K_ORIGIN_X = P + "OriginX";
    private static final String K_ORIGIN_Z = P + "OriginZ";
    private static final String K_STATUS = P + "Status";

    /**
     * Per-maid counters for the running order, keyed weakly so entries for unloaded maids can be
     * dropped; every access is synchronized because WeakHashMap is not thread-safe. A missing
     * entry is recreated fresh by tick, so losing it only resets timers and search progress.
     */
    private static final Map<Object, RuntimeState> RUNTIME = new WeakHashMap<>();

    private MiningTaskService() {
    }

    /**
     * Returns a prefixed status string for the caller rather than throwing: resolver or tool
     * errors, NEED_COUNT, TOO_MANY, ORDER_ALREADY_ACTIVE, or ORDER_ACCEPTED. All checks run before
     * any state is touched, so a rejected request leaves a running order and the maid's navigation
     * unchanged.
     */
    public static String startOrder(EntityMaid maidObj, String blockRequest, int amount) {
        if (maidObj == null) return "ERROR: maid unavailable.";
        UniversalMiningCompat.ResolveResult resolved = FlexibleMiningQuery.resolveBlock(blockRequest);
        if (!resolved.ok()) return resolved.error;
        String blockId = resolved.id;
        if (amount <= 0) {
            return "NEED_COUNT: Ask the player for an exact positive number of blocks. Do not start Rompebloques yet.";
        }
        // Caps one order at 256; for example a request for 300 is rejected outright rather than
        // clamped.
        if (amount > 256) {
            return "TOO_MANY: The maximum single Rompebloques order is 256 blocks; ask the player for 256 or fewer.";
        }
        // A second order while one is active is refused rather than replacing it; the caller must
        // wait for finish to clear the active flag.
        if (isActive(maidObj)) {
            return "ORDER_ALREADY_ACTIVE: Rompebloques is already working on an earlier request. Do not restart or repeat the tool call; tell the player the current order must finish or be stopped first.";
        }

        // Fail before the maid acquires the mining task when no usable tool
        // is available for the requested block.
        UniversalMiningCompat.ToolCheck tool = UniversalMiningCompat.checkTool(maidObj,
                UniversalMiningCompat.defaultState(resolved.block));
        if (!tool.ok()) {
            return tool.message;
        }

        // Release any older order's forced chunks and travel state before starting.
        try { MaidHomeChunkLoader.release(maidObj); } catch (Throwable ignored) {}
        try { MaidHomeTravel.release(maidObj); } catch (Throwable ignored) {}
        try { MaidHomeData.stopTravel(maidObj); } catch (Throwable ignored) {}
        try { MaidRouteNavigation.clear(maidObj); } catch (Throwable ignored) {}
        try { MaidHazardBridgeAI.clear(maidObj); } catch (Throwable ignored) {}
        try { MaidObstacleClearing.clear(maidObj); } catch (Throwable ignored) {}
        // Stop moving and stand up before the work begins.
        MaidReflectionHelper.stopNavigation(maidObj);
        // Sitting is cleared through whichever of these method names exists on the maid, so the
        // work is not blocked by a seated pose.
        MaidReflectionHelper.invokeFirst(maidObj, new String[]{"setOrderedToSit", "setInSittingPose", "m_21839_"}, Boolean.FALSE);

        // The order is written before the task is installed, so the first tick already sees the
        // active flag and remaining count. The origin recorded here is the centre that explore
        // spirals around.
        Object persistent = MaidReflectionHelper.persistent(maidObj);
        MaidReflectionHelper.putBool(persistent, K_ACTIVE, true);
        MaidReflectionHelper.putString(persistent, K_BLOCK, blockId);
        MaidReflectionHelper.putInt(persistent, K_REQUESTED, amount);
        MaidReflectionHelper.putInt(persistent, K_REMAIN, amount);
        MaidReflectionHelper.putBool(persistent, K_HAS_TARGET, false);
        MaidReflectionHelper.putDouble(persistent, K_ORIGIN_X, MaidReflectionHelper.x(maidObj));
        MaidReflectionHelper.putDouble(persistent, K_ORIGIN_Z, MaidReflectionHelper.z(maidObj));
        MaidReflectionHelper.putString(persistent, K_STATUS, "working");
        // Level is only seeded when missing or zero, so skill earned on earlier orders carries
        // over.
        if (MaidReflectionHelper.getInt(persistent, K_LEVEL) <= 0) MaidReflectionHelper.putInt(persistent, K_LEVEL, 1);

        // Register the BreakBlocks task so the maid's task manager ticks it.
        try {
            // Failures while entering the controller or setting the task are swallowed; the
            // persisted order still stands and tick will cancel it if the task was not set.
            BreakBlocksTask breakTask = BreakBlocksTask.INSTANCE;
            MiningIndependentController.enter(maidObj);
            maidObj.setTask(breakTask);
        } catch (Throwable ignored) {}

        // A fresh RuntimeState resets tick counters, search ring and stuck tracking for the new
        // order.
        synchronized (RUNTIME) {
            RUNTIME.put(maidObj, new RuntimeState());
        }
        return "ORDER_ACCEPTED: Rompebloques resolved the loaded block as " + blockId + " (" + resolved.display + ") and started exactly " + amount + " blocks. This is one asynchronous server-side work order; do NOT call the tool again for each block.";
    }

    /**
     * Advances the active order by one step; it returns early when the escape AI is running, the
     * order is inactive, or the level is missing or client-side, so mining only runs on the
     * server.
     */
    public static void tick(EntityMaid maidObj) {
        MiningIndependentController.maintain(maidObj);
        if (CowardEscapeAI.isEscaping(maidObj)) {
            return; // An explicit emergency escape owns this tick.
        }
        if (maidObj == null) return;
        Object persistent = MaidReflectionHelper.persistent(maidObj);
        if (!MaidReflectionHelper.getBool(persistent, K_ACTIVE)) return;
        Object level = MaidReflectionHelper.level(maidObj);
        if (level == null || MaidReflectionHelper.clientLevel(level)) return;

        RuntimeState state;
        synchronized (RUNTIME) {
            state = RUNTIME.computeIfAbsent(maidObj, ignored -> new RuntimeState());
        }
        // This counter is local to the order, not world time; every interval below (scan, re-path,
        // stuck sampling, break timing, exploration) is measured against it.
        state.tick++;

        // Keep the chunks around the work area loaded.
        try { MaidHomeChunkLoader.update(maidObj); } catch (Throwable ignored) {}

        // A count already at zero, for example after a reload, ends the order here before any
        // target work.
        int remaining = MaidReflectionHelper.getInt(persistent, K_REMAIN);
        if (remaining <= 0) {
            finish(maidObj, persistent, "complete");
            return;
        }

        // If the player/another AI replaced the task, the controller stops safely.
        try {
            // Tasks are compared by uid string; any other task means the player or another system
            // took over, so the order ends with a cancellation reason. Errors in the check are
            // ignored and mining continues.
            if (maidObj.getTask() == null || !BreakBlocksTask.UID.toString().equals(maidObj.getTask().getUid().toString())) {
                finish(maidObj, persistent, "cancelled_task_changed");
                return;
            }
        } catch (Throwable ignored) {}

        String blockId = MaidReflectionHelper.getString(persistent, K_BLOCK);
        int skill = getLevel(maidObj);
        // Higher skill scans more often: skill 1 gives 19 ticks, skill 5 gives 15, and skill 12 or
        // more gives 8.
        int scanInterval = Math.max(7, 20 - Math.min(12, skill));

        if (MaidReflectionHelper.getBool(persistent, K_HAS_TARGET)) {
            int tx = MaidReflectionHelper.getInt(persistent, K_TX);
            int ty = MaidReflectionHelper.getInt(persistent, K_TY);
            int tz = MaidReflectionHelper.getInt(persistent, K_TZ);
            // A stored target is dropped when the requested block is no longer there, for example
            // if something else broke it, so a new search starts this tick.
            if (!isRequestedAt(level, tx, ty, tz, blockId)) {
                MaidReflectionHelper.putBool(persistent, K_HAS_TARGET, false);
            }
        }

        if (!MaidReflectionHelper.getBool(persistent, K_HAS_TARGET)) {
            // The first two ticks scan at once; afterwards scans only happen on multiples of
            // scanInterval.
            if (state.tick % scanInterval != 0 && state.tick >= 3) return;
            int maxRing = searchRadius(skill);
            // searchRing grows by one on each failed scan and wraps to zero once it passes
            // maxRing, so the search widens step by step and then restarts.
            if (state.searchRing < 0 || state.searchRing > maxRing) state.searchRing = 0;
            int[] found = MiningTargetController.findNearestTarget(maidObj, level, blockId, state.searchRing);
            if (found == null) {
                state.searchRing += 1;
                if (state.searchRing > maxRing) {
                    state.searchRing = 0;
                    // A full sweep without a hit adds the scan time it took and triggers
                    // exploration; for example maxRing 2 with interval 15 adds 45 ticks.
                    state.noTargetTicks += scanInterval * (maxRing + 1);
                    explore(maidObj, persistent, state, skill);
                }
                MaidReflectionHelper.putString(persistent, K_STATUS, "searching");
                return;
            }
            // A hit is persisted so the target survives a reload, and the search counters reset
            // for the next block.
            MaidReflectionHelper.putInt(persistent, K_TX, found[0]);
            MaidReflectionHelper.putInt(persistent, K_TY, found[1]);
            MaidReflectionHelper.putInt(persistent, K_TZ, found[2]);
            MaidReflectionHelper.putBool(persistent, K_HAS_TARGET, true);
            state.noTargetTicks = 0;
            state.searchRing = 0;
        }

        if (!MaidReflectionHelper.getBool(persistent, K_HAS_TARGET)) return;
        int tx = MaidReflectionHelper.getInt(persistent, K_TX);
        int ty = MaidReflectionHelper.getInt(persistent, K_TY);
        int tz = MaidReflectionHelper.getInt(persistent, K_TZ);
        double x = MaidReflectionHelper.x(maidObj);
        double y = MaidReflectionHelper.y(maidObj);
        double z = MaidReflectionHelper.z(maidObj);
        // Offsets run from the maid to the target block's centre, hence the half-block added to
        // each coordinate.
        double vx = tx + 0.5 - x;
        double vy = ty + 0.5 - y;
        double vz = tz + 0.5 - z;
        double distSq = vx * vx + vy * vy + vz * vz;
        // Beyond 5.5 blocks (distance squared above 30.25) the maid travels; within it she tries
        // to break.
        if (distSq > 5.5 * 5.5) {
            try {
                MiningRouteBridge.tickTravel(maidObj, state.tick, tx + 0.5, ty, tz + 0.5);
            } catch (Throwable ignored) {}
            // Re-path every fourth tick instead of forcing one long path.
            if ((state.tick & 3) == 0) {
                // Approach speed rises 0.025 per skill level from 0.78 and is capped at 1.15,
                // which skill 17 reaches.
                MiningApproachNavigation.navigate(maidObj, tx + 0.5, ty, tz + 0.5,
                        Math.min(1.15, 0.78 + 0.025 * Math.max(0, skill - 1)));
            }

            // Stuck fallback: when the maid barely moves, try traversal handling
            // in the horizontal direction of the target.
            if (state.tick % 10 == 0) {
                // Horizontal movement is sampled every 10 ticks; under 0.0225 squared, that is
                // under 0.15 blocks, counts as standing still. The sampled flag keeps the first
                // sample from comparing against the zero start position.
                double ddx = x - state.lastX;
                double ddz = z - state.lastZ;
                double moved = ddx * ddx + ddz * ddz;
                if (state.sampled && moved < 0.0225) state.stillTicks += 10;
                else state.stillTicks = 0;
                state.lastX = x;
                state.lastZ = z;
                state.sampled = true;
            }
            // Stuck threshold shrinks with skill: skill 1 needs 40 still ticks (four samples),
            // skill 10 or more needs 22 (three samples).
            if (state.stillTicks >= Math.max(18, 42 - Math.min(skill, 10) * 2)) {
                // Only the horizontal direction is used; a target straight above or below gives a
                // near-zero length and no traversal attempt.
                double len = Math.sqrt(vx * vx + vz * vz);
                if (len > 1.0E-3) {
                    // A handled traversal resets the stuck counter; otherwise the general
                    // traversal helper gets this tick and the counter keeps growing.
                    if (!MiningTraversalSupport.tryHandleTraversal(maidObj, level, vx / len, vz / len)) {
                        try { MiningTraversalSupport.tickGeneral(maidObj, state.tick, vx / len, vz / len); } catch (Throwable ignored) {}
                    } else {
                        state.stillTicks = 0;
                    }
                }
                MaidReflectionHelper.putString(persistent, K_STATUS, "clearing_light_obstacle");
            } else {
                MaidReflectionHelper.putString(persistent, K_STATUS, "moving");
            }
            return;
        }

        // The base interval drops by one tick per skill level from 14 at skill 1 to 4 at skill 11;
        // the optimizer's returned value is what paces break attempts.
        int effectiveSkill = MiningToolOptimizer.optimizeForTarget(maidObj, level, tx, ty, tz,
                Math.max(4, 14 - Math.min(10, skill - 1)));
        int breakInterval = effectiveSkill;
        // At most one break attempt per interval; the attempt is recorded even if it fails.
        if (state.tick - state.lastBreakTick < breakInterval) return;
        state.lastBreakTick = state.tick;

        Object pos = MaidReflectionHelper.newBlockPos(tx, ty, tz);
        Object blockState = pos == null ? null : MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockState", "m_8055_"}, pos);
        String status = FlexibleMiningQuery.breakAt(maidObj, level, pos, blockState, blockId);
        MaidReflectionHelper.putString(persistent, K_STATUS, status);
        // Only a SUCCESS result counts toward the order, earns one unit of work xp and clears the
        // target for the next search.
        if (status.startsWith("SUCCESS:")) {
            remaining -= 1;
            MaidReflectionHelper.putInt(persistent, K_REMAIN, remaining);
            MaidReflectionHelper.putBool(persistent, K_HAS_TARGET, false);
            grantWorkXp(maidObj, 1);
            state.stillTicks = 0;
            if (remaining <= 0) finish(maidObj, persistent, "complete");
            return;
        }
        // Missing tool, weaker tool or refusal cannot be fixed by retrying, so the order ends with
        // that status as the reason.
        if (status.startsWith("NEED_TOOL:") || status.startsWith("NEED_BETTER_TOOL:") || status.startsWith("REFUSED:")) {
            finish(maidObj, persistent, status);
            return;
        }
        // Any other result drops the target so the next scan picks a block again.
        MaidReflectionHelper.putBool(persistent, K_HAS_TARGET, false);
    }

    public static int getLevel(EntityMaid maidObj) {
        int level = MaidReflectionHelper.getInt(MaidReflectionHelper.persistent(maidObj), K_LEVEL);
        if (level <= 0) level = 1;
        // Clamps the stored level into 1 to the configured maximum, with the upper bound never
        // below 2.
        return Math.max(1, Math.min(Math.max(2, TaskSkillConfig.getMaxLevel()), level));
    }

    public static int getXp(EntityMaid maidObj) {
        return Math.max(0, MaidReflectionHelper.getInt(MaidReflectionHelper.persistent(maidObj), K_XP));
    }

    public static boolean isActive(EntityMaid maidObj) {
        return MaidReflectionHelper.getBool(MaidReflectionHelper.persistent(maidObj), K_ACTIVE);
    }

    public static String status(EntityMaid maidObj) {
        Object persistent = MaidReflectionHelper.persistent(maidObj);
        String target = MaidReflectionHelper.getString(persistent, K_BLOCK);
        int remaining = MaidReflectionHelper.getInt(persistent, K_REMAIN);
        int requested = MaidReflectionHelper.getInt(persistent, K_REQUESTED);
        String current = MaidReflectionHelper.getString(persistent, K_STATUS);
        // A missing or blank status is reported as idle.
        if (current == null || current.isBlank()) current = "idle";
        return "Rompebloques level=" + getLevel(maidObj) + ", xp=" + getXp(maidObj) + ", active=" + MaidReflectionHelper.getBool(persistent, K_ACTIVE) + ", target=" + target + ", remaining=" + remaining + "/" + requested + ", status=" + current + ". An order may only start from an explicit player request containing both block type and exact numeric quantity.";
    }

    /**
     * Does nothing when skills are disabled or the level is already at the maximum. The loop can
     * raise several levels from one grant; for example, if neededForNext(2) were 10, level 2 with
     * 9 xp plus 1 becomes level 3 with 0 xp.
     */
    private static void grantWorkXp(EntityMaid maidObj, int amount) {
        if (!TaskSkillConfig.isEnabled()) return;
        Object persistent = MaidReflectionHelper.persistent(maidObj);
        int level = getLevel(maidObj);
        int max = TaskSkillConfig.getMaxLevel();
        if (level >= max) return;
        int xp = getXp(maidObj) + Math.max(1, TaskSkillConfig.scaleExperience(amount));
        while (level < max) {
            int needed = Math.max(1, TaskSkillService.neededForNext(level));
            if (xp < needed) break;
            xp -= needed;
            level += 1;
        }
        MaidReflectionHelper.putInt(persistent, K_LEVEL, level);
        MaidReflectionHelper.putInt(persistent, K_XP, xp);
    }

    private static int searchRadius(int level) {
        return 0;
    }


    private static int[] findTargetRing(EntityMaid maidObj, Object level, String blockId, int radius) {
        int cx = (int) Math.floor(MaidReflectionHelper.x(maidObj));
        int cy = (int) Math.floor(MaidReflectionHelper.y(maidObj));
        int cz = (int) Math.floor(MaidReflectionHelper.z(maidObj));
        int ySpan = Math.min(8, 4 + getLevel(maidObj) / 3);
        if (radius == 0) {
            for (int y = -ySpan; y <= ySpan; y++) {
                if (isRequestedAt(level, cx, cy + y, cz, blockId)) return new int[]{cx, cy + y, cz};
            }
            return null;
        }
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (Math.abs(x) != radius && Math.abs(z) != radius) continue;
                for (int y = -ySpan; y <= ySpan; y++) {
                    int tx = cx + x;
                    int ty = cy + y;
                    int tz = cz + z;
                    if (isRequestedAt(level, tx, ty, tz, blockId)) return new int[]{tx, ty, tz};
                }
            }
        }
        return null;
    }


    /**
     * Runs at most once every 60 ticks. Each step turns by a fixed angle and moves outward, so
     * targets spread around the origin instead of repeating: step 1 uses radius 12, and from step
     * 14 the radius stays at 64.
     */
    private static void explore(EntityMaid maidObj, Object persistent, RuntimeState state, int skill) {
        if (state.tick - state.lastExploreTick < 60) return;
        state.lastExploreTick = state.tick;
        state.exploreStep += 1;
        double baseX = MaidReflectionHelper.getDouble(persistent, K_ORIGIN_X);
        double baseZ = MaidReflectionHelper.getDouble(persistent, K_ORIGIN_Z);
        double radius = Math.min(64.0, 8.0 + state.exploreStep * 4.0);
        double angle = state.exploreStep * 2.399963229728653;
        double x = baseX + Math.cos(angle) * radius;
        double z = baseZ + Math.sin(angle) * radius;
        MaidReflectionHelper.navigate(maidObj, x, MaidReflectionHelper.y(maidObj), z, Math.min(1.05, 0.72 + 0.02 * Math.max(0, skill - 1)));
    }

    private static boolean tryBreakLightObstacle(EntityMaid maidObj, Object level, double vx, double vz) {
        int x = (int) Math.floor(MaidReflectionHelper.x(maidObj) + vx * 1.05);
        int y = (int) Math.floor(MaidReflectionHelper.y(maidObj));
        int z = (int) Math.floor(MaidReflectionHelper.z(maidObj) + vz * 1.05);
        for (int y2 = y + 1; y2 >= y; y2--) {
            Object pos = MaidReflectionHelper.newBlockPos(x, y2, z);
            if (pos == null) continue;
            Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockState", "m_8055_"}, pos);
            if (state == null || !UniversalMiningCompat.isSafeLightObstacle(state, level, pos)) continue;
            Object canDestroy = MaidReflectionHelper.invokeFirst(maidObj, new String[]{"canDestroyBlock"}, pos);
            if (Boolean.FALSE.equals(canDestroy)) continue;
            Object broken = MaidReflectionHelper.invokeFirst(maidObj, new String[]{"destroyBlock"}, pos, Boolean.TRUE);
            if (Boolean.TRUE.equals(broken)) return true;
        }
        return false;
    }

    /**
     * Clears the order flags, stops movement, releases forced chunks and route helpers, and drops
     * the runtime counters before reporting, so the maid is idle when feedback runs.
     */
    private static void finish(EntityMaid maidObj, Object persistent, String reason) {
        MaidReflectionHelper.putBool(persistent, K_ACTIVE, false);
        MaidReflectionHelper.putBool(persistent, K_HAS_TARGET, false);
        MaidReflectionHelper.putString(persistent, K_STATUS, reason);
        MaidReflectionHelper.stopNavigation(maidObj);
        try { MaidHomeChunkLoader.release(maidObj); } catch (Throwable ignored) {}
        try { MaidRouteNavigation.clear(maidObj); } catch (Throwable ignored) {}
        try { MaidObstacleClearing.clear(maidObj); } catch (Throwable ignored) {}
        synchronized (RUNTIME) {
            RUNTIME.remove(maidObj);
        }

        // The reason is either complete, the task-change cancellation, or the break status that
        // stopped the order.
        MiningCompletionFeedback.onFinish(maidObj, reason);
    }

    private static boolean isRequestedAt(Object level, int x, int y, int z, String blockId) {
        return FlexibleMiningQuery.isRequestedAt(level, x, y, z, blockId);
    }

    /**
     * Transient per-order counters; tick positions are in this order's own tick count.
     */
    private static final class RuntimeState {
        int tick;
        int lastBreakTick;
        int noTargetTicks;
        int stillTicks;
        int lastExploreTick;
        int exploreStep;
        int searchRing;
        /**
         * Last sampled horizontal position, used to measure movement between stuck checks.
         */
        double lastX;
        double lastZ;
        boolean sampled;
    }
}
