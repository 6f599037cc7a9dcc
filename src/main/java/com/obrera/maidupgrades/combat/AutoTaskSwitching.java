/*
 * Chooses and applies combat behaviour for loaded maids in response to damage events and periodic
 * maid ticks, reaching every game and companion-mod API through reflection by name. Damage to a
 * player or to a registered maid flows through onOwnerHurt into tryEngage or trySelfDefense, while
 * onMaidTick re-evaluates maids already fighting every few ticks. Both paths pick a target with
 * choosePriorityTarget, a melee or ranged Preference with combatPreference, and a task and weapon
 * pairing with findBestSelection, then equip it, switch the task and equip a shield. Recent
 * attackers are kept per maid UUID in a shared concurrent map so they stay preferred targets for a
 * limited window. Reflected classes and constants are cached lazily in volatile static fields, and
 * failures inside the reflective work are caught and ignored.
 */
package com.obrera.maidupgrades.combat;

import com.obrera.maidupgrades.behavior.MaidBehaviorData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Automatically selects suitable stock maid combat tasks and weapons.
 *
 * <p>All optional maid-mod and Forge references are reflective to keep Maid Upgrades safe when any
 * optional companion mod is absent.</p>
 */
public final class AutoTaskSwitching {
    /**
     * Task uids are compared against the getUid() results of registered tasks; IDLE is the task a
     * maid is put back on when it retreats, goes out of range or has no usable weapon.
     */
    private static final String IDLE = "touhou_little_maid:idle";
    private static final String MELEE = "touhou_little_maid:attack";
    /**
     * Order is significant: the index is the priority tie-breaker in better(), so when two
     * selections score within 0.0001 the earlier task wins and melee comes last. isCombatUid and
     * isRangedUid also read this array, so a uid added here becomes a combat task and, unless it
     * is MELEE, a ranged one.
     */
    private static final String[] COMBAT_TASKS = {
        "touhou_little_maid:ranged_attack",
        "touhou_little_maid:crossbow_attack",
        "touhou_little_maid:gun_attack",
        "touhou_little_maid:trident_attack",
        "touhou_little_maid:danmaku_attack",
        MELEE
    };

    /** Server-side throttle for the per-tick re-evaluation. */
    private static final int RECHECK_TICKS = 10;
    /** At or below this health the maid retreats instead of fighting. */
    private static final float CRITICAL_HEALTH = 2.0F;
    /** At or below this distance, melee is preferred. */
    private static final float MELEE_ENTER_DISTANCE = 4.5F;
    /** At or beyond this distance, ranged tasks are preferred. */
    private static final float RANGED_ENTER_DISTANCE = 7.0F;
    /** A height difference above this prefers ranged tasks. */
    private static final double UNREACHABLE_VERTICAL_DELTA = 2.25D;
    /** How long a remembered attacker remains a priority target. */
    private static final long THREAT_MEMORY_TICKS = 200L;
    /** Pursuit radius around the owner without the Detection upgrade. */
    private static final float BASE_PURSUIT_RADIUS = 48.0F;

    /** Recent threats per maid UUID. */
    private static final Map<UUID, ThreatMemory> THREAT_MEMORY = new ConcurrentHashMap<>();

    /**
     * Lazily resolved reflective handles. Each accessor checks for null, resolves, then stores;
     * concurrent first calls may both resolve, which only repeats the lookup because they store
     * the same value.
     */
    private static volatile Field loadedMaidsField;
    private static volatile Class<?> playerClass;
    private static volatile Class<?> attackTaskClass;
    private static volatile Object mainHand;
    private static volatile Object offHand;
    private static volatile Object mainHandSlot;
    private static volatile Object attackDamageAttribute;
    private static volatile Object shieldBlockAction;
    private static volatile Object genericMobType;
    private static volatile Object restActivity;

    private AutoTaskSwitching() {
    }

    /**
     * Receives server-side damage events. When a player is hurt, each loaded maid owned by that
     * player may engage the attacker; when a loaded maid is hurt, it may defend itself.
     */
    public static void onOwnerHurt(final Object event) {
        // The damaged entity decides the path: a player sets off engagement for every loaded maid,
        // each filtered by ownership in tryEngage, and a registered loaded maid sets off
        // self-defence; any other entity is ignored.
        try {
            final Object damaged = invoke(event, "getEntity");
            if (damaged == null) return;
            final Object attacker = resolveAttacker(event);

            if (playerClass().isInstance(damaged)) {
                final Collection<?> maids = loadedMaids();
                if (maids == null || maids.isEmpty()) return;
                // Iterates an array copy of the loaded-maid values so map changes made while maids
                // engage do not affect the loop.
                for (final Object maid : maids.toArray()) tryEngage(damaged, maid, attacker);
            } else if (isLoadedServerMaid(damaged)) {
                trySelfDefense(damaged, attacker);
            }
        } catch (final Throwable ignored) {
            // Cross-mod damage contexts can contain interfaces changed by newer versions.
        }
    }

    /** Reacts to a maid taking damage from an attacking entity. */
    private static void trySelfDefense(final Object maid, final Object attacker) {
        // The aggressiveness gate sits outside the try, so a non-aggressive maid neither fights
        // nor records the threat, and an exception from this check is not caught here.
        if (!MaidBehaviorData.isAggressive(maid)) return;
        try {
            if (maid == null || attacker == null || attacker == maid) return;
            if (isFriendlyToMaidOwner(maid, attacker)) return;
            // The threat is recorded before the rest, death and health checks, so a maid that is
            // resting now can still prioritise this attacker on a later event while the 200-tick
            // window lasts.
            rememberSelfThreat(maid, attacker);
            if (isRestingOrSleeping(maid) || isDeadOrDying(maid)) return;
            // At or below 2.0 health the maid goes idle and returns to its owner instead;
            // emergencyRetreat also wipes the memory just written.
            if (isCriticalHealth(maid)) { emergencyRetreat(maid); return; }

            if (!basicMaidStateAllowsCombat(maid)) return;
            final Object currentTask = invoke(maid, "getTask");
            if (currentTask == null) return;
            final String currentUid = uid(currentTask);
            // Only an idle maid or one already on a listed combat task is switched; a maid busy
            // with any other task keeps it.
            if (!IDLE.equals(currentUid) && !isCombatUid(currentUid)) return;

            // The chosen target may be a remembered threat rather than this attacker; see
            // choosePriorityTarget.
            final Object target = choosePriorityTarget(maid, attacker);
            if (target == null) return;
            // Weapons matching the distance-based preference are tried first, then any combat
            // task, so a maid that prefers ranged but has no bow or ammo can still fall back to
            // whatever other task accepts a weapon.
            Selection selection = findBestSelection(maid, combatPreference(maid, target, currentUid));
            if (selection == null) selection = findBestSelection(maid, Preference.ANY);
            if (selection == null) return;

            // The weapon is equipped before the task changes so the new task starts with its
            // weapon in hand; setTask is skipped when the uid is unchanged.
            equipSelection(maid, selection);
            if (!selection.uid.equals(currentUid)) invokeCompatible(maid, "setTask", selection.task);
            equipBestShield(maid);
            setCombatTarget(maid, target);
        } catch (final Throwable ignored) {
            // A changed combat API must not destabilise damage processing for the maid.
        }
    }

