// Stand-in for Minecraft's FluidState: the fluid at a position and the block it stands for.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final BlockState legacyBlock;

    public FluidState(BlockState legacyBlock) {
        this.legacyBlock = legacyBlock;
    }

    public BlockState m_76188_() {
        return legacyBlock == null ? Blocks.AIR.m_49966_() : legacyBlock;
    }
}
