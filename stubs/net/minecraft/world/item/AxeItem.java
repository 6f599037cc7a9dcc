// Stand-in for Minecraft's AxeItem: digs wood.
package net.minecraft.world.item;

import java.util.Set;
import net.minecraft.tags.BlockTags;
import net.minecraftforge.common.ToolActions;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamage, Properties properties) {
        // Only digs here, whereas Forge axes also strip.
        super(attackDamage, tier, BlockTags.MINEABLE_WITH_AXE, Set.of(ToolActions.AXE_DIG), properties);
    }
}