    /**
     * Passes the entity to the maid's m_6710_ method; clearTarget calls the same method with null.
     * Failures are caught separately so a weapon and task switch already made still stands.
     */
    private static void setCombatTarget(final Object maid, final Object target) {
        // Target assignment is optional; task switching remains useful without it.
        try { invokeCompatible(maid, "m_6710_", target); }
        catch (final Throwable ignored) { /* Weapon/task switching remains valid. */ }
    }

    /** True for the owner and that owner's maids/companions; such entities are never combat targets. */
    private static boolean isFriendlyToMaidOwner(final Object maid, final Object entity) {
        // Checks in order: a null entity or the maid itself, the owner object, an entity whose
        // owner UUID equals the maid's owner UUID, and finally the m_7307_ relation asked in both
        // directions. Example: another maid of the same player reports that player's UUID as owner
        // and matches the third check. An exception yields false, so an entity whose relationship
        // cannot be read is not treated as friendly.
        try {
            if (maid == null || entity == null || entity == maid) return true;
            final Object owner = invoke(maid, "m_269323_");
            if (owner != null && entity == owner) return true;
            UUID ownerUuid = entityUuid(owner);
            // When the owner object is null or has no readable UUID, the maid's stored owner UUID
            // is used so the comparison below still works.
            if (ownerUuid == null) {
                final Object uuid = invokeFirstNoArgs(maid, "m_21805_", "getOwnerUUID");
                if (uuid instanceof UUID) ownerUuid = (UUID)uuid;
            }
            final UUID entityOwner = companionOwnerUuid(entity);
            if (ownerUuid != null && ownerUuid.equals(entityOwner)) return true;
            // Allied in either direction.
            if (Boolean.TRUE.equals(invokeCompatible(maid, "m_7307_", entity))) return true;
            return Boolean.TRUE.equals(invokeCompatible(entity, "m_7307_", maid));
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * A player owns itself; otherwise the owner-UUID accessor is tried, then the UUID of the owner
     * entity. Each step has its own try, so a failure or a non-UUID result in one still lets the
     * next run.
     */
    private static UUID companionOwnerUuid(final Object entity) {
        if (entity == null) return null;
        try {
            if (playerClass().isInstance(entity)) return entityUuid(entity);
        } catch (final Throwable ignored) {
            // The optional target may not be available in this game setup.
        }
        try {
            final Object owner = invokeFirstNoArgs(entity, "m_21805_", "getOwnerUUID");
            if (owner instanceof UUID) return (UUID)owner;
        } catch (final Throwable ignored) {
            // Not a tameable animal or a Touhou companion using an incompatible owner accessor.
        }
        try {
            return entityUuid(invokeFirstNoArgs(entity, "m_269323_", "getOwner"));
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null for a null entity, a missing accessor or a non-UUID result; callers treat null
     * as unknown, never as a match.
     */
    private static UUID entityUuid(final Object entity) {
        if (entity == null) return null;
        try {
            final Object uuid = invokeFirstNoArgs(entity, "m_20148_", "getUUID");
            return uuid instanceof UUID ? (UUID)uuid : null;
        } catch (final Throwable ignored) { return null; }
    }

    /** Periodic re-evaluation of a maid's combat task, target and weapon. */
    public static void onMaidTick(final Object event) {
        // This gate runs outside the try, so exceptions it throws are not caught here.
        if (!MaidBehaviorData.allowAutoCombatEvent(event)) return;
        try {
            final Object maid = invoke(event, "getEntity");
            if (maid == null || !isLoadedServerMaid(maid)) return;
            if (isRestingOrSleeping(maid)) return;
            if (isDeadOrDying(maid)) return;
            // Friendly-target cleanup runs on every tick, before the throttle, so a maid that has
            // targeted its owner or an ally drops it at once instead of waiting up to ten ticks.
            final Object threatTarget = currentTarget(maid);
            if (threatTarget != null && isFriendlyToMaidOwner(maid, threatTarget)) {
                clearTarget(maid);
                forgetThreatEntity(maid, threatTarget);
            }
            // Everything below runs about once per ten ticks for each maid; see
            // shouldCheckThisTick.
            if (!shouldCheckThisTick(maid)) return;
            final Object currentTask = invoke(maid, "getTask");
            if (currentTask == null) return;
            final String uid = uid(currentTask);
            // Critical health forces a retreat only while on a combat task; an idle maid with low
            // health is left alone here.
            if (isCombatUid(uid) && isCriticalHealth(maid)) {
                emergencyRetreat(maid);
                return;
            }
            if (!basicMaidStateAllowsCombat(maid)) return;
            // The tick only maintains combat already under way; idle or working maids are started
            // only by damage events.
            if (!isCombatUid(uid)) return;
            final Object current = currentTarget(maid);
            // Pursuit range is measured from the owner to the target, so a maid chasing too far
            // from its owner gives up, forgets that threat and goes idle.
            if (current != null && !isWithinPursuitRadius(maid, current)) {
                /* A target beyond the pursuit radius is dropped and forgotten. */
                forgetThreatEntity(maid, current);
                clearTarget(maid);
                switchToIdle(maid);
                return;
            }
            final Object autoTarget = choosePriorityTarget(maid, current);
            // Retargets only when the chosen entity differs by identity and UUID from the maid's
            // current target, so an unchanged target is not reassigned on every check.
            if (autoTarget != null && !sameEntity(autoTarget, currentTarget(maid))) setCombatTarget(maid, autoTarget);
            Selection selection = findBestSelection(maid, combatPreference(maid, autoTarget, uid));
            if (selection == null) selection = findBestSelection(maid, Preference.ANY);
            // No task accepted any held, offhand or backpack item with its ammo: the maid stops
            // fighting and expired threats are pruned so an empty memory entry is removed.
            if (selection == null) {
                switchToIdle(maid);
                clearTarget(maid);
                pruneThreatMemory(maid);
                return;
            }
            // Computed before equipping so the task switch below happens only when the best task
            // differs from the running one.
            final boolean taskChanged = !selection.uid.equals(uid);
            equipSelection(maid, selection);
            if (taskChanged) invokeCompatible(maid, "setTask", selection.task);
            equipBestShield(maid);
        } catch (final Throwable ignored) {
            // Optional companion-mod combat APIs can be absent or temporarily inconsistent.
        }
    }

    /**
     * Engages only maids whose owner object is the hurt player, in the same level, within the
     * pursuit radius of the player, and idle or already fighting. Distance comes from m_20270_
     * between maid and owner; a non-numeric result skips the radius check. Example without a
     * Detection bonus: a maid 50 units away exceeds 48 and ignores the attack.
     */
    private static void tryEngage(final Object owner, final Object maid, final Object attacker) {
        if (!MaidBehaviorData.isAggressive(maid)) return;
        try {
            if (maid == null) return;
            // A null attacker is let through so a remembered threat can still be chosen below.
            if (attacker != null && isFriendlyToMaidOwner(maid, attacker)) return;
            if (!sameOwner(owner, maid)) return;
            if (isRestingOrSleeping(maid)) return;
            if (isDeadOrDying(maid)) return;
            if (!basicMaidStateAllowsCombat(maid)) return;
            if (!sameDimension(owner, maid)) return;
            final Object ownerDistance = invokeCompatible(maid, "m_20270_", owner);
            if (ownerDistance instanceof Number && ((Number)ownerDistance).floatValue() > pursuitRadius(maid)) return;
            final Object task = invoke(maid, "getTask");
            if (task == null) return;
            final String uid = uid(task);
            if (!IDLE.equals(uid) && !isCombatUid(uid)) return;
            // Unlike self-defence, the health check comes before the threat is remembered, so a
            // retreating maid does not record the owner's attacker.
            if (isCriticalHealth(maid)) { emergencyRetreat(maid); return; }
            // Recorded even when no weapon is found below, so a later event can still pick this
            // attacker while it stays recent.
            rememberOwnerThreat(maid, attacker);
            Object target = choosePriorityTarget(maid, attacker);
            if (target == null) return;
            Selection selection = findBestSelection(maid, combatPreference(maid, target, uid));
            if (selection == null) selection = findBestSelection(maid, Preference.ANY);
            if (selection == null) return;
            equipSelection(maid, selection);
            if (!selection.uid.equals(uid)) invokeCompatible(maid, "setTask", selection.task);
            equipBestShield(maid);
            setCombatTarget(maid, target);
        } catch (final Throwable ignored) {
            // Keep the host stable if the companion mod's combat API changes.
        }
    }

    /** Stock/upgrade state which should always suppress autonomous combat actions. */
    private static boolean basicMaidStateAllowsCombat(final Object maid) {
        // Any exception answers false, so a maid whose state cannot be read does not fight; the
        // rest and death checks repeat what some callers already tested.
        try {
            if (Boolean.TRUE.equals(invoke(maid, "isHomeModeEnable"))) return false;
            if (Boolean.TRUE.equals(invoke(maid, "isMaidInSittingPose"))) return false;
            if (isRestingOrSleeping(maid) || isDeadOrDying(maid)) return false;
            return true;
        } catch (final Throwable ignored) { return false; }
    }

    private static boolean isSleeping(final Object entity) {
        try {
            final Object value = invokeFirstNoArgs(entity, "m_5803_", "isSleeping");
            return Boolean.TRUE.equals(value);
        } catch (final Throwable ignored) { return false; }
    }

    /** True while asleep or while the rest schedule is active. */
    private static boolean isRestingOrSleeping(final Object entity) {
        return isSleeping(entity) || isRestSchedule(entity);
    }

    /**
     * Compares the schedule detail by identity with the REST activity constant, resolved once by
     * its readable name or the alternative field name and cached in restActivity. A null detail or
     * any failure means not resting.
     */
    private static boolean isRestSchedule(final Object entity) {
        try {
            final Object detail = invoke(entity, "getScheduleDetail");
            if (detail == null) return false;
            Object rest = restActivity;
            if (rest == null) {
                final Class<?> activity = Class.forName("net.minecraft.world.entity.schedule.Activity");
                try {
                    rest = activity.getField("REST").get(null);
                } catch (final NoSuchFieldException ignored) {
                    rest = activity.getField("f_37982_").get(null);
                }
                restActivity = rest;
            }
            return detail == rest;
        } catch (final Throwable ignored) { return false; }
    }

    /**
     * An unreadable state counts as alive, so callers continue on their normal path.
     */
    private static boolean isDeadOrDying(final Object entity) {
        try {
            final Object value = invokeFirstNoArgs(entity, "m_213877_", "isDeadOrDying");
            return Boolean.TRUE.equals(value);
        }
        catch (final Throwable ignored) { return false; }
    }

    /**
     * A non-numeric or unreadable health counts as not critical. Example: 2.0 health is critical,
     * 2.5 is not.
     */
    private static boolean isCriticalHealth(final Object maid) {
        try {
            final Object health = invokeFirstNoArgs(maid, "m_21223_", "getHealth");
            return health instanceof Number && ((Number)health).floatValue() <= CRITICAL_HEALTH;
        } catch (final Throwable ignored) { return false; }
    }

    /**
     * Idle and target clearing come first so a failing owner lookup still leaves the maid out of
     * combat. Memory is wiped so the maid does not re-engage from remembered threats. The teleport
     * happens only when the owner is more than 3 units away or the distance cannot be read.
     */
    private static void emergencyRetreat(final Object maid) {
        try {
            switchToIdle(maid);
            clearTarget(maid);
            clearThreatMemory(maid);
            final Object owner = invoke(maid, "m_269323_");
            if (owner == null) return;
            final Object distance = invokeCompatible(maid, "m_20270_", owner);
            if (!(distance instanceof Number) || ((Number)distance).floatValue() > 3.0F) {
                invokeCompatible(maid, "teleportToOwner", owner);
            }
        } catch (final Throwable ignored) { /* Idle/target clearing already prevents combat. */ }
    }

    private static void clearTarget(final Object maid) {
        // The null is wrapped in an array so it is passed as one argument; a bare null would
        // become a null varargs array and look up a no-argument method instead.
        try { invokeCompatible(maid, "m_6710_", new Object[] { null }); }
        catch (final Throwable ignored) { /* The target will soon become invalid or timeout. */ }
    }

    private static Object currentTarget(final Object maid) {
        try { return invokeFirstNoArgs(maid, "m_5448_", "getTarget"); }
        catch (final Throwable ignored) { return null; }
    }

    /**
     * Prefers a remembered owner threat, then a remembered threat to the maid itself, then the
     * event target.
     */
    private static Object choosePriorityTarget(final Object maid, final Object eventTarget) {
        // Owner threats outrank the maid's own attackers, and both outrank the event's attacker
        // while they remain viable and within 200 ticks; validRememberedThreat clears stale slots
        // as a side effect. Example: the owner was hit by a zombie 50 ticks ago and the maid is
        // now hit by a skeleton, so the zombie is returned.
        try {
            final ThreatMemory memory = threatMemory(maid, false);
            if (memory != null) {
                final Object ownerRecent = validRememberedThreat(maid, memory, true);
                if (ownerRecent != null) return ownerRecent;
                final Object selfRecent = validRememberedThreat(maid, memory, false);
                if (selfRecent != null) return selfRecent;
            }
        } catch (final Throwable ignored) { /* Fall back to the event target. */ }
        // The event target must pass the same viability checks, so a friendly, dead, out-of-range
        // or other-level entity yields null.
        return isViableCombatTarget(maid, eventTarget) ? eventTarget : null;
    }

    /**
     * Ages are measured on the maid's own clock from maidTick. Example: recorded at 1000, a check
     * at 1200 gives 200 and keeps it, a check at 1201 expires it. An expired or no longer viable
     * threat is erased from its slot, not just skipped.
     */
    private static Object validRememberedThreat(
            final Object maid, final ThreatMemory memory, final boolean ownerThreat) {
        if (memory == null) return null;
        final long now = maidTick(maid);
        final Object threat = ownerThreat ? memory.ownerThreat : memory.selfThreat;
        final long recordedAt = ownerThreat ? memory.ownerTick : memory.selfTick;
        if (threat == null) return null;
        if (now - recordedAt <= THREAT_MEMORY_TICKS && isViableCombatTarget(maid, threat)) return threat;
        if (ownerThreat) { memory.ownerThreat = null; memory.ownerTick = 0L; }
        else { memory.selfThreat = null; memory.selfTick = 0L; }
        return null;
    }

    /**
     * Overwrites any earlier owner threat, so each slot holds only the latest attacker.
     */
    private static void rememberOwnerThreat(final Object maid, final Object threat) {
        if (maid == null || threat == null) return;
        final ThreatMemory memory = threatMemory(maid, true);
        if (memory == null) return;
        memory.ownerThreat = threat;
        memory.ownerTick = maidTick(maid);
    }

    private static void rememberSelfThreat(final Object maid, final Object threat) {
        if (maid == null || threat == null) return;
        final ThreatMemory memory = threatMemory(maid, true);
        if (memory == null) return;
        memory.selfThreat = threat;
        memory.selfTick = maidTick(maid);
    }

    /**
     * Clears each slot whose threat matches by identity or UUID, then drops the map entry once
     * both slots are empty.
     */
    private static void forgetThreatEntity(final Object maid, final Object threat) {
        if (maid == null || threat == null) return;
        final ThreatMemory memory = threatMemory(maid, false);
        if (memory == null) return;
        if (sameEntity(memory.ownerThreat, threat)) { memory.ownerThreat = null; memory.ownerTick = 0L; }
        if (sameEntity(memory.selfThreat, threat)) { memory.selfThreat = null; memory.selfTick = 0L; }
        if (memory.ownerThreat == null && memory.selfThreat == null) clearThreatMemory(maid);
    }

    /**
     * Runs the expiry checks only for their clearing side effect and drops the entry when nothing
     * survives.
     */
    private static void pruneThreatMemory(final Object maid) {
        final ThreatMemory memory = threatMemory(maid, false);
        if (memory == null) return;
        validRememberedThreat(maid, memory, true);
        validRememberedThreat(maid, memory, false);
        if (memory.ownerThreat == null && memory.selfThreat == null) clearThreatMemory(maid);
    }

    private static void clearThreatMemory(final Object maid) {
        final UUID key = entityUuid(maid);
        if (key != null) THREAT_MEMORY.remove(key);
    }

    /**
     * Keyed by UUID, so any entity object with the same UUID shares the memory; a maid without a
     * readable UUID gets none, which turns the remember calls into no-ops.
     */
    private static ThreatMemory threatMemory(final Object maid, final boolean create) {
        final UUID key = entityUuid(maid);
        if (key == null) return null;
        if (!create) return THREAT_MEMORY.get(key);
        // computeIfAbsent makes creation atomic on the concurrent map, so concurrent callers share
        // one ThreatMemory.
        return THREAT_MEMORY.computeIfAbsent(key, ignored -> new ThreatMemory());
    }

    /**
     * Reads field f_19797_ anywhere in the class hierarchy and returns 0 when it is unreadable;
     * since age is now minus the recorded value, a clock of 0 makes every stored threat count as
     * recent.
     */
    private static long maidTick(final Object maid) {
        try {
            final Object value = readField(maid, "f_19797_");
            return value instanceof Number ? ((Number)value).longValue() : 0L;
        } catch (final Throwable ignored) { return 0L; }
    }

    /**
     * Checks, in order, friendliness, the owner-based pursuit radius, that the target is in the
     * maid's level (unknown levels pass) and that it is not dead or dying; any exception rejects
     * the target.
     */
    private static boolean isViableCombatTarget(final Object maid, final Object target) {
        if (target == null) return false;
        try {
            if (isFriendlyToMaidOwner(maid, target)) return false;
            if (!isWithinPursuitRadius(maid, target)) return false;
            final Object maidLevel = invoke(maid, "m_9236_");
            final Object targetLevel = invoke(target, "m_9236_");
            if (maidLevel != null && targetLevel != null && maidLevel != targetLevel) return false;
            final Object dead = invokeFirstNoArgs(target, "m_213877_", "isDeadOrDying");
            return !Boolean.TRUE.equals(dead);
        } catch (final Throwable ignored) { return false; }
    }

    /** Base pursuit radius plus Maid Upgrades' Detection range bonus. */
    private static float pursuitRadius(final Object maid) {
        // Negative or NaN bonuses are clamped to zero, so the radius is at least 48. Example: if
        // the DETECTION amount were 8 and the maid's visible level 2, the radius would be 64.
        double bonus = detectionUpgradeBonus(maid);
        if (Double.isNaN(bonus) || bonus < 0.0D) bonus = 0.0D;
        return (float)(BASE_PURSUIT_RADIUS + bonus);
    }

    /**
     * Reads UpgradeType.DETECTION and its amount field, then calls the first static
     * getVisibleLevel on MaidUpgradeService whose two parameter types accept the maid and the
     * upgrade and which returns a number. Without such a method the level stays 0 and the bonus is
     * 0.
     */
    private static double detectionUpgradeBonus(final Object maid) {
        try {
            final Class<?> upgradeTypeClass = Class.forName("com.obrera.maidupgrades.upgrades.UpgradeType");
            final Object detection = upgradeTypeClass.getField("DETECTION").get(null);
            if (detection == null) return 0.0D;
            final double amount = upgradeTypeClass.getField("amount").getDouble(detection);
            final Class<?> service = Class.forName("com.obrera.maidupgrades.upgrades.MaidUpgradeService");
            int level = 0;
            for (final Method method : service.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        || !method.getName().equals("getVisibleLevel")
                        || method.getParameterCount() != 2) continue;
                final Class<?>[] parameters = method.getParameterTypes();
                if (!compatible(parameters[0], maid) || !compatible(parameters[1], detection)) continue;
                final Object value = method.invoke(null, maid, detection);
                if (value instanceof Number) {
                    level = Math.max(0, ((Number)value).intValue());
                    break;
                }
            }
            return Math.max(0.0D, amount * level);
        } catch (final Throwable ignored) { return 0.0D; }
    }

    /**
     * Missing owner, unreadable distance or an exception all count as within range; only a
     * different owner level or a distance above pursuitRadius rejects the target.
     */
    private static boolean isWithinPursuitRadius(final Object maid, final Object target) {
        if (maid == null || target == null) return false;
        try {
            final Object owner = invoke(maid, "m_269323_");
            if (owner == null) return true;
            final Object ownerLevel = invoke(owner, "m_9236_");
            final Object targetLevel = invoke(target, "m_9236_");
            if (ownerLevel != null && targetLevel != null && ownerLevel != targetLevel) return false;
            final Object distance = invokeCompatible(owner, "m_20270_", target);
            return !(distance instanceof Number) || ((Number)distance).floatValue() <= pursuitRadius(maid);
        } catch (final Throwable ignored) { return true; }
    }

    /**
     * Identity first, then UUID equality; a null and an entity are never equal because entityUuid
     * gives null for the null side.
     */
    private static boolean sameEntity(final Object a, final Object b) {
        if (a == b) return true;
        final UUID ua = entityUuid(a), ub = entityUuid(b);
        return ua != null && ua.equals(ub);
    }

    /**
     * Chooses ranged for large height differences or distant targets, melee for close targets,
     * otherwise keeps the current task's kind or asks whether the target is reachable by path.
     */
    private static Preference combatPreference(final Object maid, final Object target, final String currentUid) {
        // The vertical gap is checked first and wins over closeness: a target 2 units away but 3
        // units higher gives RANGED. Between 4.5 and 7.0 the current combat task's kind is kept so
        // the weapon does not flip around a threshold, and an idle maid in that band asks
        // canPathReach. NaN distances or heights skip their rules.
        if (target == null) return Preference.ANY;
        try {
            final Object distanceValue = invokeCompatible(maid, "m_20270_", target);
            // A non-numeric result becomes NaN so the distance rules below are skipped rather than
            // applied to a default.
            final float distance = distanceValue instanceof Number ? ((Number)distanceValue).floatValue() : Float.NaN;
            final double maidY = entityY(maid), targetY = entityY(target);
            final double verticalDelta = Math.abs(maidY - targetY);
            if (!Double.isNaN(verticalDelta) && verticalDelta > UNREACHABLE_VERTICAL_DELTA) return Preference.RANGED;
            if (!Float.isNaN(distance) && distance <= MELEE_ENTER_DISTANCE) return Preference.MELEE;
            if (!Float.isNaN(distance) && distance >= RANGED_ENTER_DISTANCE) return Preference.RANGED;
            if (isCombatUid(currentUid)) return isRangedUid(currentUid) ? Preference.RANGED
                : MELEE.equals(currentUid) ? Preference.MELEE : Preference.ANY;
            // Reached only when the current task is not a combat task; a non-Boolean answer falls
            // through to ANY.
            final Object nav = invokeCompatible(maid, "canPathReach", target);
            if (nav instanceof Boolean) return (Boolean)nav ? Preference.MELEE : Preference.RANGED;
        } catch (final Throwable ignored) { /* Use normal capability-based fallback. */ }
        return Preference.ANY;
    }

    private static double entityY(final Object entity) {
        try {
            final Object value = invokeFirstNoArgs(entity, "m_20186_", "getY");
            return value instanceof Number ? ((Number)value).doubleValue() : Double.NaN;
        } catch (final Throwable ignored) { return Double.NaN; }
    }

    /**
     * Prefers the causing entity over the direct entity, each looked up through alternative
     * accessor names, then replaces it with its owner when the owner accessor returns one, so a
     * projectile resolves to whatever its owner accessor reports. A failing owner lookup keeps the
     * attacker itself.
     */
    private static Object resolveAttacker(final Object event) {
        try {
            final Object source = invoke(event, "getSource");
            if (source == null) return null;
            final Object entity = invokeFirstNoArgs(source, "getEntity", "m_7640_", "m_7639_");
            final Object direct = invokeFirstNoArgs(source, "getDirectEntity", "m_7639_", "m_7640_");
            final Object attacker = entity != null ? entity : direct;
            if (attacker == null) return null;
            try {
                final Object owner = invokeFirstNoArgs(attacker, "m_19749_", "getOwner");
                return owner == null ? attacker : owner;
            } catch (final Throwable ignored) { return attacker; }
        } catch (final Throwable ignored) { return null; }
    }

    /**
     * Scans combat tasks in priority order; for each registered task that fits the preference it
     * scores the held main-hand item, whatever OffhandSelectionSupport contributes, and every
     * backpack stack the task accepts, keeping the best through better(). Weapons come from the
     * backpack inventory while ammo is searched in the inventory from getAvailableInv(true).
     * Returns null when nothing qualifies or any step throws.
     */
    private static Selection findBestSelection(final Object maid, final Preference preference) {
        try {
            final Map<?, ?> tasks = taskMap();
            if (tasks == null || tasks.isEmpty()) return null;
            final Object inventory = invoke(maid, "getAvailableBackpackInv");
            final int backpackSlots = intValue(invoke(inventory, "getSlots"), 0);
            // Inventory searched for projectiles required by ranged weapons.
            final Object availableInventory = invokeCompatible(maid, "getAvailableInv", Boolean.TRUE);
            final int availableSlots = intValue(invoke(availableInventory, "getSlots"), 0);
            final Object currentHand = invoke(maid, "m_21205_");
            Selection best = null;

            for (int priority = 0; priority < COMBAT_TASKS.length; priority++) {
                final String uid = COMBAT_TASKS[priority];
                if (!matchesPreference(uid, preference)) continue;
                final Object task = findTaskByUid(tasks.values(), uid);
                // Tasks missing from the registry or not implementing IAttackTask are skipped.
                if (task == null || !attackTaskClass().isInstance(task)) continue;

                // The held item needs the task's approval and any required ammo; it is recorded
                // with slot -1 so equipSelection later leaves the main hand as it is.
                if (!isEmpty(currentHand) && isWeapon(task, maid, currentHand)
                        && hasRequirementsForWeapon(availableInventory, availableSlots, currentHand, uid)) {
                    final double score = weaponScore(currentHand, uid);
                    best = better(best, new Selection(task, uid, currentHand, -1, score, priority));
                }

                // OffhandSelectionSupport receives the current best and its return value replaces
                // best, so it decides whether an offhand candidate wins.
                best = (Selection) OffhandSelectionSupport.consider(maid, best, task, uid, priority, availableInventory, availableSlots);

                for (int slot = 0; slot < backpackSlots; slot++) {
                    final Object stack = invokeCompatible(inventory, "getStackInSlot", slot);
                    if (isEmpty(stack) || !isWeapon(task, maid, stack)) continue;
                    if (!hasRequirementsForWeapon(availableInventory, availableSlots, stack, uid)) continue;
                    final double score = weaponScore(stack, uid);
                    best = better(best, new Selection(task, uid, stack, slot, score, priority));
                }
            }
            return best;
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * ANY accepts every uid; MELEE accepts only non-ranged uids, which among the listed tasks is
     * the melee task alone, and RANGED the rest.
     */
    private static boolean matchesPreference(final String uid, final Preference preference) {
        if (preference == Preference.ANY) return true;
        final boolean ranged = isRangedUid(uid);
        return preference == Preference.RANGED ? ranged : !ranged;
    }

    private static boolean isRangedUid(final String uid) {
        return uid != null && isCombatUid(uid) && !MELEE.equals(uid);
    }

    /**
     * Scores within 0.0001 count as equal; then the lower priority index wins, then an item
     * already in the main hand (slot -1) beats another, otherwise the incumbent stays. Example: a
     * held sword and a backpack sword both scoring 8.0 under the melee task keep the held one, so
     * no swap happens.
     */
    private static Selection better(final Selection current, final Selection candidate) {
        if (current == null) return candidate;
        if (candidate == null) return current;
        if (candidate.score > current.score + 0.0001D) return candidate;
        if (current.score > candidate.score + 0.0001D) return current;
        if (candidate.priority < current.priority) return candidate;
        if (current.priority < candidate.priority) return current;
        if (candidate.slot == -1 && current.slot != -1) return candidate;
        return current;
    }

    private static boolean isWeapon(final Object task, final Object maid, final Object stack) {
        try { return Boolean.TRUE.equals(invokeCompatible(task, "isWeapon", maid, stack)); }
        catch (final Throwable ignored) { return false; }
    }

    /**
     * Only the bow and crossbow tasks need ammo; gun, trident, danmaku and melee tasks pass
     * unconditionally.
     */
    private static boolean hasRequirementsForWeapon(
            final Object inventory, final int slots, final Object stack, final String uid) {
        if (!uid.endsWith(":ranged_attack") && !uid.endsWith(":crossbow_attack")) return true;
        return hasSupportedProjectile(inventory, slots, stack);
    }

    /**
     * Gets the weapon's item and the predicate from its m_6437_ method, then succeeds if any
     * non-empty stack in the given slots satisfies it. A weapon without such a predicate counts as
     * having no ammo.
     */
    private static boolean hasSupportedProjectile(final Object inventory, final int slots, final Object weapon) {
        try {
            final Object item = invoke(weapon, "m_41720_");
            if (item == null) return false;
            final Object predicate = invoke(item, "m_6437_");
            if (!(predicate instanceof Predicate<?>)) return false;
            @SuppressWarnings("unchecked") final Predicate<Object> test = (Predicate<Object>)predicate;
            for (int slot = 0; slot < slots; slot++) {
                final Object stack = invokeCompatible(inventory, "getStackInSlot", slot);
                if (!isEmpty(stack) && test.test(stack)) return true;
            }
            return false;
        } catch (final Throwable ignored) { return false; }
    }

    /**
     * The melee value is 1 plus the non-negative sum of attack-damage modifiers and generic
     * enchantment damage; each ranged-style task raises this to a floor (bow 8 plus bonus,
     * crossbow 9 plus bonus, gun 8.5, trident 8, danmaku 6), and the larger value wins. Example: a
     * bow with Power III under the bow task scores max(1, 11) = 11, while a sword with +6 damage
     * under melee scores 7.
     */
    private static double weaponScore(final Object stack, final String uid) {
        final double attackModifier = Math.max(0.0D, attackDamageModifier(stack) + genericEnchantmentDamage(stack));
        final double melee = 1.0D + attackModifier;
        if (uid.endsWith(":ranged_attack"))
            return Math.max(melee, 8.0D + rangedPowerBonus(stack));
        if (uid.endsWith(":crossbow_attack"))
            return Math.max(melee, 9.0D + rangedPowerBonus(stack));
        if (uid.endsWith(":gun_attack"))
            return Math.max(melee, 8.5D);
        if (uid.endsWith(":trident_attack"))
            return Math.max(melee, 8.0D);
        if (uid.endsWith(":danmaku_attack"))
            return Math.max(melee, 6.0D);
        return melee;
    }

    /**
     * Sums every attack-damage modifier the stack reports for the main-hand slot, whatever its
     * operation; any failure counts as no bonus.
     */
    private static double attackDamageModifier(final Object weapon) {
        try {
            final Object attributeModifiers = invokeCompatible(weapon, "m_41638_", mainHandSlot());
            if (attributeModifiers == null) return 0.0D;
            final Object modifiers = invokeCompatible(attributeModifiers, "get", attackDamageAttribute());
            if (!(modifiers instanceof Iterable<?>)) return 0.0D;
            double bonus = 0.0D;
            for (final Object modifier : (Iterable<?>)modifiers) bonus += modifierAmount(modifier);
            return bonus;
        } catch (final Throwable ignored) { return 0.0D; }
    }

    /**
     * Tries two accessor names first, then any public no-argument method returning double whose
     * lowercased name contains amount; the first numeric value found is used, else 0.
     */
    private static double modifierAmount(final Object modifier) {
        if (modifier == null) return 0.0D;
        for (final String name : new String[] { "getAmount", "m_22218_" }) {
            try {
                final Object value = invoke(modifier, name);
                if (value instanceof Number) return ((Number)value).doubleValue();
            } catch (final Throwable ignored) { /* The obfuscation name may differ at runtime. */ }
        }
        try {
            for (final Method method : modifier.getClass().getMethods()) {
                if (method.getParameterCount() != 0) continue;
                final Class<?> result = method.getReturnType();
                if (result != Double.TYPE && result != Double.class) continue;
                final String name = method.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("amount") && !name.equals("m_22218_")) continue;
                final Object value = method.invoke(modifier);
                if (value instanceof Number) return ((Number)value).doubleValue();
            }
        } catch (final Throwable ignored) { /* Generic melee fallback remains available. */ }
        return 0.0D;
    }

    /**
     * Looks for a static two-argument EnchantmentHelper method accepting (weapon, mob type) and
     * returning float or double, and returns the first result between 0 and 1000; a value outside
     * that range moves on to the next candidate.
     */
    private static double genericEnchantmentDamage(final Object weapon) {
        try {
            final Class<?> helper = Class.forName("net.minecraft.world.item.enchantment.EnchantmentHelper");
            final Object mobType = genericMobType();
            if (mobType == null) return 0.0D;
            for (final Method method : helper.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 2) continue;
                final Class<?>[] parameters = method.getParameterTypes();
                if (!compatible(parameters[0], weapon) || !compatible(parameters[1], mobType)) continue;
                final Class<?> result = method.getReturnType();
                if (result != Float.TYPE && result != Double.TYPE && result != Float.class && result != Double.class) continue;
                // Needed because getDeclaredMethods also returns non-public methods.
                method.setAccessible(true);
                final Object value = method.invoke(null, weapon, mobType);
                if (value instanceof Number) {
                    final double damage = ((Number)value).doubleValue();
                    if (damage >= 0.0D && damage <= 1000.0D) return damage;
                }
            }
        } catch (final Throwable ignored) { /* Enchantment scoring is an unavoidable cross-version edge. */ }
        return 0.0D;
    }

    private static double rangedPowerBonus(final Object stack) {
        try {
            final Class<?> helper = Class.forName("net.minecraft.world.item.enchantment.EnchantmentHelper");
            Method getter = null;
            for (final Method method : helper.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
                final boolean named = method.getName().equals("m_44831_");
                final boolean compatibleMap = Map.class.isAssignableFrom(method.getReturnType())
                    && compatible(method.getParameterTypes()[0], stack);
                if (compatibleMap) {
                    getter = method;
                    if (named) break;
                }
            }
            if (getter == null) return 0.0D;
            getter.setAccessible(true);
            final Object enchantments = getter.invoke(null, stack);
            if (!(enchantments instanceof Map<?, ?>)) return 0.0D;
            double bonus = 0.0D;
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>)enchantments).entrySet()) {
                final String id = registryId("ENCHANTMENTS", entry.getKey());
                final int level = entry.getValue() instanceof Number ? ((Number)entry.getValue()).intValue() : 0;
                if (id.endsWith(":power")) bonus += level;
                else if (id.endsWith(":multishot")) bonus += level * 0.35D;
                else if (id.endsWith(":quick_charge")) bonus += level * 0.2D;
            }
            return bonus;
        } catch (final Throwable ignored) { return 0.0D; }
    }

