/*
 * Lets the chat model make the maid break one nearby block that the player names. execute
 * normalizes the query and scans a clipped sphere around the maid for the nearest matching block.
 * It derives a required tool kind and tier from substrings of the block id, then picks the
 * highest-tier compatible stack from the hands and inventory. If the checks pass, it routes drops
 * to the maid, destroys the block, swings and wears the tool. All game access goes through
 * reflection, trying readable and mapped method names. Each outcome is returned as a
 * status-prefixed string that the summary text tells the model to trust.
 */
package com.obrera.maidupgrades.chat;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ITool;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.ObjectParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.Parameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.StringParameter;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.serialization.Codec;
import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

public final class ChatBlockBreakTool implements ITool<String> {
    /**
     * Horizontal search radius, also used as the spherical cutoff: any offset whose squared
     * distance exceeds 49 is skipped.
     */
    private static final int RADIUS = 7;
    /**
     * Vertical offsets only span -4 to 4, so the sphere of radius 7 is flattened at the top and
     * bottom.
     */
    private static final int VERTICAL = 4;

    @Override
    public String id() {
        return "maid_upgrades_break_block";
    }

    @Override
    public String summary(EntityMaid maid) {
        // This description is what the model reads. Its "7 blocks" must stay in step with RADIUS,
        // and its status words must match the prefixes execute returns.
        return """
                Use this tool ONLY when the player explicitly asks the maid to break, mine, chop, dig or destroy one block.
                Parameter 'block' should normally be a Minecraft registry id such as minecraft:stone, minecraft:oak_log, minecraft:iron_ore. Translate the player's natural-language block name to a registry id when possible.
                The tool breaks the nearest matching block within 7 blocks of the maid. It enforces material-appropriate tools and minimum harvest tier. It will refuse and report what better tool is needed.
                For wood/log/plank-like blocks an axe is required; for stone/ore-like blocks a pickaxe is required; dirt/sand/gravel/clay/snow-like blocks use a shovel; cobweb uses shears or sword.
                Never claim the block was broken unless the tool result says SUCCESS. If NEED_TOOL/NEED_BETTER_TOOL is returned, tell the player which tool is required in the currently locked response language.
                """.trim();
    }

    @Override
    public Parameter parameters(ObjectParameter rootParameter, EntityMaid maid) {
        // The property key "block" must match the field name read by CodecCompat.blockCodec.
        rootParameter.addProperties("block", StringParameter.create()
                .setRange(1, 128)
                .setDescription("Registry id or recognizable block name to break, e.g. minecraft:stone"));
        rootParameter.addRequired("block");
        return rootParameter;
    }

    @Override
    public Codec<String> codec() {
        // Reads the single "block" string field, the same key the parameters method declares as
        // required.
        return CodecCompat.blockCodec();
    }

    @Override
    public LLMCallback onCall(String toolCallId, String arguments, LLMCallback llmCallback) {
        EntityMaid maid = llmCallback.getMaid();
        String result;
        // Any Throwable, including reflection failures, becomes an ERROR result, so the callback
        // always records a result for toolCallId.
        try {
            result = execute(maid, arguments);
        } catch (Throwable t) {
            result = "ERROR: Could not perform block breaking: " + t.getClass().getSimpleName();
        }
        return llmCallback.addToolResult(result, toolCallId);
    }

