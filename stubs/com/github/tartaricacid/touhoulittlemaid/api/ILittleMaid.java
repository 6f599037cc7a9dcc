// Stand-in for the maid host's extension interface: the hooks the host calls on each @LittleMaidExtension class.
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.GameContextRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

public interface ILittleMaid {
    default void bindMaidBauble(BaubleManager manager) {
    }

    default void registerAITool(ToolRegister register) {
    }

    default void registerAIMaidContext(GameContextRegister register) {
    }

    default void addMaidTask(TaskManager manager) {
    }
}