    /**
     * Looks the value up in the named ForgeRegistries field and returns the key as a string; null
     * values and any failure give an empty string, which matches none of the suffix checks.
     */
    private static String registryId(final String registryField, final Object value) {
        if (value == null) return "";
        try {
            final Class<?> forgeRegistries = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            final Object registry = forgeRegistries.getField(registryField).get(null);
            final Object key = invokeCompatible(registry, "getKey", value);
            return key == null ? "" : key.toString();
        } catch (final Throwable ignored) { return ""; }
    }

    /**
     * OffhandSelectionSupport gets the first look, even for a null selection; afterwards only
     * backpack selections with slot 0 or more are swapped in. Returns true only when a swap
     * happened; callers ignore the result.
     */
    private static boolean equipSelection(final Object maid, final Selection selection) {
        OffhandSelectionSupport.prepareOffhandSelection(maid, selection);
        if (selection == null || selection.slot < 0) return false;
        try {
            final Object inventory = invoke(maid, "getAvailableBackpackInv");
            final Object selected = invokeCompatible(inventory, "getStackInSlot", selection.slot);
            if (isEmpty(selected)) return false;
            // Takes the whole stack, defaulting to 1 when the count cannot be read.
            final int count = intValue(invoke(selected, "m_41613_"), 1);
            // Extracting first empties the slot, so the old main-hand item can be written back
            // into that same slot; the trailing false makes this a real extraction rather than a
            // simulation.
            final Object newWeapon = invokeCompatible(inventory, "extractItem", selection.slot, count, Boolean.FALSE);
            if (isEmpty(newWeapon)) return false;

            final Object oldWeapon = invoke(maid, "m_21205_");
            if (!isEmpty(oldWeapon))
                invokeCompatible(inventory, "setStackInSlot", selection.slot, oldWeapon);
            invokeCompatible(maid, "m_21008_", mainHand(), newWeapon);
            return true;
        } catch (final Throwable ignored) { return false; }
    }

