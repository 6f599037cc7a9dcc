// Stand-in for Minecraft's BlockTags: the block tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> DIRT = create(new ResourceLocation("dirt"));
    public static final TagKey<Block> SAND = create(new ResourceLocation("sand"));
    public static final TagKey<Block> LEAVES = create(new ResourceLocation("leaves"));
    public static final TagKey<Block> LOGS = create(new ResourceLocation("logs"));
    public static final TagKey<Block> PLANKS = create(new ResourceLocation("planks"));
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create(new ResourceLocation("base_stone_overworld"));
    public static final TagKey<Block> WOOL = create(new ResourceLocation("wool"));
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create(new ResourceLocation("mineable/pickaxe"));
    public static final TagKey<Block> MINEABLE_WITH_AXE = create(new ResourceLocation("mineable/axe"));
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create(new ResourceLocation("mineable/shovel"));
    public static final TagKey<Block> MINEABLE_WITH_HOE = create(new ResourceLocation("mineable/hoe"));

    private BlockTags() {
    }

    public static TagKey<Block> create(ResourceLocation location) {
        return TagKey.m_203882_(Registries.BLOCK, location);
    }
}
