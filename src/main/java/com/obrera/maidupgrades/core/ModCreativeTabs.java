/*
 * Adds the return amulet to the maid mod's main creative tab, placed after the
 * ULTRAMARINE_ORB_ELIXIR stack when possible. It calls the event's entries object by reflection. A
 * three-argument putAfter is tried first, then a two-argument put.
 */
package com.obrera.maidupgrades.core;

import com.github.tartaricacid.touhoulittlemaid.init.InitCreativeTabs;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = MaidUpgrades.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModCreativeTabs {
    private ModCreativeTabs() {
    }

    @SubscribeEvent
    public static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left untouched.
        if (event.getTab() != InitCreativeTabs.MAIN_TAB.get()) {
            return;
        }

        ItemStack anchor = InitItems.ULTRAMARINE_ORB_ELIXIR.get().m_7968_();
        ItemStack amulet = ModItems.RETURN_AMULET.get().m_7968_();
        CreativeModeTab.TabVisibility visibility = CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;

        try {
            Object entries = event.getClass().getMethod("getEntries").invoke(event);
            if (entries == null) {
                return;
            }

            for (var method : entries.getClass().getMethods()) {
                if (!"putAfter".equals(method.getName()) || method.getParameterCount() != 3) {
                    continue;
                }
                var params = method.getParameterTypes();
                // A parameter qualifies if it accepts the argument or is declared as Object. The
                // first matching overload is invoked, and the method returns.
                if ((params[0].isInstance(anchor) || params[0] == Object.class)
                        && (params[1].isInstance(amulet) || params[1] == Object.class)
                        && (params[2].isInstance(visibility) || params[2] == Object.class)) {
                    method.invoke(entries, anchor, amulet, visibility);
                    return;
                }
            }

            // Reached only when no putAfter overload matched. The amulet is then added without a
            // position relative to the anchor.
            for (var method : entries.getClass().getMethods()) {
                if (!"put".equals(method.getName()) || method.getParameterCount() != 2) {
                    continue;
                }
                var params = method.getParameterTypes();
                if ((params[0].isInstance(amulet) || params[0] == Object.class)
                        && (params[1].isInstance(visibility) || params[1] == Object.class)) {
                    method.invoke(entries, amulet, visibility);
                    return;
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            // Creative-tab placement is skipped when the entries API is unavailable.
        }
    }
}