    /** Moves a shield from the backpack into the offhand when none is held there. */
    private static void equipBestShield(final Object maid) {
        // Takes the first shield in slot order, not the best one, and stops early if the offhand
        // already holds a shield. The displaced offhand item goes into the slot the shield came
        // from.
        try {
            final Object offHandStack = invoke(maid, "m_21206_");
            if (isShield(offHandStack)) return;
            final Object inventory = invoke(maid, "getAvailableBackpackInv");
            final int slots = intValue(invoke(inventory, "getSlots"), 0);
            int shieldSlot = -1;
            for (int slot = 0; slot < slots; slot++) {
                if (isShield(invokeCompatible(inventory, "getStackInSlot", slot))) { shieldSlot = slot; break; }
            }
            if (shieldSlot < 0) return;
            final Object shield = invokeCompatible(inventory, "getStackInSlot", shieldSlot);
            final int count = intValue(invoke(shield, "m_41613_"), 1);
            final Object extracted = invokeCompatible(inventory, "extractItem", shieldSlot, count, Boolean.FALSE);
            if (isEmpty(extracted)) return;
            if (!isEmpty(offHandStack)) {
                // Return the displaced item to the backpack before overwriting the hand slot.
                invokeCompatible(inventory, "setStackInSlot", shieldSlot, offHandStack);
            }
            invokeCompatible(maid, "m_21008_", offHand(), extracted);
        } catch (final Throwable ignored) { /* No shield upgrade/item support available. */ }
    }

