/*
 * Static helpers for calling methods and reading fields on objects known only at runtime, mainly
 * entities, positions, tags and navigation. invokeCompatible resolves a method from its name,
 * argument count and argument runtime types, and caches both hits and misses under a key built
 * from them. invokeFirst tries a list of alias names through it and turns every failure into null.
 * The remaining accessors build on invokeFirst with fixed alias pairs and map absent or mistyped
 * results to defaults such as 0, 0.0, "", false or null. Both caches are static and shared by
 * every caller.
 */
package com.obrera.maidupgrades.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MaidReflectionHelper {
  /**
   * MISSING is a negative cache: once a key fails to resolve, no later call with the same key
   * searches again.
   */
  private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
  private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

  private MaidReflectionHelper() {}

  /**
   * The first alias that returns, even with null (as any void method does), ends the search. Only
   * a thrown exception moves on, and that includes exceptions thrown by the invoked method itself.
   */
  public static Object invokeFirst(Object target, String[] methodNames, Object... args) {
    if (target == null) return null;
    for (String name : methodNames) {
      try {
        return invokeCompatible(target, name, args);
      } catch (Throwable ignored) {
      }
    }
    return null;
  }

  public static Object invokeCompatible(Object target, String name, Object... args) throws Throwable {
    if (target == null) throw new NullPointerException("target");
    // A Class target means a static call on that class; any other target means instance methods of
    // its runtime class.
    Class<?> type = target instanceof Class<?> c ? c : target.getClass();
    boolean staticOnly = target instanceof Class<?>;
    // Example: getInt with "k" on a tag of class T gives the key
    // "T#getInt/1/java.lang.String;/false"; a primitive argument appears as its boxed class, such
    // as java.lang.Integer.
    String key = type.getName() + "#" + name + "/" + args.length + "/" + signature(args) + "/" + staticOnly;
    Method method = METHOD_CACHE.get(key);
    if (method == null && !MISSING.contains(key)) {
      method = findMethod(type, name, args, staticOnly);
      if (method != null) {
        method.setAccessible(true);
        METHOD_CACHE.put(key, method);
      } else {
        MISSING.add(key);
      }
    }
    if (method == null) throw new NoSuchMethodException(key);
    try {
      return method.invoke(staticOnly ? null : target, args);
    } catch (InvocationTargetException ite) {
      // Unwrapped so callers see the target method's own exception rather than the reflective
      // wrapper.
      throw ite.getCause();
    }
  }

  /**
   * Declared methods of the class and its superclasses come first, including non-public ones; then
   * public methods from getMethods, which also covers interface defaults. The first match wins.
   */
  private static Method findMethod(Class<?> type, String name, Object[] args, boolean staticOnly) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (match(m, name, args, staticOnly)) return m;
      }
    }
    for (Method m : type.getMethods()) {
      if (match(m, name, args, staticOnly)) return m;
    }
    return null;
  }

  private static boolean match(Method m, String name, Object[] args, boolean staticOnly) {
    if (!m.getName().equals(name) || m.getParameterCount() != args.length) return false;
    // Instance targets never match static methods, and Class targets match only static ones.
    if (staticOnly != Modifier.isStatic(m.getModifiers())) return false;
    Class<?>[] params = m.getParameterTypes();
    for (int i = 0; i < params.length; i++) {
      if (!compatible(params[i], args[i])) return false;
    }
    return true;
  }

  private static boolean compatible(Class<?> param, Object arg) {
    // A null argument fits any reference parameter but no primitive one.
    if (arg == null) return !param.isPrimitive();
    if (param.isInstance(arg)) return true;
    if (!param.isPrimitive()) return false;
    // Each boxed type fits only its own primitive, with no widening: an Integer does not match a
    // long or double parameter.
    return (param == boolean.class && arg instanceof Boolean)
        || (param == int.class && arg instanceof Integer)
        || (param == long.class && arg instanceof Long)
        || (param == double.class && arg instanceof Double)
        || (param == float.class && arg instanceof Float)
        || (param == byte.class && arg instanceof Byte)
        || (param == short.class && arg instanceof Short)
        || (param == char.class && arg instanceof Character);
  }

  private static String signature(Object[] args) {
    StringBuilder sb = new StringBuilder();
    for (Object arg : args) sb.append(arg == null ? "null" : arg.getClass().getName()).append(';');
    return sb.toString();
  }

  /**
   * For each name the search walks up the class chain. Any failure moves on to the superclass, and
   * the first readable value is returned, even when that value is null.
   */
  public static Object field(Object target, String... names) {
    if (target == null) return null;
    for (String name : names) {
      Class<?> c = target.getClass();
      while (c != null) {
        try {
          Field f = c.getDeclaredField(name);
          f.setAccessible(true);
          return f.get(target);
        } catch (Throwable ignored) {
          c = c.getSuperclass();
        }
      }
    }
    return null;
  }

  public static Object persistent(Object entity) {
    return invokeFirst(entity, new String[] {"getPersistentData"});
  }

  public static Object blockPos(Object entity) {
    return invokeFirst(entity, new String[] {"m_20183_", "blockPosition"});
  }

  /**
   * A failed lookup yields 0, which cannot be told apart from a real coordinate of 0.
   */
  public static int posX(Object pos) {
    Object value = invokeFirst(pos, new String[] {"m_123341_", "getX"});
    return value instanceof Number n ? n.intValue() : 0;
  }

  public static int posY(Object pos) {
    Object value = invokeFirst(pos, new String[] {"m_123342_", "getY"});
    return value instanceof Number n ? n.intValue() : 0;
  }

  public static int posZ(Object pos) {
    Object value = invokeFirst(pos, new String[] {"m_123343_", "getZ"});
    return value instanceof Number n ? n.intValue() : 0;
  }

  public static double x(Object entity) {
    Object value = invokeFirst(entity, new String[] {"m_20185_", "getX"});
    return value instanceof Number n ? n.doubleValue() : 0.0D;
  }

  public static double y(Object entity) {
    Object value = invokeFirst(entity, new String[] {"m_20186_", "getY"});
    return value instanceof Number n ? n.doubleValue() : 0.0D;
  }

  public static double z(Object entity) {
    Object value = invokeFirst(entity, new String[] {"m_20189_", "getZ"});
    return value instanceof Number n ? n.doubleValue() : 0.0D;
  }

  public static Object level(Object entity) {
    return invokeFirst(entity, new String[] {"m_9236_", "level"});
  }

  public static UUID uuid(Object entity) {
    Object value = invokeFirst(entity, new String[] {"m_20148_", "getUUID"});
    return value instanceof UUID u ? u : null;
  }

  /**
   * Decided by a substring of the runtime class name alone.
   */
  public static boolean clientLevel(Object level) {
    return level != null && level.getClass().getName().contains("client.multiplayer.ClientLevel");
  }

  public static String dimension(Object entity) {
    // A null level or dimension passes null down the chain, so the method ends with "".
    Object dim = invokeFirst(level(entity), new String[] {"m_46472_", "dimension"});
    Object id = invokeFirst(dim, new String[] {"m_135782_", "location"});
    return id == null ? "" : String.valueOf(id);
  }

  public static void putInt(Object tag, String key, int value) {
    // value is autoboxed to Integer, which compatible accepts for an int parameter.
    invokeFirst(tag, new String[] {"m_128405_", "putInt"}, key, value);
  }

  public static int getInt(Object tag, String key) {
    Object value = invokeFirst(tag, new String[] {"m_128451_", "getInt"}, key);
    return value instanceof Number n ? n.intValue() : 0;
  }

  public static void putBool(Object tag, String key, boolean value) {
    invokeFirst(tag, new String[] {"m_128379_", "putBoolean"}, key, value);
  }

  public static boolean getBool(Object tag, String key) {
    Object value = invokeFirst(tag, new String[] {"m_128471_", "getBoolean"}, key);
    return Boolean.TRUE.equals(value);
  }

  public static void putString(Object tag, String key, String value) {
    invokeFirst(tag, new String[] {"m_128359_", "putString"}, key, value);
  }

  public static String getString(Object tag, String key) {
    Object value = invokeFirst(tag, new String[] {"m_128461_", "getString"}, key);
    return value == null ? "" : String.valueOf(value);
  }

  public static void putDouble(Object tag, String key, double value) {
    if (tag == null) return;
    // A void putDouble returns null even on success, so this scan also runs then; it invokes the
    // first public (String, double) method found.
    if (invokeFirst(tag, new String[] {"m_128347_", "putDouble"}, key, value) != null) return;
    try {
      for (Method m : tag.getClass().getMethods()) {
        if (m.getParameterTypes().length == 2
            && m.getParameterTypes()[0] == String.class
            && m.getParameterTypes()[1] == double.class) {
          m.invoke(tag, key, value);
          return;
        }
      }
    } catch (Throwable ignored) {
    }
  }

  public static double getDouble(Object tag, String key) {
    if (tag == null) return 0.0D;
    Object value = invokeFirst(tag, new String[] {"m_128459_", "getDouble"}, key);
    if (value instanceof Number n) return n.doubleValue();
    try {
      // Falls back to the first public method taking one String and returning double whose result
      // is a number; an exception ends the scan with 0.0.
      for (Method m : tag.getClass().getMethods()) {
        if (m.getParameterTypes().length == 1
            && m.getParameterTypes()[0] == String.class
            && m.getReturnType() == double.class) {
          Object out = m.invoke(tag, key);
          if (out instanceof Number n) return n.doubleValue();
        }
      }
    } catch (Throwable ignored) {
    }
    return 0.0D;
  }

  public static double yaw(Object entity) {
    Object value = invokeFirst(entity, new String[] {"m_146908_", "getYRot"});
    return value instanceof Number n ? n.doubleValue() : 0.0D;
  }

  /**
   * The constructor is looked up on every call; any failure gives null.
   */
  public static Object newBlockPos(int x, int y, int z) {
    try {
      Class<?> type = Class.forName("net.minecraft.core.BlockPos");
      Constructor<?> ctor = type.getDeclaredConstructor(int.class, int.class, int.class);
      ctor.setAccessible(true);
      return ctor.newInstance(x, y, z);
    } catch (Throwable ignored) {
      return null;
    }
  }

  public static void navigate(Object entity, double x, double y, double z, double speed) {
    try {
      Object nav = invokeFirst(entity, new String[] {"m_21573_", "getNavigation"});
      if (nav == null) return;
      // Any public method of the navigation object with four double parameters and a boolean or
      // void return is called before names are tried. getMethods order is not fixed, so which one
      // is called among several is not defined.
      for (Method m : nav.getClass().getMethods()) {
        Class<?>[] p = m.getParameterTypes();
        if (p.length == 4
            && p[0] == double.class
            && p[1] == double.class
            && p[2] == double.class
            && p[3] == double.class
            && (m.getReturnType() == boolean.class || m.getReturnType() == void.class)) {
          m.setAccessible(true);
          m.invoke(nav, x, y, z, speed);
          return;
        }
      }
      // Reached only when no four-double method was found.
      invokeFirst(nav, new String[] {"m_26519_", "moveTo"}, x, y, z, speed);
    } catch (Throwable ignored) {
    }
  }

  /**
   * When either lookup fails, nothing happens and no error is reported.
   */
  public static void stopNavigation(Object entity) {
    Object nav = invokeFirst(entity, new String[] {"m_21573_", "getNavigation"});
    if (nav != null) invokeFirst(nav, new String[] {"m_26573_", "stop"});
  }

}
