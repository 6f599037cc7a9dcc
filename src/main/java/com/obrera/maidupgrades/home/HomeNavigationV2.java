/*
 * Guides a maid home by choosing intermediate targets one at a time and handing each to
 * MaidRouteNavigation, which does the actual walking. tickGeneral records a breadcrumb trail that
 * starts near home; the trail is cached per UUID in TRAILS and saved as a string in the maid's
 * persistent data. tickTravel and hazardTick go through ensureActive to build or reuse a per-maid
 * ActiveState in ACTIVE. That state walks the trail backwards when the maid is close to it,
 * otherwise runs a bounded A* search for a local waypoint, and otherwise aims straight at home.
 * Failed or stale targets are remembered as blocked cells for a while, and a recovery target is
 * chosen in their place.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Regreso a casa de la maid, dividido en dos capas.
 *
 * <ul>
 *     <li><b>Navegacion estrategica:</b> si existe un rastro anclado "home -> ... -> maid", se sigue
 *     hacia atras. Si no existe, se planifica un objetivo local con A* sobre el terreno cercano y se
 *     repite hasta quedar cerca del home, donde se apunta directamente a el.</li>
 *     <li><b>Navegacion tactica:</b> {@link MaidRouteNavigation} mueve a la maid hacia el objetivo
 *     actual.</li>
 * </ul>
 */
public final class HomeNavigationV2 {
    /**
     * Per-maid plan keyed by UUID. ensureActive creates it and clear removes it; clear leaves the
     * recorded trail in TRAILS untouched.
     */
    private static final Map<UUID, ActiveState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Per-maid trail cache. trailFor fills it from persistent data on first use, and only clearAll
     * empties it.
     */
    private static final Map<UUID, TrailState> TRAILS = new ConcurrentHashMap<>();
    /**
     * Persistent-data key holding the trail as "signature#anchored#x,y,z;x,y,z;...".
     */
    private static final String TRAIL_KEY = "MaidUpgradesHomeTrailV2";
    /**
     * When a trail grows past this many points, simplifyTrail halves it.
     */
    private static final int MAX_TRAIL_POINTS = 160;
    /**
     * A new trail point is recorded after 3.5 blocks of travel, or sooner on a height change or a
     * turn.
     */
    private static final double TRAIL_SAMPLE_DISTANCE = 3.5D;
    /**
     * Movement shorter than this is never tested as a turn.
     */
    private static final double TRAIL_TURN_MIN_DISTANCE = 1.35D;
    /**
     * The trail is anchored to home only once the maid is within 10 blocks of it.
     */
    private static final double TRAIL_HOME_ANCHOR_DISTANCE = 10.0D;
    /**
     * The maid joins the trail only if its nearest point is within 12 blocks; a jump of more than
     * twice this (24 blocks) breaks the trail.
     */
    private static final double TRAIL_ATTACH_DISTANCE = 12.0D;
    /**
     * Breadcrumb targets are picked about 7.5 blocks of trail length apart.
     */
    private static final double TRAIL_WAYPOINT_SPACING = 7.5D;
    /**
     * 4.84 is 2.2 squared, so a target counts as reached within 2.2 blocks.
     */
    private static final double STRATEGIC_REACHED_SQ = 4.84D;
    /**
     * A target not reached within 180 ticks is marked blocked and replaced.
     */
    private static final int STRATEGIC_MAX_AGE = 20 * 9;
    /**
     * Blocked cells expire 400 ticks after they are marked.
     */
    private static final int BLOCKED_MEMORY_TICKS = 20 * 20;
    /**
     * tickTravel reports a failed route once this many consecutive failures leave no target.
     */
    private static final int MAX_RECOVERY_FAILURES = 8;

    /**
     * The local search is limited to ±12 blocks in x and z around the start, and ±10 blocks in y
     * around the standing height.
     */
    private static final int SEARCH_RADIUS_XZ = 12;
    private static final int SEARCH_RADIUS_Y = 10;
    /**
     * Counts polled nodes, including stale ones that get skipped.
     */
    private static final int SEARCH_MAX_EXPANSIONS = 480;
    private static final int[][] CARDINAL = {{1,0},{-1,0},{0,1},{0,-1}};
    /**
     * Vertical offsets tried for each horizontal neighbour: level, one step up, one down, two
     * down.
     */
    private static final int[] STEP_Y = {0,1,-1,-2};

    /**
     * TRAIL follows breadcrumbs, LOCAL uses an A* waypoint, DIRECT aims at home.
     */
    private enum Mode { TRAIL, LOCAL, DIRECT }
    /**
     * Only HOME_DIRECT lets hazardTick use the hazard bridge.
     */
    private enum TargetKind { BREADCRUMB, LOCAL_ASTAR, HOME_DIRECT }

    private HomeNavigationV2() {}

    /**
     * Runs on every general tick and records the trail. The active plan is kept between ticks.
     * A null UUID skips trail recording.
     */
    public static void tickGeneral(Object maid, int ticksExisted) {
        // Route navigation is ticked first and on its own, so an exception in either layer does
        // not stop the other.
        try { MaidRouteNavigation.tickGeneral(maid, ticksExisted); } catch (Throwable ignored) {}
        try {
            if (MaidReflectionHelper.uuid(maid) == null) return;
            recordTrail(maid, ticksExisted);
        } catch (Throwable ignored) {}
    }

