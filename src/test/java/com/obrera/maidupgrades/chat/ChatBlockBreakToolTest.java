/*
 * Tests the break-block chat tool through the host's chat manager. A scripted client answers the
 * first round with a tool call naming a block, and on the round that carries the tool's reply it
 * records that text and answers "ok". The first test checks that one matching block breaks, its
 * item lands in her backpack and her held pickaxe takes wear. The second test checks that each
 * failure reports its reason as the prefix of the result.
 */
package com.obrera.maidupgrades.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMMessage;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.Role;

import java.util.ArrayList;
import java.util.List;

import launcher.DemoWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The break-one-block tool, as the host's chat manager calls it for a model. */
class ChatBlockBreakToolTest {
    @AfterEach
    void restore() {
        // The client is static on the manager, so each test resets it to NONE and no script leaks
        // into other tests.
        MaidAIChatManager.setClient(LLMClient.NONE);
    }

    private static String breakBlock(DemoWorld world, String block) {
        List<String> results = new ArrayList<>();
        MaidAIChatManager.setClient((messages, tools) -> {
            // Only the newest message decides the round: a TOOL-role message means the tool
            // already ran, so its text is the result. Any other newest message gets the tool call.
            LLMMessage last = messages.get(messages.size() - 1);
            if (last.role() == Role.TOOL) {
                results.add(last.message());
                return new LLMClient.Reply("ok", List.of());
            }
            return new LLMClient.Reply(null, List.of(new LLMClient.ToolCall("call", "maid_upgrades_break_block",
                    "{\"block\":\"" + block + "\"}")));
        });
        world.maid.getAiChatManager().chat("break it", null, world.owner);
        // Exactly one tool result per chat shows the model was asked once for the call and once
        // with its answer.
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** A vanilla pickaxe block that the stand-in block list does not hold. */
    private static Block pickaxeBlock(String path, float hardness, int harvestLevel) {
        // Registers a new block under the given path with the given hardness and harvest level,
        // tagged as pickaxe-mineable. This gives the test blocks with a known tool need.
        return BuiltInRegistries.BLOCK.register(new ResourceLocation(path), new Block(BlockBehaviour.Properties.of()
                .strength(hardness).requiresCorrectToolForDrops(harvestLevel).tags(BlockTags.MINEABLE_WITH_PICKAXE)));
    }

    @Test
    void theNearestMatchingBlockBreaksIntoHerInventoryAndWearsHerTool() {
        DemoWorld world = new DemoWorld();
        BlockPos near = new BlockPos(5, 64, 0);
        // Two coal ores are placed, one at x 5 and one at x 1. Only the one at x 5 must go, so one
        // call breaks a single block, the one nearest her.
        world.level.m_7731_(near, Blocks.COAL_ORE.m_49966_(), 3);
        world.level.m_7731_(new BlockPos(1, 64, 0), Blocks.COAL_ORE.m_49966_(), 3);
        ItemStack pick = new ItemStack(Items.WOODEN_PICKAXE);
        world.maid.m_21008_(InteractionHand.MAIN_HAND, pick);

        String answer = breakBlock(world, "minecraft:coal_ore");
        assertTrue(answer.startsWith("SUCCESS:"), answer);
        assertTrue(world.level.m_8055_(near).m_60795_());
        assertFalse(world.level.m_8055_(new BlockPos(1, 64, 0)).m_60795_());
        assertEquals(Items.COAL_ORE, world.maid.getAvailableBackpackInv().getStackInSlot(0).m_41720_());
        // Damage 1 on the very stack she was given shows that breaking one block wore her held
        // tool.
        assertEquals(1, pick.m_41773_());
    }

    @Test
    void itAnswersWhyWhenItCannotBreak() {
        DemoWorld world = new DemoWorld();
        world.level.m_7731_(new BlockPos(6, 64, 0), Blocks.IRON_ORE.m_49966_(), 3);
        world.level.m_7731_(new BlockPos(6, 64, 2), Blocks.OAK_LOG.m_49966_(), 3);
        world.level.m_7731_(new BlockPos(7, 64, 3), Blocks.BEDROCK.m_49966_(), 3);
        world.level.m_7731_(new BlockPos(4, 64, 0), Blocks.COAL_ORE.m_49966_(), 3);
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_PICKAXE));

        // With a wooden pickaxe: no diamond ore is placed, so the result is NOT_FOUND; iron ore
        // needs a better pickaxe; an oak log needs a different tool kind; bedrock is refused
        // outright.
        assertTrue(breakBlock(world, "minecraft:diamond_ore").startsWith("NOT_FOUND:"));
        assertTrue(breakBlock(world, "minecraft:iron_ore").startsWith("NEED_BETTER_TOOL:"));
        assertTrue(breakBlock(world, "minecraft:oak_log").startsWith("NEED_TOOL:"));
        assertTrue(breakBlock(world, "minecraft:bedrock").startsWith("REFUSED:"));
        // Sandstone (the floor under her, nearer than any stone) is no shovel block, and ancient
        // debris asks for a diamond pickaxe.
        world.level.m_7731_(new BlockPos(7, 63, 0), pickaxeBlock("sandstone", 0.8F, 0).m_49966_(), 3);
        world.level.m_7731_(new BlockPos(8, 64, 2), pickaxeBlock("ancient_debris", 30.0F, 3).m_49966_(), 3);
        // Sandstone has harvest level 0, so the wooden pickaxe breaks it. Ancient debris at level
        // 3 is beyond it.
        assertTrue(breakBlock(world, "minecraft:sandstone").startsWith("SUCCESS: Broke minecraft:sandstone"));
        assertTrue(breakBlock(world, "minecraft:ancient_debris").startsWith("NEED_BETTER_TOOL:"));
        // After this call with position 7,64,0 and 1, coal ore is refused. The coal at x 4 stays
        // in place, so no block was broken.
        world.maid.m_21446_(new BlockPos(7, 64, 0), 1);
        assertTrue(breakBlock(world, "minecraft:coal_ore").startsWith("REFUSED:"));
        assertFalse(world.level.m_8055_(new BlockPos(4, 64, 0)).m_60795_());
    }
}
