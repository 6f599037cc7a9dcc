/*
 * Walks a ranked candidate list in order and reads int fields x, y and z from each candidate by
 * reflection. It returns the first position that MiningApproachCoordinator.prepareReachableTarget
 * accepts, or null if none does. Field handles are cached per candidate class in a synchronized
 * weak map.
 */
package com.obrera.maidupgrades.mining;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Finds the first mining candidate that has an actually reachable approach in the current world. */
public final class MiningReachableWorkSelector {
    private static final Map<Class<?>, CandidateFields> CANDIDATE_FIELDS = new WeakHashMap<>();

    private MiningReachableWorkSelector() {}

    public static int[] choose(Object maid, List<?> ranked) {
        if (maid == null || ranked == null || ranked.isEmpty()) return null;
        try {
            for (Object candidate : ranked) {
                CandidateFields fields = fields(candidate.getClass());
                int x = fields.x.getInt(candidate);
                int y = fields.y.getInt(candidate);
                int z = fields.z.getInt(candidate);
                // Earlier candidates win, so list order decides preference; a null entry or a
                // candidate type without these fields throws and ends the whole scan with null.
                if (MiningApproachCoordinator.prepareReachableTarget(maid, x, y, z)) {
                    return new int[] {x, y, z};
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static CandidateFields fields(Class<?> type) throws Exception {
        // The lock covers both the lookup and the insertion, so each class's fields are resolved
        // only once.
        synchronized (CANDIDATE_FIELDS) {
            CandidateFields cached = CANDIDATE_FIELDS.get(type);
            if (cached != null) return cached;
            Field x = type.getDeclaredField("x");
            Field y = type.getDeclaredField("y");
            Field z = type.getDeclaredField("z");
            x.setAccessible(true);
            y.setAccessible(true);
            z.setAccessible(true);
            CandidateFields fields = new CandidateFields(x, y, z);
            CANDIDATE_FIELDS.put(type, fields);
            return fields;
        }
    }

    private record CandidateFields(Field x, Field y, Field z) {}
}
