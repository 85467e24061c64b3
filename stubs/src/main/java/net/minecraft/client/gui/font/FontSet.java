// Stand-in for Minecraft's FontSet (net.minecraft.client.gui.font): called members only; no glyphs.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphInfo;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

public class FontSet {
    public GlyphInfo getGlyphInfo(int character, boolean filterFishyGlyphs) {
        return null;
    }

    public BakedGlyph getGlyph(int character) {
        return null;
    }

    public BakedGlyph getRandomGlyph(GlyphInfo glyph) {
        return null;
    }
}
