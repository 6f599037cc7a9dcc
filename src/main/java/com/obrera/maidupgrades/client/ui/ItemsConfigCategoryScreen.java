/*
 * Category menu for item settings, with one entry that opens AmuletConfigScreen (passing itself as
 * parent) and a back button that restores the parent given to the constructor. m_88315_ draws the
 * title and description before the inherited drawing, and m_7379_ takes the same path as the back
 * button.
 */
package com.obrera.maidupgrades.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ItemsConfigCategoryScreen extends Screen {
    private final Screen parent;

    public ItemsConfigCategoryScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.items.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        // The width is fixed at 280 whatever f_96543_ is; left centers it.
        int width = 280;
        int left = (this.f_96543_ - width) / 2;
        // For example, f_96544_ of 300 gives y of 120; below 240 it stays at 90.
        int y = Math.max(90, this.f_96544_ / 2 - 30);
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.category.amulet"),
                pressed -> this.f_96541_.m_91152_(new AmuletConfigScreen(this))).m_252987_(left, y, width, 20).m_253136_());
        // The offset 80 is (280 - 120) / 2, which centers the 120-wide back button under the
        // entry, 38 below it.
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), pressed -> this.goBack())
                .m_252987_(left + 80, y + 38, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280614_(this.f_96547_, this.f_96539_, 20, 20, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.items.description"), 20, 39, 0xA0A0A0, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.goBack();
    }

    private Button addButton(Button button) {
        return this.m_142416_(button);
    }

    private void goBack() {
        this.f_96541_.m_91152_(this.parent);
    }
}
