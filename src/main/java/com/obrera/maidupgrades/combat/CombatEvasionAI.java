/*
 * Called with a tick event, this makes a server-side maid dodge incoming projectiles and move away
 * from explosive entities, reaching the maid, level and entities through reflection. onTick
 * continues any dodge already under way, then every third tick calls findImmediateThreat. That
 * method scans nearby entities, predicts each projectile's closest approach with projectileRisk,
 * and prefers the nearest explosive over the best-scoring projectile. A found threat starts a
 * timed dodge kept in the shared per-UUID STATES map, which performDodge carries out by walking
 * away or strafing. Holding or equipping a shield cancels dodging, and most reflective failures
 * are caught and yield null, NaN or false.
 */
package com.obrera.maidupgrades.combat;

import com.obrera.maidupgrades.behavior.MaidBehaviorData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Rational, prediction based evasion.
 *
 * Predicts projectile lines of travel and only reacts to hazards that are actually on
 * a near-term collision path. Explosive entities use a safe walk-away target instead of raw
 * sideways input wherever possible.
 */
public final class CombatEvasionAI {
    /**
     * Only entities whose runtime class has exactly this name are treated as maids; subclasses
     * fail the equality check in onTick.
     */
    private static final String MAID_CLASS = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid";

    // Wide enough to see threats early, but candidates are still filtered by danger/prediction.
    private static final double PROJECTILE_SCAN = 16.0D;
    /**
     * Explosives must be within this many blocks, and creepers within a tighter 6.5.
     */
    private static final double EXPLOSIVE_SCAN = 8.0D;

    // How close a projectile must predict to pass before it is considered a real threat.
    private static final double PROJECTILE_MISS_RADIUS = 2.15D;
    /**
     * Projectiles whose closest approach lies further ahead than this many ticks are ignored by
     * projectileRisk.
     */
    private static final double MAX_PROJECTILE_TICKS = 24.0D;

    /**
     * Length of a projectile dodge in ticks; explosive dodges use 12.
     */
    private static final int DODGE_TICKS = 8;
    private static final int RESCAN_INTERVAL = 2;

    /**
     * Holds one dodge state per maid UUID while that maid has a dodge in progress.
     */
    private static final Map<UUID, DodgeState> STATES = new ConcurrentHashMap<>();

    /**
     * Static utility only; no instances are made.
     */
    private CombatEvasionAI() {
    }

