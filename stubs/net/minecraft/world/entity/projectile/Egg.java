// Stand-in for Minecraft's Egg: a thrown egg.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Never hatches chickens here, unlike Minecraft's egg.
 */
public class Egg extends ThrowableItemProjectile {
    public Egg(EntityType<? extends Egg> type, Level level) {
        super(type, level);
    }

    public Egg(Level level, LivingEntity thrower) {
        super(EntityType.EGG, thrower, level);
    }
}
