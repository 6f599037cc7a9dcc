/*
 * Runs per-tick combat extras for maids holding Spartan Weaponry items, and answers reach,
 * two-handed and sweep questions about a stack, reaching every outside class by name through
 * reflection. The tick handler first passes an offhand stack to TwoHandedPenalty when the main
 * hand is two-handed. Then, when isClientLevel returns false, it fires a throwing weapon at the
 * current target and scans for that maid's own thrown projectiles, to pick them up or walk toward
 * them. Three ConcurrentHashMaps keyed by maid UUID hold the throw cooldown, the recovery window
 * and the scan throttle, and only a successful throw opens a recovery window. handleMaidSweep is
 * public and hits the other living entities around a swing target. Most method calls go through
 * invokeNoArgs and invokeCompatible, which match methods by name and argument classes and memoize
 * them in METHOD_CACHE.
 */
package com.obrera.maidupgrades.integration.spartan;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.behavior.MaidBehaviorData;
import com.obrera.maidupgrades.combat.AoeFriendlyFireGuard;
import com.obrera.maidupgrades.combat.TwoHandedPenalty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reflection bridge into Spartan Weaponry. All Spartan classes are resolved by name at
 * runtime, so nothing here references its classes directly; reflection failures are
 * caught and treated as "not available".
 */
