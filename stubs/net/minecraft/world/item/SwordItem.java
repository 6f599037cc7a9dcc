// Stand-in for Minecraft's SwordItem: a melee weapon that also cuts cobwebs and sweeps.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class SwordItem extends TieredItem {
    private final float attackDamage;

    /**
     * No attack speed argument, unlike vanilla's constructor.
     */
    public SwordItem(Tier tier, int attackDamage, Properties properties) {
        super(tier, properties);
        this.attackDamage = attackDamage + tier.getAttackDamageBonus();
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        // Every other block gets 1 here; vanilla gives 1.5 to plants and leaves.
        return state.m_60734_() == Blocks.COBWEB ? 15.0F : 1.0F;
    }

    @Override
    public boolean m_8096_(BlockState state) {
        return state.m_60734_() == Blocks.COBWEB;
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return action == ToolActions.SWORD_DIG || action == ToolActions.SWORD_SWEEP;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return mainHandAttackDamage(slot, "Weapon modifier", attackDamage);
    }
}
