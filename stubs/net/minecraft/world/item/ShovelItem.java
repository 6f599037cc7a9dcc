// Stand-in for Minecraft's ShovelItem: digs dirt, sand and gravel.
package net.minecraft.world.item;

import java.util.Set;
import net.minecraft.tags.BlockTags;
import net.minecraftforge.common.ToolActions;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, float attackDamage, Properties properties) {
        super(attackDamage, tier, BlockTags.MINEABLE_WITH_SHOVEL, Set.of(ToolActions.SHOVEL_DIG), properties);
    }
}
