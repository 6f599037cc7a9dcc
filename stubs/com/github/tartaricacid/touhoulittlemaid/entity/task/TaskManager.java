// Stand-in for the maid host's task registry: tasks by uid, with the host's own tasks registered first.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class TaskManager {
    private static final Map<ResourceLocation, IMaidTask> TASK_MAP = new LinkedHashMap<>();
    private static final IMaidTask IDLE_TASK = new TaskIdle();

    static {
        register(IDLE_TASK);
        register(new TaskAttack());
        register(new TaskBowAttack());
        register(new TaskCrossbowAttack());
    }

    public void add(IMaidTask task) {
        register(task);
    }

    private static void register(IMaidTask task) {
        TASK_MAP.put(task.getUid(), task);
    }

    public static Map<ResourceLocation, IMaidTask> getTaskMap() {
        return Collections.unmodifiableMap(TASK_MAP);
    }

    public static IMaidTask getIdleTask() {
        return IDLE_TASK;
    }
}
