// Stand-in for Minecraft's GlyphInfo (com.mojang.blaze3d.font): called members only.
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    float getAdvance();

    default float getAdvance(boolean bold) {
        return getAdvance();
    }
}
