/*
 * Steers a maid back to its home position and, while it is not travelling, records a breadcrumb
 * trail of where it has walked from home. tickGeneral appends block positions to a trail that
 * starts at the home block and stores it as text in the maid's persistent data. tickTravel, called
 * on each travel tick, loads that trail when a trip starts and walks it backwards toward index 0;
 * otherwise it falls back to a bounded A* lookahead or heads straight for the home block. Per-maid
 * runtime state lives in one static map keyed by UUID and is reset whenever the home's dimension
 * or coordinates change. Stuck detection samples movement every few ticks, bars unreachable
 * targets for a while and re-issues navigation.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.behavior.MaidBehaviorData;
import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * V3 home navigation.
 *
 * Chooses between a recorded breadcrumb trail, a short local lookahead target, and a direct
 * target. The trail is stored in the maid's persistent data, the lookahead is recomputed when
 * needed, and the actual movement is delegated to the maid's navigation.
 *
 * Each travel tick returns a small travel result: running vs. failed.
 */
public final class HomeNavigationV3 {
    /**
     * Runtime state per maid UUID, shared by the record and travel ticks; entries are created on
     * first use by either tick method and removed only by clear or clearAll.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Persistent-data keys for the encoded trail, the home signature it was recorded for, and the
     * dimension it was recorded in.
     */
    private static final String K_TRAIL = "MaidUpgradesHomeTrailV3";
    private static final String K_TRAIL_HOME = "MaidUpgradesHomeTrailV3Home";
    private static final String K_TRAIL_DIM = "MaidUpgradesHomeTrailV3Dim";

    /**
     * Recording runs only on ticks divisible by 5.
     */
    private static final int RECORD_EVERY = 5;
    /**
     * A new breadcrumb needs 2.5 blocks from the last one (6.25 squared), unless the block y
     * changed.
     */
    private static final double RECORD_DISTANCE = 2.5d;
    private static final double RECORD_DISTANCE_SQ = RECORD_DISTANCE * RECORD_DISTANCE;
    /**
     * Cap on stored points; past it, the oldest point after the home point is dropped.
     */
    private static final int MAX_TRAIL = 192;
    /**
     * Travel joins the trail only if some breadcrumb is within 12 blocks (144 squared).
     */
    private static final double ATTACH_TRAIL_DISTANCE = 12.0d;
    /**
     * 3.2 blocks, squared (10.24).
     */
    private static final double BREADCRUMB_REACHED_SQ = 3.2d * 3.2d;
    /**
     * 2.2 blocks, squared (4.84).
     */
    private static final double LOCAL_REACHED_SQ = 2.2d * 2.2d;
    /**
     * Navigation is re-issued at least every 8 ticks, and sooner when a repath is forced.
     */
    private static final int REPATH_EVERY = 8;
    private static final int PROGRESS_SAMPLE = 5;
    /**
     * 0.16 blocks, squared: the least movement per sample that counts as progress.
     */
    private static final double MOVE_PROGRESS_SQ = 0.0256d;
    /**
     * After 40 ticks without progress, navigation is re-issued to the same target.
     */
    private static final int STUCK_REPATH = 40;
    /**
     * After 100 ticks without progress, the target is barred and then skipped or replanned.
     */
    private static final int STUCK_SKIP = 100;
    /**
     * 1800 ticks, i.e. 90 seconds at 20 ticks per second, measured from the start of a trip before
     * travel fails.
     */
    private static final int HARD_TIMEOUT = 20 * 90;

    /**
     * TRAIL follows stored breadcrumbs by decreasing index, LOCAL heads to an A* lookahead point,
     * and DIRECT heads for the floored home block.
     */
    private enum Mode { TRAIL, LOCAL, DIRECT }

    /**
     * Block coordinates; key() gives the packed long used by the barred-target map and the A* cost
     * map.
     */
    private static final class Point {
        final int x, y, z;
        Point(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        long key() { return HomeNavigationV3.key(x, y, z); }
    }

