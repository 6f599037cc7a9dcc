/*
 * Checks that the break_blocks task is registered in the host TaskManager as
 * BreakBlocksTask.INSTANCE, that its visibility follows the demolition flag, and that its
 * description lines are translation keys reflecting the stored level. Max level and demolition are
 * restored in finally, so a failed assertion still leaves the static config as it was.
 */
package com.obrera.maidupgrades.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.config.TaskSkillConfig;

import java.util.List;

import launcher.DemoWorld;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class MiningTaskTest {
    @Test
    void theBreakBlocksTaskIsRegisteredHiddenWhileDemolitionIsOffAndDescribesHerLevel() {
        boolean demolitionWas = SystemFeatureConfig.demolitionEnabled();
        int maxWas = TaskSkillConfig.getMaxLevel();
        try {
            // A max level of 10 puts the stored level 7 inside the range.
            TaskSkillConfig.setMaxLevel(10);
            DemoWorld world = new DemoWorld();
            IMaidTask task = TaskManager.getTaskMap().get(new ResourceLocation("maid_upgrades", "break_blocks"));
            assertSame(BreakBlocksTask.INSTANCE, task);

            SystemFeatureConfig.setDemolitionEnabled(false);
            assertTrue(task.isHidden(world.maid));
            SystemFeatureConfig.setDemolitionEnabled(true);
            assertFalse(task.isHidden(world.maid));

            world.maid.getPersistentData().m_128405_("MaidUpgradesBreakBlocks_Level", 7);
            List<String> lines = task.getDescription(world.maid);
            // The fourth description line carries the stored level number at the end of its key.
            assertEquals("task.maid_upgrades.break_blocks.level.7", lines.get(3));
            for (String key : lines) {
                assertTrue(key.startsWith("task.maid_upgrades.break_blocks."));
                // A key whose translation comes back unchanged has no lang entry, so each line
                // must translate to different text.
                assertNotEquals(key, Component.m_237115_(key).getString(), "lang entry for " + key);
            }
        } finally {
            TaskSkillConfig.setMaxLevel(maxWas);
            SystemFeatureConfig.setDemolitionEnabled(demolitionWas);
        }
    }
}
