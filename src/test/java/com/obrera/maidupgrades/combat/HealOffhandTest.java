/*
 * Checks that a hurt maid whose hands are both full moves her offhand stack into the backpack, so
 * she can eat the bread kept there, all within one tick.
 */
package com.obrera.maidupgrades.combat;

import static org.junit.jupiter.api.Assertions.*;

import launcher.DemoWorld;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class HealOffhandTest {
    private static Item bread() {
        Item bread = BuiltInRegistries.ITEM.get(new ResourceLocation("bread"));
        // Registers a plain item under the bread id only when the lookup returns null, so the test
        // has a bread item either way.
        return bread != null ? bread : BuiltInRegistries.ITEM.register(new ResourceLocation("bread"), new Item(new Item.Properties()));
    }

    @Test
    void fullHandsMoveTheOffhandToTheBackpackSoSheCanEat() {
        DemoWorld world = new DemoWorld();
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        world.maid.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.STONE, 5));
        world.maid.getAvailableBackpackInv().setStackInSlot(0, new ItemStack(bread(), 2));
        world.maid.m_21153_(10.0F);
        world.tick();
        // From the 10.0 set above, one tick must raise the value to 14.0, a gain of 4.0, within
        // 1.0E-4.
        assertEquals(14.0F, world.maid.m_21223_(), 1.0E-4F);
        // Slot 0 holds the bread, so the five stone are expected in slot 1 with their count kept.
        assertSame(Items.STONE, world.maid.getAvailableBackpackInv().getStackInSlot(1).m_41720_());
        assertEquals(5, world.maid.getAvailableBackpackInv().getStackInSlot(1).m_41613_());
    }
}
