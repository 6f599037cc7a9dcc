// Stand-in for Minecraft's BlockBehaviour: the physical properties shared by a block's states.
package net.minecraft.world.level.block.state;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    // Built by Blocks; the flags mirror what vanilla declares for each block.
    public static class Properties {
        public float destroyTime;
        public boolean requiresCorrectTool;
        public boolean hasCollision = true;
        public boolean replaceable;
        public boolean liquid;
        public boolean air;
        public boolean hasBlockEntity;
        public int harvestLevel;
        public final Set<TagKey<Block>> tags = new HashSet<>();

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime) {
            // Only the destroy time is set; vanilla strength(float) also sets explosion resistance
            // to the same value.
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties requiresCorrectToolForDrops(int harvestLevel) {
            // Vanilla's version takes no level; there the tool level comes from tags.
            this.requiresCorrectTool = true;
            this.harvestLevel = harvestLevel;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            return this;
        }

        public Properties canBeReplaced() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            this.hasCollision = false;
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.hasCollision = false;
            this.replaceable = true;
            return this;
        }

        public Properties blockEntity() {
            this.hasBlockEntity = true;
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) {
            this.tags.addAll(Set.of(tags));
            return this;
        }
    }
}
