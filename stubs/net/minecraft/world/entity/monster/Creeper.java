// Stand-in for Minecraft's Creeper: swells while its target is close (or once ignited) and explodes when full.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private static final double EXPLOSION_RADIUS = 3.0D;

    private int f_32270_;
    private int swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public boolean m_32311_() {
        return ignited;
    }

    public void ignite() {
        ignited = true;
    }

    public int m_32310_() {
        return swellDir;
    }

    @Override
    public void m_8119_() {
        if (m_6084_() && f_19853_ != null && !f_19853_.f_46443_) {
            LivingEntity target = m_5448_();
            // Here swelling stops once the target is 3 blocks off, while Minecraft's keeps on
            // until it is beyond 7 or out of sight.
            boolean close = target != null && target.m_6084_() && m_20270_(target) < EXPLOSION_RADIUS;
            swellDir = ignited || close ? 1 : -1;
            f_32270_ = Math.max(0, Math.min(MAX_SWELL, f_32270_ + swellDir));
            if (f_32270_ >= MAX_SWELL) {
                explode();
                return;
            }
        }
        super.m_8119_();
    }

    /** Hurts the living entities around it, more the closer they stand, and disappears. */
    private void explode() {
        // Breaks no blocks, unlike Minecraft's explosion.
        double reach = EXPLOSION_RADIUS * 2.0D;
        for (LivingEntity victim : f_19853_.m_45976_(LivingEntity.class, m_20191_().m_82400_(reach))) {
            double distance = m_20270_(victim);
            if (victim != this && distance < reach) {
                victim.m_6469_(m_269291_().m_269333_(this), (float) (12.0D * (1.0D - distance / reach)));
            }
        }
        m_146870_();
    }
}