    /**
     * A stack counts as a shield when canPerformAction accepts the SHIELD_BLOCK tool action.
     */
    private static boolean isShield(final Object stack) {
        if (isEmpty(stack)) return false;
        try { return Boolean.TRUE.equals(invokeCompatible(stack, "canPerformAction", shieldBlockAction())); }
        catch (final Throwable ignored) { return false; }
    }

    /**
     * Looks the idle task up on each call; if it is missing the task is left unchanged and callers
     * rely on clearing the target.
     */
    private static void switchToIdle(final Object maid) {
        try {
            final Object idle = findTaskByUid(taskMap().values(), IDLE);
            if (idle != null) invokeCompatible(maid, "setTask", idle);
        } catch (final Throwable ignored) { /* Target clearing below prevents further attacks. */ }
    }

    private static boolean isCombatUid(final String uid) {
        if (uid == null) return false;
        for (final String combatUid : COMBAT_TASKS) if (combatUid.equals(uid)) return true;
        return false;
    }

    /**
     * Staggers checks: the low three bits of the UUID hash shift each maid's phase by 0 to 7 ticks
     * across the ten-tick cycle. Example: age 23 with offset 7 gives 30, divisible by 10, so this
     * tick checks; age 24 does not. floorMod keeps the remainder non-negative.
     */
    private static boolean shouldCheckThisTick(final Object maid) {
        try {
            final Object age = readField(maid, "f_19797_");
            final int ticks = age instanceof Number ? ((Number)age).intValue() : 0;
            final Object uuid = invoke(maid, "m_20148_");
            return Math.floorMod(ticks + (uuid == null ? 0 : uuid.hashCode() & 7), RECHECK_TICKS) == 0;
        } catch (final Throwable ignored) { return false; }
    }

