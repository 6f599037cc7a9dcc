/*
 * Option button for one behavior mode of one maid, sized 116 by 20. Its label switches to a
 * '.selected' translation key when chosen, and it draws a vanilla item texture over its left edge.
 * Callers can set the selection through setSelected, but each m_87963_ call also compares
 * BehaviorClientCache's entry for maidId with this mode's ordinal and corrects the flag. As a
 * result, the buttons follow the cache. Tooltips come from the list given to the constructor.
 */
package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.api.client.gui.ITooltipButton;
import com.obrera.maidupgrades.behavior.BehaviorClientCache;
import com.obrera.maidupgrades.behavior.BehaviorMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Vanilla button with an item icon that tracks the maid's selected behavior mode. */
public final class MaidBehaviorOptionButton extends Button implements ITooltipButton {
    private final BehaviorMode mode;
    private final int maidId;
    private final ResourceLocation icon;
    private final List<Component> tooltips;
    private boolean selected;

    public MaidBehaviorOptionButton(int x, int y, int maidId, BehaviorMode mode, OnPress onPress,
                                    List<Component> tooltips) {
        super(Button.m_253074_(label(mode, false), onPress).m_252794_(x, y)
                .m_253046_(116, 20));
        this.maidId = maidId;
        this.mode = mode;
        this.tooltips = tooltips;
        this.icon = icon(mode);
    }

    /**
     * Updates the flag and the label together, so the two never disagree.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        this.m_93666_(label(this.mode, selected));
    }

    public boolean isSelected() {
        return this.selected;
    }

    public BehaviorMode mode() {
        return this.mode;
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A maid missing from the cache reads as ordinal 0, so the first mode's button then shows
        // as selected.
        boolean current = BehaviorClientCache.get(this.maidId, 0) == this.mode.ordinal();
        if (current != this.selected) {
            this.setSelected(current);
        }

        super.m_87963_(graphics, mouseX, mouseY, partialTick);
        // Drawn after the inherited call, so the 16x16 icon at 4 right and 2 down lands on top of
        // what that call drew.
        graphics.m_280163_(this.icon, this.m_252754_() + 4, this.m_252907_() + 2,
                0, 0, 16, 16, 16, 16);
    }

    @Override
    public boolean isTooltipHovered() {
        return this.m_274382_();
    }

    @Override
    public void renderTooltip(GuiGraphics graphics, Minecraft mc, int mouseX, int mouseY) {
        graphics.m_280666_(mc.f_91062_, this.tooltips, mouseX, mouseY);
    }

    /**
     * Keys take the form gui.maid_upgrades.behavior.<id>, with .selected appended for the chosen
     * mode.
     */
    private static Component label(BehaviorMode mode, boolean selected) {
        String suffix = selected ? ".selected" : "";
        return Component.m_237115_("gui.maid_upgrades.behavior." + mode.id + suffix);
    }

    private static ResourceLocation icon(BehaviorMode mode) {
        // The switch has no default, so adding a BehaviorMode constant without an icon case fails
        // to compile.
        return switch (mode) {
            case AGGRESSIVE -> new ResourceLocation("minecraft", "textures/item/diamond_sword.png");
            case TIMID -> new ResourceLocation("minecraft", "textures/item/feather.png");
            case COWARD -> new ResourceLocation("minecraft", "textures/item/rabbit_foot.png");
            case OBEDIENT -> new ResourceLocation("minecraft", "textures/item/name_tag.png");
        };
    }
}
