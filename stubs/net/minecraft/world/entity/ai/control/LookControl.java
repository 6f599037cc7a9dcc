// Stand-in for Minecraft's LookControl: turns its mob's head toward a point on the next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected boolean lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24950_(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtCooldown = true;
    }

    /**
     * Turns the head fully in one tick here, while Minecraft's LookControl turns it step by step,
     * capped by rotation speeds.
     */
    public void tick() {
        if (!lookAtCooldown) {
            return;
        }
        lookAtCooldown = false;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - mob.m_20188_();
        double dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5D || Math.abs(dy) > 1.0E-5D) {
            mob.m_5616_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
            mob.m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        }
    }
}
