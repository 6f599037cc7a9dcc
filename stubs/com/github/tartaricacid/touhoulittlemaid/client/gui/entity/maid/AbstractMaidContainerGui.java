// Stand-in for the maid host's maid screen: maid info, task buttons, and the Init/Render/Tooltip events other mods hook.
package com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid;

import com.github.tartaricacid.touhoulittlemaid.api.client.gui.ITooltipButton;
import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button.TaskButton;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;

/**
 * In this stub the maid screen is a plain Screen with no menu or item slots, unlike the maid host,
 * where it is a container screen bound to the maid's container menu.
 */
public abstract class AbstractMaidContainerGui extends Screen {
    protected final EntityMaid maid;
    protected final int imageWidth = 256;
    protected final int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    private final Map<String, AbstractWidget> buttons = new LinkedHashMap<>();
    private final List<AbstractWidget> tooltipButtons = new ArrayList<>();

    protected AbstractMaidContainerGui(EntityMaid maid, Component title) {
        super(title);
        this.maid = maid;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    @Override
    protected void m_7856_() {
        this.leftPos = (this.f_96543_ - imageWidth) / 2;
        this.topPos = (this.f_96544_ - imageHeight) / 2;
        this.buttons.clear();
        this.tooltipButtons.clear();
        addTaskButtons();
        MinecraftForge.EVENT_BUS.post(new MaidContainerGuiEvent.Init(this, leftPos, topPos, buttons));
        for (AbstractWidget button : buttons.values()) {
            addTooltipAware(button);
        }
    }

    private void addTaskButtons() {
        int row = 0;
        for (IMaidTask task : TaskManager.getTaskMap().values()) {
            if (task.isHidden(maid)) {
                continue;
            }
            List<Component> tooltips = new ArrayList<>();
            tooltips.add(task.getName());
            for (String line : task.getDescription(maid)) {
                tooltips.add(Component.m_237113_(line));
            }
            addTooltipAware(new TaskButton(task, leftPos - 120, topPos + row * 22, 116, 20,
                    pressed -> maid.setTask(task), tooltips));
            row++;
        }
    }

    private void addTooltipAware(AbstractWidget widget) {
        m_142416_(widget);
        if (widget instanceof ITooltipButton) {
            tooltipButtons.add(widget);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        drawBaseInfoGui(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        MinecraftForge.EVENT_BUS.post(new MaidContainerGuiEvent.Render(this, leftPos, topPos, graphics, buttons));
        renderTooltips(graphics, mouseX, mouseY);
    }

    /** Health and armor of the maid, top left of the screen. */
    protected void drawBaseInfoGui(GuiGraphics graphics) {
        int health = (int) Math.ceil(maid.m_21223_());
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Health: " + health), leftPos + 8, topPos + 8, 0x555555, false);
        int armor = maid.m_21230_();
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Armor: " + armor), leftPos + 8, topPos + 18, 0x555555, false);
    }

    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        MinecraftForge.EVENT_BUS.post(new MaidContainerGuiEvent.Tooltip(this, leftPos, topPos));
        for (AbstractWidget widget : tooltipButtons) {
            if (widget.f_93624_ && ((ITooltipButton) widget).isTooltipHovered()) {
                ((ITooltipButton) widget).renderTooltip(graphics, this.f_96541_, mouseX, mouseY);
            }
        }
    }
}
