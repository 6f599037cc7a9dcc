/*
 * Keeps the task-skill text in the maid task tooltip up to date by handling the client tooltip
 * event of the maid container screen. register hooks this class and ClientMemoryCleanupEvents onto
 * the Forge event bus once. onTooltip then uses reflection to get the screen, walk its
 * renderables, find the hovered task button and read its task and tooltip list. It hands both to
 * TaskSkillTooltipHelper.refresh. Every lookup goes through invokeNoArgs and readField, and any
 * failure ends the handler quietly.
 */
package com.obrera.maidupgrades.upgrades;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.obrera.maidupgrades.client.ui.TaskSkillTooltipHelper;
import com.obrera.maidupgrades.performance.ClientMemoryCleanupEvents;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TaskSkillReliableEvents {
    /**
     * Guarded by the class lock in register so that repeated calls do not subscribe the handlers a
     * second time.
     */
    private static boolean registered;

    private TaskSkillReliableEvents() {}

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        MinecraftForge.EVENT_BUS.register(TaskSkillReliableEvents.class);
        MinecraftForge.EVENT_BUS.register(ClientMemoryCleanupEvents.class);
    }

    @SubscribeEvent
    public static void onTooltip(MaidContainerGuiEvent.Tooltip event) {
        try {
            // The event's screen is reached by reflection, so a missing getGui method throws and
            // is swallowed by the catch below.
            Object gui = invokeNoArgs(event, "getGui");
            if (gui == null) {
                return;
            }
            // Tries "f_169369_" first and then "renderables", and uses the first field found on
            // the screen's class or any superclass.
            Object rawRenderables = readField(gui, "f_169369_", "renderables");
            if (!(rawRenderables instanceof Iterable<?>)) {
                return;
            }
            for (Object widget : (Iterable<?>) rawRenderables) {
                // The runtime class name must match exactly, so subclasses of the task button are
                // skipped.
                if (widget == null
                        || !widget.getClass().getName().equals("com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button.TaskButton")) {
                    continue;
                }
                // A null or non-Boolean result counts as not hovered.
                if (!Boolean.TRUE.equals(invokeNoArgs(widget, "isTooltipHovered"))) {
                    continue;
                }
                Object task = readField(widget, "task");
                Object tooltips = readField(widget, "tooltips");
                // Both checks must pass before refresh runs. Otherwise the loop still stops at the
                // break, because only one hovered button is handled.
                if (task instanceof IMaidTask taskInstance && tooltips instanceof List) {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    List currentTooltips = (List) tooltips;
                    TaskSkillTooltipHelper.refresh(taskInstance, currentTooltips);
                }
                // Stops after the first hovered task button, whether or not its tooltip was
                // refreshed.
                break;
            }
        } catch (Throwable ignored) {
            // Reflection failures leave the tooltip unchanged.
        }
    }

    /**
     * Returns null for a null target rather than throwing, and lets callers treat a null screen as
     * "nothing to do".
     */
    private static Object invokeNoArgs(Object target, String methodName) throws Exception {
        if (target == null) {
            return null;
        }
        Method method = findMethod(target.getClass(), methodName);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * Finds zero-argument methods only, including private ones, by checking the declared methods
     * of each class from the runtime type up to Object. It throws only after every superclass has
     * been tried.
     */
    private static Method findMethod(Class<?> type, String methodName) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(type.getName() + '#' + methodName);
    }

    /**
     * For each name in order it walks the whole class chain before moving to the next name. If no
     * name matches anywhere, it throws the last NoSuchFieldException it saw.
     */
    private static Object readField(Object target, String... fieldNames) throws Exception {
        if (target == null) {
            return null;
        }
        NoSuchFieldException last = null;
        for (String fieldName : fieldNames) {
            Class<?> current = target.getClass();
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException notFound) {
                    last = notFound;
                    current = current.getSuperclass();
                }
            }
        }
        // The empty-names case has no recorded exception, so a fresh NoSuchFieldException is
        // thrown instead.
        throw last == null ? new NoSuchFieldException() : last;
    }
}
