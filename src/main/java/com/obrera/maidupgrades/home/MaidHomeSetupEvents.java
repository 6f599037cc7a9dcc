/*
 * Listens for the mod-bus common setup event and queues
 * MaidHomeChunkLoader.registerValidationCallback with enqueueWork, so the forced-chunk validation
 * callback is installed during startup.
 */
package com.obrera.maidupgrades.home;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MaidHomeSetupEvents {

    private MaidHomeSetupEvents() {
    }

    @SubscribeEvent
    public static void onCommonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(MaidHomeChunkLoader::registerValidationCallback);
    }
}
