/*
 * Answers whether an object's runtime class is, or extends, the maid entity class, matching by
 * class name along the superclass chain; ClassValue computes each class's answer once and keeps
 * it.
 */
package com.obrera.maidupgrades.performance;

/** Maid identity cache that also covers maid subclasses. */
public final class MaidTypeCache {
  private MaidTypeCache() {}

  private static final String MAID_CLASS =
      "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid";
  private static final ClassValue<Boolean> CACHE =
      new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
          for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (MAID_CLASS.equals(current.getName())) {
              return Boolean.TRUE;
            }
          }
          return Boolean.FALSE;
        }
      };

  public static boolean isMaid(Object object) {
    // A null object gives false; any other object costs one cached lookup after its class is first
    // seen.
    return object != null && CACHE.get(object.getClass());
  }
}
