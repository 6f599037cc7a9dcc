/*
 * Adds the shared BreakBlocksTask instance to the maid TaskManager through the ILittleMaid
 * extension hook, making the task available to maids.
 */
package com.obrera.maidupgrades.mining;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

/** Registers the block-breaking task with Touhou Little Maid. */
@LittleMaidExtension
public final class MiningTaskExtension implements ILittleMaid {
    @Override
    public void addMaidTask(TaskManager manager) {
        manager.add(BreakBlocksTask.INSTANCE);
    }
}
