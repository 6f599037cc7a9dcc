// Stand-in for the maid host's chat tool: an id, a prompt summary, a parameter schema, an argument codec and the call itself.
package com.github.tartaricacid.touhoulittlemaid.ai.agent.tool;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.ObjectParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.Parameter;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.serialization.Codec;

import java.util.List;

public interface ITool<T> {
    String id();

    String summary(EntityMaid maid);

    Parameter parameters(ObjectParameter root, EntityMaid maid);

    Codec<T> codec();

    LLMCallback onCall(String toolCallId, T result, LLMCallback callback);

    static String invalidParam(String name, List<String> allowed, String actual) {
        return "Invalid value '" + actual + "' for parameter '" + name + "', expected one of: "
                + String.join(", ", allowed);
    }
}
