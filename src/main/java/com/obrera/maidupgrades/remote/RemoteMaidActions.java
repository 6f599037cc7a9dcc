/*
 * Puts a maid back to idle: it ends any travel, drops navigation, route, hazard-bridge and
 * obstacle state, clears the target, sets the idle task and reports through
 * MaidHomeMessages.stopped. A candidate that is not an EntityMaid is ignored. The outer catch
 * swallows every Throwable, so callers never see a failure from this method.
 */
package com.obrera.maidupgrades.remote;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.MaidHazardBridgeAI;
import com.obrera.maidupgrades.home.MaidHomeData;
import com.obrera.maidupgrades.home.MaidHomeTravel;
import com.obrera.maidupgrades.home.MaidObstacleClearing;
import com.obrera.maidupgrades.home.MaidRouteNavigation;
import com.obrera.maidupgrades.home.network.MaidHomeMessages;

public final class RemoteMaidActions {
    private RemoteMaidActions() {
    }

    public static void stopAndIdle(Object candidate) {
        if (!(candidate instanceof EntityMaid maid)) {
            return;
        }

        try {
            // The travel state (chunks, speed, route, tick clock) is released only while the maid
            // is travelling, and before stopTravel clears that state.
            if (MaidHomeData.isGoing(maid)) {
                MaidHomeTravel.release(maid);
                MaidHomeData.stopTravel(maid);
            }

            MaidReflectionHelper.stopNavigation(maid);
            MaidRouteNavigation.clear(maid);
            MaidHazardBridgeAI.clear(maid);

            // Obstacle clearing and the target reset each have their own try, so a failure in
            // either still lets the idle task switch and the stopped message run.
            try {
                MaidObstacleClearing.clear(maid);
            } catch (Throwable ignored) {
            }

            try {
                // Null is wrapped in an array so the call receives one null argument, not a null
                // argument list.
                MaidReflectionHelper.invokeFirst(maid, new String[]{"m_6710_", "setTarget"}, new Object[]{null});
            } catch (Throwable ignored) {
            }

            maid.setTask(TaskManager.getIdleTask());

            MaidHomeMessages.stopped(maid);
        } catch (Throwable ignored) {
        }
    }
}
