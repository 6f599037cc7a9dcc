/*
 * Adds the task-skill request (client to server, id 20) and sync (server to client, id 21)
 * messages to ModNetwork.CHANNEL. It also offers send helpers for each direction.
 */
package com.obrera.maidupgrades.upgrades.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;

public final class TaskSkillNetwork {
    /**
     * Lets both ModNetwork.register and the common-setup hook call register without the two
     * messages being added twice.
     */
    private static boolean registered;

    private TaskSkillNetwork() {
    }

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Defers registration to the setup work queue and does not register immediately.
        event.enqueueWork(TaskSkillNetwork::register);
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ModNetwork.CHANNEL.messageBuilder(TaskSkillRequestPacket.class, 20, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TaskSkillRequestPacket::encode)
                .decoder(TaskSkillRequestPacket::decode)
                .consumerNetworkThread(TaskSkillRequestPacket::handle)
                .add();
        ModNetwork.CHANNEL.messageBuilder(TaskSkillSyncPacket.class, 21, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TaskSkillSyncPacket::encode)
                .decoder(TaskSkillSyncPacket::decode)
                .consumerNetworkThread(TaskSkillSyncPacket::handle)
                .add();
    }

    public static void request(int maidId) {
        ModNetwork.CHANNEL.sendToServer(new TaskSkillRequestPacket(maidId));
    }

    public static void sendTo(ServerPlayer player, TaskSkillSyncPacket packet) {
        // A null player or packet is silently dropped.
        if (player == null || packet == null) {
            return;
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
