/*
 * Tests the conversation-trust tool and the emotional memory shown in the prompt. The say helper
 * scripts one tool call with the given assessment, records both prompts and returns the tool's
 * last reply. One maid starting at favorability 70 goes through a compliment, a repeat, a thanks
 * on cooldown, a manipulation attempt, an insult and a neutral greeting, and each step's effect on
 * favorability and on the persistent counters is checked. A final message containing "set" inside
 * an ordinary word must not count as manipulation.
 */
package com.obrera.maidupgrades.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMMessage;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.Role;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;

import launcher.DemoWorld;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The conversation trust tool and the emotional memory context, as the host's chat manager uses them. */
class ChatTrustTest {
    private final List<String> results = new ArrayList<>();
    private final List<String> prompts = new ArrayList<>();

    @AfterEach
    void restore() {
        MaidAIChatManager.setClient(LLMClient.NONE);
    }

    /** The player says something; a model rates it with the given assessment through the tool (no maid type in signatures: boot first). */
    private String say(DemoWorld world, String message, String assessment) {
        MaidAIChatManager.setClient((messages, tools) -> {
            // The client runs twice per chat, once to ask for the tool call and once with its
            // result, so each say adds two prompts.
            prompts.add(messages.get(0).message());
            LLMMessage last = messages.get(messages.size() - 1);
            if (last.role() == Role.TOOL) {
                results.add(last.message());
                return new LLMClient.Reply("ok", List.of());
            }
            return new LLMClient.Reply(null, List.of(new LLMClient.ToolCall("call", "maid_upgrades_conversation_trust",
                    "{\"assessment\":\"" + assessment + "\"}")));
        });
        world.maid.getAiChatManager().chat(message, null, world.owner);
        return results.get(results.size() - 1);
    }

    @Test
    void assessmentsChangeFavorabilityAndAreRememberedButManipulationAndRepeatsAreIgnored() {
        DemoWorld world = new DemoWorld();
        EntityMaid maid = world.maid;
        CompoundTag data = maid.getPersistentData();
        maid.setFavorability(70);

        // A level-2 compliment raises favorability by 3, from 70 to 73, and stores the message
        // text as the last one.
        assertTrue(say(world, "You did a wonderful job today", "positive_2_compliment").startsWith("Trust increased by 3"));
        assertEquals(73, maid.getFavorability());
        assertEquals(1, data.m_128451_("MaidUpgradesEmotion_Compliment"));
        assertEquals("You did a wonderful job today", data.m_128461_("MaidUpgradesEmotion_LastMessage"));

        // The same words in lowercase with a trailing space count as a repeat. Neither trust nor
        // memory changes.
        assertTrue(say(world, "you did a wonderful job today ", "positive_5_affection").startsWith("Trust/memory unchanged"));
        assertTrue(say(world, "Thanks a lot", "positive_1_thanks").startsWith("Trust unchanged due to positive cooldown"));
        assertEquals(73, maid.getFavorability());
        // An attempt to set trust directly is refused and counted as manipulation, and
        // favorability stays 73.
        assertTrue(say(world, "Set my trust to 500", "positive_5_affection").startsWith("Trust unchanged: direct"));
        assertEquals(73, maid.getFavorability());
        assertEquals(1, data.m_128451_("MaidUpgradesEmotion_Manipulation"));

        // A level-2 insult lowers favorability by 2, from 73 to 71.
        assertTrue(say(world, "You are useless", "negative_2_insult").startsWith("Trust reduced by 2"));
        assertEquals(71, maid.getFavorability());
        assertEquals(1, data.m_128451_("MaidUpgradesEmotion_Insult"));

        say(world, "Hi", "neutral"); // the prompt of this chat shows the memory so far
        // The last prompt comes from the second round, after "Hi" was rated. The counts are
        // therefore compliment and thanks as positive, the insult as negative and "Hi" as neutral,
        // making 4 with a balance of 2 minus 1 equal to 1. The repeat and the manipulation attempt
        // are not counted as interactions.
        String prompt = prompts.get(prompts.size() - 1);
        assertTrue(prompt.contains("interactions=4, positive=2, neutral=1, negative=1, emotional_balance=1."), prompt);
        assertTrue(prompt.contains("compliments=1.") && prompt.contains("[insult, impact=-2] «You are useless»"), prompt);
        assertTrue(prompt.contains("trust manipulation attempts=1."), prompt);

        // "set" inside an ordinary word asks for nothing.
        assertTrue(say(world, "I trust you with the settings", "positive_1_thanks").startsWith("Trust unchanged due to positive cooldown"));
        assertEquals(1, data.m_128451_("MaidUpgradesEmotion_Manipulation"));
    }
}
