// Stand-in for the maid host's favorability manager: points kept on the maid, grouped into levels 0-3.
package com.github.tartaricacid.touhoulittlemaid.entity.favorability;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class FavorabilityManager {
    /** Points at which levels 1, 2 and 3 start. */
    private static final int[] LEVEL_POINTS = {0, 64, 192, 384};
    private static final int MAX_POINTS = 512;

    private final EntityMaid maid;

    public FavorabilityManager(EntityMaid maid) {
        this.maid = maid;
    }

    public int getLevel() {
        return levelOf(maid.getFavorability());
    }

    public void add(int points) {
        maid.setFavorability(Math.min(MAX_POINTS, maid.getFavorability() + Math.max(0, points)));
    }

    /** Removes points, but never below the start of the current level. */
    public void reduceWithoutLevel(int points) {
        int floor = LEVEL_POINTS[getLevel()];
        maid.setFavorability(Math.max(floor, maid.getFavorability() - Math.max(0, points)));
    }

    /** The box swept around a struck target; it widens by half a block per favorability level. */
    public AABB getSweepRange(Entity target, int favorability) {
        double reach = 1.0D + 0.5D * levelOf(favorability);
        return target.m_20191_().m_82377_(reach, 0.25D, reach);
    }

    private static int levelOf(int points) {
        int level = 0;
        for (int i = 1; i < LEVEL_POINTS.length; i++) {
            if (points >= LEVEL_POINTS[i]) {
                level = i;
            }
        }
        return level;
    }
}