    /**
     * A* search node: g is the path cost from the start, f is g plus the heuristic, and parent
     * links back so the path can be rebuilt.
     */
    private static final class Node {
        final int x, y, z;
        final double g, f;
        final Node parent;
        Node(int x, int y, int z, double g, double f, Node parent) {
            this.x = x; this.y = y; this.z = z; this.g = g; this.f = f; this.parent = parent;
        }
    }

    /**
     * Per-maid travel state. The trail and homeSignature survive resetRuntime, while the remaining
     * fields are per trip.
     */
    private static final class State {
        String homeSignature = "";
        boolean going;
        Mode mode = Mode.DIRECT;
        /**
         * Index 0 is the home block; higher indices were recorded later, further along the maid's
         * walk.
         */
        List<Point> trail = new ArrayList<>();
        /**
         * Breadcrumb currently aimed at; -1 means no trail point.
         */
        int trailIndex = -1;
        Point target;
        int startedTick;
        int targetStartedTick;
        /**
         * A halved minimum, so that ticks minus this value does not overflow for ordinary tick
         * counts and the first interval check passes at once.
         */
        int lastNavigateTick = Integer.MIN_VALUE / 2;
        int lastDebugTick = Integer.MIN_VALUE / 2;
        int noProgressTicks;
        int recoveries;
        double lastX, lastY, lastZ;
        /**
         * Squared distance at the last progress sample; infinity makes the first sample count as
         * progress.
         */
        double lastTargetDist = Double.POSITIVE_INFINITY;
        boolean forceRepath;
        /**
         * Packed block key mapped to the tick until which localPlan must avoid that block.
         */
        final Map<Long, Integer> blocked = new HashMap<>();

        /**
         * Clears per-trip fields only; the trail, homeSignature and last sampled position are
         * kept.
         */
        void resetRuntime() {
            going = false;
            mode = Mode.DIRECT;
            trailIndex = -1;
            target = null;
            startedTick = 0;
            targetStartedTick = 0;
            lastNavigateTick = Integer.MIN_VALUE / 2;
            lastDebugTick = Integer.MIN_VALUE / 2;
            noProgressTicks = 0;
            recoveries = 0;
            lastTargetDist = Double.POSITIVE_INFINITY;
            forceRepath = false;
            blocked.clear();
        }
    }

    /** Small status object so callers do not need to understand pathfinding internals. */
    public static final class TravelResult {
        /**
         * Only the two factories build instances, so running and failed are always opposite;
         * reason holds the mode name or a short failure code.
         */
        public final boolean running;
        public final boolean failed;
        public final String reason;
        private TravelResult(boolean running, boolean failed, String reason) {
            this.running = running;
            this.failed = failed;
            this.reason = reason;
        }
        public static TravelResult running(String reason) { return new TravelResult(true, false, reason); }
        public static TravelResult failed(String reason) { return new TravelResult(false, true, reason); }
    }

    private HomeNavigationV3() {}

    /**
     * Records the trail every fifth tick, and only when the maid has a home, is not travelling
     * home, is in a non-client level and is in the home's dimension. A home change resets the
     * runtime state before recording. Any exception is logged and swallowed.
     */
    public static void tickGeneral(Object maid, int ticks) {
        if (maid == null || ticks % RECORD_EVERY != 0) return;
        try {
            if (!MaidHomeData.hasHome(maid) || MaidHomeData.isGoing(maid)) return;
            Object level = MaidReflectionHelper.level(maid);
            if (level == null || MaidReflectionHelper.clientLevel(level)) return;
            String dim = MaidReflectionHelper.dimension(maid);
            if (!Objects.equals(dim, MaidHomeData.homeDim(maid))) return;
            UUID id = MaidReflectionHelper.uuid(maid);
            if (id == null) return;
            State st = STATES.computeIfAbsent(id, k -> new State());
            String sig = homeSignature(maid);
            if (!sig.equals(st.homeSignature)) {
                st.resetRuntime();
                st.homeSignature = sig;
            }
            recordTrail(maid, st, dim);
        } catch (Throwable t) {
            logError("record", maid, t);
        }
    }

