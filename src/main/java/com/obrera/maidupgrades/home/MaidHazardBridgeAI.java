/*
 * Steers a travelling maid through hazards one server tick at a time, and ends the trip after it
 * has been stuck for too long. Each tick() call first offers the obstacle-clearing strategy a
 * turn. It then resumes an active bridge or pillar mode, flees lava, and starts a new pillar or
 * bridge when the surroundings call for one, falling back to structural clearing otherwise.
 * Per-maid progress, mode and swap data live in a static map keyed by UUID. To build, a block
 * stack is swapped from the maid's inventory into her main hand, and the original item is swapped
 * back once hazards have been quiet for a while. Blocks are judged by matching words in the
 * lowercased text of their block state.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.network.MaidHomeMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 旅行途中的危险地形处理：先交给 {@link MaidObstacleClearing}，再按状态机搭桥/垫柱，
 * 处理岩浆逃离与前方墙体，长时间卡住则停止旅行。
 */
public final class MaidHazardBridgeAI {

    /**
     * NONE means this class took no action this tick, BUSY means it drove the maid this tick, and
     * STOPPED means the trip was ended and the maid's state was removed.
     */
    enum Result { NONE, BUSY, STOPPED }

    /**
     * The number of consecutive calls without movement after which timeoutOrBusy ends the trip;
     * stillTicks grows by one per tick() call.
     */
    private static final int AUTO_STOP_TICKS = 300;
    /**
     * Minimum ticks between two block placements, shared by bridging and pillaring through
     * nextPlaceTick.
     */
    private static final int PLACE_COOLDOWN = 4;
    /**
     * Unless forced, the original main-hand item is swapped back only when more than 30 ticks have
     * passed since lastHazardTick.
     */
    private static final int RESTORE_DELAY = 30;
    /**
     * Once 24 bridge blocks have been placed, reaching the next walk target ends bridge mode.
     */
    private static final int MAX_BRIDGE_STEPS = 24;
    /**
     * Caps a pillar: beginPillar keeps the goal within 5 blocks above the starting feet, and
     * continuePillar stops after 5 completed steps.
     */
    private static final int MAX_PILLAR_STEPS = 5;

    private enum Mode { NONE, BRIDGE, PILLAR }

    /**
     * Mutable per-maid data carried between ticks, with one instance per UUID in STATES.
     */
    private static final class State {
        /**
         * The last sampled position and the count of consecutive samples that moved less than 0.05
         * blocks; sampled stays false until the first position is stored.
         */
        boolean sampled;
        double lastX, lastY, lastZ;
        int stillTicks;

        /**
         * nextPlaceTick gates block placement, and lastHazardTick is the tick that the restore
         * delay is measured from.
         */
        int nextPlaceTick;
        int lastHazardTick;
        int lastActionTick;

        /**
         * Records which inventory slot received the original main-hand stack, so that
         * maybeRestoreMain can swap it back into the hand.
         */
        boolean hasSwap;
        Object swapInv;
        int swapSlot = -1;

        Mode mode = Mode.NONE;

        /**
         * Bridge data: the cardinal heading, a floor level that only rises during a bridge, the
         * number of blocks placed, and a pending walk target plus a flag that ends the bridge when
         * the maid arrives.
         */
        int dirX, dirZ;
        int bridgeFloorY;
        int bridgeSteps;
        boolean targetValid;
        int targetX, targetY, targetZ;
        boolean finishAfterTarget;

        /**
         * Pillar data: phase 0 jumps, phase 1 waits for the rise and places a block underneath,
         * and phase 2 waits for the landing; steps counts finished lifts toward pillarGoalFeetY.
         */
        int pillarPhase;
        double pillarStartY;
        int pillarStartTick;
        int pillarPlacedTick;
        int pillarSteps;
        int pillarGoalFeetY;
    }

    /**
     * The location of a usable building block: the inventory, the slot index and the stack found
     * in it.
     */
    private static final class StackRef {
        final Object inv;
        final int slot;
        final Object stack;
        StackRef(Object inv, int slot, Object stack) { this.inv = inv; this.slot = slot; this.stack = stack; }
    }

    /**
     * Shared by every maid and accessed without synchronization; entries are removed by clear,
     * clearAll and the travel timeout.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * InteractionHand.MAIN_HAND, looked up once by reflection and cached here.
     */
    private static Object MAIN_HAND;

    private MaidHazardBridgeAI() {}

