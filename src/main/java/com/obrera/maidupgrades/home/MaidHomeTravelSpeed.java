/*
 * Keeps a State per maid UUID that limits the maid's horizontal velocity by how close hazards are.
 * During travel, tick scores danger from 0 to 3 with a scan around the maid and a drop probe along
 * its heading. It then updates the held cap and scales the velocity down to that cap. The
 * navigate-speed getters read the same State and map its cap to one of four navigation speeds.
 * settleArrival and tickPostTravel run a short window after arrival, and clear or clearAll discard
 * the state. In this document the tick numbers come from MaidHomeTravel's per-maid counter.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Slows maids near hazards through a horizontal velocity cap.
 *
 * <p>The cap drops at once when danger appears and returns to the safe cap only
 * after the route has stayed clear for the whole hold period.</p>
 */
public final class MaidHomeTravelSpeed {
    /**
     * State per maid UUID. An entry is created by tick or settleArrival and removed only by clear
     * or clearAll.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Limits on the length of the horizontal velocity vector, one for each danger tier from none
     * up to level 3.
     */
    private static final double SAFE_CAP = 0.2805D;
    private static final double NEAR_CAP = 0.2150D;
    private static final double CLOSE_CAP = 0.1550D;
    private static final double IMMEDIATE_CAP = 0.0950D;

    /**
     * Navigation speeds returned by the getters, paired one to one with the caps above through
     * navForCap.
     */
    private static final double SAFE_NAV = 0.50D;
    private static final double NEAR_NAV = 0.36D;
    private static final double CLOSE_NAV = 0.26D;
    private static final double IMMEDIATE_NAV = 0.16D;


    /**
     * How long, in ticks, the reduced cap stays in force after danger clears. SCAN_RADIUS bounds
     * both the circular scan and the number of forward probe steps.
     */
    private static final int SAFE_HOLD_TICKS = 100;
    private static final int ARRIVAL_SETTLE_TICKS = 20;
    private static final int SCAN_RADIUS = 4;

    private MaidHomeTravelSpeed() {
    }

    public static void tick(Object maid, int nowTick) {
        UUID id = MaidReflectionHelper.uuid(maid);
        Object level = MaidReflectionHelper.level(maid);
        if (id == null || level == null || MaidReflectionHelper.clientLevel(level)) {
            return;
        }

        State state = STATES.computeIfAbsent(id, ignored -> new State());
        // Any travel tick cancels a pending settle window, so that window only applies after
        // settleArrival.
        state.postArrivalUntil = -1;
        int danger = dangerLevel(maid, level);
        if (danger > 0) {
            double nextCap = capFor(danger);
            if (!state.inDanger) {
                // Entering danger applies the cap at once; leaving it holds the cap
                // for SAFE_HOLD_TICKS before returning to the safe cap.
                state.inDanger = true;
                state.heldCap = nextCap;
            } else {
                // While danger continues, the cap only ever tightens. Re-entering danger during a
                // hold takes the new tier's cap directly.
                state.heldCap = Math.min(state.heldCap, nextCap);
            }
            state.safeSince = -1;
        } else if (state.inDanger) {
            state.inDanger = false;
            state.safeSince = nowTick;
        }

        double cap = currentCap(state, nowTick);
        capHorizontal(maid, cap);
    }

    public static double bridgeNavigateSpeed(Object maid) {
        return currentNavigateSpeed(maid);
    }

    public static double homeNavigateSpeed(Object maid) {
        return currentNavigateSpeed(maid);
    }

