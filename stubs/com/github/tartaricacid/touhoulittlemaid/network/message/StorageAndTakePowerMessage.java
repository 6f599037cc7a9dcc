// Stand-in for the maid host's beacon power message: the client asks to store power into a beacon or take it back.
package com.github.tartaricacid.touhoulittlemaid.network.message;

import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBeacon;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class StorageAndTakePowerMessage {
    private static final String VERSION = "1";
    /** The host's channel, carrying this message from the beacon screen to the server. */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("touhou_little_maid", "network"), () -> VERSION, VERSION::equals, VERSION::equals);

    static {
        CHANNEL.registerMessage(0, StorageAndTakePowerMessage.class, StorageAndTakePowerMessage::encode,
                StorageAndTakePowerMessage::decode, StorageAndTakePowerMessage::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    private final BlockPos pos;
    private final float power;
    private final boolean isStorage;

    public StorageAndTakePowerMessage(BlockPos pos, float power, boolean isStorage) {
        this.pos = pos;
        this.power = power;
        this.isStorage = isStorage;
    }

    public static void send(BlockPos pos, float power, boolean isStorage) {
        CHANNEL.sendToServer(new StorageAndTakePowerMessage(pos, power, isStorage));
    }

    public static void encode(StorageAndTakePowerMessage message, FriendlyByteBuf buf) {
        buf.writeInt(message.pos.m_123341_());
        buf.writeInt(message.pos.m_123342_());
        buf.writeInt(message.pos.m_123343_());
        buf.writeInt(Float.floatToIntBits(message.power));
        buf.writeByte(message.isStorage ? 1 : 0);
    }

    public static StorageAndTakePowerMessage decode(FriendlyByteBuf buf) {
        BlockPos pos = new BlockPos(buf.readInt(), buf.readInt(), buf.readInt());
        float power = Float.intBitsToFloat(buf.readInt());
        return new StorageAndTakePowerMessage(pos, power, buf.readUnsignedByte() == 1);
    }

    public static void handle(StorageAndTakePowerMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            TileEntityMaidBeacon beacon = TileEntityMaidBeacon.get(player.m_9236_(), message.pos);
            if (beacon == null) {
                return;
            }
            PowerCapability power = PowerCapability.of(player).orElseThrow();
            if (message.isStorage) {
                storageLogic(beacon, power, message.power);
            } else {
                takeLogic(beacon, power, message.power);
            }
        });
        context.setPacketHandled(true);
    }

    /** Moves power from the player into the beacon, as much as the player has and the beacon holds. */
    private static void storageLogic(TileEntityMaidBeacon beacon, PowerCapability power, float amount) {
        float moved = Math.min(Math.min(amount, power.get()), TileEntityMaidBeacon.MAX_STORAGE - beacon.getStoragePower());
        if (moved > 0.0F) {
            power.min(moved);
            beacon.setStoragePower(beacon.getStoragePower() + moved);
        }
    }

    /** Moves power from the beacon to the player, never past the player's limit of 5. */
    private static void takeLogic(TileEntityMaidBeacon beacon, PowerCapability power, float amount) {
        float room = 5.0F - power.get();
        float moved = Math.min(Math.min(amount, beacon.getStoragePower()), room);
        if (moved > 0.0F) {
            beacon.setStoragePower(beacon.getStoragePower() - moved);
            power.add(moved);
        }
    }
}
