/*
 * Steers a maid toward a mining target stored on the maid under four named keys, read through
 * MaidReflectionHelper. Each maintain call does one of two things. It stops navigation when there
 * is no target, when the maid is already close, or on any error. Otherwise it sends the maid to a
 * point 1.45 blocks short of the block's centre, on the horizontal line from the maid, so the maid
 * ends up beside the block.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

public final class MiningCloseApproach {
  private static final String K_TX = "MaidUpgradesBreakBlocks_TargetX";
  private static final String K_TY = "MaidUpgradesBreakBlocks_TargetY";
  private static final String K_TZ = "MaidUpgradesBreakBlocks_TargetZ";
  private static final String K_HAS_TARGET = "MaidUpgradesBreakBlocks_HasTarget";

  private static final double WORK_STANDOFF = 1.45D;
  /**
   * This is larger than WORK_STANDOFF, so reaching the stand-off point puts the maid inside the
   * stop radius and the next call stops navigation.
   */
  private static final double STOP_HORIZONTAL = 1.70D;
  private static final double MOVE_SPEED = 0.92D;

  private MiningCloseApproach() {}

  public static void maintain(Object maid) {
    if (maid == null) return;
    try {
      if (!MaidReflectionHelper.getBool(maid, K_HAS_TARGET)) {
        MaidReflectionHelper.stopNavigation(maid);
        return;
      }

      int tx = MaidReflectionHelper.getInt(maid, K_TX);
      int ty = MaidReflectionHelper.getInt(maid, K_TY);
      int tz = MaidReflectionHelper.getInt(maid, K_TZ);
      double sx = MaidReflectionHelper.x(maid);
      double sy = MaidReflectionHelper.y(maid);
      double sz = MaidReflectionHelper.z(maid);
      double cx = tx + 0.5D;
      double cy = ty + 0.5D;
      double cz = tz + 0.5D;
      double dx = cx - sx;
      double dz = cz - sz;
      double horizontal = Math.sqrt(dx * dx + dz * dz);
      if (horizontal <= STOP_HORIZONTAL || horizontal < 1.0e-4D) {
        MaidReflectionHelper.stopNavigation(maid);
        return;
      }
      // For example, a maid at (0.5,64,0.5) with target block (4,64,0) gives centre
      // (4.5,64.5,0.5), horizontal distance 4, direction (1,0) and goal (3.05,64.5,0.5).
      double ux = dx / horizontal;
      double uz = dz / horizontal;
      double targetX = cx - ux * WORK_STANDOFF;
      double targetZ = cz - uz * WORK_STANDOFF;
      // If the centre is more than 1.25 blocks above or below the maid, the maid keeps its own
      // height and only closes in horizontally.
      double targetY = Math.abs(cy - sy) <= 1.25D ? cy : sy;
      MaidReflectionHelper.navigate(maid, targetX, targetY, targetZ, MOVE_SPEED);
    } catch (Throwable ignored) {
      // Any failure stops navigation, and a failure of that stop is swallowed as well.
      try {
        MaidReflectionHelper.stopNavigation(maid);
      } catch (Throwable ignoredToo) {}
    }
  }
}
