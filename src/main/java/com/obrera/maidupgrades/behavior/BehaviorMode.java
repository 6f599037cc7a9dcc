package com.obrera.maidupgrades.behavior;

/** Per-maid behavior mode. Stored as a string in PersistentData. */
public enum BehaviorMode {
    /**
     * Ordinals travel in packets and GUI selections, so reordering constants changes both ends.
     * The id strings are saved to disk.
     */
    AGGRESSIVE("aggressive"),
    TIMID("timid"),
    COWARD("coward"),
    OBEDIENT("obedient");

    /** Stable string id stored in PersistentData. */
    public final String id;

    BehaviorMode(String id) {
        this.id = id;
    }

    /**
     * Out-of-range ordinals, including negatives, map to AGGRESSIVE.
     */
    public static BehaviorMode byOrdinal(int ordinal) {
        BehaviorMode[] values = values();
        return ordinal < 0 || ordinal >= values.length ? AGGRESSIVE : values[ordinal];
    }

    /**
     * Matching ignores case. Null or unknown ids give AGGRESSIVE.
     */
    public static BehaviorMode byId(String id) {
        if (id != null) {
            for (BehaviorMode mode : values()) {
                if (mode.id.equalsIgnoreCase(id)) return mode;
            }
        }
        return AGGRESSIVE;
    }
}
