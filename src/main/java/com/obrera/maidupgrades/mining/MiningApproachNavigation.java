/*
 * Forwards a maid's approach movement requests unchanged to MiningTargetController.navigateDirect.
 */
package com.obrera.maidupgrades.mining;

public final class MiningApproachNavigation {
  private MiningApproachNavigation() {}

  /**
   * Coordinates and speed are passed through as given, and nothing about the target is kept here.
   */
  public static void navigate(Object maid, double x, double y, double z, double speed) {
    MiningTargetController.navigateDirect(maid, x, y, z, speed);
  }

  public static void clear(Object maid) {}

  private static final class State {
    final int tx;
    final int ty;
    final int tz;
    final WorkPoint point;

    State(int tx, int ty, int tz, WorkPoint point) {
      this.tx = tx;
      this.ty = ty;
      this.tz = tz;
      this.point = point;
    }
  }

  private static final class WorkPoint {
    final int bx;
    final int by;
    final int bz;
    final double x;
    final double y;
    final double z;

    WorkPoint(int bx, int by, int bz, double x, double y, double z) {
      this.bx = bx;
      this.by = by;
      this.bz = bz;
      this.x = x;
      this.y = y;
      this.z = z;
    }
  }
}
