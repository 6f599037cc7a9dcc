// Stand-in for Minecraft's Projectile: an owned flying entity that posts Forge's impact event when it meets a living entity.
package net.minecraft.world.entity.projectile;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    private Entity owner;
    /** Entities an impact event said to fly through. */
    private final Set<Entity> skipped = Collections.newSetFromMap(new IdentityHashMap<>());

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    public Entity m_19749_() {
        return owner;
    }

    /** Sets off along the direction with the given speed, spread by the inaccuracy. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // A near-zero direction leaves motion and facing as they were here, whereas Minecraft
        // still sets motion from the random spread alone.
        if (length < 1.0E-7D) {
            return;
        }
        java.util.Random random = new java.util.Random();
        double spread = 0.0075D * inaccuracy;
        double dx = (x / length + random.nextGaussian() * spread) * velocity;
        double dy = (y / length + random.nextGaussian() * spread) * velocity;
        double dz = (z / length + random.nextGaussian() * spread) * velocity;
        m_20334_(dx, dy, dz);
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146922_((float) Math.toDegrees(Math.atan2(dx, dz)));
        m_146926_((float) Math.toDegrees(Math.atan2(dy, horizontal)));
    }

    protected double getGravity() {
        return 0.03D;
    }

    /** Called when the projectile strikes a living entity and the impact event let it. */
    protected void onHitEntity(Entity target) {
    }

    /** Called when the projectile runs into a block, with its position set at the contact point. */
    protected void onHitBlock() {
        m_146870_();
    }

    /** False while the projectile rests somewhere and does not move. */
    protected boolean isFlying() {
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_213877_() && isFlying()) {
            fly();
        }
    }

    /** One tick of flight: the first living entity on the way is hit, then the first block, else it moves on. */
    protected void fly() {
        Vec3 motion = m_20184_();
        double sx = m_20185_();
        double sy = m_20186_();
        double sz = m_20189_();
        // Entities are checked over the whole step before blocks, so one behind a wall can be hit,
        // whereas Minecraft stops the entity search where the path meets a block.
        Entity hit = f_19853_ == null || f_19853_.f_46443_ ? null : findHitEntity(sx, sy, sz, motion);
        if (hit != null) {
            ProjectileImpactEvent event = new ProjectileImpactEvent(this, new EntityHitResult(hit));
            MinecraftForge.EVENT_BUS.post(event);
            switch (event.getImpactResult()) {
                case SKIP_ENTITY -> skipped.add(hit);
                case STOP_AT_CURRENT_NO_DAMAGE -> {
                    m_146870_();
                    return;
                }
                default -> {
                    onHitEntity(hit);
                    if (m_213877_()) {
                        return;
                    }
                    motion = m_20184_();
                }
            }
        }
        double length = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82480_ * motion.f_82480_ + motion.f_82481_ * motion.f_82481_);
        int samples = Math.max(1, (int) Math.ceil(length / 0.2D));
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            double px = sx + motion.f_82479_ * t;
            double py = sy + motion.f_82480_ * t;
            double pz = sz + motion.f_82481_ * t;
            if (isSolidAt(px, py, pz)) {
                m_6034_(px, py, pz);
                onHitBlock();
                return;
            }
        }
        m_6034_(sx + motion.f_82479_, sy + motion.f_82480_, sz + motion.f_82481_);
        // Drag stays 0.99 even in water here, whereas Minecraft uses 0.8 for thrown items and 0.6
        // for arrows there.
        m_20334_(motion.f_82479_ * 0.99D, motion.f_82480_ * 0.99D - getGravity(), motion.f_82481_ * 0.99D);
    }

    private Entity findHitEntity(double sx, double sy, double sz, Vec3 motion) {
        double ex = sx + motion.f_82479_;
        double ey = sy + motion.f_82480_;
        double ez = sz + motion.f_82481_;
        AABB swept = new AABB(Math.min(sx, ex), Math.min(sy, ey), Math.min(sz, ez),
                Math.max(sx, ex), Math.max(sy, ey), Math.max(sz, ez)).m_82400_(1.0D);
        // Only living entities other than the owner count here, whereas Minecraft can hit other
        // pickable entities too, and its owner once it has left it.
        List<Entity> candidates = f_19853_.m_6249_(this, swept,
                e -> e instanceof LivingEntity && e != owner && e.m_6084_() && !skipped.contains(e));
        Entity nearest = null;
        double nearestT = Double.MAX_VALUE;
        for (Entity candidate : candidates) {
            double t = intersect(candidate.m_20191_().m_82400_(0.3D), sx, sy, sz, motion);
            if (t >= 0.0D && t < nearestT) {
                nearestT = t;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /** Where along this tick's segment (0..1) it enters the box, or -1 when it misses. */
    private static double intersect(AABB box, double sx, double sy, double sz, Vec3 motion) {
        double[] start = {sx, sy, sz};
        double[] delta = {motion.f_82479_, motion.f_82480_, motion.f_82481_};
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double enter = 0.0D;
        double exit = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9D) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return -1.0D;
                }
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) {
                return -1.0D;
            }
        }
        return enter;
    }
}
