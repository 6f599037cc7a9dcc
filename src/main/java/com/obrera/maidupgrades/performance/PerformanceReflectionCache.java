/*
 * Memoizes Method lookups keyed by a caller namespace, owner class, method name, the runtime
 * classes of the call arguments and a static flag. A lookup that found nothing is stored as an
 * empty Optional, so a miss is remembered too. get returns null both for a key never recorded and
 * for a recorded miss; contains is what separates those two cases. Entries stay until clear is
 * called.
 */
package com.obrera.maidupgrades.performance;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Caches reflection lookups, including misses. */
public final class PerformanceReflectionCache {
  private PerformanceReflectionCache() {}

  /**
   * Stands in as the type of a null argument, giving such calls a key distinct from any real
   * argument class.
   */
  private static final Class<?> NULL_ARG = NullArg.class;
  private static final ConcurrentMap<Key, Optional<Method>> CACHE = new ConcurrentHashMap<>();

  public static Method get(
      String namespace, Class<?> owner, String name, Object[] args, boolean requireStatic) {
    Optional<Method> cached = CACHE.get(key(namespace, owner, name, args, requireStatic));
    return cached == null ? null : cached.orElse(null);
  }

  public static boolean contains(
      String namespace, Class<?> owner, String name, Object[] args, boolean requireStatic) {
    return CACHE.containsKey(key(namespace, owner, name, args, requireStatic));
  }

  public static void put(
      String namespace,
      Class<?> owner,
      String name,
      Object[] args,
      boolean requireStatic,
      Method method) {
    // Without an owner or name nothing is stored, so lookups for that key stay unrecorded.
    if (owner == null || name == null) return;
    if (method != null) {
      try {
        // Accessibility is set once when stored; if that throws, the method is cached anyway.
        method.setAccessible(true);
      } catch (Throwable ignored) {
      }
    }
    CACHE.put(key(namespace, owner, name, args, requireStatic), Optional.ofNullable(method));
  }

  public static void clear() {
    CACHE.clear();
  }

  /**
   * Keys use the arguments' runtime classes, not parameter types: a String and an Integer argument
   * give different keys even when both fit one Object parameter. Null and empty args both give an
   * empty type array.
   */
  private static Key key(
      String namespace, Class<?> owner, String name, Object[] args, boolean requireStatic) {
    Class<?>[] types;
    if (args == null || args.length == 0) {
      types = new Class<?>[0];
    } else {
      types = new Class<?>[args.length];
      for (int i = 0; i < args.length; i++) {
        types[i] = args[i] == null ? NULL_ARG : args[i].getClass();
      }
    }
    return new Key(namespace, owner, name, requireStatic, types);
  }

  private static final class NullArg {}

  private static final class Key {
    private final String namespace;
    private final Class<?> owner;
    private final String name;
    private final boolean requireStatic;
    private final Class<?>[] argTypes;
    private final int hash;

    private Key(
        String namespace,
        Class<?> owner,
        String name,
        boolean requireStatic,
        Class<?>[] argTypes) {
      this.namespace = namespace;
      this.owner = owner;
      this.name = name;
      this.requireStatic = requireStatic;
      this.argTypes = argTypes;
      // Precomputed once per key, from the same fields that equals compares.
      this.hash = 31 * Objects.hash(namespace, owner, name, requireStatic) + Arrays.hashCode(argTypes);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof Key)) return false;
      Key key = (Key) other;
      // Owners are compared by identity, so same-named classes from different class loaders keep
      // separate entries.
      return requireStatic == key.requireStatic
          && owner == key.owner
          && Objects.equals(namespace, key.namespace)
          && Objects.equals(name, key.name)
          && Arrays.equals(argTypes, key.argTypes);
    }
  }
}
