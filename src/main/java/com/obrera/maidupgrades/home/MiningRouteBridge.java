package com.obrera.maidupgrades.home;

/**
 * Inert route bridge that always returns a neutral travel result.
 */
public final class MiningRouteBridge {
    private MiningRouteBridge() {
    }

    /**
     * Ignores all arguments and always returns a new result of false, false and Progress.NORMAL.
     */
    public static MaidRouteNavigation.TravelResult tickTravel(Object maid, int tick, double x, double y, double z) {
        return new MaidRouteNavigation.TravelResult(false, false, MaidRouteNavigation.Progress.NORMAL);
    }
}
