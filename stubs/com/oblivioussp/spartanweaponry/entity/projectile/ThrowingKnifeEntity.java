// Stand-in for Spartan Weaponry's thrown knife projectile: a thrown weapon projectile of its own kind.
package com.oblivioussp.spartanweaponry.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class ThrowingKnifeEntity extends ThrowingWeaponEntity {
    public static final EntityType<ThrowingKnifeEntity> TYPE = EntityType.Builder
            .<ThrowingKnifeEntity>of(ThrowingKnifeEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("spartanweaponry:throwing_knife");

    public ThrowingKnifeEntity(EntityType<? extends ThrowingKnifeEntity> type, Level level) {
        super(type, level);
    }

    public ThrowingKnifeEntity(Level level, LivingEntity shooter) {
        super(TYPE, level, shooter);
    }
}
