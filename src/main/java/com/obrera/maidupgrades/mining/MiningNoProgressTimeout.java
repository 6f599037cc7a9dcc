/*
 * On each server tick, reads the active flag and the remaining count from the maid's persistent
 * data. Per maid, a weak map tracks how many consecutive ticks that count has stayed the same, and
 * any change resets the counter. Once the counter reaches the limit while work is still
 * outstanding, timeout clears the order flags, writes a status string and stops navigation. It
 * then releases chunk loading, clears the route, obstacle and hazard helpers, and tells the owner
 * in chat. An inactive order drops its entry, so a later order starts counting afresh.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.MaidHazardBridgeAI;
import com.obrera.maidupgrades.home.MaidHomeChunkLoader;
import com.obrera.maidupgrades.home.MaidObstacleClearing;
import com.obrera.maidupgrades.home.MaidRouteNavigation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stops a Rompebloques order when the remaining quantity does not change for a bounded period.
 */
public final class MiningNoProgressTimeout {
    private static final String K_ACTIVE = "MaidUpgradesBreakBlocks_Active";
    private static final String K_REMAIN = "MaidUpgradesBreakBlocks_Remaining";
    private static final String K_HAS_TARGET = "MaidUpgradesBreakBlocks_HasTarget";
    private static final String K_STATUS = "MaidUpgradesBreakBlocks_Status";
    private static final int NO_PROGRESS_LIMIT_TICKS = 300;
    private static final String FAILURE_MESSAGE = "la maid no pudo romper ese bloque";
    /**
     * Weak keys let an unloaded maid's entry be collected; every add, lookup and removal is
     * synchronized on the map itself.
     */
    private static final Map<Object, State> STATES = new WeakHashMap<>();
    private MiningNoProgressTimeout() {}

    public static void tick(Object maid) {
        if (maid == null) return;
        Object level = MaidReflectionHelper.level(maid);
        // Client-side copies are ignored, so only the server counts ticks and ends orders.
        if (level == null || MaidReflectionHelper.clientLevel(level)) return;
        Object data = MaidReflectionHelper.persistent(maid);
        if (data == null) return;
        if (!MaidReflectionHelper.getBool(data, K_ACTIVE)) {
            synchronized (STATES) {
                STATES.remove(maid);
            }
            return;
        }
        // Negative stored values are clamped to zero, so they are treated like a finished count.
        int remaining = Math.max(0, MaidReflectionHelper.getInt(data, K_REMAIN));
        State state;
        synchronized (STATES) {
            state = STATES.get(maid);
            if (state == null) {
                // The first active tick only records the baseline; counting starts on the next
                // tick.
                STATES.put(maid, new State(remaining));
                return;
            }
        }
        if (remaining != state.lastRemaining) {
            state.lastRemaining = remaining;
            state.noProgressTicks = 0;
            return;
        }
        // A count of zero that has not changed never leads to a timeout.
        if (remaining <= 0) {
            state.noProgressTicks = 0;
            return;
        }
        state.noProgressTicks++;
        // At 300 unchanged ticks the order ends. For example, if remaining stays at 5 from the
        // baseline onward, the 300th tick after the baseline triggers the timeout, about 15
        // seconds at 20 ticks per second.
        if (state.noProgressTicks < NO_PROGRESS_LIMIT_TICKS) return;
        timeout(maid, data);
        synchronized (STATES) {
            STATES.remove(maid);
        }
    }

    private static void timeout(Object maid, Object data) {
        MaidReflectionHelper.putBool(data, K_ACTIVE, false);
        MaidReflectionHelper.putBool(data, K_HAS_TARGET, false);
        MaidReflectionHelper.putString(data, K_STATUS, "timeout_no_progress: " + FAILURE_MESSAGE);
        try { MaidReflectionHelper.stopNavigation(maid); } catch (Throwable ignored) {}
        try { MaidHomeChunkLoader.release(maid); } catch (Throwable ignored) {}
        try { MaidRouteNavigation.clear(maid); } catch (Throwable ignored) {}
        try { MaidObstacleClearing.clear(maid); } catch (Throwable ignored) {}
        try { MaidHazardBridgeAI.clear(maid); } catch (Throwable ignored) {}
        // Each name list is tried in order until one call succeeds; the message goes out only if
        // both an owner and a chat component were obtained.
        Object owner = MaidReflectionHelper.invokeFirst(maid, new String[]{"m_269323_", "getOwner"});
        if (owner != null) {
            Object component = literalComponent(FAILURE_MESSAGE);
            if (component != null) MaidReflectionHelper.invokeFirst(owner, new String[]{"sendSystemMessage", "m_213846_", "displayClientMessage", "m_5661_"}, component);
        }
    }

    private static Object literalComponent(String text) {
        try {
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            for (String name : new String[]{"literal", "m_237113_"}) {
                try { return component.getMethod(name, String.class).invoke(null, text); }
                catch (ReflectiveOperationException ignored) {}
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    private static final class State {
        int lastRemaining;
        int noProgressTicks;
        State(int remaining) { this.lastRemaining = remaining; this.noProgressTicks = 0; }
    }
}
