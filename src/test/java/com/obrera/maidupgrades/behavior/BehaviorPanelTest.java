/*
 * Drives the maid's main screen from opening to pressing an option. The test saves two global
 * switches, turns the behaviour system on and home off, and stores TIMID on the maid while the
 * client cache holds AGGRESSIVE. It opens the screen and checks that the cache now reads TIMID. It
 * then presses the COWARD option and checks the persisted mode, the cleared target, the idle task
 * and the drawn labels. The finally block restores both switches, because they are static and
 * would otherwise carry into later tests.
 */
package com.obrera.maidupgrades.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.obrera.maidupgrades.client.ui.MaidBehaviorOptionButton;
import com.obrera.maidupgrades.client.ui.MaidFeatherPlaceholderSideTabButton;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import org.junit.jupiter.api.Test;

class BehaviorPanelTest {
    @Test
    void pressingAnOptionStoresTheModeOnTheServerAndShowsItSelected() {
        Play.pressOption();
    }

    /** Loaded only after the boot, so the classes it names are woven (the verifier loads them). */
    static final class Play {
        static void pressOption() {
            boolean behavior = SystemFeatureConfig.behaviorEnabled();
            boolean home = SystemFeatureConfig.homeEnabled();
            try {
                SystemFeatureConfig.setBehaviorEnabled(true);
                SystemFeatureConfig.setHomeEnabled(false);
                DemoWorld world = new DemoWorld();
                // The stored mode and the cached mode differ on purpose. If the cache still read
                // AGGRESSIVE after the screen opened, the open-time request and its reply did not
                // run.
                MaidBehaviorData.applySelection(world.maid, BehaviorMode.TIMID.ordinal());
                BehaviorClientCache.set(world.maid.m_19879_(), BehaviorMode.AGGRESSIVE.ordinal());

                MaidMainContainerGui gui = new MaidMainContainerGui(world.maid);
                Minecraft.m_91087_().m_91152_(gui);
                // Opening asked the server (action 14); its answer (packet 31) brought her stored mode.
                assertEquals(BehaviorMode.TIMID.ordinal(), BehaviorClientCache.get(world.maid.m_19879_(), -1));

                // If no COWARD option is found this stays null, and the assertion below then fails
                // with a NullPointerException rather than an assertion message.
                MaidBehaviorOptionButton coward = null;
                for (AbstractWidget widget : gui.m_6702_()) {
                    // Every side tab button is pressed in the same pass that looks for the COWARD
                    // option, so the flag checked next is read after the tabs were pressed.
                    if (widget instanceof MaidFeatherPlaceholderSideTabButton tab) tab.m_5691_();
                    if (widget instanceof MaidBehaviorOptionButton option && option.mode() == BehaviorMode.COWARD) coward = option;
                }
                assertTrue(coward.f_93624_);
                // She is given a target and an attack task just before the press, so the three
                // assertions after it can show that choosing COWARD clears both.
                world.maid.m_6710_(new Creeper(EntityType.CREEPER, world.level));
                world.maid.setTask(new TaskAttack());
                coward.m_5691_();

                // The mode is persisted as its lowercase name under the key
                // MaidUpgradesBehaviorMode in her persistent data.
                assertEquals("coward", world.maid.getPersistentData().m_128461_("MaidUpgradesBehaviorMode"));
                assertNull(world.maid.m_5448_());
                assertEquals("touhou_little_maid:idle", world.maid.getTask().getUid().toString());
                // A fresh GuiGraphics records the strings drawn into it. Only the selected option
                // is drawn between "> " and " <", so the old TIMID label must lose the marks.
                GuiGraphics graphics = new GuiGraphics();
                gui.m_88315_(graphics, 0, 0, 0F);
                assertTrue(graphics.strings().contains("> Coward <"));
                assertFalse(graphics.strings().contains("> Timid <"));
            } finally {
                SystemFeatureConfig.setBehaviorEnabled(behavior);
                SystemFeatureConfig.setHomeEnabled(home);
            }
        }
    }
}
