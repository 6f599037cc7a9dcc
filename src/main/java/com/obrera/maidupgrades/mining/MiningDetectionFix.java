/*
 * Provides block tests and search geometry for the mining search: which block states count as open
 * space, and the ordered table of offsets that MiningAcquirePoiSearch walks.
 */
package com.obrera.maidupgrades.mining;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class MiningDetectionFix {
  private MiningDetectionFix() {}

  /**
   * Checks the lower-cased block id from MiningLegacyBridge. The three air ids, any id containing
   * "leaves" and ids ending in the listed vine, grass, fern or dead bush names count as passable.
   * A null state, a blank id or any error does not.
   */
  static boolean isDetectionPassable(Object state) {
    if (state == null) return false;
    try {
      String rawId = MiningLegacyBridge.blockId(state);
      if (rawId == null || rawId.isBlank()) return false;
      String id = rawId.toLowerCase(Locale.ROOT);
      if (id.equals("minecraft:air")
          || id.equals("minecraft:cave_air")
          || id.equals("minecraft:void_air")) return true;
      if (id.contains("leaves")) return true;
      return id.endsWith(":vine")
          || id.endsWith("_vine")
          || id.endsWith(":short_grass")
          || id.endsWith(":tall_grass")
          || id.endsWith(":fern")
          || id.endsWith(":large_fern")
          || id.endsWith(":dead_bush");
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Builds a disc of radius 16 (x²+z² ≤ 256) on each layer from y = -8 to 8. The stable sort
   * orders by squared 3D distance, then by smaller |y|, then downward first. Among the distance-1
   * offsets, the four level neighbours come first, then (0,-1,0), then (0,1,0).
   */
  static int[][] buildOffsets() {
    List<int[]> offsets = new ArrayList<>();
    for (int y = -8; y <= 8; y++) {
      for (int x = -16; x <= 16; x++) {
        for (int z = -16; z <= 16; z++) {
          if (x * x + z * z <= 256) offsets.add(new int[] {x, y, z});
        }
      }
    }
    offsets.sort(
        Comparator.<int[]>comparingInt(p -> p[0] * p[0] + p[1] * p[1] + p[2] * p[2])
            .thenComparingInt(p -> Math.abs(p[1]))
            .thenComparingInt(p -> p[1]));
    return offsets.toArray(new int[0][]);
  }
}
