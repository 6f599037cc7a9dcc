/*
 * Decides whether a target is an active creeper-style threat by probing it through reflection in a
 * fixed order: an ignited flag wins first, then a swell direction, and only then a raw swell
 * counter field. Each probe tries the names it is given in order and yields null on any failure,
 * so a member that is absent falls through to the next probe. distanceSq is only checked for being
 * finite and is never compared against a range.
 */
package com.obrera.maidupgrades.combat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class CombatReactionTuning {
  private CombatReactionTuning() {
  }

  /**
   * A present swell direction decides alone, so a direction of -1 with a swell field of 10 gives
   * false, because the field is only read when neither method answers.
   */
  public static boolean isActiveCreeperThreat(Object target, double distanceSq) {
    if (target == null || !Double.isFinite(distanceSq)) return false;
    Boolean ignited = invokeBoolean(target, "isIgnited", "m_32311_");
    if (Boolean.TRUE.equals(ignited)) return true;
    Number swellDir = invokeNumber(target, "getSwellDir", "m_32310_");
    if (swellDir != null) return swellDir.intValue() > 0;
    Number swell = readNumberField(target, "swell", "f_32270_");
    return swell != null && swell.intValue() > 0;
  }

  private static Boolean invokeBoolean(Object target, String... names) {
    Object value = invokeNoArgs(target, names);
    return value instanceof Boolean b ? b : null;
  }

  private static Number invokeNumber(Object target, String... names) {
    Object value = invokeNoArgs(target, names);
    return value instanceof Number n ? n : null;
  }

  /**
   * For each name it tries the public lookup, which includes inherited public methods, and then
   * the runtime class's own declared method. Any error is swallowed, including one thrown by the
   * invoked method itself, and the next attempt runs. It returns null when all attempts fail and
   * also when a method really returns null.
   */
  private static Object invokeNoArgs(Object target, String... names) {
    Class<?> type = target.getClass();
    for (String name : names) {
      try {
        Method method = type.getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
      } catch (Throwable ignored) {
      }
      try {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
      } catch (Throwable ignored) {
      }
    }
    return null;
  }

  /**
   * Walks from the runtime class up through its superclasses so that a field declared on a parent
   * is found; a non-numeric value or an access failure just moves on to the next name.
   */
  private static Number readNumberField(Object target, String... names) {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      for (String name : names) {
        try {
          Field field = type.getDeclaredField(name);
          field.setAccessible(true);
          Object value = field.get(target);
          if (value instanceof Number n) return n;
        } catch (Throwable ignored) {
        }
      }
    }
    return null;
  }
}
