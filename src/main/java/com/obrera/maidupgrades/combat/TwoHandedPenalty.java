/*
 * Applies a movement slowdown to an entity while both its main hand and the passed offhand stack
 * are non-empty and the main-hand stack carries a "two_handed" trait. apply keeps one State per
 * entity in a weak, synchronized map. It rereads the trait level only when the main-hand object
 * identity changes, and it builds and adds the effect on that change or once the call counter
 * reaches the refresh cadence. Game types are reached by reflection; methods, fields and the
 * effect constructor are cached in concurrent maps or volatile fields after a successful lookup.
 * Failures inside apply after the first checks are swallowed.
 */
package com.obrera.maidupgrades.combat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-Handed movement penalty: while a maid holds a main-hand stack with the
 * &quot;two_handed&quot; trait, a movement slowdown effect is applied (amplifier 0 at trait
 * level 1, amplifier 1 at level 2+).
 *
 * <p>The effect is re-applied every {@value #REFRESH_EVERY_CALLS} calls with a 20-tick duration,
 * so it expires on its own once the calls stop. The trait level is read again whenever the
 * main-hand stack changes; all reflection is cached.
 */
public final class TwoHandedPenalty {

  /** Re-apply cadence in calls to {@link #apply}. */
  private static final int REFRESH_EVERY_CALLS = 8;

  /** Effect duration in ticks. */
  private static final int EFFECT_DURATION = 20;

  /**
   * Per-entity memory: the last main-hand object seen, calls since the effect was last applied,
   * and the trait level read for that object.
   */
  private static final class State {

    public Object main;
    public int calls;
    public int level;
  }

  /**
   * Weak keys let an entry go once the entity is no longer referenced elsewhere; apply also holds
   * the map's lock while running computeIfAbsent.
   */
  private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Keyed by runtime class. When a lookup finds nothing the function returns null, so
   * ConcurrentHashMap stores no entry and the search runs again on the next call.
   */
  private static final Map<Class<?>, Method> MAIN_HAND_METHODS = new ConcurrentHashMap<>();
  private static final Map<Class<?>, Method> EMPTY_METHODS = new ConcurrentHashMap<>();
  private static final Map<Class<?>, Method> ADD_EFFECT_METHODS = new ConcurrentHashMap<>();
  /**
   * traitMethod is set once under the class lock; the level field and getter are replaced whenever
   * a carrier is not an instance of their declaring class.
   */
  private static volatile Method traitMethod;
  private static volatile Field traitLevelField;
  private static volatile Method traitLevelGetter;
  /**
   * Filled lazily by ensureEffectObjects; newEffect reads them.
   */
  private static volatile Object movementSlowdown;
  private static volatile Constructor<?> effectConstructor;
  private static volatile Class<?> effectClass;

  private TwoHandedPenalty() {
  }

  /**
   * Best-effort: swallows all reflection/logic failures.
   */
  public static void apply(Object maid, Object offhand) {
    // offhand gets the same empty-stack test as the main hand. A null or empty offhand skips
    // everything before any reflection runs.
    if (maid == null || offhand == null || isEmpty(offhand)) {
      return;
    }
    // Any reflective failure from here on is caught below, so the entity just goes without the
    // effect for this call.
    try {
      Object main = mainHand(maid);
      if (main == null || isEmpty(main)) {
        return;
      }
      State s;
      synchronized (STATES) {
        s = STATES.computeIfAbsent(maid, m -> new State());
      }
      // Compared by identity: a different stack object counts as a change even with equal
      // contents, while the same object mutated in place does not.
      boolean changed = s.main != main;
      s.calls++;
      if (changed) {
        s.main = main;
        s.level = readTwoHandedLevel(main);
        // Example: on a change the counter is reset and the effect is applied at once; later calls
        // raise it to 1, 2 … 8, and on the 8th it is reapplied and reset. If apply runs once per
        // tick, that renewal comes well inside the 20-tick duration.
        s.calls = 0; // re-evaluate immediately on a main-hand change
      }
      // With no trait the counter still advances, but nothing more happens until the main hand
      // changes.
      if (s.level <= 0) {
        return;
      }
      if (changed || s.calls >= REFRESH_EVERY_CALLS) {
        s.calls = 0;
        // effect is null when no usable constructor was found; the counter is still reset, so the
        // next attempt waits another full cadence.
        Object effect = newEffect(s.level >= 2 ? 1 : 0);
        if (effect != null) {
          addEffect(maid, effect);
        }
      }
    } catch (Throwable ignored) {
      // best-effort
    }
  }

  /**
   * Null when neither name is declared along the class chain; apply treats that like an empty
   * hand.
   */
  private static Object mainHand(Object maid) throws Exception {
    Method method = MAIN_HAND_METHODS.computeIfAbsent(maid.getClass(),
        c -> findNoArg(c, "m_21205_", "getMainHandItem"));
    return method == null ? null : method.invoke(maid);
  }

  /**
   * Null counts as empty. A missing isEmpty method, a non-Boolean result or an exception all count
   * as not empty, so unknown stack types pass the check.
   */
  private static boolean isEmpty(Object stack) {
    if (stack == null) {
      return true;
    }
    try {
      Method method = EMPTY_METHODS.computeIfAbsent(stack.getClass(),
          c -> findNoArg(c, "m_41619_", "isEmpty"));
      Object result = method == null ? null : method.invoke(stack);
      return result instanceof Boolean && (Boolean) result;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /** Reads the "two_handed" trait level of the given stack; 0 when it has no such trait. */
  private static int readTwoHandedLevel(Object stack) throws Exception {
    // Double-checked locking on the volatile field. If the integration class cannot be loaded, the
    // exception reaches apply's catch, and the load is retried on the next main-hand change.
    Method trait = traitMethod;
    if (trait == null) {
      synchronized (TwoHandedPenalty.class) {
        trait = traitMethod;
        if (trait == null) {
          Class<?> spartan = Class
              .forName("com.obrera.maidupgrades.integration.spartan.SpartanCombatIntegration");
          trait = spartan.getDeclaredMethod("trait", Object.class, String.class);
          trait.setAccessible(true);
          traitMethod = trait;
        }
      }
    }
    // Static call with (stack, "two_handed"); a null carrier means the stack lacks the trait,
    // giving level 0.
    Object carrier = trait.invoke(null, stack, "two_handed");
    if (carrier == null) {
      return 0;
    }
    Field levelField = traitLevelField;
    // The cached field is reused only if the carrier fits its declaring class; otherwise "level"
    // is looked up on the carrier's own class, not its superclasses.
    if (levelField == null || !levelField.getDeclaringClass().isInstance(carrier)) {
      levelField = null;
      try {
        Field field = carrier.getClass().getDeclaredField("level");
        field.setAccessible(true);
        levelField = field;
        traitLevelField = field;
      } catch (NoSuchFieldException ignored) {
        // Readable method fallback below.
      }
    }
    // A non-Number field value falls through to the getter path.
    if (levelField != null) {
      Object value = levelField.get(carrier);
      if (value instanceof Number) {
        return ((Number) value).intValue();
      }
    }
    Method getter = traitLevelGetter;
    if (getter == null || !getter.getDeclaringClass().isInstance(carrier)) {
      getter = findNoArg(carrier.getClass(), "getLevel", "level");
      traitLevelGetter = getter;
    }
    Object level = getter == null ? null : getter.invoke(carrier);
    // When no getter exists or it returns a non-number, the trait's presence alone counts as level
    // 1.
    return level instanceof Number ? ((Number) level).intValue() : 1;
  }

  private static Object newEffect(int amplifier) throws Exception {
    ensureEffectObjects();
    Constructor<?> constructor = effectConstructor;
    if (constructor == null) {
      return null;
    }
    // Arguments are filled by position: effect, duration, amplifier, then the three boolean flags
    // as far as the chosen constructor has parameters; any further positions stay null.
    Class<?>[] parameters = constructor.getParameterTypes();
    Object[] args = new Object[parameters.length];
    args[0] = movementSlowdown;
    if (parameters.length > 1) {
      args[1] = EFFECT_DURATION;
    }
    if (parameters.length > 2) {
      args[2] = amplifier;
    }
    if (parameters.length > 3) {
      args[3] = false; // ambient
    }
    if (parameters.length > 4) {
      args[4] = false; // visible particles
    }
    if (parameters.length > 5) {
      args[5] = true; // show icon
    }
    return constructor.newInstance(args);
  }

  private static void ensureEffectObjects() throws Exception {
    // Lock-free fast path once both objects have been found.
    if (movementSlowdown != null && effectConstructor != null) {
      return;
    }
    synchronized (TwoHandedPenalty.class) {
      if (movementSlowdown == null) {
        Class<?> mobEffects = Class.forName("net.minecraft.world.effect.MobEffects");
        movementSlowdown = readStatic(mobEffects, "f_19597_", "MOVEMENT_SLOWDOWN");
      }
      if (effectClass == null) {
        effectClass = Class.forName("net.minecraft.world.effect.MobEffectInstance");
      }
      if (effectConstructor == null) {
        Constructor<?> best = null;
        // Among constructors with at least three parameters whose second and third are int, the
        // one with the fewest parameters wins. Example: given (effect, int, int) and (effect, int,
        // int, boolean, boolean), the three-parameter one is chosen. On a tie the first one seen
        // is kept, because the comparison is strict.
        for (Constructor<?> candidate : effectClass.getDeclaredConstructors()) {
          Class<?>[] parameters = candidate.getParameterTypes();
          if (parameters.length >= 3 && parameters[1] == int.class && parameters[2] == int.class
              && (best == null || candidate.getParameterCount() < best.getParameterCount())) {
            best = candidate;
          }
        }
        // If nothing matches, effectConstructor stays null, newEffect returns null, and the search
        // repeats on the next call.
        if (best != null) {
          best.setAccessible(true);
          effectConstructor = best;
        }
      }
    }
  }

  private static void addEffect(Object maid, Object effect) throws Exception {
    // The match requires the parameter type to be assignable from this effect's class; the result
    // is cached per entity class.
    Method method = ADD_EFFECT_METHODS.computeIfAbsent(maid.getClass(),
        c -> findOneArg(c, effect.getClass(), "m_7292_", "addEffect"));
    if (method != null) {
      method.invoke(maid, effect);
    }
  }

  /**
   * Walks from the class up through its superclasses, trying every alias at each level, so the
   * nearest class declaring any alias wins; interfaces are not searched.
   */
  private static Method findNoArg(Class<?> type, String... names) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (String name : names) {
        try {
          Method method = c.getDeclaredMethod(name);
          method.setAccessible(true);
          return method;
        } catch (NoSuchMethodException ignored) {
          // next alias
        }
      }
    }
    return null;
  }

  private static Method findOneArg(Class<?> type, Class<?> argType, String... names) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      // getDeclaredMethods has no fixed order, so if one class declares several matching methods,
      // which one is returned is not defined.
      for (Method method : c.getDeclaredMethods()) {
        boolean matches = false;
        for (String name : names) {
          if (method.getName().equals(name)) {
            matches = true;
            break;
          }
        }
        if (matches
            && method.getParameterCount() == 1
            && method.getParameterTypes()[0].isAssignableFrom(argType)) {
          method.setAccessible(true);
          return method;
        }
      }
    }
    return null;
  }

  /**
   * Returns the value of the first alias declared as a field on type, or null when none exists.
   */
  private static Object readStatic(Class<?> type, String... candidates) throws Exception {
    for (String name : candidates) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
      } catch (NoSuchFieldException ignored) {
        // next alias
      }
    }
    return null;
  }
}
