// Stand-in for Minecraft's EmptyGlyph (net.minecraft.client.gui.font.glyphs): a glyph with nothing to draw.
package net.minecraft.client.gui.font.glyphs;

public class EmptyGlyph extends BakedGlyph {
}
