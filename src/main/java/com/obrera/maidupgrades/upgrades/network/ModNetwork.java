/*
 * Creates the mod's single network channel and registers its messages. UpgradePacket is registered
 * under discriminator 0, and TaskSkillNetwork and BehaviorSyncNetwork then add their own messages
 * to the same CHANNEL. send is the client-side entry point for asking the server to apply an
 * upgrade.
 */
package com.obrera.maidupgrades.upgrades.network;

import com.obrera.maidupgrades.behavior.BehaviorSyncNetwork;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    private static final String VERSION = "1";
    /**
     * Both the client and server acceptance checks compare against VERSION, so peers must report
     * exactly "1" to connect on this channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("maid_upgrades", "main"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals
    );

    private ModNetwork() { }

    /**
     * Must run before any message is sent, because unregistered message classes cannot be encoded.
     */
    public static void register() {
        CHANNEL.registerMessage(
                0,
                UpgradePacket.class,
                UpgradePacket::encode,
                UpgradePacket::decode,
                UpgradePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        TaskSkillNetwork.register();
        BehaviorSyncNetwork.register();
    }

    public static void send(int entityId, UpgradeType type) {
        // Only the enum ordinal is sent, which UpgradePacket writes as a single byte.
        CHANNEL.sendToServer(new UpgradePacket(entityId, type.ordinal()));
    }
}