    public static void settleArrival(Object maid, int nowTick) {
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id == null) return;
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        // Example: arrival at tick 200 gives a window that lasts through tick 220. Horizontal
        // motion is zeroed once here and only capped afterwards.
        state.postArrivalUntil = nowTick + ARRIVAL_SETTLE_TICKS;
        hardStopHorizontal(maid);
    }

    /**
     * Applies post-arrival control for a short settle window after home travel
     * ends, capping horizontal movement at the close cap.
     */
    public static boolean tickPostTravel(Object maid, int nowTick) {
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id == null) return false;
        State state = STATES.get(id);
        // Returns false when there is no state or the window has passed, which tells the caller to
        // clear the state and resume normal behaviour.
        if (state == null || state.postArrivalUntil < nowTick) {
            return false;
        }
        capHorizontal(maid, CLOSE_CAP);
        return true;
    }

    public static void clear(Object maid) {
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id != null) {
            STATES.remove(id);
        }
    }

    public static void clearAll() {
        STATES.clear();
    }

    private static double currentNavigateSpeed(Object maid) {
        UUID id = MaidReflectionHelper.uuid(maid);
        State state = id == null ? null : STATES.get(id);
        // A maid with no state, or an unknown id, gets the full safe navigation speed.
        if (state == null) return SAFE_NAV;
        // The held cap counts while in danger or during a hold. This method never resets the
        // state; only currentCap does that.
        double cap = state.inDanger || state.safeSince >= 0 ? state.heldCap : SAFE_CAP;
        return navForCap(cap);
    }

    private static double currentCap(State state, int nowTick) {
        if (state.inDanger) return state.heldCap;
        // Example: danger ends at tick 500, so the held cap applies through tick 599, and at tick
        // 600 the state resets to the safe cap.
        if (state.safeSince >= 0 && nowTick - state.safeSince < SAFE_HOLD_TICKS) return state.heldCap;
        state.safeSince = -1;
        state.heldCap = SAFE_CAP;
        return SAFE_CAP;
    }

    private static double capFor(int danger) {
        if (danger >= 3) return IMMEDIATE_CAP;
        if (danger == 2) return CLOSE_CAP;
        return NEAR_CAP;
    }

    private static double navForCap(double cap) {
        // Each threshold sits just above one cap constant, so each cap maps to its own tier: 0.095
        // gives 0.16, 0.155 gives 0.26, 0.215 gives 0.36, and anything above gives 0.50.
        if (cap <= 0.096D) return IMMEDIATE_NAV;
        if (cap <= 0.156D) return CLOSE_NAV;
        if (cap <= 0.216D) return NEAR_NAV;
        return SAFE_NAV;
    }

    /**
     * Returns the highest danger found. A hazard within one block of the maid's column, including
     * the diagonals, returns 3 at once.
     */
    private static int dangerLevel(Object maid, Object level) {
        int bx = floor(MaidReflectionHelper.x(maid));
        int by = floor(MaidReflectionHelper.y(maid));
        int bz = floor(MaidReflectionHelper.z(maid));

        int best = 0;
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                int horizontalDistanceSquared = dx * dx + dz * dz;
                // Keeps only the columns inside a circle of radius 4. At each one it checks the
                // block at foot height and the block beneath it.
                if (horizontalDistanceSquared > SCAN_RADIUS * SCAN_RADIUS) continue;

                String body = stateText(level, bx + dx, by, bz + dz);
                String below = stateText(level, bx + dx, by - 1, bz + dz);
                if (isDanger(body) || isDanger(below)) {
                    // Distance squared up to 2 means an adjacent or diagonal column, up to 9 means
                    // within 3 blocks, and beyond that scores 1.
                    if (horizontalDistanceSquared <= 2) return 3;
                    if (horizontalDistanceSquared <= 9) best = Math.max(best, 2);
                    else best = Math.max(best, 1);
                }
            }
        }

        double[] facing = horizontalDirection(maid);
        // The forward probe is skipped when the maid has no measurable horizontal velocity.
        if (Math.abs(facing[0]) + Math.abs(facing[1]) > 0.01D) {
            for (int step = 1; step <= SCAN_RADIUS; step++) {
                int x = floor(MaidReflectionHelper.x(maid) + facing[0] * step);
                int z = floor(MaidReflectionHelper.z(maid) + facing[1] * step);
                int drop = dropDepth(level, x, by - 1, z, 5);
                // A drop of 4 or more means the four blocks starting under the probed column are
                // not solid, or that a hazard was met on the way down. An unreadable column also
                // scores as a drop.
                if (drop >= 4) {
                    if (step <= 1) return 3;
                    best = Math.max(best, step <= 2 ? 2 : 1);
                }
            }
        }
        return best;
    }

    private static double[] horizontalDirection(Object maid) {
        try {
            Object velocity = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_20184_", "getDeltaMovement"});
            double x = number(MaidReflectionHelper.field(velocity, "f_82479_", "x"), 0.0D);
            double z = number(MaidReflectionHelper.field(velocity, "f_82481_", "z"), 0.0D);
            double length = Math.sqrt(x * x + z * z);
            // Unit vector of the horizontal velocity. Speeds up to 0.005, or any failure, give the
            // zero vector.
            if (length > 0.005D) return new double[]{x / length, z / length};
        } catch (Throwable ignored) {
        }
        return new double[]{0.0D, 0.0D};
    }

    /**
     * Returns 0 when the top block is solid. Otherwise it returns the number of blocks below the
     * top at which a solid block is found, or maxDepth + 1 when it meets a hazard or finds nothing
     * solid.
     */
    private static int dropDepth(Object level, int x, int yTop, int z, int maxDepth) {
        String top = stateText(level, x, yTop, z);
        if (solidSafe(top)) return 0;
        for (int dy = 1; dy <= maxDepth; dy++) {
            String state = stateText(level, x, yTop - dy, z);
            if (solidSafe(state)) return dy;
            if (isDanger(state)) return maxDepth + 1;
        }
        return maxDepth + 1;
    }

    private static void hardStopHorizontal(Object maid) {
        try {
            Object velocity = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_20184_", "getDeltaMovement"});
            // Keeps the vertical component, so falling and jumping are unaffected.
            double y = number(MaidReflectionHelper.field(velocity, "f_82480_", "y"), 0.0D);
            MaidReflectionHelper.invokeFirst(maid, new String[]{"m_20334_", "setDeltaMovement"}, 0.0D, y, 0.0D);
        } catch (Throwable ignored) {
        }
    }

    private static void capHorizontal(Object maid, double cap) {
        try {
            Object velocity = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_20184_", "getDeltaMovement"});
            if (velocity == null) return;
            double x = number(MaidReflectionHelper.field(velocity, "f_82479_", "x"), 0.0D);
            double y = number(MaidReflectionHelper.field(velocity, "f_82480_", "y"), 0.0D);
            double z = number(MaidReflectionHelper.field(velocity, "f_82481_", "z"), 0.0D);
            double horizontal = Math.sqrt(x * x + z * z);
            // Slower movement is left as it is, and near-zero speeds are skipped so that the
            // division below stays meaningful.
            if (horizontal <= cap || horizontal < 1.0E-6D) return;
            // Example: x = 0.3 and z = 0.4 give a horizontal speed of 0.5. With the close cap the
            // scale is 0.31, giving 0.093 and 0.124 while the direction is kept.
            double scale = cap / horizontal;
            MaidReflectionHelper.invokeFirst(
                    maid,
                    new String[]{"m_20334_", "setDeltaMovement"},
                    x * scale,
                    y,
                    z * scale
            );
        } catch (Throwable ignored) {
        }
    }

    private static String stateText(Object level, int x, int y, int z) {
        try {
            Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
            Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"m_8055_", "getBlockState"}, pos);
            // The lowercased text form of the block state is what every name test works on. Any
            // failure yields an empty string, which counts as neither dangerous nor solid.
            return String.valueOf(state).toLowerCase();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isDanger(String state) {
        // A substring match over the whole text, properties included.
        return containsAny(state, "lava", "fire", "magma", "campfire", "cactus", "sweet_berry", "powder_snow");
    }

    /**
     * Tests on the block name only, ignoring state properties.
     */
    private static boolean passable(String state) {
        String name = blockName(state);
        return name.endsWith("air")
                || name.contains("water")
                || name.endsWith("grass")
                || name.contains("flower")
                || name.contains("vine")
                || name.contains("snow")
                || name.contains("cobweb");
    }

    /**
     * Example: "block{minecraft:lava}[level=0]" loses the property list, then everything up to the
     * last colon, then the trailing brace, which leaves "lava".
     */
    private static String blockName(String state) {
        int end = state.indexOf('[');
        String name = end >= 0 ? state.substring(0, end) : state;
        int colon = name.lastIndexOf(':');
        if (colon >= 0) name = name.substring(colon + 1);
        return name.endsWith("}") ? name.substring(0, name.length() - 1) : name;
    }

    private static boolean solidSafe(String state) {
        // A block counts as solid footing only if it was read, is not in the passable list and is
        // not a hazard.
        return !state.isEmpty() && !passable(state) && !isDanger(state);
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    private static final class State {
        public boolean inDanger;
        /**
         * A safeSince of -1 means no hold is running. A postArrivalUntil of -1 means no settle
         * window.
         */
        public int safeSince = -1;
        public double heldCap = SAFE_CAP;
        public int postArrivalUntil = -1;
    }

}