    /**
     * Checks run from cheapest to most specific: query, world, target, breakability, tool
     * requirement and permission. Only then are blocks destroyed or items changed, so every
     * refusal leaves the world untouched.
     */
    private static String execute(Object maid, String blockQuery) throws Throwable {
        if (maid == null) return "ERROR: maid is unavailable.";
        // For example, " Oak Log" becomes "minecraft:oak_log". A null or blank argument ends as
        // the ERROR on the next line.
        String query = normalizeBlockQuery(blockQuery);
        if (query.isBlank()) return "ERROR: no block was specified.";
        Object level = MaidReflectionHelper.level(maid);
        if (level == null) return "ERROR: world is unavailable.";
        Object targetPos = findNearest(level, maid, query);
        // The player's raw query is echoed back rather than the normalized form.
        if (targetPos == null) return "NOT_FOUND: No matching '" + blockQuery + "' block was found within 7 blocks of the maid. Ask the player to move the maid closer or name the block more precisely.";
        Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockState", "m_8055_"}, targetPos);
        if (state == null) return "ERROR: could not read the target block state.";
        Object destroySpeed = MaidReflectionHelper.invokeFirst(state, new String[]{"getDestroySpeed", "m_60800_"}, level, targetPos);
        // A negative destroy speed marks an unbreakable block. A non-Number result, such as null
        // from a failed call, does not refuse here.
        if (destroySpeed instanceof Number n && n.floatValue() < 0) return "REFUSED: The target block is unbreakable.";
        String blockId = blockId(state);
        Requirement requirement = requirement(blockId);
        ToolRef tool = findTool(maid, requirement);
        // findTool also returns null when no tool is needed, so the none flag must be tested first
        // to avoid a false NEED_TOOL.
        if (!requirement.none && tool == null) {
            return "NEED_TOOL: I cannot break " + blockId + " safely. I need at least "
                    + toolName(requirement.kind, requirement.tier) + ".";
        }
        // Here tool cannot be null, because the previous check already returned when a requirement
        // exists and no tool was found.
        if (!requirement.none && tool.tier < requirement.tier) {
            return "NEED_BETTER_TOOL: I cannot break " + blockId + " with my current " + toolDisplay(tool)
                    + ". I need at least " + toolName(requirement.kind, requirement.tier) + ".";
        }
        // Only an explicit false refuses; a null or non-Boolean result lets the break proceed.
        Object allowed = MaidReflectionHelper.invokeFirst(maid, new String[]{"canDestroyBlock"}, targetPos);
        if (allowed instanceof Boolean b && !b) return "REFUSED: The maid is not allowed to destroy " + blockId + " at that position.";
        Object blockEntity = MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockEntity", "m_7702_"}, targetPos);
        // With no tool, the empty item stack is handed to the drop routine so it still receives a
        // stack argument.
        Object toolStack = tool == null ? emptyStack() : tool.stack;
        boolean dropped = toolStack != null && dropResourcesToMaid(maid, state, level, targetPos, blockEntity, toolStack);
        // The flag passed is false exactly when the resources were already handed to the maid's
        // inventory.
        Object result = MaidReflectionHelper.invokeFirst(maid, new String[]{"destroyBlock"}, targetPos, !dropped);
        // Only a literal TRUE counts. A null from a failed reflective call falls through to
        // FAILED, with no swing or tool wear.
        if (Boolean.TRUE.equals(result)) {
            swing(maid);
            if (tool != null) damageTool(tool.stack);
            return "SUCCESS: Broke " + blockId + " using " + (tool == null ? "no special tool" : toolDisplay(tool))
                    + ". The maid may now answer the player naturally in the locked response language.";
        }
        return "FAILED: The block " + blockId + " could not be destroyed.";
    }

