// Stand-in for Forge's Tags: the forge: block tags the mod checks.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {
    }

    public static final class Blocks {
        public static final TagKey<Block> GLASS = BlockTags.create(new ResourceLocation("forge", "glass"));
        public static final TagKey<Block> ORES = BlockTags.create(new ResourceLocation("forge", "ores"));
        public static final TagKey<Block> GLASS_PANES = BlockTags.create(new ResourceLocation("forge", "glass_panes"));

        private Blocks() {
        }
    }
}
