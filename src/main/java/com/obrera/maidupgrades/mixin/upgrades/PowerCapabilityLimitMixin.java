/*
 * Both add and set of PowerCapability have every 5.0F literal replaced with 50.0F. A single
 * handler serves both methods because its method attribute lists them together.
 */
package com.obrera.maidupgrades.mixin.upgrades;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability", remap = false)
public abstract class PowerCapabilityLimitMixin {
    @ModifyConstant(
            method = {"add", "set"},
            constant = @Constant(floatValue = 5.0F),
            remap = false)
    private float maidUpgrades$raisePowerLimit(float original) {
        return 50.0F;
    }
}
