// Stand-in for Minecraft's Enchantments: the enchantments the mod reads, registered by id.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final Enchantment f_44983_ = register("sweeping");
    public static final Enchantment f_44988_ = register("power");
    public static final Enchantment f_44989_ = register("punch");
    public static final Enchantment f_44990_ = register("flame");
    public static final Enchantment f_44959_ = register("multishot");
    public static final Enchantment f_44961_ = register("piercing");

    private Enchantments() {
    }

    /**
     * Each entry is a plain Enchantment with no rarity, slots or max level, unlike vanilla's
     * subclasses.
     */
    private static Enchantment register(String path) {
        return BuiltInRegistries.ENCHANTMENT.register(new ResourceLocation(path), new Enchantment());
    }
}
