/*
 * Wraps MaidHazardBridgeAI.tick with a proximity gate: it reads the maid's position through
 * MaidReflectionHelper and returns Result.NONE instead of bridging when the destination is within
 * 6 blocks horizontally and 2.5 blocks vertically.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

/** Skips hazard bridging once the maid is already close to its destination. */
public final class HomeRouteStability {

    private static final double CLOSE_XZ_SQ = 6.0D * 6.0D;
    private static final double CLOSE_Y = 2.5D;

    private HomeRouteStability() {
    }

    public static MaidHazardBridgeAI.Result hazardTick(Object maid, int tick,
                                                       double destX, double destY, double destZ) {
        // A null maid skips the distance check and is passed straight to the bridging tick.
        if (maid == null) return MaidHazardBridgeAI.tick(null, tick, destX, destY, destZ);
        double mx = MaidReflectionHelper.x(maid);
        double mz = MaidReflectionHelper.z(maid);
        double my = MaidReflectionHelper.y(maid);
        double dx = destX - mx;
        double dz = destZ - mz;
        // Compares squared horizontal distance against 36, so dx=4, dz=4 gives 32 and, with a
        // height gap of 2, returns NONE.
        if (dx * dx + dz * dz <= CLOSE_XZ_SQ && Math.abs(destY - my) <= CLOSE_Y) {
            return MaidHazardBridgeAI.Result.NONE;
        }
        return MaidHazardBridgeAI.tick(maid, tick, destX, destY, destZ);
    }
}
