// Stand-in for Minecraft's NodeEvaluator: the movement rules a path search follows.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
    protected boolean canOpenDoors;

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }
}
