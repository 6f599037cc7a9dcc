/*
 * Decides, tick by tick, whether a mining entity (the breaker) may mine a requested block or must
 * first move, and drives its navigation when it must move. shouldBlock is the entry point: it
 * checks that the block is still requested, keeps an existing mining session alive, starts a
 * normal or a vertical session when the body is clear and the reach is met, and otherwise hands
 * off to approach. approach follows a locked route and samples its progress. It marks the compass
 * sectors that failed, searches rings of candidate work points for a new route, and abandons the
 * target on timeout. Per-breaker State, pending routes and vertical leases live in weak-keyed
 * maps. Game objects are reached only through reflection, and most failures are swallowed and
 * turned into conservative results.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static-only. All per-breaker data lives in the weak-keyed maps below, so an entry goes away once
 * its breaker object is no longer strongly reachable.
 */
public final class MiningApproachCoordinator {
    /**
     * Persistent-data key that putStatus writes; its value is a readable status string describing
     * the last decision.
     */
    private static final String K_STATUS = "MaidUpgradesBreakBlocks_Status";
    /**
     * Persistent-data flag that abandonTarget sets to false when the structured controller clear
     * could not run.
     */
    private static final String K_HAS_TARGET = "MaidUpgradesBreakBlocks_HasTarget";
    /**
     * Minimum horizontal distance between the body box and the block's 1x1 footprint. For a
     * 0.6-wide body centred at tx+2.5, the body starts at tx+2.2, so the gap is 1.2 and the body
     * is clear; centred at tx+1.5, the gap is 0.2 and the body is not clear.
     */
    private static final double MIN_HORIZONTAL_BODY_GAP = 1.0D;

    /**
     * Starting reach and holding reach differ. A session starts only within 3.25 (or 5.0 in the
     * vertical band) from the eyes, but once started it survives out to 4.0 (or 5.25), so small
     * drifts do not toggle mining on and off.
     */
    private static final double NORMAL_REACH = 3.25D;
    private static final double ACTIVE_SESSION_REACH = 4.0D;
    private static final double VERTICAL_EYE_REACH = 5.0D;
    private static final double ACTIVE_VERTICAL_SESSION_REACH = 5.25D;
    /**
     * Number of consecutive out-of-range ticks a started session tolerates. Ticks 1 to 19 keep
     * approaching, and the 20th ends the session.
     */
    private static final int OUT_OF_SESSION_GRACE_TICKS = 20;

    /**
     * Speed passed both to the navigation's path-start method and to the fallback navigate call.
     */
    private static final double MOVE_SPEED = 0.92D;
    /**
     * Route progress is sampled once every 5 route ticks, and a failed reassert must wait at least
     * this long before retrying.
     */
    private static final int PROGRESS_SAMPLE_TICKS = 5;
    /**
     * Used twice: accumulated no-progress ticks at which a route is dropped (six failed samples of
     * 5 each), and the minimum approach-tick spacing between two route searches.
     */
    private static final int REPATH_AFTER_NO_PROGRESS = 30;
    /**
     * Approach ticks without progress after which the target is abandoned. Any progress sample or
     * accepted route resets the count.
     */
    private static final int ABANDON_AFTER_TICKS = 240;
    /**
     * Squared distance of 0.2 blocks. It serves both as the minimum real movement per sample and
     * as the margin by which the work-point distance must improve.
     */
    private static final double SAMPLE_PROGRESS_SQ = 0.04D;
    /**
     * Squared distance of 1.2 blocks from the work point at which the route counts as arrived.
     */
    private static final double ARRIVAL_DISTANCE_SQ = 1.44D;

    // One pathfinder query per candidate is expensive. Keep the candidate
    // ring ordered, but budget actual path attempts per search.
    private static final int MAX_PATH_TESTS = 12;
    // Upper bound on work points handed to a single multi-target path query.
    private static final int MAX_ACQUIRE_WORK_POINTS = 32;
    // A short, bounded local detour around unreachable work; it is never a general scan.
    private static final int MAX_DETOUR_STAGES = 2;
    /**
     * Eight low bits, one per sector returned by sectorFor. The target is abandoned when
     * failedSectorMask has all of them set.
     */
    private static final int ALL_SECTORS_MASK = 255;
    private static final int VERTICAL_WAIT_TICKS = 40; // 2 seconds before installing a lease.
    private static final int CONNECTED_WAIT_TICKS = 6; // face-adjacent claims may start sooner.
    /**
     * Lease lifetime in game ticks. handleVerticalReach also sets a 5-second wall-clock expiry,
     * which is used when game time is unavailable.
     */
    private static final int VERTICAL_LEASE_TICKS = 100;

    /**
     * Per-breaker approach state, guarded by synchronizing on this map.
     */
    private static final Map<Object, State> STATES = new WeakHashMap<Object, State>();
    /**
     * Last vertical lease per breaker. It is read and written only in handleVerticalReach, which
     * runs while the STATES lock is held.
     */
    private static final Map<Object, VerticalLease> LEASES = new WeakHashMap<Object, VerticalLease>();
    /**
     * Routes computed by prepareReachableTarget and waiting for the next approach, guarded by
     * synchronizing on this map.
     */
    private static final Map<Object, PendingRoute> PENDING_ROUTES = new WeakHashMap<Object, PendingRoute>();
    /**
     * Reflective method caches keyed by class. A null value is stored when the lookup found
     * nothing, and containsKey stops the scan from repeating.
     */
    private static final Map<Class<?>, Method> CREATE_PATH = new WeakHashMap<Class<?>, Method>();
    private static final Map<Class<?>, Method> START_PATH = new WeakHashMap<Class<?>, Method>();
    private static final Map<Class<?>, Method> NO_COLLISION = new WeakHashMap<Class<?>, Method>();

    /**
     * Lazily resolved reflective handles. The two LookupDone flags record that a lookup was
     * attempted, so a lookup that found nothing is not retried on every call.
     */
    private static volatile Method visibleFaceMethod;
    private static volatile boolean visibleFaceLookupDone;
    private static volatile Method lineIsClearMethod;
    private static volatile boolean lineIsClearLookupDone;
    private static volatile Constructor<?> aabbConstructor;
    private static volatile Method clearTargetMethod;
    private static volatile Method controllerStateMethod;
    private static volatile Field controllerStagnantTicksField;

    private MiningApproachCoordinator() {
    }

    public static void suppressLegacyApproach(Object entity) {
    }

    /**
     * Resets the legacy stagnation timers on every call. If shouldBlock returns true, this
     * coordinator has handled the tick. Otherwise (no level, target in reach, block no longer
     * requested, or any exception), control falls through to the legacy far approach.
     */
    public static void followFarTarget(Object breaker, double x, double y, double z, double dx, double dy, double dz) {
        try {
            Object level = MaidReflectionHelper.level(breaker);
            Object persistent = MaidReflectionHelper.persistent(breaker);
            Object controller = controllerState(breaker);
            // With no persistent data, the block id is an empty string, which FlexibleMiningQuery
            // then judges.
            String block = persistent == null ? "" : MaidReflectionHelper.getString(persistent, "MaidUpgradesBreakBlocks_Block");
            // Converts world coordinates to block coordinates with the local floor, which rounds
            // negatives toward minus infinity.
            int tx = floor(x);
            int ty = floor(y);
            int tz = floor(z);
            refreshLegacyWatchdogs(breaker, controller);
            // A null level skips the coordinator entirely and goes straight to the legacy
            // approach.
            if (level != null && shouldBlock(breaker, level, persistent, controller, block, tx, ty, tz)) return;
        } catch (Throwable ignored) {
        }
        legacyFarApproach(breaker, x, y, z, dx, dy, dz);
    }

    /**
     * Computes a reachable route to a work point for the target and stores it for the
     * next approach tick. Returns true when the maid can already mine or a route exists.
     */
    public static boolean prepareReachableTarget(Object breaker, int tx, int ty, int tz) {
        if (breaker == null) return false;
        try {
            Object level = MaidReflectionHelper.level(breaker);
            if (level == null) return false;
            double x = MaidReflectionHelper.x(breaker);
            double y = MaidReflectionHelper.y(breaker);
            double z = MaidReflectionHelper.z(breaker);
            double width = entityDimension(breaker, new String[]{"getBbWidth", "m_20205_"}, 0.60D);
            double height = entityDimension(breaker, new String[]{"getBbHeight", "m_20206_"}, 1.80D);
            // When the breaker can already mine from here, any stale prepared route is dropped so
            // the next approach will not follow it.
            if (isCurrentMiningPosition(breaker, level, x, y, z, tx, ty, tz, width, height)) {
                synchronized (PENDING_ROUTES) {
                    PENDING_ROUTES.remove(breaker);
                }
                return true;
            }
            // Runs a single multi-target path query. A failure returns null instead of throwing.
            Route route = findAcquisitionRoute(breaker, level, x, y, z, tx, ty, tz, width, height);
            synchronized (PENDING_ROUTES) {
                if (route == null) {
                    PENDING_ROUTES.remove(breaker);
                    return false;
                }
                // Replaces any earlier prepared route. approach uses this one only if it is asked
                // about the same target coordinates.
                PENDING_ROUTES.put(breaker, new PendingRoute(tx, ty, tz, route));
                return true;
            }
        } catch (Throwable error) {
            // Any failure also drops the pending route, so an earlier, unrelated route cannot be
            // used later.
            synchronized (PENDING_ROUTES) {
                PENDING_ROUTES.remove(breaker);
            }
            return false;
        }
    }

