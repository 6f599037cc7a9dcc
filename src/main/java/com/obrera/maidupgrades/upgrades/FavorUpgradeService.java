/*
 * Runs the normal upgrade path with the type's level cap replaced by
 * MaidUpgradesConfig.effectiveStatMax for this maid. A finally block restores the enum's original
 * max, even if the upgrade throws.
 */
package com.obrera.maidupgrades.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;

import net.minecraft.server.level.ServerPlayer;

public final class FavorUpgradeService {
    private FavorUpgradeService() {
    }

    public static void tryUpgrade(ServerPlayer player, EntityMaid maid, UpgradeType type) {
        int originalMax = type.max;
        try {
            type.max = MaidUpgradesConfig.effectiveStatMax(maid, type);
            MaidUpgradeService.tryUpgrade(player, maid, type);
        } finally {
            type.max = originalMax;
        }
    }
}
