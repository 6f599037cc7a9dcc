/*
 * Stores each maid's upgrade levels as zero-amount marker modifiers on one carrier attribute, so
 * that a level can be read back from the attribute alone. Each type and level has its own fixed
 * UUID built from the type id and the level. syncServer reads the stored level from persistent
 * data and clamps it. It then swaps the marker only when the level differs from a per-maid cache.
 * getVisibleLevel scans the markers from the highest allowed level downward, and finds them
 * through a modifier lookup method that is resolved once by reflection.
 */
package com.obrera.maidupgrades.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Mirrors upgrade levels into zero-value attribute modifiers on the maid's max health attribute,
 * so the level can be read back from the attribute instance.
 */
public final class UpgradeLevelMarkers {
    /**
     * Caps both the marker table size and every level used. An effective max of 1500 is treated as
     * 1000.
     */
    private static final int MAX_SUPPORTED_LEVEL = 1000;
    private static final UpgradeType[] TYPES = UpgradeType.values();
    /**
     * Index order follows UpgradeType.values(), and slot 0 of each row stays null because level 0
     * has no marker.
     */
    private static final UUID[][] MARKERS = createMarkers();
    /**
     * Maps each maid to its last applied level per type. Weak keys let entries drop once a maid is
     * no longer referenced elsewhere.
     */
    private static final Map<EntityMaid, int[]> SERVER_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private static Method getModifierMethod;
    /**
     * The first AttributeInstance passed in decides the lookup method for every later call.
     */
    private static boolean reflectionResolved;

    private UpgradeLevelMarkers() {
    }

    public static void syncServer(EntityMaid maid) {
        if (maid == null) {
            return;
        }
        CompoundTag data = maid.getPersistentData();
        int[] cache = SERVER_CACHE.get(maid);
        // New entries are filled with -1, which no clamped level can equal, so the first sync
        // always runs once per type.
        if (cache == null || cache.length != TYPES.length) {
            cache = new int[TYPES.length];
            Arrays.fill(cache, -1);
            SERVER_CACHE.put(maid, cache);
        }

        for (int index = 0; index < TYPES.length; index++) {
            UpgradeType type = TYPES[index];
            int effectiveMax = MaidUpgradesConfig.effectiveStatMax(maid, type);
            // The stored value is clamped to 0..min(effectiveMax, 1000). For example, a stored 25
            // with effectiveMax 20 becomes 20, and a stored -4 becomes 0.
            int level = clamp(data.m_128451_(levelKey(type)), 0, clamp(effectiveMax, 0, MAX_SUPPORTED_LEVEL));
            if (cache[index] == level) {
                continue;
            }

            AttributeInstance carrier = carrierAttribute(maid);
            // The cache is left unchanged here, so the type is retried on the next sync.
            if (carrier == null) {
                continue;
            }

            // Releases the previous level's marker. The -1 sentinel and 0 skip this because they
            // have no UUID.
            if (cache[index] > 0 && cache[index] <= MAX_SUPPORTED_LEVEL) {
                carrier.m_22120_(MARKERS[index][cache[index]]);
            }
            if (level > 0) {
                // m_22120_ runs with the new level's UUID before the modifier is added, so a
                // leftover marker with that UUID does not block the add.
                carrier.m_22120_(MARKERS[index][level]);
                carrier.m_22125_(new AttributeModifier(
                        MARKERS[index][level],
                        "Maid Upgrades visible " + type.id + " level " + level,
                        0.0D,
                        AttributeModifier.Operation.ADDITION
                ));
            }
            // Recorded only after the carrier was handled, so a cache hit means the attribute
            // already reflects this level.
            cache[index] = level;
        }
    }

    public static int getVisibleLevel(EntityMaid maid, UpgradeType type) {
        if (maid == null || type == null) {
            return 0;
        }
        int index = indexOf(type);
        if (index < 0) {
            return 0;
        }
        AttributeInstance carrier = carrierAttribute(maid);
        if (carrier == null) {
            return 0;
        }
        // A marker above the current effective max is never examined, so lowering the config hides
        // higher levels and reports the cap or 0 instead.
        int searchMax = clamp(MaidUpgradesConfig.effectiveStatMax(maid, type), 0, MAX_SUPPORTED_LEVEL);
        // Checks the highest level first. With searchMax 20 and a level-7 marker present, it
        // misses 20 down to 8 and returns 7.
        for (int level = searchMax; level >= 1; level--) {
            Object modifier = findModifier(carrier, MARKERS[index][level]);
            if (modifier != null) {
                return level;
            }
        }
        return 0;
    }

    private static AttributeInstance carrierAttribute(EntityMaid maid) {
        return maid.m_21051_(Attributes.f_22276_);
    }

    private static int indexOf(UpgradeType type) {
        for (int index = 0; index < TYPES.length; index++) {
            if (TYPES[index] == type) {
                return index;
            }
        }
        return -1;
    }

    /**
     * nameUUIDFromBytes gives the same UUID for the same "type id + level" key on every run and on
     * both sides, so markers match across saves and client and server.
     */
    private static UUID[][] createMarkers() {
        UUID[][] markers = new UUID[TYPES.length][MAX_SUPPORTED_LEVEL + 1];
        for (int typeIndex = 0; typeIndex < TYPES.length; typeIndex++) {
            String id = TYPES[typeIndex].id;
            for (int level = 1; level <= MAX_SUPPORTED_LEVEL; level++) {
                String key = "maid_upgrades:visible_level:" + id + ":" + level;
                markers[typeIndex][level] = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
            }
        }
        return markers;
    }

    private static String levelKey(UpgradeType type) {
        return "MaidUpgrades_" + type.id + "_level";
    }

    /**
     * If max is below min, the result is min. For example, clamp(-3, 0, 20) gives 0 and
     * clamp(1500, 0, 1000) gives 1000.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Object findModifier(AttributeInstance carrier, UUID id) {
        resolveReflection(carrier);
        // If no suitable method was found, every lookup reports "absent", and getVisibleLevel
        // returns 0.
        if (getModifierMethod == null) {
            return null;
        }
        try {
            return getModifierMethod.invoke(carrier, id);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static synchronized void resolveReflection(AttributeInstance carrier) {
        if (reflectionResolved) {
            return;
        }
        // Set before searching, so an unsuccessful search is not repeated.
        reflectionResolved = true;
        // Takes the first public method that getMethods returns with a single UUID parameter and a
        // return type assignable to AttributeModifier.
        for (Method method : carrier.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 1
                    && parameters[0] == UUID.class
                    && method.getReturnType() != Void.TYPE
                    && AttributeModifier.class.isAssignableFrom(method.getReturnType())) {
                getModifierMethod = method;
                return;
            }
        }
    }
}
