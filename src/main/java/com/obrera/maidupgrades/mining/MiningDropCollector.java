/*
 * Moves a broken block's drops straight into the maid's inventory by calling the maid's own
 * dropResourcesToMaidInv method through reflection. The method is looked up once per maid class
 * and cached in a ClassValue, and collectDirectly reports whether the call ran.
 */
package com.obrera.maidupgrades.mining;

import java.lang.reflect.Method;

public final class MiningDropCollector {
  private MiningDropCollector() {}

  /**
   * Public methods are searched first, then declared methods up the superclass chain. A class with
   * no such method caches null, so the search is not repeated for it.
   */
  private static final ClassValue<Method> DROP_METHOD = new ClassValue<Method>() {
    @Override
    protected Method computeValue(Class<?> type) {
      Method direct = findPublic(type);
      if (direct != null) return direct;
      for (Class<?> current = type; current != null; current = current.getSuperclass()) {
        try {
          for (Method method : current.getDeclaredMethods()) {
            if (!isDropMethod(method)) continue;
            method.setAccessible(true);
            return method;
          }
        } catch (Throwable ignored) {}
      }
      return null;
    }
  };

  /**
   * blockEntity may be null, and the maid is passed again as the fifth argument. Returns true only
   * if the invoke returned without throwing.
   */
  public static boolean collectDirectly(
      Object maid,
      Object state,
      Object level,
      Object pos,
      Object blockEntity,
      Object tool) {
    // Only blockEntity may be null; any other null argument returns false before the lookup.
    if (maid == null
        || state == null
        || level == null
        || pos == null
        || tool == null) return false;
    try {
      Method method = DROP_METHOD.get(maid.getClass());
      if (method == null) return false;
      method.invoke(maid, state, level, pos, blockEntity, maid, tool);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static Method findPublic(Class<?> type) {
    try {
      for (Method method : type.getMethods()) {
        if (!isDropMethod(method)) continue;
        method.setAccessible(true);
        return method;
      }
    } catch (Throwable ignored) {}
    return null;
  }

  /**
   * Matching uses only the name and the argument count, so a method with other parameter types is
   * still picked. It then fails at invoke, which collectDirectly reports as false.
   */
  private static boolean isDropMethod(Method method) {
    return method != null
        && "dropResourcesToMaidInv".equals(method.getName())
        && method.getParameterCount() == 6;
  }
}
