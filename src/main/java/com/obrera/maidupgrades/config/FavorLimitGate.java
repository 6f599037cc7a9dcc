/*
 * Computes an upgrade's stat cap. It starts from the configured base and adds a favor bonus once
 * the maid's favor level reaches the requirement for that upgrade type. Access to the config and
 * the maid goes through reflection by class and method name.
 */
package com.obrera.maidupgrades.config;

/**
 * Central gate for favor-scaled upgrade limits. Any reflection failure falls
 * back to the base maximum read so far (0 if the base could not be read).
 */
public final class FavorLimitGate {
    private FavorLimitGate() {
    }

    public static int effectiveStatMax(Object maid, Object type) {
        int base = 0;
        try {
            Class<?> cfg = Class.forName("com.obrera.maidupgrades.config.MaidUpgradesConfig");
            Class<?> upgradeType = Class.forName("com.obrera.maidupgrades.upgrades.UpgradeType");
            base = ((Number) cfg.getMethod("statMax", upgradeType).invoke(null, type)).intValue();
            // With favor scaling off or no maid, the base cap is returned unchanged.
            if (!((Boolean) cfg.getMethod("favorScalingEnabled").invoke(null)).booleanValue() || maid == null) return base;

            Object manager = maid.getClass().getMethod("getFavorabilityManager").invoke(maid);
            if (manager == null) return base;

            int favor = ((Number) manager.getClass().getMethod("getLevel").invoke(manager)).intValue();
            // The requirement table is indexed by the upgrade type's enum ordinal.
            int required = FavorRequirementConfig.required(((Enum<?>) type).ordinal());
            if (favor < required) return base;

            // Each level from the requirement upward adds one bonus step: base 10, favor 3,
            // requirement 1 and bonus 2 give 10 + 3 * 2 = 16. Long arithmetic avoids overflow
            // before the cap of 1000 is applied.
            long bonus = (long) (favor - required + 1)
                    * ((Number) cfg.getMethod("favorBonus", upgradeType).invoke(null, type)).intValue();
            return (int) Math.min(1_000L, base + bonus);
        } catch (Throwable ignored) {
            return base;
        }
    }
}
