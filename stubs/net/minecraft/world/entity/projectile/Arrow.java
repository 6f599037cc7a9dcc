// Stand-in for Minecraft's Arrow: an arrow that may carry effects, shown by its colour (-1 when it has none).
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private int color = -1;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity shooter) {
        super(EntityType.ARROW, shooter, level);
    }

    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
        color = effect.getEffect().getColor();
    }

    public int m_36889_() {
        return color;
    }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        for (MobEffectInstance effect : effects) {
            // Each duration is cut to an eighth, at least 1, here, whereas Minecraft does that
            // only for potion effects and not for addEffect ones.
            target.m_7292_(new MobEffectInstance(effect.getEffect(), Math.max(effect.getDuration() / 8, 1), effect.getAmplifier()));
        }
    }

    @Override
    public ItemStack m_7941_() {
        return new ItemStack(Items.f_42412_, 1);
    }
}
