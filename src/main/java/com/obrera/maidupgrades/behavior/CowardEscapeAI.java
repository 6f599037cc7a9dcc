/*
 * Runs on server ticks for maids that pass cowardAllowed: it suppresses combat, finds the nearest
 * hostile within 12 blocks and walks the maid 10 blocks straight away from it. Per-maid progress
 * lives in STATES, keyed by UUID. A threat is rescanned every 6 steps or whenever it is missing or
 * dead, and a new path is issued at most every 4 steps. When the maid barely moves, a stuck
 * counter rises until obstacle clearing is called along the flee direction. clear drops a maid's
 * state, and isEscaping reports an active flight to other code.
 */
package com.obrera.maidupgrades.behavior;

import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.HomeNavigationV3;
import com.obrera.maidupgrades.home.MaidObstacleClearing;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Active escape AI for maids set to {@link BehaviorMode#COWARD}.
 * <p>
 * Escape uses basic movement only: pick a flee direction away from the nearest
 * threat and {@code navigation.moveTo} with light obstacle probes when stuck.
 */
@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CowardEscapeAI {
    /**
     * An entry stays until clear is called for that maid.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Classes loaded on first use by the three accessors below and cached afterwards.
     */
    private static volatile Class<?> LIVING_CLASS;
    private static volatile Class<?> ENEMY_CLASS;
    private static volatile Class<?> AABB_CLASS;

    private CowardEscapeAI() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!MaidBehaviorData.isMaid(entity) || !HomeNavigationV3.cowardAllowed(entity)) return;

        Object level = MaidReflectionHelper.level(entity);
        if (level == null || MaidReflectionHelper.clientLevel(level)) return;
        // Runs before any threat check, so combat is stripped even with no threat near;
        // suppressCombat does nothing for modes that allow attacking.
        MaidBehaviorData.suppressCombat(entity);

        UUID uuid = MaidReflectionHelper.uuid(entity);
        if (uuid == null) return;
        State state = STATES.computeIfAbsent(uuid, ignored -> new State());

        // Wall-clock 50 ms steps, not game ticks, kept as a long so the count never wraps.
        long tick = System.currentTimeMillis() / 50L;
        // Example: last scan at step 100 with a live threat gives no rescan at step 103; at step
        // 106 a rescan runs regardless.
        if (tick - state.lastScan >= 6 || state.threat == null || !alive(state.threat)) {
            state.threat = findThreat(entity, level, 12.0D);
            state.lastScan = tick;
        }

        Object threat = state.threat;
        if (threat == null) {
            // Only a maid that was fleeing gets MaidObstacleClearing.clear, and only on its first
            // tick without a threat.
            if (state.wasEscaping) {
                try {
                    MaidObstacleClearing.clear(entity);
                } catch (Throwable ignored) {
                }
            }
            state.wasEscaping = false;
            state.resetProgress();
            return;
        }
        state.wasEscaping = true;

        double x = MaidReflectionHelper.x(entity);
        double y = MaidReflectionHelper.y(entity);
        double z = MaidReflectionHelper.z(entity);
        double tx = MaidReflectionHelper.x(threat);
        double tz = MaidReflectionHelper.z(threat);

        double dx = x - tx;
        double dz = z - tz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Maid and threat share a spot, so the maid flees along +x instead of dividing by nearly
        // zero.
        if (len < 0.001D) {
            dx = 1.0D;
            dz = 0.0D;
            len = 1.0D;
        }
        // The direction becomes a unit vector: dx=3, dz=4 gives 0.6 and 0.8, placing the goal 6
        // and 8 blocks away along x and z.
        dx /= len;
        dz /= len;

        double goalX = x + dx * 10.0D;
        double goalZ = z + dz * 10.0D;
        if (tick - state.lastNav >= 4) {
            // Keeps the maid's current y and uses speed factor 1.15.
            MaidReflectionHelper.navigate(entity, goalX, y, goalZ, 1.15D);
            state.lastNav = tick;
        }

        // With no stored position the movement counts as 1.0, so the first tick never counts as
        // stuck.
        double moved = state.hasPos ? Math.sqrt((x - state.x) * (x - state.x) + (z - state.z) * (z - state.z)) : 1.0D;
        // Each tick moving under 0.12 adds 4, so five slow ticks in a row reach the threshold of
        // 20; any faster tick resets the counter.
        if (moved < 0.12D) state.stuck += 4;
        else state.stuck = 0;
        state.x = x;
        state.z = z;
        state.hasPos = true;

        if (state.stuck >= 20) {
            MaidObstacleClearing.tickGeneral(entity, (int) tick, dx, dz);
            // Dropping back to 20 keeps clearing active on later ticks while bounding the counter.
            if (state.stuck > 80) {
                state.stuck = 20;
            }
        }
    }

    /** Drops the escape state kept for this maid. */
    public static void clear(Object maid) {
        UUID uuid = MaidReflectionHelper.uuid(maid);
        if (uuid != null) STATES.remove(uuid);
    }

    /** True while a coward maid is fleeing a live threat. */
    public static boolean isEscaping(Object maid) {
        if (maid == null || !MaidBehaviorData.isCoward(maid)) return false;
        UUID uuid = MaidReflectionHelper.uuid(maid);
        if (uuid == null) return false;
        State state = STATES.get(uuid);
        // A dead threat makes this false before the next rescan clears it.
        return state != null && state.wasEscaping && state.threat != null && alive(state.threat);
    }

    private static Object findThreat(Object maid, Object level, double radius) {
        try {
            Class<?> living = livingClass();
            Class<?> aabb = aabbClass();
            double x = MaidReflectionHelper.x(maid);
            double y = MaidReflectionHelper.y(maid);
            double z = MaidReflectionHelper.z(maid);
            // Box extends radius in every direction from the maid, so it is 24 blocks wide for
            // radius 12.
            Object box = aabb.getConstructor(double.class, double.class, double.class, double.class, double.class, double.class)
                .newInstance(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
            // Filter runs inside the level query; the loop below re-checks hostile on the results.
            Predicate<Object> filter = e -> e != maid && alive(e) && hostile(e, maid);
            Object entities = MaidReflectionHelper.invokeFirst(
                level,
                new String[]{"getEntitiesOfClass", "m_6443_"},
                living,
                box,
                filter
            );
            if (!(entities instanceof Iterable<?> iterable)) return null;
            Object best = null;
            double bestDist = Double.MAX_VALUE;
            for (Object candidate : iterable) {
                if (!hostile(candidate, maid)) continue;
                double cx = MaidReflectionHelper.x(candidate) - x;
                double cz = MaidReflectionHelper.z(candidate) - z;
                // Squared horizontal distance; height is ignored, and the first of equally near
                // candidates wins.
                double distance = cx * cx + cz * cz;
                if (distance < bestDist) {
                    bestDist = distance;
                    best = candidate;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hostile(Object candidate, Object maid) {
        if (candidate == null) return false;
        try {
            // Any Enemy counts as hostile; otherwise only an entity whose current target is this
            // maid counts.
            if (enemyClass().isInstance(candidate)) return true;
        } catch (Throwable ignored) {
        }
        try {
            return MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_5448_", "getTarget"}) == maid;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean alive(Object entity) {
        if (entity == null) return false;
        try {
            Object result = MaidReflectionHelper.invokeFirst(entity, new String[]{"m_6084_", "isAlive"});
            // A non-Boolean result or a failed call counts as alive.
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static Class<?> livingClass() throws Exception {
        if (LIVING_CLASS == null) LIVING_CLASS = Class.forName("net.minecraft.world.entity.LivingEntity");
        return LIVING_CLASS;
    }

    private static Class<?> enemyClass() throws Exception {
        if (ENEMY_CLASS == null) ENEMY_CLASS = Class.forName("net.minecraft.world.entity.monster.Enemy");
        return ENEMY_CLASS;
    }

    private static Class<?> aabbClass() throws Exception {
        if (AABB_CLASS == null) AABB_CLASS = Class.forName("net.minecraft.world.phys.AABB");
        return AABB_CLASS;
    }

    /**
     * lastScan and lastNav are 50 ms step counts; x and z hold the last horizontal position and
     * are meaningful only when hasPos is set.
     */
    private static final class State {
        Object threat;
        long lastScan;
        long lastNav;
        int stuck;
        double x;
        double z;
        boolean hasPos;
        boolean wasEscaping;

        /**
         * The threat and timers are kept; only movement tracking restarts.
         */
        void resetProgress() {
            stuck = 0;
            hasPos = false;
        }
    }
}
