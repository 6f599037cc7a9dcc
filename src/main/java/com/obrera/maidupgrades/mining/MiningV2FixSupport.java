/*
 * Runs a maid's gradual block mining through reflection over game and mod classes.
 * preparePersistentMining records the target and tunes the tool once per target.
 * breakGraduallyVisible is then called each server tick: it checks that a face of the block can be
 * seen, works out the break duration, advances progress, sends crack-stage updates and swing
 * animations, and finally hands off to a run-once finalizer. The finalizer re-verifies the block,
 * the tool and the maid's permission before removing the block and collecting drops. Per-maid
 * state lives in MiningProgress objects in a synchronized weak map keyed by the maid.
 * clearPersistentMining suspends unfinished progress so that a later call on the same block can
 * resume it within a grace window.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * Mining support:
 * - Nearest reachable target search.
 * - Face-aware visibility checks from the maid's eyes.
 * - Predictable gradual mining with exposure checks, animation timing, and progress crack packets.
 */
public final class MiningV2FixSupport {
    private static final int HORIZONTAL_RADIUS = 10;
    private static final int VERTICAL_RADIUS = 5;
    private static final int SEARCH_BUDGET_PER_TICK = 48;
    /**
     * Upper bound on the computed break duration: no block, however hard, takes longer than this
     * many ticks.
     */
    private static final int VANILLA_DOOR_BREAK_TICKS = 240;
    /**
     * Lower bound on the computed break duration, so even soft blocks mined with a fast tool take
     * this many ticks.
     */
    private static final int MIN_ADAPTED_BREAK_TICKS = 60;
    /**
     * Fixed duration for blocks whose hardness is exactly zero; these skip the tool check during
     * timing setup.
     */
    private static final int ZERO_HARDNESS_BREAK_TICKS = 20;
    /**
     * Consecutive ticks without a visible face that are tolerated before the operation fails; a
     * visible tick resets the count.
     */
    private static final int OCCLUSION_GRACE_TICKS = 20;
    /**
     * How long a suspended operation may wait for the same target to be requested again before
     * ensureTarget discards its progress.
     */
    private static final int TARGET_REFRESH_GRACE_TICKS = 100;
    /**
     * Spacing of swing animations: one on the first progress tick, then every sixth tick after it.
     */
    private static final int IMPACT_INTERVAL_TICKS = 6;

