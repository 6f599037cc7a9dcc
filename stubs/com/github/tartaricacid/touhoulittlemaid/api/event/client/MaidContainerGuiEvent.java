// Stand-in for the maid host's maid screen events: posted when the screen initialises, renders and draws tooltips.
package com.github.tartaricacid.touhoulittlemaid.api.event.client;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraftforge.eventbus.api.Event;

public abstract class MaidContainerGuiEvent extends Event {
    private final AbstractMaidContainerGui gui;
    private final int leftPos;
    private final int topPos;

    protected MaidContainerGuiEvent(AbstractMaidContainerGui gui, int leftPos, int topPos) {
        this.gui = gui;
        this.leftPos = leftPos;
        this.topPos = topPos;
    }

    public AbstractMaidContainerGui getGui() {
        return gui;
    }

    public int getLeftPos() {
        return leftPos;
    }

    public int getTopPos() {
        return topPos;
    }

    /** Posted while the screen initialises; buttons added here are put on the screen under their id. */
    public static class Init extends MaidContainerGuiEvent {
        private final Map<String, AbstractWidget> buttons;

        public Init(AbstractMaidContainerGui gui, int leftPos, int topPos, Map<String, AbstractWidget> buttons) {
            super(gui, leftPos, topPos);
            this.buttons = buttons;
        }

        public void addButton(String id, AbstractWidget button) {
            buttons.put(id, button);
        }
    }

    /** Posted after the screen and its widgets are drawn. */
    public static class Render extends MaidContainerGuiEvent {
        private final GuiGraphics graphics;
        private final Map<String, AbstractWidget> buttons;

        public Render(AbstractMaidContainerGui gui, int leftPos, int topPos, GuiGraphics graphics,
                      Map<String, AbstractWidget> buttons) {
            super(gui, leftPos, topPos);
            this.graphics = graphics;
            this.buttons = buttons;
        }

        public GuiGraphics getGraphics() {
            return graphics;
        }

        public AbstractWidget getButton(String id) {
            return buttons.get(id);
        }
    }

    /** Posted before the hovered button tooltips are drawn. */
    public static class Tooltip extends MaidContainerGuiEvent {
        public Tooltip(AbstractMaidContainerGui gui, int leftPos, int topPos) {
            super(gui, leftPos, topPos);
        }
    }
}
