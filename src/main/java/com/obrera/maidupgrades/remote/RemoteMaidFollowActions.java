/*
 * Returns a maid from home behaviour to following its owner. followOwner releases travel and stops
 * it unconditionally, then clears stay, navigation, route, hazard-bridge and obstacle state. It
 * then turns home mode and sitting off, clears the target, sets the idle task and messages the
 * owner. It works by reflection on an untyped object, and each step has its own try, so one
 * failing step does not skip the rest.
 */
package com.obrera.maidupgrades.remote;

import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.MaidHazardBridgeAI;
import com.obrera.maidupgrades.home.MaidHomeData;
import com.obrera.maidupgrades.home.MaidHomeTravel;
import com.obrera.maidupgrades.home.MaidObstacleClearing;
import com.obrera.maidupgrades.home.MaidRouteNavigation;
import com.obrera.maidupgrades.home.network.MaidHomeMessages;

public final class RemoteMaidFollowActions {
    private RemoteMaidFollowActions() {
    }

    public static void followOwner(Object candidate) {
        // Only null is rejected. Any other object runs every step, and a method it lacks fails
        // inside that step's own try.
        if (candidate == null) {
            return;
        }

        try {
            MaidHomeTravel.release(candidate);
        } catch (Throwable ignored) {
        }

        try {
            MaidHomeData.stopTravel(candidate);
        } catch (Throwable ignored) {
        }

        try {
            MaidHomeData.clearStay(candidate);
        } catch (Throwable ignored) {
        }

        try {
            MaidReflectionHelper.stopNavigation(candidate);
        } catch (Throwable ignored) {
        }

        try {
            MaidRouteNavigation.clear(candidate);
        } catch (Throwable ignored) {
        }

        try {
            MaidHazardBridgeAI.clear(candidate);
        } catch (Throwable ignored) {
        }

        try {
            MaidObstacleClearing.clear(candidate);
        } catch (Throwable ignored) {
        }

        try {
            // setHomeModeEnable and, further down, setTask are tried under one plain name each,
            // with no alternative name.
            MaidReflectionHelper.invokeFirst(candidate, new String[]{"setHomeModeEnable"}, Boolean.FALSE);
        } catch (Throwable ignored) {
        }

        try {
            MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_21839_", "setOrderedToSit"}, Boolean.FALSE);
        } catch (Throwable ignored) {
        }

        try {
            MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_21837_", "setInSittingPose"}, Boolean.FALSE);
        } catch (Throwable ignored) {
        }

        try {
            MaidReflectionHelper.invokeFirst(candidate, new String[]{"m_6710_", "setTarget"}, new Object[]{null});
        } catch (Throwable ignored) {
        }

        try {
            // TaskManager is loaded by name, and the task is set only when getIdleTask returns
            // non-null.
            Class<?> taskManager = Class.forName("com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager");
            Object idle = taskManager.getMethod("getIdleTask").invoke(null);

            if (idle != null) {
                MaidReflectionHelper.invokeFirst(candidate, new String[]{"setTask"}, idle);
            }
        } catch (Throwable ignored) {
        }

        try {
            // The owner message is a fixed Spanish string, not a translation key.
            MaidHomeMessages.sendOwner(candidate, "La maid ahora te seguirá.");
        } catch (Throwable ignored) {
        }
    }
}
