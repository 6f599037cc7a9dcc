// Stand-in for Spartan Weaponry's bolt projectile: an arrow whose speed is scaled by its range multiplier.
package com.oblivioussp.spartanweaponry.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BoltEntity extends AbstractArrow {
    public static final EntityType<BoltEntity> TYPE = EntityType.Builder
            .<BoltEntity>of(BoltEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("spartanweaponry:bolt");
    private ItemStack boltStack = ItemStack.f_41583_;
    private float rangeMultiplier = 1.0F;

    public BoltEntity(EntityType<? extends BoltEntity> type, Level level) {
        super(type, level);
    }

    public BoltEntity(Level level, LivingEntity shooter, ItemStack boltStack, float rangeMultiplier) {
        super(TYPE, shooter, level);
        this.boltStack = boltStack;
        this.rangeMultiplier = rangeMultiplier;
    }

    public float getRangeMultiplier() {
        return rangeMultiplier;
    }

    @Override
    public ItemStack m_7941_() {
        return boltStack.m_41777_();
    }
}
