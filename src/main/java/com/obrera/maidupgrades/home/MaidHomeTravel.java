/*
 * Runs each maid's trip home, one step per server tick, and tears the trip down when it ends.
 * While MaidHomeData reports the maid as going home, tick suppresses combat and targeting, keeps
 * chunks loaded and caps speed. It then either declares arrival inside a small box around the
 * exact home point or hands one step to HomeNavigationV3, stopping the trip if that step fails.
 * When the maid is not going home, tick runs the post-arrival settle window and otherwise general
 * navigation. TICKS supplies the tick number that every collaborator receives, and release or
 * releaseAll drop it together with the chunk, speed and navigation state.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.behavior.CowardEscapeAI;
import com.obrera.maidupgrades.behavior.MaidBehaviorData;
import com.obrera.maidupgrades.behavior.MaidCommandPosture;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.config.HomeFeatureGate;
import com.obrera.maidupgrades.home.network.MaidHomeMessages;
import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MaidHomeTravel {
    /**
     * Per-maid tick counter keyed by UUID. It starts at 1 and starts again at 1 after release
     * removes the entry.
     */
    private static final Map<UUID, Integer> TICKS = new ConcurrentHashMap<>();
    /**
     * Squared horizontal arrival radius, compared with dx*dx + dz*dz. It is 0.8 squared, so a maid
     * 0.5 blocks off in x and 0.6 in z (0.25 + 0.36 = 0.61) counts as arrived.
     */
    private static final double ARRIVE_HORIZONTAL_SQ = 0.6400000000000001D;
    private static final double ARRIVE_VERTICAL = 1.25D;
    /**
     * Volatile so that a value cached by one thread is seen by the others; a race on first use can
     * at worst repeat the lookup.
     */
    private static volatile Object attackTargetMemory;

    private MaidHomeTravel() {
    }

    public static void tick(Object maid) {
        // Posture is adjusted before the null and feature-gate checks, so it runs even on calls
        // that return early.
        MaidCommandPosture.ensureStandingForHome(maid);
        if (maid == null || !HomeFeatureGate.enabledForTick(maid)) {
            return;
        }

        try {
            MaidHomeNetwork.register();
            Object level = MaidReflectionHelper.level(maid);
            // A missing level or a client level ends the call before the counter is touched.
            if (level == null || MaidReflectionHelper.clientLevel(level)) return;
            UUID id = MaidReflectionHelper.uuid(maid);
            if (id == null) return;

            // merge stores 1 for a new maid and adds 1 otherwise, so the value is this maid's own
            // count, not world time.
            int ticks = TICKS.merge(id, 1, Integer::sum);
            if (MaidHomeData.isGoing(maid)) {
                // Each optional module is guarded separately, so a failure in one does not skip
                // the later steps.
                try { CowardEscapeAI.clear(maid); } catch (Throwable ignored) {}
                try { MaidBehaviorData.suppressCombat(maid); } catch (Throwable ignored) {}
                suppressDistractions(maid);
                MaidHomeChunkLoader.update(maid);
                try { MaidHomeTravelSpeed.tick(maid, ticks); } catch (Throwable ignored) {}

                double targetX = MaidHomeData.homeExactX(maid);
                double targetY = MaidHomeData.homeExactY(maid);
                double targetZ = MaidHomeData.homeExactZ(maid);
                double dx = MaidReflectionHelper.x(maid) - targetX;
                double dz = MaidReflectionHelper.z(maid) - targetZ;
                double dy = MaidReflectionHelper.y(maid) - targetY;

                // Both tests must pass. The home coordinates are read again on every tick, so a
                // changed home takes effect at once.
                if (dx * dx + dz * dz <= ARRIVE_HORIZONTAL_SQ && Math.abs(dy) <= ARRIVE_VERTICAL) {
                    MaidReflectionHelper.stopNavigation(maid);
                    // Opens the settle window that the else branch honours on later ticks, once
                    // the maid is no longer going home.
                    try { MaidHomeTravelSpeed.settleArrival(maid, ticks); } catch (Throwable ignored) {}
                    MaidHomeData.arrived(maid);
                    MaidHomeChunkLoader.release(maid);
                    HomeNavigationV3.clear(maid);
                    System.out.println("[MaidUpgrades/HomeV3] ARRIVED id=" + id.toString().substring(0, 8));
                    return;
                }

                HomeNavigationV3.TravelResult result = HomeNavigationV3.tickTravel(maid, ticks, targetX, targetY, targetZ);
                // On failure the trip is torn down the same way as on release, then the stop
                // message is sent and the reason is logged.
                if (result.failed) {
                    MaidReflectionHelper.stopNavigation(maid);
                    MaidHomeData.stopTravel(maid);
                    MaidHomeChunkLoader.release(maid);
                    try { MaidHomeTravelSpeed.clear(maid); } catch (Throwable ignored) {}
                    HomeNavigationV3.clear(maid);
                    MaidHomeMessages.stopped(maid);
                    System.err.println("[MaidUpgrades/HomeV3] STOP reason=" + result.reason + " id=" + id.toString().substring(0, 8));
                }
            } else {
                MaidHomeChunkLoader.release(maid);
                boolean postArrivalConstrained = false;
                try { postArrivalConstrained = MaidHomeTravelSpeed.tickPostTravel(maid, ticks); } catch (Throwable ignored) {}
                // While the settle window is active, the speed state and general navigation are
                // left alone. Once the window is over, the speed state is dropped.
                if (!postArrivalConstrained) {
                    try { MaidHomeTravelSpeed.clear(maid); } catch (Throwable ignored) {}
                    boolean escaping = false;
                    try { escaping = CowardEscapeAI.isEscaping(maid); } catch (Throwable ignored) {}
                    // A failed escape check counts as not escaping.
                    if (!escaping) {
                        HomeNavigationV3.tickGeneral(maid, ticks);
                    }
                }
            }
        } catch (Throwable t) {
            // Anything thrown above is logged under the coordinator tag and does not reach the
            // caller.
            HomeNavigationV3.logError("coordinator", maid, t);
        }
    }

    public static boolean independent(Object maid) {
        try {
            return MaidHomeData.isIndependent(maid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does not change the going-home flag held by MaidHomeData.
     */
    public static void release(Object maid) {
        if (maid == null) return;
        try { MaidHomeChunkLoader.release(maid); } catch (Throwable ignored) {}
        try { MaidHomeTravelSpeed.clear(maid); } catch (Throwable ignored) {}
        HomeNavigationV3.clear(maid);
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id != null) {
            TICKS.remove(id);
        }
    }

    public static void releaseAll() {
        try { MaidHomeChunkLoader.releaseAll(); } catch (Throwable ignored) {}
        try { MaidHomeTravelSpeed.clearAll(); } catch (Throwable ignored) {}
        HomeNavigationV3.clearAll();
        TICKS.clear();
    }

    /**
     * The target reset and the memory erase are guarded separately, so a failed memory lookup
     * still leaves the target cleared.
     */
    private static void suppressDistractions(Object maid) {
        try {
            MaidReflectionHelper.invokeFirst(maid, new String[]{"setTarget", "m_6710_"}, new Object[]{null});
        } catch (Throwable ignored) {
        }
        try {
            Object brain = MaidReflectionHelper.invokeFirst(maid, new String[]{"getBrain", "m_6274_"});
            if (brain != null) {
                MaidReflectionHelper.invokeFirst(brain, new String[]{"eraseMemory", "m_21936_"}, attackTargetMemory());
            }
        } catch (Throwable ignored) {
        }
    }

    /** The ATTACK_TARGET memory type, cached once found; a failed lookup is retried on the next call. */
    private static Object attackTargetMemory() throws ReflectiveOperationException {
        if (attackTargetMemory == null) {
            attackTargetMemory = Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType").getField("f_26372_").get(null);
        }
        return attackTargetMemory;
    }

    private static final class FinalApproachState {
        public boolean sampled;
        public double lastX;
        public double lastY;
        public double lastZ;
        public int stillTicks;
        public int nextNavigateTick;
    }
}
