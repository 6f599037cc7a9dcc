/*
 * Plugs the mod's AI additions into the maid mod through the annotated ILittleMaid hook.
 * registerAITool adds three tools. registerAIMaidContext creates three categories and attaches
 * exactly one context to each, registering every category just before its context is added under
 * the same id.
 */
package com.obrera.maidupgrades.chat;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.GameContextRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.obrera.maidupgrades.mining.MiningOrderTool;
import com.obrera.maidupgrades.mining.MiningStatusContext;

/**
 * Maid AI contribution: registers the conversation trust, block break and mining order tools, plus the relationship
 * memory, response language and Rompebloques status contexts.
 */
@LittleMaidExtension
public final class MaidTrustChatExtension implements ILittleMaid {
    /**
     * Each id is used twice, once to create the category and once to attach its context, so both
     * calls must keep using the same constant.
     */
    private static final String MEMORY_CATEGORY = "maid_upgrades_relationship_memory";
    private static final String LANGUAGE_CATEGORY = "maid_upgrades_language_lock";
    private static final String MINING_CATEGORY = "maid_upgrades_breakblocks";

    @Override
    public void registerAITool(ToolRegister register) {
        register.register(new ConversationTrustTool());
        register.register(new ChatBlockBreakTool());
        register.register(new MiningOrderTool());
    }

    @Override
    public void registerAIMaidContext(GameContextRegister register) {
        register.registerCategory(MEMORY_CATEGORY,
                "Persistent Maid Upgrades emotional relationship memory plus role-preservation guidance", true);
        register.registerContext(MEMORY_CATEGORY, new MaidEmotionalMemoryContext());
        register.registerCategory(LANGUAGE_CATEGORY,
                "Mandatory player-selected response language", true);
        register.registerContext(LANGUAGE_CATEGORY, new ChatLanguageContext());
        register.registerCategory(MINING_CATEGORY,
                "Rompebloques task state and exact-order rules", true);
        register.registerContext(MINING_CATEGORY, new MiningStatusContext());
    }
}
