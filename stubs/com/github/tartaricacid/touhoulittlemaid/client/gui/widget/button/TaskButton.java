// Stand-in for the maid host's task button: shows one task, switches the maid to it when pressed, with the task's tooltip.
package com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button;

import com.github.tartaricacid.touhoulittlemaid.api.client.gui.ITooltipButton;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TaskButton extends Button implements ITooltipButton {
    /**
     * Never drawn: with no render override, the default button face shows the task's name as text,
     * not an icon.
     */
    private final IMaidTask task;
    private final List<Component> tooltips;

    public TaskButton(IMaidTask task, int x, int y, int width, int height, OnPress onPress, List<Component> tooltips) {
        super(Button.m_253074_(task.getName(), onPress).m_252794_(x, y).m_253046_(width, height));
        this.task = task;
        this.tooltips = tooltips;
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
