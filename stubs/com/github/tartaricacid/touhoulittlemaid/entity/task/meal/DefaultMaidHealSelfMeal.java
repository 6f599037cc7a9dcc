// Stand-in for the maid host's self-heal meal rule: which items a hurt maid eats to heal.
package com.github.tartaricacid.touhoulittlemaid.entity.task.meal;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class DefaultMaidHealSelfMeal {
    /** Item ids the host treats as healing meals by default. */
    private static final Set<String> HEAL_MEALS = Set.of(
            "minecraft:golden_apple", "minecraft:enchanted_golden_apple", "minecraft:golden_carrot",
            "minecraft:cooked_beef", "minecraft:bread", "minecraft:apple");

    private DefaultMaidHealSelfMeal() {
    }

    public static boolean isHealMeal(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && HEAL_MEALS.contains(id.toString());
    }
}
