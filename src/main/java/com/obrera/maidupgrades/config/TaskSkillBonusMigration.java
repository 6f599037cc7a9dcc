/*
 * Parses a double setting, trying the given key, then the older key without the "V2" suffix, then
 * the default.
 */
package com.obrera.maidupgrades.config;

import java.util.Properties;

public final class TaskSkillBonusMigration {
    private TaskSkillBonusMigration() {
    }

    // Reads the key, or else its value without the "V2" suffix scaled by 5
    public static double readDouble(Properties properties, String key, double defaultValue) {
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (Exception ignored) {
            }
        }

        // A key without "V2" maps to itself, and since that value was just found missing or
        // unparseable, the default is returned.
        String legacyKey = key.endsWith("V2") ? key.substring(0, key.length() - 2) : key;
        String legacyVal = properties.getProperty(legacyKey);
        if (legacyVal != null) {
            try {
                // For example, with "bonusV2" absent and "bonus=0.4" present, the result is 2.0.
                return Double.parseDouble(legacyVal.trim()) * 5.0;
            } catch (Exception ignored) {
            }
        }

        return defaultValue;
    }
}
