/*
 * Declares the mod's item registry and its single return amulet entry. register must be given the
 * mod event bus, as the MaidUpgrades constructor does, for the entry to be registered. The item is
 * built lazily with a value of 1 passed to m_41487_ and Rarity.EPIC passed to m_41497_.
 */
package com.obrera.maidupgrades.core;

import com.obrera.maidupgrades.remote.ReturnAmuletItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MaidUpgrades.MOD_ID);

    public static final RegistryObject<Item> RETURN_AMULET = ITEMS.register("return_amulet", () -> new ReturnAmuletItem(new Item.Properties()
            .m_41487_(1)
            .m_41497_(Rarity.EPIC)));

    private ModItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
