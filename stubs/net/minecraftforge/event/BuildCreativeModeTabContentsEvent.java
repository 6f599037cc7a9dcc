// Stand-in for Forge's BuildCreativeModeTabContentsEvent: posted on the mod bus while a creative tab's ordered contents are built.
package net.minecraftforge.event;

import java.util.Objects;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final CreativeModeTab tab;
    private final MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries =
            new MutableHashedLinkedMap<>(BuildCreativeModeTabContentsEvent::sameItemAndTag);

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab) {
        this.tab = tab;
    }

    private static boolean sameItemAndTag(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> getEntries() {
        return entries;
    }
}
