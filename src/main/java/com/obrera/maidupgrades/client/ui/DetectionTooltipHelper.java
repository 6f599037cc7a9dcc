/*
 * Builds the tooltip text for an upgrade's amount, using a detection-specific key for DETECTION
 * and a generic key otherwise.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.upgrades.UpgradeType;

import java.math.BigDecimal;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class DetectionTooltipHelper {
    private DetectionTooltipHelper() {
    }

    public static MutableComponent amountLabel(UpgradeType type) {
        // Trailing zeros are dropped, and toPlainString keeps 10.0 from printing as 1E+1 after
        // stripping.
        String amount = BigDecimal.valueOf(type.amount).stripTrailingZeros().toPlainString();
        if (type == UpgradeType.DETECTION) {
            return Component.m_237110_("tooltip.maid_upgrades.stat.detection_amount", amount);
        }
        return Component.m_237110_("tooltip.maid_upgrades.stat.amount", amount);
    }
}
