// Stand-in for Spartan Weaponry's thrown boomerang: turns back toward its thrower once it has flown its return distance.
package com.oblivioussp.spartanweaponry.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class BoomerangEntity extends ThrowingWeaponEntity {
    public static final EntityType<BoomerangEntity> TYPE = EntityType.Builder
            .<BoomerangEntity>of(BoomerangEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("spartanweaponry:boomerang");
    private static final double RETURN_SPEED = 1.0D;
    private double distanceToReturn = 10.0D;
    private double startX;
    private double startY;
    private double startZ;

    public BoomerangEntity(EntityType<? extends BoomerangEntity> type, Level level) {
        super(type, level);
    }

    public BoomerangEntity(Level level, LivingEntity shooter) {
        super(TYPE, level, shooter);
        this.startX = m_20185_();
        this.startY = m_20186_();
        this.startZ = m_20189_();
    }

    public void setDistanceToReturn(double distanceToReturn) {
        this.distanceToReturn = distanceToReturn;
    }

    @Override
    public void m_8119_() {
        Entity owner = m_19749_();
        if (!isReturning && owner != null) {
            double dx = m_20185_() - startX;
            double dy = m_20186_() - startY;
            double dz = m_20189_() - startZ;
            isReturning = Math.sqrt(dx * dx + dy * dy + dz * dz) >= distanceToReturn || f_36703_;
        }
        if (isReturning && owner != null) {
            // On the way back the boomerang flies straight at the thrower, through blocks.
            f_36703_ = false;
            double dx = owner.m_20185_() - m_20185_();
            double dy = owner.m_20188_() - m_20186_();
            double dz = owner.m_20189_() - m_20189_();
            double length = Math.max(1.0E-4D, Math.sqrt(dx * dx + dy * dy + dz * dz));
            double step = Math.min(RETURN_SPEED, length);
            m_6034_(m_20185_() + dx / length * step, m_20186_() + dy / length * step, m_20189_() + dz / length * step);
            m_20334_(0.0D, 0.0D, 0.0D);
            f_19797_++;
            return;
        }
        super.m_8119_();
    }
}
