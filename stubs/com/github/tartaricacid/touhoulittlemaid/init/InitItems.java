// Stand-in for the maid host's item registration: the host's items, filled in when the item registry event fires.
package com.github.tartaricacid.touhoulittlemaid.init;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class InitItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "touhou_little_maid");
    public static final RegistryObject<Item> ULTRAMARINE_ORB_ELIXIR =
            ITEMS.register("ultramarine_orb_elixir", () -> new Item(new Item.Properties()));

    private InitItems() {
    }
}
