/*
 * Extension hooks for the maid mod. They bind the return amulet item to its bauble behavior and
 * pass AI tool and context registration to MaidChatCompatibility.
 */
package com.obrera.maidupgrades.core;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.GameContextRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import com.obrera.maidupgrades.integration.MaidChatCompatibility;
import com.obrera.maidupgrades.remote.ReturnAmuletBauble;

@LittleMaidExtension
public final class MaidUpgradesExtension implements ILittleMaid {
    @Override
    public void bindMaidBauble(BaubleManager manager) {
        // Resolves the registered amulet item when the binding is made, so ModItems must already
        // be registered.
        manager.bind(ModItems.RETURN_AMULET.get(), new ReturnAmuletBauble());
    }

    @Override
    public void registerAITool(ToolRegister register) {
        MaidChatCompatibility.registerTools(register);
    }

    @Override
    public void registerAIMaidContext(GameContextRegister register) {
        MaidChatCompatibility.registerContexts(register);
    }
}
