// Stand-in for Minecraft's BowItem: fires arrows.
package net.minecraft.world.item;

import java.util.function.Predicate;

/**
 * Only names its arrow ammunition; nothing here shoots.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public Predicate<ItemStack> m_6437_() {
        return ARROW_ONLY;
    }
}