    /**
     * The maid's coordinates are floored to block coordinates, and every offset in the flattened
     * sphere is visited. The position with the smallest squared distance that matches the query
     * and is not air is kept.
     */
    private static Object findNearest(Object level, Object maid, String query) {
        int cx = (int) Math.floor(MaidReflectionHelper.x(maid));
        int cy = (int) Math.floor(MaidReflectionHelper.y(maid));
        int cz = (int) Math.floor(MaidReflectionHelper.z(maid));
        Object best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dy = -VERTICAL; dy <= VERTICAL; dy++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    // Example: an offset of (7,0,0) gives 49 and is searched, while (5,0,5) gives
                    // 50 and is skipped by the radius check.
                    double dist2 = dx * dx + dy * dy + dz * dz;
                    // Skipping offsets that are not strictly nearer avoids reflective reads. On
                    // ties, the first match in dy, dx, dz loop order wins.
                    if (dist2 > RADIUS * RADIUS || dist2 >= bestDist) continue;
                    Object pos = MaidReflectionHelper.newBlockPos(cx + dx, cy + dy, cz + dz);
                    if (pos == null) continue;
                    Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockState", "m_8055_"}, pos);
                    if (state == null) continue;
                    String id = blockId(state);
                    // Any namespace's air is excluded, because a loose query could otherwise match
                    // it through substring containment.
                    if (!id.equals("minecraft:air") && !id.endsWith(":air") && matches(id, query)) {
                        best = pos;
                        bestDist = dist2;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Matching is loose. After accent stripping and lowercasing, the ids match if they are equal
     * or if either path after the colon contains the other. For example, "minecraft:oak_log"
     * matches the query "minecraft:log" because "oak_log" contains "log".
     */
    private static boolean matches(String blockId, String query) {
        String id = normalize(blockId), q = normalize(query);
        if (id.equals(q)) return true;
        String idPath = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String qPath = q.contains(":") ? q.substring(q.indexOf(':') + 1) : q;
        return idPath.equals(qPath) || idPath.contains(qPath) || qPath.contains(idPath);
    }

    /**
     * Looks the block up in Forge's BLOCKS registry for its namespaced id. If that fails, the
     * lowercased toString of the state is used, so matching and requirement still get a string.
     */
    private static String blockId(Object state) {
        try {
            Object block = MaidReflectionHelper.invokeFirst(state, new String[]{"getBlock", "m_60734_"});
            if (block == null) return "unknown:block";
            Class<?> registries = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object blocks = registries.getField("BLOCKS").get(null);
            Object key = MaidReflectionHelper.invokeFirst(blocks, new String[]{"getKey"}, block);
            if (key != null) return key.toString();
        } catch (Throwable ignored) { }
        return String.valueOf(state).toLowerCase(Locale.ROOT);
    }

    /**
     * Gets the item's registry id the same way as blockId, but returns an empty string on any
     * failure. toolKind and tier then fall back to their other clues.
     */
    private static String itemId(Object stack) {
        try {
            Object item = MaidReflectionHelper.invokeFirst(stack, new String[]{"getItem", "m_41720_"});
            if (item == null) return "";
            Class<?> registries = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object items = registries.getField("ITEMS").get(null);
            Object key = MaidReflectionHelper.invokeFirst(items, new String[]{"getKey"}, item);
            return key == null ? "" : key.toString();
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Candidates are visited in a fixed order: main hand, offhand, then each inventory slot. The
     * identity set keeps one stack object from being counted twice if it is reachable from more
     * than one place.
     */
    private static ToolRef findTool(Object maid, Requirement requirement) {
        if (requirement.none) return null;
        ToolRef best = null;
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        best = considerTool(MaidReflectionHelper.invokeFirst(maid, new String[]{"getMainHandItem", "m_21205_"}), requirement, best, seen);
        best = considerTool(MaidReflectionHelper.invokeFirst(maid, new String[]{"getOffhandItem", "m_21206_"}), requirement, best, seen);
        Object inv = MaidReflectionHelper.invokeFirst(maid, new String[]{"getAvailableInv"}, false);
        if (inv != null) {
            // A missing or non-numeric slot count becomes 0, so the inventory loop is skipped.
            int slots = asInt(MaidReflectionHelper.invokeFirst(inv, new String[]{"getSlots"}), 0);
            for (int i = 0; i < slots; i++) {
                Object stack = MaidReflectionHelper.invokeFirst(inv, new String[]{"getStackInSlot"}, i);
                best = considerTool(stack, requirement, best, seen);
            }
        }
        return best;
    }

    /**
     * A stack is accepted only if its kind matches the requirement. A shears requirement, which
     * only cobwebs produce, also accepts swords.
     */
    private static ToolRef considerTool(Object stack, Requirement requirement, ToolRef best, Set<Object> seen) {
        if (isEmpty(stack) || !seen.add(stack)) return best;
        String itemId = itemId(stack);
        ToolKind kind = toolKind(stack, itemId, hierarchy(item(stack)));
        boolean compatible = kind == requirement.kind || (requirement.kind == ToolKind.SHEARS && (kind == ToolKind.SHEARS || kind == ToolKind.SWORD));
        if (!compatible) return best;
        int tier = tier(stack, itemId);
        ToolRef current = new ToolRef(stack, kind, tier, itemId);
        // The comparison is strict, so on equal tiers the earlier candidate wins, and the main
        // hand is preferred.
        return best == null || current.tier > best.tier ? current : best;
    }

    private static Object item(Object stack) { return MaidReflectionHelper.invokeFirst(stack, new String[]{"getItem", "m_41720_"}); }

    /**
     * Forge tool actions are consulted first, and the first action the stack supports decides the
     * kind. Only when none applies are the item id and class names searched as text.
     */
    private static ToolKind toolKind(Object stack, String itemId, String hierarchy) {
        if (canPerform(stack, "PICKAXE_DIG")) return ToolKind.PICKAXE;
        if (canPerform(stack, "AXE_DIG")) return ToolKind.AXE;
        if (canPerform(stack, "SHOVEL_DIG")) return ToolKind.SHOVEL;
        if (canPerform(stack, "SHEARS_DIG")) return ToolKind.SHEARS;
        if (canPerform(stack, "SWORD_DIG")) return ToolKind.SWORD;

        // Fall back to the item id and class names when no tool action matches.
        String text = (itemId + " " + hierarchy).toLowerCase(Locale.ROOT);
        // Pickaxe is tested before the axe check, because "pickaxe" also contains "axe".
        if (text.contains("pickaxe")) return ToolKind.PICKAXE;
        if (text.contains("shears")) return ToolKind.SHEARS;
        if (text.contains("shovel")) return ToolKind.SHOVEL;
        if (text.contains("sword")) return ToolKind.SWORD;
        if (isAxeItem(text, itemId)) return ToolKind.AXE;
        return ToolKind.OTHER;
    }

    /**
     * Recognizes axes from the id and class-name text. "axeitem" catches an AxeItem class in the
     * hierarchy. The pattern accepts a "_axe" segment, as in "minecraft:iron_axe". The final id
     * test again rules out pickaxes.
     */
    private static boolean isAxeItem(String text, String itemId) {
        if (text.contains("axeitem") || text.contains("battleaxe") || text.contains("hatchet") || text.matches(".*(^|[:_/])[^ ]*_axe($|[^a-z]).*")) {
            return true;
        }
        return (itemId.endsWith("_axe") || itemId.contains("battleaxe") || itemId.contains("hatchet"))
                && !itemId.endsWith("_pickaxe");
    }

    /**
     * Reads the named constant from Forge's ToolActions. It asks the stack first, then the item
     * with the stack, and any missing class, field or method yields false.
     */
    private static boolean canPerform(Object stack, String actionField) {
        if (stack == null) return false;
        try {
            Class<?> actions = Class.forName("net.minecraftforge.common.ToolActions");
            Object action = actions.getField(actionField).get(null);
            Object direct = MaidReflectionHelper.invokeFirst(stack, new String[]{"canPerformAction"}, action);
            if (direct instanceof Boolean b) return b;
            Object inItem = MaidReflectionHelper.invokeFirst(item(stack), new String[]{"canPerformAction"}, stack, action);
            return inItem instanceof Boolean b2 && b2;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Prefers the numeric level of the item's tier. Otherwise it guesses from the id:
     * "minecraft:iron_pickaxe" gives 2, "minecraft:stone_axe" gives 1, and wooden or golden tools
     * give 0.
     */
    private static int tier(Object stack, String itemId) {
        try {
            Object item = item(stack);
            Object toolTier = MaidReflectionHelper.invokeFirst(item, new String[]{"getTier"});
            Object level = MaidReflectionHelper.invokeFirst(toolTier, new String[]{"getLevel"});
            if (level instanceof Number n) return n.intValue();
        } catch (Throwable ignored) { }
        String id = itemId.toLowerCase(Locale.ROOT);
        if (id.contains("netherite")) return 4;
        if (id.contains("diamond")) return 3;
        if (id.contains("iron_")) return 2;
        if (id.contains("stone_")) return 1;
        return 0;
    }

    /**
     * Maps a block id to a tool kind and minimum tier by substring, and the order of the tests
     * matters. For example, "minecraft:chest" is caught as wood before stone is tried.
     * "minecraft:sandstone" is kept out of the shovel group and falls to pickaxe tier 0.
     * "minecraft:deepslate_diamond_ore" becomes pickaxe tier 2. "minecraft:obsidian" needs tier 3.
     */
    private static Requirement requirement(String blockId) {
        String id = blockId.toLowerCase(Locale.ROOT);
        if (id.contains("cobweb")) return new Requirement(ToolKind.SHEARS, 0, false);
        if (any(id, "_log", "_wood", "planks", "_stem", "hyphae", "stripped_", "bookshelf", "chest", "barrel", "crafting_table")) {
            return new Requirement(ToolKind.AXE, 0, false);
        }
        if (any(id, "dirt", "grass_block", "sand", "gravel", "clay", "snow", "soul_sand", "soul_soil", "mud") && !any(id, "sandstone", "brick")) {
            return new Requirement(ToolKind.SHOVEL, 0, false);
        }
        if (any(id, "stone", "cobble", "deepslate", "ore", "obsidian", "netherrack", "basalt", "blackstone", "brick", "anvil", "terracotta",
                "ancient_debris", "netherite_block", "raw_iron_block", "raw_gold_block", "raw_copper_block")) {
            int tier = 0;
            if (any(id, "obsidian", "ancient_debris", "netherite_block")) tier = 3;
            else if (any(id, "diamond_ore", "emerald_ore", "gold_ore", "redstone_ore", "raw_gold_block")) tier = 2;
            else if (any(id, "iron_ore", "copper_ore", "lapis_ore", "raw_iron_block", "raw_copper_block")) tier = 1;
            return new Requirement(ToolKind.PICKAXE, tier, false);
        }
        // Anything else needs no particular tool.
        return new Requirement(ToolKind.OTHER, 0, true);
    }

    /**
     * Returns true on the first part contained in id, and false for an empty parts list.
     */
    private static boolean any(String id, String... parts) {
        for (String p : parts) if (id.contains(p)) return true;
        return false;
    }

    /**
     * Tier numbers map to material names, with 0 as wooden and 4 as netherite, so (PICKAXE, 2)
     * gives "an iron pickaxe". The shears text ignores the tier.
     */
    private static String toolName(ToolKind kind, int tier) {
        String mat = switch (tier) { case 4 -> "a netherite"; case 3 -> "a diamond"; case 2 -> "an iron"; case 1 -> "a stone"; default -> "a wooden"; };
        return switch (kind) { case PICKAXE -> mat + " pickaxe"; case AXE -> mat + " axe"; case SHOVEL -> mat + " shovel"; case SHEARS -> "shears (or a suitable sword for cobweb)"; default -> "a suitable tool"; };
    }

    /**
     * Falls back to the lowercased kind name, such as "axe", when the item id could not be read.
     */
    private static String toolDisplay(ToolRef tool) {
        if (tool.id != null && !tool.id.isBlank()) return tool.id;
        return tool.kind.name().toLowerCase(Locale.ROOT);
    }

    /**
     * A null stack counts as empty, but a non-Boolean result from isEmpty counts as non-empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        Object result = MaidReflectionHelper.invokeFirst(stack, new String[]{"isEmpty", "m_41619_"});
        return result instanceof Boolean b && b;
    }

    private static int asInt(Object value, int fallback) { return value instanceof Number n ? n.intValue() : fallback; }

    /**
     * Joins the runtime class and each superclass up to Object, each with a leading space, so
     * toolKind can search class names as text. Null gives "".
     */
    private static String hierarchy(Object value) {
        StringBuilder sb = new StringBuilder();
        for (Class<?> c = value == null ? null : value.getClass(); c != null; c = c.getSuperclass()) sb.append(' ').append(c.getName());
        return sb.toString();
    }

    private static String normalizeBlockQuery(String raw) {
        if (raw == null) return "";
        String q = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // Only plain id-like text gains the minecraft namespace. For example, "iron_ore" becomes
        // "minecraft:iron_ore", while text with other characters is left without a namespace.
        if (q.indexOf(':') < 0 && q.matches("[a-z0-9_./-]+")) q = "minecraft:" + q;
        return q;
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // NFD decomposition followed by removing combining marks turns "é" into "e", so accented
        // names can still match ids.
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return decomposed.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Returns null if the class or field cannot be reached. execute then skips routing drops to
     * the maid.
     */
    private static Object emptyStack() {
        try { return Class.forName("net.minecraft.world.item.ItemStack").getField("EMPTY").get(null); }
        catch (Throwable ignored) { return null; }
    }

    /**
     * Invokes the first public six-argument dropResourcesToMaidInv overload that accepts these
     * arguments, passing the maid itself as the fifth argument. An argument mismatch moves on to
     * the next overload. Any other failure, including an exception thrown by the target, ends with
     * false.
     */
    private static boolean dropResourcesToMaid(Object maid, Object state, Object level, Object pos, Object blockEntity, Object toolStack) {
        try {
            for (Method method : maid.getClass().getMethods()) {
                if (method.getName().equals("dropResourcesToMaidInv") && method.getParameterCount() == 6) {
                    try {
                        method.invoke(maid, state, level, pos, blockEntity, maid, toolStack);
                        return true;
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static void swing(Object maid) {
        try {
            Class<?> hand = Class.forName("net.minecraft.world.InteractionHand");
            Object main = hand.getField("MAIN_HAND").get(null);
            MaidReflectionHelper.invokeFirst(maid, new String[]{"swing", "m_6674_"}, main);
        } catch (Throwable ignored) {}
    }

    /**
     * Applies exactly one point of wear. Stacks with a maximum damage of 0 are left alone. For
     * example, with a maximum of 250 and damage 249, the next value reaches 250, so the stack
     * shrinks by one instead.
     */
    private static void damageTool(Object stack) {
        if (stack == null) return;
        try {
            Object max = MaidReflectionHelper.invokeFirst(stack, new String[]{"getMaxDamage", "m_41776_"});
            Object damage = MaidReflectionHelper.invokeFirst(stack, new String[]{"getDamageValue", "m_41773_"});
            if (max instanceof Number maxN && damage instanceof Number dmgN && maxN.intValue() > 0) {
                int nextDamage = dmgN.intValue() + 1;
                if (nextDamage >= maxN.intValue()) {
                    MaidReflectionHelper.invokeFirst(stack, new String[]{"shrink", "m_41774_"}, 1);
                } else {
                    MaidReflectionHelper.invokeFirst(stack, new String[]{"setDamageValue", "m_41721_"}, nextDamage);
                }
            }
        } catch (Throwable ignored) {}
    }

    private enum ToolKind { PICKAXE, AXE, SHOVEL, SHEARS, SWORD, OTHER }
    /**
     * When none is true, no tool is needed, and kind is OTHER with tier 0.
     */
    private record Requirement(ToolKind kind, int tier, boolean none) {}
    /**
     * Holds the chosen stack with its detected kind, its tier and its registry id, which may be
     * empty.
     */
    private record ToolRef(Object stack, ToolKind kind, int tier, String id) {}
}
