/*
 * Registers a server-to-client behavior-mode message on a channel found by reflection, then sends
 * that message to single players. register looks up the channel and the client-bound direction by
 * class name, opens a message builder with id 31, and chains encoder, decoder and a network-thread
 * handler before adding it. A static flag limits registration to one success, and sendToPlayer
 * calls register first, so no separate setup call is needed. Any reflective failure is swallowed
 * and leaves the flag false, so the next call tries again.
 */
package com.obrera.maidupgrades.behavior;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Registers the behavior-sync packet on the existing maid_upgrades channel. */
public final class BehaviorSyncNetwork {
    private static boolean registered;

    private BehaviorSyncNetwork() {
    }

    /**
     * Synchronized so two threads cannot both pass the flag check and register the message twice.
     */
    public static synchronized void register() {
        if (registered) return;
        try {
            Class<?> networkClass = Class.forName("com.obrera.maidupgrades.upgrades.network.ModNetwork");
            Object channel = networkClass.getField("CHANNEL").get(null);
            Class<?> direction = Class.forName("net.minecraftforge.network.NetworkDirection");
            Object toClient = direction.getField("PLAY_TO_CLIENT").get(null);
            Object builder = MaidReflectionHelper.invokeCompatible(channel, "messageBuilder", BehaviorSyncPacket.class, 31, toClient);

            BiConsumer<BehaviorSyncPacket, Object> encode = (packet, buf) -> packet.encode(buf);
            Function<Object, BehaviorSyncPacket> decode = BehaviorSyncPacket::decode;
            // Lambdas adapt the packet's Object-typed methods to the builder's functional
            // parameters.
            BiConsumer<BehaviorSyncPacket, Object> handle = (packet, context) -> packet.handle(context);

            // Each builder call returns the builder to chain on.
            Object withEncoder = MaidReflectionHelper.invokeCompatible(builder, "encoder", encode);
            Object withDecoder = MaidReflectionHelper.invokeCompatible(withEncoder, "decoder", decode);
            Object withConsumer = MaidReflectionHelper.invokeCompatible(withDecoder, "consumerNetworkThread", handle);
            MaidReflectionHelper.invokeCompatible(withConsumer, "add");
            // Reached only after add succeeds; an exception earlier in the chain skips this line.
            registered = true;
        } catch (Throwable ignored) {
        }
    }

    public static void sendToPlayer(Object player, int maidId, int modeOrdinal) {
        register();
        try {
            Class<?> networkClass = Class.forName("com.obrera.maidupgrades.upgrades.network.ModNetwork");
            Object channel = networkClass.getField("CHANNEL").get(null);
            Class<?> distributor = Class.forName("net.minecraftforge.network.PacketDistributor");
            Object target = distributor.getField("PLAYER").get(null);
            // The PLAYER target takes a supplier of the receiving player, so the player is wrapped
            // in a lambda.
            Supplier<?> playerSupplier = () -> player;
            Object suppliedTarget = MaidReflectionHelper.invokeCompatible(target, "with", playerSupplier);
            MaidReflectionHelper.invokeCompatible(channel, "send", suppliedTarget, new BehaviorSyncPacket(maidId, modeOrdinal));
        } catch (Throwable ignored) {
        }
    }
}
