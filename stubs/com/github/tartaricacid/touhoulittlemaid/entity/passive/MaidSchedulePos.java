// Stand-in for the maid host's schedule positions: work, idle and sleep points, their dimension, and home restriction.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class MaidSchedulePos {
    /** Radius the maid is kept within while home mode is on. */
    public static final int HOME_RADIUS = 16;

    private BlockPos workPos;
    private BlockPos idlePos;
    private BlockPos sleepPos;
    private ResourceLocation dimension;
    private boolean configured;

    public MaidSchedulePos(BlockPos pos, ResourceLocation dimension) {
        this.workPos = pos;
        this.idlePos = pos;
        this.sleepPos = pos;
        this.dimension = dimension;
    }

    /** Turns home mode on for the maid; unconfigured points all move to the given one. */
    public void setHomeModeEnable(EntityMaid maid, BlockPos pos) {
        if (!configured) {
            workPos = pos;
            idlePos = pos;
            sleepPos = pos;
            dimension = maid.dimensionId();
            configured = true;
        }
        restrictTo(maid);
    }

    /** Restricts the maid to the radius around the idle point. */
    public void restrictTo(EntityMaid maid) {
        maid.m_21446_(idlePos, HOME_RADIUS);
    }

    public BlockPos getWorkPos() {
        return workPos;
    }

    public void setWorkPos(BlockPos workPos) {
        this.workPos = workPos;
    }

    public BlockPos getIdlePos() {
        return idlePos;
    }

    public void setIdlePos(BlockPos idlePos) {
        this.idlePos = idlePos;
    }

    public BlockPos getSleepPos() {
        return sleepPos;
    }

    public void setSleepPos(BlockPos sleepPos) {
        this.sleepPos = sleepPos;
    }

    public ResourceLocation getDimension() {
        return dimension;
    }

    public void setDimension(ResourceLocation dimension) {
        this.dimension = dimension;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }
}
