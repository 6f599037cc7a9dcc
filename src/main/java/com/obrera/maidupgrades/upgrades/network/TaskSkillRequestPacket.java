/*
 * Answers a client's request for a maid's task skill data. The client sends only the maid's entity
 * id. On the server the handler resolves that id in the sender's level and checks that it is an
 * EntityMaid. It then sends one TaskSkillSyncPacket for each supported task in the fixed list,
 * except the maid's current task. Last it calls TaskSkillService.sendSync.
 */
package com.obrera.maidupgrades.upgrades.network;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.TaskSkillConfig;
import com.obrera.maidupgrades.upgrades.TaskSkillService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class TaskSkillRequestPacket {
    private static final String NAMESPACE = "touhou_little_maid:";
    /**
     * Each path is prefixed with NAMESPACE to form the task id, for example
     * "touhou_little_maid:farm".
     */
    private static final String[] TASK_PATHS = {
            "attack", "ranged_attack", "crossbow_attack", "danmaku_attack", "trident_attack",
            "farm", "sugar_cane", "melon", "cocoa", "honey", "grass", "snow",
            "shears", "milk", "torch", "fishing", "extinguishing", "feed", "feed_animal"
    };

    public final int maidId;

    public TaskSkillRequestPacket(int maidId) {
        this.maidId = maidId;
    }

    public static void encode(TaskSkillRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.maidId);
    }

    public static TaskSkillRequestPacket decode(FriendlyByteBuf buf) {
        return new TaskSkillRequestPacket(buf.readInt());
    }

    public static void handle(TaskSkillRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The queued work runs on the main server thread, because the entity lookup and service
        // reads touch world state.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            Entity entity = player.m_9236_().m_6815_(packet.maidId);
            // Unknown ids and entities that are not maids end the request with no reply.
            if (!(entity instanceof EntityMaid)) {
                return;
            }
            EntityMaid maid = (EntityMaid) entity;
            String activeTaskId = TaskSkillService.currentTaskId(maid);
            for (String path : TASK_PATHS) {
                String taskId = NAMESPACE + path;
                // The current task is skipped here and left to the sendSync call after the loop.
                if (!taskId.equals(activeTaskId)) {
                    sendTask(player, maid, taskId);
                }
            }
            // Runs after the loop, so its packets arrive after those for the other tasks.
            TaskSkillService.sendSync(player, maid);
        });
        context.setPacketHandled(true);
    }

    private static void sendTask(ServerPlayer player, EntityMaid maid, String taskId) {
        // Ids the service does not support produce no packet.
        if (!TaskSkillService.isSupported(taskId)) {
            return;
        }
        int level = TaskSkillService.getLevel(maid, taskId);
        int xp = TaskSkillService.getXp(maid, taskId);
        // A maid at or above the configured max level gets needed = 0. For example, with max 10 a
        // level-10 maid sends 0, while level 3 sends neededForNext(3).
        int needed = level >= TaskSkillConfig.getMaxLevel() ? 0 : TaskSkillService.neededForNext(level);
        TaskSkillNetwork.sendTo(player, new TaskSkillSyncPacket(maid.m_19879_(), taskId, level, xp, needed));
    }
}
