// Stand-in for Minecraft's MoveControl: pushes its mob's motion each tick toward a wanted position, or sideways to strafe.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return operation == Operation.MOVE_TO;
    }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.operation = Operation.MOVE_TO;
    }

    /** Sidesteps relative to the mob's facing for one tick: forward is along the facing, right across it. */
    public void m_24988_(float forward, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forward;
        strafeRight = right;
        speedModifier = 0.25D;
    }

    /**
     * Pushes the mob's motion along: each tick adds a fifth of the speed (a tenth of that in the
     * air) toward the wanted spot or the strafe direction; the entity's friction then settles it
     * near half the speed. Toward a spot the motion never overshoots it.
     */
    public void tick() {
        double speed = mob.m_21133_(Attributes.f_22279_) * speedModifier;
        double accel = speed * (mob.m_20096_() ? 0.2D : 0.02D);
        Vec3 motion = mob.m_20184_();
        if (operation == Operation.STRAFE) {
            operation = Operation.WAIT;
            double length = Math.max(1.0D, Math.sqrt(strafeForwards * strafeForwards + strafeRight * strafeRight));
            double forward = strafeForwards / length * accel;
            double right = strafeRight / length * accel;
            double yaw = Math.toRadians(mob.m_146908_());
            double dx = right * Math.cos(yaw) - forward * Math.sin(yaw);
            double dz = forward * Math.cos(yaw) + right * Math.sin(yaw);
            mob.m_20334_(motion.f_82479_ + dx, motion.f_82480_, motion.f_82481_ + dz);
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.m_20185_();
            double dy = wantedY - mob.m_20186_();
            double dz = wantedZ - mob.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance >= 1.0E-4D) {
                mob.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
                double vx = motion.f_82479_ + dx / distance * accel;
                double vz = motion.f_82481_ + dz / distance * accel;
                double horizontal = Math.sqrt(vx * vx + vz * vz);
                if (horizontal > distance) {
                    vx *= distance / horizontal;
                    vz *= distance / horizontal;
                }
                mob.m_20334_(vx, motion.f_82480_, vz);
            }
            boolean stepUp = mob.isHorizontalCollision() && mob.m_20096_();
            if (stepUp || dy > 0.5D && distance < Math.max(1.0D, mob.m_20205_() + 0.5D)) {
                mob.m_21569_().m_24901_();
            }
        }
    }

    protected enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE
    }
}
