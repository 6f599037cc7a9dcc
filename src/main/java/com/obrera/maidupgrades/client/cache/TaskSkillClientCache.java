/*
 * Keeps client-side skill entries per maid id. update writes each entry into two places: CACHE
 * keeps only the latest entry per maid, and TASK_CACHE keeps one entry per task for each maid. It
 * then marks that maid active and trims to MAX_MAIDS. Both maps are touched only under LOCK, while
 * the volatile activeMaidId is also read and written outside it.
 */
package com.obrera.maidupgrades.client.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TaskSkillClientCache {
    private static final int MAX_MAIDS = 128;

    public record Entry(String taskId, int level, int xp, int needed) {
    }

    /**
     * The third constructor argument true orders iteration by access, so even a plain get reorders
     * the map; that is why reads take LOCK too.
     */
    private static final Map<Integer, Entry> CACHE = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Only this map's order decides eviction, so get(maidId) on CACHE does not keep a maid alive.
     */
    private static final Map<Integer, Map<String, Entry>> TASK_CACHE = new LinkedHashMap<>(32, 0.75f, true);
    private static volatile int activeMaidId = -1;
    private static final Object LOCK = new Object();

    private TaskSkillClientCache() {
    }

    public static void update(int maidId, String taskId, int level, int xp, int needed) {
        Entry entry = new Entry(taskId, level, xp, needed);
        synchronized (LOCK) {
            CACHE.put(maidId, entry);
            // A new task id is added beside the earlier ones; the same task id replaces its old
            // entry.
            TASK_CACHE.computeIfAbsent(maidId, ignored -> new HashMap<>()).put(taskId, entry);
            activeMaidId = maidId;
            trimToLimit();
        }
    }

    public static Entry get(int maidId) {
        synchronized (LOCK) {
            return CACHE.get(maidId);
        }
    }

    public static Entry get(int maidId, String taskId) {
        synchronized (LOCK) {
            Map<String, Entry> tasks = TASK_CACHE.get(maidId);
            return tasks == null ? null : tasks.get(taskId);
        }
    }

    public static Entry getActive(String taskId) {
        // The volatile is read once, so the sign check and the lookup use the same id.
        int maidId = activeMaidId;
        return maidId < 0 ? null : get(maidId, taskId);
    }

    public static int getActiveMaidId() {
        return activeMaidId;
    }

    public static void setActiveMaid(int maidId) {
        activeMaidId = maidId;
    }

    public static void clear(int maidId) {
        synchronized (LOCK) {
            CACHE.remove(maidId);
            TASK_CACHE.remove(maidId);
            if (activeMaidId == maidId) {
                activeMaidId = -1;
            }
        }
    }

    public static void clearAll() {
        synchronized (LOCK) {
            CACHE.clear();
            TASK_CACHE.clear();
            activeMaidId = -1;
        }
    }

    // Evicts the least recently accessed maids (access-ordered maps) until within the limit.
    private static void trimToLimit() {
        // Only update adds maids, and it trims after each insert, so this removes at most one maid
        // per call: the one least recently touched in TASK_CACHE.
        while (TASK_CACHE.size() > MAX_MAIDS) {
            Integer eldest = TASK_CACHE.keySet().iterator().next();
            TASK_CACHE.remove(eldest);
            CACHE.remove(eldest);
            if (activeMaidId == eldest) {
                activeMaidId = -1;
            }
        }
    }
}
