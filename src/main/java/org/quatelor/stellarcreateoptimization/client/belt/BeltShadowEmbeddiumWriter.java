/*
 * Packs belt shadow quads from a flat float array into ModelVertex data on the LWJGL memory stack,
 * then hands them all to Sodium's VertexBufferWriter in one push. It returns false when the
 * consumer has no such writer, so the caller can draw the shadows another way.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.ModelVertex;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.lwjgl.system.MemoryStack;

/**
 * Writes all belt shadow quads in a single Embeddium buffer push.
 */
final class BeltShadowEmbeddiumWriter {

    private static final int WHITE_RGB = 0xFFFFFF;

    private BeltShadowEmbeddiumWriter() {
    }

    /**
     * Each shadow takes 16 floats: four corner positions (12), a normal (3) and alpha (1). The
     * array must hold at least shadowCount * 16 values; for example, shadowCount 3 reads indices
     * 0..47 and writes 12 vertices.
     */
    static boolean write(VertexConsumer consumer, float[] shadows, int shadowCount) {
        VertexBufferWriter writer = VertexBufferWriter.tryOf(consumer);
        if (writer == null) {
            return false;
        }

        int vertexCount = shadowCount * 4;
        // The buffer lives only inside this try block, so the push must happen before it closes.
        // The whole size must fit in the thread's MemoryStack.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int sizeBytes = vertexCount * ModelVertex.STRIDE;
            long buffer = stack.nmalloc(Float.BYTES, sizeBytes);
            long ptr = buffer;

            for (int i = 0; i < shadowCount; i++) {
                int s = i * 16;
                float px = shadows[s];
                float py = shadows[s + 1];
                float pz = shadows[s + 2];
                float sx = shadows[s + 3];
                float sy = shadows[s + 4];
                float sz = shadows[s + 5];
                float ex = shadows[s + 6];
                float ey = shadows[s + 7];
                float ez = shadows[s + 8];
                float ox = shadows[s + 9];
                float oy = shadows[s + 10];
                float oz = shadows[s + 11];
                float nx = shadows[s + 12];
                float ny = shadows[s + 13];
                float nz = shadows[s + 14];
                float alpha = shadows[s + 15];

                int normal = NormI8.pack(nx, ny, nz);
                // Alpha in 0..1 is scaled and truncated; for example, 0.5 gives 127.
                int colorA = (int) (alpha * 255.0f);
                // Alpha goes in the top byte. The low three bytes are all ones, so their channel
                // order does not matter.
                int color = (colorA << 24) | WHITE_RGB;

                // Corners get UVs (0,0), (0,1), (1,1), (1,0), stretching the whole texture over
                // each quad.
                ptr = writeVertex(ptr, px, py, pz, 0.0f, 0.0f, color, normal);
                ptr = writeVertex(ptr, sx, sy, sz, 0.0f, 1.0f, color, normal);
                ptr = writeVertex(ptr, ex, ey, ez, 1.0f, 1.0f, color, normal);
                ptr = writeVertex(ptr, ox, oy, oz, 1.0f, 0.0f, color, normal);
            }

            writer.push(stack, buffer, vertexCount, ModelVertex.FORMAT);
        }
        return true;
    }

    private static long writeVertex(long ptr, float x, float y, float z,
                                    float u, float v, int color, int normal) {
        // Every vertex uses the overlay constant and light 0xF000F0, the packed maximum for both
        // block and sky light, so shadows ignore world lighting.
        ModelVertex.write(ptr, x, y, z, color, u, v, OverlayTexture.f_118083_, 0xF000F0, normal);
        return ptr + ModelVertex.STRIDE;
    }
}
