/*
 * Changes where EntityMaid.pickupItem puts picked-up items: its call to getAvailableInv is
 * replaced by getAvailableBackpackInv on the same maid.
 */
package com.obrera.maidupgrades.mixin.inventory;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraftforge.items.wrapper.CombinedInvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidPickupBackpackMixin {
    @Redirect(method = "pickupItem",
            at = @At(value = "INVOKE", target = "Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;getAvailableInv(Z)Lnet/minecraftforge/items/wrapper/CombinedInvWrapper;"),
            remap = false)
    private CombinedInvWrapper maidUpgrades$pickupIntoBackpackOnly(EntityMaid maid, boolean mainHand) {
        // The mainHand flag of the replaced call is ignored, so whatever value pickupItem passes,
        // the backpack inventory is returned.
        return maid.getAvailableBackpackInv();
    }
}
