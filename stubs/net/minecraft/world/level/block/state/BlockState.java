// Stand-in for Minecraft's BlockState: a block as placed, answering the questions the mod asks of it.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block owner;
    private final BlockBehaviour.Properties properties;
    private final String values;
    private final boolean collision;
    private final FluidState fluidState;

    // values lists the state's properties as Minecraft prints them, e.g. "[open=true]", or "" for none.
    public BlockState(Block owner, BlockBehaviour.Properties properties, String values, boolean collision) {
        this.owner = owner;
        this.properties = properties;
        this.values = values;
        this.collision = collision;
        this.fluidState = properties.liquid ? new FluidState(this) : FluidState.EMPTY;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60795_() {
        return properties.air;
    }

    // liquid(): the mod looks this up as {"liquid", "m_60713_"} with no argument.
    public boolean m_60713_() {
        return properties.liquid;
    }

    public boolean m_60629_() {
        return properties.replaceable;
    }

    public boolean m_247087_() {
        return properties.replaceable;
    }

    public boolean m_60834_() {
        return properties.requiresCorrectTool;
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return properties.destroyTime;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return properties.tags.contains(tag);
    }

    public boolean m_155947_() {
        return properties.hasBlockEntity;
    }

    public FluidState m_60819_() {
        return fluidState;
    }

    // Whether an entity's box is blocked by this block's full cube.
    public boolean hasCollision() {
        return collision;
    }

    public int harvestLevel() {
        return properties.harvestLevel;
    }

    @Override
    public String toString() {
        return owner + values;
    }
}
