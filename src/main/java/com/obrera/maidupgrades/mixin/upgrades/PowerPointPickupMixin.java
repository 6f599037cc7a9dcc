/*
 * Both handlers target the same lambda$playerTouch$0 lambda of EntityPowerPoint, and each
 * multiplies its literal by ten. The float 5.0F becomes 50.0F and the int 500 becomes 5000, which
 * keeps their 100-to-1 ratio.
 */
package com.obrera.maidupgrades.mixin.upgrades;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the power-point pickup cap and its matching unit count tenfold.
 */
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.item.EntityPowerPoint", remap = false)
public abstract class PowerPointPickupMixin {
    @ModifyConstant(
            method = "lambda$playerTouch$0",
            constant = @Constant(floatValue = 5.0F),
            remap = false)
    private float maidUpgrades$raisePickupPowerLimit(float original) {
        return 50.0F;
    }

    /**
     * The two literals are matched by type, intValue versus floatValue, so neither handler touches
     * the other's constant.
     */
    @ModifyConstant(
            method = "lambda$playerTouch$0",
            constant = @Constant(intValue = 500),
            remap = false)
    private int maidUpgrades$raisePickupPowerUnits(int original) {
        return 5000;
    }
}
