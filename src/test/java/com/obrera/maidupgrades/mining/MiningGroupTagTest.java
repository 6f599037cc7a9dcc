/*
 * Checks that a "@group:" word in FlexibleMiningQuery can match a block through its tag alone. The
 * test block is registered under a test namespace with the ORES tag and a name that holds no group
 * word, so only the tag can explain a match.
 */
package com.obrera.maidupgrades.mining;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.Tags;
import org.junit.jupiter.api.Test;

class MiningGroupTagTest {
    @Test
    void aGroupWordMatchesABlockThroughItsTagWhenTheNameSaysNothing() {
        Block debris = BuiltInRegistries.BLOCK.register(new ResourceLocation("maid_upgrades_test", "debris"),
                new Block(BlockBehaviour.Properties.of().strength(30.0F).tags(Tags.Blocks.ORES)));

        assertTrue(FlexibleMiningQuery.matchesBlockState(debris.m_49966_(), "@group:ores"));
        // The logs check must fail, which shows the match depends on which group is named and not
        // on the block having any tag at all.
        assertFalse(FlexibleMiningQuery.matchesBlockState(debris.m_49966_(), "@group:logs"));
    }
}
