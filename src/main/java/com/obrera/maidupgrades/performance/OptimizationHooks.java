/*
 * Throttles per-maid server tick work and clears module-wide caches. Per-maid state sits in three
 * synchronized weak-keyed maps, each locked explicitly around its get-then-put steps.
 * taskSkillTick runs skill logic on alternating calls, levelMarkerTick and shouldRunConfigSync
 * fire once per 20 calls per maid, and maidUpgradeTick skips the upgrade tick when no regeneration
 * is due. Other classes' static maps and collections are reached by reflection through field-name
 * strings, and a class or field that cannot be found is passed over silently.
 */
package com.obrera.maidupgrades.performance;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.client.cache.TaskSkillClientCache;
import com.obrera.maidupgrades.combat.CompanionProtectionEvents;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.upgrades.MaidUpgradeService;
import com.obrera.maidupgrades.upgrades.TaskSkillService;
import com.obrera.maidupgrades.upgrades.UpgradeLevelMarkers;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;

public final class OptimizationHooks {
  private OptimizationHooks() {}

  /**
   * Period for the slow counters in advance: levelMarkerTick and shouldRunConfigSync each fire on
   * a maid's calls 1, 21, 41 and so on.
   */
  private static final int SLOW_TICK_INTERVAL = 20;
  /**
   * Size bound for maps from newBoundedRequestMap: inserting a 129th key evicts the least recently
   * accessed one.
   */
  private static final int CLIENT_REQUEST_CACHE_LIMIT = 128;
  private static final String REGEN_LEVEL_KEY = "MaidUpgrades_regen_level";
  private static final String REGEN_TICK_KEY = "MaidUpgrades_regen_tick";
  private static final String AUTO_SYNC_KEY = "MaidUpgrades_auto_sync_v2";
  /**
   * Per-maid alternation state for taskSkillTick; weak keys let a maid's entry go once the maid is
   * no longer referenced elsewhere.
   */
  private static final Map<EntityMaid, Gate> TASK_GATES =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Map<EntityMaid, Integer> MARKER_TICKS =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Map<EntityMaid, Integer> CONFIG_TICKS =
      Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Read and written only inside the synchronized registerServerCleanup.
   */
  private static boolean serverCleanupRegistered;

  /**
   * A maid's first call creates its gate and runs the skill tick at once, without the task or pose
   * checks. Later calls that are skipped for an unsupported task, an open GUI or a sitting pose
   * leave the gate unflipped, so the alternation resumes where it stopped. Example: call 1 runs,
   * call 2 flips phase to true and returns, call 3 flips it back to false and runs.
   */
  public static void taskSkillTick(EntityMaid maid) {
    if (maid == null) return;
    Gate gate;
    boolean first;
    // Lookup and insert share one lock so two threads cannot each create a gate for the same maid.
    synchronized (TASK_GATES) {
      gate = TASK_GATES.get(maid);
      first = gate == null;
      if (first) {
        gate = new Gate();
        TASK_GATES.put(maid, gate);
      }
    }
    if (first) {
      TaskSkillService.serverTick(maid);
      return;
    }
    if (!TaskSkillService.isSupported(TaskSkillService.currentTaskId(maid))
        || maid.guiOpening
        || maid.isMaidInSittingPose()) {
      return;
    }
    // Only every second tick runs the skill logic.
    synchronized (gate) {
      gate.phase = !gate.phase;
      if (gate.phase) return;
    }
    TaskSkillService.serverTick(maid);
  }

  /**
   * When the auto-sync value is 0 or the stats system is off (so its gate strips the modifiers),
   * the full service tick always runs. Otherwise it runs only while regen level is above 0 and
   * health lies strictly between 0 and the m_21233_ value.
   */
  public static void maidUpgradeTick(EntityMaid maid) {
    if (maid == null) return;
    CompoundTag data = maid.getPersistentData();
    if (data.m_128451_(AUTO_SYNC_KEY) == 0 || !SystemFeatureConfig.statsEnabled()) {
      MaidUpgradeService.serverTick(maid);
      return;
    }
    int regenLevel = data.m_128451_(REGEN_LEVEL_KEY);
    float health = maid.m_21223_();
    // Example: regen level 2 with health 15 against an m_21233_ value of 20 runs the tick; health
    // 20, health 0 or level 0 does not.
    boolean regenerationNeeded =
        regenLevel > 0 && !(health <= 0.0F) && !(health >= maid.m_21233_());
    if (regenerationNeeded) {
      MaidUpgradeService.serverTick(maid);
    } else if (data.m_128451_(REGEN_TICK_KEY) != 0) {
      data.m_128405_(REGEN_TICK_KEY, 0);
    }
  }

  public static void levelMarkerTick(EntityMaid maid) {
    if (maid == null) return;
    if (advance(MARKER_TICKS, maid, SLOW_TICK_INTERVAL)) {
      UpgradeLevelMarkers.syncServer(maid);
    }
  }

  public static boolean shouldRunConfigSync(EntityMaid maid) {
    return maid != null && advance(CONFIG_TICKS, maid, SLOW_TICK_INTERVAL);
  }

  /**
   * Returns true on a maid's first call and whenever the incremented counter reaches interval,
   * resetting it to 0; otherwise stores the incremented value. With interval 20: true, then 19
   * falses, then true again.
   */
  private static boolean advance(Map<EntityMaid, Integer> counters, EntityMaid maid, int interval) {
    synchronized (counters) {
      Integer currentValue = counters.get(maid);
      if (currentValue == null) {
        counters.put(maid, 0);
        return true;
      }
      int next = currentValue + 1;
      if (next >= interval) {
        counters.put(maid, 0);
        return true;
      }
      counters.put(maid, next);
      return false;
    }
  }

