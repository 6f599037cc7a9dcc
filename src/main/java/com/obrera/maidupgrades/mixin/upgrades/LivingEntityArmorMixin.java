/*
 * For maids only, answers m_21230_, and m_21133_ for the armor attribute, with a total computed
 * here from the attribute's base value and modifiers. No upper bound is applied; only negative
 * totals are raised to 0. Any other entity, a missing attribute or a non-finite total falls
 * through to the original method.
 */
package com.obrera.maidupgrades.mixin.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityArmorMixin {
    @Inject(method = "m_21230_", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidUpgrades$useUncappedMaidArmor(CallbackInfoReturnable<Integer> cir) {
        // this is cast to Object for the pattern match because the mixin class is not itself an
        // EntityMaid subtype. Players and other mobs skip the whole branch.
        if ((Object) this instanceof EntityMaid maid) {
            AttributeInstance armor = maid.m_21051_(Attributes.f_22284_);
            if (armor == null) return;
            double value = maidUpgrades$calculateUncappedValue(armor);
            if (!Double.isFinite(value)) return;
            // Negative totals become 0 and the rest are floored, so 23.7 gives 23. The int cast
            // only ever sees a finite value.
            cir.setReturnValue((int) Math.floor(Math.max(0.0D, value)));
        }
    }

    @Inject(method = "m_21133_", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidUpgrades$useUncappedMaidArmorAttribute(Attribute attribute, CallbackInfoReturnable<Double> cir) {
        // Only the armor attribute is intercepted; every other attribute still goes through the
        // original m_21133_.
        if ((Object) this instanceof EntityMaid maid && attribute == Attributes.f_22284_) {
            AttributeInstance armor = maid.m_21051_(Attributes.f_22284_);
            if (armor == null) return;
            double value = maidUpgrades$calculateUncappedValue(armor);
            if (!Double.isFinite(value)) return;
            // Unlike the int variant, the double is returned without flooring, so 23.7 stays 23.7.
            cir.setReturnValue(Math.max(0.0D, value));
        }
    }

    /**
     * Applies the three modifier stages in turn. Additions are summed onto the base. Each
     * MULTIPLY_BASE adds the post-addition value times its amount. Each MULTIPLY_TOTAL multiplies
     * the running total by one plus its amount. Example: base 10 with additions 5 and 5 gives 20;
     * a MULTIPLY_BASE of 0.5 gives 20 + 10 = 30; a MULTIPLY_TOTAL of 0.2 gives 30 × 1.2 = 36.
     */
    private static double maidUpgrades$calculateUncappedValue(AttributeInstance instance) {
        double value = instance.m_22115_();
        for (AttributeModifier modifier : instance.m_22104_(AttributeModifier.Operation.ADDITION)) {
            value += modifier.m_22218_();
        }
        // Every MULTIPLY_BASE step scales the post-addition value, not the running total. Two 0.5
        // modifiers on 20 therefore give 20 + 10 + 10 = 40 rather than compounding.
        double multiplied = value;
        for (AttributeModifier modifier : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
            multiplied += value * modifier.m_22218_();
        }
        for (AttributeModifier modifier : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            multiplied *= 1.0D + modifier.m_22218_();
        }
        return multiplied;
    }
}
