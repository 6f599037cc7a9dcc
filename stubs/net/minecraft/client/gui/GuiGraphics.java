// Stand-in for Minecraft's GuiGraphics: draws nothing, but records the text (translated), tooltips, textures and entities drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {
    }

    public record Blit(ResourceLocation texture, int x, int y) {
    }

    public record EntityDraw(LivingEntity entity, int x, int y, int scale) {
    }

    // Headless record of what was drawn, in drawing order; positions are in screen space (pose applied).
    public final List<Text> texts = new ArrayList<>();
    public final List<List<String>> tooltips = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    public final List<EntityDraw> entities = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    /**
     * Minecraft draws the glyphs, but this stub only records the plain string at its rounded,
     * pose-transformed position.
     */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        String string = text.getString();
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        texts.add(new Text(string, Math.round(at.x), Math.round(at.y), color));
        return x + font.m_92895_(string) + (shadow ? 1 : 0);
    }

    /**
     * The UV, region and texture-size arguments are ignored, unlike Minecraft, which draws that
     * region of the texture; only the texture and transformed corner are kept.
     */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        blits.add(new Blit(texture, Math.round(at.x), Math.round(at.y)));
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
        // A plain colour fill leaves nothing to record headless.
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<String> strings = new ArrayList<>();
        for (Component line : lines) {
            strings.add(line.getString());
        }
        tooltips.add(strings);
    }

    public List<String> strings() {
        List<String> strings = new ArrayList<>();
        for (Text text : texts) {
            strings.add(text.text());
        }
        return strings;
    }
}