    /**
     * Drops only the plan; the trail is kept so the next trip can use it.
     */
    public static void clear(Object maid) {
        UUID uuid = MaidReflectionHelper.uuid(maid);
        if (uuid != null) ACTIVE.remove(uuid);
        try { MaidRouteNavigation.clear(maid); } catch (Throwable ignored) {}
    }

    public static void clearAll() {
        ACTIVE.clear();
        TRAILS.clear();
        try { MaidRouteNavigation.clearAll(); } catch (Throwable ignored) {}
    }

    /**
     * Uses MaidHazardBridgeAI only when the plan aims straight at home and the maid is still far
     * from it. Calling ensureActive here may initialize the plan before tickTravel does.
     */
    public static MaidHazardBridgeAI.Result hazardTick(Object maid, int ticksExisted, double homeX, double homeY, double homeZ) {
        try {
            ActiveState state = ensureActive(maid, ticksExisted, homeX, homeY, homeZ);
            double targetX = state != null && state.targetValid ? state.tx : homeX;
            double targetY = state != null && state.targetValid ? state.ty : homeY;
            double targetZ = state != null && state.targetValid ? state.tz : homeZ;
            if (state != null && state.targetValid && state.targetKind != TargetKind.HOME_DIRECT) {
                // Mientras sigue el rastro o un objetivo local no se usa el puente de peligros;
                // solo actua cuando el objetivo es el home directo.
                return MaidHazardBridgeAI.Result.NONE;
            }
            // Within 6 blocks horizontally and 2.5 vertically no bridge is needed. For example,
            // dx=4 and dz=4 give 32 ≤ 36, so the result is NONE.
            double dx = targetX - MaidReflectionHelper.x(maid);
            double dz = targetZ - MaidReflectionHelper.z(maid);
            double dy = Math.abs(targetY - MaidReflectionHelper.y(maid));
            if (dx * dx + dz * dz <= 6.0D * 6.0D && dy <= 2.5D) return MaidHazardBridgeAI.Result.NONE;
            return MaidHazardBridgeAI.tick(maid, ticksExisted, targetX, targetY, targetZ);
        } catch (Throwable ignored) {
            // On any exception the bridge is aimed at home itself.
            try { return MaidHazardBridgeAI.tick(maid, ticksExisted, homeX, homeY, homeZ); } catch (Throwable ignored2) { return MaidHazardBridgeAI.Result.NONE; }
        }
    }

    /**
     * Advances one tick toward the current strategic target. Arrival at an intermediate target is
     * never passed upward as arrival; the next target is chosen at once instead.
     */
    public static MaidRouteNavigation.TravelResult tickTravel(Object maid, int ticksExisted, double homeX, double homeY, double homeZ) {
        UUID uuid = MaidReflectionHelper.uuid(maid);
        Object level = MaidReflectionHelper.level(maid);
        // Without a UUID or a server-side level there is no plan to run, so a failed route is
        // reported.
        if (uuid == null || level == null || MaidReflectionHelper.clientLevel(level)) return new MaidRouteNavigation.TravelResult(false, true, MaidRouteNavigation.Progress.RUTA_FALLIDA);

        ActiveState state = ensureActive(maid, ticksExisted, homeX, homeY, homeZ);
        if (state == null) return MaidRouteNavigation.tickTravel(maid, ticksExisted, homeX, homeY, homeZ);
        // Expired blocked cells are dropped before any target is checked against them.
        pruneBlocked(state, ticksExisted);

        double mx = MaidReflectionHelper.x(maid);
        double my = MaidReflectionHelper.y(maid);
        double mz = MaidReflectionHelper.z(maid);
        // A missing target, or one within 2.2 blocks, moves the plan on to its next target.
        if (!state.targetValid || distSq(mx, my, mz, state.tx, state.ty, state.tz) <= STRATEGIC_REACHED_SQ) {
            onStrategicReached(maid, state, ticksExisted, homeX, homeY, homeZ);
        } else if (ticksExisted - state.targetCreatedTick > STRATEGIC_MAX_AGE) {
            markBlocked(state, state.tx, state.ty, state.tz, ticksExisted);
            chooseRecoveryTarget(maid, state, ticksExisted, homeX, homeY, homeZ, false);
        }

        // After a recovery that cleared the target, the maid heads for home itself.
        double goalX = state.targetValid ? state.tx : homeX;
        double goalY = state.targetValid ? state.ty : homeY;
        double goalZ = state.targetValid ? state.tz : homeZ;
        MaidRouteNavigation.TravelResult step;
        try { step = MaidRouteNavigation.tickTravel(maid, ticksExisted, goalX, goalY, goalZ); }
        catch (Throwable ignored) { step = new MaidRouteNavigation.TravelResult(false, true, MaidRouteNavigation.Progress.RUTA_FALLIDA); }

        // The failure counter resets and the next target is picked straight away; NORMAL progress
        // is reported instead of arrival.
        if (step.arrived) {
            state.consecutiveFailures = 0;
            onStrategicReached(maid, state, ticksExisted, homeX, homeY, homeZ);
            return new MaidRouteNavigation.TravelResult(false, false, MaidRouteNavigation.Progress.NORMAL);
        }

        // The failed goal's cell is blocked, and route navigation is cleared so it replans toward
        // whatever target recovery picks.
        if (step.failed) {
            state.consecutiveFailures++;
            markBlocked(state, goalX, goalY, goalZ, ticksExisted);
            try { MaidRouteNavigation.clear(maid); } catch (Throwable ignored) {}
            boolean retreated = chooseRecoveryTarget(maid, state, ticksExisted, homeX, homeY, homeZ, true);
            // Gives up only when recovery left no target and the counter has reached 8. Below
            // that, the next tick heads for home through the fallback above.
            if (!retreated && state.consecutiveFailures >= MAX_RECOVERY_FAILURES) {
                return new MaidRouteNavigation.TravelResult(false, true, MaidRouteNavigation.Progress.RUTA_FALLIDA);
            }
            // One or two failures report DUDANDO; three or more report ATASCADA.
            return new MaidRouteNavigation.TravelResult(false, false,
                state.consecutiveFailures >= 3 ? MaidRouteNavigation.Progress.ATASCADA : MaidRouteNavigation.Progress.DUDANDO);
        }

        return new MaidRouteNavigation.TravelResult(false, false, step.progress);
    }