    /**
     * Handlers are tried in a fixed priority order and the first one that acts returns. The order
     * is obstacle clearing, the active pillar, the active bridge, lava escape, a vertical escape,
     * a bridge over a gap, a low wall, and then an idle structural clear.
     */
    public static Result tick(Object maid, int nowTick, double tx, double ty, double tz) {
        UUID id = MaidReflectionHelper.uuid(maid);
        Object level = MaidReflectionHelper.level(maid);
        // Client-side levels are ignored, so state only ever exists on the server.
        if (id == null || level == null || MaidReflectionHelper.clientLevel(level)) return Result.NONE;

        // Sitting is cancelled on every call so that the maid can walk, jump and build.
        forceStanding(maid);
        State s = STATES.computeIfAbsent(id, k -> new State());
        double mx = MaidReflectionHelper.x(maid);
        double my = MaidReflectionHelper.y(maid);
        double mz = MaidReflectionHelper.z(maid);
        // The position is sampled before any decision is made, so stillTicks already reflects this
        // tick's movement.
        updateProgress(s, mx, my, mz);
        // The target offset is reduced to one axis step; for example, dx=3 and dz=-5 give {0,-1}.
        int[] dirToTarget = cardinal(tx - mx, tz - mz);

        // 先交给障碍清理处理
        MaidObstacleClearing.Result clearing = MaidObstacleClearing.tickTravel(
                maid, nowTick, dirToTarget[0], dirToTarget[1], 0, tx, ty, tz);
        // Work done by the clearing strategy takes 4 off stillTicks, which slows the timeout
        // without resetting it.
        if (clearing != MaidObstacleClearing.Result.NONE) {
            s.lastActionTick = nowTick;
            s.stillTicks = Math.max(0, s.stillTicks - 4);
            return Result.BUSY;
        }

        // An active mode is resumed before any new detection. If it returns NONE because it
        // finished or handed control back, detection continues in the same tick.
        if (s.mode == Mode.PILLAR) {
            Result pillarResult = continuePillar(maid, level, s, nowTick, tx, ty, tz);
            if (pillarResult != Result.NONE) return pillarResult;
        }
        if (s.mode == Mode.BRIDGE) {
            Result bridgeResult = continueBridge(maid, level, s, nowTick, tx, ty, tz);
            if (bridgeResult != Result.NONE) return bridgeResult;
        }

        // feetY is the block holding the feet and floorY is the block beneath it; for example,
        // my=64.3 gives feetY=64 and floorY=63.
        int feetY = floor(my);
        int floorY = feetY - 1;
        int x = floor(mx);
        int z = floor(mz);

        // When the feet block or the block below them is lava, the maid halts, loses her
        // horizontal velocity and heads for the first safe neighbour, trying the target direction
        // first.
        if (touchingLava(level, mx, my, mz)) {
            s.lastHazardTick = nowTick;
            MaidReflectionHelper.stopNavigation(maid);
            brake(maid);
            if (escapeFromLava(maid, level, x, feetY, z, tx, tz)) {
                s.lastActionTick = nowTick;
                s.stillTicks = Math.max(0, s.stillTicks - 10);
                return Result.BUSY;
            }
        }

        // A pillar is started only when a building block can be put in hand; beginPillar then
        // clamps the computed goal, and the first pillar step runs in this same tick.
        if (needsVerticalEscape(level, x, feetY, z, ty, dirToTarget[0], dirToTarget[1], s.stillTicks)
                && ensureBuildingBlockEquipped(maid, s)) {
            beginPillar(s, feetY, nowTick, computePillarGoal(level, x, feetY, z, ty));
            return continuePillar(maid, level, s, nowTick, tx, ty, tz);
        }

        // The cell ahead toward the target is lava, damaging, or open with no support under it, so
        // bridging starts there.
        if ((dirToTarget[0] != 0 || dirToTarget[1] != 0)
                && needsBridgeAt(level, x, floorY, z, dirToTarget[0], dirToTarget[1])) {
            s.lastHazardTick = nowTick;
            MaidReflectionHelper.stopNavigation(maid);
            brake(maid);
            if (ensureBuildingBlockEquipped(maid, s)) {
                beginBridge(s, dirToTarget[0], dirToTarget[1], floorY);
                return continueBridge(maid, level, s, nowTick, tx, ty, tz);
            }
            // 无建材再交给结构策略兜底。
            if (structuralClear(maid, nowTick, dirToTarget[0], dirToTarget[1], s.stillTicks, tx, ty, tz)
                    != MaidObstacleClearing.Result.NONE) {
                s.lastActionTick = nowTick;
                s.stillTicks = Math.max(0, s.stillTicks - 6);
                return Result.BUSY;
            }
            // With no blocks and no clearing action, the maid keeps reporting BUSY here until the
            // still timeout ends the trip.
            return timeoutOrBusy(maid, s, true);
        }

        // 前方有墙：矮墙则垫柱上去，否则交给结构清障。
        if ((dirToTarget[0] != 0 || dirToTarget[1] != 0)) {
            // A wall 1 to 3 blocks high becomes a pillar goal of feetY + height, but only after 24
            // still ticks, so a brief pause does not trigger it.
            int wallHeight = blockingWallHeight(level, x, floorY, z, dirToTarget[0], dirToTarget[1]);
            if (wallHeight > 0 && s.stillTicks >= 24) {
                if (wallHeight <= 3 && headroomForPillar(level, x, feetY, z) && ensureBuildingBlockEquipped(maid, s)) {
                    beginPillar(s, feetY, nowTick, feetY + wallHeight);
                    return continuePillar(maid, level, s, nowTick, tx, ty, tz);
                }
                // A wall taller than 3, a lack of headroom or a lack of blocks leads to structural
                // clearing, which is given a stillTicks of at least 60.
                if (structuralClear(maid, nowTick, dirToTarget[0], dirToTarget[1],
                        Math.max(60, s.stillTicks), tx, ty, tz) != MaidObstacleClearing.Result.NONE) {
                    s.lastActionTick = nowTick;
                    s.stillTicks = Math.max(0, s.stillTicks - 6);
                    return Result.BUSY;
                }
            }
        }

        // 长时间未移动时交给结构清障；否则归还主手并检查超时。
        if (s.stillTicks >= 58 && structuralClear(maid, nowTick, dirToTarget[0], dirToTarget[1],
                s.stillTicks, tx, ty, tz) != MaidObstacleClearing.Result.NONE) {
            s.lastActionTick = nowTick;
            s.stillTicks = Math.max(0, s.stillTicks - 6);
            return Result.BUSY;
        }
        // When nothing else acted, the swapped item is returned once hazards have been quiet, and
        // NONE is returned unless the timeout fires.
        maybeRestoreMain(maid, s, nowTick, false);
        return timeoutOrBusy(maid, s, false);
    }

