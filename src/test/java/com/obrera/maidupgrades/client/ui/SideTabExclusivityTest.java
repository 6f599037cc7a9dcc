/*
 * Opens the maid's main container screen with the stats, home and behavior features switched on
 * and checks that its side tabs act as one exclusive group. Each tab press is followed by reading
 * the visibility flag of the first row of each of the three panels. Opening one tab shows only its
 * own panel and hides the one that was open, and pressing the open tab again hides everything. The
 * three feature flags are saved before the run and put back in finally.
 */
package com.obrera.maidupgrades.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import org.junit.jupiter.api.Test;

class SideTabExclusivityTest {
    @Test
    void openingATabClosesTheOpenOne() {
        Play.tabs();
    }

    /** Loaded only after the boot, so the classes it names are woven (the verifier loads them). */
    static final class Play {
        static void tabs() {
            // The flags are saved before they are changed, so the finally block puts back what the
            // earlier tests had set.
            boolean stats = SystemFeatureConfig.statsEnabled();
            boolean home = SystemFeatureConfig.homeEnabled();
            boolean behavior = SystemFeatureConfig.behaviorEnabled();
            try {
                SystemFeatureConfig.setStatsEnabled(true);
                SystemFeatureConfig.setHomeEnabled(true);
                SystemFeatureConfig.setBehaviorEnabled(true);
                MaidMainContainerGui gui = new MaidMainContainerGui(new DemoWorld().maid);
                Minecraft.m_91087_().m_91152_(gui);
                // Taken once and reused after every press, so the checks read the visibility flags
                // of the same widget objects as they change.
                List<AbstractWidget> widgets = gui.m_6702_();
                Predicate<AbstractWidget> statRow = w -> w instanceof MaidStatIconButton;
                // The home panel row is matched by its literal label, not by a translated key.
                Predicate<AbstractWidget> homeRow = w -> "Mark Home".equals(w.m_6035_().getString());
                Predicate<AbstractWidget> modeRow = w -> w instanceof MaidBehaviorOptionButton;

                press(widgets, MaidUpgradeSideTabButton.class);
                // The upgrade tab shows only the stat row.
                assertEquals(List.of(true, false, false), shown(widgets, statRow, homeRow, modeRow));
                press(widgets, MaidFeatherPlaceholderSideTabButton.class);
                assertEquals(List.of(false, false, true), shown(widgets, statRow, homeRow, modeRow));
                press(widgets, MaidCommandSideTabButton.class);
                assertEquals(List.of(false, true, false), shown(widgets, statRow, homeRow, modeRow));
                // Pressing the already open command tab closes it, leaving every panel hidden.
                press(widgets, MaidCommandSideTabButton.class);
                assertEquals(List.of(false, false, false), shown(widgets, statRow, homeRow, modeRow));
            } finally {
                SystemFeatureConfig.setStatsEnabled(stats);
                SystemFeatureConfig.setHomeEnabled(home);
                SystemFeatureConfig.setBehaviorEnabled(behavior);
            }
        }

        static void press(List<AbstractWidget> widgets, Class<? extends Button> tab) {
            // Presses the first widget of the given tab class; orElseThrow fails the test if the
            // screen has no such tab.
            widgets.stream().filter(tab::isInstance).map(tab::cast).findFirst().orElseThrow().m_5691_();
        }

        /** Whether the first row of each panel is visible (a panel's rows show and hide together). */
        @SafeVarargs
        static List<Boolean> shown(List<AbstractWidget> widgets, Predicate<AbstractWidget>... rows) {
            // orElseThrow fails the test when a panel has no row at all, rather than reporting it
            // as hidden.
            return Arrays.stream(rows).map(row -> widgets.stream().filter(row).findFirst().orElseThrow().f_93624_).toList();
        }
    }
}
