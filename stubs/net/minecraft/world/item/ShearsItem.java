// Stand-in for Minecraft's ShearsItem: cuts cobwebs, leaves and wool.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) {
        super(properties);
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        if (state.m_60734_() == Blocks.COBWEB || state.m_204336_(BlockTags.LEAVES)) {
            return 15.0F;
        }
        // Only white wool gets 5 here; vanilla gives it to every block tagged as wool.
        return state.m_60734_() == Blocks.WHITE_WOOL ? 5.0F : 1.0F;
    }

    @Override
    public boolean m_8096_(BlockState state) {
        return state.m_60734_() == Blocks.COBWEB;
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return action == ToolActions.SHEARS_DIG;
    }
}