    /**
     * Returns the plan for the maid's current home, or null without a UUID. A fresh state has an
     * empty signature, which never equals a real one because those contain '@', so it always goes
     * through reset. Moving the home resets everything, including blocked cells.
     */
    private static ActiveState ensureActive(Object maid, int ticksExisted, double homeX, double homeY, double homeZ) {
        UUID uuid = MaidReflectionHelper.uuid(maid);
        if (uuid == null) return null;
        String home = homeSignature(maid, homeX, homeY, homeZ);
        ActiveState state = ACTIVE.computeIfAbsent(uuid, unused -> new ActiveState());
        if (!home.equals(state.homeSignature)) {
            state.reset(home);
            initializePlan(maid, state, ticksExisted, homeX, homeY, homeZ);
        } else if (!state.initialized) {
            initializePlan(maid, state, ticksExisted, homeX, homeY, homeZ);
        }
        return state;
    }

    /**
     * initialized is set first, so a plan that ends in DIRECT mode is not rebuilt every tick.
     */
    private static void initializePlan(Object maid, ActiveState state, int ticksExisted, double homeX, double homeY, double homeZ) {
        state.initialized = true;
        TrailState trail = trailFor(maid, homeX, homeY, homeZ);
        double mx = MaidReflectionHelper.x(maid), my = MaidReflectionHelper.y(maid), mz = MaidReflectionHelper.z(maid);
        // Only an anchored trail has home at index 0, so only such a trail leads back.
        if (trail != null && trail.anchored && trail.points.size() >= 2) {
            // Index 0 is home itself, so the maid must attach at a later point and within 12
            // blocks (squared distance ≤ 144).
            int index = nearestTrailIndex(trail.points, mx, my, mz);
            if (index > 0 && distSq(mx, my, mz, trail.points.get(index).x, trail.points.get(index).y, trail.points.get(index).z)
                    <= TRAIL_ATTACH_DISTANCE * TRAIL_ATTACH_DISTANCE) {
                state.trail = trail;
                state.trailCursor = index;
                state.mode = Mode.TRAIL;
                // If no breadcrumb can be chosen, planning falls through to the local search.
                if (selectPreviousTrailTarget(maid, state, ticksExisted, homeX, homeY, homeZ)) return;
            }
        }
        state.mode = Mode.LOCAL;
        if (!planLocalTarget(maid, state, ticksExisted, homeX, homeY, homeZ)) {
            setTarget(state, homeX, homeY, homeZ, ticksExisted, TargetKind.HOME_DIRECT);
            state.mode = Mode.DIRECT;
        }
    }

    /**
     * Picks the next strategic target after one is reached or has gone missing. Route navigation
     * is cleared so it does not keep walking toward the old goal.
     */
    private static void onStrategicReached(Object maid, ActiveState state, int ticksExisted, double homeX, double homeY, double homeZ) {
        try { MaidRouteNavigation.clear(maid); } catch (Throwable ignored) {}
        state.consecutiveFailures = 0;
        if (state.mode == Mode.TRAIL && state.trail != null) {
            // This returns false once the cursor has reached index 0, which ends trail following.
            if (selectPreviousTrailTarget(maid, state, ticksExisted, homeX, homeY, homeZ)) return;
            state.mode = Mode.LOCAL;
        }

        double mx = MaidReflectionHelper.x(maid), my = MaidReflectionHelper.y(maid), mz = MaidReflectionHelper.z(maid);
        // Within 10 blocks horizontally and 8 vertically of home, the maid aims at home directly.
        if (horizontalSq(mx, mz, homeX, homeZ) <= 10.0D * 10.0D && Math.abs(my - homeY) <= 8.0D) {
            setTarget(state, homeX, homeY, homeZ, ticksExisted, TargetKind.HOME_DIRECT);
            state.mode = Mode.DIRECT;
            return;
        }
        if (!planLocalTarget(maid, state, ticksExisted, homeX, homeY, homeZ)) {
            setTarget(state, homeX, homeY, homeZ, ticksExisted, TargetKind.HOME_DIRECT);
            state.mode = Mode.DIRECT;
        }
    }

