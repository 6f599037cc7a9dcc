/*
 * Shows a menu of four gameplay sub-screens plus a back button. Each sub-screen receives this
 * screen as its parent, so its own back action returns here. This screen's back action hands
 * control to the parent it was built with. The layout is computed in m_7856_ from the f_96543_ and
 * f_96544_ fields, and m_88315_ draws the title and a gray description before the inherited
 * drawing.
 */
package com.obrera.maidupgrades.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class GameplayConfigCategoryScreen extends Screen {
    private final Screen parent;

    public GameplayConfigCategoryScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.gameplay.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        // The width is clamped to between 120 and 280. For example, f_96543_ of 200 gives 160, 400
        // gives 280, and 100 gives 120.
        int buttonWidth = Math.min(280, Math.max(120, this.f_96543_ - 40));
        int buttonX = (this.f_96543_ - buttonWidth) / 2;
        // For example, f_96544_ of 300 gives 78, while 200 would give 28 and so falls back to the
        // floor of 70.
        int firstY = Math.max(70, this.f_96544_ / 2 - 72);

        // Category buttons are 20 high and 27 apart, at firstY, +27, +54 and +81.
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.category.projectiles"),
                pressed -> this.open(new ProjectileProtectionConfigScreen(this))).m_252987_(buttonX, firstY, buttonWidth, 20).m_253136_());
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.category.demolition"),
                pressed -> this.open(new DemolitionSystemConfigScreen(this))).m_252987_(buttonX, firstY + 27, buttonWidth, 20).m_253136_());
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.category.home_system"),
                pressed -> this.open(new HomeSystemConfigScreen(this))).m_252987_(buttonX, firstY + 54, buttonWidth, 20).m_253136_());
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.category.behavior_system"),
                pressed -> this.open(new BehaviorSystemConfigScreen(this))).m_252987_(buttonX, firstY + 81, buttonWidth, 20).m_253136_());
        // The back button sits 35 below the last category button and is centered. With a
        // buttonWidth of 280 it starts 80 to the right of buttonX.
        this.addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), pressed -> this.goBack())
                .m_252987_(buttonX + (buttonWidth - 120) / 2, firstY + 116, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280614_(this.f_96547_, this.f_96539_, 20, 20, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.gameplay.description"), 20, 39, 0xA0A0A0, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Routes m_7379_ to goBack, so it lands on the same parent screen as the back button.
     */
    @Override
    public void m_7379_() {
        this.goBack();
    }

    private Button addButton(Button button) {
        return this.m_142416_(button);
    }

    /**
     * Does nothing when f_96541_ is null, here and in goBack alike.
     */
    private void open(Screen screen) {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(screen);
        }
    }

    private void goBack() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
