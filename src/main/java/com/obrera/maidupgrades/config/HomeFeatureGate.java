/*
 * Checks the global Home toggle for a maid and returns true while the toggle is on. On the first
 * disabled check for a maid, it stops home travel, calls MaidHomeTravel.release and stops
 * navigation. Each of these steps is guarded separately. A weak set remembers the maids already
 * handled until an enabled check removes them.
 */
package com.obrera.maidupgrades.config;

import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.MaidHomeData;
import com.obrera.maidupgrades.home.MaidHomeTravel;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class HomeFeatureGate {
    private static final Set<Object> CLEARED = Collections.newSetFromMap(new WeakHashMap<>());

    private HomeFeatureGate() {}

    public static synchronized boolean enabledForTick(Object maid) {
        if (SystemFeatureConfig.homeEnabled()) {
            CLEARED.remove(maid);
            return true;
        }
        if (maid != null && CLEARED.add(maid)) {
            try { MaidHomeData.stopTravel(maid); } catch (Throwable ignored) {}
            try { MaidHomeTravel.release(maid); } catch (Throwable ignored) {}
            try { MaidReflectionHelper.stopNavigation(maid); } catch (Throwable ignored) {}
        }
        return false;
    }
}