    /**
     * Replaces a blocked or stale target. In trail mode the cursor first steps one point back
     * toward home. A true result means a target is set.
     */
    private static boolean chooseRecoveryTarget(Object maid, ActiveState state, int ticksExisted, double homeX, double homeY, double homeZ, boolean afterFailure) {
        if (state.mode == Mode.TRAIL && state.trail != null) {
            if (state.trailCursor > 0) {
                state.trailCursor = Math.max(0, state.trailCursor - 1);
                if (selectPreviousTrailTarget(maid, state, ticksExisted, homeX, homeY, homeZ)) return true;
            }
            state.mode = Mode.LOCAL;
        }
        if (planLocalTarget(maid, state, ticksExisted, homeX, homeY, homeZ)) return true;
        // After repeated failures with no local path, the target is cleared and false is returned
        // so tickTravel can count toward giving up; otherwise home is targeted directly.
        if (afterFailure && state.consecutiveFailures >= 3) {
            state.targetValid = false;
            return false;
        }
        setTarget(state, homeX, homeY, homeZ, ticksExisted, TargetKind.HOME_DIRECT);
        state.mode = Mode.DIRECT;
        return true;
    }

    /**
     * Advances the cursor toward index 0 by roughly TRAIL_WAYPOINT_SPACING of path length and
     * targets that point. Returns false only when the cursor is already at 0 or the list is empty.
     */
    private static boolean selectPreviousTrailTarget(Object maid, ActiveState state, int ticksExisted, double homeX, double homeY, double homeZ) {
        List<TrailPoint> points = state.trail.points;
        if (state.trailCursor <= 0 || points.isEmpty()) return false;
        // The trail list is shared with recordTrail and can shrink, so the cursor is clamped to
        // it.
        int current = Math.min(state.trailCursor, points.size() - 1);
        int target = current - 1;
        double accumulated = 0.0D;
        TrailPoint tip = points.get(current);
        // Sums segment lengths backwards until at least 7.5 blocks or home is reached. With points
        // 3.5 blocks apart and the cursor at 10, the sums are 3.5, 7.0 and 10.5, so index 7 is
        // chosen.
        for (int i = target; i >= 0; i--) {
            TrailPoint candidate = points.get(i);
            accumulated += Math.sqrt(distSq(tip.x, tip.y, tip.z, candidate.x, candidate.y, candidate.z));
            target = i;
            tip = candidate;
            if (accumulated >= TRAIL_WAYPOINT_SPACING || i == 0) break;
        }
        while (target > 0 && isBlocked(state, points.get(target).x, points.get(target).y, points.get(target).z, ticksExisted)) target--;
        state.trailCursor = target;
        TrailPoint chosen = points.get(target);
        // Index 0 is replaced by the exact home coordinates.
        if (target == 0) setTarget(state, homeX, homeY, homeZ, ticksExisted, TargetKind.BREADCRUMB);
        else setTarget(state, chosen.x, chosen.y, chosen.z, ticksExisted, TargetKind.BREADCRUMB);
        return true;
    }