    /**
     * A maid counts as loaded only when the map holds this exact instance under its UUID; another
     * object with the same UUID is rejected.
     */
    private static boolean isLoadedServerMaid(final Object maid) {
        try {
            final Object uuid = invoke(maid, "m_20148_");
            return uuid != null && loadedMaidMap().get(uuid) == maid;
        } catch (final Throwable ignored) { return false; }
    }

    /**
     * Compares by identity, so the player object from the damage event must be the very object the
     * maid returns as owner.
     */
    private static boolean sameOwner(final Object player, final Object maid) throws Exception {
        final Object owner = invoke(maid, "m_269323_");
        return owner != null && owner == player;
    }

    /** Unknown levels on either side are not treated as a mismatch. */
    private static boolean sameDimension(final Object player, final Object maid) throws Exception {
        final Object maidLevel = invoke(maid, "m_9236_");
        final Object playerLevel = invoke(player, "m_9236_");
        return playerLevel == null || maidLevel == null || playerLevel == maidLevel;
    }


    /**
     * Linear scan returning the first task whose uid matches; null entries are skipped.
     */
    private static Object findTaskByUid(final Collection<?> tasks, final String uid) {
        for (final Object task : tasks) {
            if (task != null && uid.equals(uid(task))) return task;
        }
        return null;
    }

