/*
 * Switches the stats upgrade system off at run time according to SystemFeatureConfig. When stats
 * are disabled, blockServerTick strips the upgrade attribute modifiers from the maid and returns
 * true; blockUpgrade reports the same switch without touching any maid. In clearModifiers, all
 * maid and upgrade access goes by reflection on class, method and field names, and every failure
 * is swallowed.
 */
package com.obrera.maidupgrades.config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public final class StatsSystemGate {
    private StatsSystemGate() {
    }

    public static boolean blockServerTick(Object maid) {
        // With stats enabled, this returns false and leaves the maid untouched.
        if (SystemFeatureConfig.statsEnabled()) {
            return false;
        }
        // Runs on every call while stats are off, so any modifiers added back are removed again at
        // the next call.
        clearModifiers(maid);
        return true;
    }

    public static boolean blockUpgrade() {
        return !SystemFeatureConfig.statsEnabled();
    }

    // Removes all upgrade attribute modifiers from the maid via reflection
    private static void clearModifiers(Object maid) {
        if (maid == null) {
            return;
        }

        try {
            // Kept in its own try so that a failure writing the sync value does not skip the
            // modifier removal below.
            try {
                Object persistentData = maid.getClass().getMethod("getPersistentData").invoke(maid);
                // Stores 0 under the "MaidUpgrades_auto_sync_v2" key in the maid's persistent data
                // through that object's m_128405_ method.
                persistentData.getClass().getMethod("m_128405_", String.class, int.class)
                        .invoke(persistentData, "MaidUpgrades_auto_sync_v2", 0);
            } catch (Throwable ignored) {
            }

            Class<?> typeClass = Class.forName("com.obrera.maidupgrades.upgrades.UpgradeType");
            Object[] values = (Object[]) typeClass.getMethod("values").invoke(null);

            for (Object entry : values) {
                // Each UpgradeType exposes public attribute and modifierId fields; the modifier
                // UUID is removed from the instance obtained for that attribute.
                Object attribute = typeClass.getField("attribute").get(entry);
                UUID modifier = (UUID) typeClass.getField("modifierId").get(entry);
                Object instance = null;

                // Uses the first public one-argument method named m_21051_, called with the
                // attribute; a null result skips that type.
                for (Method method : maid.getClass().getMethods()) {
                    if (method.getName().equals("m_21051_") && method.getParameterCount() == 1) {
                        instance = method.invoke(maid, attribute);
                        break;
                    }
                }

                if (instance != null) {
                    // A try per modifier means one failing removal does not stop the rest.
                    try {
                        instance.getClass().getMethod("m_22120_", UUID.class).invoke(instance, modifier);
                    } catch (Throwable ignored) {
                    }
                }
            }

            Class<?> serviceClass = Class.forName("com.obrera.maidupgrades.upgrades.MaidUpgradeService");
            // REGEN_MARKER_IDS is a private static field, hence getDeclaredField and
            // setAccessible; its UUIDs are removed from the REGEN type's attribute instance in
            // addition to REGEN's own modifierId.
            Field field = serviceClass.getDeclaredField("REGEN_MARKER_IDS");
            field.setAccessible(true);
            UUID[] regenModifiers = (UUID[]) field.get(null);
            Object regen = typeClass.getField("REGEN").get(null);
            Object attribute = typeClass.getField("attribute").get(regen);
            Object instance = null;

            for (Method method : maid.getClass().getMethods()) {
                if (method.getName().equals("m_21051_") && method.getParameterCount() == 1) {
                    instance = method.invoke(maid, attribute);
                    break;
                }
            }

            if (instance != null) {
                for (UUID modifier : regenModifiers) {
                    try {
                        instance.getClass().getMethod("m_22120_", UUID.class).invoke(instance, modifier);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
