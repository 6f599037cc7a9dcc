// Stand-in for Spartan Weaponry's thrown tomahawk projectile: a thrown weapon projectile of its own kind.
package com.oblivioussp.spartanweaponry.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class TomahawkEntity extends ThrowingWeaponEntity {
    public static final EntityType<TomahawkEntity> TYPE = EntityType.Builder
            .<TomahawkEntity>of(TomahawkEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("spartanweaponry:tomahawk");

    public TomahawkEntity(EntityType<? extends TomahawkEntity> type, Level level) {
        super(type, level);
    }

    public TomahawkEntity(Level level, LivingEntity shooter) {
        super(TYPE, level, shooter);
    }
}
