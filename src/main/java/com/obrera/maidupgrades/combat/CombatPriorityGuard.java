/*
 * Runs on each maid tick event to keep a maid on a combat task fighting. It picks a target in this
 * order: a priority target from OffensiveAssist, then AutoTaskSwitching's choice, then the nearest
 * hostile in range. It also pushes movement when the target is hidden or not getting closer, and
 * re-runs loadout selection when the target changes or every few ticks. Nearly all game and
 * AutoTaskSwitching behavior is reached by reflection through callPrivate and callInstance, which
 * find a method by name and argument compatibility. Three static maps keyed by maid UUID hold
 * per-maid state, and forget clears all three when the maid leaves combat.
 */
package com.obrera.maidupgrades.combat;

import com.obrera.maidupgrades.behavior.MaidBehaviorData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Keeps combat maids on a viable target, periodically re-checks their loadout and
 * re-paths toward the current target when it is out of sight or no progress is made.
 */
public final class CombatPriorityGuard {
    /**
     * Holds the target UUID applied to each maid on the previous tick, so onTick can tell when the
     * target changed. The entry is removed on a tick where the maid ends up with no target.
     */
    private static final Map<UUID, UUID> LAST_EFFECTIVE_TARGET = new ConcurrentHashMap<>();
    /**
     * Counts combat ticks since the last loadout recheck for each maid. shouldRecheckLoadout
     * increments it and sets it back to 0 when it fires.
     */
    private static final Map<UUID, Integer> COMBAT_TICK_COUNTER = new ConcurrentHashMap<>();
    /**
     * Holds stuck-detection state for each maid. The entry is dropped as soon as the target is
     * missing or no longer viable.
     */
    private static final Map<UUID, RecoveryState> RECOVERY_STATE = new ConcurrentHashMap<>();
    /**
     * Every callPrivate lookup runs against this class and invokes a static method, passing a null
     * receiver.
     */
    private static final Class<?> AUTO = AutoTaskSwitching.class;
    /**
     * The counter goes back to 0 each time it fires, so the loadout is rechecked on every fifth
     * combat tick, for example ticks 5, 10 and 15.
     */
    private static final int LOADOUT_RECHECK_TICKS = 5;
    /**
     * Progress is sampled every 10 ticks. A sample that gains less than MIN_PROGRESS adds the
     * elapsed ticks to stuckTicks, so two failing samples in a row reach the 20-tick trigger.
     */
    private static final int RECOVERY_SAMPLE_TICKS = 10;
    private static final int STUCK_TRIGGER_TICKS = 20;
    private static final int JUMP_INTERVAL_TICKS = 6;
    /**
     * The cooldown counts down once per recovering tick, so a repath is issued at most once every
     * 11 recovering ticks.
     */
    private static final int REPATH_INTERVAL_TICKS = 10;
    private static final double MIN_PROGRESS = 0.45;
    /**
     * No recovery happens within this distance of the target, so standing close to it never forces
     * a repath.
     */
    private static final double MIN_RECOVERY_DISTANCE = 2.0;
    /**
     * Sets the fixed order in which offhand weapons are tried. bestOffhandCandidate stores each
     * uid's index here as the selection priority.
     */
    private static final String[] COMBAT_TASK_UIDS = new String[] {"touhou_little_maid:ranged_attack", "touhou_little_maid:crossbow_attack", "touhou_little_maid:gun_attack", "touhou_little_maid:trident_attack", "touhou_little_maid:danmaku_attack", "touhou_little_maid:attack"};
    /**
     * Cached after the first successful Class.forName. Because the field is volatile, a racing
     * thread sees either null (and repeats the lookup) or the loaded class.
     */
    private static volatile Class<?> livingEntityClass;
    private static volatile Class<?> enemyClass;

    private CombatPriorityGuard() {
    }

