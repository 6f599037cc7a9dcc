/*
 * Adds a named entry to the maid's LLM context whose value is the string MiningTaskService.status
 * returns for that maid, fetched again on every getValue call.
 */
package com.obrera.maidupgrades.mining;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.AbstractMaidContext;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

/** Exposes only current Rompebloques state to the LLM context. */
public final class MiningStatusContext extends AbstractMaidContext {
    public MiningStatusContext() {
        super("maid_upgrades_breakblocks_status", "Rompebloques order, progress and task level");
    }

    @Override
    public String getValue(EntityMaid maid) {
        return MiningTaskService.status(maid);
    }
}
