/*
 * Keeps, per maid, a wait counter for the current target and a set of coordinates marked as
 * unreachable. tick counts consecutive calls with the same target and reports a timeout.
 * markUnreached records a failed coordinate and resets the counter, and isUnreached queries that
 * set. clearTargetTimer resets only the counter, while clearOrder drops everything for the maid.
 * All state lives in a WeakHashMap guarded by its own lock.
 */
package com.obrera.maidupgrades.mining;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 按女仆记录当前目标的等待时间和未能到达的目标坐标。
 *
 * <p>对同一个目标累计等待到 100 tick 时判定为超时；失败坐标会被记住，
 * 直到整批任务被清除。</p>
 */
public final class MiningUnreachedTargetTracker {
    /**
     * The first call on a new target sets the count to 1, so the 100th consecutive call with the
     * same coordinates returns true.
     */
    private static final int START_TIMEOUT_TICKS = 100;

    private static final Map<Object, State> STATES = new WeakHashMap<>();

    private MiningUnreachedTargetTracker() {}

    /** 同一目标连续等待达到超时时返回 true；本 tick 刚传送时重置计时。 */
    public static boolean tick(Object support, int x, int y, int z, boolean teleportedThisTick) {
        if (support == null) return false;
        synchronized (STATES) {
            State state = STATES.computeIfAbsent(support, ignored -> new State());
            if (teleportedThisTick) {
                // 刚刚重新靠近目标，重置等待计时。
                state.hasCurrent = false;
                state.waitTicks = 0;
                return false;
            }

            // A new or different target restarts counting at 1 and never times out on that call.
            if (!state.hasCurrent || state.x != x || state.y != y || state.z != z) {
                state.hasCurrent = true;
                state.x = x;
                state.y = y;
                state.z = z;
                state.waitTicks = 1;
                return false;
            }

            // The counter is capped at the limit, so once reached it keeps returning true until
            // the target changes, a teleport happens or the timer is cleared.
            if (state.waitTicks < START_TIMEOUT_TICKS) state.waitTicks++;
            return state.waitTicks >= START_TIMEOUT_TICKS;
        }
    }

    /** 记录未能到达的方块，并重置当前目标计时。 */
    public static void markUnreached(Object support, int x, int y, int z) {
        if (support == null) return;
        synchronized (STATES) {
            State state = STATES.computeIfAbsent(support, ignored -> new State());
            // Duplicates are absorbed by the set, and it keeps growing until clearOrder.
            state.unreached.add(key(x, y, z));
            state.hasCurrent = false;
            state.waitTicks = 0;
        }
    }

    public static boolean isUnreached(Object support, int x, int y, int z) {
        if (support == null) return false;
        synchronized (STATES) {
            // Uses get rather than computeIfAbsent, so a query never creates state.
            State state = STATES.get(support);
            return state != null && state.unreached.contains(key(x, y, z));
        }
    }

    /** 只重置当前目标计时，保留已记录的失败坐标。 */
    public static void clearTargetTimer(Object support) {
        if (support == null) return;
        synchronized (STATES) {
            State state = STATES.get(support);
            if (state != null) {
                state.hasCurrent = false;
                state.waitTicks = 0;
            }
        }
    }

    /** 丢弃该女仆的计时和全部失败记录。 */
    public static void clearOrder(Object support) {
        if (support == null) return;
        synchronized (STATES) { STATES.remove(support); }
    }

    /**
     * Commas separate the signed values, so distinct coordinates always give distinct keys.
     */
    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    private static final class State {
        boolean hasCurrent;
        int x;
        int y;
        int z;
        int waitTicks;
        final Set<String> unreached = new HashSet<>();
    }
}