    /**
     * Drops the maid's state and forces the original main-hand item back into place regardless of
     * the restore delay or mode.
     */
    public static void clear(Object maid) {
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id == null) return;
        State s = STATES.remove(id);
        if (s != null) maybeRestoreMain(maid, s, Integer.MAX_VALUE, true);
    }

    /**
     * Discards all state without swapping any main-hand item back.
     */
    public static void clearAll() { STATES.clear(); }

    /**
     * Resets the step count and the walk target so that an earlier bridge or pillar cannot leak
     * into this one.
     */
    private static void beginBridge(State s, int dx, int dz, int floorY) {
        s.mode = Mode.BRIDGE;
        s.dirX = dx; s.dirZ = dz; s.bridgeFloorY = floorY;
        s.bridgeSteps = 0; s.targetValid = false; s.finishAfterTarget = false;
    }

    /**
     * Each call does one thing: walk to the pending target, step onto a solid cell ahead, end on
     * normal ground, place a block, switch to a pillar, or fall back to structural clearing.
     */
    private static Result continueBridge(Object maid, Object level, State s, int nowTick,
                                         double tx, double ty, double tz) {
        MaidReflectionHelper.stopNavigation(maid);
        s.lastHazardTick = nowTick;
        // When no building block can be equipped, the bridge is abandoned and the heading is
        // recomputed from the current position for structural clearing.
        if (!ensureBuildingBlockEquipped(maid, s)) {
            s.mode = Mode.NONE; s.targetValid = false;
            int[] next = cardinal(tx - MaidReflectionHelper.x(maid), tz - MaidReflectionHelper.z(maid));
            if (structuralClear(maid, nowTick, next[0], next[1], Math.max(60, s.stillTicks), tx, ty, tz)
                    != MaidObstacleClearing.Result.NONE) return Result.BUSY;
            return timeoutOrBusy(maid, s, true);
        }
        // The maid keeps navigating until she is within about 0.45 blocks of the target cell's
        // centre horizontally, since the squared limit is 0.2.
        if (s.targetValid) {
            double dx = MaidReflectionHelper.x(maid) - (s.targetX + 0.5);
            double dz = MaidReflectionHelper.z(maid) - (s.targetZ + 0.5);
            if (dx * dx + dz * dz > 0.2) {
                MaidReflectionHelper.navigate(maid, s.targetX + 0.5, s.targetY, s.targetZ + 0.5,
                        MaidHomeTravelSpeed.bridgeNavigateSpeed(maid));
                return timeoutOrBusy(maid, s, true);
            }
            // Arrival counts as progress. If the target was marked as final, the bridge ends and
            // the hand item is returned without waiting for the delay.
            s.targetValid = false; s.stillTicks = 0;
            if (s.finishAfterTarget) {
                s.finishAfterTarget = false; s.mode = Mode.NONE; maybeRestoreMain(maid, s, nowTick, true);
                return Result.NONE;
            }
        }
        int x = floor(MaidReflectionHelper.x(maid));
        int z = floor(MaidReflectionHelper.z(maid));
        int feetY = floor(MaidReflectionHelper.y(maid));
        int floorY = feetY - 1;
        // The bridge floor never drops when the maid stands lower, so the walkway stays level; it
        // does rise if she climbs.
        if (floorY > s.bridgeFloorY) s.bridgeFloorY = floorY;
        floorY = s.bridgeFloorY;
        int nx = x + s.dirX;
        int nz = z + s.dirZ;
        String floor = stateText(level, nx, floorY, nz);
        // The next cell already has solid, safe ground with two clear blocks above it, so the maid
        // walks onto it and the bridge ends on arrival.
        if (solidSafe(floor)
                && passableForBody(stateText(level, nx, floorY + 1, nz))
                && passableForBody(stateText(level, nx, floorY + 2, nz))) {
            setBridgeTarget(s, nx, floorY + 1, nz, true);
            MaidReflectionHelper.navigate(maid, nx + 0.5, floorY + 1.0, nz + 0.5,
                    MaidHomeTravelSpeed.bridgeNavigateSpeed(maid));
            return Result.BUSY;
        }
        // The next floor cell is open but harmless and rests on solid ground, which is ordinary
        // walking terrain, so bridge mode ends here.
        if (replaceable(floor) && !isLava(floor) && !isDamaging(floor)
                && solidSafe(stateText(level, nx, floorY - 1, nz))
                && passableForBody(stateText(level, nx, floorY + 1, nz))
                && passableForBody(stateText(level, nx, floorY + 2, nz))) {
            s.mode = Mode.NONE; s.targetValid = false; maybeRestoreMain(maid, s, nowTick, true);
            return Result.NONE;
        }
        // The floor cell ahead is air, water or lava with clear space above it, so a block is
        // placed into it. The cooldown and a missing block both return BUSY so the placement is
        // retried on a later tick.
        if (replaceable(floor)
                && passableForBody(stateText(level, nx, floorY + 1, nz))
                && passableForBody(stateText(level, nx, floorY + 2, nz))) {
            if (nowTick < s.nextPlaceTick) return Result.BUSY;
            Object stack = mainHand(maid);
            if (!suitableBlock(stack)) return Result.BUSY;
            // After each placed block, stillTicks is reset and the maid is sent onto the new
            // block, without ending the bridge on arrival.
            if (placeBlock(maid, stack, MaidReflectionHelper.newBlockPos(nx, floorY, nz))) {
                swing(maid);
                s.nextPlaceTick = nowTick + PLACE_COOLDOWN;
                s.lastActionTick = nowTick; s.stillTicks = 0;
                s.bridgeSteps++; setBridgeTarget(s, nx, floorY + 1, nz, false);
                MaidReflectionHelper.navigate(maid, nx + 0.5, floorY + 1.0, nz + 0.5,
                        MaidHomeTravelSpeed.bridgeNavigateSpeed(maid));
                if (s.bridgeSteps >= MAX_BRIDGE_STEPS) s.finishAfterTarget = true;
                return Result.BUSY;
            }
        }
        // A wall of 1 to 3 blocks in the bridge's path switches to pillaring, with the goal being
        // the feet level on top of it; for example, floorY 63 and height 2 give a goal of 66.
        int wallHeight = blockingWallHeight(level, x, floorY, z, s.dirX, s.dirZ);
        if (wallHeight > 0 && wallHeight <= 3 && headroomForPillar(level, x, floorY + 1, z)) {
            s.mode = Mode.PILLAR; s.targetValid = false; s.pillarPhase = 0; s.pillarSteps = 0;
            s.pillarGoalFeetY = floorY + 1 + wallHeight;
            return continuePillar(maid, level, s, nowTick, tx, ty, tz);
        }
        // Structural clearing that acts here does not reduce stillTicks.
        if (structuralClear(maid, nowTick, s.dirX, s.dirZ, Math.max(60, s.stillTicks), tx, ty, tz)
                != MaidObstacleClearing.Result.NONE) {
            s.lastActionTick = nowTick;
            return Result.BUSY;
        }
        return timeoutOrBusy(maid, s, true);
    }

    private static void setBridgeTarget(State s, int x, int y, int z, boolean finishAfter) {
        s.targetX = x; s.targetY = y; s.targetZ = z;
        s.targetValid = true; s.finishAfterTarget = finishAfter;
    }

    /**
     * The goal is clamped to between 1 and 5 blocks above the start; for example, feetY 64 with a
     * goal of 80 gives 69, and a goal of 64 gives 65.
     */
    private static void beginPillar(State s, int feetY, int nowTick, int goalFeetY) {
        s.mode = Mode.PILLAR; s.targetValid = false; s.pillarPhase = 0;
        s.pillarStartY = feetY; s.pillarStartTick = nowTick; s.pillarPlacedTick = -1;
        s.pillarSteps = 0;
        s.pillarGoalFeetY = Math.max(feetY + 1, Math.min(feetY + MAX_PILLAR_STEPS, goalFeetY));
    }

    /**
     * Lifts the maid one block per cycle by jumping and placing a block into the space her feet
     * have just left.
     */
    private static Result continuePillar(Object maid, Object level, State s, int nowTick,
                                         double tx, double ty, double tz) {
        MaidReflectionHelper.stopNavigation(maid);
        s.lastHazardTick = nowTick;
        if (!ensureBuildingBlockEquipped(maid, s)) {
            s.mode = Mode.NONE;
            int[] next = cardinal(tx - MaidReflectionHelper.x(maid), tz - MaidReflectionHelper.z(maid));
            if (structuralClear(maid, nowTick, next[0], next[1], Math.max(60, s.stillTicks), tx, ty, tz)
                    != MaidObstacleClearing.Result.NONE) return Result.BUSY;
            return timeoutOrBusy(maid, s, true);
        }
        int x = floor(MaidReflectionHelper.x(maid));
        int z = floor(MaidReflectionHelper.z(maid));
        int feetY = floor(MaidReflectionHelper.y(maid));
        int[] dirToTarget = cardinal(tx - MaidReflectionHelper.x(maid), tz - MaidReflectionHelper.z(maid));

        // Once at least one step is done, the pillar ends as soon as a safe exit opens toward the
        // target.
        if (s.pillarSteps > 0 && canLeaveAtHeight(level, x, feetY, z, dirToTarget[0], dirToTarget[1])) {
            s.mode = Mode.NONE; s.pillarPhase = 0; s.stillTicks = 0;
            return Result.NONE;
        }
        // When the way ahead from the top of the pillar is a gap or lava, the pillar hands over to
        // a bridge at that height.
        if (s.pillarSteps > 0 && needsBridgeAt(level, x, feetY - 1, z, dirToTarget[0], dirToTarget[1])) {
            beginBridge(s, dirToTarget[0], dirToTarget[1], feetY - 1);
            return continueBridge(maid, level, s, nowTick, tx, ty, tz);
        }
        // The goal height or the step cap has been reached, so pillaring stops and normal travel
        // resumes.
        if (feetY >= s.pillarGoalFeetY || s.pillarSteps >= MAX_PILLAR_STEPS) {
            s.mode = Mode.NONE; s.pillarPhase = 0;
            return Result.NONE;
        }
        // Without two clear blocks overhead the maid cannot rise, so the pillar is dropped and
        // structural clearing is tried.
        if (!headroomForPillar(level, x, feetY, z)) {
            s.mode = Mode.NONE;
            return structuralClear(maid, nowTick, dirToTarget[0], dirToTarget[1], Math.max(60, s.stillTicks), tx, ty, tz)
                    == MaidObstacleClearing.Result.NONE ? timeoutOrBusy(maid, s, true) : Result.BUSY;
        }
        double my = MaidReflectionHelper.y(maid);
        switch (s.pillarPhase) {
            case 0:
                // Phase 0 records the starting height and tick, then jumps.
                s.pillarStartY = my; s.pillarStartTick = nowTick; tryJump(maid); s.pillarPhase = 1;
                return Result.BUSY;
            case 1:
                // The jump is requested again during the first 4 ticks in case the first request
                // came before the maid could leave the ground.
                if (nowTick - s.pillarStartTick <= 4) tryJump(maid);
                // A block goes into the starting feet cell only once the maid is more than a block
                // higher; for example, a start at 64.0 places at y 64 once my reaches 65.01.
                if (my >= s.pillarStartY + 1.01 && nowTick >= s.nextPlaceTick) {
                    Object stack = mainHand(maid);
                    if (suitableBlock(stack)) {
                        int placeY = floor(s.pillarStartY);
                        Object pos = MaidReflectionHelper.newBlockPos(x, placeY, z);
                        if (replaceable(stateText(level, x, placeY, z)) && placeBlock(maid, stack, pos)) {
                            swing(maid); s.nextPlaceTick = nowTick + PLACE_COOLDOWN;
                            s.lastActionTick = nowTick; s.stillTicks = 0;
                            s.pillarPlacedTick = nowTick; s.pillarPhase = 2;
                            return Result.BUSY;
                        }
                    }
                }
                // When the jump never got her up by 0.25 within 14 ticks, the cycle restarts from
                // phase 0.
                if (nowTick - s.pillarStartTick > 14 && my < s.pillarStartY + 0.25) s.pillarPhase = 0;
                return timeoutOrBusy(maid, s, true);
            case 2:
                // The step counts only after at least 3 ticks, with the maid on the ground and at
                // least 0.8 above the start; after 16 ticks without that, the cycle restarts.
                if (nowTick - s.pillarPlacedTick >= 3 && my >= s.pillarStartY + 0.8 && isOnGround(maid)) {
                    s.pillarSteps++; s.pillarPhase = 0; s.stillTicks = 0;
                    return Result.BUSY;
                }
                if (nowTick - s.pillarPlacedTick > 16) s.pillarPhase = 0;
                return Result.BUSY;
            default:
                s.pillarPhase = 0;
                return Result.BUSY;
        }
    }

    /**
     * Counts exits at the current height in all four directions. It asks for a pillar when there
     * is headroom and either no exit exists while the target is more than 1.15 above the feet or
     * 24 still ticks have passed, or a wall at least 2 high blocks the target direction after 24
     * still ticks.
     */
    private static boolean needsVerticalEscape(Object level, int x, int feetY, int z,
                                               double targetY, int dx, int dz, int stillTicks) {
        int exits = 0;
        for (int[] h : CARDINALS) if (canLeaveAtHeight(level, x, feetY, z, h[0], h[1])) exits++;
        boolean noExit = exits == 0;
        boolean targetAbove = targetY > feetY + 1.15;
        boolean wallBlocking = (dx != 0 || dz != 0) && blockingWallHeight(level, x, feetY - 1, z, dx, dz) >= 2;
        return headroomForPillar(level, x, feetY, z) && ((noExit && (targetAbove || stillTicks >= 24))
                || (wallBlocking && stillTicks >= 24));
    }

    /**
     * Scans heights from 1 to 5 above the feet and returns the first height with an exit in any
     * direction. When none is found, the result is feetY + 5, because the fallback ends there and
     * the target cannot lower it.
     */
    private static int computePillarGoal(Object level, int x, int feetY, int z, double targetY) {
        int fallback = feetY + 1;
        int target = Math.max(fallback, (int) Math.floor(targetY));
        for (int i = 1; i <= MAX_PILLAR_STEPS; i++) {
            int y = feetY + i;
            for (int[] h : CARDINALS) {
                if (canLeaveAtHeight(level, x, y, z, h[0], h[1])) {
                    return Math.max(y, Math.min(target, y));
                }
            }
            fallback = y;
        }
        return Math.min(feetY + MAX_PILLAR_STEPS, Math.max(fallback, target));
    }

    /**
     * Leaving is possible when the neighbour in that direction has safe ground under the feet and
     * two passable blocks for the body and head.
     */
    private static boolean canLeaveAtHeight(Object level, int x, int feetY, int z, int dx, int dz) {
        if (dx == 0 && dz == 0) return false;
        int nx = x + dx;
        int nz = z + dz;
        return solidSafe(stateText(level, nx, feetY - 1, nz))
                && passableForBody(stateText(level, nx, feetY, nz))
                && passableForBody(stateText(level, nx, feetY + 1, nz));
    }

    /**
     * The two blocks above the feet must be clear, because rising by one block puts the head into
     * the higher of them.
     */
    private static boolean headroomForPillar(Object level, int x, int feetY, int z) {
        return passableForBody(stateText(level, x, feetY + 1, z))
                && passableForBody(stateText(level, x, feetY + 2, z));
    }

    /**
     * Returns true when the neighbour's body space is clear and its floor is either lava or
     * damaging, or open with no solid support beneath it. A solid floor or a blocked body space
     * returns false.
     */
    private static boolean needsBridgeAt(Object level, int x, int floorY, int z, int dx, int dz) {
        if (dx == 0 && dz == 0) return false;
        int nx = x + dx, nz = z + dz;
        String floor = stateText(level, nx, floorY, nz);
        String body = stateText(level, nx, floorY + 1, nz);
        String head = stateText(level, nx, floorY + 2, nz);
        if (!passableForBody(body) || !passableForBody(head)) return false;
        if (isLava(floor) || isDamaging(floor)) return true;
        if (!replaceable(floor)) return false;
        return !solidSafe(stateText(level, nx, floorY - 1, nz));
    }

    /**
     * Counts consecutive solid blocks above the floor in the neighbouring column, stopping at the
     * first gap and never counting more than 4.
     */
    private static int blockingWallHeight(Object level, int x, int floorY, int z, int dx, int dz) {
        if (dx == 0 && dz == 0) return 0;
        int nx = x + dx, nz = z + dz, height = 0;
        for (int y = floorY + 1; y <= floorY + 4; y++) {
            if (!solidSafe(stateText(level, nx, y, nz))) break;
            height++;
        }
        return height;
    }

    /**
     * Only the block at the feet and the block below them are checked.
     */
    private static boolean touchingLava(Object level, double x, double y, double z) {
        int bx = floor(x), by = floor(y), bz = floor(z);
        return isLava(stateText(level, bx, by, bz)) || isLava(stateText(level, bx, by - 1, bz));
    }

    /**
     * Directions are tried in the order toward the target, the two sides, then backwards. The
     * speed is capped at 0.55 so the maid does not overshoot into more lava.
     */
    private static boolean escapeFromLava(Object maid, Object level, int x, int feetY, int z,
                                          double tx, double tz) {
        int[] preferred = cardinal(tx - MaidReflectionHelper.x(maid), tz - MaidReflectionHelper.z(maid));
        for (int[] dir : orderedDirections(preferred[0], preferred[1])) {
            int nx = x + dir[0], nz = z + dir[1];
            if (canLeaveAtHeight(level, x, feetY, z, dir[0], dir[1])) {
                MaidReflectionHelper.navigate(maid, nx + 0.5, feetY, nz + 0.5,
                        Math.min(0.55, MaidHomeTravelSpeed.bridgeNavigateSpeed(maid)));
                return true;
            }
        }
        return false;
    }

    // ---- 工具 ----

    private static MaidObstacleClearing.Result structuralClear(Object maid, int nowTick, int dx, int dz,
                                                               int stillTicks, double tx, double ty, double tz) {
        // The clearing strategy is never given a stillTicks below 58, the same threshold tick()
        // checks before its idle structural clear.
        return MaidObstacleClearing.tickTravel(maid, nowTick, dx, dz,
                Math.max(58, stillTicks), tx, ty, tz);
    }

    /**
     * The first swap records the slot so the original item can be returned. Later refills swap
     * without replacing that record, so the restore still targets the first slot.
     */
    private static boolean ensureBuildingBlockEquipped(Object maid, State s) {
        if (suitableBlock(mainHand(maid))) return true;
        StackRef block = findBuildingBlock(maid);
        if (block == null) return false;
        if (!s.hasSwap) return equipInitialSwap(maid, block, s);
        return refillBuildingHand(maid, block);
    }

    /**
     * Puts the old main-hand item into the block's slot and the block into the hand. If the hand
     * does not then hold a usable block, both are put back and false is returned.
     */
    private static boolean equipInitialSwap(Object maid, StackRef block, State s) {
        try {
            Object oldMain = mainHand(maid);
            if (block.stack == null || empty(block.stack)) return false;
            MaidReflectionHelper.invokeFirst(block.inv, new String[]{"setStackInSlot"}, block.slot, oldMain);
            setMainHand(maid, block.stack);
            if (!suitableBlock(mainHand(maid))) {
                MaidReflectionHelper.invokeFirst(block.inv, new String[]{"setStackInSlot"}, block.slot, block.stack);
                setMainHand(maid, oldMain);
                return false;
            }
            s.hasSwap = true; s.swapInv = block.inv; s.swapSlot = block.slot;
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Swaps whatever is in hand, such as a used-up stack, into the found slot and takes the block
     * stack into the hand.
     */
    private static boolean refillBuildingHand(Object maid, StackRef block) {
        try {
            Object main = mainHand(maid);
            if (suitableBlock(main)) return true;
            MaidReflectionHelper.invokeFirst(block.inv, new String[]{"setStackInSlot"}, block.slot, main);
            setMainHand(maid, block.stack);
            return suitableBlock(mainHand(maid));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Unless forced, the item is returned only after more than 30 quiet ticks and with no active
     * mode. The swap record is cleared in finally, so a failed swap is never retried.
     */
    private static void maybeRestoreMain(Object maid, State s, int nowTick, boolean force) {
        if (!s.hasSwap) return;
        if (!force && nowTick - s.lastHazardTick <= RESTORE_DELAY) return;
        if (!force && s.mode != Mode.NONE) return;
        try {
            Object main = mainHand(maid);
            Object slotStack = MaidReflectionHelper.invokeFirst(s.swapInv, new String[]{"getStackInSlot"}, s.swapSlot);
            MaidReflectionHelper.invokeFirst(s.swapInv, new String[]{"setStackInSlot"}, s.swapSlot, main);
            setMainHand(maid, slotStack);
        } catch (Throwable ignored) {
        } finally {
            s.hasSwap = false; s.swapInv = null; s.swapSlot = -1;
        }
    }

    /**
     * The backpack inventory is searched first, then the inventory returned by getAvailableInv
     * with a true argument.
     */
    private static StackRef findBuildingBlock(Object maid) {
        Object back = MaidReflectionHelper.invokeFirst(maid, new String[]{"getAvailableBackpackInv"});
        StackRef ref = scan(back);
        if (ref != null) return ref;
        Object avail = MaidReflectionHelper.invokeFirst(maid, new String[]{"getAvailableInv"}, Boolean.TRUE);
        return scan(avail);
    }

    /**
     * Returns the first non-empty slot holding a usable block; when getSlots does not yield a
     * number, the size is 0 and nothing is scanned.
     */
    private static StackRef scan(Object inv) {
        if (inv == null) return null;
        int size = intValue(MaidReflectionHelper.invokeFirst(inv, new String[]{"getSlots"}), 0);
        for (int i = 0; i < size; i++) {
            Object st = MaidReflectionHelper.invokeFirst(inv, new String[]{"getStackInSlot"}, i);
            if (!empty(st) && suitableBlock(st)) return new StackRef(inv, i, st);
        }
        return null;
    }

    /**
     * A stack qualifies when its item's class name contains blockitem and the item's text contains
     * none of the listed words for falling, explosive, fluid or snow blocks.
     */
    private static boolean suitableBlock(Object stack) {
        if (stack == null || empty(stack)) return false;
        try {
            Object item = MaidReflectionHelper.invokeFirst(stack, new String[]{"m_41720_", "getItem"});
            if (item == null) return false;
            if (!item.getClass().getName().toLowerCase().contains("blockitem")) return false;
            String id = String.valueOf(item).toLowerCase();
            return !containsAny(id, "tnt", "sand", "gravel", "anvil", "powder_snow", "lava", "water");
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Placement counts as successful when placeItemBlock returns true or when the stack's count
     * dropped during the call.
     */
    private static boolean placeBlock(Object maid, Object stack, Object pos) {
        try {
            int before = count(stack);
            Object result = MaidReflectionHelper.invokeFirst(maid, new String[]{"placeItemBlock"}, pos, stack);
            if (result instanceof Boolean && (Boolean) result) return true;
            return count(stack) < before;
        } catch (Throwable ignored) { return false; }
    }

    private static void forceStanding(Object maid) {
        try {
            MaidReflectionHelper.invokeFirst(maid, new String[]{"m_21837_", "setInSittingPose"}, Boolean.FALSE);
            MaidReflectionHelper.invokeFirst(maid, new String[]{"m_21839_", "setOrderedToSit"}, Boolean.FALSE);
        } catch (Throwable ignored) {}
    }

    /**
     * Any result that is not a Boolean is treated as not on the ground, which keeps pillar phase 2
     * waiting.
     */
    private static boolean isOnGround(Object maid) {
        Object r = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_20096_", "onGround", "isOnGround"});
        return r instanceof Boolean && (Boolean) r;
    }

    private static void tryJump(Object maid) {
        try {
            Object control = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_21569_", "getJumpControl"});
            if (control != null) MaidReflectionHelper.invokeFirst(control, new String[]{"m_24901_", "jump"});
        } catch (Throwable ignored) {}
    }

    private static Object mainHand(Object maid) {
        return MaidReflectionHelper.invokeFirst(maid, new String[]{"m_21205_", "getMainHandItem"});
    }

    private static void setMainHand(Object maid, Object stack) {
        try {
            Object hand = mainHandEnum();
            if (hand != null) MaidReflectionHelper.invokeFirst(maid, new String[]{"m_21008_", "setItemInHand"}, hand, stack);
        } catch (Throwable ignored) {}
    }

    /**
     * A failed lookup leaves MAIN_HAND null and is retried on the next call; in the meantime
     * setMainHand and swing do nothing.
     */
    private static Object mainHandEnum() {
        if (MAIN_HAND != null) return MAIN_HAND;
        try {
            Class<?> c = Class.forName("net.minecraft.world.InteractionHand");
            MAIN_HAND = c.getField("MAIN_HAND").get(null);
        } catch (Throwable ignored) {}
        return MAIN_HAND;
    }

    /**
     * When isEmpty does not yield a Boolean, a count of zero or less is treated as empty.
     */
    private static boolean empty(Object stack) {
        if (stack == null) return true;
        Object r = MaidReflectionHelper.invokeFirst(stack, new String[]{"m_41619_", "isEmpty"});
        return r instanceof Boolean ? (Boolean) r : count(stack) <= 0;
    }

    private static int count(Object stack) {
        return intValue(MaidReflectionHelper.invokeFirst(stack, new String[]{"m_41613_", "getCount"}), 0);
    }

    private static void swing(Object maid) {
        Object hand = mainHandEnum();
        if (hand != null) MaidReflectionHelper.invokeFirst(maid, new String[]{"m_6674_", "swing"}, hand);
    }

    /**
     * Clears horizontal velocity but keeps the vertical part, so falling and jumping are
     * unaffected.
     */
    private static void brake(Object maid) {
        try {
            Object vec = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_20184_", "getDeltaMovement"});
            double y = number(MaidReflectionHelper.field(vec, "f_82480_", "y"), 0);
            MaidReflectionHelper.invokeFirst(maid, new String[]{"m_20334_", "setDeltaMovement"}, 0.0, y, 0.0);
        } catch (Throwable ignored) {}
    }

    /**
     * The first call only stores the position. After that, a squared move below 0.0025, which is
     * 0.05 blocks, adds one still tick, and any larger move resets the count to 0.
     */
    private static void updateProgress(State s, double x, double y, double z) {
        if (!s.sampled) {
            s.sampled = true; s.lastX = x; s.lastY = y; s.lastZ = z; return;
        }
        double dx = x - s.lastX, dy = y - s.lastY, dz = z - s.lastZ;
        if (dx * dx + dy * dy + dz * dz < 0.0025) s.stillTicks++; else s.stillTicks = 0;
        s.lastX = x; s.lastY = y; s.lastZ = z;
    }

    /** 未超时返回 BUSY 或 NONE；静止达 AUTO_STOP_TICKS 则停止旅行并返回 STOPPED。 */
    private static Result timeoutOrBusy(Object maid, State s, boolean busyWhenStillWorking) {
        // Below the limit, the caller's flag chooses between BUSY and NONE. At the limit,
        // navigation, chunk loading, travel and route data are stopped, the hand item is forcibly
        // returned, and a stopped message is sent.
        if (s.stillTicks < AUTO_STOP_TICKS) {
            return busyWhenStillWorking ? Result.BUSY : Result.NONE;
        }
        // One try block wraps the whole stop sequence, so a failing step skips the rest, but the
        // state entry is still removed afterwards.
        try {
            MaidReflectionHelper.stopNavigation(maid);
            MaidHomeChunkLoader.release(maid);
            MaidHomeData.stopTravel(maid);
            MaidRouteNavigation.clear(maid);
            maybeRestoreMain(maid, s, Integer.MAX_VALUE, true);
            MaidHomeMessages.stopped(maid);
        } catch (Throwable ignored) {}
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id != null) STATES.remove(id);
        return Result.STOPPED;
    }

    /**
     * Block checks work on the lowercased text of the block state. On failure the result is an
     * empty string, which is neither passable nor solid, so any test that needs either one fails.
     */
    private static String stateText(Object level, int x, int y, int z) {
        try {
            Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
            return String.valueOf(MaidReflectionHelper.invokeFirst(level, new String[]{"m_8055_", "getBlockState"}, pos)).toLowerCase();
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * grass_block and stairs are ruled out first because they would otherwise match grass and air.
     */
    private static boolean passableForBody(String state) {
        if (state == null || state.isEmpty()) return false;
        if (containsAny(state, "grass_block", "stairs")) return false;
        return containsAny(state, "air", "water", "grass", "flower", "vine", "snow}[layers=1]", "cave_air", "void_air");
    }

    /**
     * Solid means not passable, not lava, not damaging and not cobweb, so unknown blocks count as
     * solid.
     */
    private static boolean solidSafe(String state) {
        return state != null && !state.isEmpty() && !passableForBody(state)
                && !isLava(state) && !isDamaging(state) && !state.contains("cobweb");
    }

    /**
     * Cells a placed block may fill are passable ones, lava and water.
     */
    private static boolean replaceable(String state) {
        return passableForBody(state) || isLava(state) || (state != null && state.contains("water"));
    }

    private static boolean isLava(String state) { return state != null && state.contains("lava"); }
    private static boolean isDamaging(String state) {
        return state != null && containsAny(state, "fire", "magma", "campfire", "cactus", "sweet_berry", "powder_snow");
    }

    /**
     * The order is +x, -x, +z, -z, which sets the order of the exit checks.
     */
    private static final int[][] CARDINALS = new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
    /**
     * Keeps the preferred heading first; for example, (1,0) gives (1,0), (0,1), (0,-1), (-1,0).
     */
    private static int[][] orderedDirections(int dx, int dz) {
        if (dx == 0 && dz == 0) return CARDINALS;
        return new int[][] { { dx, dz }, { -dz, dx }, { dz, -dx }, { -dx, -dz } };
    }
    /**
     * Picks the dominant axis, with ties going to x; an offset below 0.01 on both axes yields
     * {0,0}, which every direction check treats as no direction.
     */
    private static int[] cardinal(double dx, double dz) {
        if (Math.abs(dx) < 0.01 && Math.abs(dz) < 0.01) return new int[] { 0, 0 };
        if (Math.abs(dx) >= Math.abs(dz)) return new int[] { dx >= 0 ? 1 : -1, 0 };
        return new int[] { 0, dz >= 0 ? 1 : -1 };
    }
    private static int floor(double v) { return (int) Math.floor(v); }
    private static int intValue(Object o, int def) { return o instanceof Number ? ((Number) o).intValue() : def; }
    private static double number(Object o, double def) { return o instanceof Number ? ((Number) o).doubleValue() : def; }
    private static boolean containsAny(String s, String... n) {
        if (s == null) return false;
        for (String x : n) if (s.contains(x)) return true;
        return false;
    }
}
