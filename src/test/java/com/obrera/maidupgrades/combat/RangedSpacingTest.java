/*
 * Checks that a maid on the ranged_attack task, holding a bow with 64 of f_42412_ in backpack slot
 * 0, moves away from a hostile mob. The mob is set as her target 6 blocks off on her -z side.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.combat.CombatDefenceTest.Mobs;
import launcher.DemoWorld;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RangedSpacingTest {
    @Test
    void archerBacksAwayFromCloseTarget() {
        DemoWorld world = new DemoWorld();
        world.maid.setTask(TaskManager.getTaskMap().get(new ResourceLocation("touhou_little_maid", "ranged_attack")));
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.f_42412_, 64));
        world.maid.m_6034_(0.5D, DemoWorld.FLOOR_Y + 1, -0.5D);
        world.tick();
        Object mob = Mobs.hostile(world, 0.5D, -6.5D);
        Mobs.target(world.maid, mob);
        // She starts at z -0.5 and the mob at -6.5, so moving away means moving toward +z. Within
        // 20 ticks the check wants more than 1.5, at least 2 blocks from her start.
        for (int t = 0; t < 20; t++) world.tick();
        assertTrue(world.maid.m_20189_() > 1.5D, "moved away: " + world.maid.m_20189_());
    }
}
