// Stand-in for Spartan Weaponry's bolt: heavy crossbow ammunition that makes a bolt projectile.
package com.oblivioussp.spartanweaponry.item;

import com.oblivioussp.spartanweaponry.entity.projectile.BoltEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BoltItem extends ArrowItem {
    private final float rangeMultiplier;

    public BoltItem(Properties properties, float rangeMultiplier) {
        super(properties);
        this.rangeMultiplier = rangeMultiplier;
    }

    public BoltEntity createBolt(Level level, ItemStack stack, LivingEntity shooter) {
        return new BoltEntity(level, shooter, stack.m_255036_(1), rangeMultiplier);
    }
}
