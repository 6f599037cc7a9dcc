// Stand-in for Minecraft's PickaxeItem: digs stone and ores.
package net.minecraft.world.item;

import java.util.Set;
import net.minecraft.tags.BlockTags;
import net.minecraftforge.common.ToolActions;

public class PickaxeItem extends DiggerItem {
    /**
     * No attack speed argument, unlike vanilla's constructor.
     */
    public PickaxeItem(Tier tier, int attackDamage, Properties properties) {
        super(attackDamage, tier, BlockTags.MINEABLE_WITH_PICKAXE, Set.of(ToolActions.PICKAXE_DIG), properties);
    }
}