    /**
     * Ignores anything but a live server-side maid with a UUID, advances any dodge in progress,
     * then possibly starts a new one. Any exception is swallowed, so a failed tick just does
     * nothing.
     */
    public static void onTick(Object event) {
        if (!MaidBehaviorData.allowSpecialMovementEvent(event)) return;
        try {
            Object maid = invokeCompatible(event, "getEntity");
            if (maid == null || !MAID_CLASS.equals(maid.getClass().getName())) return;
            if (isClientSide(maid) || isDead(maid)) return;

            UUID uuid = entityUuid(maid);
            if (uuid == null) return;
            DodgeState state = STATES.get(uuid);
            // A fresh state is only stored in STATES once a threat is found, so maids with no
            // threat leave no entry.
            if (state == null) state = new DodgeState();

            long tick = tickCount(maid);

            // While a dodge is running, switching to a shield ends it at once. Otherwise one dodge
            // step is taken, and the entry is dropped when the counter reaches zero.
            if (state.remaining > 0) {
                if (offhandIsShield(maid)) {
                    state.clear();
                    STATES.remove(uuid);
                    return;
                }
                performDodge(maid, state, tick);
                state.remaining--;
                if (state.remaining <= 0) STATES.remove(uuid);
            }

            // Threat scanning runs only on ticks divisible by three, for example 30, 33 and 36,
            // while the dodge step above runs every tick.
            if ((tick % 3L) != 0L) return;

            Threat threat = findImmediateThreat(maid, tick);
            if (threat == null) return;

            // Shield users should prefer blocking over rolling around like a chicken with abandonment issues.
            if (hasUsableShield(maid)) {
                state.clear();
                STATES.remove(uuid);
                return;
            }
            // Because the state is stored again here, a rescan that finds a threat restarts the
            // counter, so dodging continues while threats keep appearing.
            STATES.put(uuid, state);

            // Projectile dodges clear the walk target first so pathing does not fight the sideways
            // strafe. The first step runs this same tick and counts against the duration.
            if (threat.kind == ThreatKind.PROJECTILE) {
                state.kind = ThreatKind.PROJECTILE;
                state.side = chooseSide(uuid, threat.entity, tick);
                state.remaining = DODGE_TICKS;
                state.danger = threat.entity;
                eraseWalkTarget(maid);
                performDodge(maid, state, tick);
                state.remaining--;
            } else {
                state.kind = threat.kind;
                state.side = chooseSide(uuid, threat.entity, tick);
                // Explosive dodges last 12 ticks, longer than the 8 used for projectiles.
                state.remaining = 12;
                state.danger = threat.entity;
                performDodge(maid, state, tick);
                state.remaining--;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Collects projectile-like and explosive entities near the maid's box, then returns the
     * closest explosive if there is one, otherwise the projectile with the lowest score. Returns
     * null when nothing qualifies or any reflective step fails.
     */
    private static Threat findImmediateThreat(Object maid, long tick) {
        try {
            Object level = invokeFirst(maid, new String[]{"m_9236_", "level"});
            Object maidBox = invokeFirst(maid, new String[]{"m_20191_", "getBoundingBox"});
            if (level == null || maidBox == null) return null;

            // The box grows 16 blocks on every side, which also covers the 8-block explosive
            // limit.
            Object searchBox = invokeFirst(maidBox, new String[]{"m_82400_", "inflate"}, PROJECTILE_SCAN);
            if (searchBox == null) return null;

            // The filter runs inside the level query, so only class-name matches come back; the
            // maid is passed as the entity to exclude.
            Predicate<Object> filter = CombatEvasionAI::isCandidate;
            Object candidates = invokeFirst(level, new String[]{"m_6249_", "getEntities"}, maid, searchBox, filter);
            if (!(candidates instanceof List<?> list) || list.isEmpty()) return null;

            Threat bestProjectile = null;
            double bestProjectileScore = Double.POSITIVE_INFINITY;
            Threat bestExplosive = null;
            double bestExplosiveDistance = Double.POSITIVE_INFINITY;

            for (Object obj : list) {
                if (obj == null || obj == maid || isDead(obj)) continue;
                String className = obj.getClass().getName();
                double distance = distanceTo(maid, obj);
                if (!Double.isFinite(distance)) continue;

                if (isExplosiveHazard(className)) {
                    double closeEnough = className.contains("Creeper") ? 6.5D : EXPLOSIVE_SCAN;
                    if (distance > closeEnough) continue;
                    if (distance < bestExplosiveDistance) {
                        // The creeper relevance check only runs for a creeper that would become
                        // the new nearest, so a skipped creeper leaves the previous best in place.
                        if (className.contains("Creeper") && !isCreeperRelevant(maid, obj, distance)) continue;
                        bestExplosiveDistance = distance;
                        bestExplosive = new Threat(obj, ThreatKind.EXPLOSIVE, distance);
                    }
                    continue;
                }

                // Projectiles fired by the maid, her owner or her allies are never dodged.
                if (!isProjectileLike(obj) || isFriendlyProjectile(maid, obj)) continue;

                ProjectileRisk risk = projectileRisk(maid, obj);
                if (risk == null) continue;

                // Prefer the soonest projectile that truly lines up with the maid. Avoid selecting
                // something that is merely physically near because nearby does not mean about to hit.
                double score = risk.closestDistance * 4.0D + risk.timeTicks * 0.2D + distance * 0.02D;
                if (score < bestProjectileScore) {
                    bestProjectileScore = score;
                    bestProjectile = new Threat(obj, ThreatKind.PROJECTILE, distance);
                }
            }

            // Any explosive in range outranks every projectile.
            return bestExplosive != null ? bestExplosive : bestProjectile;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Cheap class-name test used as the entity query filter; it checks neither distance nor
     * ownership.
     */
    private static boolean isCandidate(Object obj) {
        if (obj == null) return false;
        String cls = obj.getClass().getName();
        return isExplosiveHazard(cls) || isProjectileLike(obj);
    }

    /**
     * Matches explosive entities by class-name text; a creeper's class name must end in .Creeper
     * to match here.
     */
    private static boolean isExplosiveHazard(String className) {
        return className.endsWith(".Creeper")
                || className.contains("PrimedTnt")
                || className.contains("PrimedTNT")
                || className.contains("TntMinecart")
                || className.contains("TNTMinecart")
                || className.contains("ExplosiveEntity");
    }

    /**
     * Leaves the decision on whether a nearby creeper is a live threat to CombatReactionTuning,
     * passing the creeper and its distance.
     */
    private static boolean isCreeperRelevant(Object maid, Object creeper, double distance) {
        return CombatReactionTuning.isActiveCreeperThreat(creeper, distance);
    }

    /**
     * Walks from the runtime class up through its superclasses and returns true as soon as any
     * class name matches a projectile pattern, so subclasses of a matching class count too.
     */
    private static boolean isProjectileLike(Object obj) {
        if (obj == null) return false;
        Class<?> cls = obj.getClass();
        while (cls != null) {
            String name = cls.getName();
            if (name.equals("net.minecraft.world.entity.projectile.Projectile")
                    || name.contains(".projectile.")
                    || name.endsWith("Projectile")
                    || name.contains("Arrow")
                    || name.contains("Fireball")
                    || name.contains("Bullet")
                    || name.contains("Missile")
                    || name.contains("Bolt")
                    || name.contains("Shot")) return true;
            cls = cls.getSuperclass();
        }
        return false;
    }

    /**
     * Treats a projectile as harmless in five cases: its owner is the maid;
     * CompanionProtectionEvents judges the owner friendly; the owner is the maid's owner; the
     * owner is another maid with the same owner; or the maid's own alliance check passes. Checks
     * run in that order and the first true wins. No owner, or any failure, means not friendly.
     */
    private static boolean isFriendlyProjectile(Object maid, Object projectile) {
        try {
            Object owner = invokeFirst(projectile, new String[]{"m_19749_", "getOwner"});
            if (owner == null) return false;
            if (owner == maid) return true;

            // areFriendly is looked up as a static method and called with owner then maid. If it
            // is not found, the result is null and the next check runs.
            Object sameTeam = invokePrivateStatic(CompanionProtectionEvents.class, "areFriendly", owner, maid);
            if (Boolean.TRUE.equals(sameTeam)) return true;

            Object maidOwnerUuid = invokeFirst(maid, new String[]{"m_21805_", "getOwnerUUID"});
            UUID ownerUuid = uuidValue(maidOwnerUuid);
            UUID ownerEntityUuid = entityUuid(owner);
            if (ownerUuid != null && ownerUuid.equals(ownerEntityUuid)) return true;

            if (MAID_CLASS.equals(owner.getClass().getName())) {
                UUID ownerMaidOwner = uuidValue(invokeFirst(owner, new String[]{"m_21805_", "getOwnerUUID"}));
                if (ownerUuid != null && ownerUuid.equals(ownerMaidOwner)) return true;
            }

            Object allied = invokeFirst(maid, new String[]{"m_7307_", "isAlliedTo"}, owner);
            return Boolean.TRUE.equals(allied);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Predicts the projectile's straight-line path from its position and per-tick velocity, and
     * finds when and how closely it passes the maid's eye point. Returns null for slow, receding,
     * far-future or wide-missing projectiles, and on any missing or non-finite value.
     */
    private static ProjectileRisk projectileRisk(Object maid, Object projectile) {
        try {
            double mx = toDouble(invokeFirst(maid, new String[]{"m_20185_", "getX"}));
            double my = toDouble(invokeFirst(maid, new String[]{"m_20188_", "getEyeY"}));
            // If the eye height is unavailable, the feet height plus one block is used.
            if (!Double.isFinite(my)) my = toDouble(invokeFirst(maid, new String[]{"m_20186_", "getY"})) + 1.0D;
            double mz = toDouble(invokeFirst(maid, new String[]{"m_20189_", "getZ"}));

            double px = toDouble(invokeFirst(projectile, new String[]{"m_20185_", "getX"}));
            double py = toDouble(invokeFirst(projectile, new String[]{"m_20186_", "getY"}));
            double pz = toDouble(invokeFirst(projectile, new String[]{"m_20189_", "getZ"}));

            Object velocity = invokeFirst(projectile, new String[]{"m_20184_", "getDeltaMovement"});
            if (velocity == null) return null;
            double vx = vecComponent(velocity, "f_82479_", "x", 0);
            double vy = vecComponent(velocity, "f_82480_", "y", 1);
            double vz = vecComponent(velocity, "f_82481_", "z", 2);
            if (!finite(mx, my, mz, px, py, pz, vx, vy, vz)) return null;

            double speedSq = vx * vx + vy * vy + vz * vz;
            // 0.0025 is 0.05 squared, so projectiles moving under 0.05 blocks per tick are
            // ignored; this also keeps the division below away from zero.
            if (speedSq < 0.0025D) return null;

            double dot = (mx - px) * vx + (my - py) * vy + (mz - pz) * vz;
            // Projecting the offset onto the velocity gives the time of closest approach. With the
            // projectile at (0,1,0) moving (1,0,0) and the maid's eye at (10,1.5,0.5), dot is 10
            // and speedSq is 1, so 10 ticks. A non-positive value means the projectile is moving
            // away or has passed.
            double timeTicks = dot / speedSq;
            if (timeTicks <= 0.0D || timeTicks > MAX_PROJECTILE_TICKS) return null;

            double cx = px + vx * timeTicks;
            double cy = py + vy * timeTicks;
            double cz = pz + vz * timeTicks;
            // Continuing that example, the closest point is (10,1,0), so the miss is
            // sqrt(0.25+0.25), about 0.71, which is inside the 2.15 radius.
            double miss = Math.sqrt((mx - cx) * (mx - cx) + (my - cy) * (my - cy) + (mz - cz) * (mz - cz));
            if (miss > PROJECTILE_MISS_RADIUS) return null;

            return new ProjectileRisk(timeTicks, miss);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Carries out one tick of the stored dodge. An explosive dodge with a live source asks
     * RangedSpacingAI for a walk target away from it. Otherwise, including when the explosive has
     * died, the walk target is cleared and the maid strafes to the chosen side.
     */
    private static void performDodge(Object maid, DodgeState state, long tick) {
        try {
            if (state.kind == ThreatKind.EXPLOSIVE && state.danger != null && !isDead(state.danger)) {
                Object set = invokePrivateStatic(RangedSpacingAI.class, "setWalkTargetAway", maid, state.danger);
                // A missing method yields null and any non-true result counts as failure, so the
                // backing-off strafe also covers a target that was not set.
                if (!Boolean.TRUE.equals(set)) {
                    // Fallback: back away while stepping sideways.
                    strafe(maid, -0.55F, state.side * 0.95F);
                }
                // tick & 3 is zero on every fourth tick (0, 4, 8), and tick & 7 below on every
                // eighth.
                if ((tick & 3L) == 0L) requestJump(maid);
                return;
            }

            // For projectiles, drop the walk target and side step.
            eraseWalkTarget(maid);
            // Mostly sideways with a small forward part; side is +1 or -1.
            strafe(maid, 0.10F, state.side * 1.0F);
            if ((tick & 7L) == 0L) requestJump(maid);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Feeds forward and sideways inputs to the move control's strafe; the Float arguments match
     * float parameters through compatible. Nothing happens if no move control is found.
     */
    private static void strafe(Object maid, float forward, float sideways) {
        Object moveControl = invokeFirst(maid, new String[]{"m_21566_", "getMoveControl"});
        if (moveControl != null) invokeFirst(moveControl, new String[]{"m_24988_", "strafe"}, forward, sideways);
    }

    /**
     * Asks RangedSpacingAI to drop the maid's walk target and ignores any failure.
     */
    private static void eraseWalkTarget(Object maid) {
        try {
            invokePrivateStatic(RangedSpacingAI.class, "eraseWalkTarget", maid);
        } catch (Throwable ignored) {
        }
    }

    private static void requestJump(Object maid) {
        // Intentionally a no-op.
    }

    /**
     * Reads the offhand item and asks AutoTaskSwitching whether it is a shield; a null or
     * non-Boolean answer counts as false.
     */
    private static boolean offhandIsShield(Object maid) {
        try {
            Object offhand = invokeFirst(maid, new String[]{"m_21206_", "getOffhandItem"});
            Object shield = invokePrivateStatic(AutoTaskSwitching.class, "isShield", offhand);
            return Boolean.TRUE.equals(shield);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true at once if a shield is already held. Otherwise it asks AutoTaskSwitching to
     * equip the best shield and checks the offhand again, so a call may change the maid's
     * equipment.
     */
    private static boolean hasUsableShield(Object maid) {
        if (offhandIsShield(maid)) return true;
        try {
            invokePrivateStatic(AutoTaskSwitching.class, "equipBestShield", maid);
            return offhandIsShield(maid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Picks +1 or -1 from the low bit of the UUID hash XOR the threat hash XOR tick/10. The choice
     * is fixed for one maid and threat within each 10-tick window: tick 25 contributes 2 and tick
     * 35 contributes 3, which flips the low bit and the side.
     */
    private static int chooseSide(UUID uuid, Object threat, long tick) {
        int h = uuid.hashCode();
        if (threat != null) h ^= threat.hashCode();
        h ^= (int) (tick / 10L);
        return (h & 1) == 0 ? 1 : -1;
    }

    /**
     * Reads the level's client-side flag as a field first, then through a no-argument method. No
     * level, or any failure, counts as client side, so onTick skips the maid.
     */
    private static boolean isClientSide(Object maid) {
        try {
            Object level = invokeFirst(maid, new String[]{"m_9236_", "level"});
            if (level == null) return true;
            try {
                Field f = findField(level.getClass(), "f_46443_", "isClientSide");
                if (f != null) {
                    f.setAccessible(true);
                    Object v = f.get(level);
                    if (v instanceof Boolean isClient) return isClient;
                }
            } catch (Throwable ignored) {
            }
            Object result = invokeFirst(level, new String[]{"isClientSide"});
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * An entity counts as dead when it reports removed or reports not alive. If neither method
     * answers with a Boolean, it counts as alive.
     */
    private static boolean isDead(Object entity) {
        Object removed = invokeFirst(entity, new String[]{"m_213877_", "isRemoved"});
        if (Boolean.TRUE.equals(removed)) return true;
        Object alive = invokeFirst(entity, new String[]{"m_6084_", "isAlive"});
        return alive instanceof Boolean aliveBool && !aliveBool;
    }

    private static UUID entityUuid(Object entity) {
        return uuidValue(invokeFirst(entity, new String[]{"m_20148_", "getUUID"}));
    }

    private static UUID uuidValue(Object value) {
        return value instanceof UUID uuid ? uuid : null;
    }

    /**
     * Reads the entity's tick counter field. If that fails, wall-clock time in 50 ms units is
     * used, which advances about once per game tick at 20 ticks per second.
     */
    private static long tickCount(Object entity) {
        try {
            Field f = findField(entity.getClass(), "f_19797_", "tickCount");
            if (f != null) {
                f.setAccessible(true);
                Object value = f.get(entity);
                if (value instanceof Number n) return n.longValue();
            }
        } catch (Throwable ignored) {
        }
        return System.nanoTime() / 50_000_000L;
    }

    /**
     * Uses the entity's own distance method when it returns a number. Otherwise it computes the
     * straight-line distance between feet positions, returning NaN if any coordinate is missing,
     * which findImmediateThreat skips.
     */
    private static double distanceTo(Object a, Object b) {
        Object distance = invokeFirst(a, new String[]{"m_20270_", "distanceTo"}, b);
        if (distance instanceof Number n) return n.doubleValue();
        double ax = toDouble(invokeFirst(a, new String[]{"m_20185_", "getX"}));
        double ay = toDouble(invokeFirst(a, new String[]{"m_20186_", "getY"}));
        double az = toDouble(invokeFirst(a, new String[]{"m_20189_", "getZ"}));
        double bx = toDouble(invokeFirst(b, new String[]{"m_20185_", "getX"}));
        double by = toDouble(invokeFirst(b, new String[]{"m_20186_", "getY"}));
        double bz = toDouble(invokeFirst(b, new String[]{"m_20189_", "getZ"}));
        if (!finite(ax, ay, az, bx, by, bz)) return Double.NaN;
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Reads one vector component by field name first. The fallback counts non-static double fields
     * from the runtime class upward and returns the one at declaredOrder, so 0, 1 and 2 pick the
     * first three; NaN if there are too few.
     */
    private static double vecComponent(Object vec, String srgField, String mappedName, int declaredOrder) throws Exception {
        Field field = findField(vec.getClass(), srgField, mappedName);
        if (field != null) {
            field.setAccessible(true);
            Object value = field.get(vec);
            if (value instanceof Number number) return number.doubleValue();
        }
        // Fall back to the n-th non-static double field in declaration order.
        int seen = 0;
        Class<?> cls = vec.getClass();
        while (cls != null) {
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() != double.class && f.getType() != Double.class) continue;
                if (seen++ == declaredOrder) {
                    f.setAccessible(true);
                    return ((Number) f.get(vec)).doubleValue();
                }
            }
            cls = cls.getSuperclass();
        }
        return Double.NaN;
    }

    /**
     * Searches the class and then each superclass, trying every name at each level, and returns
     * the first declared field found, or null.
     */
    private static Field findField(Class<?> type, String... names) {
        Class<?> cls = type;
        while (cls != null) {
            for (String name : names) {
                try {
                    return cls.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Finds a static method on holder whose parameters accept args and calls it even if it is
     * private. Returns null when no such method exists; exceptions from the call itself reach the
     * caller.
     */
    private static Object invokePrivateStatic(Class<?> holder, String name, Object... args) throws Exception {
        Method method = findMethod(holder, name, true, args);
        if (method == null) return null;
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * Tries each name in order and returns the first result from a method that exists and does not
     * throw. A found method returning null ends the search with null, unlike a missing one; if
     * nothing works, the result is also null.
     */
    private static Object invokeFirst(Object target, String[] names, Object... args) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Object result = invokeCompatible(target, name, args);
                if (result != NO_RESULT) return result;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns NO_RESULT when no matching instance method exists, so invokeFirst can tell a missing
     * method from one that returned null.
     */
    private static Object invokeCompatible(Object target, String name, Object... args) throws Exception {
        if (target == null) return null;
        Method method = findMethod(target.getClass(), name, false, args);
        if (method == null) return NO_RESULT;
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Looks first through the declared methods of the class and its superclasses, which include
     * private ones, then through the public methods, which include those from interfaces. The
     * first method returned with the right name, static-ness, parameter count and compatible
     * arguments wins.
     */
    private static Method findMethod(Class<?> type, String name, boolean isStatic, Object... args) {
        Class<?> cls = type;
        while (cls != null) {
            for (Method m : cls.getDeclaredMethods()) {
                if (!m.getName().equals(name)) continue;
                if (isStatic != Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != args.length) continue;
                boolean ok = true;
                for (int i = 0; i < params.length; i++) {
                    if (!compatible(params[i], args[i])) { ok = false; break; }
                }
                if (ok) return m;
            }
            cls = cls.getSuperclass();
        }
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (isStatic != Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != args.length) continue;
            boolean ok = true;
            for (int i = 0; i < params.length; i++) {
                if (!compatible(params[i], args[i])) { ok = false; break; }
            }
            if (ok) return m;
        }
        return null;
    }

    /**
     * Null fits only reference types. A primitive parameter accepts its wrapper, and int, long,
     * float and double accept any Number, so a Double 16.0 matches a double parameter.
     */
    private static boolean compatible(Class<?> param, Object arg) {
        if (arg == null) return !param.isPrimitive();
        Class<?> argType = arg.getClass();
        if (param.isAssignableFrom(argType)) return true;
        if (!param.isPrimitive()) return false;
        return param == boolean.class && argType == Boolean.class
                || param == byte.class && argType == Byte.class
                || param == short.class && (argType == Short.class || argType == Byte.class)
                || param == int.class && Number.class.isAssignableFrom(argType)
                || param == long.class && Number.class.isAssignableFrom(argType)
                || param == float.class && Number.class.isAssignableFrom(argType)
                || param == double.class && Number.class.isAssignableFrom(argType)
                || param == char.class && argType == Character.class;
    }

    private static double toDouble(Object value) {
        return value instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    /**
     * True only when every value is finite; an empty call returns true.
     */
    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }

    private enum ThreatKind { PROJECTILE, EXPLOSIVE }

    /**
     * Sentinel from invokeCompatible meaning no method matched, compared by identity.
     */
    private static final Object NO_RESULT = new Object();

    /**
     * Entity chosen by findImmediateThreat, with its kind and its distance from the maid at scan
     * time.
     */
    private static final class Threat {
        public final Object entity;
        public final ThreatKind kind;
        public final double distance;
        public Threat(Object entity, ThreatKind kind, double distance) {
            this.entity = entity;
            this.kind = kind;
            this.distance = distance;
        }
    }

    /**
     * Ticks until the projectile's closest approach, and the predicted gap at that moment, as
     * found by projectileRisk.
     */
    private static final class ProjectileRisk {
        public final double timeTicks;
        public final double closestDistance;
        public ProjectileRisk(double timeTicks, double closestDistance) {
            this.timeTicks = timeTicks;
            this.closestDistance = closestDistance;
        }
    }

    /**
     * Per-maid dodge progress: kind and danger choose the dodge style, side is +1 or -1 for
     * strafing, and remaining counts the ticks left.
     */
    private static final class DodgeState {
        public ThreatKind kind;
        public Object danger;
        public int side = 1;
        public int remaining = 0;
        /**
         * Resets every field to its default, with side back to +1.
         */
        public void clear() {
            kind = null;
            danger = null;
            remaining = 0;
            side = 1;
        }
    }
}
