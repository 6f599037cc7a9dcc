/*
 * Runs a mob's Spartan Weaponry Heavy Crossbow one call at a time as a draw, aim and release
 * cycle. handle checks the mainhand item, finds a bolt slot in the entity's inventory and advances
 * a per-entity counter kept in STATES. When the counter reaches the load time plus the aim time,
 * fire builds the bolts, configureBolt and aimBolt set them up, one bolt is taken from the slot
 * and the bolts are spawned. Every game call goes through invoke and find, which match methods by
 * name and argument type at runtime, so a missing class or method gives null or a caught
 * exception. The stack's Charged tag follows the counter.
 */
package com.obrera.maidupgrades.combat;

import com.obrera.maidupgrades.behavior.MaidBehaviorData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Sustained fire with the SpartanWeaponry Heavy Crossbow: hold the draw for the
 * weapon's full-load time, spend its aim time tracking the target, release the
 * bolt, then begin the next draw.
 *
 * Everything is reflective/fail-soft so the addon never throws without Spartan Weaponry.
 */
public final class SpartanHeavyCrossbowAI {
    /**
     * Cycle state for each entity. Weak keys let an entry go once nothing else refers to the
     * entity, and the synchronized wrapper guards the map against concurrent handle calls.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Lazily resolved caches. A failed lookup leaves the field null, so it is retried on a later
     * call.
     */
    private static volatile Class<?> heavyCrossbowClass;
    private static volatile Class<?> boltItemClass;
    private static volatile Object mainHand;

    private SpartanHeavyCrossbowAI() {
    }

    /** Runs one step of the draw/aim/fire cycle. @return true if the mainhand Heavy Crossbow was handled here. */
    public static boolean handle(Object entity, Object target) {
        // Returning false here and below leaves the entity to other handlers. Every other path
        // returns true, so this handler claims the tick.
        if (!MaidBehaviorData.allowCombatAssist(entity)) {
            return false;
        }
        try {
            Class<?> crossbowClass = heavyCrossbowClass();
            if (crossbowClass == null) {
                return false;
            }
            Object stack = invokeNoArgs(entity, "m_21205_", "getMainHandItem");
            Object item = itemOf(stack);
            // Drops any saved state when the crossbow is not held, so equipping it again starts a
            // fresh draw.
            if (item == null || !crossbowClass.isInstance(item)) {
                STATES.remove(entity);
                return false;
            }
            // Having no live target still claims the tick, but clears the counter, the Charged tag
            // and the draw animation.
            if (target == null || !isAlive(target)) {
                reset(entity, stack);
                return true;
            }
            AmmoRef ammo = findBoltAmmo(entity);
            if (ammo == null) {
                reset(entity, stack);
                return true;
            }

            // The item is compared by identity. A different crossbow item restarts the counter and
            // clears the charge.
            State state = STATES.computeIfAbsent(entity, key -> new State());
            if (state.weaponItem != item) {
                state.weaponItem = item;
                state.ticks = 0;
                setCharged(stack, false);
            }

            // Falls back to 25 load ticks and 10 aim ticks when the getters are missing. The load
            // time is clamped to at least 1 so that the ticks == fullLoadTicks check below can be
            // reached.
            int fullLoadTicks = Math.max(1, intValue(invoke(item, Names.FULL_LOAD_TICKS, stack), 25));
            int aimTicks = Math.max(0, intValue(invoke(item, Names.AIM_TICKS, stack), 10));

            // A counter of 0 marks the start of a cycle. The draw is restarted with the main hand
            // each time.
            if (state.ticks == 0) {
                setCharged(stack, false);
                invoke(entity, Names.START_USING, mainHand());
            }
            // With the defaults, calls 1 to 25 draw and set the charge on call 25. Calls 26 to 34
            // return early while aiming, and call 35 reaches the shot, so each bolt takes 35
            // calls.
            state.ticks++;

            // Mark the weapon charged once the load completes.
            if (state.ticks == fullLoadTicks) {
                setCharged(stack, true);
            }
            if (state.ticks < fullLoadTicks + aimTicks) {
                return true;
            }

            // Durability is only used when at least one bolt was spawned.
            if (fire(entity, target, stack, item, ammo)) {
                damageWeapon(stack, entity);
            }
            // The cycle resets even when the shot failed, so a failed shot still costs a full
            // draw.
            setCharged(stack, false);
            invokeNoArgs(entity, "m_21253_", "stopUsingItem");
            state.ticks = 0;
            return true;
        } catch (Throwable ignored) {
            return isHeavyCrossbowInMainHand(entity);
        }
    }

