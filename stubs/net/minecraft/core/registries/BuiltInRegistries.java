// Stand-in for Minecraft's BuiltInRegistries: the vanilla blocks, items and enchantments by id.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static volatile boolean bootstrapped;

    /**
     * Unknown ids give null here, unlike Minecraft, whose block and item registries are defaulted
     * and give air.
     */
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, BuiltInRegistries::bootstrap);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, BuiltInRegistries::bootstrap);
    public static final Registry<Enchantment> ENCHANTMENT = new MappedRegistry<>(Registries.ENCHANTMENT, BuiltInRegistries::bootstrap);

    private BuiltInRegistries() {
    }

    // Loading the holder classes registers their entries before the first lookup answers.
    private static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        for (String holder : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.item.enchantment.Enchantments"}) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
