/*
 * Replaces every 5.0F literal in the lambda$renderPlayerPower$10 lambda of MaidBeaconGui with
 * 50.0F, the same value PowerCapabilityLimitMixin uses in add and set. No ordinal is given, so
 * each occurrence changes.
 */
package com.obrera.maidupgrades.mixin.upgrades;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.client.gui.block.MaidBeaconGui", remap = false)
public abstract class PowerBeaconGuiMixin {
    @ModifyConstant(
            method = "lambda$renderPlayerPower$10",
            constant = @Constant(floatValue = 5.0F),
            remap = false)
    private float maidUpgrades$scalePowerBarToFifty(float original) {
        return 50.0F;
    }
}
