/*
 * Each server tick, decides whether a maid should clear soft clutter, lay a bridge block,
 * jump-pillar, or dig through a solid block to get moving again. It reports NONE, BUSY or CHANGED.
 * Per-maid State, keyed by UUID, holds the block being broken with its timing, an action cooldown,
 * a pending pillar, and a short-lived list of positions that failed to break. tickTravel checks a
 * pending pillar first and then soft traps, then escalates with stuckTicks: bridging or pillaring
 * from 45 ticks and structural breaking from 58. tickGeneral handles soft traps only. All world
 * and item access goes through MaidReflectionHelper, and blocks are judged by substring matches on
 * lowercase block-state text.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Throttled bridge, pillar and block-clearing actions that help a maid out of nearby traps.
 */
public final class MaidObstacleClearing {
    /**
     * Holds one State per maid UUID. An entry is created on the first server tick that reaches
     * computeIfAbsent, and lives until clear or clearAll removes it.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Stuck-tick thresholds for tickTravel: bridging and pillaring start at 45 ticks, solid-block
     * breaking at 58. Soft traps are checked at any stuck count.
     */
    private static final int STRUCTURAL_START_TICKS = 45;
    private static final int BREAK_START_TICKS = 58;
    /**
     * Placing or breaking a block sets nextActionTicks this far ahead. Only the bridge and pillar
     * branch of tickTravel waits on it.
     */
    private static final int ACTION_COOLDOWN = 10;
    /**
     * A pillar is abandoned once more than this many ticks have passed since its jump started.
     */
    private static final int PILLAR_TIMEOUT = 14;
    /**
     * A position that failed to break is skipped for 240 ticks. At most 12 are remembered, and the
     * oldest is dropped first.
     */
    private static final int BLOCKED_MEMORY_TICKS = 240;
    private static final int MAX_BLOCKED = 12;

    private MaidObstacleClearing() {
    }

    /**
     * NONE means nothing was done this tick. BUSY means an action is in progress and navigation
     * was stopped. CHANGED means a block was placed or destroyed this tick.
     */
    enum Result {
        NONE,
        BUSY,
        CHANGED
    }

    /**
     * dx and dz give the horizontal travel direction. The target coordinates are used only by the
     * structural search, both as a fallback direction and as a small tie-breaking score term.
     */
    public static Result tickTravel(Object maid, int ticksExisted, double dx, double dz, int stuckTicks,
            double targetX, double targetY, double targetZ) {
        UUID id = MaidReflectionHelper.uuid(maid);
        Object level = MaidReflectionHelper.level(maid);
        // Client levels and maids without an id or level get no State at all, so all state is
        // server-side.
        if (id == null || level == null || MaidReflectionHelper.clientLevel(level)) {
            return Result.NONE;
        }
        State state = STATES.computeIfAbsent(id, key -> new State());
        // Expired blocked entries are dropped before any search consults them.
        pruneBlocked(state, ticksExisted);

        // A pillar in progress takes priority. If it ends with NONE (timeout or failed placement),
        // pillarPending is already false and the normal checks run in this same tick.
        if (state.pillarPending) {
            Result pillar = continuePillar(maid, state, ticksExisted);
            if (pillar != Result.NONE) {
                return pillar;
            }
        }

        // Soft-trap clearing also needs mob griefing, so the permission is read once and reused
        // below.
        boolean griefingAllowed = mobGriefingAllowed(level, maid);
        BreakTarget soft = griefingAllowed ? findSoftTrap(maid, dx, dz, targetX, targetZ, state, ticksExisted) : null;
        if (soft != null) {
            return workBreak(maid, state, soft, ticksExisted, true);
        }

        // Below the threshold, any half-done break is dropped so a later structural break restarts
        // its timer. The break is kept only while a pillar is pending.
        if (stuckTicks < STRUCTURAL_START_TICKS) {
            resetBreakIfIdle(state);
            return Result.NONE;
        }

        if (!griefingAllowed) {
            resetBreakIfIdle(state);
            return Result.NONE;
        }

        // Bridging needs a building block and an expired cooldown. A pillar is tried only when no
        // bridge cell is usable and the maid stands in a pit.
        StackRef block = findBuildingBlock(maid);
        if (block != null && ticksExisted >= state.nextActionTicks) {
            Object placePos = findBridgePlacement(maid, dx, dz);
            if (placePos != null && placeBlock(maid, block.stack, placePos)) {
                swing(maid);
                state.nextActionTicks = ticksExisted + ACTION_COOLDOWN;
                clearBreak(state);
                return Result.CHANGED;
            }

            // The pillar returns BUSY because its block is placed on a later tick by
            // continuePillar, once the maid has risen.
            if (isPitTrap(maid, dx, dz) && beginPillar(maid, state, ticksExisted)) {
                clearBreak(state);
                return Result.BUSY;
            }
        }

        if (stuckTicks >= BREAK_START_TICKS) {
            BreakTarget structural = findStructuralBreakTarget(maid, dx, dz, targetX, targetY, targetZ, state, ticksExisted);
            if (structural != null) {
                return workBreak(maid, state, structural, ticksExisted, false);
            }
        }

        return Result.NONE;
    }