    /**
     * Runs one tick of travel toward the given home coordinates. The order matters: the trip is
     * (re)started, the timeout is checked, breadcrumbs are popped, a local or direct target is
     * chosen, progress is measured and stuck handling is applied, and only then is navigation
     * issued, so a repath forced earlier in the tick is acted on in that same tick.
     */
    public static TravelResult tickTravel(Object maid, int ticks, double homeX, double homeY, double homeZ) {
        if (maid == null) return TravelResult.failed("maid_null");
        try {
            Object level = MaidReflectionHelper.level(maid);
            UUID id = MaidReflectionHelper.uuid(maid);
            if (level == null || id == null) return TravelResult.failed("level_or_uuid_null");
            State st = STATES.computeIfAbsent(id, k -> new State());
            String sig = homeSignature(maid);
            // A new trip starts when none is active or when the home signature changed mid-trip.
            if (!st.going || !sig.equals(st.homeSignature)) beginTravel(maid, st, sig, ticks, homeX, homeY, homeZ);

            double x = MaidReflectionHelper.x(maid);
            double y = MaidReflectionHelper.y(maid);
            double z = MaidReflectionHelper.z(maid);
            // Horizontal only; used for the timeout log and the fallback speed.
            double homeDistSq = horizontalSq(x, z, homeX, homeZ);
            if (ticks - st.startedTick > HARD_TIMEOUT) {
                log("TIMEOUT id=" + shortId(id) + " mode=" + st.mode + " homeDist=" + fmt(Math.sqrt(homeDistSq)));
                return TravelResult.failed("timeout");
            }

            // While following a saved trail, pop breadcrumbs as we reach them.
            if (st.mode == Mode.TRAIL && advanceTrailIfReached(st, x, y, z)) {
                // An index below 0 means the home point itself was reached; DIRECT plus a forced
                // repath lets the next step replan from here.
                if (st.trailIndex < 0) {
                    st.mode = Mode.DIRECT;
                    st.forceRepath = true;
                }
            }

            // Outside TRAIL mode, replan when forced, when there is no target, or when the current
            // target is within 2.2 blocks.
            if (st.mode != Mode.TRAIL && (st.forceRepath || st.target == null || reached(st.target, x, y, z, LOCAL_REACHED_SQ))) {
                Point local = localPlan(level, x, y, z, homeX, homeY, homeZ, st.blocked, ticks);
                // A lookahead within 1 block horizontally gives no useful step, so the home block
                // is used instead. Example: the maid at 10.5,10.5 and a lookahead block 10,11 with
                // centre 10.5,11.5 give a squared distance of 1.0, which is not over 1.0, so
                // DIRECT is chosen.
                if (local != null && horizontalSq(local.x + 0.5d, local.z + 0.5d, x, z) > 1.0d) {
                    st.mode = Mode.LOCAL;
                    st.target = local;
                } else {
                    st.mode = Mode.DIRECT;
                    st.target = new Point(floor(homeX), floor(homeY), floor(homeZ));
                }
                st.forceRepath = false;
                st.targetStartedTick = ticks;
                st.noProgressTicks = 0;
            }

            // Guards against a null target so that navigation and logging below always have a
            // point.
            Point target = currentTarget(st, homeX, homeY, homeZ);
            if (target == null) {
                st.mode = Mode.DIRECT;
                target = new Point(floor(homeX), floor(homeY), floor(homeZ));
                st.target = target;
            }

            updateProgress(maid, st, ticks, target);
            // Example: if no sample shows progress, noProgressTicks reaches 40 after eight samples
            // and forces a navigate, and reaches 100 after twenty samples and triggers this
            // branch.
            if (st.noProgressTicks >= STUCK_SKIP) {
                // The target block is barred for 400 ticks; only localPlan reads this map.
                if (target != null) st.blocked.put(target.key(), ticks + 20 * 20);
                // In TRAIL mode the stuck breadcrumb is given up in favour of the next one toward
                // home.
                if (st.mode == Mode.TRAIL && st.trailIndex >= 0) {
                    st.trailIndex -= 1;
                    st.target = null;
                    st.noProgressTicks = 0;
                    st.forceRepath = true;
                    log("SKIP_BREADCRUMB id=" + shortId(id) + " idx=" + st.trailIndex);
                } else {
                    st.recoveries++;
                    st.noProgressTicks = 0;
                    st.forceRepath = true;
                    st.target = null;
                    log("STUCK_REPLAN id=" + shortId(id) + " recovery=" + st.recoveries);
                }
            } else if (st.noProgressTicks >= STUCK_REPATH) {
                st.forceRepath = true;
            }

            // Aims at the horizontal centre of the target block, at its block y.
            if (ticks - st.lastNavigateTick >= REPATH_EVERY || st.forceRepath) {
                double speed = safeSpeed(maid, homeDistSq);
                MaidReflectionHelper.navigate(maid, target.x + 0.5d, target.y, target.z + 0.5d, speed);
                st.lastNavigateTick = ticks;
                st.forceRepath = false;
            }

            // beginTravel presets lastDebugTick, so the first tick of a trip always logs.
            if (ticks - st.lastDebugTick >= 40) {
                st.lastDebugTick = ticks;
                log("RUN id=" + shortId(id)
                        + " mode=" + st.mode
                        + " trail=" + st.trail.size()
                        + " idx=" + st.trailIndex
                        + " target=" + target.x + "," + target.y + "," + target.z
                        + " homeDist=" + fmt(Math.sqrt(homeDistSq))
                        + " stuck=" + st.noProgressTicks);
            }
            return TravelResult.running(st.mode.name());
        } catch (Throwable t) {
            // The trip is left running so the next tick retries; startedTick is kept, so the hard
            // timeout still ends the trip.
            logError("travel", maid, t);
            return TravelResult.running("exception_recoverable");
        }
    }

