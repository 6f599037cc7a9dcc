/*
 * Keeps a client-side map of maid entities in the loaded level and reaches the game client through
 * reflection. track, untrack and clear keep TRACKED keyed by entity id as entities join and leave
 * and as levels unload. ownedAvailableMaids filters that map to live maids owned by the local
 * player, sorted nearest first. selectedOrNearestId keeps the shared selectedId pointing at one of
 * those maids. Maids are recognised by class name, and failed reflective lookups turn into -1,
 * null, 0 or a fallback name.
 */
package com.obrera.maidupgrades.remote;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RemoteMaidClientAccess {
    private static final String MAID_CLASS = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid";
    /**
     * Maps entity id to maid object. Insertion order is kept, but ownedAvailableMaids re-sorts by
     * distance.
     */
    private static final Map<Integer, Object> TRACKED = new LinkedHashMap<>();
    /**
     * -1 means nothing is selected. Only ids of 0 or more are ever stored here.
     */
    private static int selectedId = -1;

    private RemoteMaidClientAccess() {
    }

    public static void track(Object candidate) {
        if (!isMaid(candidate)) {
            return;
        }

        int id = entityId(candidate);
        // entityId returns -1 when getId can't be read, so such maids are never tracked.
        if (id >= 0) {
            TRACKED.put(id, candidate);
        }
    }

    public static void untrack(Object candidate) {
        if (!isMaid(candidate)) {
            return;
        }

        int id = entityId(candidate);
        TRACKED.remove(id);

        if (selectedId == id) {
            selectedId = -1;
        }
    }

    public static void clear() {
        TRACKED.clear();
        selectedId = -1;
    }

    public static List<Object> ownedAvailableMaids() {
        Object player = clientPlayer();
        List<Object> list = new ArrayList<>();

        if (player == null) {
            return list;
        }

        // Iterates over a snapshot of the values, not the live map.
        for (Object candidate : new ArrayList<>(TRACKED.values())) {
            if (!isMaid(candidate) || !isAlive(candidate) || !isOwnedBy(candidate, player)) {
                continue;
            }

            list.add(candidate);
        }

        // Squared distance gives the same order as true distance without taking a square root.
        list.sort(Comparator.comparingDouble(candidate -> distanceSq(candidate, player)));

        return list;
    }

    public static int selectedOrNearestId() {
        List<Object> list = ownedAvailableMaids();

        if (list.isEmpty()) {
            return -1;
        }

        // The current selection is kept only while it is still an owned, live maid. Otherwise the
        // nearest maid, list.get(0), becomes the selection. For example, if selected maid 12
        // leaves the level, untrack resets selectedId to -1 and the nearest maid is chosen here.
        for (Object candidate : list) {
            if (entityId(candidate) == selectedId) {
                return selectedId;
            }
        }

        selectedId = entityId(list.get(0));

        return selectedId;
    }

    public static void select(Object candidate) {
        int id = entityId(candidate);

        if (id >= 0) {
            selectedId = id;
        }
    }

    public static int selectedId() {
        return selectedId;
    }

    /**
     * Yields -1 when getId returns nothing or a non-number.
     */
    public static int entityId(Object candidate) {
        Object value = MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_19879_", "getId"});
        return value instanceof Number n ? n.intValue() : -1;
    }

    public static String name(Object candidate) {
        // Names are tried in order. The component's getString text is preferred, then its
        // toString, then "Maid #" plus the id, which gives "Maid #-1" when the id is unreadable.
        Object component = MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_5446_", "getName", "m_7755_", "getDisplayName"});

        if (component != null) {
            Object text = MaidReflectionHelper.invokeFirst(component, new String[]{"getString", "m_130086_"});

            if (text instanceof String s && !s.isEmpty()) {
                return s;
            }

            String string = component.toString();

            if (string != null && !string.isBlank()) {
                return string;
            }
        }

        return "Maid #" + entityId(candidate);
    }

    public static int distance(Object candidate) {
        Object player = clientPlayer();

        if (player == null) {
            return 0;
        }

        // Returns 0 with no client player. Example: dx=3, dy=0, dz=4 gives 25, so the result is 5.
        return (int) Math.round(Math.sqrt(distanceSq(candidate, player)));
    }

    public static Object clientPlayer() {
        try {
            Class<?> mc = Class.forName("net.minecraft.client.Minecraft");
            // The method is invoked with a null receiver, so it has to be static.
            Object game = mc.getMethod("m_91087_").invoke(null);

            return MaidReflectionHelper.field(game, "f_91074_", "player");
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Object minecraft() {
        try {
            Class<?> mc = Class.forName("net.minecraft.client.Minecraft");

            return mc.getMethod("m_91087_").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Object currentScreen() {
        Object game = minecraft();

        if (game == null) {
            return null;
        }

        return MaidReflectionHelper.field(game, "f_91080_", "screen");
    }

    public static void setScreen(Object screen) {
        Object game = minecraft();

        if (game == null) {
            return;
        }

        try {
            MaidReflectionHelper.invokeFirst(game, new String[]{"m_91152_", "setScreen"}, screen);
        } catch (Throwable ignored) {
        }
    }

    private static boolean isMaid(Object candidate) {
        if (candidate == null) {
            return false;
        }

        Class<?> type = candidate.getClass();

        // Walks the superclass chain so subclasses also count. Matching by name needs no direct
        // reference to the class.
        while (type != null) {
            if (MAID_CLASS.equals(type.getName())) {
                return true;
            }

            type = type.getSuperclass();
        }

        return false;
    }

    private static boolean isAlive(Object candidate) {
        Object alive = MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_6084_", "isAlive"});

        // Any answer that isn't a Boolean, null included, counts as alive, so only an explicit
        // false excludes a maid.
        return !(alive instanceof Boolean) || (Boolean) alive;
    }

    private static boolean isOwnedBy(Object candidate, Object player) {
        // isOwnedBy is used when it returns a Boolean. Otherwise the owner UUID is compared with
        // the player's UUID, and a missing owner UUID means not owned.
        Object owned = MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_21830_", "isOwnedBy"}, player);

        if (owned instanceof Boolean) {
            return (Boolean) owned;
        }

        Object ownerId = MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_21805_", "getOwnerUUID"});
        UUID ownerUuid = ownerId instanceof UUID ? (UUID) ownerId : null;
        UUID playerUuid = MaidReflectionHelper.uuid(player);

        return ownerUuid != null && ownerUuid.equals(playerUuid);
    }

    private static double distanceSq(Object first, Object second) {
        double dx = MaidReflectionHelper.x(first) - MaidReflectionHelper.x(second);
        double dy = MaidReflectionHelper.y(first) - MaidReflectionHelper.y(second);
        double dz = MaidReflectionHelper.z(first) - MaidReflectionHelper.z(second);

        return dx * dx + dy * dy + dz * dz;
    }
}
