// Stand-in for Minecraft's DoorBlock: a door that is closed (solid) or open (passable).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class DoorBlock extends Block {
    public DoorBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected List<BlockState> createStates(Properties properties) {
        // Only open is kept; vanilla also has facing, half, hinge and powered, and an open door
        // still collides.
        return List.of(new BlockState(this, properties, "[open=false]", true), new BlockState(this, properties, "[open=true]", false));
    }

    private boolean isOpen(BlockState state) {
        return state == states.get(1);
    }

    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (state.m_60734_() == this && isOpen(state) != open) {
            level.m_7731_(pos, states.get(open ? 1 : 0), 10);
        }
    }
}
