/*
 * Presses a stat upgrade in the maid's main screen. It clicks the side tab, then the health row.
 * It then checks that one level was bought: level key 1, experience reduced by `cost(0)`, a health
 * modifier equal to `amount`, and current health raised by the same amount. After 21 ticks, the
 * reopened screen labels the row from the maid's own data. Both stat settings are saved and
 * restored in `finally`.
 */
package com.obrera.maidupgrades.upgrades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.client.ui.MaidStatIconButton;
import com.obrera.maidupgrades.client.ui.MaidUpgradeSideTabButton;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import java.util.List;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class UpgradeGuiTest {
    @Test
    void pressingAStatButtonInTheMaidGuiBuysTheLevelOnTheServer() {
        Play.pressHealth();
    }

    /** Loaded only after the boot, so the classes it names are woven (the verifier loads them). */
    static final class Play {
        static void pressHealth() {
            boolean stats = SystemFeatureConfig.statsEnabled();
            boolean favor = MaidUpgradesConfig.favorScalingEnabled();
            try {
                SystemFeatureConfig.setStatsEnabled(true);
                // Favor scaling is off, so the maximum shown in the label does not depend on her
                // favorability.
                MaidUpgradesConfig.setFavorScalingEnabled(false);
                DemoWorld world = new DemoWorld();
                EntityMaid maid = world.maid;
                UpgradeType health = UpgradeType.HEALTH;
                // Worked example: cost(0) + 5 experience, minus cost(0) for level 1, leaves the 5
                // asserted below.
                maid.setExperience(health.cost(0) + 5);
                // Starting at 10 health, so the extra max health also shows in current health: 10
                // + amount.
                maid.m_21153_(10.0F);

                MaidMainContainerGui gui = new MaidMainContainerGui(maid);
                Minecraft.m_91087_().m_91152_(gui);
                // The rose side tab shows the stat rows; then the player clicks the health row.
                click(gui, gui.m_6702_().stream().filter(w -> w instanceof MaidUpgradeSideTabButton).findFirst().orElseThrow());
                List<AbstractWidget> rows = gui.m_6702_().stream().filter(w -> w instanceof MaidStatIconButton).toList();
                // The rows are expected in the enum's ordinal order, so HEALTH's ordinal picks its
                // row.
                AbstractWidget healthRow = rows.get(health.ordinal());
                click(gui, healthRow);

                assertEquals(1, maid.getPersistentData().m_128451_("MaidUpgrades_health_level"));
                assertEquals(5, maid.getExperience());
                assertEquals(health.amount, maid.m_21051_(Attributes.f_22276_).getModifier(health.modifierId).m_22218_(), 1e-9);
                assertEquals(10.0F + (float) health.amount, maid.m_21223_(), 1e-5);

                // Once the server has set the level markers, the reopened GUI reads the level from the maid.
                for (int tick = 0; tick < 21; tick++) {
                    world.tick();
                }
                Minecraft.m_91087_().m_91152_(gui = new MaidMainContainerGui(maid));
                gui.m_88315_(new GuiGraphics(), 0, 0, 0.0F);
                healthRow = gui.m_6702_().stream().filter(w -> w instanceof MaidStatIconButton).toList().get(health.ordinal());
                assertEquals("Level 1 / " + MaidUpgradesConfig.effectiveStatMax(maid, health), healthRow.m_6035_().getString());
            } finally {
                SystemFeatureConfig.setStatsEnabled(stats);
                MaidUpgradesConfig.setFavorScalingEnabled(favor);
            }
        }

        /**
         * Presses mouse button 0 two pixels inside the widget's top-left corner.
         */
        private static void click(MaidMainContainerGui gui, AbstractWidget widget) {
            gui.m_6375_(widget.m_252754_() + 2, widget.m_252907_() + 2, 0);
        }
    }
}
