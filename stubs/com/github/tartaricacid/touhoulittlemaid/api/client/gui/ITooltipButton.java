// Stand-in for the maid host's tooltip button: a button the maid screen asks to draw its tooltip when hovered.
package com.github.tartaricacid.touhoulittlemaid.api.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public interface ITooltipButton {
    boolean isTooltipHovered();

    void renderTooltip(GuiGraphics graphics, Minecraft minecraft, int mouseX, int mouseY);
}
