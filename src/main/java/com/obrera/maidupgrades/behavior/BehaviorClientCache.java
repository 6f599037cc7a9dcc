/*
 * Holds the last behavior-mode ordinal received per maid entity id, in a concurrent map so
 * packet-handler writes and reads from other threads can overlap.
 */
package com.obrera.maidupgrades.behavior;

import java.util.concurrent.ConcurrentHashMap;

/** Client-only cache populated by {@link BehaviorSyncPacket}. */
public final class BehaviorClientCache {
    private static final ConcurrentHashMap<Integer, Integer> MODES = new ConcurrentHashMap<>();

    private BehaviorClientCache() {
    }

    /**
     * Returns fallback until a packet for that id arrives.
     */
    public static int get(int maidId, int fallback) {
        return MODES.getOrDefault(maidId, fallback);
    }

    public static void set(int maidId, int ordinal) {
        MODES.put(maidId, ordinal);
    }
}
