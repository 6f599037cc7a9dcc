// Stand-in for Minecraft's WalkTarget: where a mob should walk, how fast and how close is close enough.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final Vec3 target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(Vec3 target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    public Vec3 getTarget() {
        return target;
    }

    public float getSpeedModifier() {
        return speedModifier;
    }

    public int getCloseEnoughDist() {
        return closeEnoughDist;
    }

    @Override
    public String toString() {
        return "WalkTarget{" + target + ", speed=" + speedModifier + ", close=" + closeEnoughDist + "}";
    }
}
