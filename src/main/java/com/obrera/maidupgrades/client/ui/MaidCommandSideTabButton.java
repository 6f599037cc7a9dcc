/*
 * Side tab for the home controls. The parent tab receives the press action wrapped by
 * MaidSideTabExclusivity.wrapHome, and the unwrapped action is registered there together with this
 * tab. After the inherited drawing, a 16x16 icon from this mod's textures is drawn on top, 6 right
 * and 4 down.
 */
package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button.MaidSideTabButton;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MaidCommandSideTabButton extends MaidSideTabButton {
    private static final ResourceLocation ICON = new ResourceLocation("maid_upgrades", "textures/gui/command_placeholder.png");

    public MaidCommandSideTabButton(int x, int y, int width, Button.OnPress onPress, List<Component> tooltips) {
        super(x, y, width, MaidSideTabExclusivity.wrapHome(onPress), tooltips);
        MaidSideTabExclusivity.registerHome(this, onPress);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_87963_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280163_(ICON, this.m_252754_() + 6, this.m_252907_() + 4,
                0, 0, 16, 16, 16, 16);
    }
}
