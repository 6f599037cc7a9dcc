/*
 * Carries a maid id and an action code from client to server and carries out the action for the
 * sending player. encode writes the id as an int and the action as a byte, and decode reads them
 * back, using -1 for anything it cannot read. handle queues handleServer on the context's work
 * queue when it can, and handleServer checks that the target is a maid owned by the sender before
 * dispatching on the action code to behavior selection, behavior sync or home, stop and follow
 * actions.
 */
package com.obrera.maidupgrades.home.network;

import com.obrera.maidupgrades.behavior.BehaviorSyncNetwork;
import com.obrera.maidupgrades.behavior.MaidBehaviorData;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.home.MaidHomeChunkLoader;
import com.obrera.maidupgrades.home.MaidHomeData;
import com.obrera.maidupgrades.remote.RemoteMaidActions;
import com.obrera.maidupgrades.remote.RemoteMaidFollowActions;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Supplier;

public final class MaidHomePacket {
    public final int maidId;
    public final int action;

    public MaidHomePacket(int maidId, int action) {
        this.maidId = maidId;
        this.action = action;
    }

    public void encode(Object buffer) {
        try { MaidReflectionHelper.invokeCompatible(buffer, "writeInt", maidId); } catch (Throwable ignored) {}
        try { MaidReflectionHelper.invokeCompatible(buffer, "writeByte", action); } catch (Throwable ignored) {}
    }

    public static MaidHomePacket decode(Object buffer) {
        Object id = MaidReflectionHelper.invokeFirst(buffer, new String[] {"readInt"});
        // The unsigned read is tried first, giving an action in 0 to 255; a missing id or action
        // becomes -1, which handleServer rejects for the id and matches no branch for the action.
        Object action = MaidReflectionHelper.invokeFirst(buffer, new String[] {"readUnsignedByte", "readByte"});
        return new MaidHomePacket(id instanceof Number ? ((Number) id).intValue() : -1,
                action instanceof Number ? ((Number) action).intValue() : -1);
    }

    public void handle(Object context) {
        // Accepts either the context itself or a supplier of it.
        Object ctx = context instanceof Supplier<?> ? ((Supplier<?>) context).get() : context;
        if (ctx == null) return;
        Runnable task = () -> handleServer(ctx);
        boolean enqueued = false;
        try {
            // The first public one-argument enqueueWork method taking a Runnable receives the
            // task; if none is found or invoking fails, the task runs inline on the current
            // thread.
            for (Method method : ctx.getClass().getMethods()) {
                if (method.getName().equals("enqueueWork") && method.getParameterCount() == 1
                        && Runnable.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.invoke(ctx, task);
                    enqueued = true;
                    break;
                }
            }
        } catch (Throwable ignored) {}
        if (!enqueued) task.run();
        // The packet is marked handled whether the task was queued or run inline.
        try { MaidReflectionHelper.invokeFirst(ctx, new String[] {"setPacketHandled"}, Boolean.TRUE); } catch (Throwable ignored) {}
    }

    private void handleServer(Object ctx) {
        try {
            Object player = MaidReflectionHelper.invokeFirst(ctx, new String[] {"getSender"});
            if (player == null || maidId < 0) return;
            Object level = MaidReflectionHelper.field(player, "f_19853_", "level");
            if (level == null) level = MaidReflectionHelper.invokeFirst(player, new String[] {"m_9236_", "level"});
            if (level == null) return;
            Object entity = MaidReflectionHelper.invokeFirst(level, new String[] {"m_6815_", "getEntity"}, maidId);
            // The entity must be a maid and owned by the sender; otherwise the packet does
            // nothing.
            if (entity == null || !isMaid(entity) || !ownedBy(entity, player)) return;
            // Action 14 only sends the maid's current behavior ordinal back to the sender,
            // changing nothing.
            if (action == 14) {
                BehaviorSyncNetwork.sendToPlayer(player, maidId, MaidBehaviorData.ordinal(entity));
                return;
            }
            // Actions 10 to 13 pick behavior index 0 to 3, e.g. action 12 applies index 2 and
            // echoes 2 back to the sender.
            if (action >= 10 && action <= 13) {
                int index = action - 10;
                MaidBehaviorData.applySelection(entity, index);
                BehaviorSyncNetwork.sendToPlayer(player, maidId, index);
                return;
            }
            // The home switch gates only the home actions 0 to 4.
            if (!SystemFeatureConfig.homeEnabled()) return;
            // Actions 2 and 3 both stop the maid and leave it idle.
            if (action == 2 || action == 3) {
                RemoteMaidActions.stopAndIdle(entity);
            } else if (action == 4) {
                RemoteMaidFollowActions.followOwner(entity);
            } else if (action == 0) {
                // The home chunk loading is released before a new home is marked, and again before
                // a trip home starts; the owner is told only when marking or starting succeeds.
                MaidHomeChunkLoader.release(entity);
                if (MaidHomeData.markHome(entity)) MaidHomeMessages.marked(entity);
            } else if (action == 1) {
                MaidHomeChunkLoader.release(entity);
                if (MaidHomeData.startGoHome(entity)) MaidHomeMessages.going(entity);
            }
        } catch (Throwable ignored) {}
    }

    private static boolean isMaid(Object entity) {
        if (entity == null) return false;
        Class<?> cursor = entity.getClass();
        // Walks the class chain so subclasses of the maid entity class also qualify.
        while (cursor != null) {
            if ("com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid".equals(cursor.getName())) return true;
            cursor = cursor.getSuperclass();
        }
        return false;
    }

    private static boolean ownedBy(Object maid, Object player) {
        // A Boolean answer from the ownership check is used directly; otherwise the maid's owner
        // UUID must be present and equal the player's UUID.
        Object owned = MaidReflectionHelper.invokeFirst(maid, new String[] {"m_21830_", "isOwnedBy"}, player);
        if (owned instanceof Boolean) return (Boolean) owned;
        Object ownerId = MaidReflectionHelper.invokeFirst(maid, new String[] {"m_21805_", "getOwnerUUID"});
        UUID playerId = MaidReflectionHelper.uuid(player);
        return ownerId instanceof UUID && playerId != null && ownerId.equals(playerId);
    }
}
