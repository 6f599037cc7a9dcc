/*
 * Draws a standard button and then a 16 px icon cut from a sprite sheet near its left edge. It
 * also provides a fixed tooltip list through ITooltipButton, which the maid screen shows on hover.
 */
package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.api.client.gui.ITooltipButton;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Compact maid stat button with a small icon taken from a sprite sheet. */
public final class MaidStatIconButton extends Button implements ITooltipButton {
    private static final ResourceLocation ICONS = new ResourceLocation("maid_upgrades", "textures/gui/stat_icons.png");
    private static final int ICON_SIZE = 16;
    private static final int SHEET_WIDTH = 96;
    private static final int SHEET_HEIGHT = 16;
    /**
     * Selects the sheet column, since the icon's u offset is iconIndex * 16. Index 3 samples u =
     * 48 in a 96 × 16 sheet that holds six cells.
     */
    private final int iconIndex;
    private final List<Component> tooltips;

    public MaidStatIconButton(int x, int y, int width, int height, int iconIndex, Component message,
            OnPress onPress, List<Component> tooltips) {
        super(Button.m_253074_(message, onPress).m_252794_(x, y).m_253046_(width, height));
        this.iconIndex = iconIndex;
        this.tooltips = tooltips;
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The icon is drawn after super so it sits over the button background, 5 px right and 2 px
        // down from the button's corner.
        super.m_87963_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280163_(ICONS, this.m_252754_() + 5, this.m_252907_() + 2, iconIndex * ICON_SIZE, 0.0F, ICON_SIZE, ICON_SIZE, SHEET_WIDTH, SHEET_HEIGHT);
    }

    @Override
    public boolean isTooltipHovered() {
        return this.m_274382_();
    }

    @Override
    public void renderTooltip(GuiGraphics graphics, Minecraft minecraft, int mouseX, int mouseY) {
        // Draws the list given at construction, so the tooltip text stays fixed even when the
        // label changes.
        graphics.m_280666_(minecraft.f_91062_, tooltips, mouseX, mouseY);
    }
}
