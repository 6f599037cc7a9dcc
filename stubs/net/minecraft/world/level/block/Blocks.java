// Stand-in for Minecraft's Blocks: the vanilla blocks a test world or the mod's block ids name, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    private static final TagKey<Block> FORGE_ORES = BlockTags.create(new ResourceLocation("forge", "ores"));
    private static final TagKey<Block> FORGE_GLASS = BlockTags.create(new ResourceLocation("forge", "glass"));

    public static final Block AIR = register("air", Properties.of().air());
    public static final Block CAVE_AIR = register("cave_air", Properties.of().air());
    public static final Block VOID_AIR = register("void_air", Properties.of().air());
    public static final Block COBBLESTONE = register("cobblestone", stone(2.0F, 0));
    public static final Block STONE = register("stone", stone(1.5F, 0).tags(BlockTags.BASE_STONE_OVERWORLD));
    public static final Block GRANITE = register("granite", stone(1.5F, 0).tags(BlockTags.BASE_STONE_OVERWORLD));
    public static final Block DIORITE = register("diorite", stone(1.5F, 0).tags(BlockTags.BASE_STONE_OVERWORLD));
    public static final Block ANDESITE = register("andesite", stone(1.5F, 0).tags(BlockTags.BASE_STONE_OVERWORLD));
    public static final Block DEEPSLATE = register("deepslate", stone(3.0F, 0).tags(BlockTags.BASE_STONE_OVERWORLD));
    public static final Block BEDROCK = register("bedrock", Properties.of().strength(-1.0F));
    public static final Block DIRT = register("dirt", Properties.of().strength(0.5F).tags(BlockTags.MINEABLE_WITH_SHOVEL, BlockTags.DIRT));
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of().strength(0.6F).tags(BlockTags.MINEABLE_WITH_SHOVEL, BlockTags.DIRT));
    public static final Block SAND = register("sand", Properties.of().strength(0.5F).tags(BlockTags.MINEABLE_WITH_SHOVEL, BlockTags.SAND));
    public static final Block GRAVEL = register("gravel", Properties.of().strength(0.6F).tags(BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block CLAY = register("clay", Properties.of().strength(0.6F).tags(BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block OAK_LOG = register("oak_log", wood(2.0F).tags(BlockTags.LOGS));
    public static final Block BIRCH_LOG = register("birch_log", wood(2.0F).tags(BlockTags.LOGS));
    public static final Block SPRUCE_LOG = register("spruce_log", wood(2.0F).tags(BlockTags.LOGS));
    public static final Block OAK_PLANKS = register("oak_planks", wood(2.0F).tags(BlockTags.PLANKS));
    public static final Block OAK_LEAVES = register("oak_leaves", Properties.of().strength(0.2F).tags(BlockTags.MINEABLE_WITH_HOE, BlockTags.LEAVES));
    /**
     * Ores carry only forge:ores here; vanilla also gives them their own ore tags such as
     * coal_ores and iron_ores.
     */
    public static final Block COAL_ORE = register("coal_ore", stone(3.0F, 0).tags(FORGE_ORES));
    public static final Block IRON_ORE = register("iron_ore", stone(3.0F, 1).tags(FORGE_ORES));
    public static final Block GOLD_ORE = register("gold_ore", stone(3.0F, 2).tags(FORGE_ORES));
    public static final Block DIAMOND_ORE = register("diamond_ore", stone(3.0F, 2).tags(FORGE_ORES));
    public static final Block OBSIDIAN = register("obsidian", stone(50.0F, 3));
    public static final Block WATER = register("water", Properties.of().strength(100.0F).liquid());
    public static final Block LAVA = register("lava", Properties.of().strength(100.0F).liquid());
    public static final Block GLASS = register("glass", Properties.of().strength(0.3F).tags(FORGE_GLASS));
    public static final Block COBWEB = register("cobweb", Properties.of().strength(4.0F).noCollission().requiresCorrectToolForDrops(0));
    public static final Block GRASS = register("grass", Properties.of().canBeReplaced().noCollission());
    public static final Block TALL_GRASS = register("tall_grass", Properties.of().canBeReplaced().noCollission());
    public static final Block TORCH = register("torch", Properties.of().noCollission());
    public static final Block WHITE_WOOL = register("white_wool", Properties.of().strength(0.8F).tags(BlockTags.WOOL));
    public static final Block CHEST = register("chest", wood(2.5F).blockEntity());
    public static final Block CRAFTING_TABLE = register("crafting_table", wood(2.5F));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(wood(3.0F)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(stone(5.0F, 0)));
    public static final Block LADDER = register("ladder", Properties.of().strength(0.4F).noCollission().tags(BlockTags.MINEABLE_WITH_AXE));
    public static final Block VINE = register("vine", Properties.of().strength(0.2F).canBeReplaced().noCollission());

    private Blocks() {
    }

    /**
     * The needed tool level is kept in the properties here; vanilla holds it in the
     * needs_stone_tool, needs_iron_tool and needs_diamond_tool tags, and no block here carries any
     * of those.
     */
    private static Properties stone(float hardness, int harvestLevel) {
        return Properties.of().strength(hardness).requiresCorrectToolForDrops(harvestLevel).tags(BlockTags.MINEABLE_WITH_PICKAXE);
    }

    private static Properties wood(float hardness) {
        return Properties.of().strength(hardness).tags(BlockTags.MINEABLE_WITH_AXE);
    }

    /**
     * Every block but the doors is a plain Block with a single state, so logs have no axis, water
     * no level and chests no facing, unlike vanilla's block classes.
     */
    private static Block register(String path, Properties properties) {
        return register(path, new Block(properties));
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.BLOCK.register(new ResourceLocation(path), block);
    }
}
