// Stand-in for Minecraft's Enchantment: an enchantment kind, known by its registry id.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.MobType;

public class Enchantment {
    public float m_7335_(int level, MobType mobType) {
        return 0.0F;
    }

    @Override
    public String toString() {
        return "Enchantment{" + BuiltInRegistries.ENCHANTMENT.getKey(this) + "}";
    }
}
