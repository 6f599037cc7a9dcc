// Stand-in for Minecraft's AbstractArrow: damage from speed and base damage, crit, knockback, pierce, and sticking in the ground.
package net.minecraft.world.entity.projectile;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private static final int GROUND_LIFETIME = 1200;

    /** Stuck in a block. */
    protected boolean f_36703_;
    private double baseDamage = 2.0D;
    private int knockback;
    private byte pierceLevel;
    private boolean critArrow;
    private int groundTicks;
    private final Set<Entity> pierced = Collections.newSetFromMap(new IdentityHashMap<>());

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
        m_5602_(shooter);
    }

    /** The stack a picker-up receives for this arrow. */
    public abstract ItemStack m_7941_();

    public void m_36781_(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public double m_36789_() {
        return baseDamage;
    }

    public void m_36762_(boolean critArrow) {
        this.critArrow = critArrow;
    }

    public void m_36767_(byte pierceLevel) {
        this.pierceLevel = pierceLevel;
    }

    public void m_36735_(int knockback) {
        this.knockback = knockback;
    }

    @Override
    protected double getGravity() {
        return 0.05D;
    }

    @Override
    protected boolean isFlying() {
        // Once stuck, the arrow never flies again in this stub, whereas Minecraft lets an arrow
        // fall once the block holding it is gone.
        return !f_36703_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36703_ && ++groundTicks >= GROUND_LIFETIME) {
            m_146870_();
        }
    }

    @Override
    protected void onHitEntity(Entity target) {
        if (pierced.contains(target)) {
            return;
        }
        Vec3 motion = m_20184_();
        double speed = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82480_ * motion.f_82480_ + motion.f_82481_ * motion.f_82481_);
        int damage = (int) Math.ceil(Math.max(0.0D, Math.min(Integer.MAX_VALUE, speed * baseDamage)));
        if (critArrow) {
            damage += new java.util.Random().nextInt(damage / 2 + 2);
        }
        Entity owner = m_19749_();
        DamageSource source = new DamageSource("arrow", this, owner == null ? this : owner);
        // Any target is set alight here, whereas Minecraft skips endermen and restores the fire
        // time when the hurt fails.
        if (isOnFire()) {
            target.m_20254_(5);
        }
        if (target.m_6469_(source, damage)) {
            if (target instanceof LivingEntity living) {
                if (knockback > 0) {
                    double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
                    if (horizontal > 0.0D) {
                        living.m_147240_(knockback * 0.6D, -motion.f_82479_ / horizontal, -motion.f_82481_ / horizontal);
                    }
                }
                doPostHurtEffects(living);
            }
            pierced.add(target);
            if (pierced.size() > pierceLevel) {
                m_146870_();
            }
        } else {
            // Only the motion is reversed here, whereas Minecraft also turns the arrow round and
            // removes it once it is nearly still.
            m_20256_(new Vec3(motion.f_82479_ * -0.1D, motion.f_82480_ * -0.1D, motion.f_82481_ * -0.1D));
        }
    }

    /** What the arrow does to an entity after hurting it. */
    protected void doPostHurtEffects(LivingEntity target) {
    }

    @Override
    protected void onHitBlock() {
        f_36703_ = true;
        m_20334_(0.0D, 0.0D, 0.0D);
        critArrow = false;
    }
}
