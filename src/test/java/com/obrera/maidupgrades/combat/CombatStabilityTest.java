/*
 * Checks that switching between ranged and melee has a hold time. A bow-armed maid with a sword in
 * her backpack switches to melee, with the sword in hand, when the target comes within 3 blocks.
 * She then stays in melee for at least 12 ticks while the target is held 11 blocks away, and
 * switches back to the bow by the 22nd tick.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.combat.CombatDefenceTest.Mobs;
import launcher.DemoWorld;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CombatStabilityTest {
    private static String task(DemoWorld world) {
        return world.maid.getTask().getUid().toString();
    }

    /** Keeps the (still) target eleven blocks north of the maid. */
    private static void tickWithTargetFar(DemoWorld world, Object mob, int ticks) {
        for (int t = 0; t < ticks; t++) {
            ((Entity) mob).m_6034_(world.maid.m_20185_(), DemoWorld.FLOOR_Y + 1, world.maid.m_20189_() - 11.0D);
            world.tick();
        }
    }

    @Test
    void closeTargetSwitchesToMeleeAndTheSwitchBackWaitsForTheLock() {
        DemoWorld world = new DemoWorld();
        world.maid.setTask(TaskManager.getTaskMap().get(new ResourceLocation("touhou_little_maid", "ranged_attack")));
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(Items.f_42412_, 64));
        world.maid.getAvailableBackpackInv().setStackInSlot(1, new ItemStack(Items.IRON_SWORD));
        world.maid.m_6034_(2.5D, DemoWorld.FLOOR_Y + 1, 4.5D);
        world.tick();
        // Mob at z -1.5 against the maid at z 4.5, a 6-block gap, at which she keeps the ranged
        // task.
        Object mob = Mobs.hostile(world, 2.5D, -1.5D);
        Mobs.target(world.maid, mob);
        world.tick();
        world.tick();
        assertEquals("touhou_little_maid:ranged_attack", task(world));
        ((Entity) mob).m_6034_(2.5D, DemoWorld.FLOOR_Y + 1, world.maid.m_20189_() - 3.0D);
        world.tick();
        assertEquals("touhou_little_maid:attack", task(world));
        assertSame(Items.IRON_SWORD, world.maid.m_21205_().m_41720_());
        tickWithTargetFar(world, mob, 12);
        // After 12 ticks at range the maid is still in melee; after 10 more ticks, 22 in all, she
        // must be back on the bow.
        assertEquals("touhou_little_maid:attack", task(world));
        tickWithTargetFar(world, mob, 10);
        assertEquals("touhou_little_maid:ranged_attack", task(world));
        assertSame(Items.BOW, world.maid.m_21205_().m_41720_());
    }
}