    /**
     * Drops runtime state for one maid; persistent trail data is untouched.
     */
    public static void clear(Object maid) {
        if (maid == null) return;
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id != null) STATES.remove(id);
    }

    public static void clearAll() { STATES.clear(); }

    /**
     * False while travelling home and whenever the lookup throws.
     */
    public static boolean cowardAllowed(Object maid) {
        try { return !MaidHomeData.isGoing(maid) && MaidBehaviorData.isCoward(maid); }
        catch (Throwable t) { return false; }
    }

    /**
     * Snapshot for display; "inactive" when no state exists for the maid.
     */
    public static String debug(Object maid) {
        UUID id = maid == null ? null : MaidReflectionHelper.uuid(maid);
        State st = id == null ? null : STATES.get(id);
        if (st == null) return "inactive";
        return "mode=" + st.mode + ",trail=" + st.trail.size() + ",idx=" + st.trailIndex + ",stuck=" + st.noProgressTicks;
    }

    /**
     * Starts a trip: resets per-trip fields, reloads the stored trail and attaches to the nearest
     * breadcrumb within 12 blocks.
     */
    private static void beginTravel(Object maid, State st, String sig, int ticks, double homeX, double homeY, double homeZ) {
        st.resetRuntime();
        st.going = true;
        st.homeSignature = sig;
        st.startedTick = ticks;
        st.lastDebugTick = ticks - 40;
        st.trail = loadTrail(maid);

        double x = MaidReflectionHelper.x(maid);
        double y = MaidReflectionHelper.y(maid);
        double z = MaidReflectionHelper.z(maid);
        st.trailIndex = nearestTrailIndex(st.trail, x, y, z, ATTACH_TRAIL_DISTANCE);
        // The nearest point is where the maid already is, so travel aims one index closer to home.
        // Example: a nearest index of 6 in a 10-point trail gives a first target at index 5. Index
        // 0 (home) or -1 (nothing near) leaves the trail unused and starts in LOCAL with a forced
        // plan.
        if (st.trailIndex > 0) {
            st.trailIndex -= 1;
            st.mode = Mode.TRAIL;
        } else {
            st.trailIndex = -1;
            st.mode = Mode.LOCAL;
            st.forceRepath = true;
        }
        // Seeds progress sampling from the start position.
        st.lastX = x;
        st.lastY = y;
        st.lastZ = z;
        st.lastTargetDist = Double.POSITIVE_INFINITY;

        log("START id=" + shortId(MaidReflectionHelper.uuid(maid))
                + " home=" + floor(homeX) + "," + floor(homeY) + "," + floor(homeZ)
                + " trailPoints=" + st.trail.size()
                + " attachIndex=" + st.trailIndex
                + " mode=" + st.mode);
    }

