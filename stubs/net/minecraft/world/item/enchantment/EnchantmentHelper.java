// Stand-in for Minecraft's EnchantmentHelper: reads enchantment levels from an item's "Enchantments" tag list.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        // With a duplicated id, the last entry's level wins here because the map keeps the last
        // put; vanilla returns the first matching entry.
        Integer level = m_44831_(stack).get(enchantment);
        return level == null ? 0 : level;
    }

    // Entries look like {id:"minecraft:power", lvl:2}; unknown ids are skipped.
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> levels = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (stack.m_41619_() || tag == null) {
            return levels;
        }
        ListTag list = tag.m_128437_("Enchantments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : BuiltInRegistries.ENCHANTMENT.get(id);
            if (enchantment != null) {
                levels.put(enchantment, Math.max(0, Math.min(255, entry.m_128451_("lvl"))));
            }
        }
        return levels;
    }

    public static float m_44833_(ItemStack stack, MobType mobType) {
        float bonus = 0.0F;
        for (Map.Entry<Enchantment, Integer> entry : m_44831_(stack).entrySet()) {
            bonus += entry.getKey().m_7335_(entry.getValue(), mobType);
        }
        return bonus;
    }

    public static float m_44821_(LivingEntity entity) {
        int level = m_44843_(Enchantments.f_44983_, entity.m_21205_());
        return level > 0 ? 1.0F - 1.0F / (level + 1) : 0.0F;
    }
}