    /**
     * Soft-trap clearing with no stuck threshold and no target. NaN targets are passed because
     * findSoftTrap does not depend on them.
     */
    public static Result tickGeneral(Object maid, int ticksExisted, double dx, double dz) {
        UUID id = MaidReflectionHelper.uuid(maid);
        Object level = MaidReflectionHelper.level(maid);
        if (id == null || level == null || MaidReflectionHelper.clientLevel(level)) {
            return Result.NONE;
        }
        State state = STATES.computeIfAbsent(id, key -> new State());
        pruneBlocked(state, ticksExisted);
        if (!mobGriefingAllowed(level, maid)) {
            return Result.NONE;
        }
        BreakTarget soft = findSoftTrap(maid, dx, dz, Double.NaN, Double.NaN, state, ticksExisted);
        if (soft == null) {
            return Result.NONE;
        }
        return workBreak(maid, state, soft, ticksExisted, true);
    }

    /**
     * Removing the entry also discards the pending pillar and the blocked-position memory for that
     * maid.
     */
    public static void clear(Object maid) {
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id != null) {
            STATES.remove(id);
        }
    }

    public static void clearAll() {
        STATES.clear();
    }

    /**
     * Picks the cell 1.15 blocks ahead at floor level (feetY - 1). For a maid at x=10.3 moving +x,
     * fx = floor(11.45) = 11. Feet and head cells there must be passable, and the floor cell must
     * be replaceable and free of lava or hazards. Solid support must lie within feetY-2 to
     * feetY-5, with no lava or hazard above it. Returns null whenever any check fails.
     */
    private static Object findBridgePlacement(Object maid, double dx, double dz) {
        if (!validDirection(dx, dz)) {
            return null;
        }
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / len;
        double uz = dz / len;
        int fx = floor(MaidReflectionHelper.x(maid) + ux * 1.15D);
        int feetY = floor(MaidReflectionHelper.y(maid));
        int fz = floor(MaidReflectionHelper.z(maid) + uz * 1.15D);
        Object level = MaidReflectionHelper.level(maid);
        if (!passable(stateText(level, fx, feetY, fz)) || !passable(stateText(level, fx, feetY + 1, fz))) {
            return null;
        }
        String below = stateText(level, fx, feetY - 1, fz);
        if (!replaceableState(level, fx, feetY - 1, fz) || isLava(below) || isDamaging(below)) {
            return null;
        }
        int support = findSupport(level, fx, feetY - 2, fz, 3);
        if (support == Integer.MIN_VALUE) {
            return null;
        }
        for (int y = feetY - 2; y >= support; y--) {
            String s = stateText(level, fx, y, fz);
            if (isLava(s) || isDamaging(s)) {
                return null;
            }
        }
        Object pos = MaidReflectionHelper.newBlockPos(fx, feetY - 1, fz);
        return canPlace(maid, pos) ? pos : null;
    }

    /**
     * Starts a pillar: the maid's own feet and head cells must be passable and placeable. The maid
     * then stops navigating and jumps. The cell and starting height are recorded so continuePillar
     * can place a block under her. Returns false with no state change if jump control is
     * unavailable.
     */
    private static boolean beginPillar(Object maid, State state, int ticksExisted) {
        int x = floor(MaidReflectionHelper.x(maid));
        int y = floor(MaidReflectionHelper.y(maid));
        int z = floor(MaidReflectionHelper.z(maid));
        Object level = MaidReflectionHelper.level(maid);
        if (!passable(stateText(level, x, y, z)) || !passable(stateText(level, x, y + 1, z))) {
            return false;
        }
        Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
        if (!canPlace(maid, pos)) {
            return false;
        }
        Object jumpControl = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_21569_", "getJumpControl"});
        if (jumpControl == null) {
            return false;
        }
        MaidReflectionHelper.stopNavigation(maid);
        MaidReflectionHelper.invokeFirst(jumpControl, new String[]{"m_24901_", "jump"});
        state.pillarPending = true;
        state.pillarX = x;
        state.pillarY = y;
        state.pillarZ = z;
        state.pillarBaseY = MaidReflectionHelper.y(maid);
        state.pillarStartTicks = ticksExisted;
        return true;
    }

    /**
     * Runs each tick while a pillar is pending. It checks the timeout, keeps jumping for the first
     * few ticks, and waits until the maid is 0.82 above her base height (base 64.0 needs y ≥
     * 64.82). It then places a block in the recorded cell she jumped out of. Every outcome except
     * BUSY clears pillarPending.
     */
    private static Result continuePillar(Object maid, State state, int ticksExisted) {
        // The timeout fires from pillarStartTicks + 15 onwards.
        if (ticksExisted - state.pillarStartTicks > PILLAR_TIMEOUT) {
            state.pillarPending = false;
            return Result.NONE;
        }
        MaidReflectionHelper.stopNavigation(maid);
        Object jumpControl = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_21569_", "getJumpControl"});
        // The jump is re-issued on ticks start through start+3, so a jump lost on the first tick
        // is retried.
        if (jumpControl != null && ticksExisted - state.pillarStartTicks <= 3) {
            MaidReflectionHelper.invokeFirst(jumpControl, new String[]{"m_24901_", "jump"});
        }
        if (MaidReflectionHelper.y(maid) < state.pillarBaseY + 0.82D) {
            return Result.BUSY;
        }
        Object placePos = MaidReflectionHelper.newBlockPos(state.pillarX, state.pillarY, state.pillarZ);
        StackRef block = findBuildingBlock(maid);
        if (block != null && canPlace(maid, placePos) && placeBlock(maid, block.stack, placePos)) {
            swing(maid);
            state.pillarPending = false;
            state.nextActionTicks = ticksExisted + ACTION_COOLDOWN;
            return Result.CHANGED;
        }
        state.pillarPending = false;
        return Result.NONE;
    }

    /**
     * A Boolean result from placeItemBlock is taken as-is. Otherwise success is inferred from the
     * stack shrinking, for example a count going from 12 to 11. Non-numeric counts give false.
     */
    private static boolean placeBlock(Object maid, Object stack, Object pos) {
        if (stack == null || pos == null || isEmpty(stack) || !isSuitableBuildingBlock(stack)) {
            return false;
        }
        if (!canPlace(maid, pos)) {
            return false;
        }
        Object beforeObj = count(stack);
        Object result = MaidReflectionHelper.invokeFirst(maid, new String[]{"placeItemBlock"}, pos, stack);
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        Object afterObj = count(stack);
        return beforeObj instanceof Number && afterObj instanceof Number
                && ((Number) afterObj).intValue() < ((Number) beforeObj).intValue();
    }

    /**
     * The backpack inventory is searched before getAvailableInv(true). Within an inventory, the
     * first suitable slot wins.
     */
    private static StackRef findBuildingBlock(Object maid) {
        StackRef backpack = scanBuildingBlock(MaidReflectionHelper.invokeFirst(maid, new String[]{"getAvailableBackpackInv"}));
        if (backpack != null) {
            return backpack;
        }
        return scanBuildingBlock(MaidReflectionHelper.invokeFirst(maid, new String[]{"getAvailableInv"}, Boolean.TRUE));
    }

    private static StackRef scanBuildingBlock(Object inv) {
        if (inv == null) {
            return null;
        }
        // A missing or non-numeric slot count becomes 0, so the inventory yields no block.
        int slots = intValue(MaidReflectionHelper.invokeFirst(inv, new String[]{"getSlots"}), 0);
        for (int i = 0; i < slots; i++) {
            Object stack = MaidReflectionHelper.invokeFirst(inv, new String[]{"getStackInSlot"}, i);
            if (!isEmpty(stack) && isSuitableBuildingBlock(stack)) {
                return new StackRef(inv, i, stack);
            }
        }
        return null;
    }

    /**
     * Accepts only block items that are not falling blocks, whose default state has no block
     * entity, and whose state text contains none of the listed names. Matching is by substring, so
     * any state naming "sand", "wall" and so on is rejected. Any exception during these checks
     * counts as unsuitable.
     */
    private static boolean isSuitableBuildingBlock(Object stack) {
        try {
            Object item = MaidReflectionHelper.invokeFirst(stack, new String[]{"m_41720_", "getItem"});
            if (item == null || !isBlockItem(item)) {
                return false;
            }
            Object block = MaidReflectionHelper.invokeFirst(item, new String[]{"m_40614_", "getBlock"});
            if (block == null) {
                return false;
            }
            String blockName = hierarchyName(block);
            if (blockName.contains("fallingblock")) {
                return false;
            }
            Object state = MaidReflectionHelper.invokeFirst(block, new String[]{"m_49966_", "defaultBlockState"});
            if (state == null || hasBlockEntity(state)) {
                return false;
            }
            String id = String.valueOf(state).toLowerCase();
            return !containsAny(id,
                    "air", "water", "lava", "fire", "torch", "lantern", "button", "pressure_plate", "carpet", "rail", "ladder",
                    "vine", "flower", "sapling", "crop", "sign", "banner", "skull", "head", "bed", "door", "trapdoor", "fence",
                    "wall", "slab", "stairs", "pane", "chain", "candle", "campfire", "cactus", "berry", "powder_snow",
                    "scaffolding", "sand", "gravel", "concrete_powder", "anvil", "tnt", "portal", "spawner", "command_block",
                    "structure_block", "jigsaw", "end_gateway", "beacon", "chest", "barrel", "hopper");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks first at the maid's own feet and head cells, then at the feet and head cells 0.9
     * blocks ahead when the direction is valid. The first soft block that is not blocked, may be
     * destroyed and is safe becomes the target. Its break time is computed with the immediate cap.
     */
    private static BreakTarget findSoftTrap(Object maid, double dx, double dz, double targetX, double targetZ,
            State state, int ticksExisted) {
        Object level = MaidReflectionHelper.level(maid);
        int feetX = floor(MaidReflectionHelper.x(maid));
        int feetY = floor(MaidReflectionHelper.y(maid));
        int feetZ = floor(MaidReflectionHelper.z(maid));

        int[][] immediate = {
                {0, 0, 0},
                {0, 1, 0}
        };
        for (int[] off : immediate) {
            int x = feetX + off[0];
            int y = feetY + off[1];
            int z = feetZ + off[2];
            String stateText = stateText(level, x, y, z);
            if (!isSoftBreakable(stateText)) {
                continue;
            }
            Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
            if (!blocked(state, pos, ticksExisted) && canDestroy(maid, pos) && safeToBreakState(level, pos, stateText)) {
                return new BreakTarget(pos, stateText, true, breakTicks(maid, stateText, true));
            }
        }

        if (validDirection(dx, dz)) {
            double len = Math.sqrt(dx * dx + dz * dz);
            double ux = dx / len;
            double uz = dz / len;
            int x = floor(MaidReflectionHelper.x(maid) + ux * 0.90D);
            int z = floor(MaidReflectionHelper.z(maid) + uz * 0.90D);
            for (int y = feetY; y <= feetY + 1; y++) {
                String stateText = stateText(level, x, y, z);
                if (!isSoftBreakable(stateText)) {
                    continue;
                }
                Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
                if (!blocked(state, pos, ticksExisted) && canDestroy(maid, pos) && safeToBreakState(level, pos, stateText)) {
                    return new BreakTarget(pos, stateText, true, breakTicks(maid, stateText, true));
                }
            }
        }
        return null;
    }

    /**
     * Chooses a solid block to dig through next to the maid. The direction comes from dx/dz, or
     * else points toward the target; returns null when the maid is within 0.001 of the target
     * horizontally. Six neighbouring columns are ranked and scored, and the lowest-scoring
     * breakable cell wins.
     */
    private static BreakTarget findStructuralBreakTarget(Object maid, double dx, double dz, double targetX, double targetY,
            double targetZ, State state, int ticksExisted) {
        double ux;
        double uz;
        if (validDirection(dx, dz)) {
            double len = Math.sqrt(dx * dx + dz * dz);
            ux = dx / len;
            uz = dz / len;
        } else {
            double tx = targetX - MaidReflectionHelper.x(maid);
            double tz = targetZ - MaidReflectionHelper.z(maid);
            double len = Math.sqrt(tx * tx + tz * tz);
            if (len < 0.001D) {
                return null;
            }
            ux = tx / len;
            uz = tz / len;
        }

        int feetX = floor(MaidReflectionHelper.x(maid));
        int feetY = floor(MaidReflectionHelper.y(maid));
        int feetZ = floor(MaidReflectionHelper.z(maid));
        Object level = MaidReflectionHelper.level(maid);

        // Snaps the direction to one axis. cardinal gives ±1 beyond 0.25; if both axes qualify,
        // the larger one is kept. For example, ux=0.8, uz=0.6 becomes (1,0).
        int primaryX = cardinal(ux);
        int primaryZ = cardinal(uz);
        if (primaryX != 0 && primaryZ != 0) {
            if (Math.abs(ux) >= Math.abs(uz)) {
                primaryZ = 0;
            } else {
                primaryX = 0;
            }
        }
        if (primaryX == 0 && primaryZ == 0) {
            if (Math.abs(ux) >= Math.abs(uz)) {
                primaryX = ux >= 0 ? 1 : -1;
            } else {
                primaryZ = uz >= 0 ? 1 : -1;
            }
        }

        // The side vector is the primary rotated 90°, so (1,0) gives (0,1). The order runs
        // forward, the two forward diagonals, the two sides, then backwards; the index feeds the
        // score, so earlier entries are preferred.
        int sideX = -primaryZ;
        int sideZ = primaryX;
        int[][] dirs = {
                {primaryX, primaryZ},
                {primaryX + sideX, primaryZ + sideZ},
                {primaryX - sideX, primaryZ - sideZ},
                {sideX, sideZ},
                {-sideX, -sideZ},
                {-primaryX, -primaryZ}
        };

        BreakTarget best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int di = 0; di < dirs.length; di++) {
            int dirX = Integer.compare(dirs[di][0], 0);
            int dirZ = Integer.compare(dirs[di][1], 0);
            if (dirX == 0 && dirZ == 0) {
                continue;
            }
            int x = feetX + dirX;
            int z = feetZ + dirZ;
            // A column is considered only if the cell beyond it in the same direction is a
            // survivable place to step into.
            if (!safeExitBeyond(level, x, feetY, z, dirX, dirZ)) {
                continue;
            }
            for (int y = feetY; y <= feetY + 1; y++) {
                String stateText = stateText(level, x, y, z);
                // Open, fluid and hazardous cells are never break targets.
                if (passable(stateText) || isWater(stateText) || isLava(stateText) || isDamaging(stateText)) {
                    continue;
                }
                Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
                if (blocked(state, pos, ticksExisted) || !safeToBreakState(level, pos, stateText) || !canDestroy(maid, pos)) {
                    continue;
                }
                // Score is 12 per direction rank, plus 4 for head level, plus 0.001 × squared
                // distance to target, minus 8 for soft blocks. Within one direction, soft leaves
                // at head level (4−8=−4) beat stone at feet level (0). The 8 bonus never outweighs
                // the 12-point gap between ranks.
                double score = di * 12.0D + (y == feetY ? 0.0D : 4.0D)
                        + (Double.isNaN(targetX) ? 0.0D : distSq(x + 0.5D, y, z + 0.5D, targetX, targetY, targetZ) * 0.001D);
                if (isSoftBreakable(stateText)) {
                    score -= 8.0D;
                }
                if (score < bestScore) {
                    bestScore = score;
                    best = new BreakTarget(pos, stateText, false, breakTicks(maid, stateText, false));
                }
            }
        }
        return best;
    }

    /**
     * Breaks a target over several ticks. A new position resets the timer (minimum 2 ticks), and
     * the maid swings every 5 ticks and reports BUSY until time is up. Permission and safety are
     * then rechecked before destroyBlock is tried with and without the extra argument. Failure
     * remembers the position as blocked and returns NONE; success sets the cooldown and returns
     * CHANGED.
     */
    private static Result workBreak(Object maid, State state, BreakTarget target, int ticksExisted, boolean softTrap) {
        if (target == null || target.pos == null) {
            return Result.NONE;
        }
        // Positions are compared by coordinates, so a fresh position object for the same cell
        // keeps the progress already made.
        if (!samePos(state.breakPos, target.pos)) {
            state.breakPos = target.pos;
            state.breakStartTicks = ticksExisted;
            state.breakRequiredTicks = Math.max(2, target.requiredTicks);
            state.breakStateText = target.text;
        }

        MaidReflectionHelper.stopNavigation(maid);
        if ((ticksExisted - state.breakStartTicks) % 5 == 0) {
            swing(maid);
        }
        // With a start at tick 100 and 18 required ticks, ticks 100–117 return BUSY and the break
        // is attempted at 118.
        if (ticksExisted - state.breakStartTicks < state.breakRequiredTicks) {
            return Result.BUSY;
        }
        if (!canDestroy(maid, target.pos) || !safeToBreakState(MaidReflectionHelper.level(maid), target.pos, target.text)) {
            rememberBlocked(state, target.pos, ticksExisted);
            clearBreak(state);
            return Result.NONE;
        }
        Object result = MaidReflectionHelper.invokeFirst(maid, new String[]{"destroyBlock"}, target.pos, Boolean.TRUE);
        boolean ok = result instanceof Boolean && (Boolean) result;
        if (!ok) {
            result = MaidReflectionHelper.invokeFirst(maid, new String[]{"destroyBlock"}, target.pos);
            ok = result instanceof Boolean && (Boolean) result;
        }
        if (ok) {
            swing(maid);
            clearBreak(state);
            state.nextActionTicks = ticksExisted + ACTION_COOLDOWN;
            return Result.CHANGED;
        }
        rememberBlocked(state, target.pos, ticksExisted);
        clearBreak(state);
        return Result.NONE;
    }

    /**
     * The base time comes from the first matching category, so order matters: "oak_leaves" hits
     * the leaves group (7) before the wood group. The base is scaled by the best tool factor, and
     * immediate soft traps are capped at 0.80. Stone with a pickaxe gives ceil(38 × 0.48) = 19; a
     * cobweb with no tool gives ceil(8 × 0.8) = 7. The result is never below 3.
     */
    private static int breakTicks(Object maid, String stateText, boolean immediate) {
        int base;
        if (stateText == null) {
            base = 30;
        } else if (stateText.contains("cobweb")) {
            base = 8;
        } else if (containsAny(stateText, "vine", "leaves", "grass", "flower", "berry_bush", "powder_snow")) {
            base = 7;
        } else if (containsAny(stateText, "dirt", "mud", "sand", "gravel", "clay", "snow")) {
            base = 18;
        } else if (containsAny(stateText, "log", "wood", "planks", "stem", "hyphae", "bamboo")) {
            base = 26;
        } else if (containsAny(stateText, "glass", "ice")) {
            base = 18;
        } else if (containsAny(stateText, "stone", "cobble", "deepslate", "brick", "ore", "terracotta", "concrete",
                "netherrack", "basalt", "blackstone")) {
            base = 38;
        } else if (stateText.contains("obsidian")) {
            base = 100;
        } else {
            base = 32;
        }
        double factor = bestToolFactor(maid, stateText);
        if (immediate) {
            factor = Math.min(factor, 0.80D);
        }
        return Math.max(3, (int) Math.ceil(base * factor));
    }

    /**
     * Scans getAvailableInv(false) for the lowest multiplier, starting from 1.0. Tools are
     * recognised by substrings of the item's class or superclass names. Shears or a sword on a
     * cobweb give 0.35, a matching axe, pickaxe or shovel gives 0.48, and any digger or tiered
     * item gives 0.78.
     */
    private static double bestToolFactor(Object maid, String stateText) {
        Object inv = MaidReflectionHelper.invokeFirst(maid, new String[]{"getAvailableInv"}, Boolean.FALSE);
        if (inv == null) {
            return 1.0D;
        }
        int slots = intValue(MaidReflectionHelper.invokeFirst(inv, new String[]{"getSlots"}), 0);
        double best = 1.0D;
        for (int i = 0; i < slots; i++) {
            Object stack = MaidReflectionHelper.invokeFirst(inv, new String[]{"getStackInSlot"}, i);
            if (isEmpty(stack)) {
                continue;
            }
            String itemName = hierarchyName(MaidReflectionHelper.invokeFirst(stack, new String[]{"m_41720_", "getItem"}));
            if (stateText.contains("cobweb") && (itemName.contains("shears") || itemName.contains("sword"))) {
                best = Math.min(best, 0.35D);
            }
            if (containsAny(stateText, "leaves", "vine", "wood", "log", "planks", "stem", "hyphae")
                    && itemName.contains("axe") && !itemName.contains("pickaxe")) {
                best = Math.min(best, 0.48D);
            }
            if (containsAny(stateText, "stone", "cobble", "deepslate", "brick", "ore", "obsidian", "netherrack",
                    "basalt", "blackstone") && itemName.contains("pickaxe")) {
                best = Math.min(best, 0.48D);
            }
            if (containsAny(stateText, "dirt", "mud", "sand", "gravel", "clay", "snow") && itemName.contains("shovel")) {
                best = Math.min(best, 0.48D);
            }
            if (itemName.contains("diggeritem") || itemName.contains("tiereditem")) {
                best = Math.min(best, 0.78D);
            }
        }
        return best;
    }

    /**
     * Refuses missing states, blocks with a block entity, open or fluid cells, and any state text
     * naming one of the listed containers, portals, utility or decorative blocks. The block-entity
     * check uses the live state, while the text check prefers the text captured when the target
     * was found.
     */
    private static boolean safeToBreakState(Object level, Object pos, String knownStateText) {
        if (pos == null) {
            return false;
        }
        Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"m_8055_", "getBlockState"}, pos);
        if (state == null) {
            return false;
        }
        if (hasBlockEntity(state)) {
            return false;
        }
        String text = knownStateText == null ? String.valueOf(state).toLowerCase() : knownStateText.toLowerCase();
        if (passable(text) || isWater(text) || isLava(text)) {
            return false;
        }
        return !containsAny(text, "chest", "barrel", "shulker", "furnace", "smoker", "blast_furnace", "hopper",
                "dispenser", "dropper", "beacon", "spawner", "command_block", "structure_block", "jigsaw",
                "end_gateway", "portal", "bed", "lectern", "enchanting_table", "brewing_stand", "crafter",
                "decorated_pot", "sign", "banner", "skull", "head", "door", "trapdoor", "fence_gate", "tnt");
    }

    /**
     * Checks the cell one step past (x, z) for a landing spot. Its body and floor must be free of
     * lava or hazards, and ground must exist no more than 3 blocks below the floor level. At y=64,
     * support at 60 passes (63−60=3), while support at 59 fails.
     */
    private static boolean safeExitBeyond(Object level, int x, int y, int z, int dirX, int dirZ) {
        int nx = x + dirX;
        int nz = z + dirZ;
        String body = stateText(level, nx, y, nz);
        String floor = stateText(level, nx, y - 1, nz);
        if (isLava(body) || isLava(floor) || isDamaging(body) || isDamaging(floor)) {
            return false;
        }
        int support = findSupport(level, nx, y - 1, nz, 5);
        return support != Integer.MIN_VALUE && (y - 1 - support) < 4;
    }

    /**
     * A pit needs two clear cells above the maid so she can jump. A side counts as blocked if its
     * feet or head cell is not passable. Three or more blocked sides is a pit. Exactly two also
     * counts when the feet-level cell 0.9 blocks ahead is solid.
     */
    private static boolean isPitTrap(Object maid, double dx, double dz) {
        Object level = MaidReflectionHelper.level(maid);
        int x = floor(MaidReflectionHelper.x(maid));
        int y = floor(MaidReflectionHelper.y(maid));
        int z = floor(MaidReflectionHelper.z(maid));
        if (!passable(stateText(level, x, y + 1, z)) || !passable(stateText(level, x, y + 2, z))) {
            return false;
        }
        int blockedSides = 0;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] dir : dirs) {
            if (!passable(stateText(level, x + dir[0], y, z + dir[1]))
                    || !passable(stateText(level, x + dir[0], y + 1, z + dir[1]))) {
                blockedSides++;
            }
        }
        if (blockedSides >= 3) {
            return true;
        }
        if (validDirection(dx, dz)) {
            double len = Math.sqrt(dx * dx + dz * dz);
            int fx = floor(MaidReflectionHelper.x(maid) + dx / len * 0.90D);
            int fz = floor(MaidReflectionHelper.z(maid) + dz / len * 0.90D);
            return blockedSides >= 2 && !passable(stateText(level, fx, y, fz));
        }
        return false;
    }

    /**
     * Scans maxDepth+1 cells downward from startY. Water is passed through, and lava or hazards
     * abort the scan. Returns the first solid y, or Integer.MIN_VALUE as a sentinel when nothing
     * is found.
     */
    private static int findSupport(Object level, int x, int startY, int z, int maxDepth) {
        for (int i = 0; i <= maxDepth; i++) {
            int y = startY - i;
            String stateText = stateText(level, x, y, z);
            if (isLava(stateText) || isDamaging(stateText)) {
                return Integer.MIN_VALUE;
            }
            if (!passable(stateText) && !isWater(stateText)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Prefers the state's own canBeReplaced answer. Falls back to the passable text test only when
     * that call gives no Boolean.
     */
    private static boolean replaceableState(Object level, int x, int y, int z) {
        Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
        Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"m_8055_", "getBlockState"}, pos);
        if (state == null) {
            return false;
        }
        Object replaceable = MaidReflectionHelper.invokeFirst(state, new String[]{"m_247087_", "canBeReplaced"});
        if (replaceable instanceof Boolean) {
            return (Boolean) replaceable;
        }
        return passable(String.valueOf(state).toLowerCase());
    }

    /**
     * Air states are normalised to "air" so the exact equality in passable matches them. A missing
     * state or any exception gives "unknown", which none of the predicates treat as passable or
     * soft, so unreadable cells act as solid.
     */
    private static String stateText(Object level, int x, int y, int z) {
        try {
            Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
            Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"m_8055_", "getBlockState"}, pos);
            if (state == null) {
                return "unknown";
            }
            Object air = MaidReflectionHelper.invokeFirst(state, new String[]{"m_60795_", "isAir"});
            if (Boolean.TRUE.equals(air)) {
                return "air";
            }
            return String.valueOf(state).toLowerCase();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Null counts as open. Water, loose plants (but not grass_block) and single-layer snow are
     * treated as walkable space alongside air.
     */
    private static boolean passable(String stateText) {
        if (stateText == null) {
            return true;
        }
        return stateText.equals("air")
                || stateText.contains("air]")
                || isWater(stateText)
                || (stateText.contains("grass") && !stateText.contains("grass_block"))
                || stateText.contains("flower")
                || stateText.contains("fern")
                || stateText.contains("vine")
                || stateText.contains("snow}[layers=1]")
                || stateText.contains("tall_grass");
    }

    /**
     * Waterlogged blocks count as water unless their text says waterlogged=false.
     */
    private static boolean isWater(String stateText) {
        return stateText != null && stateText.contains("water") && !stateText.contains("waterlogged=false");
    }

    private static boolean isLava(String stateText) {
        return stateText != null && stateText.contains("lava");
    }

    private static boolean isDamaging(String stateText) {
        return stateText != null && containsAny(stateText, "fire", "magma", "cactus", "sweet_berry_bush", "campfire",
                "wither_rose");
    }

    private static boolean isSoftBreakable(String stateText) {
        if (stateText == null) {
            return false;
        }
        return containsAny(stateText, "cobweb", "vine", "leaves", "sweet_berry_bush", "powder_snow")
                || (stateText.contains("grass") && !stateText.contains("grass_block"));
    }

    /**
     * Only an explicit Boolean.TRUE counts, so a failed reflective call reads as having no block
     * entity.
     */
    private static boolean hasBlockEntity(Object blockState) {
        Object result = MaidReflectionHelper.invokeFirst(blockState, new String[]{"m_155947_", "hasBlockEntity"});
        return Boolean.TRUE.equals(result);
    }

    /**
     * Placement and destruction permissions likewise default to refused when the call returns
     * anything but TRUE.
     */
    private static boolean canPlace(Object maid, Object pos) {
        Object result = MaidReflectionHelper.invokeFirst(maid, new String[]{"canPlaceBlock"}, pos);
        return Boolean.TRUE.equals(result);
    }

    private static boolean canDestroy(Object maid, Object pos) {
        Object result = MaidReflectionHelper.invokeFirst(maid, new String[]{"canDestroyBlock"}, pos);
        return Boolean.TRUE.equals(result);
    }

    /**
     * Asks Forge's griefing event for this level and entity. If the class is absent, the call
     * throws, or the result is not a Boolean, griefing is treated as allowed.
     */
    private static boolean mobGriefingAllowed(Object level, Object entity) {
        try {
            Class<?> type = Class.forName("net.minecraftforge.event.ForgeEventFactory");
            Object result = MaidReflectionHelper.invokeFirst(type, new String[]{"getMobGriefingEvent"}, level, entity);
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Walks the class chain comparing names rather than using instanceof, so no compile-time
     * reference to the item class is needed.
     */
    private static boolean isBlockItem(Object item) {
        Class<?> type = item == null ? null : item.getClass();
        while (type != null) {
            if ("net.minecraft.world.item.BlockItem".equals(type.getName())) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * A null stack is empty, but a stack whose isEmpty call gives no Boolean is treated as
     * non-empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) {
            return true;
        }
        Object result = MaidReflectionHelper.invokeFirst(stack, new String[]{"m_41619_", "isEmpty"});
        return Boolean.TRUE.equals(result);
    }

    private static Object count(Object stack) {
        return MaidReflectionHelper.invokeFirst(stack, new String[]{"m_41613_", "getCount"});
    }

    /**
     * Swings the main hand purely for visual feedback; any reflective failure is ignored.
     */
    private static void swing(Object maid) {
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Enum hand = Enum.valueOf(Class.forName("net.minecraft.world.InteractionHand").asSubclass(Enum.class), "MAIN_HAND");
            MaidReflectionHelper.invokeFirst(maid, new String[]{"m_6674_", "swing"}, hand);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Produces lowercase class names from the object's class up to java.lang.Object, each followed
     * by ';', so substring checks match superclasses too.
     */
    private static String hierarchyName(Object object) {
        StringBuilder out = new StringBuilder();
        Class<?> type = object == null ? null : object.getClass();
        while (type != null) {
            out.append(type.getName().toLowerCase()).append(';');
            type = type.getSuperclass();
        }
        return out.toString();
    }

    private static boolean containsAny(String text, String... needles) {
        if (text == null) {
            return false;
        }
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a horizontal length above 0.2 (squared 0.04). dx=0.15 and dz=0.1 give 0.0325, which
     * is rejected as no direction.
     */
    private static boolean validDirection(double dx, double dz) {
        if (Double.isNaN(dx) || Double.isNaN(dz)) {
            return false;
        }
        return dx * dx + dz * dz > 0.04D;
    }

    private static int cardinal(double value) {
        if (value > 0.25D) {
            return 1;
        }
        if (value < -0.25D) {
            return -1;
        }
        return 0;
    }

    /**
     * Math.floor keeps negative coordinates correct: -0.5 becomes -1, where a plain cast would
     * give 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static int intValue(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static double distSq(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Null on either side is never equal, so the first target of a break always starts a fresh
     * timer.
     */
    private static boolean samePos(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        return MaidReflectionHelper.posX(a) == MaidReflectionHelper.posX(b)
                && MaidReflectionHelper.posY(a) == MaidReflectionHelper.posY(b)
                && MaidReflectionHelper.posZ(a) == MaidReflectionHelper.posZ(b);
    }

    /**
     * Packs x and z into 26 bits each and y into 12 bits of one long, giving bits 38+, 12–37 and
     * 0–11. Position (1, 64, 2) becomes (1<<38) | (2<<12) | 64.
     */
    private static long posKey(Object pos) {
        int x = MaidReflectionHelper.posX(pos);
        int y = MaidReflectionHelper.posY(pos);
        int z = MaidReflectionHelper.posZ(pos);
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * An entry still blocks on its expiry tick. This matches pruneBlocked, which removes only
     * entries strictly past expiry.
     */
    private static boolean blocked(State state, Object pos, int ticksExisted) {
        long key = posKey(pos);
        for (Blocked blocked : state.blocked) {
            if (blocked.key == key && blocked.expiresAt >= ticksExisted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the expiry of an existing key instead of adding a duplicate. New keys go to the
     * tail, and the head is trimmed so at most MAX_BLOCKED remain.
     */
    private static void rememberBlocked(State state, Object pos, int ticksExisted) {
        long key = posKey(pos);
        for (Blocked blocked : state.blocked) {
            if (blocked.key == key) {
                blocked.expiresAt = ticksExisted + BLOCKED_MEMORY_TICKS;
                return;
            }
        }
        state.blocked.addLast(new Blocked(key, ticksExisted + BLOCKED_MEMORY_TICKS));
        while (state.blocked.size() > MAX_BLOCKED) {
            state.blocked.removeFirst();
        }
    }

    private static void pruneBlocked(State state, int ticksExisted) {
        Iterator<Blocked> it = state.blocked.iterator();
        while (it.hasNext()) {
            if (it.next().expiresAt < ticksExisted) {
                it.remove();
            }
        }
    }

    private static void clearBreak(State state) {
        state.breakPos = null;
        state.breakStateText = null;
        state.breakRequiredTicks = 0;
        state.breakStartTicks = 0;
    }

    /**
     * A pending pillar keeps the current break record, so only an idle maid loses her break
     * progress.
     */
    private static void resetBreakIfIdle(State state) {
        if (!state.pillarPending) {
            clearBreak(state);
        }
    }

    /**
     * Mutable per-maid progress shared by the tick methods. Break fields describe the block
     * currently being worked on, and pillar fields describe a jump awaiting its block.
     */
    private static final class State {
        public Object breakPos;
        public String breakStateText;
        public int breakStartTicks;
        public int breakRequiredTicks;
        /**
         * Tick before which tickTravel will not start a bridge or pillar.
         */
        public int nextActionTicks;
        public boolean pillarPending;
        public int pillarX;
        public int pillarY;
        public int pillarZ;
        public int pillarStartTicks;
        /**
         * Maid's y at the jump; continuePillar compares against it to know she has risen far
         * enough.
         */
        public double pillarBaseY;
        /**
         * Failed break positions in insertion order, oldest at the head, so trimming drops the
         * oldest first.
         */
        public final Deque<Blocked> blocked = new ArrayDeque<>();
    }

    /**
     * Key comes from posKey. expiresAt stays mutable so a repeated failure can extend it.
     */
    private static final class Blocked {
        public final long key;
        public int expiresAt;

        public Blocked(long key, int expiresAt) {
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Inventory, slot and stack where a building block was found at scan time.
     */
    private static final class StackRef {
        public final Object inv;
        public final int slot;
        public final Object stack;

        public StackRef(Object inv, int slot, Object stack) {
            this.inv = inv;
            this.slot = slot;
            this.stack = stack;
        }
    }

    /**
     * Position to break, its state text at discovery, whether it came from the soft-trap search,
     * and the ticks of work needed before destroying it.
     */
    private static final class BreakTarget {
        public final Object pos;
        public final String text;
        public final boolean soft;
        public final int requiredTicks;

        public BreakTarget(Object pos, String text, boolean soft, int requiredTicks) {
            this.pos = pos;
            this.text = text;
            this.soft = soft;
            this.requiredTicks = requiredTicks;
        }
    }
}