    /** Fires the held bolt (plus any multi-shot side bolts), consuming ammo. Returns true if a shot went out. */
    private static boolean fire(Object shooter, Object target, Object stack, Object item, AmmoRef ammo)
            throws Exception {
        // Without a level, nothing can be spawned and no ammo is taken.
        Object level = invokeNoArgs(shooter, "m_9236_", "level");
        if (level == null) {
            return false;
        }
        // Reads the slot from findBoltAmmo again and checks that it still holds a bolt before
        // using it.
        Object boltStack = invoke(ammo.inventory, Names.GET_STACK, ammo.slot);
        if (isEmpty(boltStack)) {
            return false;
        }
        Object boltItem = itemOf(boltStack);
        Class<?> boltClass = boltItemClass();
        if (boltItem == null || boltClass == null || !boltClass.isInstance(boltItem)) {
            return false;
        }

        // Any Multishot level gives three bolts at -10, 0 and +10 degrees of yaw. Higher levels
        // add no more bolts.
        int multiShot = enchantmentLevel(stack, "f_44959_");
        float[] yawOffsets = multiShot > 0 ? new float[]{-10.0F, 0.0F, 10.0F} : new float[]{0.0F};
        List<Object> bolts = new ArrayList<>(yawOffsets.length);
        for (float yawOffset : yawOffsets) {
            // Each bolt is made from its own one-item copy, so creating it leaves the inventory
            // stack unchanged.
            Object shot = invokeNoArgs(boltStack, "m_41777_", "copy");
            invoke(shot, new String[]{"m_41764_", "setCount"}, 1);
            Object bolt = invoke(boltItem, Names.CREATE_BOLT, level, shot, shooter);
            if (bolt == null) {
                continue;
            }
            configureBolt(item, stack, bolt);
            aimBolt(shooter, target, bolt, yawOffset);
            bolts.add(bolt);
        }
        // Ammo is only taken once at least one bolt exists.
        if (bolts.isEmpty()) {
            return false;
        }

        // Exactly one bolt item is taken, even when three bolts fly. The false argument makes the
        // extraction real.
        Object consumed = invoke(ammo.inventory, Names.EXTRACT, ammo.slot, 1, false);
        if (isEmpty(consumed)) {
            return false;
        }
        boolean fired = false;
        for (Object bolt : bolts) {
            Object added = invoke(level, new String[]{"m_7967_", "addFreshEntity"}, bolt);
            // A result that is not a Boolean counts as a success. The shot counts if any bolt was
            // accepted.
            fired |= !(added instanceof Boolean) || ((Boolean) added).booleanValue();
        }
        return fired;
    }

