/*
 * Finds the nearest block around a maid that matches a requested block, and spreads the scan over
 * many calls. Each call moves a per-maid cursor through the shared OFFSETS table from
 * MiningDetectionFix. Positions are filtered by the unreached tracker, by a shared failure
 * cooldown read through reflection, and by this class's own retry markers. The survivors are
 * checked through MiningV2FixSupport, FlexibleMiningQuery and MiningApproachCoordinator. Matching
 * positions are batched and handed to MiningReachableWorkSelector, and a batch that yields nothing
 * gets growing retry delays. The per-maid SearchState lives in a weak map keyed by the maid
 * object.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class MiningAcquirePoiSearch {
  /**
   * At most this many offsets are examined per call, so one full pass over OFFSETS spans many
   * calls of findNearestReachable.
   */
  private static final int SEARCH_BUDGET_PER_TICK = 96;
  /**
   * Scanning stops once this many matching positions are collected, and the whole batch goes to
   * the selector together.
   */
  private static final int CANDIDATE_BATCH_SIZE = 5;
  private static final int PATH_REACH_RANGE = 1;
  /**
   * Retry timing counts calls of findNearestReachable for one maid (SearchState.tick), not game
   * time. Each attempt adds 40 plus a jitter of 0 to 39 to the delay, capped at 400.
   */
  private static final int MIN_RETRY_INCREASE = 40;
  private static final int RETRY_JITTER = 40;
  private static final int MAX_RETRY_DELAY = 400;
  /**
   * Because the delay cap equals this lifetime, a marker at the cap expires on the very tick it
   * would become due, and the position is then scanned as new.
   */
  private static final int RETRY_ENTRY_LIFETIME = 400;

  private static final int[][] OFFSETS = MiningDetectionFix.buildOffsets();
  private static final int[][] EXPOSED_FACES = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
  /**
   * Only the lookup is synchronized; the returned SearchState is then read and changed without the
   * lock.
   */
  private static final Map<Object, SearchState> STATES = new WeakHashMap<>();
  /**
   * These are resolved lazily and stored in volatile fields, so a handle set once is seen by other
   * threads; two first lookups at the same time just resolve the same method twice.
   */
  private static volatile Method ORIGINAL_STATE_AT;
  private static volatile Method ORIGINAL_READ_FAILURE;
  /**
   * Caches each failure-state class's isCoolingDown(int,int,int) method. A lookup that throws
   * caches nothing and is tried again on the next call.
   */
  private static final Map<Class<?>, Method> FAILURE_COOLDOWN = new HashMap<>();
  private static final Map<Class<?>, Method> CREATE_PATH = new HashMap<>();

  private MiningAcquirePoiSearch() {}

  /**
   * Returns {x, y, z} of the chosen block, or null when this call's slice of the scan finds
   * nothing reachable, which is normal while a pass is still running. Null or blank input returns
   * null before any state is touched.
   */
  static int[] findNearestReachable(Object maid, Object level, String requestedBlock, Object failureSource) {
    if (maid == null || level == null || requestedBlock == null || requestedBlock.isBlank()) return null;
    int baseX = MiningAcquirePoiSearch.floor(MaidReflectionHelper.x(maid));
    int baseY = MiningAcquirePoiSearch.floor(MaidReflectionHelper.y(maid));
    int baseZ = MiningAcquirePoiSearch.floor(MaidReflectionHelper.z(maid));
    SearchState state;
    synchronized (STATES) {
      state = STATES.computeIfAbsent(maid, ignored -> new SearchState());
    }
    // The tick advances before pruning, so the expiry and due checks below use this call's time.
    ++state.tick;
    state.pruneRetries();
    // The stored base is kept while the maid stays within 2 blocks on every axis, so small moves
    // continue the pass. For example, base (10,64,10) still matches a maid at (12,64,9), but a
    // maid at (13,64,10) resets the base and the cursor.
    if (!state.matches(level, requestedBlock, baseX, baseY, baseZ)) {
      state.reset(level, requestedBlock, baseX, baseY, baseZ);
    }
    Object sharedFailureState = MiningAcquirePoiSearch.readFailure(failureSource);
    ArrayList<Candidate> candidates = new ArrayList<>(CANDIDATE_BATCH_SIZE);
    int examined = 0;
    while (examined < SEARCH_BUDGET_PER_TICK && state.cursor < OFFSETS.length) {
      int[] offset = OFFSETS[state.cursor++];
      ++examined;
      // Offsets apply to the stored base, not to the maid's current block, so a continued pass
      // stays centred where it began.
      int x = state.baseX + offset[0];
      int y = state.baseY + offset[1];
      int z = state.baseZ + offset[2];
      if (MiningUnreachedTargetTracker.isUnreached(maid, x, y, z)) continue;
      if (MiningAcquirePoiSearch.isOriginalCoolingDown(sharedFailureState, x, y, z)) continue;
      String key = MiningAcquirePoiSearch.key(x, y, z);
      RetryMarker retry = state.retries.get(key);
      // A due marker is advanced before the block is read, so its delay grows whether or not this
      // attempt succeeds.
      if (retry != null) {
        if (!retry.shouldRetry(state.tick)) continue;
        retry.markAttempt(state.tick, state.nextPseudoRandom());
      }
      Object pos = MiningAcquirePoiSearch.newBlockPos(x, y, z);
      Object block = MiningAcquirePoiSearch.stateAt(level, pos);
      // A null from the reflective block-state lookup, including one caused by a failed call, just
      // skips the position.
      if (pos == null || block == null) continue;
      if (!FlexibleMiningQuery.matchesBlockState(block, requestedBlock)) continue;
      if (!MiningApproachCoordinator.deferExactFaceCheck(level, x, y, z)) continue;
      // wasRetry records whether a marker already existed, so the failure path below does not
      // replace a marker that was just advanced.
      candidates.add(new Candidate(x, y, z, pos, key, retry != null));
      if (candidates.size() >= CANDIDATE_BATCH_SIZE) break;
    }
    if (!candidates.isEmpty()) {
      int[] selected = MiningAcquirePoiSearch.chooseReachable(maid, candidates);
      if (selected != null) {
        // On success the cursor returns to 0, so the next search starts again from the nearest
        // offsets.
        MiningApproachCoordinator.retainRetryMemory(state.retries);
        state.cursor = 0;
        return selected;
      }
      // If no candidate was chosen, each fresh one gets a first delay of 40 to 79 ticks; for
      // example, at tick 10 with a jitter of 15 it becomes due at tick 65.
      for (Candidate candidate : candidates) {
        if (candidate.wasRetry) continue;
        RetryMarker created = new RetryMarker();
        created.markAttempt(state.tick, state.nextPseudoRandom());
        state.retries.put(candidate.key, created);
      }
    }
    // Wrapping after a full pass makes the next call start over from the nearest offsets.
    if (state.cursor >= OFFSETS.length) state.cursor = 0;
    return null;
  }

  private static int[] chooseReachableByPath(Object maid, List<Candidate> candidates) {
    try {
      Object navigation = MaidReflectionHelper.invokeFirst(maid, new String[] {"m_21573_", "getNavigation"});
      if (navigation == null) return null;
      LinkedHashSet<Object> positions = new LinkedHashSet<>();
      for (Candidate candidate : candidates) positions.add(candidate.blockPos);
      Method createPath = MiningAcquirePoiSearch.findCreatePath(navigation.getClass());
      if (createPath == null) return null;
      Object path = createPath.invoke(navigation, positions, PATH_REACH_RANGE);
      if (path == null || !MiningAcquirePoiSearch.pathCanReach(path)) return null;
      Object target = MaidReflectionHelper.invokeFirst(path, new String[] {"m_77406_", "getTarget"});
      if (target == null) return null;
      int targetX = MaidReflectionHelper.posX(target);
      int targetY = MaidReflectionHelper.posY(target);
      int targetZ = MaidReflectionHelper.posZ(target);
      for (Candidate candidate : candidates) {
        if (candidate.x == targetX && candidate.y == targetY && candidate.z == targetZ)
          return new int[] {targetX, targetY, targetZ};
      }
      return null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static Method findCreatePath(Class<?> navigationType) {
    synchronized (CREATE_PATH) {
      if (CREATE_PATH.containsKey(navigationType)) return CREATE_PATH.get(navigationType);
      Method found = null;
      for (Method method : navigationType.getMethods()) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length != 2 || params[1] != int.class) continue;
        if (!Set.class.isAssignableFrom(params[0])) continue;
        if (method.getReturnType() == void.class || method.getReturnType().isPrimitive()) continue;
        method.setAccessible(true);
        found = method;
        break;
      }
      CREATE_PATH.put(navigationType, found);
      return found;
    }
  }

  private static boolean pathCanReach(Object path) {
    Object value = MaidReflectionHelper.invokeFirst(path, new String[] {"m_77403_", "canReach", "reachesTarget"});
    return value instanceof Boolean && (Boolean) value;
  }

  /**
   * Calls MiningV2FixSupport.stateAt through reflection and turns any failure, including a missing
   * method, into null.
   */
  private static Object stateAt(Object level, Object pos) {
    try {
      Method method = ORIGINAL_STATE_AT;
      if (method == null) {
        method = MiningV2FixSupport.class.getDeclaredMethod("stateAt", Object.class, Object.class);
        method.setAccessible(true);
        ORIGINAL_STATE_AT = method;
      }
      return method.invoke(null, level, pos);
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static Object newBlockPos(int x, int y, int z) {
    return MaidReflectionHelper.newBlockPos(x, y, z);
  }

  private static boolean hasExposedFace(Object level, int x, int y, int z) {
    for (int[] face : EXPOSED_FACES) {
      Object pos = newBlockPos(x + face[0], y + face[1], z + face[2]);
      if (MiningDetectionFix.isDetectionPassable(stateAt(level, pos))) return true;
    }
    return false;
  }

  /**
   * A null result, whether from the helper or from a failed call, turns off the cooldown filter
   * for this call.
   */
  private static Object readFailure(Object failureSource) {
    try {
      Method method = ORIGINAL_READ_FAILURE;
      if (method == null) {
        method = MiningV2FixSupport.class.getDeclaredMethod("readFailure", Object.class);
        method.setAccessible(true);
        ORIGINAL_READ_FAILURE = method;
      }
      return method.invoke(null, failureSource);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Returns true only when isCoolingDown returns Boolean true. A null state, a missing method or
   * any error counts as not cooling down, so the position is still scanned.
   */
  private static boolean isOriginalCoolingDown(Object failureState, int x, int y, int z) {
    if (failureState == null) return false;
    try {
      Class<?> type = failureState.getClass();
      Method method;
      synchronized (FAILURE_COOLDOWN) {
        method = FAILURE_COOLDOWN.get(type);
        if (method == null) {
          method = type.getDeclaredMethod("isCoolingDown", Integer.TYPE, Integer.TYPE, Integer.TYPE);
          method.setAccessible(true);
          FAILURE_COOLDOWN.put(type, method);
        }
      }
      Object value = method.invoke(failureState, x, y, z);
      return value instanceof Boolean && (Boolean) value;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Rounds toward negative infinity: -0.5 casts to 0, which is greater than -0.5, so -1 is
   * returned; 2.7 casts to 2, which is returned as is.
   */
  private static int floor(double value) {
    int coordinate = (int) value;
    return value < coordinate ? coordinate - 1 : coordinate;
  }

  /**
   * Builds the retry-map key, so (-3, 64, 12) becomes "-3,64,12".
   */
  private static String key(int x, int y, int z) {
    return x + "," + y + "," + z;
  }

  private static int[] chooseReachable(Object maid, List candidateList) {
    return MiningReachableWorkSelector.choose(maid, candidateList);
  }

  /**
   * Holds one maid's scan: the search context (level, requested block and base), the cursor into
   * OFFSETS, a call counter used as the retry clock, the jitter generator state and the retry
   * markers by position key.
   */
  private static final class SearchState {
    Object level;
    /**
     * This starts empty and level starts null, so the first call never matches and always resets.
     */
    String requested = "";
    int baseX;
    int baseY;
    int baseZ;
    int cursor;
    long tick;
    int randomState = 324508639;
    final Map<String, RetryMarker> retries = new HashMap<>();

    boolean matches(Object level, String requested, int baseX, int baseY, int baseZ) {
      // The level is compared by reference and the requested block text by exact equality.
      if (this.level != level || !this.requested.equals(requested)) return false;
      return java.lang.Math.abs(baseX - this.baseX) <= 2
          && java.lang.Math.abs(baseY - this.baseY) <= 2
          && java.lang.Math.abs(baseZ - this.baseZ) <= 2;
    }

    void reset(Object level, String requested, int baseX, int baseY, int baseZ) {
      this.level = level;
      this.requested = requested;
      this.baseX = baseX;
      this.baseY = baseY;
      this.baseZ = baseZ;
      cursor = 0;
    }

    void pruneRetries() {
      Iterator<java.util.Map.Entry<String, RetryMarker>> it = retries.entrySet().iterator();
      while (it.hasNext()) {
        java.util.Map.Entry<String, RetryMarker> entry = it.next();
        if (entry.getValue().isStillValid(tick)) continue;
        it.remove();
      }
    }

    // Linear congruential step used as jitter for retry delays.
    int nextPseudoRandom() {
      randomState = randomState * 1664525 + 1013904223;
      return randomState;
    }
  }

  private static final class Candidate {
    final int x;
    final int y;
    final int z;
    final Object blockPos;
    final String key;
    final boolean wasRetry;

    Candidate(int x, int y, int z, Object blockPos, String key, boolean wasRetry) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.blockPos = blockPos;
      this.key = key;
      this.wasRetry = wasRetry;
    }
  }

  private static final class RetryMarker {
    long previousAttempt;
    long nextAttempt;
    int currentDelay;

    /**
     * For example, a marker with delay 55 attempted at tick 65 with jitter 0 gets delay 95 and is
     * due at tick 160. floorMod keeps the jitter in 0..39 even when the generator output is
     * negative.
     */
    void markAttempt(long tick, int pseudoRandom) {
      previousAttempt = tick;
      int growth = MIN_RETRY_INCREASE + Math.floorMod(pseudoRandom, RETRY_JITTER);
      currentDelay = Math.min(currentDelay + growth, MAX_RETRY_DELAY);
      nextAttempt = tick + currentDelay;
    }

    boolean shouldRetry(long tick) {
      return tick >= nextAttempt;
    }

    boolean isStillValid(long tick) {
      return tick - previousAttempt < RETRY_ENTRY_LIFETIME;
    }
  }
}
