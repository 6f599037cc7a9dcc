// Stand-in for Spartan Weaponry's thrown javelin projectile: a thrown weapon projectile of its own kind.
package com.oblivioussp.spartanweaponry.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class JavelinEntity extends ThrowingWeaponEntity {
    public static final EntityType<JavelinEntity> TYPE = EntityType.Builder
            .<JavelinEntity>of(JavelinEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("spartanweaponry:javelin");

    public JavelinEntity(EntityType<? extends JavelinEntity> type, Level level) {
        super(type, level);
    }

    public JavelinEntity(Level level, LivingEntity shooter) {
        super(TYPE, level, shooter);
    }
}
