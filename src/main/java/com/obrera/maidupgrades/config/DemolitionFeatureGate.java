/*
 * Routes demolition orders and activity checks through the global Demolition toggle in
 * SystemFeatureConfig. While the toggle is on, calls pass straight to MiningTaskService. While it
 * is off, startOrder refuses with a message, and isMiningActive reports false and tears down the
 * maid's mining state once. A weak set of maids that were already cleared stops that teardown from
 * repeating on every check. A maid leaves the set whenever the feature is seen enabled again.
 */
package com.obrera.maidupgrades.config;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.mining.MiningApproachCoordinator;
import com.obrera.maidupgrades.mining.MiningTaskService;
import com.obrera.maidupgrades.mining.MiningTreeSession;
import com.obrera.maidupgrades.mining.MiningUnreachedTargetTracker;
import com.obrera.maidupgrades.mining.MiningV2Controller;
import com.obrera.maidupgrades.mining.MiningV2FixSupport;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Enforces the global Demolition system toggle. */
public final class DemolitionFeatureGate {
    private static final String K_ACTIVE = "MaidUpgradesBreakBlocks_Active";
    private static final String K_REMAIN = "MaidUpgradesBreakBlocks_Remaining";
    private static final String K_HAS_TARGET = "MaidUpgradesBreakBlocks_HasTarget";
    private static final String K_STATUS = "MaidUpgradesBreakBlocks_Status";
    private static final String DISABLED_MESSAGE = "DISABLED: Demolition is disabled in Maid Upgrades > Gameplay.";

    /**
     * Weak keys let unloaded maids be garbage collected; membership means cancel has already run
     * for the current disabled stretch.
     */
    private static final Set<Object> CLEARED = Collections.newSetFromMap(new WeakHashMap<>());

    private DemolitionFeatureGate() {
    }

    public static synchronized String startOrder(EntityMaid maid, String target, int radius) {
        if (!SystemFeatureConfig.demolitionEnabled()) {
            // A refused order cancels every time, because this path does not consult CLEARED.
            cancel(maid);
            return DISABLED_MESSAGE;
        }
        // Removing the mark means a later disable will cancel this maid again.
        CLEARED.remove(maid);
        return MiningTaskService.startOrder(maid, target, radius);
    }

    public static synchronized boolean isMiningActive(EntityMaid maid) {
        if (SystemFeatureConfig.demolitionEnabled()) {
            CLEARED.remove(maid);
            return MiningTaskService.isActive(maid);
        }
        // add returns true only on the first disabled check, so teardown runs once until an
        // enabled check clears the mark.
        if (maid != null && CLEARED.add(maid)) {
            cancel(maid);
        }
        return false;
    }

    private static void cancel(Object maid) {
        if (maid == null) return;
        Object p = MaidReflectionHelper.persistent(maid);
        // The persisted order is marked inactive with no target and nothing remaining, and a
        // status string records why.
        if (p != null) {
            MaidReflectionHelper.putBool(p, K_ACTIVE, false);
            MaidReflectionHelper.putBool(p, K_HAS_TARGET, false);
            MaidReflectionHelper.putInt(p, K_REMAIN, 0);
            MaidReflectionHelper.putString(p, K_STATUS, "demolition_disabled");
        }
        // Each cleanup step has its own guard, so one that throws still lets the later ones run.
        try { MiningV2FixSupport.clearPersistentMining(maid); } catch (Throwable ignored) {}
        try { MiningApproachCoordinator.clear(maid); } catch (Throwable ignored) {}
        try { MiningTreeSession.clear(maid); } catch (Throwable ignored) {}
        try { MiningUnreachedTargetTracker.clearOrder(maid); } catch (Throwable ignored) {}
        try { MaidReflectionHelper.stopNavigation(maid); } catch (Throwable ignored) {}
        try { MiningV2Controller.clearIfIdle(maid); } catch (Throwable ignored) {}
    }
}
