/*
 * Lets a maid open ordinary doors in its path, both by enabling door handling on its navigation
 * and by opening a closed door just ahead of it. Both public entry points first configure the
 * maid's navigation once, then call openDoorAhead, which probes cells along the normalized heading
 * and then the four neighbouring cells, asking openDoorCell to check the two heights of each. A
 * closed, non-iron door is opened by invokeDoorSetOpen, which counts success only when the door's
 * block state afterwards reads as open. The only shared state is the weak set of maids already
 * configured.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

public final class MiningTraversalSupport {
    /**
     * Weak keys let an entry drop out once its maid is garbage collected, so the set does not keep
     * removed maids alive.
     */
    private static final Set<Object> CONFIGURED = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private MiningTraversalSupport() {}

    public static boolean tryHandleTraversal(Object maid, Object level, double dx, double dz) {
        if (maid == null) return false;
        configureDoorPathing(maid);
        // A null level is looked up from the maid itself; if that also yields null, nothing is
        // attempted and false is returned.
        if (level == null) level = MaidReflectionHelper.level(maid);
        return level != null && openDoorAhead(maid, level, dx, dz);
    }

    /**
     * Reports CHANGED only when a door was actually opened this call, and NONE for a null maid, a
     * missing level or no door.
     */
    public static MaidObstacleClearing.Result tickGeneral(Object maid, int stillTicks, double dx, double dz) {
        if (maid == null) return MaidObstacleClearing.Result.NONE;
        configureDoorPathing(maid);
        Object level = MaidReflectionHelper.level(maid);
        if (level == null) return MaidObstacleClearing.Result.NONE;
        if (openDoorAhead(maid, level, dx, dz)) return MaidObstacleClearing.Result.CHANGED;
        return MaidObstacleClearing.Result.NONE;
    }

    public static void configureDoorPathing(Object maid) {
        if (maid == null) return;
        // The maid is recorded before the navigation calls, so each maid is configured at most
        // once even when the attempt below fails or finds no navigation.
        synchronized (CONFIGURED) { if (CONFIGURED.contains(maid)) return; CONFIGURED.add(maid); }
        try {
            Object navigation = MaidReflectionHelper.invokeFirst(maid, new String[] {"getNavigation", "m_21573_"});
            if (navigation == null) return;
            // The flag is set both on the navigation and on its node evaluator, the latter only
            // when one is returned.
            MaidReflectionHelper.invokeFirst(navigation, new String[] {"setCanOpenDoors", "setCanPassDoors"}, Boolean.TRUE);
            Object evaluator = MaidReflectionHelper.invokeFirst(navigation, new String[] {"getNodeEvaluator", "m_26574_"});
            if (evaluator != null) MaidReflectionHelper.invokeFirst(evaluator, new String[] {"setCanOpenDoors", "setCanPassDoors"}, Boolean.TRUE);
        } catch (Throwable ignored) {}
    }

    public static boolean isTraversalBlockId(String id) {
        if (id == null) return false;
        String l = id.toLowerCase(Locale.ROOT);
        // Any id containing one of these words counts, e.g. "minecraft:twisting_vines" matches
        // "vine".
        return l.contains("ladder") || l.contains("vine") || l.contains("scaffolding");
    }

    public static boolean isDoorId(String id) {
        if (id == null) return false;
        String l = id.toLowerCase(Locale.ROOT);
        // The "_door" test accepts "minecraft:oak_door" but not "minecraft:oak_trapdoor", where
        // "door" follows "p"; the ":door" forms cover a bare name either at the end of the text or
        // before a closing brace.
        return l.contains("_door") || l.contains(":door_") || l.endsWith(":door") || l.contains(":door}");
    }

    public static boolean stateLooksOpen(Object state) {
        if (state == null) return false;
        try {
            // Openness is read from the state's text form, so a state whose text has no open=true
            // or open: true entry is treated as closed.
            String text = String.valueOf(state).toLowerCase(Locale.ROOT);
            return text.contains("open=true") || text.contains("open: true");
        } catch (Throwable ignored) { return false; }
    }

    private static boolean openDoorAhead(Object maid, Object level, double dx, double dz) {
        double length = Math.sqrt(dx * dx + dz * dz);
        // A near-zero heading has no direction to probe, so the method gives up instead of
        // dividing by about zero.
        if (length < 0.0001D) return false;
        // Normalizing makes the probe distances true block distances, e.g. dx 3, dz 4 becomes 0.6,
        // 0.8, and the 1.0 probe lands 0.6 east and 0.8 south of the maid.
        dx /= length; dz /= length;
        int y = (int) Math.floor(MaidReflectionHelper.y(maid));
        // The three distances step from just ahead to past the next block, stopping at the first
        // cell where a door is opened.
        for (double distance : new double[] {0.65D, 1.0D, 1.35D}) {
            int x = (int) Math.floor(MaidReflectionHelper.x(maid) + dx * distance);
            int z = (int) Math.floor(MaidReflectionHelper.z(maid) + dz * distance);
            if (openDoorCell(maid, level, x, y, z)) return true;
        }
        int mx = (int) Math.floor(MaidReflectionHelper.x(maid)), mz = (int) Math.floor(MaidReflectionHelper.z(maid));
        // If nothing opened along the heading, each horizontally adjacent cell at the same height
        // is tried as well.
        for (int[] offset : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
            if (openDoorCell(maid, level, mx + offset[0], y, mz + offset[1])) return true;
        }
        return false;
    }

    private static boolean openDoorCell(Object maid, Object level, int x, int y, int z) {
        // Both the foot level and the block above are checked, so a door is found whichever of its
        // two cells the probe lands on.
        for (int offset = 0; offset <= 1; offset++) {
            Object position = MaidReflectionHelper.newBlockPos(x, y + offset, z);
            if (position == null) continue;
            Object state = MaidReflectionHelper.invokeFirst(level, new String[] {"getBlockState", "m_8055_"}, position);
            if (state == null) continue;
            String id = stateIdText(state);
            // Skips anything that is not a door, a door already open, and any iron door.
            if (!isDoorId(id) || stateLooksOpen(state) || (id == null ? "" : id.toLowerCase(Locale.ROOT)).contains("iron_door")) continue;
            if (invokeDoorSetOpen(maid, level, state, position)) return true;
        }
        return false;
    }

    private static boolean invokeDoorSetOpen(Object maid, Object level, Object state, Object position) {
        try {
            Object block = MaidReflectionHelper.invokeFirst(state, new String[] {"getBlock", "m_60734_"});
            if (block == null) return false;
            // The named setOpen call goes first; its failures are swallowed because the state
            // check right after decides success.
            try { MaidReflectionHelper.invokeFirst(block, new String[] {"setOpen"}, maid, level, state, position, Boolean.TRUE); } catch (Throwable ignored) {}
            if (doorIsOpen(level, position)) return true;
            // Fall back to any five-argument void method ending in a boolean whose parameters accept these arguments.
            for (Method candidate : block.getClass().getMethods()) {
                if (candidate.getParameterCount() != 5 || candidate.getReturnType() != void.class) continue;
                Class<?>[] types = candidate.getParameterTypes();
                if (types[4] != boolean.class && types[4] != Boolean.class) continue;
                Object[] args = new Object[] {maid, level, state, position, Boolean.TRUE};
                if (!compatible(types, args)) continue;
                try {
                    candidate.setAccessible(true);
                    candidate.invoke(block, args);
                    if (doorIsOpen(level, position)) return true;
                } catch (Throwable ignored) {}
            }
            // A final read of the state covers the case where a call opened the door without the
            // loop noticing.
            return doorIsOpen(level, position);
        } catch (Throwable ignored) { return false; }
    }

    private static boolean doorIsOpen(Object level, Object position) {
        try { return stateLooksOpen(MaidReflectionHelper.invokeFirst(level, new String[] {"getBlockState", "m_8055_"}, position)); }
        catch (Throwable ignored) { return false; }
    }

    private static String stateIdText(Object state) {
        if (state == null) return "";
        try {
            Object block = MaidReflectionHelper.invokeFirst(state, new String[] {"getBlock", "m_60734_"});
            String id = String.valueOf(block);
            // The block's text is preferred; the state's own text is used only if that is empty.
            return id == null || id.isEmpty() ? String.valueOf(state) : id;
        } catch (Throwable ignored) { return String.valueOf(state); }
    }

    private static boolean compatible(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A null argument fits only a reference parameter, and a non-null one must be an
            // instance of the parameter type, with primitives compared through their wrapper.
            if (args[i] == null) { if (types[i].isPrimitive()) return false; }
            else if (!wrap(types[i]).isInstance(args[i])) return false;
        }
        return true;
    }

    /**
     * Maps each primitive type to its wrapper so isInstance works on boxed arguments; reference
     * types and void come back unchanged.
     */
    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == boolean.class) return Boolean.class;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return c;
    }
}
