// Stand-in for the maid host's maid beacon: the power stored in a beacon placed at a position of a level.
package com.github.tartaricacid.touhoulittlemaid.tileentity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class TileEntityMaidBeacon {
    public static final float MAX_STORAGE = 100.0F;
    private static final Map<Level, Map<BlockPos, TileEntityMaidBeacon>> BEACONS = new WeakHashMap<>();
    private float storagePower;

    public static synchronized TileEntityMaidBeacon place(Level level, BlockPos pos) {
        return BEACONS.computeIfAbsent(level, l -> new ConcurrentHashMap<>()).computeIfAbsent(pos, p -> new TileEntityMaidBeacon());
    }

    /** The beacon at the position, or null when none was placed there. */
    public static synchronized TileEntityMaidBeacon get(Level level, BlockPos pos) {
        Map<BlockPos, TileEntityMaidBeacon> beacons = BEACONS.get(level);
        return beacons == null ? null : beacons.get(pos);
    }

    public float getStoragePower() {
        return storagePower;
    }

    public void setStoragePower(float storagePower) {
        this.storagePower = Math.max(0.0F, Math.min(storagePower, MAX_STORAGE));
    }
}
