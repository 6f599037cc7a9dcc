// Stand-in for the maid host's creative tabs: the main maid tab.
package com.github.tartaricacid.touhoulittlemaid.init;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;

public final class InitCreativeTabs {
    private static final CreativeModeTab MAIN = new CreativeModeTab(Component.m_237115_("itemGroup.touhou_little_maid.main"));
    public static final Supplier<CreativeModeTab> MAIN_TAB = () -> MAIN;

    private InitCreativeTabs() {
    }
}
