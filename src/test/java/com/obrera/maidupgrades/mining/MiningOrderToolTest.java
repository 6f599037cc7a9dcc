/*
 * Drives the break-blocks order tool the way a model would. A scripted LLMClient set on
 * MaidAIChatManager answers the first request with one tool call. When the last message has the
 * TOOL role, it answers with plain text instead, so each chat yields exactly one tool result. The
 * tests then read the order keys in the maid's persistent data, her current task, and the prompt
 * of a later chat. Demolition is switched on before each test, and the client and flag are put
 * back after, because both are static and shared between tests.
 */
package com.obrera.maidupgrades.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMMessage;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.Role;
import com.obrera.maidupgrades.config.SystemFeatureConfig;

import java.util.ArrayList;
import java.util.List;

import launcher.DemoWorld;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The order tool and the status context, as the host's chat manager calls them for a model. */
class MiningOrderToolTest {
    /**
     * Demolition flag from before the test, so restore can put the shared static config back as it
     * found it.
     */
    private boolean demolitionWas;
    /**
     * First message of every request the scripted client receives, across all orders in a test;
     * the last entry belongs to the most recent chat.
     */
    private final List<String> prompts = new ArrayList<>();

    @BeforeEach
    void enable() {
        demolitionWas = SystemFeatureConfig.demolitionEnabled();
        SystemFeatureConfig.setDemolitionEnabled(true);
    }

    @AfterEach
    void restore() {
        // Clears the scripted model so no later test runs against it.
        MaidAIChatManager.setClient(LLMClient.NONE);
        SystemFeatureConfig.setDemolitionEnabled(demolitionWas);
    }

    /** A model that calls the order tool once with the given block argument; returns the tool's answer. */
    private String order(DemoWorld world, String block) {
        // Collects tool results. The check below requires exactly one, meaning one tool call
        // followed by a text reply that ends the exchange.
        List<String> results = new ArrayList<>();
        MaidAIChatManager.setClient((messages, tools) -> {
            // Recorded on every request, including the follow-up. Index 0 is the message that
            // carries the status context checked in the first test.
            prompts.add(messages.get(0).message());
            LLMMessage last = messages.get(messages.size() - 1);
            // A TOOL-role last message means the host has run the tool and asks again. A text
            // reply with no tool calls stops the exchange there.
            if (last.role() == Role.TOOL) {
                results.add(last.message());
                return new LLMClient.Reply("ok", List.of());
            }
            // The block argument is put between quotes as-is. Callers here pass plain words with a
            // "|count" suffix.
            return new LLMClient.Reply(null, List.of(new LLMClient.ToolCall("call", "maid_upgrades_start_breakblocks_order",
                    "{\"block\":\"" + block + "\"}")));
        });
        world.maid.getAiChatManager().chat("hazlo", null, world.owner);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    void anAcceptedOrderWritesTheOrderKeysMakesBreakBlocksHerTaskAndShowsInTheStatusContext() {
        DemoWorld world = new DemoWorld();
        // The axe in hand lets the log order pass the tool check. The refusal test shows the same
        // kind of order gives NEED_TOOL with only a wooden pickaxe.
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE_AXE));
        // "troncos|12" uses the word|count form. The word must resolve to the logs group, and 12
        // must fill both Requested and Remaining.
        String answer = order(world, "troncos|12");
        assertTrue(answer.startsWith("ORDER_ACCEPTED:"), answer);
        CompoundTag data = world.maid.getPersistentData();
        assertTrue(data.m_128471_("MaidUpgradesBreakBlocks_Active"));
        assertEquals("@group:logs", data.m_128461_("MaidUpgradesBreakBlocks_Block"));
        assertEquals(12, data.m_128451_("MaidUpgradesBreakBlocks_Requested"));
        assertEquals(12, data.m_128451_("MaidUpgradesBreakBlocks_Remaining"));
        assertEquals("working", data.m_128461_("MaidUpgradesBreakBlocks_Status"));
        assertEquals(BreakBlocksTask.UID, world.maid.getTask().getUid());

        // The next chat's prompt carries the status context.
        order(world, "oak log|1");
        assertTrue(prompts.get(prompts.size() - 1).contains(
                "Rompebloques level=1, xp=0, active=true, target=@group:logs, remaining=12/12, status=working"),
                prompts.get(prompts.size() - 1));
    }

    @Test
    void refusedOrdersAnswerWhyAndStartNothing() {
        DemoWorld world = new DemoWorld();
        world.maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_PICKAXE));
        // Each refusal is checked with the wooden pickaxe in hand. A missing count and a count of
        // 0 both give NEED_COUNT, while 257 exceeds the allowed count and gives TOO_MANY.
        assertTrue(order(world, "piedra").startsWith("NEED_COUNT:"));
        assertTrue(order(world, "piedra|0").startsWith("NEED_COUNT:"));
        assertTrue(order(world, "piedra|257").startsWith("TOO_MANY:"));
        // An unknown word and an unknown namespaced id both give BLOCK_NOT_FOUND. A word that fits
        // several blocks gives AMBIGUOUS_BLOCK.
        assertTrue(order(world, "unobtainium|3").startsWith("BLOCK_NOT_FOUND:"));
        assertTrue(order(world, "minecraft:nothing|3").startsWith("BLOCK_NOT_FOUND:"));
        assertTrue(order(world, "door|3").startsWith("AMBIGUOUS_BLOCK:"));
        // Iron ore needs a better pickaxe than wood, and oak log needs a different kind of tool,
        // so the two tool refusals carry different codes.
        assertTrue(order(world, "iron ore|3").startsWith("NEED_BETTER_TOOL:"));
        assertTrue(order(world, "oak log|3").startsWith("NEED_TOOL:"));
        // Even a valid order is refused while demolition is off. The flag is turned back on before
        // the accepted order below.
        SystemFeatureConfig.setDemolitionEnabled(false);
        assertTrue(order(world, "minerales|3").startsWith("DISABLED:"));
        SystemFeatureConfig.setDemolitionEnabled(true);
        // None of the refused orders may have set Active.
        assertTrue(!world.maid.getPersistentData().m_128471_("MaidUpgradesBreakBlocks_Active"));
        assertTrue(order(world, "minerales|3").startsWith("ORDER_ACCEPTED:"));
        // A second order while one is active is refused, and the stored target stays the first
        // order's group.
        assertTrue(order(world, "piedra|3").startsWith("ORDER_ALREADY_ACTIVE:"));
        assertEquals("@group:ores", world.maid.getPersistentData().m_128461_("MaidUpgradesBreakBlocks_Block"));
    }
}
