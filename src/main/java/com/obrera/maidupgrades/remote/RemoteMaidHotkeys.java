/*
 * Client-side Forge listener that keeps RemoteMaidClientAccess's tracked maids in step with entity
 * join, leave and level unload. It also handles two configurable keys: the remote key opens
 * RemoteMaidControlScreen, and the stop key sends action 3 for the selected or nearest owned maid.
 * Keys act only on press, only with no screen open and only while the home feature is enabled.
 */
package com.obrera.maidupgrades.remote;

import com.obrera.maidupgrades.config.GameplayKeyConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", value = Dist.CLIENT)
public final class RemoteMaidHotkeys {
    private RemoteMaidHotkeys() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        RemoteMaidClientAccess.track(event.getEntity());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        RemoteMaidClientAccess.untrack(event.getEntity());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Clearing on unload drops entity references from the old level and resets the selection.
        RemoteMaidClientAccess.clear();
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Action 1 is a key press
        if (event.getAction() != 1 || RemoteMaidClientAccess.currentScreen() != null || !SystemFeatureConfig.homeEnabled()) {
            return;
        }

        int key = event.getKey();

        if (key == GameplayKeyConfig.remoteKey()) {
            RemoteMaidControlScreen.open();
            return;
        }

        if (key == GameplayKeyConfig.stopKey()) {
            // -1 means no owned live maid is tracked, so nothing is sent.
            int id = RemoteMaidClientAccess.selectedOrNearestId();

            if (id >= 0) {
                MaidHomeNetwork.send(id, 3);
            }
        }
    }
}