    /**
     * Runs a bounded A* search from the maid toward home. Returns false when no usable waypoint is
     * found. Block lookups are cached only for this one search.
     */
    private static boolean planLocalTarget(Object maid, ActiveState state, int ticksExisted, double homeX, double homeY, double homeZ) {
        Object level = MaidReflectionHelper.level(maid);
        if (level == null) return false;
        PlanContext context = new PlanContext(level);
        int startX = floor(MaidReflectionHelper.x(maid));
        int startZ = floor(MaidReflectionHelper.z(maid));
        int nearY = floor(MaidReflectionHelper.y(maid));
        // Looks for a standable height within 3 blocks of the feet, falling back to the raw
        // height.
        Integer standY = findNearbyStandY(context, startX, nearY, startZ);
        if (standY == null) standY = nearY;

        SearchNode start = new SearchNode(startX, standY, startZ, 0.0D, heuristic(startX, standY, startZ, homeX, homeY, homeZ), null);
        // Nodes are polled lowest f first. The best map holds the cheapest known g for each packed
        // cell.
        PriorityQueue<SearchNode> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        Map<Long, Double> best = new HashMap<>();
        open.add(start);
        best.put(pack(startX, standY, startZ), 0.0D);
        SearchNode bestEscape = null;
        double bestEscapeScore = Double.POSITIVE_INFINITY;
        int expansions = 0;
        // Home counts as up or down only when it is more than 2 blocks from the standing height.
        boolean goalIsUp = homeY > standY + 2.0D;
        boolean goalIsDown = homeY < standY - 2.0D;

        while (!open.isEmpty() && expansions++ < SEARCH_MAX_EXPANSIONS) {
            SearchNode node = open.poll();
            Double bestKnown = best.get(pack(node.x, node.y, node.z));
            // A stale queue entry is skipped once a cheaper path to its cell has been recorded.
            if (bestKnown != null && node.g > bestKnown + 1.0E-6D) continue;

            double horizontalFromStart = Math.sqrt(horizontalSq(node.x, node.z, startX, startZ));
            // Nodes at least 3.5 blocks out are escape candidates: their heuristic plus 10% of g,
            // minus a bonus for height gained or lost toward home, plus 50 if blocked. For
            // example, h=20, g=8 and 3 blocks climbed toward a higher home give 20 + 0.8 − 2.1 =
            // 18.7.
            if (horizontalFromStart >= 3.5D) {
                double escapeScore = heuristic(node.x, node.y, node.z, homeX, homeY, homeZ) + node.g * 0.10D;
                if (goalIsUp) escapeScore -= Math.max(0, node.y - standY) * 0.70D;
                if (goalIsDown) escapeScore -= Math.max(0, standY - node.y) * 0.55D;
                if (isBlocked(state, node.x + 0.5D, node.y, node.z + 0.5D, ticksExisted)) escapeScore += 50.0D;
                if (escapeScore < bestEscapeScore) {
                    bestEscapeScore = escapeScore;
                    bestEscape = node;
                }
            }

            // A node within 1.5 blocks of home horizontally and 2 vertically ends the search as
            // the chosen end point.
            if (Math.abs(node.x + 0.5D - homeX) <= 1.5D && Math.abs(node.z + 0.5D - homeZ) <= 1.5D && Math.abs(node.y - homeY) <= 2.0D) {
                bestEscape = node;
                break;
            }

            for (int[] direction : CARDINAL) {
                int nx = node.x + direction[0];
                int nz = node.z + direction[1];
                // Neighbours outside the search box around the start are ignored.
                if (Math.abs(nx - startX) > SEARCH_RADIUS_XZ || Math.abs(nz - startZ) > SEARCH_RADIUS_XZ) continue;
                for (int dy : STEP_Y) {
                    int ny = node.y + dy;
                    if (Math.abs(ny - standY) > SEARCH_RADIUS_Y) continue;
                    StandInfo stand = standInfo(context, nx, ny, nz);
                    if (!stand.valid) continue;
                    if (dy > 1 || dy < -2) continue;

                    // The base cost is 1, plus 0.45 for a step up, 0.18 per block dropped, and the
                    // cell's extra cost. For example, dropping two blocks into a doorway costs 1 +
                    // 0.36 + 0.8 = 2.16.
                    double cost = 1.0D;
                    if (dy > 0) cost += 0.45D;
                    if (dy < 0) cost += 0.18D * Math.abs(dy);
                    cost += stand.extraCost;
                    double currentHeuristic = heuristic(node.x, node.y, node.z, homeX, homeY, homeZ);
                    double nextHeuristic = heuristic(nx, ny, nz, homeX, homeY, homeZ);
                    // Moving away from home adds 0.04 per heuristic unit lost, capped at 0.45.
                    if (nextHeuristic > currentHeuristic) cost += Math.min(0.45D, (nextHeuristic - currentHeuristic) * 0.04D);

                    double ng = node.g + cost;
                    long key = pack(nx, ny, nz);
                    Double previous = best.get(key);
                    // A cell is queued again only when the new cost improves on its best recorded
                    // cost.
                    if (previous != null && previous <= ng) continue;
                    best.put(key, ng);
                    double nh = heuristic(nx, ny, nz, homeX, homeY, homeZ);
                    open.add(new SearchNode(nx, ny, nz, ng, ng + nh, node));
                }
            }
        }

        if (bestEscape == null) return false;
        // Walks the parent links from the chosen end point and reverses them into start-to-end
        // order.
        ArrayList<SearchNode> path = new ArrayList<>();
        SearchNode cursor = bestEscape;
        while (cursor != null) {
            path.add(cursor);
            cursor = cursor.parent;
        }
        Collections.reverse(path);
        // A path holding only the start gives no progress.
        if (path.size() < 2) return false;
        // The waypoint is at most 9 steps along the path. Blocked cells pull it back toward the
        // start, but never below index 1.
        int index = Math.min(path.size() - 1, 9);
        SearchNode waypoint = path.get(index);
        while (index > 1 && isBlocked(state, waypoint.x + 0.5D, waypoint.y, waypoint.z + 0.5D, ticksExisted)) {
            index--;
            waypoint = path.get(index);
        }
        // Whole block coordinates become the cell centre.
        setTarget(state, waypoint.x + 0.5D, waypoint.y, waypoint.z + 0.5D, ticksExisted, TargetKind.LOCAL_ASTAR);
        state.mode = Mode.LOCAL;
        return true;
    }

