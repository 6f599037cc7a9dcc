// Stand-in for Minecraft's Font: measures text with a fixed glyph advance, no glyphs are loaded.
package net.minecraft.client.gui;

public class Font {
    private static final int ADVANCE = 6;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * ADVANCE;
    }
}
