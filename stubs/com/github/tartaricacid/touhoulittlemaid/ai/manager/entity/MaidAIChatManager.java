// Stand-in for the maid host's chat manager: builds the prompt from the registered contexts, asks the model, runs the tools it calls.
package com.github.tartaricacid.touhoulittlemaid.ai.manager.entity;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.GameContextRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ITool;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.ObjectParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMMessage;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.Role;
import com.github.tartaricacid.touhoulittlemaid.ai.service.tts.TTSSite;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class MaidAIChatManager {
    /** Tool rounds allowed per question before the model must answer in text. */
    private static final int MAX_TOOL_ROUNDS = 4;
    private static LLMClient client = LLMClient.NONE;

    public String chatLanguage = "en_us";
    public String ttsLanguage = "";
    private final EntityMaid maid;
    private final List<LLMMessage> history = new ArrayList<>();
    private final TTSSite ttsSite = new TTSSite(true);

    public MaidAIChatManager(EntityMaid maid) {
        this.maid = maid;
    }

    public static void setClient(LLMClient llmClient) {
        client = llmClient;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    public String getChatLanguage() {
        return chatLanguage;
    }

    public TTSSite getTTSSite() {
        return ttsSite;
    }

    /**
     * In this stub the reply comes from whatever LLMClient was passed to setClient, on the calling
     * thread. The default client gives no text and no tool calls, so chat returns after the first
     * reply and sends nothing to the sender. The maid mod's own chat manager instead sends the
     * conversation to a configured online language-model service.
     */
    public void chat(String message, ChatClientInfo clientInfo, ServerPlayer sender) {
        List<LLMMessage> messages = new ArrayList<>();
        messages.add(new LLMMessage(Role.SYSTEM, systemPrompt(clientInfo)));
        messages.addAll(history);
        LLMMessage question = new LLMMessage(Role.USER, message);
        messages.add(question);
        history.add(question);

        LLMCallback callback = new LLMCallback(this, messages);
        JsonArray tools = toolSchemas();
        for (int round = 0; round <= MAX_TOOL_ROUNDS; round++) {
            LLMClient.Reply reply = client.reply(callback.getMessages(), tools);
            if (reply == null) {
                return;
            }
            if (reply.toolCalls().isEmpty() || round == MAX_TOOL_ROUNDS) {
                answer(reply.text(), sender);
                return;
            }
            for (LLMClient.ToolCall call : reply.toolCalls()) {
                callback = callTool(call, callback);
            }
        }
    }

    public void tts(TTSSite site, String chatText, String ttsText, long waitingChatBubbleId) {
        site.speak(ttsText);
        history.add(new LLMMessage(Role.ASSISTANT, chatText));
    }

    private String systemPrompt(ChatClientInfo clientInfo) {
        String language = clientInfo != null && clientInfo.language() != null ? clientInfo.language() : chatLanguage;
        return "You are a maid talking with her owner. Client language: " + language + "\n"
                + GameContextRegister.describe(maid);
    }

    private JsonArray toolSchemas() {
        JsonArray tools = new JsonArray();
        for (ITool<?> tool : ToolRegister.getTools()) {
            JsonObject function = new JsonObject();
            function.addProperty("name", tool.id());
            function.addProperty("description", tool.summary(maid));
            function.add("parameters", tool.parameters(ObjectParameter.create(), maid).toJson());
            tools.add(function);
        }
        return tools;
    }

    private LLMCallback callTool(LLMClient.ToolCall call, LLMCallback callback) {
        ITool<?> tool = ToolRegister.getTool(call.name());
        if (tool == null) {
            return callback.addToolResult("Unknown tool: " + call.name(), call.id());
        }
        return callTool(tool, call, callback);
    }

    private <T> LLMCallback callTool(ITool<T> tool, LLMClient.ToolCall call, LLMCallback callback) {
        Optional<T> arguments;
        try {
            JsonElement json = JsonParser.parseString(call.arguments() == null ? "{}" : call.arguments());
            arguments = tool.codec().parse(JsonOps.INSTANCE, json).result();
        } catch (RuntimeException e) {
            arguments = Optional.empty();
        }
        if (arguments.isEmpty()) {
            return callback.addToolResult("Invalid arguments for tool " + tool.id() + ": " + call.arguments(), call.id());
        }
        return tool.onCall(call.id(), arguments.get(), callback);
    }

    private void answer(String text, ServerPlayer sender) {
        if (text == null || text.isBlank()) {
            return;
        }
        history.add(new LLMMessage(Role.ASSISTANT, text));
        if (sender != null) {
            sender.m_213846_(Component.m_237113_(text));
        }
    }
}
