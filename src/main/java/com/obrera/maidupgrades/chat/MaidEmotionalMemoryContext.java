/*
 * Exposes MaidEmotionalMemory.describe as an AI maid context, so each read of the value rebuilds
 * the relationship summary and role rules from that maid's persistent data.
 */
package com.obrera.maidupgrades.chat;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.AbstractMaidContext;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

/** Exposes the persistent relationship summary to the maid AI. */
public final class MaidEmotionalMemoryContext extends AbstractMaidContext {
    public MaidEmotionalMemoryContext() {
        super("maid_upgrades_emotional_memory",
                "Persistent relationship memory and character-role guidance");
    }

    @Override
    public String getValue(EntityMaid maid) {
        return MaidEmotionalMemory.describe(maid);
    }
}
