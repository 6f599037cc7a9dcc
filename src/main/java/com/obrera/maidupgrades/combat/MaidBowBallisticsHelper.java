/*
 * Computes the launch speed a maid uses for bow shots: the player's full-charge speed of 3.0,
 * raised by 0.0003 of itself for each visible Detection upgrade level.
 */
package com.obrera.maidupgrades.combat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.upgrades.MaidUpgradeService;
import com.obrera.maidupgrades.upgrades.UpgradeType;

public final class MaidBowBallisticsHelper {
    // Player bow full-charge launch speed.
    private static final float PLAYER_FULL_CHARGE_VELOCITY = 3.0F;
    // Relative launch-speed bonus per visible Detection level.
    private static final float DETECTION_VELOCITY_BONUS_PER_LEVEL = 0.0003F;

    private MaidBowBallisticsHelper() {
    }

    public static float velocityFor(EntityMaid maid) {
        // Negative levels are clamped to 0, giving exactly 3.0; level 10 gives 3.0 × 1.003 =
        // 3.009.
        int detection = Math.max(0, MaidUpgradeService.getVisibleLevel(maid, UpgradeType.DETECTION));
        return PLAYER_FULL_CHARGE_VELOCITY * (1.0F + detection * DETECTION_VELOCITY_BONUS_PER_LEVEL);
    }
}
