/*
 * Asks the server to apply one upgrade to a maid. It carries the maid's entity id and an
 * UpgradeType ordinal. The server handler checks the ordinal against UpgradeType.values() and
 * resolves the entity. It then passes both, with the sending player, to
 * FavorUpgradeService.tryUpgrade.
 */
package com.obrera.maidupgrades.upgrades.network;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.upgrades.FavorUpgradeService;
import com.obrera.maidupgrades.upgrades.UpgradeType;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class UpgradePacket {
    public final int maidId;
    public final int type;

    public UpgradePacket(int maidId, int type) {
        this.maidId = maidId;
        this.type = type;
    }

    public static void encode(UpgradePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.maidId);
        // Only the low 8 bits of type are written.
        buf.writeByte(packet.type);
    }

    public static UpgradePacket decode(FriendlyByteBuf buf) {
        // readUnsignedByte yields 0..255, so the handler's range check is what rejects values past
        // the last enum constant.
        return new UpgradePacket(buf.readInt(), buf.readUnsignedByte());
    }

    public static void handle(UpgradePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With six constants, ordinals 6..255 are dropped here before any world lookup.
            if (player == null || packet.type < 0 || packet.type >= UpgradeType.values().length) {
                return;
            }

            Entity entity = player.f_19853_.m_6815_(packet.maidId);
            // Any id that does not resolve to an EntityMaid is ignored without a reply.
            if (entity instanceof EntityMaid) {
                EntityMaid maid = (EntityMaid) entity;
                UpgradeType type = UpgradeType.values()[packet.type];
                // FavorUpgradeService.tryUpgrade decides whether the upgrade happens.
                FavorUpgradeService.tryUpgrade(player, maid, type);
            }
        });
        context.setPacketHandled(true);
    }
}
