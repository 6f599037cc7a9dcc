/*
 * Root settings screen that opens three category screens and saves three config stores when it
 * closes. Each category screen gets this screen as its parent. Both the Done button and the
 * m_7379_ override go through closeScreen, which saves and then returns to the screen that opened
 * this one.
 */
package com.obrera.maidupgrades.client.ui;

import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.config.ProjectileProtectionConfig;
import com.obrera.maidupgrades.config.TaskSkillConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MaidUpgradesConfigScreen extends Screen {
  private final Screen parent;

  public MaidUpgradesConfigScreen(Screen parent) {
    super(Component.m_237115_("config.maid_upgrades.title"));
    this.parent = parent;
  }

  @Override
  public void m_7856_() {
    int w = 260;
    // Centers a 260 px column: a width of 427 gives x = 83. y stays at least 70 so the rows clear
    // the title and description drawn at 20 and 39.
    int x = (this.f_96543_ - w) / 2;
    int y = Math.max(70, this.f_96544_ / 2 - 54);

    // Category buttons are 27 px apart, which is 20 px of height plus a 7 px gap.
    addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.group.progression"),
        button -> f_96541_.m_91152_(new ProgressionConfigCategoryScreen(this)))
        .m_252987_(x, y, w, 20)
        .m_253136_());

    addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.group.gameplay"),
        button -> f_96541_.m_91152_(new GameplayConfigCategoryScreen(this)))
        .m_252987_(x, y + 27, w, 20)
        .m_253136_());

    addButton(Button.m_253074_(Component.m_237115_("config.maid_upgrades.group.items"),
        button -> f_96541_.m_91152_(new ItemsConfigCategoryScreen(this)))
        .m_252987_(x, y + 54, w, 20)
        .m_253136_());

    // An offset of 70 centers the 120 px button in the 260 px column.
    addButton(Button.m_253074_(Component.m_237115_("gui.done"), button -> closeScreen())
        .m_252987_(x + 70, y + 92, 120, 20)
        .m_253136_());
  }

  @Override
  public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    // Background first, then the text, then super so the widgets draw on top.
    m_280273_(guiGraphics);
    guiGraphics.m_280614_(f_96547_, f_96539_, 20, 20, 0xFFFFFF, false);
    guiGraphics.m_280614_(f_96547_,
        Component.m_237115_("config.maid_upgrades.root.description"),
        20,
        39,
        0xA0A0A0,
        false);
    super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
  }

  @Override
  public void m_7379_() {
    closeScreen();
  }

  private Button addButton(Button button) {
    return this.m_142416_(button);
  }

  private void closeScreen() {
    // Both exit paths save all three stores whether or not anything changed. Opening a category
    // does not save.
    MaidUpgradesConfig.save();
    ProjectileProtectionConfig.save();
    TaskSkillConfig.save();
    Minecraft.m_91087_().m_91152_(parent);
  }
}
