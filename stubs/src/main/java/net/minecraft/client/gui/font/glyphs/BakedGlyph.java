// Stand-in for Minecraft's BakedGlyph (net.minecraft.client.gui.font.glyphs): called members only; draws nothing.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public class BakedGlyph {
    /**
     * Draws nothing here, while the game writes the glyph's quad into the buffer.
     */
    public void render(boolean italic, float x, float y, Matrix4f matrix, VertexConsumer buffer, float red, float green,
                       float blue, float alpha, int packedLight) {
    }

    public RenderType renderType(Font.DisplayMode displayMode) {
        return null;
    }
}
