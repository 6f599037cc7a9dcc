package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.MaidHomeTravel;

/**
 * Determines whether a maid currently acts independently of her owner: either a Rompebloques
 * order is active or home travel reports her as independent.
 */
public final class MiningIndependentMode {
    private static final String K_ACTIVE = "MaidUpgradesBreakBlocks_Active";

    private MiningIndependentMode() {}

    /**
     * True when the Rompebloques active flag is set. Otherwise defers to home travel. An error in
     * the flag check falls through to home travel, and an error there means false.
     */
    public static boolean independent(Object maid) {
        if (maid == null) return false;
        try {
            Object data = MaidReflectionHelper.persistent(maid);
            if (data != null && MaidReflectionHelper.getBool(data, K_ACTIVE)) return true;
        } catch (Throwable ignored) {}
        try { return MaidHomeTravel.independent(maid); } catch (Throwable t) { return false; }
    }
}