    /**
     * Reports true for any non-null level. The visible-face test itself runs in shouldBlock.
     */
    public static boolean deferExactFaceCheck(Object level, int tx, int ty, int tz) {
        return level != null;
    }

    public static void retainRetryMemory(Map<?, ?> currentTargets) {
        // Vertical leases are deliberately retained; they expire on their own.
    }

    /**
     * Returns true when mining must wait this tick (the breaker is being moved or is counting down
     * a vertical wait), and false when mining may proceed or the target no longer applies. The
     * checks run in a fixed order: request still present, existing session, normal reach, vertical
     * reach, then approach.
     */
    public static boolean shouldBlock(Object breaker, Object level, Object persistent, Object controllerState,
                                      String blockId, int tx, int ty, int tz) {
        if (breaker == null || level == null) return false;

        // Stop blocking as soon as the block is no longer requested.
        try {
            // The request check runs first and outside the STATES lock, so a target that is no
            // longer wanted discards its state before any movement.
            if (!FlexibleMiningQuery.isRequestedAt(level, tx, ty, tz, blockId)) {
                clear(breaker);
                return false;
            }
        } catch (Throwable ignored) {
            clear(breaker);
            return false;
        }

        double x, y, z;
        try {
            x = MaidReflectionHelper.x(breaker);
            y = MaidReflectionHelper.y(breaker);
            z = MaidReflectionHelper.z(breaker);
        } catch (Throwable ignored) {
            clear(breaker);
            return false;
        }

        // The dimensions fall back to 0.6 by 1.8 when the entity reports nothing usable.
        double width = entityDimension(breaker, new String[]{"getBbWidth", "m_20205_"}, 0.60D);
        double height = entityDimension(breaker, new String[]{"getBbHeight", "m_20206_"}, 1.80D);
        double halfW = width * 0.5D;
        double maidMinX = x - halfW, maidMaxX = x + halfW;
        double maidMinZ = z - halfW, maidMaxZ = z + halfW;
        // The horizontal gap combines the per-axis gaps like a Euclidean distance. For axis gaps
        // of 1.2 and 0.2, it is sqrt(1.44 + 0.04), about 1.22.
        double gapX = axisGap(maidMinX, maidMaxX, tx, tx + 1.0D);
        double gapZ = axisGap(maidMinZ, maidMaxZ, tz, tz + 1.0D);
        double horizontalGap = Math.sqrt(gapX * gapX + gapZ * gapZ);

        // The body must stay clear of the block's footprint; reach is measured from the eyes.
        double reachDistance = pointToBlockDistance(x, eyeY(breaker, y, height), z, tx, ty, tz);
        double occupantCenterX = tx + 0.5D;
        double occupantCenterY = ty + 0.5D;
        double occupantCenterZ = tz + 0.5D;
        // The 0.01 nudge makes a foot at y 63.999 count as block 64 rather than 63.
        int feetY = floor(y + 0.01D);
        // The vertical band holds targets at least two blocks above the foot block, or at or below
        // the block under the feet. With feet in block 64, ty of 66 or higher, or 63 or lower,
        // qualifies.
        boolean verticalBand = ty >= feetY + 2 || ty <= feetY - 1;
        // Long.MIN_VALUE means that game time is unknown, and the vertical lease then falls back
        // to the nanosecond clock.
        long gameTime = gameTime(level);
        long nanoTime = System.nanoTime();

        synchronized (STATES) {
            State state = STATES.get(breaker);
            // A change of target replaces the whole State, so failed sectors, timers and session
            // flags from the previous target do not carry over.
            if (state == null || !state.sameTarget(tx, ty, tz)) {
                state = new State(tx, ty, tz);
                STATES.put(breaker, state);
            }

            boolean bodyClear = horizontalGap >= MIN_HORIZONTAL_BODY_GAP;
            // Computed once per tick under the lock and reused by every reach test below.
            boolean hasVisibleFace = hasVisibleFace(breaker, level, tx, ty, tz);

            // A reached session is sticky. A short grace period lets the maid return to
            // range before the session ends.
            if (state.miningReleased || state.verticalReleased) {
                // Holding reach is looser than starting reach. A session started at 3.2 blocks
                // continues at 3.8, but ends beyond 4.0 (or beyond 5.25 in a vertical session).
                boolean inSession = sessionInRange(state.verticalReleased, bodyClear, verticalBand, reachDistance)
                        && hasVisibleFace;
                if (inSession) {
                    state.outOfSessionTicks = 0;
                    // Being in session clears all route failure data, so an approach after the
                    // session starts from a clean slate.
                    state.resetRoute();
                    putStatus(persistent, state.verticalReleased
                            ? "stable_vertical_mining_session" : "stable_mining_session");
                    return false;
                }
                // Out of range with a live session: keep approaching and report true while the
                // grace counter is below 20.
                state.outOfSessionTicks++;
                if (state.outOfSessionTicks < OUT_OF_SESSION_GRACE_TICKS) {
                    approach(breaker, level, persistent, controllerState, state,
                            x, y, z, tx, ty, tz);
                    putStatus(persistent, "mining_session_paused_returning_to_range_"
                            + state.outOfSessionTicks + "_of_" + OUT_OF_SESSION_GRACE_TICKS);
                    return true;
                }
                // End the session after the grace period and require a fresh acquisition.
                state.miningReleased = false;
                state.verticalReleased = false;
                state.outOfSessionTicks = 0;
                clearPersistentMining(breaker);
            }

            // Normal reach needs a clear body, eye distance within 3.25, and a visible face. It
            // starts a normal session at once, with no wait.
            boolean normalReach = bodyClear && reachDistance <= NORMAL_REACH && hasVisibleFace;
            if (normalReach) {
                // Navigation is stopped before mining is released, so the breaker does not keep
                // walking while it mines.
                stopNavigation(breaker);
                state.resetRoute();
                state.verticalTicks = 0;
                state.outOfSessionTicks = 0;
                state.verticalReleased = false;
                state.miningReleased = true;
                putStatus(persistent, "mining_in_three_block_reach");
                return false;
            }

            // Checked only after normal reach failed, so vertical handling applies only to band
            // targets between 3.25 and 5.0 blocks from the eyes.
            boolean verticalReach = bodyClear && verticalBand
                    && reachDistance <= VERTICAL_EYE_REACH && hasVisibleFace;
            if (verticalReach) {
                state.resetRoute();
                stopNavigation(breaker);
                // The wait-or-release decision of handleVerticalReach becomes shouldBlock's
                // result.
                return handleVerticalReach(breaker, persistent, blockId, tx, ty, tz,
                        state, gameTime, nanoTime);
            }

            // Leaving both reach cases resets the vertical wait counter, so a later vertical reach
            // has to wait the full time again.
            state.verticalTicks = 0;
            state.verticalReleased = false;
            approach(breaker, level, persistent, controllerState, state, x, y, z, tx, ty, tz);
            return true;
        }
    }

