/*
 * Computes the y of each feature side tab on the maid screen. Tabs start 87 below topPos and move
 * down 26 for each enabled feature above them, in the order stats, home, behavior.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.SystemFeatureConfig;

public final class MaidFeatureButtonLayout {
    private static final int FIRST_TAB_Y = 87;
    private static final int TAB_STEP = 26;

    private MaidFeatureButtonLayout() {
    }

    public static int homeTabY(int topPos) {
        int index = 0;
        if (SystemFeatureConfig.statsEnabled()) {
            index++;
        }
        return topPos + FIRST_TAB_Y + index * TAB_STEP;
    }

    public static int behaviorTabY(int topPos) {
        int index = 0;
        if (SystemFeatureConfig.statsEnabled()) {
            index++;
        }
        if (SystemFeatureConfig.homeEnabled()) {
            index++;
        }
        // For example, with stats and home both on this gives topPos + 139; with only home on it
        // gives topPos + 113.
        return topPos + FIRST_TAB_Y + index * TAB_STEP;
    }
}
