/*
 * Changes the armor number drawn by drawBaseInfoGui. Its call to the maid's m_21230_ is redirected
 * to a total built from the armor attribute's base value and modifiers, using the same stages and
 * rounding as the helper in LivingEntityArmorMixin.
 */
package com.obrera.maidupgrades.mixin.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui", remap = false)
public abstract class MaidArmorGuiMixin {
    @Redirect(method = "drawBaseInfoGui",
            at = @At(value = "INVOKE", target = "Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;m_21230_()I", remap = false),
            remap = false)
    private int maidUpgrades$displayUncappedArmor(EntityMaid maid) {
        AttributeInstance armor = maid.m_21051_(Attributes.f_22284_);
        // Falls back to m_21230_ when the attribute is missing; the isFinite check below does the
        // same for a non-finite total.
        if (armor == null) return maid.m_21230_();
        // These are the same three stages as LivingEntityArmorMixin's helper, written inline. Base
        // plus additions comes first, then MULTIPLY_BASE amounts scaled by that sum, then each
        // MULTIPLY_TOTAL as a factor of one plus its amount.
        double value = armor.m_22115_();
        for (AttributeModifier modifier : armor.m_22104_(AttributeModifier.Operation.ADDITION)) {
            value += modifier.m_22218_();
        }
        double multiplied = value;
        for (AttributeModifier modifier : armor.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
            multiplied += value * modifier.m_22218_();
        }
        for (AttributeModifier modifier : armor.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            multiplied *= 1.0D + modifier.m_22218_();
        }
        if (!Double.isFinite(multiplied)) return maid.m_21230_();
        // Negative totals show as 0 and fractions are dropped, so 41.9 displays as 41.
        return (int) Math.floor(Math.max(0.0D, multiplied));
    }
}
