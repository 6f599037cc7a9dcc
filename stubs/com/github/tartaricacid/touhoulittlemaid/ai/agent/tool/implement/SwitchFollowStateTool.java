// Stand-in for the maid host's follow-state chat tool: follow=true follows the owner, false stays put in home mode.
package com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.implement;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ITool;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.BooleanParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.ObjectParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.Parameter;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.serialization.Codec;

public class SwitchFollowStateTool implements ITool<SwitchFollowStateTool.Result> {
    private static final Codec<Result> CODEC = Codec.BOOL.fieldOf("follow").codec().xmap(Result::new, Result::follow);

    @Override
    public String id() {
        return "switch_follow_state";
    }

    @Override
    public String summary(EntityMaid maid) {
        return "Switch whether the maid follows her owner. follow=true: follow the owner; "
                + "follow=false: stop following and stay at the current place (home mode).";
    }

    @Override
    public Parameter parameters(ObjectParameter root, EntityMaid maid) {
        root.addProperties("follow", BooleanParameter.create()
                .setDescription("true to follow the owner, false to stay"), true);
        return root;
    }

    @Override
    public Codec<Result> codec() {
        return CODEC;
    }

    @Override
    public LLMCallback onCall(String toolCallId, Result result, LLMCallback callback) {
        EntityMaid maid = callback.getMaid();
        maid.setHomeModeEnable(!result.follow());
        return callback.addToolResult(result.follow() ? "The maid now follows the owner"
                : "The maid stopped following and stays here", toolCallId);
    }

    public record Result(boolean follow) {
    }
}
