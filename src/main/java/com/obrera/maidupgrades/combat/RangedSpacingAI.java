/*
 * Keeps a maid on a ranged attack task from closing in on its target, running per tick event and
 * only on the server side. onTick filters the entity and task, measures distance, and keeps
 * per-maid retreat state in STATES keyed by UUID. While retreating it writes a walk target away
 * from the target into the maid's brain every few ticks, and falls back to a backward strafe
 * through the move control when that fails. All game calls go through reflection helpers that try
 * a list of method names in order, and onTick swallows every Throwable so a tick never throws.
 */
package com.obrera.maidupgrades.combat;

import com.obrera.maidupgrades.behavior.MaidBehaviorData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RangedSpacingAI {
    /**
     * isRanged checks this id before the RANGED list, so it is never treated as ranged.
     */
    private static final String MELEE = "touhou_little_maid:attack";
    private static final String[] RANGED = {
            "touhou_little_maid:ranged_attack", "touhou_little_maid:crossbow_attack",
            "touhou_little_maid:gun_attack", "touhou_little_maid:trident_attack",
            "touhou_little_maid:danmaku_attack"
    };
    /**
     * The two thresholds form a hysteresis band: a maid at 9 blocks keeps whatever retreat state
     * it already had.
     */
    private static final double RETREAT_START = 8.0D;
    private static final double RETREAT_STOP = 10.0D;
    /**
     * At or under this distance, spacing is dropped for every ranged task except crossbow_attack.
     */
    private static final double MELEE_SWITCH_RANGE = 4.5D;
    /**
     * Minimum tick gap between two walk-target writes or strafes for the same maid.
     */
    private static final int REFRESH_TICKS = 5;
    private static final float RETREAT_SPEED = 0.82F;
    /**
     * Entries are created on first use and removed by clearOwnSpacing when the task is not ranged,
     * the target is gone or dead, or the distance cannot be read.
     */
    private static final Map<UUID, SpacingState> STATES = new ConcurrentHashMap<>();
    /**
     * Cached memory type, resolved lazily by walkTargetMemory; volatile so every thread sees the
     * stored value.
     */
    private static volatile Object walkTargetMemory;

    private RangedSpacingAI() {
    }

    public static void onTick(Object event) {
        if (!MaidBehaviorData.allowSpecialMovementEvent(event)) return;
        try {
            Object maid = invokeCompatible(event, "getEntity");
            // An exact class-name match, so subclasses of the maid class are skipped.
            if (maid == null || !maid.getClass().getName().equals("com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid") || isClientSide(maid)) return;
            UUID id = entityUuid(maid);
            if (id == null) return;
            String task = taskUid(invokeCompatible(maid, "getTask"));
            // clearOwnSpacing erases the walk target only when this code had set it, so walk
            // targets chosen elsewhere stay intact.
            if (!isRanged(task)) { clearOwnSpacing(maid, id); return; }
            Object target = invokeFirst(maid, new String[]{"m_5448_", "getTarget"});
            if (target == null || isDead(target)) { clearOwnSpacing(maid, id); return; }
            double distance = distanceTo(maid, target);
            // distanceTo returns NaN when the call fails or returns a non-number.
            if (!Double.isFinite(distance)) { clearOwnSpacing(maid, id); return; }
            SpacingState state = STATES.computeIfAbsent(id, k -> new SpacingState());
            long tick = tickCount(maid);
            boolean crossbow = "touhou_little_maid:crossbow_attack".equals(task);
            // Example: ranged_attack at 3.0 blocks stops any retreat. Setting lastRefresh here
            // delays the next retreat step by up to REFRESH_TICKS once the maid is back out of
            // range.
            if (!crossbow && distance <= MELEE_SWITCH_RANGE) {
                if (state.active) eraseWalkTarget(maid);
                state.active = false;
                state.lastRefresh = tick;
                return;
            }
            // Without line of sight the retreat stops, but lastRefresh is kept, so a retreat that
            // resumes may act at once.
            if (!canSee(maid, target)) {
                if (state.active) eraseWalkTarget(maid);
                state.active = false;
                return;
            }
            // Start retreating below RETREAT_START, stop only once past RETREAT_STOP
            if (!state.active) {
                // Trace: at 7.0 the retreat starts; at 9.0 it continues; at 10.0 it stops; back at
                // 9.0 it stays idle until the distance drops below 8.0.
                if (distance >= RETREAT_START) return;
                state.active = true;
            } else if (distance >= RETREAT_STOP) {
                eraseWalkTarget(maid);
                state.active = false;
                return;
            }
            // Example: lastRefresh 100, so ticks 101 to 104 return here and tick 105 acts.
            if (tick - state.lastRefresh < REFRESH_TICKS) return;
            state.lastRefresh = tick;
            // Strafing is the fallback whenever any step of building or storing the walk target
            // fails.
            if (!setWalkTargetAway(maid, target)) strafeBackwards(maid, tick);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true only when the brain call completed; every missing class, method or null result
     * gives false so the caller can strafe instead.
     */
    private static boolean setWalkTargetAway(Object maid, Object target) {
        try {
            Object targetPos = invokeFirst(target, new String[]{"m_20182_", "position"});
            if (targetPos == null) return false;
            // The static method is matched against the runtime argument types, so the boxed 8 and
            // 5 fit int parameters through compatible.
            Method randomPos = findStaticMethod(Class.forName("net.minecraft.world.entity.ai.util.LandRandomPos"), "m_148521_", maid, 8, 5, targetPos);
            if (randomPos == null) return false;
            randomPos.setAccessible(true);
            Object pos = null;
            // Up to eight attempts, because the call may return null when it finds no position.
            for (int i = 0; i < 8 && pos == null; i++) {
                pos = randomPos.invoke(null, maid, 8, 5, targetPos);
            }
            if (pos == null) return false;
            Class<?> walkTargetClass = Class.forName("net.minecraft.world.entity.ai.memory.WalkTarget");
            // The first constructor taking a position, a float and an int receives RETREAT_SPEED
            // and 0.
            Object walkTarget = constructWalkTarget(walkTargetClass, pos, RETREAT_SPEED, 0);
            if (walkTarget == null) return false;
            Object brain = invokeFirst(maid, new String[]{"m_6274_", "getBrain"});
            Object memoryType = walkTargetMemory();
            if (brain == null || memoryType == null) return false;
            // Passes the memory type and the new walk target to the brain; an absent method throws
            // and is caught, giving false.
            invokeCompatible(brain, "m_21879_", memoryType, walkTarget);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries each declared constructor and returns the first whose three parameters accept the
     * position, a boxed Float and a boxed Integer; returns null when none fits.
     */
    private static Object constructWalkTarget(Class<?> type, Object pos, float speed, int distance) {
        for (Constructor constructor : type.getDeclaredConstructors()) {
            try {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length != 3 || !compatible(parameters[0], pos) || parameters[1] != float.class || parameters[2] != int.class) continue;
                constructor.setAccessible(true);
                return constructor.newInstance(pos, speed, distance);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Trace: ticks 0 to 19 use +0.28 sideways, ticks 20 to 39 use -0.28, and so on, while -0.72 is
     * always passed as the first value.
     */
    private static void strafeBackwards(Object maid, long tick) {
        try {
            Object move = invokeFirst(maid, new String[]{"m_21566_", "getMoveControl"});
            if (move == null) return;
            // Flip sideways direction every 20 ticks
            float sideways = ((tick / 20L) & 1L) == 0L ? 0.28F : -0.28F;
            invokeCompatible(move, "m_24988_", -0.72F, sideways);
        } catch (Throwable ignored) {
        }
    }

    private static void clearOwnSpacing(Object maid, UUID id) {
        SpacingState state = STATES.remove(id);
        if (state != null && state.active) eraseWalkTarget(maid);
    }

    private static void eraseWalkTarget(Object maid) {
        try {
            Object brain = invokeFirst(maid, new String[]{"m_6274_", "getBrain"});
            Object memoryType = walkTargetMemory();
            if (brain != null && memoryType != null) invokeCompatible(brain, "m_21936_", memoryType);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A failed lookup is not cached, so it is retried on the next call.
     */
    private static Object walkTargetMemory() {
        Object found = walkTargetMemory;
        if (found != null) return found;
        try {
            found = Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType").getField("f_26370_").get(null);
            walkTargetMemory = found;
            return found;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isRanged(String task) {
        if (task == null || MELEE.equals(task)) return false;
        for (String id : RANGED) if (id.equals(task)) return true;
        return false;
    }

    /**
     * Any missing task, uid or failure yields "", which isRanged rejects.
     */
    private static String taskUid(Object task) {
        if (task == null) return "";
        try {
            Object uid = invokeCompatible(task, "getUid");
            return uid == null ? "" : uid.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A reflection failure counts as visible so the retreat is not blocked, but a non-Boolean
     * result counts as not visible.
     */
    private static boolean canSee(Object maid, Object target) {
        try {
            Object seen = invokeCompatible(maid, "canSee", target);
            return Boolean.TRUE.equals(seen);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static double distanceTo(Object maid, Object target) {
        try {
            Object value = invokeCompatible(maid, "m_20270_", target);
            return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Failure counts as alive, so the spacing logic keeps running.
     */
    private static boolean isDead(Object entity) {
        try {
            Object dead = invokeFirst(entity, new String[]{"m_213877_", "isDeadOrDying"});
            return Boolean.TRUE.equals(dead);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks up the class hierarchy until the field is found; a missing level or field counts as
     * server side.
     */
    private static boolean isClientSide(Object maid) {
        try {
            Object level = invokeFirst(maid, new String[]{"m_9236_", "level"});
            if (level == null) return false;
            Class<?> type = level.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField("f_46443_");
                    field.setAccessible(true);
                    return field.getBoolean(level);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static UUID entityUuid(Object maid) {
        try {
            Object value = invokeFirst(maid, new String[]{"m_20148_", "getUUID"});
            return value instanceof UUID ? (UUID) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks the hierarchy for the field and returns 0 when it is missing or not numeric.
     */
    private static long tickCount(Object maid) {
        try {
            Class<?> type = maid.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField("f_19797_");
                    field.setAccessible(true);
                    Object value = field.get(maid);
                    return value instanceof Number ? ((Number) value).longValue() : 0L;
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
            return 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Returns the first name's result, even null. A thrown exception, including one from inside
     * the invoked method, moves on to the next name, and after the last name it is rethrown. An
     * empty name list returns null.
     */
    private static Object invokeFirst(Object target, String[] names, Object... args) throws Exception {
        Exception last = null;
        for (String name : names) {
            try { return invokeCompatible(target, name, args); }
            catch (Exception e) { last = e; }
        }
        if (last != null) throw last;
        return null;
    }

    /**
     * A null varargs array is treated as no arguments both when matching and when invoking.
     */
    private static Object invokeCompatible(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException("target");
        Method method = findMethod(target.getClass(), name, args == null ? new Object[0] : args);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        method.setAccessible(true);
        return method.invoke(target, args == null ? new Object[0] : args);
    }

    /**
     * Searches declared methods from the class upward first, reaching private and protected ones,
     * then public methods including inherited interface methods. The first compatible match wins,
     * and reflection gives no order guarantee among same-arity overloads.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (!compatible(parameters[i], args[i])) { compatible = false; break; }
                }
                if (compatible) return method;
            }
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameters.length; i++) {
                if (!compatible(parameters[i], args[i])) { compatible = false; break; }
            }
            if (compatible) return method;
        }
        return null;
    }

    /**
     * Looks only at static methods declared directly on the given class, not its superclasses.
     */
    private static Method findStaticMethod(Class<?> type, String name, Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameters.length; i++) {
                if (!compatible(parameters[i], args[i])) { compatible = false; break; }
            }
            if (compatible) return method;
        }
        return null;
    }

    /**
     * null fits only reference types. Primitives need the exact wrapper with no widening, so an
     * Integer matches int but not long or double.
     */
    private static boolean compatible(Class<?> parameter, Object value) {
        if (value == null) return !parameter.isPrimitive();
        if (parameter.isInstance(value)) return true;
        if (!parameter.isPrimitive()) return false;
        if (parameter == boolean.class) return value instanceof Boolean;
        if (parameter == int.class) return value instanceof Integer;
        if (parameter == float.class) return value instanceof Float;
        if (parameter == double.class) return value instanceof Double;
        if (parameter == long.class) return value instanceof Long;
        if (parameter == short.class) return value instanceof Short;
        if (parameter == byte.class) return value instanceof Byte;
        if (parameter == char.class) return value instanceof Character;
        return false;
    }

    /**
     * active marks a retreat in progress. lastRefresh is the tick of the last walk-target write or
     * melee-range reset.
     */
    public static final class SpacingState {
        public boolean active;
        public long lastRefresh;
    }
}
