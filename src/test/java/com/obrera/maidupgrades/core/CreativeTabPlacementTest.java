/*
 * Checks where the return amulet lands in creative tabs. build seeds a
 * BuildCreativeModeTabContentsEvent with the elixir and stone, posts it on the mod bus and returns
 * the item order afterwards. The main tab must gain the amulet right after the elixir; any other
 * tab must be left with the two seeded items.
 */
package com.obrera.maidupgrades.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.tartaricacid.touhoulittlemaid.init.InitCreativeTabs;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;

import java.util.ArrayList;
import java.util.List;

import launcher.Launcher;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import org.junit.jupiter.api.Test;

class CreativeTabPlacementTest {
    private static List<Item> build(CreativeModeTab tab) {
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
        // The seeding order matters: the elixir comes first and stone second, so an amulet placed
        // between them proves it follows the elixir rather than being appended.
        event.getEntries().put(InitItems.ULTRAMARINE_ORB_ELIXIR.get().m_7968_(), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        event.getEntries().put(Items.STONE.m_7968_(), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        Launcher.modBus().post(event);
        List<Item> items = new ArrayList<>();
        event.getEntries().forEach(entry -> items.add(entry.getKey().m_41720_()));
        return items;
    }

    @Test
    void amuletFollowsTheElixirInTheMainTabOnly() {
        assertEquals(List.of(InitItems.ULTRAMARINE_ORB_ELIXIR.get(), ModItems.RETURN_AMULET.get(), Items.STONE),
                build(InitCreativeTabs.MAIN_TAB.get()));
        // A freshly made tab that is not the main tab must come back with exactly the two seeded
        // items.
        assertEquals(List.of(InitItems.ULTRAMARINE_ORB_ELIXIR.get(), Items.STONE),
                build(new CreativeModeTab(Component.m_237113_("other"))));
    }
}
