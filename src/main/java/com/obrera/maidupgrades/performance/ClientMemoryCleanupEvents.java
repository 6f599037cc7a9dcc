/*
 * Forge listener for the client player's logout that hands off to
 * OptimizationHooks.clearClientCaches, so per-session client caches do not carry into the next
 * connection.
 */
package com.obrera.maidupgrades.performance;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Clears client caches when the player logs out. */
public final class ClientMemoryCleanupEvents {
  private ClientMemoryCleanupEvents() {}

  @SubscribeEvent
  public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
    OptimizationHooks.clearClientCaches();
  }
}