@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpartanCombatIntegration {

    // ── Spartan identity & trait ids ──
    private static final String SPARTAN_WEAPON_PREFIX = "com.oblivioussp.spartanweaponry.";

    /**
     * Trait ids handed to the item's getFirstWeaponTraitWithType lookup in trait(); two_handed
     * only has to be present, while reach and sweep_damage also have their level and magnitude
     * read.
     */
    private static final String TRAIT_TWO_HANDED = "two_handed";
    private static final String TRAIT_REACH = "reach";
    private static final String TRAIT_SWEEP = "sweep_damage";

    // ── Sweep geometry ──
    private static final double SWEEP_XZ = 1.75D;
    /**
     * Amounts by which the target's bounding box is inflated when the favorability manager yields
     * no sweep range: 1.75 on each horizontal side and 0.75 up and down, so a box 0.6 wide becomes
     * 4.1 wide.
     */
    private static final double SWEEP_Y = 0.75D;

    // ── Throwing weapon state (per maid) ──
    private static final double THROW_MIN_DISTANCE = 4.5D;
    /**
     * A throw needs a distance strictly above THROW_MIN_DISTANCE and at most this value: 4.5 is
     * rejected, 4.6 and 20.0 are accepted, 20.1 is rejected.
     */
    private static final double THROW_MAX_DISTANCE = 20.0D;
    /**
     * Horizontal half-width of the projectile scan box; nearbyEntitiesOfClass uses 0.6 of it
     * vertically, so 16.8 up and down.
     */
    private static final double RECOVERY_SCAN_RADIUS = 28.0D;
    /**
     * Pickup distance for non-boomerang projectiles, which must also be returning or lying in the
     * ground; boomerangs use the wider BOOMERANG_CATCH_DISTANCE with no state check.
     */
    private static final double RECOVERY_CATCH_DISTANCE = 1.9D;
    private static final double BOOMERANG_CATCH_DISTANCE = 2.8D;
    /**
     * 1400 ticks of recovery scanning after each successful throw; a later throw resets the window
     * to the full value rather than adding to it.
     */
    private static final int RECOVERY_ACTIVE_TICKS = 20 * 70;

    // ── Reflection caches ──
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Ticks left before the maid with this UUID may throw again; an absent key means ready, and
     * entries are removed instead of being stored at zero.
     */
    private static final Map<UUID, Integer> THROW_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * Ticks left in the recovery window per maid; handleThrownWeaponRecovery does nothing but
     * clear state for UUIDs without a positive entry.
     */
    private static final Map<UUID, Integer> RECOVERY_TICKS = new ConcurrentHashMap<>();
    /**
     * Scan throttle per maid: each scan stores 2, the next two ticks count it down to 1 and then
     * remove it, so a scan runs every third tick.
     */
    private static final Map<UUID, Integer> RECOVERY_SCAN_COOLDOWN = new ConcurrentHashMap<>();

    // ── Lazily resolved shared constants ──
    private static volatile Object swordSweepAction;
    /**
     * Resolved on first use by attackDamage; two threads may both resolve it, each writing the
     * value read from the same static field.
     */
    private static volatile Object attackDamageAttribute;

    private SpartanCombatIntegration() {
    }

    /**
     * Fires for every living entity on the Forge bus, so the cheap gate and the maid type check
     * come before any reflection.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!MaidBehaviorData.allowCombatAssistEvent(event)) {
            return;
        }
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }
        // The two-handed penalty comes before throw handling, and throw handling before recovery,
        // so a throw started this tick is tracked immediately.
        try {
            // Read once and reused by the throw handler, so the penalty and the throw look at the
            // same main-hand stack.
            Object mainHand = invokeNoArgs(maid, "m_21205_", "getMainHandItem");
            if (!isEmpty(mainHand) && isTwoHanded(mainHand)) {
                Object offhand = invokeNoArgs(maid, "m_21206_", "getOffhandItem");
                if (!isEmpty(offhand) && !isFoodForMaid(offhand, maid)) {
                    applyTwoHandedPenalty(maid, offhand);
                }
            }
            // The penalty above runs on both sides; throwing and recovery run only when the level
            // reports it is not a client level.
            if (!isClientLevel(maid)) {
                handleThrowingWeapon(maid, mainHand);
                handleThrownWeaponRecovery(maid);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Performs the sweep multihit around the maid's swing target and spawns the sweep
     * attack particle. Returns true when the sweep path took over; returns false when
     * the held item cannot sweep or a failure occurs.
     */
    public static boolean handleMaidSweep(EntityMaid maid, Entity target) {
        if (!MaidBehaviorData.allowCombatAssist(maid)) {
            return false;
        }
        // A target equal to the maid, or a null argument, leaves the sweep to the caller by
        // returning false.
        if (maid == null || target == null || target == maid) {
            return false;
        }
        try {
            Object mainHand = invokeNoArgs(maid, "m_21205_", "getMainHandItem");
            if (isEmpty(mainHand) || !canSweep(mainHand)) {
                return false;
            }
            // On the client the sweep is reported as handled without dealing damage, so the caller
            // takes the same branch on both sides.
            if (isClientLevel(maid)) {
                return true;
            }
            // The maid's attack damage is read twice: once here as the float base and again inside
            // sweepDamage. If it reads 0, the base is 0 and sweepDamage falls back to max(1, 0) =
            // 1, giving at least 1 + ratio damage.
            double damage = sweepDamage(maid, mainHand, (float) attackDamage(maid));
            // The negated comparison also catches NaN, since NaN > 0 is false; such a swing still
            // counts as a handled sweep with no damage dealt.
            if (!(damage > 0.0D) || !Double.isFinite(damage)) {
                return true;
            }
            Object source = maidMobAttackSource(maid);
            if (source == null) {
                return true;
            }
            // The query can include the maid, the main target and non-living entries, which the
            // loop filters out.
            List<?> victims = nearbyLivingEntitiesForSweep(maid, target);
            if (victims != null) {
                for (Object victim : victims) {
                    if (victim == null || victim == maid || victim == target
                            || !(victim instanceof LivingEntity) || !isAlive(victim)) {
                        continue;
                    }
                    // Players are never swept. Note the fallbacks: a failed owner-friendliness
                    // lookup counts as not friendly, and a failed viability lookup counts as
                    // viable, so lookup failures alone do not exclude a victim.
                    if (AoeFriendlyFireGuard.isFriendly(maid, victim) || isPlayer(victim)
                            || isFriendlyToMaidOwner(maid, victim)
                            || !isViableCombatTarget(maid, victim)) {
                        continue;
                    }
                    // Each victim has its own try, so one failing victim does not stop the sweep
                    // for the rest.
                    try {
                        // The damage is cast to float because parametersCompatible does not widen
                        // boxed numbers; a Double would not match a float parameter.
                        invokeCompatible(victim, "m_6469_", source, (float) damage);
                        // Knockback is applied only when the damage call above did not throw.
                        applySweepKnockback(maid, victim);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // A failure to spawn the particle does not change the true result.
            try {
                invokeCompatible(maid, "spawnSweepAttackParticle");
            } catch (Throwable ignored) {
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks the item's class and its superclasses comparing names, so Spartan subclasses of
     * ThrowingWeaponItem also match without loading that class.
     */
    public static boolean isSpartanThrowingWeapon(Object stack) {
        if (isEmpty(stack)) {
            return false;
        }
        try {
            Object item = itemOf(stack);
            if (item == null) {
                return false;
            }
            Class<?> walk = item.getClass();
            while (walk != null) {
                if (walk.getName().equals(SPARTAN_WEAPON_PREFIX + "item.ThrowingWeaponItem")) {
                    return true;
                }
                walk = walk.getSuperclass();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void handleThrowingWeapon(EntityMaid maid, Object mainHand) {
        try {
            UUID id = entityUuid(maid);
            if (id == null) {
                return;
            }
            // Any cooldown blocks the whole tick, even when the main hand no longer holds a
            // throwing weapon. A cooldown of 20 set on tick t counts down to 1 and is removed on
            // tick t+20, so the next throw can come on tick t+21.
            Integer cooldown = THROW_COOLDOWN.get(id);
            if (cooldown != null && cooldown > 0) {
                if (cooldown <= 1) {
                    THROW_COOLDOWN.remove(id);
                } else {
                    THROW_COOLDOWN.put(id, cooldown - 1);
                }
                return;
            }

            if (!isSpartanThrowingWeapon(mainHand)) {
                return;
            }
            // The target comes from AutoTaskSwitching.currentTarget; if that lookup throws, the
            // outer catch ends this tick's throw attempt.
            Object target = callAuto("currentTarget", maid);
            if (!(target instanceof LivingEntity) || !isAlive(target)) {
                return;
            }
            if (isFriendlyToMaidOwner(maid, target) || !isViableCombatTarget(maid, target)) {
                return;
            }
            // distance() yields NaN on failure, which the isFinite check rejects before the range
            // test.
            double distance = distance(maid, target);
            if (!Double.isFinite(distance)
                    || distance <= THROW_MIN_DISTANCE || distance > THROW_MAX_DISTANCE) {
                return;
            }
            if (!hasThrowAmmo(mainHand)) {
                return;
            }
            if (isClientLevel(maid)) {
                return;
            }
            // getMaxChargeTicks falls back to 20 when it returns no number; the cooldown is
            // clamped to 8..40, so 60 becomes 40 and 5 becomes 8.
            int maxCharge = intValue(invokeCompatible(itemOf(mainHand), "getMaxChargeTicks", mainHand), 20);
            if (spawnSpartanThrow(maid, (LivingEntity) target, mainHand)) {
                // Cooldown and recovery window are set only when spawnSpartanThrow returns true; a
                // failed attempt is retried on the next tick.
                THROW_COOLDOWN.put(id, Math.max(8, Math.min(40, maxCharge)));
                RECOVERY_TICKS.put(id, RECOVERY_ACTIVE_TICKS);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean spawnSpartanThrow(EntityMaid maid, LivingEntity target, Object heldStack) {
        try {
            Object item = itemOf(heldStack);
            Object level = invokeNoArgs(maid, "m_9236_", "level");
            if (item == null || level == null) {
                return false;
            }
            // The projectile class is picked by a substring of the item's simple class name. The
            // first match in this order wins, and any other throwing item uses the generic
            // ThrowingWeaponEntity.
            String itemName = item.getClass().getSimpleName();
            String className;
            if (itemName.contains("ThrowingKnife")) {
                className = SPARTAN_WEAPON_PREFIX + "entity.projectile.ThrowingKnifeEntity";
            } else if (itemName.contains("Tomahawk")) {
                className = SPARTAN_WEAPON_PREFIX + "entity.projectile.TomahawkEntity";
            } else if (itemName.contains("Javelin")) {
                className = SPARTAN_WEAPON_PREFIX + "entity.projectile.JavelinEntity";
            } else if (itemName.contains("Boomerang")) {
                className = SPARTAN_WEAPON_PREFIX + "entity.projectile.BoomerangEntity";
            } else {
                className = SPARTAN_WEAPON_PREFIX + "entity.projectile.ThrowingWeaponEntity";
            }
            // Uses the first public two-argument constructor accepting the level and the maid;
            // null ends the throw with no ammo spent.
            Object projectile = constructTwoArg(Class.forName(className), level, maid);
            if (projectile == null) {
                return false;
            }
            invokeCompatible(projectile, "setWeapon", heldStack);
            // Only an explicit Boolean false rejects the weapon; any other result from
            // isValidThrowingWeapon counts as valid.
            Object valid = invokeCompatible(projectile, "isValidThrowingWeapon");
            if (valid instanceof Boolean && !((Boolean) valid)) {
                return false;
            }

            // Trait callbacks run before velocity and damage are set on the projectile.
            applyThrowingTraitCallbacks(item, projectile);

            int propel = enchantmentLevel(heldStack, "PROPEL");
            // Velocity is the item's throwVelocity field (1.5 if absent) times 1 + 0.2 per PROPEL
            // level; PROPEL 2 on a 1.5 item gives 1.5 × 1.4 = 2.1.
            float velocity = floatField(item, "throwVelocity", 1.5F) * (1.0F + propel * 0.2F);
            // Aim vector from maid to target, taking the vertical part from the two eye heights;
            // it is passed with the velocity and a fixed 0.5F as the last two arguments.
            double dx = coordinate(target, "m_20185_", "getX") - coordinate(maid, "m_20185_", "getX");
            double dy = coordinate(target, "m_20188_", "getEyeY") - coordinate(maid, "m_20188_", "getEyeY");
            double dz = coordinate(target, "m_20189_", "getZ") - coordinate(maid, "m_20189_", "getZ");
            invokeCompatible(projectile, "m_6686_", dx, dy, dz, velocity, 0.5F);

            // Damage is (direct attack damage + 1) × max(0, throwDamageMultiplier). Direct damage
            // 4 with multiplier 1.5 gives 7.5, and RAZORS_EDGE 2 then adds 2 × 0.5 + 0.5 = 1.5 for
            // 9.0.
            double damage = (number(invokeCompatible(item, "getDirectAttackDamage"), 0.0F).floatValue() + 1.0D)
                    * Math.max(0.0F, floatField(item, "throwDamageMultiplier", 1.0F));
            int keen = enchantmentLevel(heldStack, "RAZORS_EDGE");
            if (keen > 0) {
                damage += (keen * 0.5D) + 0.5D;
            }
            invokeCompatible(projectile, "m_36781_", damage);

            // The INCENDIARY call is wrapped separately, so its failure still lets the throw
            // proceed.
            if (enchantmentLevel(heldStack, "INCENDIARY") > 0) {
                try {
                    invokeCompatible(projectile, "m_20254_", 100);
                } catch (Throwable ignored) {
                }
            }
            if (itemName.contains("Boomerang")) {
                int maxCharge = intValue(invokeCompatible(item, "getMaxChargeTicks", heldStack), 20);
                // Return distance is maxCharge / 5 × 2 + 3 + 3 per PROPEL level; maxCharge 20 with
                // PROPEL 1 gives 8 + 3 + 3 = 14.
                double returnDistance = ((maxCharge / 5.0D) * 2.0D) + 3.0D + (propel * 3.0D);
                try {
                    invokeCompatible(projectile, "setDistanceToReturn", returnDistance);
                } catch (Throwable ignored) {
                }
            }

            // Ammo is spent only after the projectile is fully configured and before it is added
            // to the level; if spending fails the projectile is never added and no cooldown
            // starts.
            if (!consumeThrowAmmo(item, heldStack)) {
                return false;
            }
            invokeCompatible(level, "m_7967_", projectile);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs {@code onThrowingProjectileSpawn} for every weapon trait that has a
     * throwing callback present.
     */
    private static void applyThrowingTraitCallbacks(Object item, Object projectile) {
        try {
            Object material = invokeCompatible(item, "getMaterial");
            Object traits = invokeCompatible(item, "getAllWeaponTraits");
            if (!(traits instanceof Collection<?>)) {
                return;
            }
            for (Object trait : (Collection<?>) traits) {
                if (trait == null) {
                    continue;
                }
                // An exception while reading one trait's callback ends the loop for the remaining
                // traits through the outer catch, while an exception inside a callback only skips
                // that trait.
                Object optional = invokeCompatible(trait, "getThrowingCallback");
                Object present = invokeCompatible(optional, "isPresent");
                if (present instanceof Boolean && (Boolean) present) {
                    Object callback = invokeCompatible(optional, "get");
                    try {
                        invokeCompatible(callback, "onThrowingProjectileSpawn", material, projectile);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasThrowAmmo(Object stack) {
        try {
            // Ammo is available when the AmmoUsed tag value is below getMaxAmmo: max 4 with used 3
            // allows a throw, used 4 does not, and a max of 0 or less never does.
            int max = intValue(invokeCompatible(itemOf(stack), "getMaxAmmo", stack), 0);
            if (max <= 0) {
                return false;
            }
            Object tag = invokeNoArgs(stack, "m_41784_", "getOrCreateTag");
            int used = intValue(invokeCompatible(tag, "m_128451_", "AmmoUsed"), 0);
            return used < max;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean consumeThrowAmmo(Object item, Object stack) {
        try {
            int max = intValue(invokeCompatible(item, "getMaxAmmo", stack), 0);
            if (max <= 0) {
                return false;
            }
            Object tag = invokeNoArgs(stack, "m_41784_", "getOrCreateTag");
            int used = intValue(invokeCompatible(tag, "m_128451_", "AmmoUsed"), 0);
            // Remaining throws are max − used, and AmmoUsed is rewritten as max minus the
            // decremented remainder. For max 4 with used 1, remaining 3 becomes 2 and AmmoUsed
            // becomes 2.
            int remaining = max - used;
            if (remaining <= 0) {
                return false;
            }
            // Last throw of a non-original stack shrinks the stack.
            remaining -= 1;
            invokeCompatible(tag, "m_128405_", "AmmoUsed", max - remaining);
            if (remaining == 0) {
                Object original = invokeCompatible(tag, "m_128471_", "Original");
                if (original instanceof Boolean && !((Boolean) original)) {
                    invokeCompatible(stack, "m_41774_", 1);
                }
            }
            try {
                invokeCompatible(stack, "m_41721_", 0);
            } catch (Throwable ignored) {
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The enchantment is read from the named static field of ModEnchantments, unwrapped with
     * get(), then queried on the stack; any failure, including an unknown field name, yields level
     * 0.
     */
    private static int enchantmentLevel(Object stack, String fieldName) {
        try {
            Class<?> enchants = Class.forName(SPARTAN_WEAPON_PREFIX + "init.ModEnchantments");
            Object holder = enchants.getField(fieldName).get(null);
            Object enchantment = invokeCompatible(holder, "get");
            return intValue(invokeCompatible(stack, "getEnchantmentLevel", enchantment), 0);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static boolean isFoodForMaid(Object stack, Object maid) {
        // No offhand stack is treated as food here.
        return false;
    }

    private static void handleThrownWeaponRecovery(EntityMaid maid) {
        try {
            UUID id = entityUuid(maid);
            if (id == null) {
                return;
            }
            // Once the window has run out the scan throttle entry is dropped too, so the maid
            // leaves no state in either map.
            Integer remaining = RECOVERY_TICKS.get(id);
            if (remaining == null || remaining <= 0) {
                RECOVERY_TICKS.remove(id);
                RECOVERY_SCAN_COOLDOWN.remove(id);
                return;
            }
            // On the last tick of the window the entry is removed but the scan below still runs
            // once.
            if (remaining <= 1) {
                RECOVERY_TICKS.remove(id);
            } else {
                RECOVERY_TICKS.put(id, remaining - 1);
            }

            Integer scanCooldown = RECOVERY_SCAN_COOLDOWN.get(id);
            if (scanCooldown != null && scanCooldown > 0) {
                if (scanCooldown <= 1) {
                    RECOVERY_SCAN_COOLDOWN.remove(id);
                } else {
                    RECOVERY_SCAN_COOLDOWN.put(id, scanCooldown - 1);
                }
                return;
            }
            RECOVERY_SCAN_COOLDOWN.put(id, 2);
            if (isClientLevel(maid)) {
                return;
            }

            // The base projectile class is resolved on every scan; the scan box is centred on the
            // maid, not on the target.
            List<?> projectiles = nearbyEntitiesOfClass(maid,
                    Class.forName(SPARTAN_WEAPON_PREFIX + "entity.projectile.ThrowingWeaponEntity"),
                    RECOVERY_SCAN_RADIUS);
            if (projectiles == null || projectiles.isEmpty()) {
                return;
            }
            Object best = null;
            double bestDistance = Double.MAX_VALUE;
            for (Object projectile : projectiles) {
                if (projectile == null || !isAlive(projectile)) {
                    continue;
                }
                Object owner;
                try {
                    // A projectile whose owner cannot be read is skipped instead of ending the
                    // scan.
                    owner = invokeNoArgs(projectile, "m_19749_", "getOwner");
                } catch (Throwable ignored) {
                    continue;
                }
                if (!sameEntity(maid, owner)) {
                    continue;
                }
                double distance = distance(maid, projectile);
                if (!Double.isFinite(distance)) {
                    continue;
                }
                // Boomerangs are told apart by class name suffix, and their state fields are read
                // by name; a missing field reads as false.
                boolean boomerang = projectile.getClass().getName().endsWith("BoomerangEntity");
                boolean inGround = booleanField(projectile, "f_36703_", "inGround");
                boolean returning = booleanField(projectile, "isReturning");
                if (distance <= (boomerang ? BOOMERANG_CATCH_DISTANCE : RECOVERY_CATCH_DISTANCE)
                        && (boomerang || returning || inGround)) {
                    // A projectile taken into the maid is skipped so it cannot become the
                    // navigation target; a failed pickup falls through and may still be chosen
                    // below.
                    if (recoverProjectileIntoMaid(maid, projectile)) {
                        continue;
                    }
                }
                // Only projectiles lying in the ground are candidates to walk toward, the nearest
                // one winning.
                if (inGround && distance < bestDistance) {
                    best = projectile;
                    bestDistance = distance;
                }
            }
            // The scan box reaches 28 on each axis, so a corner entry can be about 39.6 away; this
            // check drops those.
            if (best != null && bestDistance <= RECOVERY_SCAN_RADIUS) {
                Object target = null;
                try {
                    target = callAuto("currentTarget", maid);
                } catch (Throwable ignored) {
                }
                boolean hasTarget = target instanceof LivingEntity && isAlive(target);
                Object mainHand = invokeNoArgs(maid, "m_21205_", "getMainHandItem");
                boolean noUsefulAmmo = isEmpty(mainHand)
                        || (isSpartanThrowingWeapon(mainHand) && !hasThrowAmmo(mainHand));
                // The maid walks to the projectile only when she has no live target, an empty main
                // hand, or a throwing weapon out of ammo.
                if (!hasTarget || noUsefulAmmo) {
                    forceNavigateToward(maid, best);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean recoverProjectileIntoMaid(EntityMaid maid, Object projectile) {
        try {
            Object weapon = invokeNoArgs(projectile, "getWeaponItem");
            if (weapon == null || isEmpty(weapon)) {
                return false;
            }
            // Restoring a throw onto a matching stack comes first; the projectile is discarded
            // only after the maid has taken the weapon.
            if (mergeRecoveredAmmo(maid, weapon)) {
                invokeNoArgs(projectile, "m_146870_", "discard");
                return true;
            }
            // Otherwise a copy of the weapon, with removeEnchantments applied to it, is stored as
            // a new stack.
            Object recovered = invokeNoArgs(weapon, "m_41777_", "copy");
            try {
                invokeCompatible(projectile, "removeEnchantments", recovered);
            } catch (Throwable ignored) {
            }
            if (storeRecoveredStack(maid, recovered)) {
                invokeNoArgs(projectile, "m_146870_", "discard");
                return true;
            }
            // When neither path takes the weapon the projectile stays in the world and is tried
            // again on a later scan.
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the main hand, then the offhand, then each backpack slot in order, stopping at the
     * first stack that takes back one throw.
     */
    private static boolean mergeRecoveredAmmo(EntityMaid maid, Object recoveredStack) {
        try {
            if (restoreOneThrow(invokeNoArgs(maid, "m_21205_", "getMainHandItem"), recoveredStack)) {
                return true;
            }
            if (restoreOneThrow(invokeNoArgs(maid, "m_21206_", "getOffhandItem"), recoveredStack)) {
                return true;
            }
            Object backpack = invokeNoArgs(maid, "getAvailableBackpackInv");
            if (backpack == null) {
                return false;
            }
            int slots = intValue(invokeNoArgs(backpack, "getSlots"), 0);
            for (int slot = 0; slot < slots; slot++) {
                Object stack = invokeCompatible(backpack, "getStackInSlot", slot);
                if (restoreOneThrow(stack, recoveredStack)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean restoreOneThrow(Object existing, Object recovered) {
        try {
            if (isEmpty(existing) || isEmpty(recovered)) {
                return false;
            }
            Object item = itemOf(existing);
            // Stacks match only when they hold the same item instance and carry equal UUID tags,
            // so two separate throwing stacks never absorb each other's ammo.
            if (item == null || item != itemOf(recovered) || !sameThrowingUuid(existing, recovered)) {
                return false;
            }
            int max = intValue(invokeCompatible(item, "getMaxAmmo", existing), 0);
            if (max <= 0) {
                return false;
            }
            Object tag = invokeNoArgs(existing, "m_41784_", "getOrCreateTag");
            int used = intValue(invokeCompatible(tag, "m_128451_", "AmmoUsed"), 0);
            int remaining = max - used;
            // A stack with no throws used cannot take another one.
            if (remaining >= max) {
                return false;
            }
            // Durability of the two stacks is added up: 10 and 5 against a max of 100 give 15, and
            // one throw is restored. With 80 and 30 the sum 110 exceeds 100, so the value becomes
            // 110 − 101 = 9 and AmmoUsed is left as it was.
            int damage = intValue(invokeNoArgs(existing, "m_41773_", "getDamageValue"), 0)
                    + intValue(invokeNoArgs(recovered, "m_41773_", "getDamageValue"), 0);
            int maxDamage = intValue(invokeNoArgs(existing, "m_41776_", "getMaxDamage"), 0);
            if (maxDamage > 0 && damage > maxDamage) {
                // Combined durability overflows: one copy is used up and no ammo is restored.
                damage -= maxDamage + 1;
            } else {
                remaining += 1;
                invokeCompatible(tag, "m_128405_", "AmmoUsed", max - remaining);
            }
            // The combined value is passed to the existing stack in both branches.
            invokeCompatible(existing, "m_41721_", damage);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean sameThrowingUuid(Object a, Object b) {
        try {
            Object tagA = invokeNoArgs(a, "m_41784_", "getOrCreateTag");
            Object tagB = invokeNoArgs(b, "m_41784_", "getOrCreateTag");
            Object hasA = invokeCompatible(tagA, "m_128403_", "UUID");
            Object hasB = invokeCompatible(tagB, "m_128403_", "UUID");
            // Both tags must contain a UUID key; a stack without one never matches, even another
            // stack without one.
            if (!(hasA instanceof Boolean) || !((Boolean) hasA)
                    || !(hasB instanceof Boolean) || !((Boolean) hasB)) {
                return false;
            }
            Object uuidA = invokeCompatible(tagA, "m_128342_", "UUID");
            Object uuidB = invokeCompatible(tagB, "m_128342_", "UUID");
            return uuidA != null && uuidA.equals(uuidB);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean storeRecoveredStack(EntityMaid maid, Object recovered) {
        if (isEmpty(recovered)) {
            return false;
        }
        try {
            Object mainHand = invokeNoArgs(maid, "m_21205_", "getMainHandItem");
            // An empty main hand takes the whole recovered stack directly.
            if (isEmpty(mainHand)) {
                setEquipmentSlot(maid, "MAINHAND", recovered);
                return true;
            }
            Object backpack = invokeNoArgs(maid, "getAvailableBackpackInv");
            if (backpack == null) {
                return false;
            }
            Object remainder = recovered;
            int slots = intValue(invokeNoArgs(backpack, "getSlots"), 0);
            // insertItem returns what did not fit, which is fed to the next slot until nothing is
            // left; the result is true only when the whole stack went in.
            for (int slot = 0; slot < slots && !isEmpty(remainder); slot++) {
                remainder = invokeCompatible(backpack, "insertItem", slot, remainder, false);
            }
            return isEmpty(remainder);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static List<?> nearbyEntitiesOfClass(Object origin, Class<?> type, double horizontalRadius) {
        try {
            Object level = invokeNoArgs(origin, "m_9236_", "level");
            Object bounds = invokeNoArgs(origin, "m_20191_", "getBoundingBox");
            if (level == null || bounds == null) {
                return null;
            }
            // Inflated by the radius horizontally and 0.6 of it vertically, so a radius of 28
            // spans 16.8 up and down.
            Object box = invokeCompatible(bounds, "m_82377_", horizontalRadius, horizontalRadius * 0.6D, horizontalRadius);
            if (box == null) {
                return null;
            }

            try {
                Object result = invokeCompatible(level, "m_45976_", type, box);
                if (result instanceof List<?>) {
                    return (List<?>) result;
                }
            } catch (Throwable ignored) {
            }

            // Fallback: the first declared method in the level's class chain taking (Class,
            // box-compatible type, Predicate) and returning a List is called with an accept-all
            // predicate; a non-List result keeps the search going.
            Predicate<Object> any = candidate -> true;
            Class<?> walk = level.getClass();
            while (walk != null) {
                for (Method method : walk.getDeclaredMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length != 3 || params[0] != Class.class) {
                        continue;
                    }
                    if (!Predicate.class.isAssignableFrom(params[2])
                            || !List.class.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    if (!params[1].isAssignableFrom(box.getClass())
                            && !box.getClass().isAssignableFrom(params[1])) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object result = method.invoke(level, type, box, any);
                    if (result instanceof List<?>) {
                        return (List<?>) result;
                    }
                }
                walk = walk.getSuperclass();
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Sweep victims; the range comes from the favorability manager, else a fixed box. */
    private static List<?> nearbyLivingEntitiesForSweep(EntityMaid maid, Object target) {
        try {
            Object level = invokeNoArgs(maid, "m_9236_", "level");
            Object range = null;
            try {
                // A favorability manager that is missing or fails leaves range null, which
                // switches to the fixed box built from the target.
                Object manager = invokeNoArgs(maid, "getFavorabilityManager");
                int favorability = intValue(invokeNoArgs(maid, "getFavorability"), 0);
                range = invokeCompatible(manager, "getSweepRange", target, favorability);
            } catch (Throwable ignored) {
            }
            if (range == null) {
                Object bounds = invokeNoArgs(target, "m_20191_", "getBoundingBox");
                range = invokeCompatible(bounds, "m_82377_", SWEEP_XZ, SWEEP_Y, SWEEP_XZ);
            }
            if (level == null || range == null) {
                return null;
            }
            // Queried by LivingEntity, so the loop in handleMaidSweep still checks each victim's
            // type and liveness.
            Class<?> livingType = Class.forName("net.minecraft.world.entity.LivingEntity");
            try {
                Object result = invokeCompatible(level, "m_45976_", livingType, range);
                if (result instanceof List<?>) {
                    return (List<?>) result;
                }
            } catch (Throwable ignored) {
            }
            Predicate<Object> any = candidate -> true;
            Class<?> walk = level.getClass();
            while (walk != null) {
                for (Method method : walk.getDeclaredMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length != 3 || params[0] != Class.class
                            || !Predicate.class.isAssignableFrom(params[2])
                            || !List.class.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object result = method.invoke(level, livingType, range, any);
                    if (result instanceof List<?>) {
                        return (List<?>) result;
                    }
                }
                walk = walk.getSuperclass();
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The mob-attack source is requested by the first method name, then by mobAttack; null when
     * both fail, which makes handleMaidSweep stop before damaging anyone.
     */
    private static Object maidMobAttackSource(EntityMaid maid) {
        try {
            Object sources = invokeNoArgs(maid, "m_269291_", "damageSources");
            try {
                return invokeCompatible(sources, "m_269333_", maid);
            } catch (Throwable ignored) {
                return invokeCompatible(sources, "mobAttack", maid);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void applySweepKnockback(Object attacker, Object target) {
        try {
            // 0.017453292 is π/180, converting yaw degrees to radians. The knockback is given
            // (sin, -cos) of the facing with strength 0.4. A yaw of 90 gives roughly x = 1 and z
            // = 0.
            double yaw = number(invokeNoArgs(attacker, "m_146908_", "getYRot"), 0.0D).doubleValue() * 0.017453292D;
            double x = Math.sin(yaw);
            double z = -Math.cos(yaw);
            invokeCompatible(target, "m_147240_", 0.4D, x, z);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Asks the maid's navigation to move toward the entity with 1.0 as the second argument, trying
     * the first method name and then moveTo; any failure is ignored.
     */
    private static void forceNavigateToward(Object maid, Object target) {
        try {
            Object navigation = invokeNoArgs(maid, "m_21573_", "getNavigation");
            try {
                invokeCompatible(navigation, "m_5624_", target, 1.0D);
            } catch (Throwable ignored) {
                invokeCompatible(navigation, "moveTo", target, 1.0D);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same object, or both entities report the same UUID; a null or UUID-less entity never matches
     * another.
     */
    private static boolean sameEntity(Object a, Object b) {
        if (a == b && a != null) {
            return true;
        }
        UUID ua = entityUuid(a);
        UUID ub = entityUuid(b);
        return ua != null && ua.equals(ub);
    }

    /**
     * Walks the class chain and tries each name per class; the first field holding a Boolean
     * decides, and false is returned if none is found.
     */
    private static boolean booleanField(Object target, String... names) {
        if (target == null) {
            return false;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            for (String name : names) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value instanceof Boolean) {
                        return (Boolean) value;
                    }
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Looks up the EquipmentSlot constant by name and throws IllegalStateException for an unknown
     * name before trying either setter.
     */
    private static void setEquipmentSlot(Object holder, String slotName, Object stack) throws Exception {
        Class<?> slotClass = Class.forName("net.minecraft.world.entity.EquipmentSlot");
        Object slot = null;
        for (Object constant : slotClass.getEnumConstants()) {
            if (constant instanceof Enum && ((Enum<?>) constant).name().equals(slotName)) {
                slot = constant;
                break;
            }
        }
        if (slot == null) {
            throw new IllegalStateException(slotName);
        }
        try {
            invokeCompatible(holder, "m_8061_", slot, stack);
        } catch (Throwable ignored) {
            invokeCompatible(holder, "setItemSlot", slot, stack);
        }
    }

    /**
     * The first class in the chain that declares the field decides: a non-numeric value yields the
     * fallback without looking at superclasses.
     */
    private static float floatField(Object target, String fieldName, float fallback) {
        try {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object value = field.get(target);
                    return value instanceof Number ? ((Number) value).floatValue() : fallback;
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * Only public constructors are considered, and the first whose two parameters accept the
     * arguments' classes is used; a null argument or any failure yields null.
     */
    private static Object constructTwoArg(Class<?> type, Object first, Object second) {
        try {
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length != 2) {
                    continue;
                }
                if (wrap(params[0]).isAssignableFrom(first.getClass())
                        && wrap(params[1]).isAssignableFrom(second.getClass())) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(first, second);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static UUID entityUuid(Object entity) {
        try {
            Object result = invokeNoArgs(entity, "m_20148_", "getUUID");
            return result instanceof UUID ? (UUID) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns NaN when the distance cannot be read, so callers test isFinite before comparing.
     */
    private static double distance(Object from, Object to) {
        try {
            Object result = invokeCompatible(from, "m_20270_", to);
            return result instanceof Number ? ((Number) result).doubleValue() : Double.NaN;
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Missing coordinates read as 0, which makes the aim vector skew instead of failing the throw.
     */
    private static double coordinate(Object entity, String obf, String plain) {
        try {
            Object result = invokeNoArgs(entity, obf, plain);
            return result instanceof Number ? ((Number) result).doubleValue() : 0.0D;
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    /**
     * Reads the boolean field f_46443_ from the first class in the level's chain that declares it;
     * any failure reports false, so the server-side paths run.
     */
    private static boolean isClientLevel(Object entity) {
        try {
            Object level = invokeNoArgs(entity, "m_9236_", "level");
            Class<?> type = level.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField("f_46443_");
                    field.setAccessible(true);
                    Object value = field.get(level);
                    return value instanceof Boolean && (Boolean) value;
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static int intValue(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Returns the reach trait's magnitude when it is positive, else 0; a stack without the trait
     * gives 0.
     */
    public static double getReachDistance(Object stack) {
        TraitInfo reach = trait(stack, TRAIT_REACH);
        return reach != null && reach.magnitude > 0 ? reach.magnitude : 0.0D;
    }

    /**
     * False when the main hand gives no positive reach; the distance is read by the first name and
     * then distanceTo, and must be at most the reach, so 3.0 passes a reach of 3.0.
     */
    public static boolean isWithinSpartanReach(Object attacker, Object target) {
        if (attacker == null || target == null) {
            return false;
        }
        try {
            Object mainHand = invokeNoArgs(attacker, "m_21205_", "getMainHandItem");
            double reach = getReachDistance(mainHand);
            if (!(reach > 0)) {
                return false;
            }
            Object raw = invokeCompatible(attacker, "m_20270_", target);
            if (!(raw instanceof Number)) {
                raw = invokeCompatible(attacker, "distanceTo", target);
            }
            return raw instanceof Number && ((Number) raw).doubleValue() <= reach;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Presence of the trait is enough; its level and magnitude are ignored.
     */
    public static boolean isTwoHanded(Object stack) {
        return trait(stack, TRAIT_TWO_HANDED) != null;
    }

    public static int sweepLevel(Object stack) {
        TraitInfo sweep = trait(stack, TRAIT_SWEEP);
        return sweep == null ? 0 : sweep.level;
    }

    /**
     * A stack can sweep if it carries the Spartan {@code sweep_damage} trait; otherwise
     * it must report {@code ToolActions.SWORD_SWEEP} through {@code canPerformAction}.
     */
    private static boolean canSweep(Object stack) {
        if (trait(stack, TRAIT_SWEEP) != null) {
            return true;
        }
        Object action = swordSweepAction();
        if (action == null) {
            return false;
        }
        try {
            // The stack-level check is tried first; a non-Boolean result or an exception falls
            // through to the item-level check, which also receives the stack.
            Object raw = invokeCompatible(stack, "canPerformAction", action);
            if (raw instanceof Boolean) {
                return (Boolean) raw;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object item = itemOf(stack);
            Object raw = invokeCompatible(item, "canPerformAction", stack, action);
            return raw instanceof Boolean && (Boolean) raw;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Damage dealt to each secondary sweep victim. A {@code sweep_damage} trait above
     * level 1 with a positive magnitude scales attack damage by that magnitude;
     * otherwise the vanilla formula {@code 1 + sweepingRatio * attackDamage} applies.
     * Always non-negative.
     */
    private static double sweepDamage(EntityMaid maid, Object stack, float attackBase) {
        // With a level-2 sweep trait of magnitude 0.5 and attack 8 this gives 4.0; without the
        // trait and a ratio of 0.5 it gives 1 + 0.5 × 8 = 5.0.
        double attackDamage = attackDamage(maid);
        if (!(attackDamage > 0.0D) || !Double.isFinite(attackDamage)) {
            attackDamage = Math.max(1.0D, attackBase);
        }
        TraitInfo sweep = trait(stack, TRAIT_SWEEP);
        if (sweep != null) {
            if (sweep.level > 1 && sweep.magnitude > 0) {
                return Math.max(0.0D, attackDamage * sweep.magnitude);
            }
            return Math.max(0.0D, 1.0D + sweepingEnchantRatio(maid) * attackDamage);
        }
        return Math.max(0.0D, 1.0D + sweepingEnchantRatio(maid) * attackDamage);
    }

    /**
     * The attribute is read once from the f_22281_ static field of Attributes and cached; it is
     * then passed to the entity's m_21133_ method, and any failure gives 0.
     */
    private static double attackDamage(Object entity) {
        try {
            Object attribute = attackDamageAttribute;
            if (attribute == null) {
                Class<?> attributesType = Class.forName("net.minecraft.world.entity.ai.attributes.Attributes");
                Field field = attributesType.getDeclaredField("f_22281_");
                field.setAccessible(true);
                attribute = field.get(null);
                attackDamageAttribute = attribute;
            }
            Object raw = invokeCompatible(entity, "m_21133_", attribute);
            return raw instanceof Number ? ((Number) raw).doubleValue() : 0.0D;
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    /**
     * Uses the first static one-argument method with either name; an exception from that call ends
     * the search and yields 0.
     */
    private static double sweepingEnchantRatio(Object holder) {
        try {
            Class<?> helperType = Class.forName("net.minecraft.world.item.enchantment.EnchantmentHelper");
            for (Method method : helperType.getDeclaredMethods()) {
                String name = method.getName();
                if (!name.equals("m_44821_") && !name.equals("getSweepingDamageRatio")) {
                    continue;
                }
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                    continue;
                }
                method.setAccessible(true);
                Object raw = method.invoke(null, holder);
                return raw instanceof Number ? ((Number) raw).doubleValue() : 0.0D;
            }
        } catch (Throwable ignored) {
        }
        return 0.0D;
    }

    /**
     * A failed lookup is not cached, so it is retried on every call.
     */
    private static Object swordSweepAction() {
        Object cached = swordSweepAction;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> toolActions = Class.forName("net.minecraftforge.common.ToolActions");
            Object action = toolActions.getField("SWORD_SWEEP").get(null);
            swordSweepAction = action;
            return action;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null, empty or non-Spartan stacks give null; otherwise the level and magnitude of the first
     * trait with this id are copied into a TraitInfo, each falling back to 0 when not numeric.
     */
    private static TraitInfo trait(Object stack, String traitId) {
        if (stack == null || traitId == null || isEmpty(stack)) {
            return null;
        }
        try {
            Object item = itemOf(stack);
            if (item == null) {
                return null;
            }
            Method finder = findCompatibleMethod(item.getClass(), "getFirstWeaponTraitWithType", new Object[]{traitId});
            if (finder == null) {
                return null;
            }

            Object trait = finder.invoke(item, traitId);
            if (trait == null) {
                return null;
            }
            int level = number(invokeNoArgs(trait, "getLevel"), 0).intValue();
            float magnitude = number(invokeNoArgs(trait, "getMagnitude"), 0.0F).floatValue();
            return new TraitInfo(level, magnitude);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object itemOf(Object stack) throws Exception {
        return invokeNoArgs(stack, "m_41720_", "getItem");
    }

    private static void applyTwoHandedPenalty(EntityMaid maid, Object stack) {
        TwoHandedPenalty.apply(maid, stack);
    }

    private static void setOffhand(Object maid, Object stack) throws Exception {
        setEquipmentSlot(maid, "OFFHAND", stack);
    }

    private static int stackCount(Object stack) {
        try {
            Object count = invokeNoArgs(stack, "m_41613_", "getCount");
            return count instanceof Number ? ((Number) count).intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static List<?> nearbyLivingEntitiesLegacy(Object maid) {
        try {
            Object level = invokeNoArgs(maid, "m_9236_", "level");
            Object bounds = invokeNoArgs(maid, "m_20191_", "getBoundingBox");
            if (level == null || bounds == null) {
                return null;
            }
            Object box;
            try {
                box = invokeCompatible(bounds, "m_82377_", SWEEP_XZ, SWEEP_Y, SWEEP_XZ);
            } catch (Throwable ignored) {
                box = invokeCompatible(bounds, "inflate", SWEEP_XZ, SWEEP_Y, SWEEP_XZ);
            }
            if (box == null) {
                return null;
            }

            Class<?> livingType = Class.forName("net.minecraft.world.entity.LivingEntity");
            Predicate<Object> any = candidate -> true;
            Class<?> walk = level.getClass();
            while (walk != null) {
                for (Method method : walk.getDeclaredMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length != 3 || params[0] != Class.class) {
                        continue;
                    }
                    if (!Predicate.class.isAssignableFrom(params[2])) {
                        continue;
                    }
                    if (!params[1].isAssignableFrom(box.getClass()) && !box.getClass().isAssignableFrom(params[1])) {
                        continue;
                    }
                    if (!List.class.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object result = method.invoke(level, livingType, box, any);
                    if (result instanceof List<?>) {
                        return (List<?>) result;
                    }
                }
                walk = walk.getSuperclass();
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isPlayer(Object entity) {
        if (entity == null) {
            return false;
        }
        try {
            Class<?> playerType = Class.forName("net.minecraft.world.entity.player.Player");
            return playerType.isInstance(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An entity whose liveness cannot be read counts as alive, so callers do not drop it for a
     * reflection failure.
     */
    private static boolean isAlive(Object entity) {
        try {
            Object raw = invokeNoArgs(entity, "m_6084_", "isAlive");
            return !(raw instanceof Boolean) || (Boolean) raw;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Defaults to false when the helper is missing or returns no Boolean.
     */
    private static boolean isFriendlyToMaidOwner(Object maid, Object entity) {
        try {
            Object raw = callAuto("isFriendlyToMaidOwner", maid, entity);
            return raw instanceof Boolean && (Boolean) raw;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Defaults to true when the helper is missing or returns no Boolean.
     */
    private static boolean isViableCombatTarget(Object maid, Object entity) {
        try {
            Object raw = callAuto("isViableCombatTarget", maid, entity);
            return !(raw instanceof Boolean) || (Boolean) raw;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Looks up a static method of AutoTaskSwitching matching the argument classes; a missing one
     * throws NoSuchMethodException, which callers treat as failure.
     */
    private static Object callAuto(String methodName, Object... args) throws Exception {
        Class<?> auto = Class.forName("com.obrera.maidupgrades.combat.AutoTaskSwitching");
        Method method = findCompatibleMethod(auto, methodName, args);
        if (method == null) {
            throw new NoSuchMethodException(methodName);
        }
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * Null counts as empty, but an object whose isEmpty cannot be called counts as non-empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) {
            return true;
        }
        try {
            Object raw = invokeNoArgs(stack, "m_41619_", "isEmpty");
            return raw instanceof Boolean && (Boolean) raw;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Number number(Object value, Number fallback) {
        return value instanceof Number ? (Number) value : fallback;
    }

    /**
     * Each name is tried in order, and a method that exists but throws also moves on to the next
     * name. The last Exception is rethrown; an Error, or no names at all, becomes a
     * NoSuchMethodException.
     */
    private static Object invokeNoArgs(Object target, String... names) throws Exception {
        Throwable last = null;
        for (String name : names) {
            try {
                return invokeCompatible(target, name);
            } catch (Throwable ex) {
                last = ex;
            }
        }
        if (last instanceof Exception) {
            throw (Exception) last;
        }
        throw new NoSuchMethodException(names.length == 0 ? "" : names[0]);
    }

    /**
     * A null target throws NullPointerException naming the method, which the callers' catches turn
     * into their fallback values.
     */
    private static Object invokeCompatible(Object target, String name, Object... args) throws Exception {
        if (target == null) {
            throw new NullPointerException(name);
        }
        Method method = findCompatibleMethod(target.getClass(), name, args);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * The cache key is class name, method name and argument count, ending in "#getMaxAmmo/1" for a
     * one-argument getMaxAmmo. A cached method is reused only if the current arguments fit it;
     * otherwise the search runs again and the new match replaces the entry.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object[] args) {
        String key = type.getName() + "#" + name + "/" + args.length;
        Method cached = METHOD_CACHE.get(key);
        if (cached != null && parametersCompatible(cached.getParameterTypes(), args)) {
            return cached;
        }

        // Declared methods of the class and each superclass are searched first, which finds
        // private and protected ones.
        Class<?> walk = type;
        while (walk != null) {
            for (Method method : walk.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                if (parametersCompatible(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    METHOD_CACHE.put(key, method);
                    return method;
                }
            }
            walk = walk.getSuperclass();
        }

        // Public methods, including those inherited from interfaces, are searched last.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            if (parametersCompatible(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                METHOD_CACHE.put(key, method);
                return method;
            }
        }
        return null;
    }

    /**
     * Null arguments fit any non-primitive parameter. Primitive parameters are compared through
     * their wrapper without widening, so a Float fits a float parameter but an Integer does not
     * fit a double one.
     */
    private static boolean parametersCompatible(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (!wrap(params[i]).isAssignableFrom(arg.getClass())) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Boolean.TYPE) {
            return Boolean.class;
        }
        if (type == Byte.TYPE) {
            return Byte.class;
        }
        if (type == Short.TYPE) {
            return Short.class;
        }
        if (type == Integer.TYPE) {
            return Integer.class;
        }
        if (type == Long.TYPE) {
            return Long.class;
        }
        if (type == Float.TYPE) {
            return Float.class;
        }
        if (type == Double.TYPE) {
            return Double.class;
        }
        if (type == Character.TYPE) {
            return Character.class;
        }
        return type;
    }

    /**
     * Level and magnitude copied out of a Spartan weapon trait when it is looked up.
     */
    private static final class TraitInfo {
        public final int level;
        public final float magnitude;

        public TraitInfo(int level, float magnitude) {
            this.level = level;
            this.magnitude = magnitude;
        }
    }
}
