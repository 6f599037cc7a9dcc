/*
 * Forwards block and item id lookups, drop handling, arm swing, tool damage and empty-stack
 * creation to static methods of the chat tool class. Those methods are found by name and cached
 * after first use, and every failure becomes a neutral fallback value instead of an exception.
 * vanillaDiamondPickaxeStack builds a diamond pickaxe stack through Forge's item registry. If that
 * fails, it scans the static fields of the vanilla Items class and uses the forwarded itemId to
 * recognise the match.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Compatibility facade that reaches ChatBlockBreakTool helpers by reflection. */
final class MiningLegacyBridge {
    private static final String LEGACY = "com.obrera.maidupgrades.chat.ChatBlockBreakTool";
    private static volatile Method BLOCK_ID;
    private static volatile Method ITEM_ID;
    private static volatile Method DROP_RESOURCES;
    private static volatile Method SWING;
    private static volatile Method DAMAGE_TOOL;
    private static volatile Method EMPTY_STACK;
    private MiningLegacyBridge() {}
    /**
     * Null gives an empty string; if the reflective call fails, the block's toString is lowercased
     * as a best-effort id.
     */
    static String blockId(Object block) { if (block == null) return ""; try { return String.valueOf(method("blockId", Object.class).invoke(null, block)); } catch (Throwable t) { return String.valueOf(block).toLowerCase(); } }
    static String itemIdCompat(Object stack) { try { return String.valueOf(method("itemId", Object.class).invoke(null, stack)); } catch (Throwable t) { return String.valueOf(stack); } }
    /**
     * Returns true only when the forwarded method returns Boolean.TRUE; a non-boolean result or
     * any failure counts as false.
     */
    static boolean dropResourcesToMaidCompat(Object maid, Object state, Object level, Object pos, Object blockEntity, Object toolStack) {
        try { return Boolean.TRUE.equals(method("dropResourcesToMaid", Object.class, Object.class, Object.class, Object.class, Object.class, Object.class).invoke(null, maid, state, level, pos, blockEntity, toolStack)); }
        catch (Throwable t) { return false; }
    }
    static void swingCompat(Object maid) { try { method("swing", Object.class).invoke(null, maid); } catch (Throwable ignored) {} }
    static void damageToolCompat(Object stack) { try { method("damageTool", Object.class).invoke(null, stack); } catch (Throwable ignored) {} }
    static Object emptyStackCompat() { try { return method("emptyStack").invoke(null); } catch (Throwable t) { return null; } }

    static Object vanillaDiamondPickaxeStack() {
        // Prefer looking the item up in ForgeRegistries ...
        try {
            Class<?> rlClass = Class.forName("net.minecraft.resources.ResourceLocation");
            Object id;
            // Tries the two-argument namespace/path constructor first and falls back to the single
            // combined string when that constructor is not available.
            try { id = rlClass.getConstructor(String.class, String.class).newInstance("minecraft", "diamond_pickaxe"); }
            catch (Throwable ignored) { id = rlClass.getConstructor(String.class).newInstance("minecraft:diamond_pickaxe"); }
            Object forge = Class.forName("net.minecraftforge.registries.ForgeRegistries").getField("ITEMS").get(null);
            Object holder = MaidReflectionHelper.invokeFirst(forge, new String[]{"getValue"}, id);
            if (holder != null) {
                Object stack = MaidReflectionHelper.invokeFirst(holder, new String[]{"getDefaultInstance", "m_7968_"});
                if (stack != null) return stack;
            }
        } catch (Throwable ignored) {}
        // ... fall back to scanning net.minecraft.world.item.Items for whichever static field holds a diamond pickaxe.
        try {
            Class<?> items = Class.forName("net.minecraft.world.item.Items");
            Method itemId = method("itemId", Object.class);
            for (Field field : items.getDeclaredFields()) {
                // Instance fields cannot be read with a null receiver, so they are skipped; each
                // static value is turned into a default stack and compared by id.
                if (!Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value == null) continue;
                Object stack = MaidReflectionHelper.invokeFirst(value, new String[]{"getDefaultInstance", "m_7968_"});
                if (stack == null) continue;
                String id;
                // A stack whose id cannot be computed is skipped rather than ending the scan.
                try { id = String.valueOf(itemId.invoke(null, stack)); } catch (Throwable ignored) { continue; }
                if ("minecraft:diamond_pickaxe".equals(id)) return stack;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Method method(String name, Class<?>... types) throws Exception {
        // Only the six listed names have a cache slot; any other name is looked up again on every
        // call.
        Method cached = switch (name) { case "blockId" -> BLOCK_ID; case "itemId" -> ITEM_ID; case "dropResourcesToMaid" -> DROP_RESOURCES; case "swing" -> SWING; case "damageTool" -> DAMAGE_TOOL; case "emptyStack" -> EMPTY_STACK; default -> null; };
        if (cached != null) return cached;
        // getDeclaredMethod matches exact parameter types, so callers pass Object.class for every
        // argument; a missing class or method throws, and the caller turns that into its fallback.
        Method found = Class.forName(LEGACY).getDeclaredMethod(name, types);
        found.setAccessible(true);
        switch (name) { case "blockId": BLOCK_ID = found; break; case "itemId": ITEM_ID = found; break; case "dropResourcesToMaid": DROP_RESOURCES = found; break; case "swing": SWING = found; break; case "damageTool": DAMAGE_TOOL = found; break; case "emptyStack": EMPTY_STACK = found; break; }
        return found;
    }
}
