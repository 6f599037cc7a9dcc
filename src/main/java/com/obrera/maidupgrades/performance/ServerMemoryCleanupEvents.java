/*
 * Forge listeners for server-side cleanup: a player's logout drops that player's pending-return
 * entry, and a stopped server wipes the shared per-maid and tracking caches through
 * OptimizationHooks, so nothing carries into the next server start.
 */
package com.obrera.maidupgrades.performance;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Keeps server-wide temporary caches from retaining disconnected players or stopped servers. */
public final class ServerMemoryCleanupEvents {
  private ServerMemoryCleanupEvents() {}

  @SubscribeEvent
  public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
    OptimizationHooks.removePendingReturnFromEvent(event);
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    OptimizationHooks.clearCommonCaches();
  }
}
