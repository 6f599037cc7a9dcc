package com.obrera.maidupgrades.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One-time migration of the movement speed upgrade amount to the new default.
 * A marker file in the config directory records that the migration has run.
 */
public final class SpeedConfigMigration {
    private static final Path MARKER = Path.of("config", ".maid_upgrades_0.3.81_speed_migrated");
    private static final double NEW_DEFAULT = 0.01D;

    private SpeedConfigMigration() {}

    public static void apply() {
        try {
            // The config class is accessed reflectively
            Class<?> cfg = Class.forName("com.obrera.maidupgrades.config.MaidUpgradesConfig");

            Field defaultAmount = cfg.getDeclaredField("DEFAULT_AMOUNT");
            defaultAmount.setAccessible(true);
            double[] defaults = (double[]) defaultAmount.get(null);
            // The shipped default for slot 1 is overwritten on every run, even after the marker
            // exists, because it is held only in memory.
            if (defaults != null && defaults.length > 1) defaults[1] = NEW_DEFAULT;

            // Without the marker, the user's own value is checked. Once written, the marker stops
            // any later rewrite, even if the value was left unchanged.
            if (!Files.exists(MARKER)) {
                Field statAmount = cfg.getDeclaredField("statAmount");
                statAmount.setAccessible(true);
                double[] values = (double[]) statAmount.get(null);
                if (values != null && values.length > 1) {
                    // The old defaults are 0.002, 0.004 and 0.05. Any other value is treated as
                    // user-chosen and kept.
                    double current = values[1];
                    // Only replace values that still match one of the previous defaults
                    boolean oldDefault = near(current, 0.20D / 100.0D)
                            || near(current, 0.40D / 100.0D)
                            || near(current, 0.05D);
                    if (oldDefault) {
                        values[1] = NEW_DEFAULT;
                        // The stats are re-applied before saving, so the running game uses the new
                        // amount too.
                        Method apply = cfg.getDeclaredMethod("applyAllStats");
                        apply.setAccessible(true);
                        apply.invoke(null);
                        cfg.getMethod("save").invoke(null);
                    }
                }
                // This is reached only if nothing above threw. After a failure no marker is
                // written, so the migration is tried again on the next run.
                Files.createDirectories(MARKER.getParent());
                Files.writeString(MARKER, "Maid Upgrades 0.3.81: movement speed upgrade default migrated to +0.01 per level.\n");
            }
        } catch (Throwable ignored) {
            // Migration is best-effort; failures are ignored
        }
    }

    private static boolean near(double value, double target) {
        // The tolerance absorbs rounding from values like 0.20 / 100.0, which are not exact in
        // binary.
        return Math.abs(value - target) < 1.0E-9D;
    }
}
