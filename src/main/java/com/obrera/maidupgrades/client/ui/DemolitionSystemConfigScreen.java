/*
 * Shows one toggle for SystemFeatureConfig's demolition flag, a three-line yellow experimental
 * warning below it, and a back button. The toggle's setter writes the file at once. close is
 * reached from the back button and from m_7379_; it saves again and, when f_96541_ is set, passes
 * the parent screen to m_91152_.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.SystemFeatureConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class DemolitionSystemConfigScreen extends Screen {
    private final Screen parent;
    private int left;
    private int top;

    public DemolitionSystemConfigScreen(Screen parent) {
        super(Component.m_237115_("config.maid_upgrades.demolition.title"));
        this.parent = parent;
    }

    @Override
    public void m_7856_() {
        // The width is held between 180 and 440. With f_96543_ of 300 it is 270; with 150 it stays
        // 180, wider than that value minus 30.
        int w = Math.min(440, Math.max(180, this.f_96543_ - 30));
        left = (this.f_96543_ - w) / 2;
        // top is at least 64, which keeps the toggle below the description drawn at 40.
        top = Math.max(64, this.f_96544_ / 2 - 54);

        // The setter writes the file at once; close saves again.
        add(Button.m_253074_(toggleLabel(), button -> {
            SystemFeatureConfig.setDemolitionEnabled(!SystemFeatureConfig.demolitionEnabled());
            button.m_93666_(toggleLabel());
        }).m_252987_(left, top, w, 20).m_253136_());
        // Back sits at top + 78, below the warning lines at top + 29, top + 40 and top + 51.
        add(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), button -> close())
                .m_252987_(left + (w - 120) / 2, top + 78, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280614_(this.f_96547_, this.f_96539_, 20, 20, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.demolition.description"), 20, 40, 0xA0A0A0, false);
        // The warning is indented 8 from the toggle's left edge.
        renderExperimentalWarning(graphics, left + 8, top + 29);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        close();
    }

    private Button add(Button button) {
        return m_142416_(button);
    }

    private void close() {
        SystemFeatureConfig.save();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    private static Component toggleLabel() {
        // The enabled/disabled word is its own translated component, passed as the argument to the
        // demolition key.
        MutableComponent value = Component.m_237115_(SystemFeatureConfig.demolitionEnabled()
                ? "config.maid_upgrades.enabled"
                : "config.maid_upgrades.disabled");
        return Component.m_237110_("config.maid_upgrades.demolition.enabled", value);
    }

    private void renderExperimentalWarning(GuiGraphics graphics, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.experimental_warning.1"), x, y, 0xFFD24A, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.experimental_warning.2"), x, y + 11, 0xFFD24A, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("config.maid_upgrades.experimental_warning.3"), x, y + 22, 0xFFD24A, false);
    }
}