    /**
     * Counts consecutive ticks in vertical reach before releasing a vertical session. The wait is
     * 40 ticks, or 6 when this breaker holds an active lease for a face-adjacent block with the
     * same request id. For example, after mining (10,70,5), a next target at (10,71,5) waits only
     * 6 ticks. Runs under the STATES lock, which also protects LEASES.
     */
    private static boolean handleVerticalReach(Object breaker, Object persistent, String blockId, int tx, int ty, int tz,
                                               State state, long gameTime, long nanoTime) {
        VerticalLease lease = LEASES.get(breaker);
        boolean connected = lease != null && lease.active(gameTime, nanoTime)
                && lease.connectedTo(tx, ty, tz) && lease.sameRequest(blockId);
        int required = connected ? CONNECTED_WAIT_TICKS : VERTICAL_WAIT_TICKS;
        // Incremented before the comparison, so ticks 1 to 39 wait and the 40th call releases (or
        // ticks 1 to 5 wait and the 6th releases when connected).
        state.verticalTicks++;
        if (state.verticalTicks < required) {
            putStatus(persistent, connected
                    ? "vertical_connected_wait_" + state.verticalTicks + "_of_" + CONNECTED_WAIT_TICKS
                    : "vertical_wait_" + state.verticalTicks + "_of_" + VERTICAL_WAIT_TICKS);
            return true;
        }

        // An unknown game time stores a MIN_VALUE expiry, which makes active() use the nanosecond
        // expiry instead.
        long gameExpires = gameTime == Long.MIN_VALUE ? Long.MIN_VALUE : gameTime + VERTICAL_LEASE_TICKS;
        long nanoExpires = nanoTime + 5_000_000_000L;
        // String.valueOf turns a null block id into "null". sameRequest applies the same
        // conversion, so a null request matches a later null request.
        LEASES.put(breaker, new VerticalLease(tx, ty, tz, String.valueOf(blockId), gameExpires, nanoExpires));
        state.verticalReleased = true;
        // Only one session flag is set at a time, which decides whether holding reach is checked
        // with the vertical or the normal limit.
        state.miningReleased = false;
        state.outOfSessionTicks = 0;
        putStatus(persistent, connected ? "mining_connected_high_block" : "vertical_reach_active");
        return false;
    }

    /**
     * Performs one movement step toward a work point beside the target. It prefers a prepared
     * route, then checks the abandon timeout, monitors any active route (reasserting it after
     * another AI overrode it, sampling progress, ending it on stall or arrival), and abandons when
     * every sector has failed. Otherwise it searches for a new route, at a limited rate. Each exit
     * writes a status.
     */
    private static void approach(Object breaker, Object level, Object persistent, Object controllerState, State state,
                                 double x, double y, double z, int tx, int ty, int tz) {
        // Use a route prepared ahead of time when it belongs to this target.
        Route prepared = takePendingRoute(breaker, tx, ty, tz);
        // takePendingRoute removes the prepared route even when starting it fails, so one failed
        // prepared route is not retried.
        if (prepared != null && startRoute(breaker, prepared)) {
            state.acceptRoute(prepared, x, y, z);
            putStatus(persistent, "following_acquired_vanilla_path");
            return;
        }

        // approachTicks only spaces route searches. unproductiveTicks is reset by progress or by
        // accepting a route, so 240 calls in a row without either lead to abandoning the target.
        state.approachTicks++;
        state.unproductiveTicks++;
        if (state.unproductiveTicks >= ABANDON_AFTER_TICKS) {
            abandonTarget(breaker, persistent, controllerState, tx, ty, tz, "approach_timeout_trying_another_target");
            return;
        }

        if (state.routeActive) {
            state.routeAgeTicks++;
            // The navigation's current path is compared by identity with the stored one, so any
            // replacement path counts as an override, even one to the same place.
            Object activePath = navigationPath(deref(state.routeNavigation));
            boolean workPointReached = state.distanceToWorkPointSq(x, y, z) <= ARRIVAL_DISTANCE_SQ;
            if (activePath != state.routePath && !workPointReached) {
                // Another AI replaced the path. Restore the already acquired route.
                if (state.routeAgeTicks - state.lastReassertAge >= PROGRESS_SAMPLE_TICKS
                        && restartStoredRoute(breaker, state)) {
                    state.lastReassertAge = state.routeAgeTicks;
                    state.noProgressTicks = 0;
                    putStatus(persistent, "mining_route_reasserted_after_ai_override");
                    return;
                }
                // While waiting to reassert, the method returns before progress sampling, so the
                // no-progress counter does not grow, although unproductiveTicks still does.
                putStatus(persistent, "waiting_to_reassert_locked_mining_route");
                return;
            }

            // routeAgeTicks was incremented above, so samples fall on route ticks 5, 10, 15 and so
            // on after each accepted route.
            if (state.routeAgeTicks % PROGRESS_SAMPLE_TICKS == 0) {
                int nodeIndex = pathNodeIndex(state.routePath);
                double deltaX = x - state.sampleX;
                double deltaY = y - state.sampleY;
                double deltaZ = z - state.sampleZ;
                // Advancing along the path counts only when both the current and the previous node
                // index are known.
                boolean advancedPath = nodeIndex >= 0 && state.lastNodeIndex >= 0 && nodeIndex > state.lastNodeIndex;
                boolean movedReal = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ >= SAMPLE_PROGRESS_SQ;
                double currentWorkDistanceSq = state.distanceToWorkPointSq(x, y, z);
                // The work-point distance must drop by more than 0.04 squared blocks below the
                // best so far. With a best of 9.0, a current value of 8.97 is not progress, but
                // 8.9 is.
                boolean approachedTarget = currentWorkDistanceSq + SAMPLE_PROGRESS_SQ < state.bestWorkDistanceSq;
                if (approachedTarget) state.bestWorkDistanceSq = currentWorkDistanceSq;
                // When no node index is available, real movement counts as progress.
                boolean madeProgress = advancedPath || approachedTarget
                        || (nodeIndex < 0 && movedReal);
                if (madeProgress) {
                    state.noProgressTicks = 0;
                    state.unproductiveTicks = 0;
                } else {
                    // Each failed sample adds 5 ticks, so six failed samples in a row reach the
                    // 30-tick limit.
                    state.noProgressTicks += PROGRESS_SAMPLE_TICKS;
                }
                // The baseline is updated after every sample, so movement and node advance are
                // measured only across the last 5 ticks.
                state.lastNodeIndex = nodeIndex;
                state.sampleX = x;
                state.sampleY = y;
                state.sampleZ = z;
            }

            // A route ends on a stall, on finished navigation, or on arrival. Reaching this point
            // means the breaker is still out of reach, so in every case the route's sector is
            // excluded.
            boolean noProgress = state.noProgressTicks >= REPATH_AFTER_NO_PROGRESS;
            boolean vanillaDone = navigationDone(deref(state.routeNavigation));
            if (!noProgress && !vanillaDone && !workPointReached) {
                putStatus(persistent, "following_uninterrupted_mining_route");
                return;
            }

            // Mark the sector of the route's work point, not of the current pose.
            if (state.routeIsDetour) {
                state.detourSectorMask |= 1 << state.workSector;
                state.detourStages++;
            } else {
                state.failedSectorMask |= 1 << state.workSector;
            }
            state.routeActive = false;
            state.noProgressTicks = 0;

            // Force a fresh route selection below.
            state.lastRouteAttemptTick = Integer.MIN_VALUE;
            stopNavigation(breaker);
        }

        // Once all eight direct sectors have failed, the target is given up, even if detour stages
        // remain.
        if ((state.failedSectorMask & ALL_SECTORS_MASK) == ALL_SECTORS_MASK) {
            abandonTarget(breaker, persistent, controllerState, tx, ty, tz,
                    "all_mining_sides_unreachable_trying_another_target");
            return;
        }

        // A search runs when forced, when 30 approach ticks have passed since the last one, or
        // when the failed mask changed since then. This limits costly pathfinder calls while the
        // breaker waits.
        if (state.lastRouteAttemptTick == Integer.MIN_VALUE
                || state.approachTicks - state.lastRouteAttemptTick >= REPATH_AFTER_NO_PROGRESS
                || state.failedSectorMask != state.maskAtLastAttempt) {
            state.lastRouteAttemptTick = state.approachTicks;
            state.maskAtLastAttempt = state.failedSectorMask;

            double width = entityDimension(breaker, new String[]{"getBbWidth", "m_20205_"}, 0.60D);
            double height = entityDimension(breaker, new String[]{"getBbHeight", "m_20206_"}, 1.80D);
            // Direct routes skip every sector in failedSectorMask.
            Route route = findRoute(breaker, level, x, y, z, tx, ty, tz,
                    width, height, state.failedSectorMask);
            // Detours are tried only when no direct route exists and fewer than two detour stages
            // have been used. They skip both direct-failed and detour-failed sectors.
            if (route == null && state.detourStages < MAX_DETOUR_STAGES) {
                route = findDetourRoute(breaker, level, x, y, z, tx, ty, tz,
                        width, height, state.failedSectorMask | state.detourSectorMask);
            }
            if (route != null && startRoute(breaker, route)) {
                state.acceptRoute(route, x, y, z);
                putStatus(persistent, route.detour ? "following_structure_clearance_route" : "following_locked_mining_route");
                return;
            }
        }

        // With no route started, the breaker waits. Repeated calls still raise unproductiveTicks
        // toward the abandon limit.
        putStatus(persistent, "waiting_for_safe_mining_route");
    }

