/*
 * Swaps each 5.0F literal in the static takeLogic method of StorageAndTakePowerMessage for 50.0F.
 * This is the same figure the sibling mixins use for the capability, command, GUI and pickup.
 */
package com.obrera.maidupgrades.mixin.upgrades;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the 5-point cap of the beacon take logic to 50.
 */
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.network.message.StorageAndTakePowerMessage", remap = false)
public abstract class PowerBeaconTransferMixin {
    @ModifyConstant(
            method = "takeLogic",
            constant = @Constant(floatValue = 5.0F),
            remap = false)
    private static float maidUpgrades$raiseBeaconTakeLimit(float original) {
        return 50.0F;
    }
}
