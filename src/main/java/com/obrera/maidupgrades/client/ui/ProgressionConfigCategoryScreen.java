/*
 * Middle settings level that links to the stats, favor scaling and task skill screens. It passes
 * itself as their parent and returns to its own parent without saving.
 */
package com.obrera.maidupgrades.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ProgressionConfigCategoryScreen extends Screen {
  private final Screen parent;

  public ProgressionConfigCategoryScreen(Screen parent) {
    super(Component.m_237115_("config.maid_upgrades.progression.title"));
    this.parent = parent;
  }

  @Override
  public void m_7856_() {
    int w = 280;
    // Uses the same centering as the root screen, but with a 280 px column and a y floor of 72. A
    // height of 240 gives y = max(72, 62) = 72.
    int x = (this.f_96543_ - w) / 2;
    int y = Math.max(72, this.f_96544_ / 2 - 58);
    addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.category.stats"),
        button -> f_96541_.m_91152_(new StatsConfigScreen(this)))
        .m_252987_(x, y, w, 20)
        .m_253136_());
    addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.category.favor"),
        button -> f_96541_.m_91152_(new FavorScalingConfigScreen(this)))
        .m_252987_(x, y + 27, w, 20)
        .m_253136_());
    addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.category.tasks"),
        button -> f_96541_.m_91152_(new TaskSkillConfigScreen(this)))
        .m_252987_(x, y + 54, w, 20)
        .m_253136_());
    // x + 80 centers the 120 px Back button in the 280 px column.
    addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.back"), button -> goBack())
        .m_252987_(x + 80, y + 92, 120, 20)
        .m_253136_());
  }

  @Override
  public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    m_280273_(guiGraphics);
    guiGraphics.m_280614_(f_96547_, f_96539_, 20, 20, 0xFFFFFF, false);
    guiGraphics.m_280614_(f_96547_,
        Component.m_237115_("config.maid_upgrades.progression.description"),
        20,
        39,
        0xA0A0A0,
        false);
    super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
  }

  @Override
  public void m_7379_() {
    // The m_7379_ override also only returns to the parent; saving happens only in the root
    // screen's closeScreen.
    goBack();
  }

  private Button addButton(Button button) {
    return this.m_142416_(button);
  }

  private void goBack() {
    f_96541_.m_91152_(parent);
  }
}