    /**
     * Package-private test of whether an already released session still holds. With a clear body,
     * a normal session holds at 3.9 and ends at 4.1; a vertical session also needs the target in
     * the vertical band and within 5.25.
     */
    static boolean sessionInRange(boolean vertical, boolean bodyClear, boolean verticalBand, double reachDistance) {
        if (!bodyClear) return false;
        if (vertical) return verticalBand && reachDistance <= ACTIVE_VERTICAL_SESSION_REACH;
        return reachDistance <= ACTIVE_SESSION_REACH;
    }

    // True when the maid can already mine the target from where she stands.
    private static boolean isCurrentMiningPosition(Object breaker, Object level, double x, double y, double z,
                                                   int tx, int ty, int tz, double width, double height) {
        double halfW = width * 0.5D;
        double gapX = axisGap(x - halfW, x + halfW, tx, tx + 1.0D);
        double gapZ = axisGap(z - halfW, z + halfW, tz, tz + 1.0D);
        // This repeats shouldBlock's starting test without touching State, so it can run before
        // any approach exists.
        if (Math.sqrt(gapX * gapX + gapZ * gapZ) < MIN_HORIZONTAL_BODY_GAP) return false;
        double reachDistance = pointToBlockDistance(x, eyeY(breaker, y, height), z, tx, ty, tz);
        int feetY = floor(y + 0.01D);
        boolean verticalBand = ty >= feetY + 2 || ty <= feetY - 1;
        boolean normalReach = reachDistance <= NORMAL_REACH;
        boolean verticalReach = verticalBand && reachDistance <= VERTICAL_EYE_REACH;
        // The visible-face check runs last because it is the reflective call and the others are
        // cheap arithmetic.
        return (normalReach || verticalReach) && hasVisibleFace(breaker, level, tx, ty, tz);
    }