    /**
     * Each setter has its own try, so one failing call doesn't skip the ones after it.
     */
    private static void configureBolt(Object item, Object stack, Object bolt) {
        try {
            invoke(bolt, new String[]{"m_36762_", "setCritArrow"}, true);
        } catch (Throwable ignored) {
        }
        // Let the weapon's own ranged traits act on the spawned bolt.
        applyRangedTraits(item, bolt);
        try {
            int pierce = enchantmentLevel(stack, "f_44961_");
            if (pierce > 0) {
                // The level is cast to byte because compatible() only lets a Byte match a byte
                // parameter.
                invoke(bolt, new String[]{"m_36767_", "setPierceLevel"}, (byte) pierce);
            }
        } catch (Throwable ignored) {
        }
        try {
            int power = enchantmentLevel(stack, "f_44988_");
            if (power > 0) {
                double base = doubleValue(invokeNoArgs(bolt, "m_36789_", "getBaseDamage"), 0.0D);
                // Power adds 0.5 per level plus 0.5. For example, a base of 2.0 with Power 3 gives
                // 2.0 + 1.5 + 0.5 = 4.0.
                invoke(bolt, new String[]{"m_36781_", "setBaseDamage"}, base + power * 0.5D + 0.5D);
            }
        } catch (Throwable ignored) {
        }
        try {
            int punch = enchantmentLevel(stack, "f_44989_");
            if (punch > 0) {
                invoke(bolt, new String[]{"m_36735_", "setKnockback"}, punch);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (enchantmentLevel(stack, "f_44990_") > 0) {
                // Flame sets the bolt burning for 100 seconds.
                invoke(bolt, new String[]{"m_20254_", "setSecondsOnFire"}, 100);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Runs the weapon's ranged trait callbacks against the bolt. */
    private static void applyRangedTraits(Object item, Object bolt) {
        // Reads the weapon's material and trait list from fields, which may be declared on a
        // superclass. Each trait with a present callback gets the material and the bolt. A failure
        // stops the rest of the traits.
        try {
            Object material = fieldValue(item, "material");
            Object traits = fieldValue(item, "rangedTraits");
            if (!(traits instanceof Iterable)) {
                return;
            }
            for (Object trait : (Iterable<?>) traits) {
                Object callback = invokeNoArgs(trait, "getRangedCallback");
                if (callback instanceof Optional && ((Optional<?>) callback).isPresent()) {
                    invoke(((Optional<?>) callback).get(), new String[]{"onProjectileSpawn"}, material, bolt);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the shot direction from the difference between the shooter's and the target's
     * positions, using eye height for the vertical part.
     */
    private static void aimBolt(Object shooter, Object target, Object bolt, float yawOffset) throws Exception {
        double dx = coordinate(target, "m_20185_", "getX") - coordinate(shooter, "m_20185_", "getX");
        double dy = coordinate(target, "m_20188_", "getEyeY") - coordinate(shooter, "m_20188_", "getEyeY");
        double dz = coordinate(target, "m_20189_", "getZ") - coordinate(shooter, "m_20189_", "getZ");
        // Lifts the aim by 3% of the horizontal distance. For example, dx 30 and dz 40 give a
        // distance of 50, so dy rises by 1.5.
        dy += Math.sqrt(dx * dx + dz * dz) * 0.03D;
        // Rotates about the vertical axis. The rotation keeps the horizontal length, so the lift
        // above still holds for the side bolts.
        if (yawOffset != 0.0F) {
            double rad = Math.toRadians(yawOffset);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            double rotatedX = dx * cos - dz * sin;
            double rotatedZ = dx * sin + dz * cos;
            dx = rotatedX;
            dz = rotatedZ;
        }
        float rangeMultiplier = floatValue(invokeNoArgs(bolt, Names.GET_RANGE), 1.0F);
        // The speed is 4.5 times the bolt's range multiplier, which defaults to 1.0. The last
        // argument passed to shoot is 0.5.
        float velocity = 4.5F * rangeMultiplier;
        invoke(bolt, new String[]{"m_6686_", "shoot"}, dx, dy, dz, velocity, 0.5F);
    }

    /**
     * Prefers getAvailableInv(true) and falls back to the backpack inventory. It returns the first
     * slot holding a bolt item, or null.
     */
    private static AmmoRef findBoltAmmo(Object entity) throws Exception {
        Object inventory = invoke(entity, Names.GET_AVAILABLE_INV, true);
        if (inventory == null) {
            inventory = invokeNoArgs(entity, Names.GET_AVAILABLE_BACKPACK);
        }
        if (inventory == null) {
            return null;
        }
        // A missing getSlots gives 0 slots, which leads to null.
        int slots = intValue(invoke(inventory, new String[]{"getSlots"}), 0);
        Class<?> boltClass = boltItemClass();
        if (boltClass == null) {
            return null;
        }
        for (int i = 0; i < slots; i++) {
            Object boltStack = invoke(inventory, Names.GET_STACK, i);
            if (isEmpty(boltStack)) {
                continue;
            }
            Object boltItem = itemOf(boltStack);
            if (boltItem != null && boltClass.isInstance(boltItem)) {
                return new AmmoRef(inventory, i);
            }
        }
        return null;
    }

    /**
     * Takes 1 durability. The break callback does nothing, and failures are ignored.
     */
    private static void damageWeapon(Object stack, Object entity) {
        try {
            Consumer<Object> onBreak = item -> {
            };
            invoke(stack, Names.HURT_AND_BREAK, 1, entity, onBreak);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each cleanup step is guarded on its own, so a failing tag write still lets the draw stop.
     */
    private static void reset(Object entity, Object stack) {
        STATES.remove(entity);
        try {
            setCharged(stack, false);
        } catch (Throwable ignored) {
        }
        try {
            invokeNoArgs(entity, "m_21253_", "stopUsingItem");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the boolean Charged into the stack's tag, creating the tag if there is none.
     */
    private static void setCharged(Object stack, boolean charged) throws Exception {
        if (stack == null) {
            return;
        }
        Object tag = invokeNoArgs(stack, Names.GET_OR_CREATE_TAG);
        if (tag != null) {
            invoke(tag, Names.PUT_BOOLEAN, "Charged", charged);
        }
    }

    /**
     * Looks up the named static Enchantments field on every call. Any failure reads as level 0.
     */
    private static int enchantmentLevel(Object stack, String field) {
        try {
            Object enchantment = Class.forName("net.minecraft.world.item.enchantment.Enchantments")
                    .getField(field).get(null);
            return intValue(invoke(stack, Names.GET_ENCHANTMENT_LEVEL, enchantment), 0);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Walks the inheritance chain so inherited fields are found. */
    private static Object fieldValue(Object target, String name) throws Exception {
        // Returns null when no class in the chain declares the field.
        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Object itemOf(Object stack) throws Exception {
        return stack == null ? null : invokeNoArgs(stack, "m_41720_", "getItem");
    }

    /**
     * A null stack or a failed check counts as empty, so callers skip the slot.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) {
            return true;
        }
        try {
            return Boolean.TRUE.equals(invoke(stack, new String[]{"m_41619_", "isEmpty"}));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * When the state can't be read, the target is treated as alive, so it isn't dropped on a
     * reflection failure.
     */
    private static boolean isAlive(Object entity) {
        try {
            return asBoolean(invoke(entity, new String[]{"m_6084_", "isAlive"}), true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Used only on handle's exception path to decide whether to claim the tick.
     */
    private static boolean isHeavyCrossbowInMainHand(Object entity) {
        try {
            Class<?> heavyClass = heavyCrossbowClass();
            Object item = itemOf(invokeNoArgs(entity, "m_21205_", "getMainHandItem"));
            return heavyClass != null && item != null && heavyClass.isInstance(item);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Class<?> heavyCrossbowClass() {
        Class<?> type = heavyCrossbowClass;
        if (type == null) {
            try {
                type = Class.forName("com.oblivioussp.spartanweaponry.item.HeavyCrossbowItem");
                heavyCrossbowClass = type;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return type;
    }

    private static Class<?> boltItemClass() {
        Class<?> type = boltItemClass;
        if (type == null) {
            try {
                type = Class.forName("com.oblivioussp.spartanweaponry.item.BoltItem");
                boltItemClass = type;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return type;
    }

    /**
     * The enum constant is cached after the first lookup. Unlike the class lookups, a failure here
     * is thrown to the caller.
     */
    private static Object mainHand() throws Exception {
        Object hand = mainHand;
        if (hand == null) {
            hand = Class.forName("net.minecraft.world.InteractionHand").getField("MAIN_HAND").get(null);
            mainHand = hand;
        }
        return hand;
    }

    /**
     * A missing coordinate getter gives 0.0.
     */
    private static double coordinate(Object target, String srg, String mapped) throws Exception {
        return doubleValue(invokeNoArgs(target, srg, mapped), 0.0D);
    }

    private static int intValue(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static double doubleValue(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    private static float floatValue(Object value, float fallback) {
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    private static boolean asBoolean(Object value, boolean fallback) {
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : fallback;
    }

    /**
     * Passes no arguments, so only methods with no parameters match.
     */
    private static Object invokeNoArgs(Object target, String... names) throws Exception {
        return invoke(target, names);
    }

    /**
     * Tries each name in order and calls the first compatible method. It returns null for a null
     * target or when nothing matches, and callers read null as their fallback.
     */
    private static Object invoke(Object target, String[] names, Object... args) throws Exception {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            Method method = find(target.getClass(), name, args);
            if (method != null) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        return null;
    }

    /**
     * Searches the declared methods of the class and its superclasses, but not interfaces. The
     * first match found wins.
     */
    private static Method find(Class<?> type, String name, Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < params.length; i++) {
                    if (!compatible(params[i], args[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A null value matches any reference parameter. A primitive only matches its exact wrapper,
     * with no widening, so an Integer never fits a long or double parameter.
     */
    private static boolean compatible(Class<?> type, Object value) {
        if (value == null) {
            return !type.isPrimitive();
        }
        if (type.isInstance(value)) {
            return true;
        }
        if (!type.isPrimitive()) {
            return false;
        }
        return (type == boolean.class && value instanceof Boolean)
                || (type == int.class && value instanceof Integer)
                || (type == float.class && value instanceof Float)
                || (type == double.class && value instanceof Double)
                || (type == long.class && value instanceof Long)
                || (type == short.class && value instanceof Short)
                || (type == byte.class && value instanceof Byte)
                || (type == char.class && value instanceof Character);
    }

    /**
     * weaponItem is the item the counter belongs to, and ticks counts calls since the current
     * cycle began.
     */
    private static final class State {
        Object weaponItem;
        int ticks;
    }

    /**
     * Points at the inventory and slot index where a bolt was found.
     */
    private record AmmoRef(Object inventory, int slot) {
    }

    /**
     * Method names tried in order. invoke uses the first one that resolves on the target.
     */
    private static final class Names {
        static final String[] FULL_LOAD_TICKS = {"getFullLoadTicks"};
        static final String[] AIM_TICKS = {"getAimTicks"};
        static final String[] START_USING = {"m_6672_", "startUsingItem"};
        static final String[] GET_AVAILABLE_INV = {"getAvailableInv"};
        static final String[] GET_AVAILABLE_BACKPACK = {"getAvailableBackpackInv"};
        static final String[] GET_STACK = {"getStackInSlot"};
        static final String[] EXTRACT = {"extractItem"};
        static final String[] CREATE_BOLT = {"createBolt"};
        static final String[] HURT_AND_BREAK = {"m_41622_", "hurtAndBreak"};
        static final String[] GET_OR_CREATE_TAG = {"m_41784_", "getOrCreateTag"};
        static final String[] PUT_BOOLEAN = {"m_128379_", "putBoolean"};
        static final String[] GET_RANGE = {"getRangeMultiplier"};
        static final String[] GET_ENCHANTMENT_LEVEL = {"getEnchantmentLevel"};

        private Names() {
        }
    }
}
