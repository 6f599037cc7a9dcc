// Stand-in for Minecraft's ThrowableItemProjectile: a thrown item that knocks what it hits without hurting it, then breaks.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Hitting an entity deals zero damage and removes the projectile here, which Minecraft leaves to
 * subclasses such as snowballs.
 */
public abstract class ThrowableItemProjectile extends Projectile {
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity thrower, Level level) {
        this(type, level);
        m_6034_(thrower.m_20185_(), thrower.m_20188_() - 0.1D, thrower.m_20189_());
        m_5602_(thrower);
    }

    @Override
    protected void onHitEntity(Entity target) {
        Entity owner = m_19749_();
        target.m_6469_(new DamageSource("thrown", this, owner == null ? this : owner), 0.0F);
        m_146870_();
    }
}
