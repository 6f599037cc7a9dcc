/*
 * Mirrors a maid's stored attack upgrade level onto an attribute as a single marker modifier with
 * amount zero. syncServer reads the level from persistent data and clamps it. It then compares the
 * level with a per-maid cache and touches the attribute only when the level has changed. Marker
 * ids are fixed name-based UUIDs, so a given level maps to the same id on every run.
 * getVisibleLevel delegates to UpgradeLevelMarkers.
 */
package com.obrera.maidupgrades.upgrades;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class AttackLevelMarkers {
    /**
     * Holds one id per level, at index level - 1, built once when the class loads.
     */
    private static final UUID[] LEVEL_MARKERS = createMarkerIds();
    /**
     * Keyed weakly by maid and wrapped for synchronized access; it holds the last level written,
     * so repeated calls with an unchanged level do no attribute work.
     */
    private static final Map<EntityMaid, Integer> SERVER_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private static Method getModifierMethod;
    private static boolean reflectionResolved;

    private AttackLevelMarkers() {
    }

    public static void syncServer(EntityMaid maid) {
        CompoundTag data = maid.getPersistentData();
        // Clamped to 0..UpgradeType.ATTACK.max: a stored -3 yields 0, and a stored value above max
        // yields max.
        int level = Math.max(0, Math.min(UpgradeType.ATTACK.max, data.m_128451_("MaidUpgrades_attack_level")));
        Integer cached = SERVER_CACHE.get(maid);
        if (cached != null && cached == level) {
            return;
        }

        // The cache is written only after the markers, so a maid with no instance for this
        // attribute is tried again on every call.
        AttributeInstance carrier = maid.m_21051_(Attributes.f_22276_);
        if (carrier == null) {
            return;
        }
        // Every marker id goes to m_22120_, not just the previous level's, so the old level does
        // not need to be known.
        for (UUID marker : LEVEL_MARKERS) {
            carrier.m_22120_(marker);
        }
        // Level 0 adds no marker; level 3 adds LEVEL_MARKERS[2] with an ADDITION amount of 0.0, so
        // the attribute's value is unchanged.
        if (level > 0) {
            carrier.m_22125_(new AttributeModifier(
                    LEVEL_MARKERS[level - 1],
                    "Maid Upgrades: attack level " + level,
                    0.0,
                    AttributeModifier.Operation.ADDITION
            ));
        }
        SERVER_CACHE.put(maid, level);
    }

    public static int getVisibleLevel(EntityMaid maid) {
        return UpgradeLevelMarkers.getVisibleLevel(maid, UpgradeType.ATTACK);
    }

    private static Object findModifier(AttributeInstance instance, UUID id) {
        resolveReflection(instance);
        if (getModifierMethod == null) {
            return null;
        }
        try {
            return getModifierMethod.invoke(instance, id);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static synchronized void resolveReflection(AttributeInstance instance) {
        if (reflectionResolved) {
            return;
        }
        reflectionResolved = true;

        for (Method method : instance.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || params[0] != UUID.class) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (returnType == Void.TYPE || !AttributeModifier.class.isAssignableFrom(returnType)) {
                continue;
            }
            getModifierMethod = method;
            return;
        }
    }

    /**
     * The names are the prefix plus 1..100, encoded as UTF-8 and hashed by nameUUIDFromBytes, so
     * the ids are the same on every run.
     */
    private static UUID[] createMarkerIds() {
        UUID[] ids = new UUID[100];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = UUID.nameUUIDFromBytes(("maid_upgrades:attack_visible_level:" + (i + 1))
                    .getBytes(StandardCharsets.UTF_8));
        }
        return ids;
    }
}
