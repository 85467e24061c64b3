/*
 * Writes shadow quads straight into a Sodium vertex writer in the entity vertex format, and
 * returns false when the consumer offers no such writer. Each shadow takes 16 floats in data: four
 * corner positions (12 floats), a normal (3) and an alpha (1).
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.lwjgl.system.MemoryStack;
import org.quatelor.stellarcreateoptimization.client.render.SodiumVertexBufferBridge;

final class BeltShadowSodiumWriter {
    private static final int WHITE_RGB = 16777215;

    private BeltShadowSodiumWriter() {}

    static boolean write(VertexConsumer consumer, float[] data, int count) {
        VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(consumer);
        if (writer == null) return false;
        // Four vertices per shadow; for example, 3 shadows give 12 vertices.
        int vertices = count << 2;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The staging memory lives on the MemoryStack, so the push below must happen before
            // the try block closes.
            long base = stack.nmalloc(4, vertices * EntityVertex.STRIDE); long cursor = base;
            for (int shadow = 0; shadow < count; shadow++) {
                // Start of the shadow's 16-float record; for example, shadow 2 starts at 32.
                int i = shadow << 4;
                int packedNormal = NormI8.pack(data[i + 12], data[i + 13], data[i + 14]);
                // Alpha is scaled to 0–255 and placed in the high byte over white; for example,
                // 0.5 gives 127, so 0x7FFFFFFF.
                int color = ((int)(data[i + 15] * 255.0F) << 24) | WHITE_RGB;
                // The corners take UVs (0,0), (0,1), (1,1) and (1,0) in order, and all share one
                // color and one normal.
                cursor = writeVertex(cursor, data, i, 0.0F, 0.0F, color, packedNormal);
                cursor = writeVertex(cursor, data, i + 3, 0.0F, 1.0F, color, packedNormal);
                cursor = writeVertex(cursor, data, i + 6, 1.0F, 1.0F, color, packedNormal);
                cursor = writeVertex(cursor, data, i + 9, 1.0F, 0.0F, color, packedNormal);
            }
            SodiumVertexBufferBridge.push(writer, stack, base, vertices, EntityVertex.FORMAT);
        }
        return true;
    }

    private static long writeVertex(long cursor, float[] data, int index, float u, float v, int color, int packedNormal) {
        // Every vertex is written with no overlay and full-bright light; the returned cursor moves
        // on by one stride.
        EntityVertex.write(cursor, data[index], data[index + 1], data[index + 2], color, u, v,
                OverlayTexture.NO_OVERLAY, LightTexture.FULL_BRIGHT, packedNormal);
        return cursor + EntityVertex.STRIDE;
    }
}