  /**
   * The third constructor argument makes the map access-ordered, so a get refreshes an entry just
   * as a put does, and removeEldestEntry then drops the least recently used key. Iterating the
   * returned map still needs a synchronized block on it.
   */
  public static Map<Integer, Long> newBoundedRequestMap() {
    return Collections.synchronizedMap(
        new LinkedHashMap<Integer, Long>(32, 0.75F, true) {
          @Override
          public boolean removeEldestEntry(Map.Entry<Integer, Long> eldest) {
            return size() > CLIENT_REQUEST_CACHE_LIMIT;
          }
        });
  }

  /**
   * Registers ServerMemoryCleanupEvents on the Forge bus at most once; later or concurrent calls
   * return early.
   */
  public static synchronized void registerServerCleanup() {
    if (serverCleanupRegistered) return;
    serverCleanupRegistered = true;
    MinecraftForge.EVENT_BUS.register(ServerMemoryCleanupEvents.class);
  }

  /**
   * Reads CompanionProtectionEvents.PENDING_RETURNS reflectively on each call; if the field is
   * missing or not a Map nothing is removed.
   */
  public static void removePendingReturn(UUID playerId) {
    if (playerId == null) return;
    Map<?, ?> pendingReturns =
        readStaticMap(CompanionProtectionEvents.class.getName(), "PENDING_RETURNS");
    if (pendingReturns != null) pendingReturns.remove(playerId);
  }

  /**
   * The event arrives as Object, and getEntity and the player's UUID method are resolved by
   * reflection, trying m_20148_ first and getUUID only when it is absent. Any failure, including a
   * null player, is swallowed, and a non-UUID result is ignored.
   */
  public static void removePendingReturnFromEvent(Object minecraftForgeEvent) {
    if (minecraftForgeEvent == null) return;
    try {
      Object player = minecraftForgeEvent.getClass().getMethod("getEntity").invoke(minecraftForgeEvent);
      Object playerId;
      try {
        playerId = player.getClass().getMethod("m_20148_").invoke(player);
      } catch (NoSuchMethodException ignored) {
        playerId = player.getClass().getMethod("getUUID").invoke(player);
      }
      if (playerId instanceof UUID) removePendingReturn((UUID) playerId);
    } catch (Throwable ignored) {
    }
  }

  /**
   * The two UI classes are named as strings and resolved through reflection rather than referenced
   * directly.
   */
  public static void clearClientCaches() {
    TaskSkillClientCache.clearAll();
    clearStaticCollection(
        "com.obrera.maidupgrades.client.ui.TaskSkillGuiEvents", "LAST_REQUEST");
    clearStaticCollection(
        "com.obrera.maidupgrades.client.ui.TaskSkillTooltipHelper", "STATES");
  }

  /**
   * Emptying the throttle maps makes each maid's next tick count as its first, so its skill tick,
   * marker sync and config sync all run at once.
   */
  public static void clearCommonCaches() {
    synchronized (TASK_GATES) {
      TASK_GATES.clear();
    }
    synchronized (MARKER_TICKS) {
      MARKER_TICKS.clear();
    }
    synchronized (CONFIG_TICKS) {
      CONFIG_TICKS.clear();
    }
    clearStaticCollection(
        "com.obrera.maidupgrades.combat.CompanionProtectionEvents", "PENDING_RETURNS");
    clearStaticCollection(
        "com.obrera.maidupgrades.combat.CompanionProtectionEvents", "LOADED_MAIDS");
    clearStaticCollection("com.obrera.maidupgrades.upgrades.TaskSkillService", "TRACKING");
    clearStaticCollection("com.obrera.maidupgrades.upgrades.TaskSkillService", "LAST_MAID_KILLER");
    clearStaticCollection("com.obrera.maidupgrades.upgrades.TaskSkillService", "LAST_COMBAT_HIT_XP");
    clearStaticCollection("com.obrera.maidupgrades.upgrades.UpgradeLevelMarkers", "SERVER_CACHE");
    clearStaticCollection("com.obrera.maidupgrades.upgrades.AttackLevelMarkers", "SERVER_CACHE");
  }

  /**
   * Clears the field as a Map when readStaticMap finds one; otherwise reads it again and clears it
   * only if it is a Collection. A missing class or field, a null value or any other type changes
   * nothing.
   */
  private static void clearStaticCollection(String className, String fieldName) {
    Map<?, ?> directMap = readStaticMap(className, fieldName);
    if (directMap != null) {
      directMap.clear();
      return;
    }
    try {
      Field field = Class.forName(className).getDeclaredField(fieldName);
      field.setAccessible(true);
      Object collection = field.get(null);
      if (collection instanceof Collection) ((Collection<?>) collection).clear();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns the static field's value when it is a Map, and null for any other value or any
   * reflection failure; setAccessible lets private fields be read.
   */
  private static Map<?, ?> readStaticMap(String className, String fieldName) {
    try {
      Field field = Class.forName(className).getDeclaredField(fieldName);
      field.setAccessible(true);
      Object map = field.get(null);
      return map instanceof Map ? (Map<?, ?>) map : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Mutable holder so the flag flips in place under the gate's own lock, after the map lock is
   * released.
   */
  private static final class Gate {
    public boolean phase;
  }
}
