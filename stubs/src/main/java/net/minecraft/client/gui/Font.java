// Stand-in for Minecraft's Font (net.minecraft.client.gui): called members only; the font-set lookup its accessor invokes.
package net.minecraft.client.gui;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

public class Font {
    FontSet getFontSet(ResourceLocation fontLocation) {
        return null;
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
