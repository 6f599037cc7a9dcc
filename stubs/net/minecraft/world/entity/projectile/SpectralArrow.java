// Stand-in for Minecraft's SpectralArrow: an arrow picked up as a spectral arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Gives no Glowing on hit here, whereas Minecraft gives 10 seconds of it.
 */
public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    public SpectralArrow(Level level, LivingEntity shooter) {
        super(EntityType.SPECTRAL_ARROW, shooter, level);
    }

    @Override
    public ItemStack m_7941_() {
        return new ItemStack(Items.f_42737_, 1);
    }
}
