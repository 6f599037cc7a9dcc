// Stand-in for Forge's ForgeRegistries: the game registries the mod reaches (blocks, items, enchantments), backed by the vanilla ones.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(Registries.BLOCK, BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Registries.ITEM, BuiltInRegistries.ITEM);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS =
            new ForgeRegistry<>(Registries.ENCHANTMENT, BuiltInRegistries.ENCHANTMENT);

    private ForgeRegistries() {
    }
}
