/*
 * Lets a mining request name a family of blocks, such as "wood" or "piedra", instead of a single
 * block id. resolveBlock turns a recognised free-text name into a result whose id is
 * "@group:<key>", built from one representative block; any other name goes straight to
 * UniversalMiningCompat. matchesBlockState then accepts any block of that group by tag or id
 * suffix. findTargetRing scores the matching blocks on one square ring around the maid, and hands
 * plain ids to MiningTaskService's own findTargetRing. breakAt rechecks the match before breaking.
 * Reflective Method handles are looked up lazily and cached in volatile fields.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Locale;

final class FlexibleMiningQuery {
    /**
     * Prefix that marks a target string as a group rather than a block id; every group-aware
     * method branches on it.
     */
    private static final String GROUP = "@group:";
    /**
     * Filled at most once under the class lock (double-checked), and volatile so other threads see
     * the fully prepared Method; a failed lookup leaves it null and is retried next call.
     */
    private static volatile Method ORIGINAL_FIND_TARGET;
    private static volatile Method TAGGED;

    private FlexibleMiningQuery() {}

    static UniversalMiningCompat.ResolveResult resolveBlock(String name) {
        String key = groupKey(name);
        if (key == null) return UniversalMiningCompat.resolveBlock(name);

        String representative = switch (key) {
            case "logs" -> "minecraft:oak_log";
            case "planks" -> "minecraft:oak_planks";
            case "stone" -> "minecraft:stone";
            case "ores" -> "minecraft:coal_ore";
            case "dirt" -> "minecraft:dirt";
            case "sand" -> "minecraft:sand";
            case "gravel" -> "minecraft:gravel";
            case "leaves" -> "minecraft:oak_leaves";
            case "clay" -> "minecraft:clay";
            case "wool" -> "minecraft:white_wool";
            default -> null;
        };
        if (representative == null) return UniversalMiningCompat.resolveBlock(name);
        UniversalMiningCompat.ResolveResult resolved = UniversalMiningCompat.resolveBlock(representative);
        if (resolved != null && resolved.ok()) {
            // Keeps the representative's block but swaps in the group id, so later matching
            // accepts the whole family.
            return new UniversalMiningCompat.ResolveResult(resolved.block, GROUP + key, display(key), null);
        }
        return resolved;
    }

    static boolean isRequestedAt(Object level, int x, int y, int z, String target) {
        return matchesBlockState(stateAt(level, x, y, z), target);
    }

    static boolean matchesBlockState(Object state, String expected) {
        if (state == null || expected == null || expected.isBlank()) return false;
        String id = MiningLegacyBridge.blockId(state);
        if (id == null || id.isBlank()) return false;
        if (!expected.startsWith(GROUP)) return expected.equals(id);

        String key = expected.substring(GROUP.length());
        // Lowercased path without namespace, so the suffix tests ignore case and mod namespaces.
        String path = path(id);
        return switch (key) {
            case "logs" -> tagged(state, "minecraft", "logs")
                    || path.endsWith("_log") || path.endsWith("_wood")
                    || path.endsWith("_stem") || path.endsWith("_hyphae");
            case "planks" -> tagged(state, "minecraft", "planks") || path.endsWith("_planks");
            case "stone" -> tagged(state, "minecraft", "base_stone_overworld")
                    || path.equals("stone") || path.equals("cobblestone")
                    || path.equals("deepslate") || path.equals("cobbled_deepslate")
                    || path.equals("andesite") || path.equals("diorite")
                    || path.equals("granite") || path.equals("tuff")
                    || path.equals("calcite") || path.equals("blackstone")
                    || path.endsWith("_stone");
            // Only the ores group reads the forge tag holder; the others use vanilla BlockTags.
            case "ores" -> tagged(state, "forge", "ores")
                    || path.endsWith("_ore") || path.contains("_ore_");
            case "dirt" -> tagged(state, "minecraft", "dirt")
                    || path.equals("dirt") || path.equals("coarse_dirt")
                    || path.equals("rooted_dirt") || path.equals("grass_block")
                    || path.equals("podzol") || path.equals("mycelium")
                    || path.endsWith("_dirt");
            case "sand" -> tagged(state, "minecraft", "sand")
                    || path.equals("sand") || path.equals("red_sand") || path.endsWith("_sand");
            case "gravel" -> path.equals("gravel") || path.endsWith("_gravel");
            case "leaves" -> tagged(state, "minecraft", "leaves") || path.endsWith("_leaves");
            case "clay" -> path.equals("clay") || path.endsWith("_clay");
            case "wool" -> tagged(state, "minecraft", "wool") || path.endsWith("_wool");
            default -> false;
        };
    }

    /**
     * Searches only the cells exactly radius away in x or z, not the filled square, and returns
     * the lowest-scoring cell or null when nothing qualifies. Ties keep the first cell visited.
     * Non-group targets use MiningTaskService's search instead.
     */
    static int[] findTargetRing(Object maid, Object level, String target, int radius) {
        if (target == null || !target.startsWith(GROUP)) {
            return originalFindTarget(maid, level, target, radius);
        }
        int baseX = (int) Math.floor(MaidReflectionHelper.x(maid));
        int baseY = (int) Math.floor(MaidReflectionHelper.y(maid));
        int baseZ = (int) Math.floor(MaidReflectionHelper.z(maid));
        // Vertical window of ±8 blocks, so 17 heights per column.
        int yRange = 8;
        int[] best = null;
        int bestScore = Integer.MAX_VALUE;

        // Radius 0 is a single column, which the ring test below would otherwise visit as the
        // centre only.
        if (radius == 0) {
            for (int dy = -yRange; dy <= yRange; dy++) {
                int y = baseY + dy;
                int score = candidateScore(maid, level, stateAt(level, baseX, y, baseZ), target, baseX, y, baseZ, baseX, baseY, baseZ);
                if (score < bestScore) {
                    bestScore = score;
                    best = new int[]{baseX, y, baseZ};
                }
            }
            return best;
        }

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Skips interior cells. For example, radius 2 visits the 16 border cells of the
                // 5×5 square.
                if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                int x = baseX + dx;
                int z = baseZ + dz;
                for (int k = 0; k <= yRange * 2; k++) {
                    // Alternate above and below the base height: 0, +1, -1, +2, -2, ...
                    int dy = k == 0 ? 0 : ((k & 1) == 1 ? ((k + 1) / 2) : -(k / 2));
                    int y = baseY + dy;
                    int score = candidateScore(maid, level, stateAt(level, x, y, z), target, x, y, z, baseX, baseY, baseZ);
                    if (score < bestScore) {
                        bestScore = score;
                        best = new int[]{x, y, z};
                    }
                }
            }
        }
        return best;
    }

    /**
     * The live state is rechecked because the block may have changed since it was chosen. The
     * concrete id, not the group string, is what UniversalMiningCompat breaks.
     */
    static String breakAt(Object maid, Object level, Object pos, Object state, String target) {
        if (state == null || !matchesBlockState(state, target)) {
            return "FAILED: target changed before mining.";
        }
        String id = MiningLegacyBridge.blockId(state);
        if (id == null || id.isBlank()) return "FAILED: target changed before mining.";
        return UniversalMiningCompat.breakAt(maid, level, pos, state, id);
    }

    /**
     * Lower is better. MAX_VALUE rejects the cell (no match, or no usable tool), and the strict <
     * in findTargetRing means a rejected cell never becomes best. Example: dx=3, dz=0, dy=2 gives
     * 9+10=19, then 17 after the upward bonus, −1 if exposed, −4 if vanilla, −6 if it is a plain
     * oak_log.
     */
    private static int candidateScore(Object maid, Object level, Object state, String target,
                                      int x, int y, int z, int baseX, int baseY, int baseZ) {
        if (!matchesBlockState(state, target)) return Integer.MAX_VALUE;
        UniversalMiningCompat.ToolCheck check = UniversalMiningCompat.checkTool(maid, state);
        if (check == null || !check.ok()) return Integer.MAX_VALUE;

        int dx = x - baseX;
        int dy = y - baseY;
        int dz = z - baseZ;
        int score = (dx * dx) + (dz * dz) + (Math.abs(dy) * 5);
        // The upward bonus is capped at 8, so height still costs 5·dy−min(8,dy) and scores keep
        // growing with distance.
        if (dy >= 0) score -= Math.min(8, dy);
        if (isExposed(level, x, y, z)) score -= 18;

        String id = MiningLegacyBridge.blockId(state);
        if (id != null && id.startsWith("minecraft:")) score -= 3;
        // Log targets prefer unstripped vanilla logs over stripped or modded ones.
        if (target.endsWith("logs") && id != null) {
            String path = path(id);
            if (path.startsWith("stripped_")) score += 8;
            if (path.equals("oak_log") || path.equals("birch_log") || path.equals("spruce_log")
                    || path.equals("jungle_log") || path.equals("acacia_log")
                    || path.equals("dark_oak_log")) {
                score -= 2;
            }
        }
        return score;
    }

    /**
     * Checks the block above and the four sides, but not below. A null id, such as an unreadable
     * position, counts as open.
     */
    private static boolean isExposed(Object level, int x, int y, int z) {
        for (int[] off : new int[][]{{0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
            String id = MiningLegacyBridge.blockId(stateAt(level, x + off[0], y + off[1], z + off[2]));
            if (id == null || id.endsWith(":air") || id.equals("minecraft:cave_air")
                    || id.equals("minecraft:void_air")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a block position reflectively and calls the first available getBlockState name. A
     * missing level or position yields null, which nothing matches.
     */
    private static Object stateAt(Object level, int x, int y, int z) {
        if (level == null) return null;
        Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
        if (pos == null) return null;
        return MaidReflectionHelper.invokeFirst(level,
                new String[]{"getBlockState", "m_8055_"}, pos);
    }

    /**
     * Looks up the first declared four-argument findTargetRing on MiningTaskService and invokes it
     * statically. Any Throwable yields null, the same as "no target".
     */
    private static int[] originalFindTarget(Object maid, Object level, String target, int radius) {
        try {
            Method find = ORIGINAL_FIND_TARGET;
            if (find == null) {
                synchronized (FlexibleMiningQuery.class) {
                    find = ORIGINAL_FIND_TARGET;
                    if (find == null) {
                        for (Method method : MiningTaskService.class.getDeclaredMethods()) {
                            if (method.getName().equals("findTargetRing")
                                    && method.getParameterCount() == 4) {
                                method.setAccessible(true);
                                find = method;
                                ORIGINAL_FIND_TARGET = method;
                                break;
                            }
                        }
                    }
                }
            }
            return find == null ? null : (int[]) find.invoke(null, maid, level, target, radius);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Delegates to UniversalMiningCompat.tagged with the tag holder class and the field name.
     * Example: "base_stone_overworld" becomes field BASE_STONE_OVERWORLD of BlockTags. Any failure
     * returns false, so the name rules in matchesBlockState still decide.
     */
    private static boolean tagged(Object state, String namespace, String tag) {
        try {
            Method method = TAGGED;
            if (method == null) {
                synchronized (FlexibleMiningQuery.class) {
                    method = TAGGED;
                    if (method == null) {
                        method = UniversalMiningCompat.class.getDeclaredMethod(
                                "tagged", Object.class, String.class, String.class);
                        method.setAccessible(true);
                        TAGGED = method;
                    }
                }
            }
            // UniversalMiningCompat.tagged takes the tag's holder class and field name.
            String holder = "forge".equals(namespace) ? "net.minecraftforge.common.Tags$Blocks" : "net.minecraft.tags.BlockTags";
            return Boolean.TRUE.equals(method.invoke(null, state, holder, tag.toUpperCase(Locale.ROOT)));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Maps English and Spanish phrases to a group key after normalization. Example: "Tablón"
     * becomes "tablon", which maps to "planks". Unknown or empty text returns null, meaning no
     * group.
     */
    private static String groupKey(String name) {
        String q = normalize(name);
        if (q.isEmpty()) return null;
        return switch (q) {
            case "wood", "woods", "log", "logs", "timber",
                 "madera", "maderas", "tronco", "troncos",
                 "any wood", "any logs", "any log", "cualquier madera",
                 "cualquier tronco", "cualquier troncos",
                 "todo tipo de madera", "cualquier tipo de madera" -> "logs";
            case "plank", "planks", "boards", "tablones", "tablon", "tablas de madera" -> "planks";
            case "stone", "stones", "rock", "rocks",
                 "piedra", "piedras", "roca", "rocas" -> "stone";
            case "ore", "ores", "mineral", "minerals", "minerales",
                 "cualquier mineral", "any ore", "any ores" -> "ores";
            case "dirt", "soil", "tierra", "suelo" -> "dirt";
            case "sand", "arena" -> "sand";
            case "gravel", "grava" -> "gravel";
            case "leaves", "leaf", "hojas", "hoja" -> "leaves";
            case "clay", "arcilla" -> "clay";
            case "wool", "lana" -> "wool";
            default -> null;
        };
    }

    /**
     * Readable label for a resolved group; an unknown key is shown as-is.
     */
    private static String display(String key) {
        return switch (key) {
            case "logs" -> "wood/logs (any compatible type)";
            case "planks" -> "wooden planks (any compatible type)";
            case "stone" -> "stone/rock (common compatible types)";
            case "ores" -> "ore/mineral (any compatible type)";
            case "dirt" -> "dirt/soil";
            case "sand" -> "sand";
            case "gravel" -> "gravel";
            case "leaves" -> "leaves";
            case "clay" -> "clay";
            case "wool" -> "wool (any color/type)";
            default -> key;
        };
    }

    private static String path(String id) {
        int colon = id.indexOf(':');
        return (colon >= 0 ? id.substring(colon + 1) : id).toLowerCase(Locale.ROOT);
    }

    /**
     * NFD decomposition followed by removal of combining marks strips accents. Underscores and
     * hyphens become spaces and runs of whitespace collapse to one. Null becomes "", which
     * groupKey rejects.
     */
    private static String normalize(String name) {
        if (name == null) return "";
        return Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ')
                .trim()
                .replaceAll("\\s+", " ");
    }
}
