// Stand-in for the maid host's language-model service: answers a conversation with a reply text or tool calls.
package com.github.tartaricacid.touhoulittlemaid.ai.service.llm;

import com.google.gson.JsonArray;

import java.util.List;

@FunctionalInterface
public interface LLMClient {
    /** No model is reachable offline: this client never answers. */
    LLMClient NONE = (messages, tools) -> new Reply(null, List.of());

    Reply reply(List<LLMMessage> messages, JsonArray tools);

    record Reply(String text, List<ToolCall> toolCalls) {
    }

    /** One function call asked for by the model; arguments is a JSON object text. */
    record ToolCall(String id, String name, String arguments) {
    }
}
