// Stand-in for Minecraft's InventoryScreen: only its static entity preview, which records the entity drawn.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
        graphics.entities.add(new GuiGraphics.EntityDraw(entity, x, y, scale));
    }
}
