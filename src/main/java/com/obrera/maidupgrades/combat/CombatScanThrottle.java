/*
 * Skips repeated scans for a key after a scan finds nothing. A null result arms a countdown of 4;
 * shouldScan then returns false and decrements it, so the next four calls skip and the fifth
 * scans. A non-null result clears the countdown. A null key always scans and is never recorded.
 */
package com.obrera.maidupgrades.combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class CombatScanThrottle {
  private CombatScanThrottle() {
  }

  private static final int EMPTY_SCAN_COOLDOWN = 4;
  private static final Map<Object, Integer> MISS_COOLDOWN = Collections.synchronizedMap(new WeakHashMap<>());

  public static boolean shouldScan(Object key) {
    if (key == null) return true;
    // Holding the map's own lock makes read-then-update one step; the synchronized wrapper alone
    // guards only single calls.
    synchronized (MISS_COOLDOWN) {
      int remaining = MISS_COOLDOWN.getOrDefault(key, 0);
      if (remaining <= 0) return true;
      if (remaining == 1) {
        MISS_COOLDOWN.remove(key);
      } else {
        MISS_COOLDOWN.put(key, remaining - 1);
      }
      return false;
    }
  }

  public static void recordResult(Object key, Object found) {
    if (key == null) return;
    synchronized (MISS_COOLDOWN) {
      if (found == null) {
        MISS_COOLDOWN.put(key, EMPTY_SCAN_COOLDOWN);
      } else {
        MISS_COOLDOWN.remove(key);
      }
    }
  }

  public static void clear() {
    MISS_COOLDOWN.clear();
  }
}
