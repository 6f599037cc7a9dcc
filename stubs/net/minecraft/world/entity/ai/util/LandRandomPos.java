// Stand-in for Minecraft's LandRandomPos: picks a random standing spot on land, heading away from a point.
package net.minecraft.world.entity.ai.util;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    private static final int ATTEMPTS = 10;

    /**
     * A spot up to radius blocks from the mob, within 45 degrees of straight away from the point,
     * with solid ground under two free blocks within verticalRange of the mob; null when none is found.
     */
    public static Vec3 m_148521_(PathfinderMob mob, int radius, int verticalRange, Vec3 awayFrom) {
        Level level = mob.m_9236_();
        double awayX = mob.m_20185_() - awayFrom.f_82479_;
        double awayZ = mob.m_20189_() - awayFrom.f_82481_;
        double heading = Math.atan2(awayZ, awayX);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            double angle = heading + (random.nextDouble() - 0.5D) * Math.PI / 2.0D;
            double distance = 1.0D + random.nextDouble() * Math.max(0, radius - 1);
            int x = (int) Math.floor(mob.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(mob.m_20189_() + Math.sin(angle) * distance);
            int baseY = (int) Math.floor(mob.m_20186_());
            for (int dy = verticalRange; dy >= -verticalRange; dy--) {
                int y = baseY + dy;
                if (!isAir(level, x, y - 1, z) && isAir(level, x, y, z) && isAir(level, x, y + 1, z)) {
                    return new Vec3(x + 0.5D, y, z + 0.5D);
                }
            }
        }
        return null;
    }

    private static boolean isAir(Level level, int x, int y, int z) {
        BlockState state = level == null ? null : level.m_8055_(new BlockPos(x, y, z));
        return state == null || state.m_60795_();
    }
}