    /**
     * Records the maid's position only while it has a home in its current dimension.
     */
    private static void recordTrail(Object maid, int ticksExisted) {
        if (maid == null || !MaidHomeData.hasHome(maid)) return;
        String dimension = MaidReflectionHelper.dimension(maid);
        if (dimension == null || !dimension.equals(MaidHomeData.homeDim(maid))) return;
        double homeX = MaidHomeData.homeExactX(maid);
        double homeY = MaidHomeData.homeExactY(maid);
        double homeZ = MaidHomeData.homeExactZ(maid);
        TrailState state = trailFor(maid, homeX, homeY, homeZ);
        if (state == null) return;
        double mx = MaidReflectionHelper.x(maid), my = MaidReflectionHelper.y(maid), mz = MaidReflectionHelper.z(maid);
        // While unanchored, nothing is recorded until the maid comes within 10 blocks of home. The
        // trail is then seeded as [home, maid].
        if (!state.anchored) {
            // Sin ancla, el rastro solo empieza cuando la maid esta a 10 bloques o menos del home.
            if (Math.sqrt(distSq(mx, my, mz, homeX, homeY, homeZ)) <= TRAIL_HOME_ANCHOR_DISTANCE) {
                state.points.clear();
                state.points.add(new TrailPoint(homeX, homeY, homeZ));
                state.points.add(new TrailPoint(mx, my, mz));
                state.anchored = true;
                persistTrail(maid, state);
            }
            return;
        }
        if (state.points.isEmpty()) {
            state.points.add(new TrailPoint(homeX, homeY, homeZ));
            state.points.add(new TrailPoint(mx, my, mz));
            persistTrail(maid, state);
            return;
        }

        // Distance is measured in 3D from the last recorded point.
        TrailPoint lastPoint = state.points.get(state.points.size() - 1);
        double distance = Math.sqrt(distSq(mx, my, mz, lastPoint.x, lastPoint.y, lastPoint.z));
        // Un salto grande rompe el rastro: se reinicia sin ancla en lugar de unir dos puntos
        // lejanos con una linea recta.
        if (distance > TRAIL_ATTACH_DISTANCE * 2.0D) {
            state.anchored = false;
            state.points.clear();
            state.points.add(new TrailPoint(mx, my, mz));
            persistTrail(maid, state);
            return;
        }
        // A height change of one block or more records a point even for a short move.
        boolean changedLevel = Math.abs(my - lastPoint.y) >= 1.0D;
        boolean sufficientDistance = distance >= TRAIL_SAMPLE_DISTANCE || changedLevel;
        boolean turned = false;
        // Checks for a turn on moves of 1.35 to 3.5 blocks. The turn test compares the horizontal
        // direction of the last segment with the new movement; a cosine under 0.72 (about 44°)
        // records a corner point.
        if (!sufficientDistance && distance >= TRAIL_TURN_MIN_DISTANCE && state.points.size() >= 2) {
            TrailPoint previous = state.points.get(state.points.size() - 2);
            double ax = lastPoint.x - previous.x, az = lastPoint.z - previous.z;
            double bx = mx - lastPoint.x, bz = mz - lastPoint.z;
            double alen = Math.sqrt(ax * ax + az * az);
            double blen = Math.sqrt(bx * bx + bz * bz);
            turned = alen > 0.05D && blen > 0.05D && ((ax * bx + az * bz) / (alen * blen)) < 0.72D;
        }
        if (!sufficientDistance && !turned) return;
        // Every added point is simplified and written to persistent data at once.
        state.points.add(new TrailPoint(mx, my, mz));
        simplifyTrail(state.points);
        persistTrail(maid, state);
    }

    /**
     * Returns the maid's trail, loading it on first use. When the home signature no longer
     * matches, a new trail replaces the old one, anchored only if the maid is within 10 blocks of
     * home, and is persisted over the stored one.
     */
    private static TrailState trailFor(Object maid, double homeX, double homeY, double homeZ) {
        UUID uuid = MaidReflectionHelper.uuid(maid);
        if (uuid == null) return null;
        String home = homeSignature(maid, homeX, homeY, homeZ);
        TrailState state = TRAILS.get(uuid);
        if (state == null) {
            state = loadTrail(maid, home);
            TRAILS.put(uuid, state);
        }
        if (!home.equals(state.homeSignature)) {
            state = new TrailState(home);
            double mx = MaidReflectionHelper.x(maid), my = MaidReflectionHelper.y(maid), mz = MaidReflectionHelper.z(maid);
            if (Math.sqrt(distSq(mx, my, mz, homeX, homeY, homeZ)) <= TRAIL_HOME_ANCHOR_DISTANCE) {
                state.anchored = true;
                state.points.add(new TrailPoint(homeX, homeY, homeZ));
                state.points.add(new TrailPoint(mx, my, mz));
            } else {
                state.anchored = false;
                state.points.add(new TrailPoint(mx, my, mz));
            }
            TRAILS.put(uuid, state);
            persistTrail(maid, state);
        }
        return state;
    }

