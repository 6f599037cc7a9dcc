/*
 * Checks that a maid on the ranged attack task, armed with a bow and 16 arrows, picks up a creeper
 * that appears near her owner. The creeper stands behind a stone wall, and the maid must move west
 * toward it instead of standing still.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.combat.CombatDefenceTest.Mobs;
import launcher.DemoWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CombatPriorityGuardTest {
    @Test
    void combatMaidTargetsHostileNearOwnerAndClosesInWhenBlind() {
        DemoWorld world = new DemoWorld();
        world.maid.setTask(TaskManager.getTaskMap().get(new ResourceLocation("touhou_little_maid", "ranged_attack")));
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.f_42412_, 16));
        // A stone wall at x 3, four blocks high (y 64 to 67) and seven wide (z -3 to 3), blocks
        // the line to the mob spawned at x -5.5.
        for (int y = 64; y <= 67; y++) {
            for (int z = -3; z <= 3; z++) world.level.m_7731_(new BlockPos(3, y, z), Blocks.STONE.m_49966_(), 3);
        }
        // One tick before the mob exists, so the target must be picked up on the tick after it
        // spawns.
        world.tick();
        Object mob = Mobs.hostile(world, -5.5D, 0.5D);
        world.tick();
        assertSame(mob, world.maid.m_5448_());
        for (int t = 0; t < 10; t++) world.tick();
        // Ten ticks after the target is picked up, the maid must stand west of x 6 on her way to
        // it.
        assertTrue(world.maid.m_20185_() < 6.0D, "moved toward the hidden target: " + world.maid.m_20185_());
    }
}
