/*
 * Registers the client-to-server home packet on the shared mod channel and sends it. register runs
 * at most once successfully and send calls it first, so the first send also registers.
 */
package com.obrera.maidupgrades.home.network;

import com.obrera.maidupgrades.upgrades.network.ModNetwork;

import net.minecraftforge.network.NetworkDirection;

public final class MaidHomeNetwork {
    private static boolean registered;
    private MaidHomeNetwork() {}

    public static synchronized void register() {
        if (registered) return;
        try {
            // Discriminator 30 identifies MaidHomePacket on the shared channel and must not
            // collide with other messages on it.
            ModNetwork.CHANNEL.messageBuilder(MaidHomePacket.class, 30, NetworkDirection.PLAY_TO_SERVER)
                    .encoder((packet, buffer) -> packet.encode(buffer))
                    .decoder(MaidHomePacket::decode)
                    .consumerNetworkThread((packet, context) -> packet.handle(context))
                    .add();
            // The flag is set only after add succeeds, so a failed registration is tried again on
            // the next call.
            registered = true;
        } catch (Throwable ignored) {}
    }

    public static void send(int maidId, int action) {
        register();
        ModNetwork.CHANNEL.sendToServer(new MaidHomePacket(maidId, action));
    }
}