    /**
     * The early returns differ on purpose. A missing or unloaded maid returns with its state
     * untouched, while a resting, dying, taskless or non-combat maid has its state forgotten
     * first.
     */
    public static void onTick(Object event) {
        // The gate is defined in MaidBehaviorData. When it refuses the event, nothing else in this
        // handler runs.
        if (!MaidBehaviorData.allowPriorityEvent(event))
            return;
        try {
            Object maid = callInstance(event, "getEntity");
            if (maid == null || !boolPrivate("isLoadedServerMaid", maid))
                return;
            if (boolPrivate("isRestingOrSleeping", maid) || boolPrivate("isDeadOrDying", maid)) {
                forget(maid);
                return;
            }

            Object task = callInstance(maid, "getTask");
            if (task == null) {
                forget(maid);
                return;
            }
            String uid = String.valueOf(callPrivate("uid", task));
            if (!boolPrivate("isCombatUid", uid)) {
                forget(maid);
                // Leaving combat also clears OffensiveAssist's data for this maid, so its priority
                // target is not picked up again later.
                OffensiveAssist.clearForMaid(maid);
                return;
            }

            // Unlike the checks above, this returns without calling forget, so tracked state
            // survives a tick on which combat is not allowed.
            if (!boolPrivate("basicMaidStateAllowsCombat", maid))
                return;

            Object currentTarget = callPrivate("currentTarget", maid);
            Object priorityTarget = OffensiveAssist.getPriorityTarget(maid);
            // If the chosen target is null or fails isViableCombatTarget, a fresh hostile scan
            // replaces it.
            Object target = priorityTarget != null ? priorityTarget : callPrivate("choosePriorityTarget", maid, currentTarget);
            if (target == null || !boolPrivate("isViableCombatTarget", maid, target))
                target = findNextHostileTarget(maid);
            // setCombatTarget is skipped when the chosen target is already the current one.
            if (target != null && !boolPrivate("sameEntity", target, currentTarget))
                callPrivate("setCombatTarget", maid, target);

            // This runs even when the target is null, and in that case it clears the recovery
            // state for this maid.
            handleCombatMovementRecovery(maid, target);

            UUID id = uuid(maid);
            UUID targetId = uuid(target);
            UUID last = null;
            // Map.put and Map.remove both return the previous value, so last gets the previous
            // tick's target in one step. If the maid has no UUID, last stays null.
            if (id != null)
                last = targetId == null ? LAST_EFFECTIVE_TARGET.remove(id) : LAST_EFFECTIVE_TARGET.put(id, targetId);
            // Going from null to null does not count as a retarget. Losing a target, such as going
            // from A to null, does count.
            boolean retarget = !sameUuid(last, targetId);
            // This is evaluated on every tick that reaches here, so the counter keeps advancing
            // even when a retarget already triggers the block below.
            boolean recheckLoadout = shouldRecheckLoadout(id);
            if (retarget || recheckLoadout) {
                // On success the maid keeps fighting with its new gear. On failure it drops to
                // idle, loses its target and has all tracked state cleared.
                if (reevaluateEquipment(maid, target, uid))
                    return;
                callPrivate("switchToIdle", maid);
                callPrivate("clearTarget", maid);
                OffensiveAssist.clearForMaid(maid);
                forget(maid);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tracks whether the maid is closing on a viable target. Recovery applies when the target is
     * not visible or stuckTicks reaches STUCK_TRIGGER_TICKS, but only at a finite distance above
     * MIN_RECOVERY_DISTANCE.
     */
    private static void handleCombatMovementRecovery(Object maid, Object target) {
        UUID id = uuid(maid);
        if (id == null)
            return;
        if (target == null || !safeViable(maid, target)) {
            RECOVERY_STATE.remove(id);
            return;
        }
        RecoveryState state = RECOVERY_STATE.computeIfAbsent(id, ignored -> new RecoveryState());
        UUID targetId = uuid(target);
        // A new target restarts the counters and seeds lastDistance, so the first sample measures
        // progress from this point.
        if (!sameUuid(state.targetId, targetId))
            state.reset(targetId, distanceTo(maid, target));
        state.tick++;
        double distance = distanceTo(maid, target);
        boolean visible = canSeeTarget(maid, target);
        // Example: with lastDistance 10.0 at tick 0 and a distance of 9.8 at tick 10, the gain is
        // 0.2, which is under 0.45, so stuckTicks becomes 10. One more such sample at tick 20
        // brings it to 20 and recovery starts.
        if (state.tick - state.lastSampleTick >= RECOVERY_SAMPLE_TICKS) {
            // A non-finite distance on either side, such as the initial NaN or a failed lookup,
            // never counts as progress.
            if (Double.isFinite(distance) && Double.isFinite(state.lastDistance) && state.lastDistance - distance >= MIN_PROGRESS)
                state.stuckTicks = 0;
            else
                state.stuckTicks += state.tick - state.lastSampleTick;
            state.lastDistance = distance;
            state.lastSampleTick = state.tick;
        }
        boolean shouldRecover = !visible || state.stuckTicks >= STUCK_TRIGGER_TICKS;
        if (!shouldRecover || !Double.isFinite(distance) || distance <= MIN_RECOVERY_DISTANCE) {
            // Cooldowns are cleared only while the target is in sight and the maid is not stuck,
            // so the next recovery episode acts on its first tick. A hidden target that is close
            // keeps its cooldowns.
            if (visible && state.stuckTicks < STUCK_TRIGGER_TICKS) {
                state.jumpCooldown = 0;
                state.repathCooldown = 0;
            }
            return;
        }
        if (state.repathCooldown <= 0) {
            forceNavigateToward(maid, target);
            state.repathCooldown = REPATH_INTERVAL_TICKS;
        } else {
            state.repathCooldown--;
        }
        if (state.jumpCooldown <= 0) {
            requestJump(maid);
            state.jumpCooldown = JUMP_INTERVAL_TICKS;
        } else {
            state.jumpCooldown--;
        }
    }

    /**
     * Wraps the viability check so that a reflection failure reads as "not viable", which clears
     * the recovery state instead of throwing.
     */
    private static boolean safeViable(Object maid, Object target) {
        try {
            return boolPrivate("isViableCombatTarget", maid, target);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Treats the target as visible when canSee is missing, throws or returns a non-Boolean, so
     * lookup problems alone never trigger recovery.
     */
    private static boolean canSeeTarget(Object maid, Object target) {
        try {
            Object value = callInstance(maid, "canSee", target);
            return !(value instanceof Boolean) || (Boolean) value;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Tries m_21573_ then m_5624_ first, and falls back to getNavigation then moveTo only when
     * that path throws. The value 1.0D is boxed as a Double so compatible can match a double
     * parameter.
     */
    private static void forceNavigateToward(Object maid, Object target) {
        try {
            Object navigation = callInstance(maid, "m_21573_");
            if (navigation != null)
                callInstance(navigation, "m_5624_", target, 1.0D);
        } catch (Throwable primary) {
            try {
                Object navigation = callInstance(maid, "getNavigation");
                if (navigation != null)
                    callInstance(navigation, "moveTo", target, 1.0D);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void requestJump(Object maid) {
    }

    /**
     * Searches living entities in a box around the owner, or around the maid when there is no
     * owner. It returns the nearest candidate that is viable, within pursuit radius, hostile, and
     * neither the maid nor the owner itself.
     */
    private static Object findNextHostileTarget(Object maid) {
        try {
            Object level = callInstance(maid, "m_9236_");
            if (level == null)
                return null;
            Object owner = null;
            try {
                owner = callInstance(maid, "m_269323_");
            } catch (Throwable ignored) {
            }
            Object searchCenter = owner != null ? owner : maid;
            double radius = 48.0D;
            try {
                Object value = callPrivate("pursuitRadius", maid);
                // The radius has a floor of 4: a pursuitRadius of 2.5 becomes 4.0, while a
                // non-numeric or failed result keeps the default of 48.
                if (value instanceof Number)
                    radius = Math.max(4.0D, ((Number) value).doubleValue());
            } catch (Throwable ignored) {
            }
            Object anchor = boundingBox(searchCenter);
            if (anchor == null)
                return null;
            Object searchBox = inflate(anchor, radius);
            if (searchBox == null)
                return null;
            List<?> entities = queryLivingEntities(level, searchBox);
            if (entities == null || entities.isEmpty())
                return null;
            Object best = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            // Only a strictly smaller distance replaces best, so on a tie the earlier entity in
            // the list is kept. The == checks exclude only those exact maid and owner objects.
            for (Object candidate : entities) {
                if (candidate == null || candidate == maid || candidate == owner || !boolPrivate("isViableCombatTarget", maid, candidate))
                    continue;
                if (!boolPrivate("isWithinPursuitRadius", maid, candidate) || !isHostileCandidate(candidate, maid, owner))
                    continue;
                double distance = distanceTo(maid, candidate);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A candidate counts as hostile if it is an instance of the Enemy interface, or failing that,
     * if its own target is the maid or the owner. Any reflection failure leads to false.
     */
    private static boolean isHostileCandidate(Object candidate, Object maid, Object owner) {
        try {
            Class<?> enemy = enemyClass;
            if (enemy == null) {
                enemy = Class.forName("net.minecraft.world.entity.monster.Enemy");
                enemyClass = enemy;
            }
            if (enemy.isInstance(candidate))
                return true;
        } catch (Throwable ignored) {
        }
        try {
            Object targetOfCandidate = null;
            try {
                targetOfCandidate = callInstance(candidate, "m_5448_");
            } catch (Throwable ignored) {
                try {
                    targetOfCandidate = callInstance(candidate, "getTarget");
                } catch (Throwable ignored2) {
                }
            }
            if (targetOfCandidate == null)
                return false;
            if (boolPrivate("sameEntity", targetOfCandidate, maid))
                return true;
            if (owner != null && boolPrivate("sameEntity", targetOfCandidate, owner))
                return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns infinity on any failure. That makes the entity lose every nearest-candidate
     * comparison and blocks both the progress check and recovery.
     */
    private static double distanceTo(Object a, Object b) {
        try {
            Object value = callInstance(a, "m_20270_", b);
            return value instanceof Number ? ((Number) value).doubleValue() : Double.POSITIVE_INFINITY;
        } catch (Throwable ignored) {
            try {
                Object value = callInstance(a, "distanceTo", b);
                return value instanceof Number ? ((Number) value).doubleValue() : Double.POSITIVE_INFINITY;
            } catch (Throwable ignoredAgain) {
                return Double.POSITIVE_INFINITY;
            }
        }
    }

    private static Object boundingBox(Object entity) {
        try {
            return callInstance(entity, "m_20191_");
        } catch (Throwable ignored) {
            try {
                return callInstance(entity, "getBoundingBox");
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Tries a one-argument inflate, then a three-argument form, and finally any method on the box
     * type that takes three doubles and returns that type. A named result is accepted only if it
     * is an instance of the box's class.
     */
    private static Object inflate(Object box, double radius) {
        if (box == null)
            return null;
        for (String name : new String[]{"m_82400_", "inflate"}) {
            try {
                Object inflated = callInstance(box, name, radius);
                if (inflated != null && box.getClass().isInstance(inflated))
                    return inflated;
            } catch (Throwable ignored) {
            }
        }
        for (String name : new String[]{"m_82377_", "inflate"}) {
            try {
                Object inflated = callInstance(box, name, radius, radius, radius);
                if (inflated != null && box.getClass().isInstance(inflated))
                    return inflated;
            } catch (Throwable ignored) {
            }
        }
        try {
            Method method = findCompatibleByShape(box.getClass(), box.getClass(), new Class<?>[]{Double.TYPE, Double.TYPE, Double.TYPE});
            if (method == null)
                return null;
            method.setAccessible(true);
            return method.invoke(box, radius, radius, radius);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the level's query method by shape rather than by name: a Class, a type that accepts
     * searchBox, and a Predicate, returning a List. It invokes the first match found walking up
     * from the level's class, passing LivingEntity and an accept-all predicate.
     */
    private static List<?> queryLivingEntities(Object level, Object searchBox) {
        try {
            Class<?> living = livingEntityClass;
            if (living == null) {
                living = Class.forName("net.minecraft.world.entity.LivingEntity");
                livingEntityClass = living;
            }
            Predicate<Object> always = entity -> true;
            for (Class<?> current = level.getClass(); current != null; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length != 3)
                        continue;
                    if (params[0] != Class.class)
                        continue;
                    if (!params[1].isInstance(searchBox))
                        continue;
                    if (!Predicate.class.isAssignableFrom(params[2]))
                        continue;
                    if (!List.class.isAssignableFrom(method.getReturnType()))
                        continue;
                    method.setAccessible(true);
                    Object value = method.invoke(level, living, searchBox, always);
                    if (value instanceof List)
                        return (List<?>) value;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Parameter types must be identical, so a boxed type never matches a primitive here. The first
     * match in subclass-first declaration order wins.
     */
    private static Method findCompatibleByShape(Class<?> type, Class<?> returns, Class<?>[] params) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!returns.isAssignableFrom(method.getReturnType()))
                    continue;
                Class<?>[] candidateParams = method.getParameterTypes();
                if (candidateParams.length != params.length)
                    continue;
                boolean match = true;
                for (int i = 0; i < candidateParams.length; i++) {
                    if (candidateParams[i] != params[i]) {
                        match = false;
                        break;
                    }
                }
                if (match)
                    return method;
            }
        }
        return null;
    }

    /**
     * A maid without a UUID cannot be counted, so it returns true on every tick.
     */
    private static boolean shouldRecheckLoadout(UUID id) {
        if (id == null)
            return true;
        if (COMBAT_TICK_COUNTER.merge(id, 1, Integer::sum) >= LOADOUT_RECHECK_TICKS) {
            COMBAT_TICK_COUNTER.put(id, 0);
            return true;
        }
        return false;
    }

    /**
     * Gets the combat preference and may move a stronger offhand weapon to the main hand. It then
     * finds a selection for that preference, falling back to the Preference.ANY constant. It
     * returns false only when no selection exists or a step throws.
     */
    private static boolean reevaluateEquipment(Object maid, Object target, String currentUid) {
        try {
            Object preference = callPrivate("combatPreference", maid, target, currentUid);
            // Runs before findBestSelection, so that lookup sees the hands after any swap.
            promoteOffhandWeaponIfBest(maid, preference);
            Object selection = callPrivate("findBestSelection", maid, preference);
            if (selection == null) {
                Field anyField = Class.forName("com.obrera.maidupgrades.combat.AutoTaskSwitching$Preference").getDeclaredField("ANY");
                anyField.setAccessible(true);
                Object any = anyField.get(null);
                selection = callPrivate("findBestSelection", maid, any);
            }
            if (selection == null)
                return false;
            Field uidField = selection.getClass().getDeclaredField("uid");
            uidField.setAccessible(true);
            String selectedUid = String.valueOf(uidField.get(selection));
            callPrivate("equipSelection", maid, selection);
            // The task is replaced only when the selected uid differs, so an unchanged combat task
            // is not reset.
            if (!selectedUid.equals(currentUid)) {
                Field taskField = selection.getClass().getDeclaredField("task");
                taskField.setAccessible(true);
                callCompatible(maid, "setTask", taskField.get(selection));
            }
            callPrivate("equipBestShield", maid);
            // The target is reapplied after equipping and any task change.
            if (target != null)
                callPrivate("setCombatTarget", maid, target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Skips an empty offhand or a shield. It swaps when there is no main-hand selection at all, or
     * when the offhand candidate wins isCandidateBetter.
     */
    private static void promoteOffhandWeaponIfBest(Object maid, Object preference) {
        try {
            Object offhand = callInstance(maid, "m_21206_");
            if (offhand == null || boolPrivate("isEmpty", offhand) || boolPrivate("isShield", offhand))
                return;
            Object offhandSelection = bestOffhandCandidate(maid, offhand, preference);
            if (offhandSelection == null)
                return;
            Object mainSelection = callPrivate("findBestSelection", maid, preference);
            if (mainSelection == null || isCandidateBetter(offhandSelection, mainSelection))
                swapOffhandToMain(maid, offhand);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a candidate for each combat uid whose task treats the offhand stack as a weapon and
     * whose requirements are met by the maid's available inventory. Every candidate uses slot -2,
     * and isCandidateBetter keeps the best one.
     */
    private static Object bestOffhandCandidate(Object maid, Object offhand, Object preference) {
        try {
            Object taskMap = callPrivate("taskMap");
            if (!(taskMap instanceof Map))
                return null;
            Object taskValues = ((Map<?, ?>) taskMap).values();
            Object available = callInstance(maid, "getAvailableInv", Boolean.TRUE);
            int slots = numberInt(callInstance(available, "getSlots"), 0);
            Object best = null;
            // Combat UIDs are tried in the fixed order of COMBAT_TASK_UIDS. The index is stored as
            // the selection's priority, and a non-numeric score becomes 0.
            for (int order = 0; order < COMBAT_TASK_UIDS.length; order++) {
                String uid = COMBAT_TASK_UIDS[order];
                if (!Boolean.TRUE.equals(callPrivate("matchesPreference", uid, preference)))
                    continue;
                Object task = callPrivate("findTaskByUid", taskValues, uid);
                if (task == null || !Boolean.TRUE.equals(callPrivate("isWeapon", task, maid, offhand)))
                    continue;
                if (!Boolean.TRUE.equals(callPrivate("hasRequirementsForWeapon", available, slots, offhand, uid)))
                    continue;
                Object scoreObj = callPrivate("weaponScore", offhand, uid);
                Object candidate = newSelection(task, uid, offhand, -2, scoreObj instanceof Number ? ((Number) scoreObj).doubleValue() : 0.0D, order);
                if (candidate != null && isCandidateBetter(candidate, best))
                    best = candidate;
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds AutoTaskSwitching's Selection by reflection. If that constructor cannot be found or
     * called, it returns null and the caller skips that uid.
     */
    private static Object newSelection(Object task, String uid, Object stack, int slot, double score, int priority) {
        try {
            Class<?> selectionClass = Class.forName("com.obrera.maidupgrades.combat.AutoTaskSwitching$Selection");
            Constructor<?> constructor = selectionClass.getDeclaredConstructor(Object.class, String.class, Object.class, int.class, double.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(task, uid, stack, slot, score, priority);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Relies on AutoTaskSwitching.better and counts the candidate as winning only if the very same
     * object comes back. If better cannot be called, it compares score fields with a 0.0001
     * margin, so 5.00005 against 5.0 is not better.
     */
    private static boolean isCandidateBetter(Object candidate, Object existing) {
        if (candidate == null)
            return false;
        if (existing == null)
            return true;
        try {
            Object betterResult = callPrivate("better", existing, candidate);
            return betterResult == candidate;
        } catch (Throwable ignored) {
            try {
                return selectionDouble(candidate, "score") > selectionDouble(existing, "score") + 0.0001D;
            } catch (Throwable ignoredAgain) {
                return false;
            }
        }
    }

    /**
     * A field that holds a non-numeric value reads as 0. A missing field throws to the caller.
     */
    private static double selectionDouble(Object selection, String name) throws Exception {
        Field field = selection.getClass().getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(selection);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0D;
    }

    /**
     * Reads the main-hand stack before writing, then sets both hands through m_21008_ using the
     * hand values from AutoTaskSwitching, so the two stacks trade places.
     */
    private static void swapOffhandToMain(Object maid, Object offhandStack) {
        try {
            Object mainStack = callInstance(maid, "m_21205_");
            Object mainHand = callPrivate("mainHand");
            Object offHand = callPrivate("offHand");
            callCompatible(maid, "m_21008_", mainHand, offhandStack);
            callCompatible(maid, "m_21008_", offHand, mainStack);
        } catch (Throwable ignored) {
        }
    }

    private static int numberInt(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static boolean sameObject(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Any result other than Boolean.TRUE, null included, is treated as false. Lookup and
     * invocation failures still propagate.
     */
    private static boolean boolPrivate(String name, Object... args) throws Exception {
        return Boolean.TRUE.equals(callPrivate(name, args));
    }

    /**
     * Calls a static method of AutoTaskSwitching. A missing method becomes NoSuchMethodException,
     * and callers catch it.
     */
    private static Object callPrivate(String name, Object... args) throws Exception {
        Method method = findMethod(AUTO, name, args);
        if (method == null)
            throw new NoSuchMethodException(name);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static Object callInstance(Object owner, String name, Object... args) throws Exception {
        Method method = findMethod(owner.getClass(), name, args);
        if (method == null)
            throw new NoSuchMethodException(name);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    private static Object callCompatible(Object owner, String name, Object... args) throws Exception {
        Method method = findMethod(owner.getClass(), name, args);
        if (method == null)
            throw new NoSuchMethodException(name);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /**
     * Searches declared methods first, from start up through its superclasses, which reaches
     * private and inherited members. It then falls back to public methods, including those from
     * interfaces. The first match on name, arity and argument compatibility wins, so overloads are
     * chosen by declaration order rather than by how specific they are.
     */
    private static Method findMethod(Class<?> start, String name, Object[] args) {
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length)
                    continue;
                Class<?>[] params = method.getParameterTypes();
                boolean match = true;
                for (int i = 0; i < params.length; i++) {
                    if (!compatible(params[i], args[i])) {
                        match = false;
                        break;
                    }
                }
                if (match)
                    return method;
            }
        }
        for (Method method : start.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length)
                continue;
            Class<?>[] params = method.getParameterTypes();
            boolean match = true;
            for (int i = 0; i < params.length; i++) {
                if (!compatible(params[i], args[i])) {
                    match = false;
                    break;
                }
            }
            if (match)
                return method;
        }
        return null;
    }

    /**
     * Null fits any reference parameter but no primitive. A primitive accepts only its exact
     * wrapper, so an Integer never matches a double parameter, which is why callers pass 1.0D and
     * double radii.
     */
    private static boolean compatible(Class<?> type, Object value) {
        if (value == null)
            return !type.isPrimitive();
        if (type.isInstance(value))
            return true;
        if (!type.isPrimitive())
            return false;
        if (type == Boolean.TYPE)
            return value instanceof Boolean;
        if (type == Integer.TYPE)
            return value instanceof Integer;
        if (type == Long.TYPE)
            return value instanceof Long;
        if (type == Float.TYPE)
            return value instanceof Float;
        if (type == Double.TYPE)
            return value instanceof Double;
        if (type == Short.TYPE)
            return value instanceof Short;
        if (type == Byte.TYPE)
            return value instanceof Byte;
        if (type == Character.TYPE)
            return value instanceof Character;
        return false;
    }

    /**
     * Returns null when the entity is null or neither accessor yields a UUID. Callers then skip
     * any per-maid state for it.
     */
    private static UUID uuid(Object entity) {
        if (entity == null)
            return null;
        try {
            Object value = callInstance(entity, "m_20148_");
            return value instanceof UUID ? (UUID) value : null;
        } catch (Throwable ignored) {
            try {
                Object value = callInstance(entity, "getUUID");
                return value instanceof UUID ? (UUID) value : null;
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    private static boolean sameUuid(UUID a, UUID b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Clears all three maps for this maid. A maid without a UUID has no entries to clear.
     */
    private static void forget(Object maid) {
        UUID id = uuid(maid);
        if (id != null) {
            LAST_EFFECTIVE_TARGET.remove(id);
            COMBAT_TICK_COUNTER.remove(id);
            RECOVERY_STATE.remove(id);
        }
    }

    /**
     * Mutable counters for one maid, used only by handleCombatMovementRecovery. tick counts that
     * maid's combat ticks since the last reset.
     */
    private static final class RecoveryState {
        public UUID targetId;
        public int tick;
        public int lastSampleTick;
        public int stuckTicks;
        public int jumpCooldown;
        public int repathCooldown;
        public double lastDistance = Double.NaN;

        public void reset(UUID targetId, double distance) {
            this.targetId = targetId;
            this.tick = 0;
            this.lastSampleTick = 0;
            this.stuckTicks = 0;
            this.jumpCooldown = 0;
            this.repathCooldown = 0;
            this.lastDistance = distance;
        }
    }
}