    /**
     * Keeps the in-memory trail in step with persistent data and appends the current block when it
     * is far enough from the last point. If the stored home or dimension differs, a fresh trail
     * starting at the home block replaces it; otherwise an empty in-memory trail is reloaded from
     * the stored text.
     */
    private static void recordTrail(Object maid, State st, String dim) {
        Object tag = MaidReflectionHelper.persistent(maid);
        if (tag == null) return;
        String sig = homeSignature(maid);
        String savedHome = MaidReflectionHelper.getString(tag, K_TRAIL_HOME);
        String savedDim = MaidReflectionHelper.getString(tag, K_TRAIL_DIM);
        if (!sig.equals(savedHome) || !Objects.equals(dim, savedDim)) {
            st.trail = new ArrayList<>();
            st.trail.add(new Point(floor(MaidHomeData.homeExactX(maid)), floor(MaidHomeData.homeExactY(maid)), floor(MaidHomeData.homeExactZ(maid))));
            MaidReflectionHelper.putString(tag, K_TRAIL_HOME, sig);
            MaidReflectionHelper.putString(tag, K_TRAIL_DIM, dim == null ? "" : dim);
        } else if (st.trail.isEmpty()) {
            st.trail = decodeTrail(MaidReflectionHelper.getString(tag, K_TRAIL));
        }

        double x = MaidReflectionHelper.x(maid);
        double y = MaidReflectionHelper.y(maid);
        double z = MaidReflectionHelper.z(maid);
        Point p = new Point(floor(x), floor(y), floor(z));
        if (st.trail.isEmpty()) st.trail.add(p);
        Point last = st.trail.get(st.trail.size() - 1);
        // The half-block offsets cancel, so this is plain block distance. Example: last point
        // 0,64,0 and current 2,64,1 give 5, under 6.25, so nothing is recorded; current 2,64,2
        // gives 8, so it is recorded.
        double distanceSq = sq((p.x + 0.5d) - (last.x + 0.5d)) + sq(p.y - last.y) + sq((p.z + 0.5d) - (last.z + 0.5d));
        // A change of one block or more in y records a point whatever the distance.
        boolean bigY = Math.abs(p.y - last.y) >= 1;
        if (distanceSq >= RECORD_DISTANCE_SQ || bigY) {
            if (!same(last, p)) st.trail.add(p);
            // Index 0 is the home point and is never dropped.
            if (st.trail.size() > MAX_TRAIL) st.trail.remove(1);
            // The whole trail is re-encoded and stored whenever the distance or height test
            // passes.
            MaidReflectionHelper.putString(tag, K_TRAIL, encodeTrail(st.trail));
        }
    }

    /**
     * Pops every consecutive breadcrumb within 3.2 blocks, so several can be passed in one tick;
     * each pop clears the target, resets stuck counting and forces a navigate. Returns whether
     * anything was popped.
     */
    private static boolean advanceTrailIfReached(State st, double x, double y, double z) {
        boolean changed = false;
        while (st.trailIndex >= 0 && st.trailIndex < st.trail.size()) {
            Point p = st.trail.get(st.trailIndex);
            if (!reached(p, x, y, z, BREADCRUMB_REACHED_SQ)) break;
            st.trailIndex -= 1;
            st.target = null;
            st.noProgressTicks = 0;
            st.forceRepath = true;
            changed = true;
        }
        return changed;
    }

    /**
     * Priority order: the current breadcrumb in TRAIL mode, then the stored target, then the
     * floored home block.
     */
    private static Point currentTarget(State st, double homeX, double homeY, double homeZ) {
        if (st.mode == Mode.TRAIL && st.trailIndex >= 0 && st.trailIndex < st.trail.size()) return st.trail.get(st.trailIndex);
        if (st.target != null) return st.target;
        return new Point(floor(homeX), floor(homeY), floor(homeZ));
    }

