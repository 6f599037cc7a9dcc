/*
 * Checks the language instruction placed in the system prompt, the first message of a chat. Chat
 * language en_us and TTS language "ES-mx" are set. The prompt is then required to demand Spanish
 * with the code es_mx, and the manager must report es_mx. So the TTS value is the one used,
 * written in lowercase.
 */
package com.obrera.maidupgrades.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;

import launcher.DemoWorld;
import org.junit.jupiter.api.Test;

class ChatLanguageTest {
    @Test
    void theLanguageContextLocksRepliesToThePlayersChosenLanguage() {
        List<String> prompts = new ArrayList<>();
        try {
            MaidAIChatManager.setClient((messages, tools) -> {
                prompts.add(messages.get(0).message());
                return new LLMClient.Reply("ok", List.of());
            });
            DemoWorld world = new DemoWorld();
            MaidAIChatManager manager = world.maid.getAiChatManager();
            manager.chatLanguage = "en_us";
            manager.ttsLanguage = "ES-mx";

            manager.chat("hello", null, world.owner);
            assertTrue(prompts.get(0).contains("Reply only in Spanish / Español [es_mx]"), prompts.get(0));
            assertEquals("es_mx", manager.getChatLanguage());
        } finally {
            // The client is static on the manager, so it is reset even if an assertion fails.
            MaidAIChatManager.setClient(LLMClient.NONE);
        }
    }
}
