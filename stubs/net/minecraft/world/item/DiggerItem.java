// Stand-in for Minecraft's DiggerItem: a tool that mines one tagged group of blocks fast, up to its tier.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;

public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;
    private final float attackDamage;
    private final Set<ToolAction> actions;

    public DiggerItem(float attackDamage, Tier tier, TagKey<Block> blocks, Set<ToolAction> actions, Properties properties) {
        super(tier, properties);
        this.blocks = blocks;
        this.attackDamage = attackDamage + tier.getAttackDamageBonus();
        this.actions = actions;
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        return state.m_204336_(blocks) ? getTier().getSpeed() : 1.0F;
    }

    @Override
    public boolean m_8096_(BlockState state) {
        return state.m_204336_(blocks) && getTier().getLevel() >= state.harvestLevel();
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return actions.contains(action);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Gives attack damage only, whereas Minecraft tools also carry an attack speed modifier.
        return mainHandAttackDamage(slot, "Tool modifier", attackDamage);
    }
}
