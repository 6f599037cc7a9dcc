// Stand-in for the maid host's side tab: a tab-shaped button beside the maid screen with a hover tooltip.
package com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button;

import com.github.tartaricacid.touhoulittlemaid.api.client.gui.ITooltipButton;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MaidSideTabButton extends Button implements ITooltipButton {
    private static final ResourceLocation SIDE = new ResourceLocation("touhou_little_maid", "textures/gui/maid_gui_side.png");
    private final int top;
    private final List<Component> tooltips;

    /** top is the tab's row in the side texture. */
    public MaidSideTabButton(int x, int y, int top, OnPress onPress, List<Component> tooltips) {
        super(Button.m_253074_(Component.m_237113_(""), onPress).m_252794_(x, y).m_253046_(26, 24));
        this.top = top;
        this.tooltips = tooltips;
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280163_(SIDE, m_252754_(), m_252907_(), 0.0F, top, 26, 24, 256, 256);
    }

    @Override
    public boolean isTooltipHovered() {
        return m_274382_();
    }

    @Override
    public void renderTooltip(GuiGraphics graphics, Minecraft minecraft, int mouseX, int mouseY) {
        graphics.m_280666_(minecraft.f_91062_, tooltips, mouseX, mouseY);
    }
}
