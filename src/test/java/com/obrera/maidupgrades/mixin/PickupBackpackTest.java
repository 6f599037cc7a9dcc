/*
 * Checks pickup with a full backpack. A dirt stack dropped at the maid's feet must stay on the
 * ground, and both her hands must stay empty. Once one backpack slot is emptied, the next tick she
 * picks the dirt up into that slot.
 */
package com.obrera.maidupgrades.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import launcher.DemoWorld;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;
import org.junit.jupiter.api.Test;

class PickupBackpackTest {
    @Test
    void withAFullBackpackSheLeavesTheItemInsteadOfTakingItInHand() {
        DemoWorld world = new DemoWorld();
        EntityMaid maid = world.maid;
        CombinedInvWrapper backpack = maid.getAvailableBackpackInv();
        // Every slot gets a full stack of 64 stone, so the dirt can neither go into an empty slot
        // nor merge with anything.
        for (int slot = 0; slot < backpack.getSlots(); slot++) {
            backpack.setStackInSlot(slot, new ItemStack(Items.STONE, 64));
        }
        ItemEntity dirt = new ItemEntity(world.level, maid.m_20185_(), maid.m_20186_(), maid.m_20189_(),
                new ItemStack(Items.DIRT, 3));
        world.level.m_7967_(dirt);
        world.tick();

        assertFalse(dirt.m_213877_());
        assertTrue(maid.m_21205_().m_41619_() && maid.m_21206_().m_41619_());
        // With room in the backpack she does pick it up, into the backpack.
        backpack.setStackInSlot(5, ItemStack.f_41583_);
        world.tick();
        assertTrue(dirt.m_213877_());
        assertEquals(Items.DIRT, backpack.getStackInSlot(5).m_41720_());
    }
}