    private static final int[][] OFFSETS = buildOffsets();
    /**
     * Top and four side neighbours only; there is no downward face, so a block reachable only from
     * below never counts as exposed or visible.
     */
    private static final int[][] EXPOSED_FACES = {
            {0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private static final Map<Object, ScanState> SCANS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-maid mining state with weak keys, so a maid that is no longer referenced loses its
     * entry; compound updates also lock the map itself.
     */
    private static final Map<Object, MiningProgress> MINING_PROGRESS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Caches the getBlockState method for each level class, so the reflective search in
     * findBlockStateMethod runs once per class.
     */
    private static final Map<Class<?>, Method> GET_BLOCK_STATE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Class<?>, ControllerFields> CONTROLLER_FIELDS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Lazily resolved BlockPos(int, int, int) constructor, published through the volatile field by
     * double-checked locking in newBlockPos.
     */
    private static volatile Constructor<?> blockPosConstructor;

    private MiningV2FixSupport() {
    }

    /**
     * Passes its arguments unchanged to MiningAcquirePoiSearch.findNearestReachable and returns
     * that result as is.
     */
    public static int[] findNearestVisible(Object maid, Object level, String requested, Object failureSource) {
        return MiningAcquirePoiSearch.findNearestReachable(maid, level, requested, failureSource);
    }

    /**
     * Start or continue a persistent mining operation.
     *
     * @return 1 while a maid and level are given, otherwise the base interval (at least 1).
     */
    public static int preparePersistentMining(Object maid, Object level, int x, int y, int z, int baseInterval) {
        // A zero or negative base interval still yields 1 here, so callers never get a
        // non-positive interval.
        if (maid == null || level == null) {
            return Math.max(1, baseInterval);
        }
        MiningProgress progress = progressFor(maid);
        // Called without a request string, so an existing request is kept; a different level or
        // position resets all progress, including toolPrepared.
        progress.ensureTarget(level, x, y, z);
        // Tool optimisation runs once per target, because ensureTarget clears toolPrepared only
        // when the target changes or a suspension expires.
        if (!progress.toolPrepared) {
            try {
                // Failures are swallowed, so mining still goes ahead with whatever tool the maid
                // already holds.
                MiningToolOptimizer.optimizeForTarget(maid, level, x, y, z, Math.max(1, baseInterval));
            } catch (Throwable ignored) {
            }
            // Clamped into 4..14; for example a base interval of 20 becomes 14 and 2 becomes 4.
            progress.levelBaseInterval = Math.max(4, Math.min(14, baseInterval));
            progress.toolPrepared = true;
        }
        return 1;
    }

    /**
     * Advances one tick of zombie-style mining. Completion is accepted only after final verification.
     *
     * @return PROGRESS while mining continues, or an exact SUCCESS/FAILED/NEED_TOOL/REFUSED result.
     */
    public static String breakGraduallyVisible(Object maid, Object level, Object pos, Object lockedState, String requested) {
        if (maid == null || level == null || pos == null || lockedState == null) {
            return "FAILED: target unavailable.";
        }
        int x = MaidReflectionHelper.posX(pos);
        int y = MaidReflectionHelper.posY(pos);
        int z = MaidReflectionHelper.posZ(pos);
        MiningProgress progress = progressFor(maid);
        // Passing the request here means that a different non-null request for the same block also
        // resets progress.
        progress.ensureTarget(level, x, y, z, requested);
        progress.pos = pos;
        // Held weakly so sendCrack can read the entity id without this state keeping the maid
        // alive.
        progress.maid = new WeakReference<>(maid);

        // The run-once finalizer owns completion. Repeated calls after its result is published
        // must not mine again or report another success.
        if (progress.finalizationAttempted) {
            return progress.finalResult == null ? "REFUSED: maid mining finalizer returned no result." : progress.finalResult;
        }

        // Game time serves as a once-per-tick guard. A second call in the same tick reports the
        // current counters without advancing them. If game time cannot be read it is
        // Long.MIN_VALUE, the guard is off, and every call advances progress.
        long gameTick = gameTime(level);
        if (gameTick != Long.MIN_VALUE && progress.lastProcessedGameTick == gameTick) {
            return progress.requiredTicks > 0
                    ? "PROGRESS: " + progress.progressTicks + "/" + progress.requiredTicks
                    : "PROGRESS: waiting for the next server tick.";
        }
        progress.lastProcessedGameTick = gameTick;

        // Occlusion pauses progress rather than resetting it. With OCCLUSION_GRACE_TICKS at 20,
        // the 21st consecutive hidden tick fails the operation and discards its progress.
        if (!hasVisibleFace(maid, level, x, y, z)) {
            progress.occludedTicks++;
            if (progress.occludedTicks > OCCLUSION_GRACE_TICKS) {
                // Removes the state entirely and clears any crack shown, so the next request
                // starts from zero.
                hardClearPersistentMining(maid);
                return "FAILED: target is no longer exposed.";
            }
            return "PROGRESS: waiting for an exposed face.";
        }
        progress.occludedTicks = 0;

        // Aims at the block centre on every processed tick, including before timing is set up.
        lookAtTarget(maid, x + 0.5, y + 0.5, z + 0.5);

        // requiredTicks is zero only after a reset, so the duration is computed once, on the first
        // visible tick of each target.
        if (progress.requiredTicks <= 0) {
            String setupError = initializePersistentTiming(maid, level, pos, lockedState, progress);
            if (setupError != null) {
                // Unbreakable and missing-tool outcomes drop the progress, so a retry repeats the
                // checks from the beginning.
                hardClearPersistentMining(maid);
                return setupError;
            }
            logMiningStart(progress, requested);
        }

        progress.progressTicks++;
        // Maps progress onto crack stages 0..9. With requiredTicks 60: tick 1 gives (0*10)/60 = 0,
        // tick 7 gives 60/60 = 1, tick 55 gives 540/60 = 9, and tick 60 is forced to 9. The max(1,
        // …) keeps the division safe.
        int stage = progress.progressTicks >= progress.requiredTicks
                ? 9
                : Math.min(9, Math.max(0, ((progress.progressTicks - 1) * 10) / Math.max(1, progress.requiredTicks)));
        // Crack updates go out only when the stage changes, which is at most about ten per break.
        if (stage != progress.lastStage) {
            sendCrack(progress, stage);
            progress.lastStage = stage;
        }

        // With an interval of 6, swings happen on progress ticks 1, 7, 13, 19 and so on.
        if (progress.progressTicks == 1 || ((progress.progressTicks - 1) % IMPACT_INTERVAL_TICKS) == 0) {
            try {
                MiningLegacyBridge.swingCompat(maid);
            } catch (Throwable ignored) {
            }
        }

        if (progress.progressTicks < progress.requiredTicks) {
            return "PROGRESS: " + progress.progressTicks + "/" + progress.requiredTicks;
        }

        // Clamps the counter so later progress reports never exceed the required total.
        progress.progressTicks = progress.requiredTicks;
        if (!progress.finalizationAttempted) {
            // Set before the finalizer runs, so even a throwing finalizer is never retried; its
            // exception becomes a REFUSED result instead.
            progress.finalizationAttempted = true;
            try {
                progress.finalResult = finalizeZombieStyleBreak(maid, level, pos, lockedState, requested);
            } catch (Throwable thrown) {
                progress.finalResult = reportFinalizationFailure("unexpected exception", thrown);
            }
            logFinalResult(progress, progress.finalResult);
            sendCrack(progress, -1);
            // -1 marks the crack as already cleared, so removeProgress and ensureTarget do not
            // send another clear.
            progress.lastStage = -1;
        }
        return progress.finalResult == null
                ? "REFUSED: maid mining finalizer returned no result."
                : progress.finalResult;
    }

    private static String finalizeZombieStyleBreak(Object maid, Object level, Object pos, Object lockedState, String requested) {
        // Reads the block again at completion, since it may have been changed or mined by
        // something else during the gradual break.
        Object currentState = stateAt(level, pos);
        if (currentState == null || isAir(currentState)) {
            return "FAILED: target disappeared before finalization.";
        }
        if (!matchesRequested(currentState, requested)) {
            return "FAILED: target changed before finalization.";
        }
        // The id comparison applies only when both ids can be read; a thrown error skips the check
        // rather than failing the break.
        try {
            String lockedId = MiningLegacyBridge.blockId(lockedState);
            String currentId = MiningLegacyBridge.blockId(currentState);
            if (lockedId != null && currentId != null && !lockedId.equals(currentId)) {
                return "FAILED: locked block changed before finalization.";
            }
        } catch (Throwable ignored) {
        }

        // A non-numeric hardness falls back to 1.0 and therefore counts as breakable.
        float hardness = number(MaidReflectionHelper.invokeFirst(currentState, new String[]{"getDestroySpeed", "m_60800_"}, level, pos), 1.0F);
        if (hardness < 0.0F) {
            return "REFUSED: The target block is unbreakable.";
        }

        UniversalMiningCompat.ToolCheck requirement;
        try {
            // The tool check runs again at completion, so the result reflects the maid's tool at
            // the moment of removal and not at the start.
            requirement = UniversalMiningCompat.checkTool(maid, currentState);
        } catch (Throwable thrown) {
            return reportFinalizationFailure("tool verification failed", thrown);
        }
        if (requirement == null) {
            return "NEED_TOOL: No compatible tool could be verified.";
        }
        if (!requirement.ok()) {
            return requirement.message == null ? "NEED_TOOL: No compatible tool could be verified." : requirement.message;
        }

        // A passing check without a chosen tool means bare hands, represented by the empty stack.
        Object activeTool = requirement.choice == null
                ? MiningLegacyBridge.emptyStackCompat()
                : requirement.choice.stack;
        if (activeTool == null) {
            return "REFUSED: the selected mining tool is unavailable.";
        }

        // Permission comes from the maid's own canDestroyBlock(pos); without that method the break
        // is refused rather than done unchecked.
        Method canDestroy = findNativePermissionMethod(maid.getClass(), pos.getClass());
        if (canDestroy == null) {
            return "REFUSED: EntityMaid destruction permission API is unavailable.";
        }
        try {
            Object allowed = canDestroy.invoke(maid, pos);
            // Any return value other than Boolean.TRUE, including null, counts as a denial.
            if (!(allowed instanceof Boolean permission) || !permission) {
                return "REFUSED: EntityMaid or an entity-protection event denied this block.";
            }
        } catch (Throwable thrown) {
            return reportFinalizationFailure("maid permission check failed", thrown);
        }

        // After the maid's canDestroyBlock(pos) check, remove the block directly with
        // level.removeBlock(pos, false).
        Object blockEntity = blockEntityAt(level, pos);
        // Read before removal, because removing a block also removes its block entity, and drop
        // collection needs it.
        boolean removeBlockResult = false;
        Throwable removeFailure = null;
        try {
            // A thrown exception is recorded instead of returned, because success is judged by
            // reading the world afterwards, not by this call.
            Object removed = MaidReflectionHelper.invokeFirst(level, new String[]{"removeBlock", "m_7471_"}, pos, Boolean.FALSE);
            removeBlockResult = Boolean.TRUE.equals(removed);
        } catch (Throwable thrown) {
            removeFailure = thrown;
        }
        // Removal counts only when the state now read differs from the locked block; an unreadable
        // state counts as not removed.
        boolean destroyed = !sameLockedBlock(stateAt(level, pos), currentState, requested);
        boolean directReplacement = false;
        if (!destroyed) {
            // If the block is still there, replace it with the fluid state at its position.
            directReplacement = forceReplaceWithFluid(level, pos);
            destroyed = directReplacement && !sameLockedBlock(stateAt(level, pos), currentState, requested);
        }

        // Both removal routes failed; the caught exception, if any, is only logged and the result
        // is a refusal.
        if (!destroyed) {
            if (removeFailure != null) {
                reportFinalizationWarning("zombie-style Level.removeBlock failed", removeFailure);
            }
            return "REFUSED: the completed block could not be removed.";
        }
        // The two log lines tell apart a removeBlock that threw and one that returned false, when
        // the fluid replacement finished the job in either case.
        if (removeFailure != null) {
            reportFinalizationWarning("zombie-style Level.removeBlock failed; verified direct replacement succeeded", removeFailure);
        } else if (!removeBlockResult && directReplacement) {
            System.err.println("[Maid Upgrades] Zombie-style removeBlock returned false; verified direct replacement completed the block.");
        }
        // Sent only after removal has been verified, using the state captured before removal so
        // the effect matches the old block.
        emitBreakEffect(level, pos, currentState);

        boolean droppedByMaid = false;
        try {
            // A failure here does not undo the removal; the block stays gone and the success
            // message notes that drops were not collected.
            droppedByMaid = MiningDropCollector.collectDirectly(maid, currentState, level, pos, blockEntity, activeTool);
        } catch (Throwable thrown) {
            reportFinalizationWarning("native maid drop collection failed", thrown);
        }
        if (!droppedByMaid) {
            System.err.println("[Maid Upgrades] The block was removed, but EntityMaid drop collection was unavailable.");
        }
        // Durability is spent only when an actual tool was chosen, never on the empty bare-hand
        // stack.
        if (requirement.choice != null) {
            try {
                MiningLegacyBridge.damageToolCompat(activeTool);
            } catch (Throwable thrown) {
                reportFinalizationWarning("tool durability update failed", thrown);
            }
        }
        String blockName;
        try {
            blockName = MiningLegacyBridge.blockId(currentState);
        } catch (Throwable ignored) {
            blockName = null;
        }
        // Falls back first to the request string and then to a generic phrase, so the message
        // never shows a blank name.
        if (blockName == null || blockName.isBlank()) {
            blockName = requested == null || requested.isBlank() ? "requested block" : requested;
        }
        String toolName = requirement.choice != null && requirement.choice.display != null
                && !requirement.choice.display.isBlank()
                ? requirement.choice.display
                : "the selected tool";
        // For example "SUCCESS: mined minecraft:stone with the selected tool." when the tool has
        // no display name and drops were collected.
        return "SUCCESS: mined " + blockName + " with " + toolName
                + (droppedByMaid ? "." : "; drop collection unavailable.");
    }

    /**
     * Unused alternative finalizer that destroys the block through a Forge FakePlayer
     * holding the selected tool, then moves the new drops to the maid.
     */
    @SuppressWarnings("unused")
    private static String finalizeFakePlayerBreak(Object maid, Object level, Object pos, Object lockedState, String requested) {
        Object currentState = stateAt(level, pos);
        if (currentState == null || isAir(currentState)) {
            return "FAILED: target disappeared before finalization.";
        }
        if (!matchesRequested(currentState, requested)) {
            return "FAILED: target changed before finalization.";
        }
        try {
            String lockedId = MiningLegacyBridge.blockId(lockedState);
            String currentId = MiningLegacyBridge.blockId(currentState);
            if (lockedId != null && currentId != null && !lockedId.equals(currentId)) {
                return "FAILED: locked block changed before finalization.";
            }
        } catch (Throwable ignored) {
        }

        float hardness = number(MaidReflectionHelper.invokeFirst(currentState, new String[]{"getDestroySpeed", "m_60800_"}, level, pos), 1.0F);
        if (hardness < 0.0F) {
            return "REFUSED: The target block is unbreakable.";
        }

        UniversalMiningCompat.ToolCheck requirement;
        try {
            requirement = UniversalMiningCompat.checkTool(maid, currentState);
        } catch (Throwable thrown) {
            return reportFinalizationFailure("tool verification failed", thrown);
        }
        if (requirement == null) {
            return "NEED_TOOL: No compatible tool could be verified.";
        }
        if (!requirement.ok()) {
            return requirement.message == null ? "NEED_TOOL: No compatible tool could be verified." : requirement.message;
        }

        Object activeTool = requirement.choice == null
                ? MiningLegacyBridge.emptyStackCompat()
                : requirement.choice.stack;
        if (activeTool == null) {
            return "FAILED: the selected mining tool is unavailable.";
        }

        Object fakePlayer = null;
        Object mainHand = null;
        Object emptyHand = null;
        try {
            fakePlayer = forgeFakePlayer(level, createMiningProfile(maid));
            if (fakePlayer == null) {
                return "FAILED: Forge FakePlayer could not be created.";
            }
            Object gameMode = fakePlayerGameMode(fakePlayer);
            if (gameMode == null) {
                return "FAILED: FakePlayer game mode is unavailable.";
            }
            setSurvivalMode(gameMode);
            setEntityPosition(fakePlayer,
                    MaidReflectionHelper.x(maid),
                    MaidReflectionHelper.y(maid),
                    MaidReflectionHelper.z(maid));
            mainHand = enumConstant("net.minecraft.world.InteractionHand", "MAIN_HAND");
            emptyHand = MiningLegacyBridge.emptyStackCompat();
            if (mainHand == null || emptyHand == null) {
                return "FAILED: FakePlayer hand API is unavailable.";
            }
            setItemInHand(fakePlayer, mainHand, activeTool);

            Object captureBox = newCaptureBox(pos);
            Class<?> itemEntityClass = Class.forName("net.minecraft.world.entity.item.ItemEntity");
            Class<?> orbClass = Class.forName("net.minecraft.world.entity.ExperienceOrb");
            List<Object> itemsBefore = entitiesOfClass(level, itemEntityClass, captureBox);
            List<Object> orbsBefore = entitiesOfClass(level, orbClass, captureBox);

            // Destroy through the game mode's single-position boolean method, preferring destroyBlock.
            Method destroyBlock = findGameModeDestroyMethod(gameMode.getClass(), pos.getClass());
            if (destroyBlock == null) {
                return "FAILED: FakePlayer block-destruction method is unavailable.";
            }
            Object result = destroyBlock.invoke(gameMode, pos);
            if (!(result instanceof Boolean success)) {
                return "FAILED: FakePlayer returned an invalid destruction result.";
            }
            if (!success) {
                return "REFUSED: Forge or a protection event denied this block.";
            }
            if (sameLockedBlock(stateAt(level, pos), currentState, requested)) {
                return "FAILED: FakePlayer reported success but the block remained.";
            }

            try {
                captureNewDrops(maid, itemsBefore, entitiesOfClass(level, itemEntityClass, captureBox),
                        orbsBefore, entitiesOfClass(level, orbClass, captureBox));
            } catch (Throwable dropFailure) {
                reportFinalizationWarning("new-drop collection failed", dropFailure);
            }
        } catch (Throwable thrown) {
            return reportFinalizationFailure("FakePlayer destroy call failed", thrown);
        } finally {
            if (fakePlayer != null && mainHand != null && emptyHand != null) {
                try {
                    setItemInHand(fakePlayer, mainHand, emptyHand);
                } catch (Throwable cleanupFailure) {
                    reportFinalizationWarning("FakePlayer hand cleanup failed", cleanupFailure);
                }
            }
        }

        String blockName;
        try {
            blockName = MiningLegacyBridge.blockId(currentState);
        } catch (Throwable ignored) {
            blockName = null;
        }
        if (blockName == null || blockName.isBlank()) {
            blockName = requested == null || requested.isBlank() ? "requested block" : requested;
        }
        String toolName = requirement.choice != null && requirement.choice.display != null
                && !requirement.choice.display.isBlank()
                ? requirement.choice.display
                : "the selected tool";
        return "SUCCESS: mined " + blockName + " with " + toolName + ".";
    }

    /**
     * Builds a game profile whose UUID comes from the maid's UUID through UUID.nameUUIDFromBytes,
     * so the same maid always yields the same profile id. When the maid has no readable UUID, the
     * class name plus identity hash is used, which holds only for the current object.
     */
    private static Object createMiningProfile(Object maid) throws Exception {
        Object existing = MaidReflectionHelper.invokeFirst(maid, new String[]{"getUUID", "m_20148_"});
        String seed = existing instanceof UUID uuid
                ? uuid.toString()
                : maid.getClass().getName() + ":" + System.identityHashCode(maid);
        UUID profileId = UUID.nameUUIDFromBytes(("maid_upgrades:mining:" + seed).getBytes(StandardCharsets.UTF_8));
        Class<?> profileClass = Class.forName("com.mojang.authlib.GameProfile");
        Constructor<?> constructor = profileClass.getConstructor(UUID.class, String.class);
        return constructor.newInstance(profileId, "[MaidMiner]");
    }

    /**
     * Matches FakePlayerFactory.get by checking instances against its parameter types instead of
     * naming exact classes; a missing method raises NoSuchMethodException.
     */
    private static Object forgeFakePlayer(Object level, Object profile) throws Exception {
        Class<?> factoryClass = Class.forName("net.minecraftforge.common.util.FakePlayerFactory");
        for (Method method : factoryClass.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals("get")
                    && Modifier.isStatic(method.getModifiers())
                    && types.length == 2
                    && types[0].isInstance(level)
                    && types[1].isInstance(profile)) {
                method.setAccessible(true);
                return method.invoke(null, level, profile);
            }
        }
        throw new NoSuchMethodException("FakePlayerFactory.get(ServerLevel, GameProfile)");
    }

    /**
     * Walks from the fake player's class up through its superclasses and returns the first field
     * whose type is ServerPlayerGameMode or a subtype; null if none is found.
     */
    private static Object fakePlayerGameMode(Object fakePlayer) throws Exception {
        Class<?> gameModeClass = Class.forName("net.minecraft.server.level.ServerPlayerGameMode");
        Class<?> current = fakePlayer.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (gameModeClass.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return field.get(fakePlayer);
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Tries the named game-mode setter first, then any single-argument method that accepts
     * GameType and returns a boolean. Every failure is logged as a warning, so mining continues in
     * whatever mode the fake player already has.
     */
    private static void setSurvivalMode(Object gameMode) {
        try {
            Object survival = enumConstant("net.minecraft.world.level.GameType", "SURVIVAL");
            if (survival == null) {
                return;
            }
            Method change = findCompatibleNamedMethod(gameMode.getClass(),
                    new String[]{"changeGameModeForPlayer", "m_143473_"}, survival);
            if (change == null) {
                for (Method method : publicAndDeclaredMethods(gameMode.getClass())) {
                    Class<?>[] types = method.getParameterTypes();
                    if (types.length == 1
                            && types[0].isInstance(survival)
                            && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                        change = method;
                        break;
                    }
                }
            }
            if (change != null) {
                change.setAccessible(true);
                change.invoke(gameMode, survival);
            }
        } catch (Throwable thrown) {
            reportFinalizationWarning("FakePlayer survival-mode setup failed", thrown);
        }
    }

    /**
     * Returns null for a class that is not an enum or has no constant with that name; a missing
     * class raises ClassNotFoundException.
     */
    private static Object enumConstant(String className, String name) throws Exception {
        Class<?> type = Class.forName(className);
        Object[] constants = type.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            if (constant instanceof Enum<?> value && value.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    private static void setEntityPosition(Object entity, double x, double y, double z) throws Exception {
        invokeRequired(entity, new String[]{"setPos", "m_6034_"}, x, y, z);
    }

    private static void setItemInHand(Object entity, Object hand, Object stack) throws Exception {
        invokeRequired(entity, new String[]{"setItemInHand", "m_21008_"}, hand, stack);
    }

    /**
     * For a block at (10, 64, -3) this gives the box from (8, 62, -5) to (13, 67, 0); the +3 upper
     * bound covers the block's far edge plus two blocks.
     */
    private static Object newCaptureBox(Object pos) throws Exception {
        int x = MaidReflectionHelper.posX(pos);
        int y = MaidReflectionHelper.posY(pos);
        int z = MaidReflectionHelper.posZ(pos);
        Class<?> aabbClass = Class.forName("net.minecraft.world.phys.AABB");
        Constructor<?> constructor = aabbClass.getConstructor(double.class, double.class, double.class,
                double.class, double.class, double.class);
        // The block plus two blocks of margin on every side.
        return constructor.newInstance(x - 2.0, y - 2.0, z - 2.0, x + 3.0, y + 3.0, z + 3.0);
    }

    /**
     * Looks for a (Class, box) or (Class, box, Predicate) entity query. A three-argument form
     * replaces a two-argument one, and a three-argument method with a known query name ends the
     * search at once. The Predicate variant gets an always-true filter, and the results are copied
     * into a new list.
     */
    private static List<Object> entitiesOfClass(Object level, Class<?> type, Object box) throws Exception {
        Method chosen = null;
        for (Method method : publicAndDeclaredMethods(level.getClass())) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length < 2 || types.length > 3
                    || types[0] != Class.class
                    || !types[1].isInstance(box)
                    || (types.length == 3 && !Predicate.class.isAssignableFrom(types[2]))) {
                continue;
            }
            if (chosen == null || types.length == 3) {
                chosen = method;
            }
            if (types.length == 3 && (method.getName().equals("getEntitiesOfClass")
                    || method.getName().equals("m_6443_"))) {
                break;
            }
        }
        if (chosen == null) {
            throw new NoSuchMethodException("Level.getEntitiesOfClass");
        }
        chosen.setAccessible(true);
        Object result;
        if (chosen.getParameterCount() == 3) {
            Predicate<Object> allEntities = ignored -> true;
            result = chosen.invoke(level, type, box, allEntities);
        } else {
            result = chosen.invoke(level, type, box);
        }
        List<Object> values = new ArrayList<>();
        // A non-iterable result is an error rather than an empty list, so a wrong method match
        // cannot pass silently as finding no entities.
        if (!(result instanceof Iterable<?> iterable)) {
            throw new IllegalStateException("Level entity query returned a non-iterable value");
        }
        for (Object value : iterable) {
            values.add(value);
        }
        return values;
    }

    /**
     * Candidates take one parameter that accepts the position class and return a boolean. A method
     * named destroyBlock is returned at once; otherwise the last candidate found is used. A
     * failing setAccessible is ignored here, and any resulting invoke error surfaces in the
     * caller.
     */
    private static Method findGameModeDestroyMethod(Class<?> gameModeClass, Class<?> posClass) {
        Method fallback = null;
        for (Method method : publicAndDeclaredMethods(gameModeClass)) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length != 1
                    || !types[0].isAssignableFrom(posClass)
                    || (method.getReturnType() != boolean.class && method.getReturnType() != Boolean.class)) {
                continue;
            }
            if (method.getName().equals("destroyBlock")) {
                try {
                    method.setAccessible(true);
                } catch (Throwable ignored) {
                }
                return method;
            }
            fallback = method;
        }
        if (fallback != null) {
            try {
                fallback.setAccessible(true);
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }

    /**
     * True means the block is still present. Air means removed; readable ids are compared exactly;
     * otherwise the request string decides. A blank request therefore treats any non-air state as
     * the same block.
     */
    private static boolean sameLockedBlock(Object currentState, Object lockedState, String requested) {
        if (currentState == null) {
            // An unreadable state cannot prove removal, so it counts as unchanged.
            return true;
        }
        if (isAir(currentState)) {
            return false;
        }
        try {
            String lockedId = MiningLegacyBridge.blockId(lockedState);
            String currentId = MiningLegacyBridge.blockId(currentState);
            if (lockedId != null && currentId != null) {
                return lockedId.equals(currentId);
            }
        } catch (Throwable ignored) {
        }
        return matchesRequested(currentState, requested);
    }

    /**
     * Returns the first canDestroyBlock that takes one position-compatible parameter and returns a
     * boolean; public methods are searched before declared ones.
     */
    private static Method findNativePermissionMethod(Class<?> maidType, Class<?> posType) {
        for (Method method : publicAndDeclaredMethods(maidType)) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals("canDestroyBlock")
                    || types.length != 1
                    || !types[0].isAssignableFrom(posType)
                    || (method.getReturnType() != boolean.class && method.getReturnType() != Boolean.class)) {
                continue;
            }
            try {
                method.setAccessible(true);
            } catch (Throwable ignored) {
            }
            return method;
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static Method findNativeWorldDestroyMethod(
            Class<?> levelType, Object level, Object pos, Object lockedState) {
        for (Method method : publicAndDeclaredMethods(levelType)) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals("destroyBlock")
                    || types.length != 4
                    || !types[0].isInstance(level)
                    || !types[1].isInstance(pos)
                    || types[2] != boolean.class
                    || !types[3].isInstance(lockedState)
                    || (method.getReturnType() != boolean.class && method.getReturnType() != Boolean.class)) {
                continue;
            }
            try {
                method.setAccessible(true);
            } catch (Throwable ignored) {
            }
            return method;
        }
        return null;
    }

    /**
     * Returns null when the lookup fails, so drop collection goes ahead without block-entity data.
     */
    private static Object blockEntityAt(Object level, Object pos) {
        try {
            return MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockEntity", "m_7702_"}, pos);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Purely visual, so missing input or any lookup failure just skips the effect.
     */
    private static void emitBreakEffect(Object level, Object pos, Object destroyedState) {
        if (level == null || pos == null || destroyedState == null) {
            return;
        }
        try {
            Object block = MaidReflectionHelper.invokeFirst(destroyedState, new String[]{"getBlock", "m_60734_"});
            if (block == null) {
                return;
            }
            // The numeric state id is obtained through getId on the block's class, with the
            // destroyed state as the argument.
            Object id = MaidReflectionHelper.invokeFirst(block.getClass(),
                    new String[]{"getId", "m_49956_"}, destroyedState);
            if (id instanceof Number blockId) {
                // Level event 2001 plays the block-break effect for the given state id.
                MaidReflectionHelper.invokeFirst(level, new String[]{"levelEvent", "m_46796_"},
                        2001, pos, blockId.intValue());
            }
        } catch (Throwable ignored) {
            // The visual effect must not affect the server-side completion result.
        }
    }

    /**
     * Places the fluid state's legacy block at the position, so a fluid that shared the block's
     * space, as in a waterlogged block, remains after the block is gone. Only a true result from
     * setBlock counts as success.
     */
    private static boolean forceReplaceWithFluid(Object level, Object pos) {
        try {
            Object fluidState = MaidReflectionHelper.invokeFirst(level,
                    new String[]{"getFluidState", "m_6425_"}, pos);
            if (fluidState == null) {
                return false;
            }
            Object fluidBlock = MaidReflectionHelper.invokeFirst(fluidState,
                    new String[]{"createLegacyBlock", "m_76188_"});
            if (fluidBlock == null) {
                return false;
            }
            Object result = MaidReflectionHelper.invokeFirst(level,
                    new String[]{"setBlock", "m_7731_"}, pos, fluidBlock, 3);
            return Boolean.TRUE.equals(result);
        } catch (Throwable thrown) {
            reportFinalizationWarning("verified direct block replacement failed", thrown);
            return false;
        }
    }

    /**
     * Long.MIN_VALUE means the time is unknown; callers check for it before comparing ticks.
     */
    private static long gameTime(Object level) {
        try {
            Object result = MaidReflectionHelper.invokeFirst(level, new String[]{"getGameTime", "m_46467_"});
            return result instanceof Number number ? number.longValue() : Long.MIN_VALUE;
        } catch (Throwable ignored) {
            return Long.MIN_VALUE;
        }
    }

    private static void logFinalResult(MiningProgress progress, String result) {
        if (progress == null) {
            return;
        }
        System.out.println("[Maid Upgrades] Maid mining finalizer at "
                + progress.x + "," + progress.y + "," + progress.z
                + " -> " + (result == null ? "REFUSED: no result" : result));
    }

    /**
     * New entities are found by reference identity against the earlier snapshot, so only drops
     * that appeared after the snapshot are moved.
     */
    private static void captureNewDrops(Object maid, List<Object> itemsBefore, List<Object> itemsAfter,
                                        List<Object> orbsBefore, List<Object> orbsAfter) {
        Set<Object> oldItems = identitySet(itemsBefore);
        // Looked up once for all items; a null inventory leaves the items where they lie.
        Object inventory = availableInventory(maid);
        for (Object item : itemsAfter) {
            if (item == null || oldItems.contains(item)) {
                continue;
            }
            try {
                setEntityPosition(item,
                        MaidReflectionHelper.x(maid),
                        MaidReflectionHelper.y(maid),
                        MaidReflectionHelper.z(maid));
                collectItemEntity(item, inventory);
            } catch (Throwable thrown) {
                reportFinalizationWarning("item drop transfer failed", thrown);
            }
        }

        Set<Object> oldOrbs = identitySet(orbsBefore);
        for (Object orb : orbsAfter) {
            if (orb == null || oldOrbs.contains(orb)) {
                continue;
            }
            try {
                // Prefer the maid's own orb pickup; otherwise move the orb to the maid.
                Method pickup = findCompatibleNamedMethod(maid.getClass(), new String[]{"pickupXPOrb"}, orb);
                if (pickup != null) {
                    pickup.setAccessible(true);
                    pickup.invoke(maid, orb);
                } else {
                    setEntityPosition(orb,
                            MaidReflectionHelper.x(maid),
                            MaidReflectionHelper.y(maid),
                            MaidReflectionHelper.z(maid));
                }
            } catch (Throwable thrown) {
                reportFinalizationWarning("experience transfer failed", thrown);
            }
        }
    }

    /**
     * A null list gives an empty set, so every entity after the event counts as new.
     */
    private static Set<Object> identitySet(List<Object> values) {
        Set<Object> identities = Collections.newSetFromMap(new IdentityHashMap<>());
        if (values != null) {
            identities.addAll(values);
        }
        return identities;
    }

    private static Object availableInventory(Object maid) {
        try {
            return invokeRequired(maid, new String[]{"getAvailableInv"}, false);
        } catch (Throwable thrown) {
            reportFinalizationWarning("maid inventory lookup failed", thrown);
            return null;
        }
    }

    /**
     * An entity with an empty stack is discarded outright. Otherwise the stack is offered to each
     * slot in turn. The insert method is resolved on the first slot and reused. The entity's stack
     * is rewritten after every slot, so an exception part-way leaves it holding exactly what has
     * not been inserted.
     */
    private static void collectItemEntity(Object entity, Object inventory) throws Exception {
        Object stackValue = invokeRequired(entity, new String[]{"getItem", "m_32055_"});
        if (stackValue == null || isEmptyStack(stackValue)) {
            discardEntity(entity);
            return;
        }
        if (inventory == null) {
            // Leave the item entity in the world rather than destroying it.
            return;
        }
        Object slotsValue = invokeRequired(inventory, new String[]{"getSlots"});
        if (!(slotsValue instanceof Number slots)) {
            throw new IllegalStateException("maid inventory returned an invalid slot count");
        }
        Object stack = stackValue;
        Method insert = null;
        // For example, 64 items where slot 0 takes 20 leave 44 on the entity; the loop moves on to
        // slot 1 with the 44.
        for (int slot = 0; slot < slots.intValue(); slot++) {
            if (insert == null) {
                insert = findCompatibleNamedMethod(inventory.getClass(), new String[]{"insertItem"},
                        slot, stack, false);
                if (insert == null) {
                    throw new NoSuchMethodException("IItemHandler.insertItem");
                }
                insert.setAccessible(true);
            }
            Object remainder = insert.invoke(inventory, slot, stack, false);
            if (remainder == null) {
                throw new IllegalStateException("maid inventory returned a null remainder");
            }
            stack = remainder;
            if (isEmptyStack(stack)) {
                discardEntity(entity);
                return;
            }
            setEntityItem(entity, stack);
        }
        // Keep the remainder that did not fit on the item entity.
        setEntityItem(entity, stack);
    }

    /**
     * Uses isEmpty when it returns a Boolean, then a count of zero or less; if both fail the stack
     * counts as non-empty.
     */
    private static boolean isEmptyStack(Object stack) {
        try {
            Object value = invokeRequired(stack, new String[]{"isEmpty", "m_41619_"});
            if (value instanceof Boolean empty) {
                return empty;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object count = invokeRequired(stack, new String[]{"getCount", "m_41613_"});
            return count instanceof Number number && number.intValue() <= 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void setEntityItem(Object entity, Object stack) throws Exception {
        invokeRequired(entity, new String[]{"setItem", "m_32039_"}, stack);
    }

    private static void discardEntity(Object entity) throws Exception {
        invokeRequired(entity, new String[]{"discard", "m_146870_"});
    }

    /**
     * Unlike the lenient lookups elsewhere, a missing method throws NoSuchMethodException naming
     * the class and every tried name, such as "…ItemEntity.getItem/m_32055_".
     */
    private static Object invokeRequired(Object target, String[] names, Object... arguments) throws Exception {
        Method method = findCompatibleNamedMethod(target.getClass(), names, arguments);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "."
                    + String.join("/", names));
        }
        method.setAccessible(true);
        return method.invoke(target, arguments);
    }

    /**
     * Names are tried in order, and within a name the first method whose parameter count and types
     * accept the arguments wins; a later name is tried only when an earlier one has no match.
     */
    private static Method findCompatibleNamedMethod(Class<?> type, String[] names, Object... arguments) {
        for (String name : names) {
            for (Method method : publicAndDeclaredMethods(type)) {
                if (!method.getName().equals(name)
                        || method.getParameterCount() != arguments.length) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                boolean compatible = true;
                for (int index = 0; index < parameterTypes.length; index++) {
                    if (!accepts(parameterTypes[index], arguments[index])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * null fits any reference parameter but no primitive one. Primitive parameters need the exact
     * boxed type with no widening, so an Integer argument matches int but not long.
     */
    private static boolean accepts(Class<?> parameterType, Object argument) {
        if (argument == null) {
            return !parameterType.isPrimitive();
        }
        if (!parameterType.isPrimitive()) {
            return parameterType.isInstance(argument);
        }
        return parameterType == boolean.class && argument instanceof Boolean
                || parameterType == byte.class && argument instanceof Byte
                || parameterType == short.class && argument instanceof Short
                || parameterType == int.class && argument instanceof Integer
                || parameterType == long.class && argument instanceof Long
                || parameterType == float.class && argument instanceof Float
                || parameterType == double.class && argument instanceof Double
                || parameterType == char.class && argument instanceof Character;
    }

    /**
     * Public methods, including inherited interface methods, come first, followed by the declared
     * methods of each class up the superclass chain, private ones included. Duplicates are
     * possible, and lookups take the first match.
     */
    private static List<Method> publicAndDeclaredMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        Collections.addAll(methods, type.getMethods());
        Class<?> current = type;
        while (current != null) {
            Collections.addAll(methods, current.getDeclaredMethods());
            current = current.getSuperclass();
        }
        return methods;
    }

    public static void clearPersistentMining(Object maid) {
        MiningProgress progress = null;
        synchronized (MINING_PROGRESS) {
            if (maid != null) progress = MINING_PROGRESS.get(maid);
        }
        // Unfinished work is suspended rather than removed: the crack is cleared, and the tick is
        // recorded so ensureTarget can resume or expire it. Finished or absent state is removed.
        if (progress != null && !progress.finalizationAttempted) {
            if (progress.lastStage >= 0) sendCrack(progress, -1);
            // -2 means no crack is shown; on resume the first stage computed differs from it, so
            // the crack is sent again.
            progress.lastStage = -2;
            progress.suspended = true;
            // With no level yet, gameTime yields Long.MIN_VALUE, and such a suspension never times
            // out in ensureTarget.
            progress.suspendedAtGameTick = gameTime(progress.level);
        } else {
            removeProgress(maid, true);
        }
        try {
            GradualBlockBreakService.clear(maid);
        } catch (Throwable ignored) {
        }
    }

    private static void hardClearPersistentMining(Object maid) {
        removeProgress(maid, true);
        try {
            GradualBlockBreakService.clear(maid);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns the maid toward a point through its look control and also sets head rotation and pitch
     * directly, so the facing updates on the current tick. Any failure is ignored.
     */
    public static void lookAtTarget(Object maid, double x, double y, double z) {
        if (maid == null) {
            return;
        }
        try {
            Object lookControl = MaidReflectionHelper.invokeFirst(maid, new String[]{"getLookControl", "m_21563_"});
            invokeLookControl(lookControl, x, y, z);

            double eyeY = eyeY(maid);
            double dx = x - MaidReflectionHelper.x(maid);
            double dy = y - eyeY;
            double dz = z - MaidReflectionHelper.z(maid);
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Convert the direction into Minecraft yaw and a clamped pitch.
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
            // A point above the eyes gives a negative pitch (looking up); for dy = 1 and a
            // horizontal distance of 1 the pitch is -45, and the result is held within ±80.
            float pitch = Math.max(-80.0F, Math.min(80.0F,
                    (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.0001D, horizontal)))));

            MaidReflectionHelper.invokeFirst(maid, new String[]{"setYHeadRot", "m_5616_"}, yaw);
            MaidReflectionHelper.invokeFirst(maid, new String[]{"setXRot", "m_146926_"}, pitch);

            // Only targets close to the maid also turn the body.
            double distanceSq = dx * dx + dy * dy + dz * dz;
            // A squared distance of 10.25 is a radius of 3.2 blocks; within it the body also turns
            // to face the target.
            if (distanceSq <= 10.25D) {
                MaidReflectionHelper.invokeFirst(maid, new String[]{"setYRot", "m_146922_"}, yaw);
                MaidReflectionHelper.invokeFirst(maid, new String[]{"setYBodyRot", "m_5618_"}, yaw);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A face counts only if the neighbour behind it is passable and the sampled line from the
     * maid's eyes reaches a point just outside that face. For the top face that point is (x+0.5,
     * y+1.001, z+0.5).
     */
    private static boolean hasVisibleFace(Object maid, Object level, int x, int y, int z) {
        double eyeX = MaidReflectionHelper.x(maid);
        double eyeY = eyeY(maid);
        double eyeZ = MaidReflectionHelper.z(maid);
        for (int[] face : EXPOSED_FACES) {
            if (!MiningDetectionFix.isDetectionPassable(stateAt(level,
                    newBlockPos(x + face[0], y + face[1], z + face[2])))) {
                continue;
            }
            double targetX = x + 0.5D + face[0] * 0.501D;
            double targetY = y + 0.5D + face[1] * 0.501D;
            double targetZ = z + 0.5D + face[2] * 0.501D;
            if (lineIsClear(level, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, x, y, z)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasExposedFace(Object level, int x, int y, int z) {
        for (int[] face : EXPOSED_FACES) {
            if (MiningDetectionFix.isDetectionPassable(stateAt(level,
                    newBlockPos(x + face[0], y + face[1], z + face[2])))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets requiredTicks to ceil(max(1, hardness) * 30 / max(1, toolSpeed)), held within 60..240.
     * Hardness 1.5 at speed 6 gives 8 and is raised to 60; hardness 50 at speed 8 gives 188;
     * hardness 50 at speed 1 gives 1500 and is capped at 240. It returns an error string, or null
     * on success.
     */
    private static String initializePersistentTiming(Object maid, Object level, Object pos,
                                                     Object blockState, MiningProgress progress) {
        float hardness = number(MaidReflectionHelper.invokeFirst(blockState,
                new String[]{"getDestroySpeed", "m_60800_"}, level, pos), 1.0F);
        if (hardness < 0.0F) {
            return "REFUSED: The target block is unbreakable.";
        }
        // Zero hardness takes the fixed 20 ticks and skips the tool check entirely.
        if (hardness == 0.0F) {
            progress.requiredTicks = ZERO_HARDNESS_BREAK_TICKS;
            return null;
        }

        UniversalMiningCompat.ToolCheck check;
        try {
            check = UniversalMiningCompat.checkTool(maid, blockState);
        } catch (Throwable thrown) {
            // An exception from the tool check is handled like a missing tool and turns into a
            // NEED_TOOL result.
            check = null;
        }
        if (check == null) {
            return "NEED_TOOL: No compatible tool could be verified.";
        }
        if (!check.ok()) {
            return check.message;
        }

        float speed = 1.0F;
        if (check.choice != null) {
            speed = Math.max(1.0F, check.choice.speed);
        }
        int ticks = (int) Math.ceil(Math.max(1.0D, hardness) * 30.0D / Math.max(1.0D, speed));
        progress.requiredTicks = Math.max(MIN_ADAPTED_BREAK_TICKS,
                Math.min(VANILLA_DOOR_BREAK_TICKS, ticks));
        return null;
    }

    /**
     * startLogged is cleared only when the target resets, so each target logs its start once.
     */
    private static void logMiningStart(MiningProgress progress, String requested) {
        if (progress == null || progress.startLogged) {
            return;
        }
        progress.startLogged = true;
        String productName = requested == null || requested.isBlank() ? "requested block" : requested;
        System.out.println("[Maid Upgrades] Zombie-style mining started at "
                + progress.x + "," + progress.y + "," + progress.z
                + " for " + productName + "; duration=" + progress.requiredTicks + " ticks.");
    }

    /**
     * computeIfAbsent runs under the map's own lock, so concurrent callers for one maid get the
     * same MiningProgress.
     */
    private static MiningProgress progressFor(Object maid) {
        synchronized (MINING_PROGRESS) {
            return MINING_PROGRESS.computeIfAbsent(maid, ignored -> new MiningProgress());
        }
    }

    /**
     * When clearCrack is set, a visible crack (stage 0..9) is removed before the state is
     * discarded.
     */
    private static void removeProgress(Object maid, boolean clearCrack) {
        if (maid == null) {
            return;
        }
        MiningProgress progress;
        synchronized (MINING_PROGRESS) {
            progress = MINING_PROGRESS.remove(maid);
        }
        if (clearCrack && progress != null && progress.lastStage >= 0) {
            sendCrack(progress, -1);
        }
    }

    /**
     * Does nothing once the weakly held maid has been collected. When the maid has no readable
     * entity id, its identity hash is used as the breaker id. A stage outside 0..9, here -1,
     * removes the crack.
     */
    private static void sendCrack(MiningProgress progress, int stage) {
        Object maid = progress == null || progress.maid == null ? null : progress.maid.get();
        if (progress == null || progress.level == null || progress.pos == null || maid == null) {
            return;
        }
        try {
            Object id = MaidReflectionHelper.invokeFirst(maid, new String[]{"getId", "m_19879_"});
            int entityId = id instanceof Number number ? number.intValue()
                    : System.identityHashCode(maid);
            MaidReflectionHelper.invokeFirst(progress.level, new String[]{"destroyBlockProgress", "m_6801_"},
                    entityId, progress.pos, stage);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Samples the segment five times per block of length, skipping the exact start and end points;
     * a length of 3 gives 15 samples at fractions 1/15 through 14/15. A sample inside the target
     * block means the line passes through the block itself from another side, so that face is not
     * visible.
     */
    private static boolean lineIsClear(Object level,
                                       double startX, double startY, double startZ,
                                       double endX, double endY, double endZ,
                                       int targetX, int targetY, int targetZ) {
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int samples = Math.max(1, (int) Math.ceil(length * 5.0D));
        int previousX = Integer.MIN_VALUE;
        int previousY = Integer.MIN_VALUE;
        int previousZ = Integer.MIN_VALUE;
        for (int sample = 1; sample < samples; sample++) {
            double fraction = (double) sample / samples;
            int x = floor(startX + dx * fraction);
            int y = floor(startY + dy * fraction);
            int z = floor(startZ + dz * fraction);
            // Consecutive samples in the same cell are checked once, which saves repeated state
            // lookups.
            if (x == previousX && y == previousY && z == previousZ) {
                continue;
            }
            previousX = x;
            previousY = y;
            previousZ = z;
            if (x == targetX && y == targetY && z == targetZ) {
                return false;
            }
            Object state = stateAt(level, newBlockPos(x, y, z));
            if (!MiningDetectionFix.isDetectionPassable(state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null on missing input, when no method is found, or when the call throws; callers
     * treat null as an unknown state.
     */
    private static Object stateAt(Object level, Object pos) {
        if (level == null || pos == null) {
            return null;
        }
        Method method;
        try {
            // The cache is keyed only by level class, so the position class seen on the first
            // lookup decides the cached method.
            synchronized (GET_BLOCK_STATE) {
                method = GET_BLOCK_STATE.get(level.getClass());
                if (method == null) {
                    method = findBlockStateMethod(level.getClass(), pos.getClass());
                    if (method != null) {
                        method.setAccessible(true);
                        GET_BLOCK_STATE.put(level.getClass(), method);
                    }
                }
            }
            return method == null ? null : method.invoke(level, pos);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A blank request matches any readable state. FlexibleMiningQuery decides first; an exact id
     * comparison is used only when it throws.
     */
    private static boolean matchesRequested(Object state, String requested) {
        if (state == null) {
            return false;
        }
        if (requested == null || requested.isBlank()) {
            return true;
        }
        try {
            // Use the flexible query matcher; fall back to an exact block id comparison.
            return FlexibleMiningQuery.matchesBlockState(state, requested);
        } catch (Throwable ignored) {
        }
        try {
            return requested.equals(MiningLegacyBridge.blockId(state));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Logs the root cause and returns a REFUSED result; the phase "tool verification failed" gives
     * "REFUSED: progressive mining tool verification failed."
     */
    private static String reportFinalizationFailure(String phase, Throwable thrown) {
        Throwable root = rootCause(thrown);
        String message = root == null
                ? "unknown error"
                : root.getClass().getSimpleName()
                + (root.getMessage() == null || root.getMessage().isBlank() ? "" : ": " + root.getMessage());
        System.err.println("[Maid Upgrades] Progressive mining finalization failed during "
                + phase + " (" + message + ")");
        return "REFUSED: progressive mining " + phase + ".";
    }

    private static void reportFinalizationWarning(String phase, Throwable thrown) {
        Throwable root = rootCause(thrown);
        String message = root == null
                ? "unknown error"
                : root.getClass().getSimpleName()
                + (root.getMessage() == null || root.getMessage().isBlank() ? "" : ": " + root.getMessage());
        System.err.println("[Maid Upgrades] Progressive mining warning during "
                + phase + " (" + message + ")");
    }

    /**
     * Follows the cause chain at most eight steps and stops at a throwable that names itself as
     * its cause, so cyclic chains end.
     */
    private static Throwable rootCause(Throwable thrown) {
        Throwable current = thrown;
        int depth = 0;
        while (current != null && current.getCause() != null
                && current.getCause() != current && depth++ < 8) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Declared methods up the superclass chain are searched first; public methods come last, so
     * one inherited only through an interface is still found.
     */
    private static Method findBlockStateMethod(Class<?> levelType, Class<?> posType) {
        Class<?> current = levelType;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if ((method.getName().equals("getBlockState") || method.getName().equals("m_8055_"))
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(posType)) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        for (Method method : levelType.getMethods()) {
            if ((method.getName().equals("getBlockState") || method.getName().equals("m_8055_"))
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(posType)) {
                return method;
            }
        }
        return null;
    }

    /**
     * When the constructor cannot be resolved or called, creation falls back to
     * MaidReflectionHelper.newBlockPos.
     */
    private static Object newBlockPos(int x, int y, int z) {
        try {
            Constructor<?> constructor = blockPosConstructor;
            if (constructor == null) {
                synchronized (MiningV2FixSupport.class) {
                    constructor = blockPosConstructor;
                    if (constructor == null) {
                        Class<?> posType = Class.forName("net.minecraft.core.BlockPos");
                        constructor = posType.getDeclaredConstructor(int.class, int.class, int.class);
                        constructor.setAccessible(true);
                        blockPosConstructor = constructor;
                    }
                }
            }
            return constructor.newInstance(x, y, z);
        } catch (Throwable ignored) {
            return MaidReflectionHelper.newBlockPos(x, y, z);
        }
    }

    /**
     * A Boolean from isAir is used directly; otherwise ids ending in ":air", plus cave and void
     * air, count. An unreadable state is never air.
     */
    private static boolean isAir(Object state) {
        if (state == null) {
            return false;
        }
        try {
            Object result = MaidReflectionHelper.invokeFirst(state, new String[]{"isAir", "m_60795_"});
            if (result instanceof Boolean b) {
                return b;
            }
            String id = MiningLegacyBridge.blockId(state);
            return id != null && (id.endsWith(":air") || id.equals("minecraft:cave_air")
                    || id.equals("minecraft:void_air"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Falls back from getEyeY, to feet height plus eye height, to feet height plus one block.
     */
    private static double eyeY(Object maid) {
        try {
            Object value = MaidReflectionHelper.invokeFirst(maid, new String[]{"getEyeY", "m_20188_"});
            if (value instanceof Number number) return number.doubleValue();
            value = MaidReflectionHelper.invokeFirst(maid, new String[]{"getEyeHeight", "m_20192_"});
            if (value instanceof Number number) {
                return MaidReflectionHelper.y(maid) + number.doubleValue();
            }
        } catch (Throwable ignored) {
        }
        return MaidReflectionHelper.y(maid) + 1.0D;
    }

    /**
     * Prefers a (double, double, double, float, float) method, found from the concrete class
     * upward, and calls it with 35 for both floats. Otherwise it uses the last three-double method
     * seen during the scan.
     */
    private static void invokeLookControl(Object lookControl, double x, double y, double z) {
        if (lookControl == null) {
            return;
        }
        Method fallback = null;
        try {
            for (Class<?> type = lookControl.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    if (types.length == 5 && types[0] == double.class && types[1] == double.class
                            && types[2] == double.class && types[3] == float.class && types[4] == float.class) {
                        method.setAccessible(true);
                        method.invoke(lookControl, x, y, z, 35.0F, 35.0F);
                        return;
                    }
                    if (types.length == 3 && types[0] == double.class && types[1] == double.class
                            && types[2] == double.class) {
                        fallback = method;
                    }
                }
            }
            if (fallback != null) {
                fallback.setAccessible(true);
                fallback.invoke(lookControl, x, y, z);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Failure readFailure(Object controller) {
        if (controller == null) {
            return Failure.NONE;
        }
        try {
            ControllerFields fields;
            synchronized (CONTROLLER_FIELDS) {
                fields = CONTROLLER_FIELDS.computeIfAbsent(controller.getClass(), ControllerFields::new);
            }
            boolean active = fields.tick.getInt(controller) < fields.failedUntilTick.getInt(controller);
            return active ? new Failure(fields.failedX.getInt(controller), fields.failedY.getInt(controller),
                    fields.failedZ.getInt(controller), true) : Failure.NONE;
        } catch (Throwable ignored) {
            return Failure.NONE;
        }
    }

    private static int[][] buildOffsets() {
        return MiningDetectionFix.buildOffsets();
    }

    private static Boolean bool(Object value) {
        return value instanceof Boolean b ? b : null;
    }

    private static float number(Object value, float fallback) {
        return value instanceof Number number ? number.floatValue() : fallback;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static Field field(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new IllegalStateException("Missing controller field: " + name);
    }

    private static int offsetY(int[] offset) {
        return offset[1];
    }

    private static int absOffsetY(int[] offset) {
        return Math.abs(offset[1]);
    }

    private static int offsetDistanceSquared(int[] offset) {
        return offset[0] * offset[0] + offset[1] * offset[1] + offset[2] * offset[2];
    }

    private static ScanState newScanState(Object level) {
        return new ScanState();
    }

    private record Failure(int x, int y, int z, boolean active) {
        static final Failure NONE = new Failure(0, 0, 0, false);

        boolean isCoolingDown(int px, int py, int pz) {
            return active && x == px && y == py && z == pz;
        }
    }

    private static final class ScanState {
        Object level;
        String requested = "";
        int baseX;
        int baseY;
        int baseZ;
        int cursor;

        boolean matches(Object newLevel, String newRequested, int newBaseX, int newBaseY, int newBaseZ) {
            return level == newLevel
                    && requested.equals(newRequested)
                    && Math.abs(newBaseX - baseX) <= 2
                    && Math.abs(newBaseY - baseY) <= 2
                    && Math.abs(newBaseZ - baseZ) <= 2;
        }

        void reset(Object newLevel, String newRequested, int newBaseX, int newBaseY, int newBaseZ) {
            level = newLevel;
            requested = newRequested;
            baseX = newBaseX;
            baseY = newBaseY;
            baseZ = newBaseZ;
            cursor = 0;
        }
    }

    private static final class ControllerFields {
        final Field tick;
        final Field failedX;
        final Field failedY;
        final Field failedZ;
        final Field failedUntilTick;

        ControllerFields(Class<?> type) {
            tick = field(type, "tick");
            failedX = field(type, "failedX");
            failedY = field(type, "failedY");
            failedZ = field(type, "failedZ");
            failedUntilTick = field(type, "failedUntilTick");
        }
    }

    private static final class MiningProgress {
        /**
         * Weak, so the progress entry never keeps the maid alive; sendCrack reads it back for the
         * entity id.
         */
        WeakReference<Object> maid;
        Object level;
        Object pos;
        String requested;
        /**
         * Starts at Integer.MIN_VALUE, so the first ensureTarget never matches a real position and
         * always resets.
         */
        int x = Integer.MIN_VALUE;
        int y = Integer.MIN_VALUE;
        int z = Integer.MIN_VALUE;
        int progressTicks;
        int requiredTicks;
        /**
         * -2 means no crack sent since the last reset or suspension, -1 means the crack was
         * cleared after finalizing, and 0..9 is the stage shown; only 0..9 causes a clear to be
         * sent.
         */
        int lastStage = -2;
        int levelBaseInterval = 8;
        int occludedTicks;
        long lastProcessedGameTick = Long.MIN_VALUE;
        long suspendedAtGameTick = Long.MIN_VALUE;
        boolean toolPrepared;
        boolean finalizationAttempted;
        boolean suspended;
        boolean resumeLogged;
        boolean startLogged;
        String finalResult;

        void ensureTarget(Object newLevel, int newX, int newY, int newZ) {
            ensureTarget(newLevel, newX, newY, newZ, null);
        }

        /**
         * Keeps progress when the level and coordinates match, the requests agree and any
         * suspension is still fresh. Suspended at tick 1000, a call at 1100 resumes but one at
         * 1101 resets. A null request on either side counts as agreeing.
         */
        void ensureTarget(Object newLevel, int newX, int newY, int newZ, String newRequested) {
            boolean sameTarget = level == newLevel && x == newX && y == newY && z == newZ;
            boolean sameRequest = newRequested == null || requested == null || requested.equals(newRequested);
            long currentGameTime = gameTime(newLevel);
            boolean timedOut = suspended && suspendedAtGameTick != Long.MIN_VALUE
                    && currentGameTime != Long.MIN_VALUE
                    && currentGameTime - suspendedAtGameTick > TARGET_REFRESH_GRACE_TICKS;
            if (sameTarget && sameRequest && !timedOut) {
                // A call without a request followed by one with a request adopts the request
                // without losing progress.
                if (requested == null && newRequested != null) {
                    requested = newRequested;
                }
                if (suspended) {
                    suspended = false;
                    if (!resumeLogged && progressTicks > 0) {
                        resumeLogged = true;
                        System.out.println("[Maid Upgrades] Zombie-style mining resumed at "
                                + x + "," + y + "," + z
                                + " after a controller target refresh; progress="
                                + progressTicks + "/" + requiredTicks + ".");
                    }
                }
                return;
            }
            // New target, changed request or expired suspension: clear the old crack and reset all progress.
            if (lastStage >= 0) {
                sendCrack(this, -1);
            }
            level = newLevel;
            // The position is rebuilt from the integer coordinates; breakGraduallyVisible replaces
            // it with the caller's own position object.
            pos = newBlockPos(newX, newY, newZ);
            requested = newRequested;
            x = newX;
            y = newY;
            z = newZ;
            progressTicks = 0;
            requiredTicks = 0;
            lastStage = -2;
            levelBaseInterval = 8;
            occludedTicks = 0;
            // Reset so the first call after a reset is always processed, even within the same game
            // tick.
            lastProcessedGameTick = Long.MIN_VALUE;
            suspendedAtGameTick = Long.MIN_VALUE;
            toolPrepared = false;
            finalizationAttempted = false;
            suspended = false;
            resumeLogged = false;
            startLogged = false;
            finalResult = null;
        }
    }
}
