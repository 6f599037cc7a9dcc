// Stand-in for Spartan Weaponry's enchantments: the throwing-weapon enchantments, registered by id and held for lookup.
package com.oblivioussp.spartanweaponry.init;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ModEnchantments {
    public static final Holder PROPEL = register("propel");
    public static final Holder RAZORS_EDGE = register("razors_edge");
    public static final Holder INCENDIARY = register("incendiary");

    private ModEnchantments() {
    }

    private static Holder register(String path) {
        return new Holder(BuiltInRegistries.ENCHANTMENT.register(new ResourceLocation("spartanweaponry", path), new Enchantment()));
    }

    public static final class Holder implements Supplier<Enchantment> {
        private final Enchantment enchantment;

        private Holder(Enchantment enchantment) {
            this.enchantment = enchantment;
        }

        @Override
        public Enchantment get() {
            return enchantment;
        }
    }
}