    /**
     * A missing or null uid becomes an empty string, which matches no listed task uid.
     */
    private static String uid(final Object task) {
        try {
            final Object value = invoke(task, "getUid");
            return value == null ? "" : value.toString();
        } catch (final Throwable ignored) { return ""; }
    }

    /**
     * Fetched from TaskManager.getTaskMap on every call; a non-map result becomes an empty map so
     * callers see no tasks.
     */
    private static Map<?, ?> taskMap() throws Exception {
        final Class<?> manager = Class.forName("com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager");
        final Object map = manager.getMethod("getTaskMap").invoke(null);
        return map instanceof Map<?, ?> ? (Map<?, ?>)map : Collections.emptyMap();
    }

    /**
     * Reads the static LOADED_MAIDS field of CompanionProtectionEvents through a cached,
     * accessible Field; isLoadedServerMaid looks its entries up by UUID.
     */
    private static Map<?, ?> loadedMaidMap() throws Exception {
        Field field = loadedMaidsField;
        if (field == null) {
            final Class<?> protection = Class.forName("com.obrera.maidupgrades.combat.CompanionProtectionEvents");
            field = protection.getDeclaredField("LOADED_MAIDS");
            field.setAccessible(true);
            loadedMaidsField = field;
        }
        final Object map = field.get(null);
        return map instanceof Map<?, ?> ? (Map<?, ?>)map : Collections.emptyMap();
    }

    private static Collection<?> loadedMaids() throws Exception {
        return loadedMaidMap().values();
    }

    private static Class<?> playerClass() throws Exception {
        Class<?> result = playerClass;
        if (result == null) {
            result = Class.forName("net.minecraft.world.entity.player.Player");
            playerClass = result;
        }
        return result;
    }

    /**
     * Registered tasks must implement this interface to be chosen as combat tasks.
     */
    private static Class<?> attackTaskClass() throws Exception {
        Class<?> result = attackTaskClass;
        if (result == null) {
            result = Class.forName("com.github.tartaricacid.touhoulittlemaid.api.task.IAttackTask");
            attackTaskClass = result;
        }
        return result;
    }

