package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button.MaidSideTabButton;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Side tab with a small rose upgrade marker. */
public final class MaidUpgradeSideTabButton extends MaidSideTabButton {
    private static final ResourceLocation ROSE_ICON = new ResourceLocation("maid_upgrades", "textures/gui/rose_upgrade.png");

    public MaidUpgradeSideTabButton(int x, int y, int spacing, Button.OnPress onPress, List<Component> tooltips) {
        // The parent class gets the gated handler, while the raw onPress is registered so the gate
        // can close this tab without passing through itself again.
        super(x, y, spacing, MaidSideTabExclusivity.wrapStats(onPress), tooltips);
        // Register under the "stats" key so other side-tab openers close us,
        // and route incoming clicks through the shared gate on "stats".
        MaidSideTabExclusivity.registerStats(this, onPress);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_87963_(graphics, mouseX, mouseY, partialTick);
        // The rose is one 16x16 texture drawn whole over the tab, 6 px in and 4 px down.
        graphics.m_280163_(ROSE_ICON, this.m_252754_() + 6, this.m_252907_() + 4, 0.0F, 0.0F, 16, 16, 16, 16);
    }
}
