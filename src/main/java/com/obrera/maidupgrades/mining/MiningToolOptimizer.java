/*
 * When the maid's persistent data flags mining as active, reads the block state at the target
 * coordinates and asks UniversalMiningCompat for a tool choice. It then moves that stack into the
 * main hand, either by swapping hands or by pulling it from the backpack, and shortens the break
 * time from the tool speed. Every failure or missing value on this path returns the clamped base
 * time unchanged. The hand enum constants are looked up once by reflection and cached in volatile
 * fields.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

/**
 * 让挖掘节奏跟随当前目标方块。
 *
 * <p>挖掘模式开启时，为目标方块选出合适工具并装备到主手；若工具匹配且速度大于 1，
 * 按速度的平方根（限制在 1~4 倍）缩短 maxTime。</p>
 */
public final class MiningToolOptimizer {
    /**
     * Key of the boolean in the maid's persistent data that switches mining mode on.
     */
    private static final String K_ACTIVE = "MaidUpgradesBreakBlocks_Active";
    /**
     * Cached InteractionHand constants; they stay null if the lookup fails, so the next call tries
     * again.
     */
    private static volatile Object MAIN_HAND;
    private static volatile Object OFF_HAND;

    private MiningToolOptimizer() {}

    public static int optimizeForTarget(Object support, Object level, int x, int y, int z, int baseMaxTime) {
        // Clamping keeps the result at least 1 and makes the later division safe even when the
        // caller passes 0 or a negative time.
        int base = Math.max(1, baseMaxTime);
        if (support == null || level == null || !miningActive(support)) return base;
        try {
            Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
            if (pos == null) return base;
            Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockState", "m_8055_"}, pos);
            if (state == null) return base;
            UniversalMiningCompat.ToolCheck check = UniversalMiningCompat.checkTool(support, state);
            if (check == null || !check.ok() || check.choice == null) return base;
            UniversalMiningCompat.ToolChoice choice = check.choice;
            // The tool is equipped before the speed check, so a matched tool is put in hand even
            // when the break time stays unchanged.
            equipBest(support, choice.stack);

            boolean matchedOrigin = choice.correct || choice.actionMatch;
            if (!matchedOrigin || choice.speed <= 1.0f) return base;

            // 加速倍率取工具速度的平方根，并限制在 1~4 倍之间。
            double actionSpeed = Math.max(1.0D, Math.min(4.0D, Math.sqrt(Math.max(1.0D, choice.speed))));
            // Example: base 40 with speed 8 gives sqrt 2.83 and ceil(40/2.83)=15; speed 25 gives
            // sqrt 5, clamped to 4, which yields 10. The min with base guards against any rounding
            // above the original time.
            return Math.max(1, Math.min(base, (int) Math.ceil(base / actionSpeed)));
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * Yields false when persistent data is missing or the lookup throws, which turns optimisation
     * off.
     */
    private static boolean miningActive(Object support) {
        try {
            Object data = MaidReflectionHelper.persistent(support);
            return data != null && MaidReflectionHelper.getBool(data, K_ACTIVE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 优先交换或取出同一工具实例；背包中找不到时退而取出同 ID 的物品放到主手。 */
    private static void equipBest(Object entity, Object best) {
        if (entity == null || isEmpty(best)) return;
        try {
            Object main = MaidReflectionHelper.invokeFirst(entity, new String[]{"getMainHandItem", "m_21205_"});
            // Comparison is by reference, so the main hand only counts as already holding the tool
            // if it holds that exact instance.
            if (sameStack(main, best)) return;
            Object off = MaidReflectionHelper.invokeFirst(entity, new String[]{"getOffhandItem", "m_21206_"});
            if (sameStack(off, best)) {
                swapHands(entity, main, off);
                return;
            }
            Object inv = MaidReflectionHelper.invokeFirst(entity, new String[]{"getAvailableBackpackInv"});
            if (inv == null) return;
            int slots = number(MaidReflectionHelper.invokeFirst(inv, new String[]{"getSlots"}), 0);
            String bestId = MiningLegacyBridge.itemIdCompat(best);
            int foundIndex = -1;
            // An identity match wins and stops the scan, even over an earlier ID match. Otherwise
            // the first slot whose item ID equals the tool's is kept as a fallback.
            for (int i = 0; i < slots; i++) {
                Object candidate = MaidReflectionHelper.invokeFirst(inv, new String[]{"getStackInSlot"}, i);
                if (sameStack(candidate, best)) {
                    foundIndex = i;
                    break;
                }
                // A null or blank ID disables the same-ID fallback, so only the exact instance can
                // be found.
                if (foundIndex < 0 && !isEmpty(candidate) && bestId != null && !bestId.isBlank()
                        && bestId.equals(MiningLegacyBridge.itemIdCompat(candidate))) {
                    foundIndex = i;
                }
            }
            if (foundIndex < 0) return;
            // Takes the whole stack in the slot, at least 1, so the hand receives every item that
            // was in it.
            int count = Math.max(1, number(MaidReflectionHelper.invokeFirst(
                    MaidReflectionHelper.invokeFirst(inv, new String[]{"getStackInSlot"}, foundIndex),
                    new String[]{"getCount", "m_41613_"}), 1));
            Object extracted = MaidReflectionHelper.invokeFirst(inv, new String[]{"extractItem"}, foundIndex, count, false);
            if (isEmpty(extracted)) return;
            // The previous main-hand stack goes into the slot that was just emptied, so nothing is
            // dropped. An empty main hand leaves the slot as the extraction left it.
            if (!isEmpty(main)) MaidReflectionHelper.invokeFirst(inv, new String[]{"setStackInSlot"}, foundIndex, main);
            setHand(entity, mainHand(), extracted);
        } catch (Throwable ignored) {
        }
    }

    private static void swapHands(Object entity, Object main, Object off) {
        Object mainHand = mainHand();
        Object offHand = offHand();
        // Both constants are required; setting only one hand would overwrite that item and lose
        // it.
        if (mainHand == null || offHand == null) return;
        setHand(entity, mainHand, off);
        setHand(entity, offHand, main);
    }

    private static void setHand(Object entity, Object hand, Object stack) {
        // A null stack is ignored rather than passed to setItemInHand.
        if (hand == null || stack == null) return;
        MaidReflectionHelper.invokeFirst(entity, new String[]{"setItemInHand", "m_21008_"}, hand, stack);
    }

    /**
     * Double-checked locking: the volatile read avoids the lock once the value is cached.
     */
    private static Object mainHand() {
        Object cached = MAIN_HAND;
        if (cached != null) return cached;
        synchronized (MiningToolOptimizer.class) {
            if (MAIN_HAND == null) MAIN_HAND = enumField("MAIN_HAND");
            return MAIN_HAND;
        }
    }

    private static Object offHand() {
        Object cached = OFF_HAND;
        if (cached != null) return cached;
        synchronized (MiningToolOptimizer.class) {
            if (OFF_HAND == null) OFF_HAND = enumField("OFF_HAND");
            return OFF_HAND;
        }
    }

    /**
     * Reads a static enum constant by name; returns null if the class or field cannot be resolved.
     */
    private static Object enumField(String name) {
        try {
            Class<?> hand = Class.forName("net.minecraft.world.InteractionHand");
            return hand.getField(name).get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean sameStack(Object a, Object b) {
        return a != null && b != null && a == b;
    }

    /**
     * Null counts as empty. A thrown exception or a non-Boolean result counts as not empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Object result = MaidReflectionHelper.invokeFirst(stack, new String[]{"isEmpty", "m_41619_"});
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int number(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }
}
