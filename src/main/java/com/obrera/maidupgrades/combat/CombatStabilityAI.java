/*
 * On each living tick of a loaded server-side maid that has a combat task and a viable target,
 * keeps a per-maid melee or ranged mode and switches the maid's task and gear between them, using
 * distance hysteresis and a 20-tick lock. Decisions about tasks, targets and equipment are
 * delegated to static methods on AutoTaskSwitching and CombatPriorityGuard, which are looked up
 * reflectively by name and argument count. Per-maid state lives in STATES keyed by UUID and is
 * dropped whenever the maid stops qualifying. Any exception aborts that tick silently.
 */
package com.obrera.maidupgrades.combat;

import com.obrera.maidupgrades.behavior.MaidBehaviorData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maid_upgrades", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatStabilityAI {
  private static final String MAID_CLASS =
      "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid";

  /**
   * A task uid that is treated as melee; any other uid counts as ranged only when isRangedUid says
   * so.
   */
  private static final String MELEE_UID = "touhou_little_maid:attack";

  /**
   * Compared against distanceTo. At or below 4 favours melee, from 8 favours ranged, and between
   * them the current mode is kept.
   */
  private static final double MELEE_ENTER = 4.0;
  private static final double RANGED_ENTER = 8.0;
  /**
   * Minimum gap between non-urgent switches; because the check uses >=, a switch at tick 100
   * allows the next one at tick 120.
   */
  private static final int SWITCH_LOCK_TICKS = 20;

  private enum Mode {
    MELEE,
    RANGED
  }

  private static final class State {
    public Mode mode;
    public long lastSwitchTick;

    public State(Mode initialMode, long now) {
      mode = initialMode;
      // Backdating by the lock leaves a fresh state free to switch at once: with now at 500, 500
      // minus 480 is 20, which passes.
      lastSwitchTick = now - SWITCH_LOCK_TICKS;
    }
  }

  /**
   * Entries are created on first qualifying tick and removed by forget.
   */
  private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

  private static final Class<?> AUTO = AutoTaskSwitching.class;
  private static final Class<?> PRIORITY_GUARD = CombatPriorityGuard.class;

  /**
   * Filled lazily by preference(); racing first calls each resolve the same value.
   */
  private static volatile Class<?> preferenceClass;

  private static volatile Object prefMelee;
  private static volatile Object prefRanged;

  /**
   * Static lookups are keyed by owner, name and argument count; instance lookups are also keyed by
   * each argument's runtime class.
   */
  private static final Map<String, Method> STATIC_METHOD_CACHE = new ConcurrentHashMap<>();
  private static final Map<String, Method> INSTANCE_METHOD_CACHE = new ConcurrentHashMap<>();

  private CombatStabilityAI() {
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onLivingTick(LivingEvent.LivingTickEvent event) {
    if (!MaidBehaviorData.allowCombatAssistEvent(event)) return;
    try {
      final Object maid = event.getEntity();
      if (maid == null) return;

      // An exact name match, so subclasses of the maid class are not handled.
      if (!MAID_CLASS.equals(maid.getClass().getName())) return;

      if (!boolAuto("isLoadedServerMaid", maid)) return;
      if (boolAuto("isDeadOrDying", maid) || boolAuto("isRestingOrSleeping", maid)) {
        forget(maid);
        return;
      }

      final Object taskAny = invokeNoArgs(maid, "getTask");
      final String uid = stringAuto("uid", taskAny);
      if (!boolAuto("isCombatUid", uid)) {
        forget(maid);
        return;
      }

      final Object target = callAuto("currentTarget", maid);
      if (target == null) {
        forget(maid);
        return;
      }
      if (!boolAuto("isViableCombatTarget", maid, target)) {
        forget(maid);
        return;
      }

      // Without a UUID there is nothing to key state on, so the tick is skipped without
      // forgetting.
      final UUID id = uuid(maid);
      if (id == null) return;

      final long now = tickCount(maid);
      // A combat uid that maps to neither mode leaves existing state untouched.
      final Mode desiredByUid = modeOf(uid);
      if (desiredByUid == null) return;

      State state = STATES.get(id);
      // putIfAbsent makes a concurrently created state win, so both threads use the same object.
      if (state == null) {
        State fresh = new State(desiredByUid, now);
        state = STATES.putIfAbsent(id, fresh);
        if (state == null) state = fresh;
      }

      if (state.mode == null) {
        state.mode = desiredByUid;
        state.lastSwitchTick = now - SWITCH_LOCK_TICKS;
      }

      final Object prefM = preference("MELEE");
      final Object prefR = preference("RANGED");

      // Promotion for the current mode runs before both selections are probed.
      final Object promotePref = (state.mode == Mode.MELEE) ? prefM : prefR;
      promoteOffhand(maid, promotePref);

      Object bestM = callAuto("findBestSelection", maid, prefM);
      Object bestR = callAuto("findBestSelection", maid, prefR);
      boolean hasM = (bestM != null);
      boolean hasR = (bestR != null);

      // Only the current mode gets a second, promoted attempt.
      if (state.mode == Mode.MELEE && !hasM) {
        promoteOffhand(maid, prefM);
        bestM = callAuto("findBestSelection", maid, prefM);
        hasM = (bestM != null);
      } else if (state.mode == Mode.RANGED && !hasR) {
        promoteOffhand(maid, prefR);
        bestR = callAuto("findBestSelection", maid, prefR);
        hasR = (bestR != null);
      }

      // Having no gear for the current mode but having gear for the other mode switches at once,
      // ignoring the lock.
      if (state.mode == Mode.MELEE && !hasM && hasR) {
        switchStableMode(maid, state, Mode.RANGED, bestR, now);
        return;
      }
      if (state.mode == Mode.RANGED && !hasR && hasM) {
        switchStableMode(maid, state, Mode.MELEE, bestM, now);
        return;
      }

      // With neither selection the state is dropped, so the next tick starts fresh from the task
      // uid.
      if (!hasM && !hasR) {
        forget(maid);
        return;
      }

      final double distance = distanceTo(maid, target);
      if (!Double.isFinite(distance)) return;
      // With mode RANGED, a distance of 6 keeps RANGED, 3.5 gives MELEE if melee gear exists, and
      // a MELEE maid at 9 wants RANGED if ranged gear exists.
      Mode desired = state.mode;

      // Hysteresis: melee when close, ranged when far, keep current mode in between
      if (distance <= MELEE_ENTER) {
        if (!hasM) {
          promoteOffhand(maid, prefM);
          bestM = callAuto("findBestSelection", maid, prefM);
          hasM = (bestM != null);
        }
        if (hasM) desired = Mode.MELEE;
      } else if (distance >= RANGED_ENTER) {
        // The lock only gates the extra promote-and-retry; a ranged selection already found still
        // sets desired.
        boolean canSwitchBack = (now - state.lastSwitchTick) >= SWITCH_LOCK_TICKS;

        if (!hasR && canSwitchBack) {
          promoteOffhand(maid, prefR);
          bestR = callAuto("findBestSelection", maid, prefR);
          hasR = (bestR != null);
        }
        if (hasR) desired = Mode.RANGED;
      }

      if (desired != state.mode) {
        // Closing in skips the lock: switched to ranged at tick 100, a target at 3 blocks on tick
        // 105 forces melee, but moving out to 9 at tick 110 waits until tick 120.
        boolean urgentMeleeEntry = (desired == Mode.MELEE) && (distance <= MELEE_ENTER);
        boolean timedOut = (now - state.lastSwitchTick) >= SWITCH_LOCK_TICKS;

        if (urgentMeleeEntry || timedOut) {
          Object sel = (desired == Mode.MELEE) ? bestM : bestR;
          if (sel == null) {
            promoteOffhand(maid, (desired == Mode.MELEE) ? prefM : prefR);
            sel = callAuto("findBestSelection", maid, (desired == Mode.MELEE) ? prefM : prefR);
          }
          if (sel != null) {
            switchStableMode(maid, state, desired, sel, now);
            return;
          }
        }
      }

      // Re-reads the live task, since the maid's task may already differ from state.mode; it
      // reapplies the state's mode or, if that has no gear, flips state to the other mode and
      // starts a new lock.
      Object currentTaskAny = invokeNoArgs(maid, "getTask");
      String currentUid = stringAuto("uid", currentTaskAny);
      Mode currentMode = modeOf(currentUid);

      if (currentMode != null && currentMode != state.mode) {
        Object pref = (state.mode == Mode.MELEE) ? prefM : prefR;
        promoteOffhand(maid, pref);
        Object sel = callAuto("findBestSelection", maid, pref);
        if (sel != null) {
          applySelection(maid, sel);
        } else {
          Object otherPref = (state.mode == Mode.MELEE) ? prefR : prefM;
          Object other = callAuto("findBestSelection", maid, otherPref);
          if (other != null) {
            state.mode = (state.mode == Mode.MELEE) ? Mode.RANGED : Mode.MELEE;
            state.lastSwitchTick = now;
            applySelection(maid, other);
          }
        }
      }
    } catch (Throwable ignored) {
    }
  }

  private static void switchStableMode(Object maid, State state, Mode newMode, Object sel, long now) throws Exception {
    state.mode = newMode;
    state.lastSwitchTick = now;
    applySelection(maid, sel);
  }

  /**
   * Equips the selection first, then sets its task field when present, then equips the best
   * shield.
   */
  private static void applySelection(Object maid, Object sel) throws Exception {
    callAuto("equipSelection", maid, sel);
    Object task = field(sel, "task");
    if (task != null) invokeCompatible(maid, "setTask", task);
    callAuto("equipBestShield", maid);
  }

  /**
   * Any failure is ignored, including a missing method, so promotion is best effort.
   */
  private static void promoteOffhand(Object maid, Object pref) {
    try {
      Method method = privateMethod(PRIORITY_GUARD, "promoteOffhandWeaponIfBest", 2);
      if (method != null) method.invoke(null, maid, pref);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns null for an unknown uid or when the ranged check throws, and callers treat null as no
   * mode.
   */
  private static Mode modeOf(String uid) {
    if (uid == null) return null;
    if (MELEE_UID.equals(uid)) return Mode.MELEE;
    try {
      return boolAuto("isRangedUid", uid) ? Mode.RANGED : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Any argument other than "MELEE" yields the RANGED constant; both constants are read once and
   * cached.
   */
  private static Object preference(String which) throws Exception {
    Class<?> pc = preferenceClass;
    if (pc == null) {
      pc = Class.forName("com.obrera.maidupgrades.combat.AutoTaskSwitching$Preference");
      preferenceClass = pc;
    }
    if ("MELEE".equals(which)) {
      Object value = prefMelee;
      if (value == null) {
        Field f = pc.getDeclaredField("MELEE");
        f.setAccessible(true);
        value = f.get(null);
        prefMelee = value;
      }
      return value;
    } else {
      Object value = prefRanged;
      if (value == null) {
        Field f = pc.getDeclaredField("RANGED");
        f.setAccessible(true);
        value = f.get(null);
        prefRanged = value;
      }
      return value;
    }
  }

  /**
   * Returns null both when no method matches and when the method returns null, so boolAuto then
   * reads false.
   */
  private static Object callAuto(String name, Object... args) throws Exception {
    Method m = privateMethod(AUTO, name, args.length);
    if (m == null) return null;
    return m.invoke(null, args);
  }

  private static boolean boolAuto(String name, Object... args) throws Exception {
    return Boolean.TRUE.equals(callAuto(name, args));
  }

  private static String stringAuto(String name, Object... args) throws Exception {
    Object value = callAuto(name, args);
    return value == null ? null : String.valueOf(value);
  }

  /**
   * Only hits are cached, so a missing method is rescanned on every call; among same-count
   * overloads the first in getDeclaredMethods order is taken, which Java leaves unspecified.
   */
  private static Method privateMethod(Class<?> owner, String name, int argc) {
    final String cacheKey = owner.getName() + "#" + name + "#" + argc;
    Method cached = STATIC_METHOD_CACHE.get(cacheKey);
    if (cached != null) return cached;
    for (Method method : owner.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == argc) {
        method.setAccessible(true);
        STATIC_METHOD_CACHE.putIfAbsent(cacheKey, method);
        return method;
      }
    }
    return null;
  }

  private static Object field(Object instance, String name) throws Exception {
    Field f = instance.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(instance);
  }

  private static Object invokeNoArgs(Object instance, String name) throws Exception {
    return invokeCompatible(instance, name);
  }

  /**
   * Searches up the hierarchy for a method whose parameters accept each argument's runtime class,
   * with primitives compared through their wrappers and null arguments matching any parameter; it
   * throws NoSuchMethodException when nothing fits.
   */
  private static Object invokeCompatible(Object instance, String name, Object... args) throws Exception {
    final StringBuilder keyBuilder = new StringBuilder(instance.getClass().getName())
        .append('#').append(name).append('#').append(args.length);
    for (Object arg : args) keyBuilder.append('#').append(arg == null ? "null" : arg.getClass().getName());
    final String key = keyBuilder.toString();
    Method m = INSTANCE_METHOD_CACHE.get(key);
    if (m == null) {
      for (Class<?> k = instance.getClass(); k != null && m == null; k = k.getSuperclass()) {
        for (Method cand : k.getDeclaredMethods()) {
          if (!cand.getName().equals(name)) continue;
          if (cand.getParameterCount() != args.length) continue;
          Class<?>[] pt = cand.getParameterTypes();
          boolean ok = true;
          for (int i = 0; i < pt.length; i++) {
            Object a = args[i];
            if (a != null && !wrap(pt[i]).isAssignableFrom(a.getClass())) {
              ok = false;
              break;
            }
          }
          if (ok) {
            m = cand;
            break;
          }
        }
      }
      if (m == null) throw new NoSuchMethodException(name);
      m.setAccessible(true);
      INSTANCE_METHOD_CACHE.putIfAbsent(key, m);
    }
    return m.invoke(instance, args);
  }

  /**
   * void and other unlisted primitives are returned unchanged.
   */
  private static Class<?> wrap(Class<?> primitiveOrRef) {
    if (!primitiveOrRef.isPrimitive()) return primitiveOrRef;
    if (primitiveOrRef == boolean.class) return Boolean.class;
    if (primitiveOrRef == int.class) return Integer.class;
    if (primitiveOrRef == long.class) return Long.class;
    if (primitiveOrRef == float.class) return Float.class;
    if (primitiveOrRef == double.class) return Double.class;
    if (primitiveOrRef == short.class) return Short.class;
    if (primitiveOrRef == byte.class) return Byte.class;
    if (primitiveOrRef == char.class) return Character.class;
    return primitiveOrRef;
  }

  /**
   * Tries two names in turn; NaN makes the tick handler return before any mode decision.
   */
  private static double distanceTo(Object entity, Object target) {
    try {
      Object value = invokeCompatible(entity, "m_20270_", target);
      if (value instanceof Number n) return n.doubleValue();
    } catch (Throwable ignored) {
    }
    try {
      Object value = invokeCompatible(entity, "distanceTo", target);
      if (value instanceof Number n) return n.doubleValue();
    } catch (Throwable ignored) {
    }
    return Double.NaN;
  }

  /**
   * A non-UUID result from the first name returns null without trying the second.
   */
  private static UUID uuid(Object entity) {
    try {
      Object u = invokeNoArgs(entity, "m_20148_");
      return u instanceof UUID uuid ? uuid : null;
    } catch (Throwable ignored) {
    }
    try {
      Object u = invokeNoArgs(entity, "getUUID");
      if (u instanceof UUID uuid) return uuid;
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Walks the hierarchy for the tick field; the fallback divides nanoTime by 50 ms, so
   * 1,000,000,000 ns gives 20.
   */
  private static long tickCount(Object entity) {
    try {
      for (Class<?> k = entity.getClass(); k != null; k = k.getSuperclass()) {
        try {
          Field f = k.getDeclaredField("f_19797_");
          f.setAccessible(true);
          Object v = f.get(entity);
          if (v instanceof Number n) return n.longValue();
        } catch (NoSuchFieldException ignored) {
        }
      }
    } catch (Throwable ignored) {
    }
    // Approximate game ticks from wall-clock time (50 ms per tick)
    return System.nanoTime() / 50_000_000L;
  }

  /**
   * Drops the stored mode so a later qualifying tick rebuilds it from the current task uid.
   */
  private static void forget(Object maid) {
    UUID id = uuid(maid);
    if (id != null) STATES.remove(id);
  }
}