    /**
     * mainHand and offHand supply the InteractionHand constant passed first when setting a hand's
     * item.
     */
    private static Object mainHand() throws Exception {
        Object result = mainHand;
        if (result == null) {
            final Class<?> enumClass = Class.forName("net.minecraft.world.InteractionHand");
            result = enumClass.getField("MAIN_HAND").get(null);
            mainHand = result;
        }
        return result;
    }

    private static Object offHand() throws Exception {
        Object result = offHand;
        if (result == null) {
            final Class<?> enumClass = Class.forName("net.minecraft.world.InteractionHand");
            result = enumClass.getField("OFF_HAND").get(null);
            offHand = result;
        }
        return result;
    }

    /**
     * The equipment slot whose attribute modifiers attackDamageModifier reads.
     */
    private static Object mainHandSlot() throws Exception {
        Object result = mainHandSlot;
        if (result == null) {
            final Class<?> enumClass = Class.forName("net.minecraft.world.entity.EquipmentSlot");
            result = enumClass.getField("MAINHAND").get(null);
            mainHandSlot = result;
        }
        return result;
    }

    /**
     * Resolved by its readable name first, with the alternative field name as fallback, then
     * cached.
     */
    private static Object attackDamageAttribute() throws Exception {
        Object result = attackDamageAttribute;
        if (result == null) {
            final Class<?> attributes = Class.forName("net.minecraft.world.entity.ai.attributes.Attributes");
            try {
                result = attributes.getField("ATTACK_DAMAGE").get(null);
            } catch (final NoSuchFieldException missing) {
                result = attributes.getField("f_22281_").get(null);
            }
            attackDamageAttribute = result;
        }
        return result;
    }

    /**
     * Forge's SHIELD_BLOCK tool action; if it cannot be resolved, isShield reports false.
     */
    private static Object shieldBlockAction() throws Exception {
        Object result = shieldBlockAction;
        if (result == null) {
            final Class<?> actions = Class.forName("net.minecraftforge.common.ToolActions");
            result = actions.getField("SHIELD_BLOCK").get(null);
            shieldBlockAction = result;
        }
        return result;
    }

    /**
     * Takes the first non-null static field of type MobType; a failed search is not cached, so it
     * repeats on the next call.
     */
    private static Object genericMobType() {
        Object cached = genericMobType;
        if (cached != null) return cached;
        try {
            final Class<?> mobTypeClass = Class.forName("net.minecraft.world.entity.MobType");
            for (final Field field : mobTypeClass.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        || !mobTypeClass.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                final Object value = field.get(null);
                if (value != null) { genericMobType = value; return value; }
            }
        } catch (final Throwable ignored) { }
        return null;
    }

    /**
     * Null is empty; a stack whose emptiness cannot be read counts as non-empty.
     */
    private static boolean isEmpty(final Object stack) {
        if (stack == null) return true;
        try { return Boolean.TRUE.equals(invoke(stack, "m_41619_")); }
        catch (final Throwable ignored) { return false; }
    }

    private static int intValue(final Object value, final int fallback) {
        return value instanceof Number ? ((Number)value).intValue() : fallback;
    }

    /**
     * Walks from the runtime class up through superclasses to find a declared field of any
     * visibility, throwing NoSuchFieldException when none declares it.
     */
    private static Object readField(final Object target, final String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (final NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /** Invokes a no-argument method by name. */
    private static Object invoke(final Object target, final String name) throws Exception {
        return invokeCompatible(target, name);
    }

    /**
     * Returns the result of the first name that resolves and runs; if every name throws, the last
     * exception is rethrown, and an empty name list returns null. An exception raised inside a
     * found method also moves on to the next name.
     */
    private static Object invokeFirstNoArgs(final Object target, final String... names) throws Exception {
        Exception last = null;
        for (final String name : names) {
            try { return invoke(target, name); }
            catch (final Exception exception) { last = exception; }
        }
        if (last != null) throw last;
        return null;
    }

    /**
     * A null argument array is treated as no arguments. A null target throws NullPointerException
     * and a missing match throws NoSuchMethodException; callers catch both.
     */
    private static Object invokeCompatible(final Object target, final String name, final Object... args) throws Exception {
        if (target == null) throw new NullPointerException("target");
        final Method method = findMethod(target.getClass(), name, args == null ? new Object[0] : args);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        method.setAccessible(true);
        return method.invoke(target, args == null ? new Object[0] : args);
    }

    /**
     * Searches declared methods of any visibility from the class up its superclasses first, then
     * public methods, which also include interface methods. The first method whose name, arity and
     * argument compatibility match wins, so equally compatible overloads resolve by reflection
     * order.
     */
    private static Method findMethod(final Class<?> type, final String name, final Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (final Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                final Class<?>[] params = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < params.length; i++) if (!compatible(params[i], args[i])) { ok = false; break; }
                if (ok) return method;
            }
        }
        for (final Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            final Class<?>[] params = method.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < params.length; i++) if (!compatible(params[i], args[i])) { ok = false; break; }
            if (ok) return method;
        }
        return null;
    }

    /**
     * Null fits any reference parameter but no primitive. A primitive parameter needs the exact
     * wrapper type with no widening: an Integer fits int but not long, so callers box values of
     * the exact type, as the int slot indexes are.
     */
    private static boolean compatible(final Class<?> parameter, final Object argument) {
        if (argument == null) return !parameter.isPrimitive();
        if (parameter.isInstance(argument)) return true;
        if (!parameter.isPrimitive()) return false;
        if (parameter == Boolean.TYPE) return argument instanceof Boolean;
        if (parameter == Integer.TYPE) return argument instanceof Integer;
        if (parameter == Float.TYPE) return argument instanceof Float;
        if (parameter == Double.TYPE) return argument instanceof Double;
        if (parameter == Long.TYPE) return argument instanceof Long;
        if (parameter == Short.TYPE) return argument instanceof Short;
        if (parameter == Byte.TYPE) return argument instanceof Byte;
        if (parameter == Character.TYPE) return argument instanceof Character;
        return false;
    }

    /**
     * Desired combat style from combatPreference; matchesPreference turns it into a filter on task
     * uids.
     */
    private enum Preference { ANY, MELEE, RANGED }

    /** Temporary memory for defensive targeting. Cleared when no recent threat exists. */
    static final class ThreatMemory {
        /**
         * Owner slot: the last entity that hurt the owner and the maid-clock value when recorded;
         * a null threat with tick 0 marks the slot empty.
         */
        public volatile Object ownerThreat;
        public volatile long ownerTick;
        /**
         * Self slot: the last entity that hurt this maid, timed the same way.
         */
        public volatile Object selfThreat;
        public volatile long selfTick;

        public ThreatMemory() {
        }
    }

    /**
     * One candidate pairing of a combat task with a weapon stack, built in findBestSelection and
     * ranked by better(); score comes from weaponScore and priority is the task's index in
     * COMBAT_TASKS.
     */
    static final class Selection {
        public final Object task;
        public final String uid;
        public final Object stack;
        /** Backpack slot index, or -1 for the already equipped main-hand item. */
        public final int slot;
        public final double score;
        public final int priority;

        public Selection(final Object task, final String uid, final Object stack,
                         final int slot, final double score, final int priority) {
            this.task = task;
            this.uid = uid;
            this.stack = stack;
            this.slot = slot;
            this.score = score;
            this.priority = priority;
        }
    }
}
