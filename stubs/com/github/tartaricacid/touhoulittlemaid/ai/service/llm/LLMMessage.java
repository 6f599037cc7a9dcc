// Stand-in for the maid host's chat message: who said it, the text, and for a tool result the call it answers.
package com.github.tartaricacid.touhoulittlemaid.ai.service.llm;

public record LLMMessage(Role role, String message, String toolCallId) {
    public LLMMessage(Role role, String message) {
        this(role, message, null);
    }
}
