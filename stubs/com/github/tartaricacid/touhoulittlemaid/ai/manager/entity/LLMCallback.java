// Stand-in for the maid host's chat round: the conversation so far, to which tools add their results.
package com.github.tartaricacid.touhoulittlemaid.ai.manager.entity;

import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMMessage;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.Role;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.List;

public class LLMCallback {
    private final MaidAIChatManager chatManager;
    private final List<LLMMessage> messages;

    public LLMCallback(MaidAIChatManager chatManager, List<LLMMessage> messages) {
        this.chatManager = chatManager;
        this.messages = messages;
    }

    public EntityMaid getMaid() {
        return chatManager.getMaid();
    }

    public List<LLMMessage> getMessages() {
        return messages;
    }

    public LLMCallback addToolResult(String result, String toolCallId) {
        messages.add(new LLMMessage(Role.TOOL, result, toolCallId));
        return this;
    }
}
