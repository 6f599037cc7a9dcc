/*
 * Replaces each 5.0F literal in the static get method of PowerCommand with 50.0F. The command's
 * literal then matches the one PowerCapabilityLimitMixin puts into PowerCapability's add and set.
 */
package com.obrera.maidupgrades.mixin.upgrades;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.command.subcommand.PowerCommand", remap = false)
public abstract class PowerCommandMixin {
    @ModifyConstant(
            method = "get",
            constant = @Constant(floatValue = 5.0F),
            remap = false)
    private static float maidUpgrades$raisePowerCommandLimit(float original) {
        return 50.0F;
    }
}
