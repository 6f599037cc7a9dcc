/*
 * Carries a maid's entity id and behavior-mode ordinal to the client and stores them in
 * BehaviorClientCache on arrival. encode writes an int, then a byte; decode reads them back in
 * that order, so the two methods must stay in step.
 */
package com.obrera.maidupgrades.behavior;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.function.Supplier;

/** S2C: maid behavior mode changed. */
public final class BehaviorSyncPacket {
    public final int maidId;
    public final int mode;

    public BehaviorSyncPacket(int maidId, int mode) {
        this.maidId = maidId;
        this.mode = mode;
    }

    public void encode(Object buf) {
        try {
            MaidReflectionHelper.invokeCompatible(buf, "writeInt", maidId);
            MaidReflectionHelper.invokeCompatible(buf, "writeByte", mode);
        } catch (Throwable ignored) {
        }
    }

    public static BehaviorSyncPacket decode(Object buf) {
        Object maidId = MaidReflectionHelper.invokeFirst(buf, new String[]{"readInt"});
        // Unsigned read is tried first, then signed. An unreadable id becomes -1 and an unreadable
        // mode becomes the AGGRESSIVE ordinal.
        Object mode = MaidReflectionHelper.invokeFirst(buf, new String[]{"readUnsignedByte", "readByte"});
        return new BehaviorSyncPacket(
            maidId instanceof Number ? ((Number) maidId).intValue() : -1,
            mode instanceof Number ? ((Number) mode).intValue() : BehaviorMode.AGGRESSIVE.ordinal()
        );
    }

    public void handle(Object contextValue) {
        // Accepts either the context itself or a supplier of it.
        Object context = contextValue instanceof Supplier<?> supplier ? supplier.get() : contextValue;
        BehaviorClientCache.set(maidId, mode);
        if (context != null) {
            try {
                MaidReflectionHelper.invokeFirst(context, new String[]{"setPacketHandled"}, Boolean.TRUE);
            } catch (Throwable ignored) {
            }
        }
    }
}