    /**
     * Parses the stored string; it yields an empty, unanchored trail when the data is missing or
     * was saved for another signature. The split limit of 3 keeps everything after the second '#'
     * as the point list. Entries that do not have three values are skipped, while an unparsable
     * number discards the whole trail.
     */
    private static TrailState loadTrail(Object maid, String home) {
        TrailState state = new TrailState(home);
        try {
            Object persistent = MaidReflectionHelper.persistent(maid);
            String data = persistent == null ? "" : MaidReflectionHelper.getString(persistent, TRAIL_KEY);
            if (data == null || data.isEmpty()) return state;
            String[] parts = data.split("#", 3);
            if (parts.length < 3 || !home.equals(parts[0])) return state;
            state.anchored = "1".equals(parts[1]);
            if (!parts[2].isEmpty()) {
                String[] rawPoints = parts[2].split(";");
                for (String raw : rawPoints) {
                    String[] xyz = raw.split(",");
                    if (xyz.length != 3) continue;
                    state.points.add(new TrailPoint(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
                }
            }
            simplifyTrail(state.points);
        } catch (Throwable ignored) {
            state.points.clear();
            state.anchored = false;
        }
        return state;
    }

    /**
     * Coordinates are written with two decimals; round2 uses Locale.ROOT, so the decimal separator
     * never collides with the ',' and ';' separators.
     */
    private static void persistTrail(Object maid, TrailState state) {
        try {
            StringBuilder builder = new StringBuilder(128 + state.points.size() * 24);
            builder.append(state.homeSignature).append('#').append(state.anchored ? '1' : '0').append('#');
            for (int i = 0; i < state.points.size(); i++) {
                if (i > 0) builder.append(';');
                TrailPoint p = state.points.get(i);
                builder.append(round2(p.x)).append(',').append(round2(p.y)).append(',').append(round2(p.z));
            }
            Object persistent = MaidReflectionHelper.persistent(maid);
            if (persistent != null) MaidReflectionHelper.putString(persistent, TRAIL_KEY, builder.toString());
        } catch (Throwable ignored) {}
    }

    /**
     * Repeatedly keeps the first point, every even index between, and the last point. For example,
     * 161 points become 0, 2…158 and 160, which is 81 points, so the home anchor and the latest
     * position survive.
     */
    private static void simplifyTrail(List<TrailPoint> points) {
        while (points.size() > MAX_TRAIL_POINTS) {
            ArrayList<TrailPoint> reduced = new ArrayList<>(MAX_TRAIL_POINTS);
            reduced.add(points.get(0));
            for (int i = 2; i < points.size() - 1; i += 2) reduced.add(points.get(i));
            reduced.add(points.get(points.size() - 1));
            points.clear();
            points.addAll(reduced);
        }
    }

    /**
     * Returns -1 for an empty list. Scanning backwards with a strict comparison makes ties go to
     * the later index.
     */
    private static int nearestTrailIndex(List<TrailPoint> points, double x, double y, double z) {
        int best = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = points.size() - 1; i >= 0; i--) {
            TrailPoint p = points.get(i);
            double d = distSq(x, y, z, p.x, p.y, p.z);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Plan state for one maid. It is rebuilt when the home signature changes or when clear
     * drops it.
     */
    private static final class ActiveState {
        private String homeSignature = "";
        private boolean initialized;
        private Mode mode = Mode.LOCAL;
        private TrailState trail;
        /**
         * Index of the current breadcrumb target, or -1 outside trail mode.
         */
        private int trailCursor = -1;
        private boolean targetValid;
        private double tx, ty, tz;
        /**
         * Tick at which the target was set; tickTravel measures STRATEGIC_MAX_AGE from it.
         */
        private int targetCreatedTick;
        private TargetKind targetKind = TargetKind.HOME_DIRECT;
        private int consecutiveFailures;
        /**
         * Maps packed cells to the tick at which their block expires.
         */
        private final Map<Long, Integer> blocked = new HashMap<>();

        private void reset(String home) {
            homeSignature = home;
            initialized = false;
            mode = Mode.LOCAL;
            trail = null;
            trailCursor = -1;
            targetValid = false;
            consecutiveFailures = 0;
            blocked.clear();
        }
    }

    /**
     * Breadcrumbs for one home signature. When anchored, index 0 is the home itself.
     */
    private static final class TrailState {
        private final String homeSignature;
        private boolean anchored;
        private final List<TrailPoint> points = new ArrayList<>();
        private TrailState(String homeSignature) { this.homeSignature = homeSignature; }
    }

    private static final class TrailPoint {
        private final double x, y, z;
        private TrailPoint(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    }

    /**
     * A search cell with g as the cost so far, f as g plus the heuristic, and parent for
     * rebuilding the path.
     */
    private static final class SearchNode {
        private final int x, y, z;
        private final double g, f;
        private final SearchNode parent;
        private SearchNode(int x, int y, int z, double g, double f, SearchNode parent) { this.x = x; this.y = y; this.z = z; this.g = g; this.f = f; this.parent = parent; }
    }

    private static final class StandInfo {
        private static final StandInfo INVALID = new StandInfo(false, 0.0D);
        private final boolean valid;
        private final double extraCost;
        private StandInfo(boolean valid, double extraCost) { this.valid = valid; this.extraCost = extraCost; }
    }

    /**
     * Caches block strings by packed position for the length of one search.
     */
    private static final class PlanContext {
        private final Object level;
        private final Map<Long, String> blocks = new HashMap<>();
        private PlanContext(Object level) { this.level = level; }
        private String block(int x, int y, int z) {
            long key = pack(x, y, z);
            String cached = blocks.get(key);
            if (cached != null) return cached;
            String value = blockString(level, x, y, z);
            blocks.put(key, value);
            return value;
        }
    }

    /**
     * Also stamps the creation tick that the stale-target check measures from.
     */
    private static void setTarget(ActiveState state, double tx, double ty, double tz, int ticksExisted, TargetKind kind) {
        state.tx = tx; state.ty = ty; state.tz = tz; state.targetCreatedTick = ticksExisted; state.targetKind = kind; state.targetValid = true;
    }

    private static void markBlocked(ActiveState state, double x, double y, double z, int ticksExisted) {
        // The cell of the floored coordinates stays blocked for 400 ticks; marking it again
        // extends the expiry.
        state.blocked.put(pack(floor(x), floor(y), floor(z)), ticksExisted + BLOCKED_MEMORY_TICKS);
    }

    /**
     * A cell counts as blocked only while its expiry tick is still ahead of the current tick.
     */
    private static boolean isBlocked(ActiveState state, double x, double y, double z, int ticksExisted) {
        Integer until = state.blocked.get(pack(floor(x), floor(y), floor(z)));
        return until != null && until > ticksExisted;
    }

    private static void pruneBlocked(ActiveState state, int ticksExisted) {
        state.blocked.entrySet().removeIf(entry -> entry.getValue() <= ticksExisted);
    }

    /**
     * Tries offsets in the order 0, +1, −1, +2, −2, +3, −3, so the nearest standable height wins.
     */
    private static Integer findNearbyStandY(PlanContext context, int x, int nearY, int z) {
        for (int dy : new int[]{0,1,-1,2,-2,3,-3}) {
            int y = nearY + dy;
            if (standInfo(context, x, y, z).valid) return y;
        }
        return null;
    }

    /**
     * A cell is standable when feet and head are passable and free of lava or damaging blocks.
     * Water at the feet is valid without support but costs 2.5. Otherwise the block below must
     * support the maid. Water at head height adds 1.2 and a door adds 0.8.
     */
    private static StandInfo standInfo(PlanContext context, int x, int y, int z) {
        String feet = context.block(x, y, z);
        String head = context.block(x, y + 1, z);
        String support = context.block(x, y - 1, z);
        if (isLava(feet) || isLava(head) || isDamaging(feet) || isDamaging(head)) return StandInfo.INVALID;
        boolean water = isWater(feet);
        if (!passable(feet) || !passable(head)) return StandInfo.INVALID;
        if (water) return new StandInfo(true, 2.5D);
        if (!support(support) || isDamaging(support)) return StandInfo.INVALID;
        double extra = 0.0D;
        if (isWater(head)) extra += 1.2D;
        if (containsDoor(feet) || containsDoor(head)) extra += 0.8D;
        return new StandInfo(true, extra);
    }

    /**
     * Returns "air", the lower-cased text of the block state, or "unknown" when any lookup step
     * fails or yields null.
     */
    private static String blockString(Object level, int x, int y, int z) {
        try {
            Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
            if (pos == null) return "unknown";
            Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"m_8055_", "getBlockState"}, pos);
            if (state == null) return "unknown";
            Object air = MaidReflectionHelper.invokeFirst(state, new String[]{"m_60795_", "isAir"});
            if (air instanceof Boolean && (Boolean) air) return "air";
            return String.valueOf(state).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) { return "unknown"; }
    }

    /**
     * Decides passability by substring matches on the state text. Iron doors stay impassable,
     * trapdoors pass only when open, and snow passes only at one layer.
     */
    private static boolean passable(String state) {
        if (state == null) return true;
        if (state.equals("air") || state.contains("air]")) return true;
        if (isWater(state)) return true;
        if (state.contains("grass") && !state.contains("grass_block")) return true;
        if (state.contains("flower") || state.contains("fern") || state.contains("vine") || state.contains("tall_grass")) return true;
        if (state.contains(":snow}[layers=1]")) return true;
        if (state.contains("ladder")) return true;
        if (state.contains("trapdoor") && state.contains("open=true")) return true;
        if (containsDoor(state) && !state.contains("iron_door")) return true;
        return false;
    }
    /**
     * Unknown blocks never count as support, so cells whose lookup failed are rejected.
     */
    private static boolean support(String state) { return state != null && !state.equals("unknown") && !passable(state) && !isLava(state) && !state.contains("fire") && !state.contains("powder_snow"); }
    private static boolean containsDoor(String state) { return state != null && state.contains("door") && !state.contains("trapdoor"); }
    /**
     * Waterlogged blocks count as water unless the text says waterlogged=false.
     */
    private static boolean isWater(String state) { return state != null && state.contains("water") && !state.contains("waterlogged=false"); }
    private static boolean isLava(String state) { return state != null && state.contains("lava"); }
    private static boolean isDamaging(String state) {
        if (state == null) return false;
        return state.contains("fire") || state.contains("magma") || state.contains("cactus") || state.contains("sweet_berry_bush") || state.contains("campfire") || state.contains("powder_snow") || state.contains("wither_rose");
    }

    /**
     * The dimension plus home coordinates to two decimals; a change here resets both the plan and
     * the trail.
     */
    private static String homeSignature(Object maid, double homeX, double homeY, double homeZ) {
        return MaidReflectionHelper.dimension(maid) + "@" + round2(homeX) + "," + round2(homeY) + "," + round2(homeZ);
    }
    private static String round2(double v) { return String.format(Locale.ROOT, "%.2f", v); }
    private static double distSq(double ax, double ay, double az, double bx, double by, double bz) { double dx = ax-bx, dy = ay-by, dz = az-bz; return dx*dx + dy*dy + dz*dz; }
    private static double horizontalSq(double ax, double az, double bx, double bz) { double dx = ax-bx, dz = az-bz; return dx*dx + dz*dz; }
    private static int floor(double value) { return (int) Math.floor(value); }
    /**
     * x and z keep their low 26 bits and y its low 12 bits.
     */
    private static long pack(int x, int y, int z) { return ((long)(x & 0x3FFFFFF) << 38) | ((long)(z & 0x3FFFFFF) << 12) | (y & 0xFFF); }
    /**
     * Horizontal distance from the block centre to home, plus 1.15 times the height difference.
     */
    private static double heuristic(int x, int y, int z, double hx, double hy, double hz) { double dx = x + 0.5D - hx, dz = z + 0.5D - hz; return Math.sqrt(dx*dx + dz*dz) + Math.abs(y - hy) * 1.15D; }
}
