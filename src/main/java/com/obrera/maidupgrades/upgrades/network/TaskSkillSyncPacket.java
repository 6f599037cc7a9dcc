/*
 * Carries one task's skill level, XP and XP-to-next-level for one maid from server to client,
 * where the handler stores them in TaskSkillClientCache on the main client thread.
 */
package com.obrera.maidupgrades.upgrades.network;

import com.obrera.maidupgrades.client.cache.TaskSkillClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class TaskSkillSyncPacket {
    public final int maidId;
    public final String taskId;
    public final int level;
    public final int xp;
    public final int needed;

    public TaskSkillSyncPacket(int maidId, String taskId, int level, int xp, int needed) {
        this.maidId = maidId;
        this.taskId = taskId;
        this.level = level;
        this.xp = xp;
        this.needed = needed;
    }

    /**
     * Field order and types must match decode exactly: int maidId, the task id with limit 128,
     * then int level, xp and needed.
     */
    public static void encode(TaskSkillSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.maidId);
        buf.m_130072_(packet.taskId, 128);
        buf.writeInt(packet.level);
        buf.writeInt(packet.xp);
        buf.writeInt(packet.needed);
    }

    public static TaskSkillSyncPacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, which matches the write order in encode.
        return new TaskSkillSyncPacket(buf.readInt(), buf.m_130136_(128), buf.readInt(), buf.readInt(), buf.readInt());
    }

    /**
     * The cache update is queued and not done directly on the network thread. maidId is the entity
     * id that TaskSkillRequestPacket sent.
     */
    public static void handle(TaskSkillSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> TaskSkillClientCache.update(packet.maidId, packet.taskId, packet.level, packet.xp, packet.needed));
        context.setPacketHandled(true);
    }
}