    /**
     * Builds candidates from all eight sectors, puts one per sector first, and asks the navigation
     * for a single path to any of up to 32 of them. The end of the returned path is then mapped
     * back to the candidate it reached.
     */
    private static Route findAcquisitionRoute(Object breaker, Object level, double startX, double startY, double startZ,
                                              int tx, int ty, int tz, double width, double height) {
        try {
            Object nav = MaidReflectionHelper.invokeFirst(breaker, new String[]{"m_21573_", "getNavigation"});
            if (nav == null) return null;
            List<WorkPoint> candidates = collectWorkCandidates(
                    breaker, level, startX, startY, startZ, tx, ty, tz, width, height, 0, 2, 4);
            if (candidates.isEmpty()) return null;

            java.lang.reflect.Method base = findCreatePath(nav.getClass());
            if (base == null) return null;

            List<WorkPoint> ordered = diversifyBySector(candidates);
            // A LinkedHashSet keeps the sector-diversified order and collapses candidates that
            // share a block position, even when their sectors differ.
            Set<Object> targets = new LinkedHashSet<Object>();
            int count = Math.min(MAX_ACQUIRE_WORK_POINTS, ordered.size());
            for (int i = 0; i < count; i++) {
                WorkPoint candidate = ordered.get(i);
                targets.add(MaidReflectionHelper.newBlockPos(candidate.x, candidate.pathY, candidate.z));
            }
            // The second argument is always 0 in this class. The path must report that it reaches
            // its target, or the acquisition fails.
            Object path = base.invoke(nav, targets, 0);
            if (path == null || !pathCanReach(path)) return null;
            // Only the candidates actually sent are searched, so a path ending elsewhere gives no
            // route.
            WorkPoint selected = workPointForPath(path, ordered, count);
            return selected == null ? null : new Route(nav, path, selected, false);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first of the first `inspected` points whose column and path height equal the
     * path's target. Sector is not compared, so among same-position points the earlier one in the
     * list wins.
     */
    private static WorkPoint workPointForPath(Object path, List<WorkPoint> points, int inspected) {
        try {
            Object target = MaidReflectionHelper.invokeFirst(path, new String[]{"getTarget", "m_77406_"});
            if (target == null) return null;
            int nodeX = MaidReflectionHelper.posX(target);
            int nodeY = MaidReflectionHelper.posY(target);
            int nodeZ = MaidReflectionHelper.posZ(target);
            for (int i = 0; i < inspected; i++) {
                WorkPoint candidate = points.get(i);
                if (candidate.matches(nodeX, nodeY, nodeZ)) return candidate;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Always removes the entry. A route prepared for a different target is discarded, not kept for
     * later.
     */
    private static Route takePendingRoute(Object breaker, int tx, int ty, int tz) {
        synchronized (PENDING_ROUTES) {
            PendingRoute pending = PENDING_ROUTES.remove(breaker);
            return pending == null || !pending.sameTarget(tx, ty, tz) ? null : pending.route;
        }
    }

    /**
     * Generates work points on square (Chebyshev) rings around the target column at each distinct
     * candidate level, then sorts them nearest first. Ring r has 8r cells, so rings 2 to 4 hold 16
     * + 24 + 32 = 72 columns per level. With up to four levels, that is 288 columns checked.
     */
    private static List<WorkPoint> collectWorkCandidates(Object breaker, Object level, double startX, double startY, double startZ,
                                                         int tx, int ty, int tz, double width, double height,
                                                         int failedSectors, int minimumRing, int maximumRing) {
        List<WorkPoint> candidates = new ArrayList<WorkPoint>();
        int feetY = floor(startY + 0.01D);
        // Candidate levels: the maid's feet and the block's level with one above and below.
        int[] levels = uniqueLevels(feetY, ty - 1, ty, ty + 1);
        int order = 0;
        for (int candidateY : levels) {
            for (int ring = minimumRing; ring <= maximumRing; ring++) {
                for (int offsetX = -ring; offsetX <= ring; offsetX++) {
                    for (int offsetZ = -ring; offsetZ <= ring; offsetZ++) {
                        // Keeps only cells on the square's border, so each ring is visited once
                        // and the inner cells are left to the smaller rings.
                        if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != ring) continue;
                        // order increases for every cell, rejected or not, so a WorkPoint's index
                        // reflects generation position, not list position.
                        addWorkCandidate(candidates, level, breaker, failedSectors, order++,
                                tx + offsetX, candidateY, tz + offsetZ,
                                tx, ty, tz, offsetX, offsetZ, width, height, true);
                    }
                }
            }
        }
        // List.sort is stable, so points at equal distance keep their generation order.
        candidates.sort(Comparator.comparingDouble(point -> point.distanceSq(startX, startY, startZ)));
        return candidates;
    }

    /**
     * Tests up to 12 candidates one at a time with single-target path queries and keeps the
     * cheapest reachable one. The cost is the path length plus 0.2 per block of height difference
     * from the foot block. For example, a path of 8.0 to a candidate standing at 66.0 from feet at
     * 64 costs 8.4.
     */
    private static Route findRoute(Object breaker, Object level, double startX, double startY, double startZ,
                                   int tx, int ty, int tz, double width, double height, int failedSectors) {
        try {
            Object nav = MaidReflectionHelper.invokeFirst(breaker, new String[]{"m_21573_", "getNavigation"});
            if (nav == null) return null;

            List<WorkPoint> candidates = collectWorkCandidates(breaker, level, startX, startY, startZ,
                    tx, ty, tz, width, height, failedSectors, 2, 4);
            if (candidates.isEmpty()) return null;

            java.lang.reflect.Method base = findCreatePath(nav.getClass());
            if (base == null) return null;

            Route best = null;
            double bestCost = Double.POSITIVE_INFINITY;
            int attempts = 0;
            for (WorkPoint candidate : diversifyBySector(candidates)) {
                // The budget counts every candidate tried, including those whose path fails or
                // cannot reach.
                if (attempts++ >= MAX_PATH_TESTS) break;
                Object target = MaidReflectionHelper.newBlockPos(candidate.x, candidate.pathY, candidate.z);
                Object path = base.invoke(nav, java.util.Collections.singleton(target), 0);
                if (path == null || !pathCanReach(path)) continue;
                double cost = pathLength(path, startX, startY, startZ) + Math.abs(candidate.y - floor(startY + 0.01D)) * 0.20D;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = new Route(nav, path, candidate, false);
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks for a point on rings 4 and 5 around the target, at the breaker's current foot level
     * only. It does not require body clearance, reach or line of sight, so the route only
     * repositions the breaker. The shortest reachable path among up to 12 tries wins, and the
     * route is flagged as a detour.
     */
    private static Route findDetourRoute(Object breaker, Object level, double startX, double startY, double startZ,
                                         int tx, int ty, int tz, double width, double height, int failedSectors) {
        try {
            Object nav = MaidReflectionHelper.invokeFirst(breaker, new String[]{"m_21573_", "getNavigation"});
            if (nav == null) return null;

            List<WorkPoint> candidates = new ArrayList<WorkPoint>();
            int feetY = floor(startY + 0.01D);
            int order = 0;
            for (int ring = 4; ring <= 5; ring++) {
                for (int offsetX = -ring; offsetX <= ring; offsetX++) {
                    for (int offsetZ = -ring; offsetZ <= ring; offsetZ++) {
                        if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != ring) continue;
                        // The last argument, false, turns off the reach and visibility checks and
                        // leaves only the sector and collision filters.
                        addWorkCandidate(candidates, level, breaker, failedSectors, order++, tx + offsetX,
                                feetY, tz + offsetZ, tx, ty, tz, offsetX, offsetZ, width, height, false);
                    }
                }
            }
            // Skip points within two blocks of the maid; a detour must lead away first.
            candidates.removeIf(point -> point.distanceSq(startX, startY, startZ) < 4.0D);
            // After the near points are removed, sorting puts the closest remaining detour points
            // first.
            candidates.sort(Comparator.comparingDouble(point -> point.distanceSq(startX, startY, startZ)));

            java.lang.reflect.Method base = findCreatePath(nav.getClass());
            if (base == null) return null;
            Route best = null;
            double bestLength = Double.POSITIVE_INFINITY;
            int attempts = 0;
            for (WorkPoint candidate : diversifyBySector(candidates)) {
                if (attempts++ >= MAX_PATH_TESTS) break;
                Object path = base.invoke(nav, java.util.Collections.singleton(
                        MaidReflectionHelper.newBlockPos(candidate.x, candidate.pathY, candidate.z)), 0);
                if (path == null || !pathCanReach(path)) continue;
                double length = pathLength(path, startX, startY, startZ);
                if (length < bestLength) { bestLength = length; best = new Route(nav, path, candidate, true); }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Adds at most one work point for the column (x, z). It rejects failed sectors and, for direct
     * points, bodies that overlap the footprint. It then scans foot heights near candidateY and
     * keeps the first height that is collision-free, supported and, for direct points, within
     * reach and in line of sight of the block.
     */
    private static void addWorkCandidate(List<WorkPoint> output, Object level, Object breaker, int failedSectors, int order,
                                         int x, int candidateY, int z, int tx, int ty, int tz, int offsetX, int offsetZ,
                                         double width, double height, boolean requireVisibleBody) {
        // The sector comes from the offset relative to the target, so every point in a given
        // compass direction shares one failure bit.
        int sector = sectorFor(offsetX, offsetZ);
        if ((failedSectors & (1 << sector)) != 0) return;
        double halfW = width * 0.5D;
        // The body box is centred on the column's middle. An offset of 2 blocks gives a gap of 1.2
        // for a 0.6-wide body, which passes; the rings never come close enough for a gap below 1.0
        // on a straight side.
        double gapX = axisGap(x + 0.5D - halfW, x + 0.5D + halfW, tx, tx + 1.0D);
        double gapZ = axisGap(z + 0.5D - halfW, z + 0.5D + halfW, tz, tz + 1.0D);
        double horizontalGap = Math.sqrt(gapX * gapX + gapZ * gapZ);
        // Direct work points must keep the body clear of the block's footprint.
        if (requireVisibleBody && horizontalGap < MIN_HORIZONTAL_BODY_GAP) return;
        // Try fractional foot heights around the candidate level; the first collision-free
        // one decides this column.
        double[] candidateFootY = new double[]{
                candidateY, candidateY + 0.5D, candidateY - 0.5D, candidateY + 0.25D, candidateY - 0.25D,
                candidateY + 0.75D, candidateY - 0.75D,
                candidateY + 0.125D, candidateY - 0.125D, candidateY + 0.375D, candidateY - 0.375D,
                candidateY + 0.625D, candidateY - 0.625D, candidateY + 0.875D, candidateY - 0.875D
        };
        for (double footY : candidateFootY) {
            if (!isWorkPointCollisionFree(level, breaker, x, footY, z, width, height)) continue;
            // The eye height uses the same 0.85 ratio as the eyeY fallback, because the entity is
            // not actually standing here.
            double eyeY = footY + height * 0.85D;
            double reach = pointToBlockDistance(x + 0.5D, eyeY, z + 0.5D, tx, ty, tz);
            int candidateFeetY = floor(footY + 0.01D);
            boolean candidateVerticalBand = ty >= candidateFeetY + 2 || ty <= candidateFeetY - 1;
            // This mirrors shouldBlock's starting reach, so a chosen point should satisfy normal
            // or vertical reach on arrival.
            if (requireVisibleBody && !((reach <= NORMAL_REACH)
                    || (candidateVerticalBand && reach <= VERTICAL_EYE_REACH))) continue;
            if (requireVisibleBody && !hasLineOfSightFrom(level, breaker, x + 0.5D, eyeY, z + 0.5D, tx, ty, tz)) continue;
            // The path height rounds the foot up to the containing block. 64.0 gives 64, 64.5
            // gives 65, and 63.75 gives 64.
            int pathY = (int) Math.ceil(footY - 0.001D);
            if (!containsWorkPoint(output, x, pathY, z, sector)) {
                output.add(new WorkPoint(order, sector, x, pathY, footY, z));
            }
            // Returns after the first height that passes every check. Heights that fail the reach
            // or sight test fall through to the next offset rather than ending the column.
            return;
        }
    }

    /**
     * A linear scan, so building candidates grows quadratically with their number, which the ring
     * bounds keep small.
     */
    private static boolean containsWorkPoint(List<WorkPoint> output, int x, int pathY, int z, int sector) {
        for (WorkPoint candidate : output) {
            if (candidate.x == x && candidate.pathY == pathY && candidate.z == z && candidate.sector == sector) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the first (nearest) point of each sector first, then all remaining points in their
     * original order. For sectors [0,0,3,0,3,5], the output is 0,3,5 followed by the second and
     * third 0 and the second 3. This spreads a limited path budget across directions.
     */
    private static List<WorkPoint> diversifyBySector(List<WorkPoint> ordered) {
        List<WorkPoint> diversified = new ArrayList<WorkPoint>(ordered.size());
        boolean[] used = new boolean[8];
        for (WorkPoint point : ordered) {
            if (!used[point.sector]) { used[point.sector] = true; diversified.add(point); }
        }
        for (WorkPoint point : ordered) {
            // contains uses reference equality, since WorkPoint does not override equals, so only
            // the exact objects already added are skipped.
            if (!diversified.contains(point)) diversified.add(point);
        }
        return diversified;
    }

    /**
     * Divides the plane into eight 45-degree sectors, with sector 0 centred on +X. Offset (2,0)
     * gives 0, (0,2) gives 2, and (-2,0) gives 4. Offset (0,-2) lands at -2 and (2,-2) at -1, and
     * the final & 7 wraps those to 6 and 7.
     */
    static int sectorFor(int offsetX, int offsetZ) {
        double angle = Math.atan2(offsetZ, offsetX);
        double normalized = angle + Math.PI / 8.0D;
        int sector = (int) Math.floor(normalized / (Math.PI / 4.0D));
        return sector & 7;
    }

    /**
     * The body box is shrunk by 0.015 per side (never below a half-width of 0.10) and by 0.01 at
     * top and bottom, so touching neighbouring blocks does not count as a collision. The support
     * box reaches 0.2 below the feet at 75% width and must collide, because an empty support box
     * means there is nothing to stand on.
     */
    private static boolean isWorkPointCollisionFree(Object level, Object breaker, int x, double footY, int z, double width, double height) {
        try {
            double halfW = Math.max(0.10D, width * 0.5D - 0.015D);
            Object body = newAabb(level, x + 0.5D - halfW, footY + 0.01D, z + 0.5D - halfW,
                    x + 0.5D + halfW, footY + height - 0.01D, z + 0.5D + halfW);
            Boolean clear = noCollision(level, breaker, body);
            // Only an explicit false rejects the point. An unknown result (null) passes.
            if (Boolean.FALSE.equals(clear)) return false;
            // Also require solid support, otherwise a hole at foot height can look "clear".
            Object support = newAabb(level, x + 0.5D - halfW * 0.75D, footY - 0.20D, z + 0.5D - halfW * 0.75D,
                    x + 0.5D + halfW * 0.75D, footY + 0.005D, z + 0.5D + halfW * 0.75D);
            Boolean supported = noCollision(level, breaker, support);
            // A support result that is unknown also passes, and any exception above makes the
            // point count as free.
            return supported == null || !supported.booleanValue();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Loads the AABB class through the level's class loader on first use, with double-checked
     * locking on the class monitor, and reuses the public six-double constructor afterwards.
     */
    private static Object newAabb(Object level, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) throws Exception {
        Constructor<?> constructor = aabbConstructor;
        if (constructor == null) {
            synchronized (MiningApproachCoordinator.class) {
                constructor = aabbConstructor;
                if (constructor == null) {
                    Class<?> aabbType = Class.forName("net.minecraft.world.phys.AABB", false,
                            level.getClass().getClassLoader());
                    constructor = aabbType.getConstructor(double.class, double.class, double.class,
                            double.class, double.class, double.class);
                    constructor.setAccessible(true);
                    aabbConstructor = constructor;
                }
            }
        }
        return constructor.newInstance(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Returns null when no suitable method exists or the call fails, so callers can tell "unknown"
     * apart from a real true or false. A two-parameter method receives the breaker as the entity
     * to ignore.
     */
    private static Boolean noCollision(Object level, Object breaker, Object box) {
        if (box == null) return null;
        try {
            Method method = findNoCollision(level.getClass(), breaker.getClass(), box.getClass());
            if (method == null) return null;
            Object result = method.getParameterCount() == 2
                    ? method.invoke(level, breaker, box)
                    : method.invoke(level, box);
            return result instanceof Boolean ? (Boolean) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans the level's public boolean methods. It takes the first whose parameters accept
     * (breaker, box); otherwise it takes the last single-parameter method that accepts the box.
     * The choice, null included, is cached per level class.
     */
    private static Method findNoCollision(Class<?> levelType, Class<?> breakerType, Class<?> boxType) {
        synchronized (NO_COLLISION) {
            if (NO_COLLISION.containsKey(levelType)) return NO_COLLISION.get(levelType);
            Method selected = null;
            Method relaxed = null;
            for (Method method : levelType.getMethods()) {
                if (method.getReturnType() != boolean.class) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 2 && parameters[0].isAssignableFrom(breakerType)
                        && parameters[1].isAssignableFrom(boxType)) {
                    selected = method;
                    break;
                }
                if (parameters.length == 1 && parameters[0].isAssignableFrom(boxType)) relaxed = method;
            }
            if (selected == null) selected = relaxed;
            if (selected != null) selected.setAccessible(true);
            NO_COLLISION.put(levelType, selected);
            return selected;
        }
    }

    /**
     * Tests a clear line from the eye point to a point just outside each of the six faces (0.501
     * from the centre), and stops at the first clear one. When the helper is unavailable or a call
     * fails, the answer is true, so sight never blocks a candidate in those cases.
     */
    private static boolean hasLineOfSightFrom(Object level, Object breaker, double sourceX, double sourceY, double sourceZ,
                                              int tx, int ty, int tz) {
        Method method = lineIsClearMethod();
        if (method == null) return true;
        int[][] faces = new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        for (int[] face : faces) {
            double fx = tx + 0.5D + face[0] * 0.501D;
            double fy = ty + 0.5D + face[1] * 0.501D;
            double fz = tz + 0.5D + face[2] * 0.501D;
            try {
                Object result = method.invoke(null, level, sourceX, sourceY, sourceZ, fx, fy, fz, tx, ty, tz);
                if (Boolean.TRUE.equals(result)) return true;
            } catch (Throwable ignored) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the helper once. The done flag is written after the handle, so the unsynchronized
     * fast path only runs once the handle is final.
     */
    private static Method lineIsClearMethod() {
        if (lineIsClearLookupDone) return lineIsClearMethod;
        synchronized (MiningApproachCoordinator.class) {
            if (!lineIsClearLookupDone) {
                try {
                    Method method = MiningV2FixSupport.class.getDeclaredMethod("lineIsClear", Object.class,
                            double.class, double.class, double.class, double.class, double.class, double.class,
                            int.class, int.class, int.class);
                    method.setAccessible(true);
                    lineIsClearMethod = method;
                } catch (Throwable ignored) {
                    lineIsClearMethod = null;
                }
                lineIsClearLookupDone = true;
            }
            return lineIsClearMethod;
        }
    }

    /**
     * Measures a path as straight segments from the start point through each node, with x and z at
     * block centres and y at the node's base. It falls back to the straight distance to the path
     * target if the node walk fails or totals zero, and returns 1,000,000 when even that is
     * unavailable.
     */
    private static double pathLength(Object path, double startX, double startY, double startZ) {
        try {
            Object value = MaidReflectionHelper.invokeFirst(path, new String[]{"getNodeCount", "m_77399_"});
            if (value instanceof Number) {
                int nodes = ((Number) value).intValue();
                double length = 0.0D;
                double previousX = startX, previousY = startY, previousZ = startZ;
                for (int index = 0; index < nodes; index++) {
                    Object node = MaidReflectionHelper.invokeFirst(path, new String[]{"getNodePos", "m_77396_"}, index);
                    if (node == null) continue;
                    double nodeX = MaidReflectionHelper.posX(node) + 0.5D;
                    double nodeY = MaidReflectionHelper.posY(node);
                    double nodeZ = MaidReflectionHelper.posZ(node) + 0.5D;
                    double deltaX = nodeX - previousX, deltaY = nodeY - previousY, deltaZ = nodeZ - previousZ;
                    length += Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                    previousX = nodeX; previousY = nodeY; previousZ = nodeZ;
                }
                if (Double.isFinite(length) && length > 0.0D) return length;
            }
        } catch (Throwable ignored) {
            // Fall through to a target-distance heuristic.
        }
        try {
            Object target = MaidReflectionHelper.invokeFirst(path, new String[]{"getTarget", "m_77406_"});
            if (target == null) return 1_000_000.0D;
            double dx = MaidReflectionHelper.posX(target) + 0.5D - startX;
            double dy = MaidReflectionHelper.posY(target) - startY;
            double dz = MaidReflectionHelper.posZ(target) + 0.5D - startZ;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        } catch (Throwable ignored) {
            return 1_000_000.0D;
        }
    }

    /**
     * Removes duplicates while keeping first occurrences. (64, 63, 64, 65) becomes [64, 63, 65].
     */
    private static int[] uniqueLevels(int... values) {
        int[] output = new int[values.length];
        int count = 0;
        for (int value : values) {
            boolean existing = false;
            for (int index = 0; index < count; index++) if (output[index] == value) existing = true;
            if (!existing) output[count++] = value;
        }
        int[] trimmed = new int[count];
        System.arraycopy(output, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * Tries to start the exact computed path on the navigation; a void result or true counts as
     * started. If that is not possible (including a navigation that was already collected), it
     * asks for plain navigation to the work point's centre, which counts as started unless it
     * throws.
     */
    private static boolean startRoute(Object breaker, Route route) {
        try {
            Object navigation = deref(route.navigation);
            java.lang.reflect.Method start = findStartPath(navigation.getClass(), route.path.getClass());
            if (start != null) {
                Object result = start.invoke(navigation, route.path, MOVE_SPEED);
                if (!(result instanceof Boolean) || ((Boolean) result).booleanValue()) return true;
            }
        } catch (Throwable ignored) {
            // Use the normal high-level mutation path below.
        }
        try {
            MaidReflectionHelper.navigate(breaker, route.point.x + 0.5D, route.point.y,
                    route.point.z + 0.5D, MOVE_SPEED);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Picks the first public method taking (a Set-compatible type, int) and returning an object,
     * and caches it, or null, per navigation class.
     */
    private static java.lang.reflect.Method findCreatePath(Class<?> navigationType) {
        synchronized (CREATE_PATH) {
            if (CREATE_PATH.containsKey(navigationType)) return CREATE_PATH.get(navigationType);
            java.lang.reflect.Method result = null;
            for (java.lang.reflect.Method method : navigationType.getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 2 && parameters[1] == int.class && Set.class.isAssignableFrom(parameters[0])
                        && method.getReturnType() != void.class && !method.getReturnType().isPrimitive()) {
                    method.setAccessible(true);
                    result = method;
                    break;
                }
            }
            CREATE_PATH.put(navigationType, result);
            return result;
        }
    }

    /**
     * Picks the first public method taking (a type accepting this path, double) that returns
     * boolean or void. The cache key is the navigation class only.
     */
    private static java.lang.reflect.Method findStartPath(Class<?> navigationType, Class<?> pathType) {
        synchronized (START_PATH) {
            if (START_PATH.containsKey(navigationType)) return START_PATH.get(navigationType);
            java.lang.reflect.Method result = null;
            for (java.lang.reflect.Method method : navigationType.getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 2 && parameters[1] == double.class && parameters[0].isAssignableFrom(pathType)
                        && (method.getReturnType() == boolean.class || method.getReturnType() == void.class)) {
                    method.setAccessible(true);
                    result = method;
                    break;
                }
            }
            START_PATH.put(navigationType, result);
            return result;
        }
    }

    /**
     * A non-Boolean result or a failure counts as unreachable, so only paths that report reaching
     * their target are used.
     */
    private static boolean pathCanReach(Object path) {
        try {
            Object value = MaidReflectionHelper.invokeFirst(path, new String[]{"m_77403_", "canReach", "reachesTarget"});
            return value instanceof Boolean && ((Boolean) value).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns -1 when the path is null or its index is unknown. Progress sampling then relies on
     * real movement instead.
     */
    private static int pathNodeIndex(Object path) {
        if (path == null) return -1;
        try {
            Object value = MaidReflectionHelper.invokeFirst(path, new String[]{"getNextNodeIndex", "m_77398_"});
            return value instanceof Number ? ((Number) value).intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static Object deref(WeakReference<Object> reference) {
        return reference == null ? null : reference.get();
    }

    /**
     * Returns the navigation's current path object. approach compares it by identity with the
     * stored route.
     */
    private static Object navigationPath(Object navigation) {
        if (navigation == null) return null;
        try {
            return MaidReflectionHelper.invokeFirst(navigation, new String[]{"getPath", "m_26570_"});
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Re-issues the stored path in the same way as startRoute, falling back to plain navigation to
     * the stored work point. Returns false when the navigation has been collected or no path is
     * stored.
     */
    private static boolean restartStoredRoute(Object breaker, State state) {
        Object navigation = deref(state.routeNavigation);
        if (navigation != null && state.routePath != null) {
            try {
                java.lang.reflect.Method start = findStartPath(
                        navigation.getClass(), state.routePath.getClass());
                if (start != null) {
                    Object result = start.invoke(navigation, state.routePath, MOVE_SPEED);
                    if (!(result instanceof Boolean) || ((Boolean) result).booleanValue()) return true;
                }
            } catch (Throwable ignored) {
                // Fall back to the public high-level mutation below.
            }
            try {
                MaidReflectionHelper.navigate(breaker, state.workX + 0.5D, state.workY,
                        state.workZ + 0.5D, MOVE_SPEED);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * An unknown state reads as not done, so only a clear signal from the navigation ends a route
     * early.
     */
    private static boolean navigationDone(Object navigation) {
        if (navigation == null) return false;
        try {
            Object value = MaidReflectionHelper.invokeFirst(navigation, new String[]{"isDone", "m_26571_"});
            return value instanceof Boolean && ((Boolean) value).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Gives up on the target. It records the position as unreached, clears persistent mining and
     * movement, and then asks the controller to clear its target. If that structured clear cannot
     * run, it resets the controller's hasTarget flag, the persistent flag and this coordinator's
     * state directly. The status is written last.
     */
    private static void abandonTarget(Object breaker, Object persistent, Object controllerState,
                                      int tx, int ty, int tz, String status) {
        try {
            MiningUnreachedTargetTracker.markUnreached(breaker, tx, ty, tz);
        } catch (Throwable ignored) {
        }
        clearPersistentMining(breaker);
        stopNavigation(breaker);
        boolean structuredClear = false;
        if (controllerState != null) {
            try {
                Method method = clearTargetMethod;
                // The cached clearTarget handle is reused only while its third parameter type
                // matches the current controller state's class; otherwise it is looked up again.
                if (method == null || method.getParameterTypes()[2] != controllerState.getClass()) {
                    method = MiningV2Controller.class.getDeclaredMethod("clearTarget",
                            Object.class, Object.class, controllerState.getClass());
                    method.setAccessible(true);
                    clearTargetMethod = method;
                }
                method.invoke(null, breaker, persistent, controllerState);
                structuredClear = true;
            } catch (Throwable ignored) {
            }
        }
        if (!structuredClear) {
            try {
                Field field = controllerState.getClass().getDeclaredField("hasTarget");
                field.setAccessible(true);
                field.setBoolean(controllerState, false);
            } catch (Throwable ignored) {
            }
            try {
                MaidReflectionHelper.putBool(persistent, K_HAS_TARGET, false);
            } catch (Throwable ignored) {
            }
            clear(breaker);
        }
        putStatus(persistent, status);
    }

    /**
     * Clears only route acquisition data. Vertical leases are kept and expire on their
     * own timers.
     */
    public static void clear(Object breaker) {
        if (breaker == null) return;
        synchronized (STATES) {
            // The two maps are locked one after the other, never nested, so this cannot wait on a
            // lock while holding the other.
            STATES.remove(breaker);
        }
        synchronized (PENDING_ROUTES) {
            PENDING_ROUTES.remove(breaker);
        }
    }

    /**
     * Fetches the controller's state for this breaker through a lazily resolved static method, and
     * returns null if anything fails.
     */
    private static Object controllerState(Object breaker) {
        try {
            Method method = controllerStateMethod;
            if (method == null) {
                synchronized (MiningApproachCoordinator.class) {
                    method = controllerStateMethod;
                    if (method == null) {
                        method = MiningV2Controller.class.getDeclaredMethod("state", Object.class);
                        method.setAccessible(true);
                        controllerStateMethod = method;
                    }
                }
            }
            return method.invoke(null, breaker);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Clears the unreached-target timer and sets the controller's stagnantTicks to zero. The
     * cached field is re-resolved when the controller state's class changes.
     */
    private static void refreshLegacyWatchdogs(Object breaker, Object controllerState) {
        try {
            MiningUnreachedTargetTracker.clearTargetTimer(breaker);
        } catch (Throwable ignored) {
        }
        if (controllerState == null) return;
        try {
            Field field = controllerStagnantTicksField;
            if (field == null || field.getDeclaringClass() != controllerState.getClass()) {
                field = controllerState.getClass().getDeclaredField("stagnantTicks");
                field.setAccessible(true);
                controllerStagnantTicksField = field;
            }
            field.setInt(controllerState, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks toward a point 2.2 blocks short of (x, z) along the horizontal direction (dx, dz),
     * keeping the breaker's own height when |dy| exceeds 2.4, at speed 0.82. For x=10, z=10, dx=3,
     * dz=4, the horizontal length is 5 and the goal is (8.68, 8.24).
     */
    private static void legacyFarApproach(Object breaker, double x, double y, double z, double dx, double dy, double dz) {
        try {
            double maidY = MaidReflectionHelper.y(breaker);
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double navX = x;
            double navZ = z;
            if (horizontal > 0.0001D) {
                navX -= dx / horizontal * 2.20D;
                navZ -= dz / horizontal * 2.20D;
            }
            MaidReflectionHelper.navigate(breaker, navX, Math.abs(dy) > 2.4D ? maidY : y, navZ, 0.82D);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the distance between two intervals on one axis, or 0 when they overlap or touch. For
     * [2.2, 2.8] against [0, 1], the result is 1.2.
     */
    private static double axisGap(double minA, double maxA, double minB, double maxB) {
        if (maxA < minB) return minB - maxA;
        if (minA > maxB) return minA - maxB;
        return 0.0D;
    }

    /**
     * Clamps the point into the unit cube of the block, so the distance is 0 inside the block and
     * the nearest-face or nearest-edge distance outside it.
     */
    private static double pointToBlockDistance(double px, double py, double pz, int tx, int ty, int tz) {
        double cx = clamp(px, tx, tx + 1.0D);
        double cy = clamp(py, ty, ty + 1.0D);
        double cz = clamp(pz, tz, tz + 1.0D);
        double dx = px - cx;
        double dy = py - cy;
        double dz = pz - cz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The int cast truncates toward zero, so negatives need the correction: -0.5 casts to 0, and
     * because -0.5 < 0 the result is -1.
     */
    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /**
     * Accepts only finite sizes strictly between 0.05 and 8.0, and uses the fallback otherwise.
     */
    private static double entityDimension(Object entity, String[] names, double fallback) {
        try {
            Object value = MaidReflectionHelper.invokeFirst(entity, names);
            if (!(value instanceof Number)) return fallback;
            double result = ((Number) value).doubleValue();
            return Double.isFinite(result) && result > 0.05D && result < 8.0D ? result : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Falls back to 85% of the height above the feet, which is 1.53 for a height of 1.8.
     */
    private static double eyeY(Object entity, double footY, double height) {
        try {
            Object value = MaidReflectionHelper.invokeFirst(entity, new String[]{"getEyeY", "m_20188_"});
            if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) {
                return ((Number) value).doubleValue();
            }
        } catch (Throwable ignored) {
        }
        return footY + height * 0.85D;
    }

    /**
     * Long.MIN_VALUE marks an unknown game time. VerticalLease.active checks for it.
     */
    private static long gameTime(Object level) {
        try {
            Object value = MaidReflectionHelper.invokeFirst(level, new String[]{"getGameTime", "m_46467_"});
            return value instanceof Number ? ((Number) value).longValue() : Long.MIN_VALUE;
        } catch (Throwable ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * When the helper cannot be found or fails, the result is false, unlike hasLineOfSightFrom.
     * Then no reach test in shouldBlock can pass, and the breaker keeps approaching.
     */
    private static boolean hasVisibleFace(Object breaker, Object level, int tx, int ty, int tz) {
        try {
            Method method = visibleFaceMethod();
            return method != null && Boolean.TRUE.equals(method.invoke(null, breaker, level, tx, ty, tz));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The same once-only lookup pattern as lineIsClearMethod, applied to the visible-face helper.
     */
    private static Method visibleFaceMethod() {
        if (visibleFaceLookupDone) return visibleFaceMethod;
        synchronized (MiningApproachCoordinator.class) {
            if (!visibleFaceLookupDone) {
                try {
                    Method method = MiningV2FixSupport.class.getDeclaredMethod("hasVisibleFace",
                            Object.class, Object.class, int.class, int.class, int.class);
                    method.setAccessible(true);
                    visibleFaceMethod = method;
                } catch (Throwable ignored) {
                    visibleFaceMethod = null;
                }
                visibleFaceLookupDone = true;
            }
            return visibleFaceMethod;
        }
    }

    private static void clearPersistentMining(Object breaker) {
        try {
            MiningV2FixSupport.clearPersistentMining(breaker);
        } catch (Throwable ignored) {
        }
    }

    private static void stopNavigation(Object breaker) {
        try {
            MaidReflectionHelper.stopNavigation(breaker);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Without persistent data, nothing is recorded, and write failures are ignored.
     */
    private static void putStatus(Object persistent, String status) {
        if (persistent == null) return;
        try {
            MaidReflectionHelper.putString(persistent, K_STATUS, status);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tracks one breaker's progress toward one target block. It holds the tick counters, the
     * failed-sector bit masks, the locked route and its progress samples, and the two session
     * flags. A new instance replaces it whenever the target coordinates change.
     */
    private static final class State {
        final int tx, ty, tz;
        int approachTicks;
        int unproductiveTicks;
        /**
         * Integer.MIN_VALUE forces the next approach to search immediately.
         */
        int lastRouteAttemptTick = Integer.MIN_VALUE;
        int maskAtLastAttempt;
        /**
         * One bit per sector from sectorFor whose direct route ended without reaching mining
         * range.
         */
        int failedSectorMask;
        int detourSectorMask;
        int detourStages;
        int noProgressTicks;
        int workIndex;
        int workSector;
        int workX;
        /**
         * The exact foot height of the locked work point, so arrival distances use its real
         * standing height.
         */
        double workY;
        int workZ;
        int verticalTicks;
        int outOfSessionTicks;
        int routeAgeTicks;
        /**
         * Starts five ticks before zero, so a reassert is allowed on the first tick of a route.
         */
        int lastReassertAge = -PROGRESS_SAMPLE_TICKS;
        int lastNodeIndex = -1;
        boolean routeActive;
        boolean routeIsDetour;
        boolean miningReleased;
        boolean verticalReleased;
        /**
         * Starts at infinity, so any measured distance becomes the first best value.
         */
        double bestWorkDistanceSq = Double.POSITIVE_INFINITY;
        WeakReference<Object> routeNavigation;
        Object routePath;
        double sampleX;
        double sampleY;
        double sampleZ;

        State(int tx, int ty, int tz) { this.tx = tx; this.ty = ty; this.tz = tz; }
        boolean sameTarget(int x, int y, int z) { return tx == x && ty == y && tz == z; }
        /**
         * Locks onto a route. It copies the work point, resets progress counters and the
         * unproductive counter, and measures the first sample from the current position. Failure
         * masks and detour stages are kept, so they accumulate across routes for the same target.
         */
        void acceptRoute(Route route, double x, double y, double z) {
            routeActive = true;
            workIndex = route.point.index;
            workSector = route.point.sector;
            workX = route.point.x;
            workY = route.point.y;
            workZ = route.point.z;
            routeIsDetour = route.detour;
            noProgressTicks = 0;
            unproductiveTicks = 0;
            routeAgeTicks = 0;
            lastReassertAge = -PROGRESS_SAMPLE_TICKS;
            routeNavigation = route.navigation;
            routePath = route.path;
            lastNodeIndex = pathNodeIndex(route.path);
            sampleX = x; sampleY = y; sampleZ = z;
            bestWorkDistanceSq = distanceToWorkPointSq(x, y, z);
        }
        /**
         * Measures to the work column's centre at its exact foot height, the same geometry as
         * WorkPoint.distanceSq.
         */
        double distanceToWorkPointSq(double x, double y, double z) {
            double dx = x - (workX + 0.5D);
            double dy = y - workY;
            double dz = z - (workZ + 0.5D);
            return dx * dx + dy * dy + dz * dz;
        }
        /**
         * Clears everything about route finding, the failure masks included. It keeps the target,
         * the session flags, verticalTicks and outOfSessionTicks, which shouldBlock manages
         * itself.
         */
        void resetRoute() {
            approachTicks = 0;
            unproductiveTicks = 0;
            lastRouteAttemptTick = Integer.MIN_VALUE;
            maskAtLastAttempt = 0;
            failedSectorMask = 0;
            detourSectorMask = 0;
            detourStages = 0;
            noProgressTicks = 0;
            routeAgeTicks = 0;
            lastReassertAge = -PROGRESS_SAMPLE_TICKS;
            lastNodeIndex = -1;
            routeActive = false;
            routeIsDetour = false;
            routeNavigation = null;
            routePath = null;
            bestWorkDistanceSq = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * A standing position next to the target. pathY is the block handed to the pathfinder, while y
     * is the exact foot height used for distances and eye-level checks.
     */
    private static final class WorkPoint {
        final int index;
        final int sector;
        final int x;
        final int pathY;
        final double y;
        final int z;
        WorkPoint(int index, int sector, int x, int pathY, double y, int z) {
            this.index = index;
            this.sector = sector;
            this.x = x;
            this.pathY = pathY;
            this.y = y;
            this.z = z;
        }
        double distanceSq(double x, double y, double z) {
            double dx = x - (this.x + 0.5D), dy = y - this.y, dz = z - (this.z + 0.5D);
            return dx * dx + dy * dy + dz * dz;
        }
        /**
         * Matches by column and path height only. The sector and the fractional foot height are
         * ignored.
         */
        boolean matches(int x, int pathY, int z) { return this.x == x && this.pathY == pathY && this.z == z; }
    }

    /**
     * Pairs a computed path with its work point. The navigation is held weakly so a stored route
     * does not keep it alive, and the path is held strongly.
     */
    private static final class Route {
        final WeakReference<Object> navigation;
        final Object path;
        final WorkPoint point;
        final boolean detour;
        Route(Object navigation, Object path, WorkPoint point, boolean detour) {
            this.navigation = new WeakReference<>(navigation);
            this.path = path;
            this.point = point;
            this.detour = detour;
        }
    }

    /**
     * Route prepared ahead of time for a specific target, consumed by the next approach.
     */
    private static final class PendingRoute {
        final int tx, ty, tz;
        final Route route;
        PendingRoute(int tx, int ty, int tz, Route route) {
            this.tx = tx; this.ty = ty; this.tz = tz; this.route = route;
        }
        /**
         * Used by takePendingRoute to accept a prepared route only for the exact target it was
         * built for.
         */
        boolean sameTarget(int x, int y, int z) { return tx == x && ty == y && tz == z; }
    }

    /**
     * Records a vertical session on one block with its request id. It expires by game tick when
     * both tick values are known, and by wall-clock nanoseconds otherwise.
     */
    private static final class VerticalLease {
        final int x, y, z;
        final String request;
        final long expiresAtGameTick;
        final long expiresAtNanos;
        VerticalLease(int x, int y, int z, String request, long expiresAtGameTick, long expiresAtNanos) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.request = request;
            this.expiresAtGameTick = expiresAtGameTick;
            this.expiresAtNanos = expiresAtNanos;
        }
        boolean active(long gameTime, long nanoTime) {
            // Game time is used only when both the current tick and the stored expiry are known.
            // If either is MIN_VALUE, the 5-second nanosecond expiry decides.
            if (gameTime != Long.MIN_VALUE && expiresAtGameTick != Long.MIN_VALUE) {
                return gameTime <= expiresAtGameTick;
            }
            return nanoTime <= expiresAtNanos;
        }
        boolean connectedTo(int tx, int ty, int tz) {
            // Manhattan distance exactly 1 means face-adjacent. The same block (distance 0) and
            // diagonal neighbours do not count as connected.
            return Math.abs(tx - x) + Math.abs(ty - y) + Math.abs(tz - z) == 1;
        }
        boolean sameRequest(String other) { return request.equals(String.valueOf(other)); }
    }
}
