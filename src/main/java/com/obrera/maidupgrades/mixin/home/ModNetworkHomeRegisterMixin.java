/*
 * Appends MaidHomeNetwork.register to the end of the static ModNetwork.register method. The home
 * packet is registered on the same call, right after the original register body has finished.
 */
package com.obrera.maidupgrades.mixin.home;

import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.obrera.maidupgrades.upgrades.network.ModNetwork", remap = false)
public abstract class ModNetworkHomeRegisterMixin {
    @Inject(method = "register", at = @At("TAIL"), remap = false)
    private static void maidupgrades$registerHomePacket(CallbackInfo ci) {
        MaidHomeNetwork.register();
    }
}