    /**
     * Samples every 5 ticks. Progress means moving at least 0.16 blocks since the last sample, or
     * the squared distance to the target falling by more than 0.05; otherwise 5 ticks are added to
     * the stuck count. The last position and distance are stored on every sample either way.
     */
    private static void updateProgress(Object maid, State st, int ticks, Point target) {
        if (ticks % PROGRESS_SAMPLE != 0) return;
        double x = MaidReflectionHelper.x(maid);
        double y = MaidReflectionHelper.y(maid);
        double z = MaidReflectionHelper.z(maid);
        double moved = sq(x - st.lastX) + sq(y - st.lastY) + sq(z - st.lastZ);
        double dist = sq(x - (target.x + 0.5d)) + sq(y - target.y) + sq(z - (target.z + 0.5d));
        boolean progress = moved >= MOVE_PROGRESS_SQ || dist + 0.05d < st.lastTargetDist;
        if (progress) st.noProgressTicks = 0;
        else st.noProgressTicks += PROGRESS_SAMPLE;
        st.lastX = x; st.lastY = y; st.lastZ = z; st.lastTargetDist = dist;
    }

    /**
     * Bounded A* around the start: at most 12 blocks out on x and z, 9 on y, and 900 expansions.
     * It returns a lookahead point up to 7 steps along the best path found, or null when no node
     * beats the start or anything throws.
     */
    private static Point localPlan(Object level, double sx0, double sy0, double sz0, double hx0, double hy0, double hz0, Map<Long, Integer> blocked, int ticks) {
        try {
            int sx = floor(sx0), sy = floor(sy0), sz = floor(sz0);
            int hx = floor(hx0), hy = floor(hy0), hz = floor(hz0);
            int radiusXZ = 12, radiusY = 9, maxNodes = 900;
            // The heuristic is horizontal Manhattan distance plus 0.65 per block of height
            // difference, so height is weighed less than level walking.
            Node start = new Node(sx, sy, sz, 0.0d, h(sx, sy, sz, hx, hy, hz), null);
            PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
            Map<Long, Double> best = new HashMap<>();
            open.add(start);
            best.put(key(sx, sy, sz), 0.0d);
            // bestNode tracks the polled node nearest home by the heuristic, so an unfinished
            // search still yields a partial path.
            Node bestNode = start;
            int exp = 0;
            // exp counts polls, so at most 900 nodes are expanded.
            while (!open.isEmpty() && exp++ < maxNodes) {
                Node cur = open.poll();
                if (h(cur.x, cur.y, cur.z, hx, hy, hz) < h(bestNode.x, bestNode.y, bestNode.z, hx, hy, hz)) bestNode = cur;
                // Being within 1 block of home on x and z and within 2 on y counts as arrival and
                // ends the search.
                if (Math.abs(cur.x - hx) <= 1 && Math.abs(cur.z - hz) <= 1 && Math.abs(cur.y - hy) <= 2) { bestNode = cur; break; }
                for (int[] dir : new int[][]{{1,0}, {-1,0}, {0,1}, {0,-1}}) {
                    int nx = cur.x + dir[0], nz = cur.z + dir[1];
                    if (Math.abs(nx - sx) > radiusXZ || Math.abs(nz - sz) > radiusXZ) continue;
                    // For each direction, tries level ground, one up, one down, then two down, and
                    // keeps only the first height that passes every check; the break stops after
                    // one candidate.
                    for (int dy : new int[]{0, 1, -1, -2}) {
                        int ny = cur.y + dy;
                        if (Math.abs(ny - sy) > radiusY || !standable(level, nx, ny, nz)) continue;
                        long nk = key(nx, ny, nz);
                        Integer blockUntil = blocked.get(nk);
                        if (blockUntil != null && blockUntil > ticks) continue;
                        // Step cost is 1, plus 0.55 per block of height change, plus 2 in water or
                        // 0.5 at a door. Example: stepping down 2 into water costs 1 + 1.1 + 2 =
                        // 4.1.
                        double cost = cur.g + (1.0d + Math.abs(dy) * 0.55d + terrainExtra(level, nx, ny, nz));
                        Double old = best.get(nk);
                        // A position already reached at equal or lower cost is skipped, and the
                        // next height is tried.
                        if (old != null && old <= cost) continue;
                        best.put(nk, cost);
                        open.add(new Node(nx, ny, nz, cost, cost + h(nx, ny, nz, hx, hy, hz), cur));
                        break;
                    }
                }
            }
            if (bestNode == start) return null;
            List<Node> path = new ArrayList<>();
            for (Node n = bestNode; n != null; n = n.parent) path.add(n);
            Collections.reverse(path);
            // path[0] is the start, so the lookahead is the seventh step, or the path's end if the
            // path is shorter. Example: a 4-node path returns index 3, and a 20-node path returns
            // index 7.
            Node look = path.get(Math.min(path.size() - 1, 7));
            return new Point(look.x, look.y, look.z);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Standable means the feet and head blocks are passable, the block below is not passable, and
     * none of the three is dangerous. A lookup exception counts the spot as standable.
     */
    private static boolean standable(Object level, int x, int y, int z) {
        try {
            String base = stateText(level, x, y, z);
            String head = stateText(level, x, y + 1, z);
            String below = stateText(level, x, y - 1, z);
            if (danger(base) || danger(head) || danger(below)) return false;
            return passable(base) && passable(head) && !passable(below);
        } catch (Throwable t) { return true; }
    }

    /**
     * Extra cost read from the block the maid would stand in: water 2, door 0.5.
     */
    private static double terrainExtra(Object level, int x, int y, int z) {
        try {
            String s = stateText(level, x, y, z);
            if (s.contains("water")) return 2.0d;
            if (s.contains("door")) return 0.5d;
            return 0.0d;
        } catch (Throwable t) { return 0.0d; }
    }

    /**
     * Lowercased text of the block state, looked up via either listed method name; empty when the
     * lookup returns null.
     */
    private static String stateText(Object level, int x, int y, int z) {
        Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
        Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockState", "m_8055_"}, pos);
        return state == null ? "" : state.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches substrings of the block-state text. Null and empty count as passable, so a position
     * whose block below cannot be read never supports standing. Doors pass only when open=true.
     */
    private static boolean passable(String s) {
        return s == null || s.isEmpty()
                || s.contains("air}")
                || s.contains("water}")
                || s.contains("short_grass")
                || s.contains("tall_grass")
                || s.contains("fern")
                || s.contains("flower")
                || s.contains("vine")
                || s.contains("torch")
                || s.contains("snow}[layers=1]")
                || s.contains("cave_vines")
                || s.contains("seagrass")
                || (s.contains("door") && s.contains("open=true"));
    }

    /**
     * Checked on the feet, head and below blocks by standable.
     */
    private static boolean danger(String s) {
        return s != null && (s.contains("lava") || s.contains("fire") || s.contains("magma") || s.contains("cactus")
                || s.contains("powder_snow") || s.contains("wither_rose") || s.contains("sweet_berry"));
    }

    /**
     * Uses the configured home speed clamped to 0.55..1.05 when it is finite and above 0.05;
     * otherwise picks a speed by horizontal distance. Example: a configured 1.4 gives 1.05, and
     * NaN at 7 blocks gives 0.70.
     */
    private static double safeSpeed(Object maid, double homeDistSq) {
        try {
            double travelSpeed = MaidHomeTravelSpeed.homeNavigateSpeed(maid);
            if (Double.isFinite(travelSpeed) && travelSpeed > 0.05d) return Math.max(0.55d, Math.min(1.05d, travelSpeed));
        } catch (Throwable ignored) {}
        double d = Math.sqrt(homeDistSq);
        return d < 4.0d ? 0.55d : (d < 10.0d ? 0.70d : 0.90d);
    }

    /**
     * Returns the closest point within maxDist (3D, to the block centre), or -1. Scanning from the
     * end with <= means a tie goes to the lower index, nearer home. Fewer than two points give -1.
     */
    private static int nearestTrailIndex(List<Point> trail, double x, double y, double z, double maxDist) {
        if (trail == null || trail.size() < 2) return -1;
        double bestSq = maxDist * maxDist;
        int idx = -1;
        for (int i = trail.size() - 1; i >= 0; i--) {
            Point p = trail.get(i);
            double d = sq(x - (p.x + 0.5d)) + sq(y - p.y) + sq(z - (p.z + 0.5d));
            if (d <= bestSq) { bestSq = d; idx = i; }
        }
        return idx;
    }

    /**
     * Empty unless the stored home signature matches the current one; errors also give an empty
     * list.
     */
    private static List<Point> loadTrail(Object maid) {
        try {
            Object tag = MaidReflectionHelper.persistent(maid);
            if (tag == null) return new ArrayList<>();
            String sig = homeSignature(maid);
            if (!sig.equals(MaidReflectionHelper.getString(tag, K_TRAIL_HOME))) return new ArrayList<>();
            return decodeTrail(MaidReflectionHelper.getString(tag, K_TRAIL));
        } catch (Throwable t) { return new ArrayList<>(); }
    }

    /**
     * The format is x,y,z groups joined by semicolons, e.g. "0,64,0;3,64,1".
     */
    private static String encodeTrail(List<Point> trail) {
        StringBuilder sb = new StringBuilder();
        for (Point p : trail) {
            if (sb.length() > 0) sb.append(';');
            sb.append(p.x).append(',').append(p.y).append(',').append(p.z);
        }
        return sb.toString();
    }

    /**
     * Parts without exactly three fields, or with a non-integer field, are skipped rather than
     * failing the whole trail.
     */
    private static List<Point> decodeTrail(String raw) {
        List<Point> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split(";")) {
            String[] f = part.split(",");
            if (f.length != 3) continue;
            try { out.add(new Point(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]))); }
            catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /**
     * dim|x|y|z of the home; any change in those values counts as a new home.
     */
    private static String homeSignature(Object maid) {
        return MaidHomeData.homeDim(maid) + "|" + MaidHomeData.homeX(maid) + "|" + MaidHomeData.homeY(maid) + "|" + MaidHomeData.homeZ(maid);
    }

    /**
     * Squared 3D distance to the block's horizontal centre and floor height.
     */
    private static boolean reached(Point p, double x, double y, double z, double maxSq) {
        return sq(x - (p.x + 0.5d)) + sq(y - p.y) + sq(z - (p.z + 0.5d)) <= maxSq;
    }

    private static boolean same(Point a, Point b) { return a.x == b.x && a.y == b.y && a.z == b.z; }
    private static double horizontalSq(double x1, double z1, double x2, double z2) { return sq(x1 - x2) + sq(z1 - z2); }
    private static double sq(double v) { return v * v; }
    /**
     * Rounds toward negative infinity, so -0.5 maps to block -1, not 0.
     */
    private static int floor(double v) { return (int)Math.floor(v); }
    private static double h(int x, int y, int z, int hx, int hy, int hz) { return Math.abs(x - hx) + Math.abs(z - hz) + 0.65d * Math.abs(y - hy); }
    // Packs x (26 bits), z (26 bits) and y (12 bits) into one long.
    private static long key(int x, int y, int z) { return ((x & 0x3FFFFFFL) << 38) ^ ((z & 0x3FFFFFFL) << 12) ^ (y & 0xFFFL); }
    /**
     * First 8 characters of the UUID text, for compact logs.
     */
    private static String shortId(UUID id) { return id == null ? "null" : id.toString().substring(0, 8); }
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.1f", v); }
    private static void log(String s) { System.out.println("[MaidUpgrades/HomeV3] " + s); }
    /**
     * Prints to standard error with the same prefix as log; a null maid logs the id as "null".
     */
    public static void logError(String what, Object maid, Throwable t) {
        UUID id = maid == null ? null : MaidReflectionHelper.uuid(maid);
        System.err.println("[MaidUpgrades/HomeV3] ERROR " + what + " id=" + shortId(id) + " " + t);
    }
}
