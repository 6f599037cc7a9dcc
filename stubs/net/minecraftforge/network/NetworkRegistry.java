// Stand-in for Forge's NetworkRegistry: creates channels and holds the one in-process client connection (set by the launcher).
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();
    private static volatile ServerPlayer connectedPlayer;

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.add(channel);
        return channel;
    }

    /**
     * Connects the in-process client as the given server player (single-player login). Both sides run the same
     * channel versions, so a channel whose predicates reject its own version refuses the connection.
     */
    public static void connect(ServerPlayer player) {
        for (SimpleChannel channel : CHANNELS) {
            if (!channel.acceptsOwnVersion()) {
                throw new IllegalStateException("Channel " + channel.getName() + " rejects its own protocol version");
            }
        }
        connectedPlayer = player;
    }

    public static void disconnect() {
        connectedPlayer = null;
    }

    /** The server player whose client runs in this process, or null when no client is connected. */
    public static ServerPlayer getConnectedPlayer() {
        return connectedPlayer;
    }
}
