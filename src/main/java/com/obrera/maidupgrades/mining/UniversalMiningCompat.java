/*
 * Turns a player's block name or registry id into a loaded block, picks the best tool a maid
 * carries for a block state, and breaks a block with it. Every game call goes through the Forge
 * block registry, reached by reflection, and MaidReflectionHelper.invokeFirst, which tries a list
 * of alternative method names. resolveBlock either looks up an exact id or scores every registry
 * entry through normalize, tokens and score, and it rejects matches that are too close to call.
 * breakAt calls checkTool, collects drops through MiningDropCollector, then destroys the block.
 * Outcomes are strings or small result objects whose messages start with prefixes such as SUCCESS,
 * FAILED, REFUSED or NEED_TOOL.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class UniversalMiningCompat {
    private static final int EXACT_PATH = 960;
    private static final int EXACT_DISPLAY = 950;
    private static final int EXACT_ID = 940;
    private static final int EXACT_PATH_WITHOUT_SUFFIX = 930;
    private static final int STRONG_CONTAINS = 820;
    private static final int ALL_TOKENS = 760;
    /**
     * If the best score is under 900 and the runner-up is within this margin, the query is
     * reported as ambiguous. For example, 820 against 760 is a gap of 60, which counts as
     * ambiguous.
     */
    private static final int AMBIGUITY_MARGIN = 90;
    /**
     * Lowest score kept as a candidate; the single-token tier (570) passes and a non-match (0)
     * does not.
     */
    private static final int MIN_ACCEPTED_SCORE = 560;

    /**
     * Caches filled lazily; a failed lookup is not cached, so it is retried on the next call.
     */
    private static volatile Object BLOCK_REGISTRY;
    private static volatile Class<?> RESOURCE_LOCATION;

    private UniversalMiningCompat() {
    }

    static ResolveResult resolveBlock(String raw) {
        String query = raw == null ? "" : raw.trim();
        if (query.isBlank()) {
            return ResolveResult.error("BLOCK_NOT_FOUND: No block name was supplied.");
        }
        Object registry = blockRegistry();
        if (registry == null) {
            return ResolveResult.error("ERROR: The loaded block registry is unavailable.");
        }
        // Input with a colon after the first character and no spaces is treated as an exact
        // registry id, with no fuzzy fallback. So "minecraft:stone" takes this path, while
        // ":stone" or "oak log" go on to scoring.
        String lowered = query.toLowerCase(Locale.ROOT).trim();
        if (lowered.indexOf(':') > 0 && lowered.indexOf(' ') < 0) {
            Object exact = registryValue(registry, lowered);
            // Both a missing entry and an air entry count as not found.
            if (exact == null || isAir(exact)) {
                return ResolveResult.error("BLOCK_NOT_FOUND: No loaded block has registry id '" + query + "'. Ask the player for another block name or id; do not invent a namespace.");
            }
            String id = registryKey(registry, exact);
            return new ResolveResult(exact, id, displayName(exact), null);
        }

        // Fuzzy path: the query is normalized once, then compared against every loaded block's id,
        // path and display name.
        String normalized = normalize(query);
        if (normalized.isBlank()) {
            return ResolveResult.error("BLOCK_NOT_FOUND: No useful block name was supplied.");
        }
        Set<String> queryTokens = tokens(normalized);
        ArrayList<Candidate> candidates = new ArrayList<>();
        Collection<?> values = registryValues(registry);
        for (Object block : values) {
            if (block == null || isAir(block)) {
                continue;
            }
            String id = registryKey(registry, block);
            if (id == null || id.isBlank()) {
                continue;
            }
            // Path is the part after the first colon, e.g. "minecraft:oak_log" gives "oak_log"; an
            // id with no colon is used whole.
            String path = id.substring(id.indexOf(':') >= 0 ? id.indexOf(':') + 1 : 0);
            String display = displayName(block);
            int score = score(normalized, queryTokens, id, path, display);
            if (score >= MIN_ACCEPTED_SCORE) {
                candidates.add(new Candidate(block, id, display, score));
            }
        }
        if (candidates.isEmpty()) {
            return ResolveResult.error("BLOCK_NOT_FOUND: I could not match '" + query + "' to any block currently loaded by Minecraft/Forge. Ask the player to be more specific or provide a registry id if known.");
        }
        // Highest score first, then ties ordered by id, so the chosen block and the listed
        // alternatives are deterministic.
        candidates.sort(Comparator.<Candidate>comparingInt(c -> c.score).reversed().thenComparing(c -> c.id));
        Candidate best = candidates.get(0);
        // Collects every candidate sharing the top score, stopping at the first lower one thanks
        // to the sort.
        ArrayList<Candidate> ties = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate.score != best.score) {
                break;
            }
            ties.add(candidate);
        }
        // Ambiguous when two blocks share the top score, or when the best is not an exact match
        // (under 900) and the second is within the margin. For example, 930 against 820 is
        // accepted, but 820 against 776 is not.
        if (ties.size() > 1 || candidates.size() > 1 && best.score < 900 && best.score - candidates.get(1).score < AMBIGUITY_MARGIN) {
            LinkedHashSet<String> shown = new LinkedHashSet<>();
            // Lists at most six alternatives, stopping at the first one more than the margin below
            // the best; the set drops repeated labels and keeps their order.
            int maxShown = Math.min(6, candidates.size());
            int threshold = Math.max(MIN_ACCEPTED_SCORE, best.score - AMBIGUITY_MARGIN);
            for (int i = 0; i < candidates.size() && shown.size() < maxShown; i++) {
                Candidate c = candidates.get(i);
                if (c.score < threshold) {
                    break;
                }
                shown.add(c.id + " (" + c.display + ")");
            }
            return ResolveResult.error("AMBIGUOUS_BLOCK: '" + query + "' matches multiple loaded blocks: " + String.join(", ", shown) + ". Ask the player which one they mean; do not start Rompebloques yet.");
        }
        return new ResolveResult(best.block, best.id, best.display, null);
    }

    static Object defaultState(Object block) {
        return block == null ? null : MaidReflectionHelper.invokeFirst(block, new String[]{"defaultBlockState", "getDefaultState", "m_49966_"});
    }

    /**
     * Refuses air and fluids first, then ranks every carried stack for the block and reports which
     * tool family the block's mineable tag prefers. Without a usable stack on a block that does
     * not require one, it returns OK with no choice, meaning bare hands.
     */
    static ToolCheck checkTool(Object maid, Object state) {
        if (state == null) {
            return ToolCheck.error("ERROR: block state unavailable.");
        }
        Boolean air = bool(MaidReflectionHelper.invokeFirst(state, new String[]{"isAir", "m_60795_"}));
        if (Boolean.TRUE.equals(air)) {
            return ToolCheck.error("REFUSED: Air cannot be mined.");
        }
        Boolean liquid = bool(MaidReflectionHelper.invokeFirst(state, new String[]{"liquid", "m_60713_"}));
        if (Boolean.TRUE.equals(liquid)) {
            return ToolCheck.error("REFUSED: A fluid block is not a Rompebloques target.");
        }
        Object preferred = preferredAction(state);
        String preferredName = actionName(preferred);
        // Only an explicit true counts; if the call fails, the block is treated as not needing a
        // correct tool.
        boolean requiresCorrectTool = Boolean.TRUE.equals(bool(MaidReflectionHelper.invokeFirst(state, new String[]{"requiresCorrectToolForDrops", "m_60834_"})));

        ToolChoice best = null;
        boolean sawCorrectFamily = false;
        boolean sawMiningTool = false;
        for (Object stack : collectStacks(maid)) {
            if (isEmpty(stack)) {
                continue;
            }
            boolean correct = Boolean.TRUE.equals(bool(MaidReflectionHelper.invokeFirst(stack, new String[]{"isCorrectToolForDrops", "m_41735_"}, state)));
            // Speed defaults to 1.0, the bare-hand rate, when the stack gives no number.
            float speed = number(MaidReflectionHelper.invokeFirst(stack, new String[]{"getDestroySpeed", "m_41692_"}, state), 1.0F);
            boolean familyMatch = preferred != null && canPerform(stack, preferred);
            if (familyMatch) {
                sawCorrectFamily = true;
            }
            if (speed > 1.01F || correct || hasAnyMiningAction(stack)) {
                sawMiningTool = true;
            }
            // On blocks that require a correct tool, only stacks the block accepts for drops
            // count. Otherwise, if the block is tagged for a family, a family match, a speed above
            // 1.5 or correctness is enough. If it is untagged, familyMatch is false, so speed
            // above 1.01 or correctness decides.
            boolean usable = requiresCorrectTool
                    ? correct
                    : (preferred != null ? familyMatch || speed > 1.5F || correct : speed > 1.01F || correct || familyMatch);
            if (!usable) {
                continue;
            }
            // Correctness adds 10000 and a family match adds 2000, on top of speed × 100 with
            // speed at least 1. A correct pickaxe at speed 6 scores 12600, while a matching but
            // incorrect one at speed 2 scores 2200. Correctness wins unless the speed gap exceeds
            // about 80.
            double score = Math.max(1.0, speed) * 100.0D
                    + (correct ? 10_000.0D : 0.0D)
                    + (familyMatch ? 2_000.0D : 0.0D);
            // The comparison is strictly greater, so on equal scores the earlier stack wins: main
            // hand, then offhand, then inventory slots in order.
            if (best == null || score > best.score) {
                best = new ToolChoice(stack, speed, correct, familyMatch, score, stackName(stack));
            }
        }

        // A stack of the preferred family that still was not accepted for drops means its tier is
        // too low, so the message asks for a stronger tool rather than any tool.
        if (requiresCorrectTool && best == null) {
            String family = preferredName == null ? "a tool capable of harvesting this block" : article(preferredName) + preferredName;
            if (preferred != null && sawCorrectFamily) {
                return ToolCheck.error("NEED_BETTER_TOOL: The maid has the correct tool family but its harvest tier is too low. She needs a stronger " + preferredName + " that the block itself accepts for drops.");
            }
            return ToolCheck.error("NEED_TOOL: The block requires " + family + " accepted by its actual BlockState harvest rules. No suitable tool is currently available in the maid inventory.");
        }
        // Tagged blocks that don't strictly need a tool still refuse when nothing usable was
        // found, instead of falling back to bare hands.
        if (!requiresCorrectTool && preferred != null && best == null) {
            return ToolCheck.error("NEED_TOOL: This block is tagged to be mined with " + article(preferredName) + preferredName + ". Give the maid a compatible vanilla or modded tool exposing the matching Forge ToolAction.");
        }
        // A null choice with "OK" means mining proceeds bare-handed; ok() needs both the "OK"
        // message and fatal false.
        return best == null ? new ToolCheck(null, "OK", false, preferredName) : new ToolCheck(best, "OK", false, preferredName);
    }

    /**
     * Checks run before anything changes: target unchanged, not unbreakable, maid allowed, tool
     * acceptable. Only then are drops collected and the block destroyed, and the swing and tool
     * damage happen after a successful destroy.
     */
    static String breakAt(Object maid, Object level, Object pos, Object state, String expectedId) {
        if (maid == null || level == null || pos == null || state == null) {
            return "FAILED: target unavailable.";
        }
        String current = MiningLegacyBridge.blockId(state);
        // Compares against the id resolved earlier, so a block swapped in the meantime is not
        // mined by mistake.
        if (expectedId != null && !expectedId.equals(current)) {
            return "FAILED: target changed before mining.";
        }
        Object hardness = MaidReflectionHelper.invokeFirst(state, new String[]{"getDestroySpeed", "m_60800_"}, level, pos);
        // Negative hardness marks unbreakable blocks; if no number comes back, the check is
        // skipped.
        if (hardness instanceof Number number && number.floatValue() < 0.0F) {
            return "REFUSED: The target block is unbreakable.";
        }
        Object canDestroy = MaidReflectionHelper.invokeFirst(maid, new String[]{"canDestroyBlock"}, pos);
        // Only an explicit false refuses; a missing method or a non-Boolean result lets mining
        // continue.
        if (Boolean.FALSE.equals(canDestroy)) {
            return "REFUSED: The maid or another protection system does not allow destroying " + current + ".";
        }
        ToolCheck tool = checkTool(maid, state);
        if (!tool.ok()) {
            return tool.message;
        }
        // With no chosen tool, drop collection is done as if with an empty hand.
        Object toolStack = tool.choice == null ? MiningLegacyBridge.emptyStackCompat() : tool.choice.stack;
        Object blockEntity = MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockEntity", "m_7702_"}, pos);
        boolean customBreak = false;
        if (toolStack != null) {
            customBreak = MiningDropCollector.collectDirectly(maid, state, level, pos, blockEntity, toolStack);
        }
        // Drops already collected directly must not be dropped again by destroyBlock.
        Object destroyed = MaidReflectionHelper.invokeFirst(maid, new String[]{"destroyBlock"}, pos, !customBreak);
        // Only an explicit false result counts as failure.
        if (destroyed instanceof Boolean ok && !ok) {
            return "FAILED: Minecraft refused to destroy " + current + ".";
        }
        MiningLegacyBridge.swingCompat(maid);
        if (tool.choice != null) {
            MiningLegacyBridge.damageToolCompat(tool.choice.stack);
        }
        return "SUCCESS: broke " + current + " using " + (tool.choice == null ? "no special tool" : tool.choice.display) + ".";
    }

    /**
     * Accepts only soft blocks that can be cleared: hardness from 0 to 1.5, not air or fluid, and
     * either replaceable or tagged dirt, sand, leaves, glass or glass panes. Shovel-mineable
     * blocks also pass, but only up to hardness 0.8 and only when the Forge shovel action exists.
     */
    static boolean isSafeLightObstacle(Object state, Object level, Object pos) {
        if (state == null) {
            return false;
        }
        // An unknown hardness falls back to 999, which fails the range test, so unreadable blocks
        // are never treated as light.
        float hardness = number(MaidReflectionHelper.invokeFirst(state, new String[]{"getDestroySpeed", "m_60800_"}, level, pos), 999.0F);
        if (hardness < 0.0F || hardness > 1.5F) {
            return false;
        }
        if (Boolean.TRUE.equals(bool(MaidReflectionHelper.invokeFirst(state, new String[]{"isAir", "m_60795_"})))) {
            return false;
        }
        if (Boolean.TRUE.equals(bool(MaidReflectionHelper.invokeFirst(state, new String[]{"liquid", "m_60713_"})))) {
            return false;
        }
        if (Boolean.TRUE.equals(bool(MaidReflectionHelper.invokeFirst(state, new String[]{"canBeReplaced", "m_60629_"})))) {
            return true;
        }
        return tagged(state, "net.minecraft.tags.BlockTags", "DIRT")
                || tagged(state, "net.minecraft.tags.BlockTags", "SAND")
                || tagged(state, "net.minecraft.tags.BlockTags", "LEAVES")
                || tagged(state, "net.minecraftforge.common.Tags$Blocks", "GLASS")
                || tagged(state, "net.minecraftforge.common.Tags$Blocks", "GLASS_PANES")
                || (toolAction("SHOVEL_DIG") != null && tagged(state, "net.minecraft.tags.BlockTags", "MINEABLE_WITH_SHOVEL") && hardness <= 0.8F);
    }

    /**
     * Gives the resolved "id (display)" on success, or the resolver's error message otherwise.
     */
    static String describeResolution(String raw) {
        ResolveResult result = resolveBlock(raw);
        return result.ok() ? result.id + " (" + result.display + ")" : result.error;
    }

    /**
     * Checks run from strongest to weakest, and the first hit returns. Query "stone" against path
     * "stone" gives 960. "oak log block" with " block" removed equals "oak log", giving 930.
     * "cobble" inside "cobblestone" gives 820. "log oak" matches both tokens of "oak log", giving
     * 760 + 16 = 776.
     */
    private static int score(String normalizedQuery, Set<String> queryTokens, String id, String path, String display) {
        String normalizedId = normalize(id);
        String normalizedPath = normalize(path);
        String normalizedDisplay = normalize(display);
        if (normalizedQuery.equals(normalizedPath)) {
            return EXACT_PATH;
        }
        if (normalizedQuery.equals(normalizedDisplay)) {
            return EXACT_DISPLAY;
        }
        if (normalizedQuery.equals(normalizedId)) {
            return EXACT_ID;
        }
        // Only strips the word "block" when it follows a space; a query that is just "block" is
        // unchanged.
        if (normalizedPath.equals(normalizedQuery.replace(" block", ""))) {
            return EXACT_PATH_WITHOUT_SUFFIX;
        }
        if (normalizedPath.contains(normalizedQuery) || normalizedDisplay.contains(normalizedQuery)) {
            return STRONG_CONTAINS;
        }
        LinkedHashSet<String> blockTokens = new LinkedHashSet<>();
        blockTokens.addAll(tokens(normalizedPath));
        blockTokens.addAll(tokens(normalizedDisplay));
        int matches = 0;
        for (String token : queryTokens) {
            if (blockTokens.contains(token)) {
                matches++;
            }
        }
        if (!queryTokens.isEmpty() && matches == queryTokens.size()) {
            return ALL_TOKENS + Math.min(40, matches * 8);
        }
        // Partial match needs at least two tokens and about two thirds coverage, e.g. 2 of 3
        // tokens gives 2/3 ≥ 0.66 and a score of 640.
        if (matches >= 2 && matches * 1.0D / Math.max(1, queryTokens.size()) >= 0.66D) {
            return 620 + (matches * 10);
        }
        // Reached when filler words hid the match from the contains test, e.g. "de log" reduces to
        // the token "log" and scores 570.
        if (matches == 1 && queryTokens.size() == 1) {
            return 570;
        }
        return 0;
    }

    /**
     * Splits on spaces, drops one-letter tokens and English/Spanish filler words, and collapses
     * duplicates. Collapsing matters because score divides by the set size.
     */
    private static Set<String> tokens(String normalized) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String token : normalized.split(" +")) {
            if (token.length() < 2) {
                continue;
            }
            if (token.equals("block") || token.equals("blocks") || token.equals("bloque") || token.equals("bloques")
                    || token.equals("the") || token.equals("de") || token.equals("del") || token.equals("of")) {
                continue;
            }
            out.add(token);
        }
        return out;
    }

    /**
     * Lowercases, splits accented letters into base plus mark and removes the marks, turns '_',
     * '-', ':' and any other non [a-z0-9] character into spaces, then collapses spaces.
     * "minecraft:Oak_Log" becomes "minecraft oak log". Text with no Latin letters can end up
     * blank.
     */
    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String ascii = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return ascii
                .replace('_', ' ')
                .replace('-', ' ')
                .replace(':', ' ')
                .replaceAll("[^a-z0-9 ]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The first matching mineable tag wins, in the order pickaxe, axe, shovel, hoe. The result is
     * null when the block is untagged or Forge's ToolActions cannot be loaded.
     */
    private static Object preferredAction(Object state) {
        if (tagged(state, "net.minecraft.tags.BlockTags", "MINEABLE_WITH_PICKAXE")) {
            return toolAction("PICKAXE_DIG");
        }
        if (tagged(state, "net.minecraft.tags.BlockTags", "MINEABLE_WITH_AXE")) {
            return toolAction("AXE_DIG");
        }
        if (tagged(state, "net.minecraft.tags.BlockTags", "MINEABLE_WITH_SHOVEL")) {
            return toolAction("SHOVEL_DIG");
        }
        if (tagged(state, "net.minecraft.tags.BlockTags", "MINEABLE_WITH_HOE")) {
            return toolAction("HOE_DIG");
        }
        return null;
    }

    /**
     * Any reflection failure counts as not tagged, so a missing tag class simply never matches.
     */
    private static boolean tagged(Object state, String holderClassName, String tagName) {
        try {
            Class<?> holder = Class.forName(holderClassName);
            Object tag = holder.getField(tagName).get(null);
            Object result = MaidReflectionHelper.invokeFirst(state, new String[]{"is", "m_204336_"}, tag);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object toolAction(String name) {
        try {
            Class<?> actions = Class.forName("net.minecraftforge.common.ToolActions");
            return actions.getField(name).get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the action by identity among the known constants and returns the word before the
     * underscore, e.g. "PICKAXE_DIG" gives "pickaxe". A non-null action that matches none gives
     * "tool".
     */
    private static String actionName(Object action) {
        if (action == null) {
            return null;
        }
        try {
            Class<?> actions = Class.forName("net.minecraftforge.common.ToolActions");
            for (String field : new String[]{"PICKAXE_DIG", "AXE_DIG", "SHOVEL_DIG", "HOE_DIG", "SHEARS_DIG", "SWORD_DIG"}) {
                try {
                    if (actions.getField(field).get(null) == action) {
                        return field.substring(0, field.indexOf('_')).toLowerCase(Locale.ROOT);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return "tool";
    }

    private static boolean canPerform(Object stack, Object action) {
        if (stack == null || action == null) {
            return false;
        }
        Object result = MaidReflectionHelper.invokeFirst(stack, new String[]{"canPerformAction"}, action);
        return Boolean.TRUE.equals(result);
    }

    /**
     * True if the stack can perform any of the six dig actions; absent actions are skipped.
     */
    private static boolean hasAnyMiningAction(Object stack) {
        for (String name : new String[]{"PICKAXE_DIG", "AXE_DIG", "SHOVEL_DIG", "HOE_DIG", "SHEARS_DIG", "SWORD_DIG"}) {
            Object action = toolAction(name);
            if (action != null && canPerform(stack, action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers main hand, offhand, then every slot of getAvailableInv(false), skipping empty
     * stacks. The identity set skips a stack object returned by more than one source, so it is
     * scored only once.
     */
    private static List<Object> collectStacks(Object maid) {
        if (maid == null) {
            return Collections.emptyList();
        }
        ArrayList<Object> stacks = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        addStack(stacks, seen, MaidReflectionHelper.invokeFirst(maid, new String[]{"getMainHandItem", "m_21205_"}));
        addStack(stacks, seen, MaidReflectionHelper.invokeFirst(maid, new String[]{"getOffhandItem", "m_21206_"}));
        Object inv = MaidReflectionHelper.invokeFirst(maid, new String[]{"getAvailableInv"}, Boolean.FALSE);
        // When no inventory or slot count is returned, size is 0 and only the hands are scanned.
        int size = asInt(MaidReflectionHelper.invokeFirst(inv, new String[]{"getSlots"}), 0);
        for (int i = 0; i < size; i++) {
            addStack(stacks, seen, MaidReflectionHelper.invokeFirst(inv, new String[]{"getStackInSlot"}, i));
        }
        return stacks;
    }

    private static void addStack(List<Object> stacks, Set<Object> seen, Object stack) {
        if (stack != null && !isEmpty(stack) && seen.add(stack)) {
            stacks.add(stack);
        }
    }

    private static boolean isEmpty(Object stack) {
        if (stack == null) {
            return true;
        }
        Object result = MaidReflectionHelper.invokeFirst(stack, new String[]{"isEmpty", "m_41619_"});
        return Boolean.TRUE.equals(result);
    }

    /**
     * Uses the hover or display name text, or the item id when that text is missing or blank.
     */
    private static String stackName(Object stack) {
        if (stack == null) {
            return "tool";
        }
        Object name = MaidReflectionHelper.invokeFirst(stack, new String[]{"getHoverName", "getDisplayName", "m_41786_"});
        Object text = MaidReflectionHelper.invokeFirst(name, new String[]{"getString", "m_7912_"});
        return text == null || String.valueOf(text).isBlank() ? MiningLegacyBridge.itemIdCompat(stack) : String.valueOf(text);
    }

    /**
     * Caches the registry only after a successful lookup.
     */
    private static Object blockRegistry() {
        Object cached = BLOCK_REGISTRY;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> forge = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object registry = forge.getField("BLOCKS").get(null);
            BLOCK_REGISTRY = registry;
            return registry;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object registryValue(Object registry, String id) {
        Object location = resourceLocation(id);
        if (location == null) {
            return null;
        }
        return MaidReflectionHelper.invokeFirst(registry, new String[]{"getValue"}, location);
    }

    private static String registryKey(Object registry, Object value) {
        Object key = MaidReflectionHelper.invokeFirst(registry, new String[]{"getKey"}, value);
        return key == null ? "" : String.valueOf(key);
    }

    /**
     * Prefers getValues(), falls back to the values of getEntries() map entries, and returns an
     * empty list otherwise, which later yields BLOCK_NOT_FOUND.
     */
    @SuppressWarnings("unchecked")
    private static Collection<?> registryValues(Object registry) {
        Object values = MaidReflectionHelper.invokeFirst(registry, new String[]{"getValues"});
        if (values instanceof Collection<?> collection) {
            return collection;
        }
        Object entries = MaidReflectionHelper.invokeFirst(registry, new String[]{"getEntries"});
        if (entries instanceof Collection<?> entryCollection) {
            ArrayList<Object> blocks = new ArrayList<>();
            for (Object entry : entryCollection) {
                if (entry instanceof Map.Entry<?, ?> mapEntry) {
                    blocks.add(mapEntry.getValue());
                }
            }
            return blocks;
        }
        return Collections.emptyList();
    }

    /**
     * Tries tryParse first, then the one-string constructor, then the namespace/path constructor
     * split at the first colon. Any failure gives null, which resolveBlock reports as not found.
     */
    private static Object resourceLocation(String id) {
        try {
            Class<?> type = RESOURCE_LOCATION;
            if (type == null) {
                type = Class.forName("net.minecraft.resources.ResourceLocation");
                RESOURCE_LOCATION = type;
            }
            try {
                Object parsed = type.getMethod("tryParse", String.class).invoke(null, id);
                if (parsed != null) {
                    return parsed;
                }
            } catch (Throwable ignored) {
            }
            try {
                return type.getConstructor(String.class).newInstance(id);
            } catch (Throwable ignored) {
            }
            int colon = id.indexOf(':');
            if (colon > 0) {
                return type.getConstructor(String.class, String.class).newInstance(id.substring(0, colon), id.substring(colon + 1));
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Falls back to the description id, then to "unknown", so candidates always have display text
     * to score and show.
     */
    private static String displayName(Object block) {
        if (block == null) {
            return "unknown";
        }
        Object component = MaidReflectionHelper.invokeFirst(block, new String[]{"getName", "m_49954_"});
        Object text = MaidReflectionHelper.invokeFirst(component, new String[]{"getString", "m_7912_"});
        if (text == null || String.valueOf(text).isBlank()) {
            Object key = MaidReflectionHelper.invokeFirst(block, new String[]{"getDescriptionId", "m_49961_"});
            return key == null ? "unknown" : String.valueOf(key);
        }
        return String.valueOf(text);
    }

    /**
     * Air is recognised by its registry id, so a block with no registry key is never treated as
     * air.
     */
    private static boolean isAir(Object block) {
        String id = registryKey(blockRegistry(), block);
        return "minecraft:air".equals(id) || "minecraft:cave_air".equals(id) || "minecraft:void_air".equals(id);
    }

    /**
     * Non-Boolean results become null; callers compare with TRUE, so null acts as false.
     */
    private static Boolean bool(Object value) {
        return value instanceof Boolean b ? b : null;
    }

    private static float number(Object value, float fallback) {
        return value instanceof Number number ? number.floatValue() : fallback;
    }

    private static int asInt(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Chooses "an " before a leading vowel, e.g. "an axe", and "a " otherwise, including for null.
     */
    private static String article(String value) {
        return value != null && value.matches("(?i)^[aeiou].*") ? "an " : "a ";
    }

    /**
     * One scored registry entry kept during fuzzy resolution.
     */
    private static final class Candidate {
        final Object block;
        final String id;
        final String display;
        final int score;

        Candidate(Object block, String id, String display, int score) {
            this.block = block;
            this.id = id;
            this.display = display;
            this.score = score;
        }
    }

    /**
     * Outcome of resolveBlock; error results carry only the message, with every other field null.
     */
    static final class ResolveResult {
        final Object block;
        final String id;
        final String display;
        final String error;

        ResolveResult(Object block, String id, String display, String error) {
            this.block = block;
            this.id = id;
            this.display = display;
            this.error = error;
        }

        static ResolveResult error(String error) {
            return new ResolveResult(null, null, null, error);
        }

        /**
         * Success needs both a block and an id, and no error text.
         */
        boolean ok() {
            return block != null && id != null && error == null;
        }
    }

    /**
     * Outcome of checkTool. fatal is set only by error(), and choice may be null even on success.
     */
    static final class ToolCheck {
        final ToolChoice choice;
        final String message;
        final boolean fatal;
        final String family;

        ToolCheck(ToolChoice choice, String message, boolean fatal, String family) {
            this.choice = choice;
            this.message = message;
            this.fatal = fatal;
            this.family = family;
        }

        static ToolCheck error(String message) {
            return new ToolCheck(null, message, true, null);
        }

        boolean ok() {
            return !fatal && "OK".equals(message);
        }
    }

    /**
     * The winning stack with the numbers that ranked it and the name used in success messages.
     */
    static final class ToolChoice {
        final Object stack;
        final float speed;
        final boolean correct;
        final boolean actionMatch;
        final double score;
        final String display;

        ToolChoice(Object stack, float speed, boolean correct, boolean actionMatch, double score, String display) {
            this.stack = stack;
            this.speed = speed;
            this.correct = correct;
            this.actionMatch = actionMatch;
            this.score = score;
            this.display = display;
        }
    }
}
