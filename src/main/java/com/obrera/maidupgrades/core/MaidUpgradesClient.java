package com.obrera.maidupgrades.core;

import com.obrera.maidupgrades.client.ui.MaidUpgradesConfigScreen;
import com.obrera.maidupgrades.upgrades.TaskSkillReliableEvents;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Client-only setup, called from the mod constructor only when the dist is CLIENT, so the screen
 * classes are never loaded on a dedicated server.
 */
public final class MaidUpgradesClient {
    private MaidUpgradesClient() {
    }

    /**
     * Gives the mod list a config button that opens the root settings screen, and subscribes the
     * client-only handlers that no @Mod.EventBusSubscriber covers.
     */
    public static void registerConfigScreen() {
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new MaidUpgradesConfigScreen(parent)));
        // Also registers ClientMemoryCleanupEvents. The call is idempotent.
        TaskSkillReliableEvents.register();
    }
}
