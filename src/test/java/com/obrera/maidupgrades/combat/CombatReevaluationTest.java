/*
 * Checks how the maid re-judges a fight as the distance changes. With a sword in hand, a bow in
 * her off hand and a target 4.5 blocks west, within 10 ticks she switches to the ranged task. Her
 * bow then moves to her main hand, her off hand empties and the sword goes into backpack slot 1.
 * Once the same mob is moved 80 blocks further off, she drops the target and goes idle.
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

class CombatReevaluationTest {
    @Test
    void distantTargetSwapsToOffhandBowThenFarTargetIsDropped() {
        DemoWorld world = new DemoWorld();
        world.maid.setTask(TaskManager.getTaskMap().get(new ResourceLocation("touhou_little_maid", "attack")));
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        world.maid.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.BOW));
        // Arrows fill backpack slot 0, so the sword displaced by the bow is expected in slot 1.
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.f_42412_, 16));
        Object mob = Mobs.hostile(world, -4.5D, 0.5D);
        Mobs.target(world.maid, mob);
        for (int t = 0; t < 10; t++) world.tick();
        assertEquals("touhou_little_maid:ranged_attack", world.maid.getTask().getUid().toString());
        assertSame(Items.BOW, world.maid.m_21205_().m_41720_());
        assertTrue(world.maid.m_21206_().m_41619_());
        assertSame(Items.IRON_SWORD, world.maid.getAvailableBackpackInv().getStackInSlot(1).m_41720_());

        ((net.minecraft.world.entity.Entity) mob).m_6034_(-80.5D, DemoWorld.FLOOR_Y + 1, 0.5D);
        // Within ten ticks of the jump to x -80.5 the target must be dropped and the task must
        // return to idle.
        for (int t = 0; t < 10; t++) world.tick();
        assertNull(world.maid.m_5448_());
        assertEquals("touhou_little_maid:idle", world.maid.getTask().getUid().toString());
    }
}
