/*
 * Drives the maid's main screen with task skills enabled. It sets her on the attack task and
 * stores attack level 3 and farm level 2 in her persistent data. It then opens the screen, which
 * fills the client cache. Rendering with the mouse over the attack task button must draw "-Lv3"
 * and a tooltip naming the task, "Task Skill" and "Level 3". A logout event must then empty the
 * cache. The enabled flag and max level are saved first and restored in `finally`, together with
 * closing the screen.
 */
package com.obrera.maidupgrades.upgrades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button.TaskButton;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.client.cache.TaskSkillClientCache;
import com.obrera.maidupgrades.config.TaskSkillConfig;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class TaskSkillScreenTest {
    @Test
    void theMaidGuiSyncsDrawsAndExplainsHerTaskSkillAndLogoutForgetsIt() {
        Play.openHoverAndLogOut();
    }

    /** Loaded only after the boot, so the classes it names are woven. */
    static final class Play {
        static void openHoverAndLogOut() {
            // The config is static and shared across tests, so both values are captured before
            // changing them and written back in `finally`.
            boolean enabled = TaskSkillConfig.isEnabled();
            int maxLevel = TaskSkillConfig.getMaxLevel();
            try {
                TaskSkillConfig.setEnabled(true);
                TaskSkillConfig.setMaxLevel(10);
                DemoWorld world = new DemoWorld();
                EntityMaid maid = world.maid;
                maid.setTask(TaskManager.getTaskMap().get(TaskAttack.UID));
                // Armed, so the automatic task switch never drops her to idle on its check tick.
                maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
                world.tick();
                // Keys are the prefix plus the task id with ':' turned into '_'. The levels differ
                // (3 and 2) so each cache lookup can be told apart.
                maid.getPersistentData().m_128405_("MaidUpgrades_task_level_touhou_little_maid_attack", 3);
                maid.getPersistentData().m_128405_("MaidUpgrades_task_level_touhou_little_maid_farm", 2);

                // Opening the screen asks the server (packet 20), which answers every task (packet 21).
                MaidMainContainerGui gui = new MaidMainContainerGui(maid);
                Minecraft.m_91087_().m_91152_(gui);
                // The lookup without a task id answers for her current task, attack, hence 3; the
                // farm entry is reached by naming its id.
                assertEquals(3, TaskSkillClientCache.get(maid.m_19879_()).level());
                assertEquals(2, TaskSkillClientCache.get(maid.m_19879_(), "touhou_little_maid:farm").level());

                // The player hovers the attack task button.
                AbstractWidget attack = gui.m_6702_().stream().filter(w -> w instanceof TaskButton
                        && w.m_6035_().getString().equals("task.touhou_little_maid.attack")).findFirst().orElseThrow();
                GuiGraphics graphics = new GuiGraphics();
                // The mouse is placed 1 pixel inside the button's top-left corner, so the render
                // treats it as hovered.
                gui.m_88315_(graphics, attack.m_252754_() + 1, attack.m_252907_() + 1, 0.0F);
                assertTrue(graphics.strings().contains("-Lv3"));
                assertTrue(graphics.tooltips.stream().anyMatch(lines -> lines.contains("task.touhou_little_maid.attack")
                        && lines.contains("Task Skill") && lines.contains("Level 3")), graphics.tooltips.toString());

                // Logging out must drop the cached entries, so the same entity id now finds
                // nothing.
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                assertNull(TaskSkillClientCache.get(maid.m_19879_()));
            } finally {
                // Closing the screen keeps it from staying open into later tests.
                Minecraft.m_91087_().m_91152_(null);
                TaskSkillConfig.setEnabled(enabled);
                TaskSkillConfig.setMaxLevel(maxLevel);
            }
        }
    }
}
