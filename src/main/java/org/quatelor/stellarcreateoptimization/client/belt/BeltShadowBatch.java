/*
 * Collects shadow quads for belt rendering into one float array and writes them in one pass per
 * buffer source. append() transforms four corners on the local XZ plane by the current pose,
 * records the transformed up normal and half the opacity, and first flushes if the buffer source
 * changes or the array is full. flush() writes the batch to the vanilla shadow-texture layer,
 * through BeltShadowSodiumWriter when Sodium is loaded and it accepts the data, otherwise vertex
 * by vertex, then resets. Callers must call flush() to emit the last partial batch; clear() drops
 * pending quads without drawing.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class BeltShadowBatch {
    static final int MAX_SHADOWS = 256;
    /**
     * Per quad: four corners of three position floats (indices 0..11), a normal (12..14) and
     * opacity (15).
     */
    static final int FLOATS_PER_SHADOW = 16;

    /**
     * Looked up once at class load.
     */
    private static final boolean SODIUM_LOADED = ModList.get().isLoaded("sodium");
    private static final RenderType SHADOW_LAYER = RenderType.entityNoOutline(
            ResourceLocation.withDefaultNamespace("textures/misc/shadow.png"));

    private final float[] data = new float[MAX_SHADOWS * FLOATS_PER_SHADOW];
    private MultiBufferSource bufferSource;
    private int shadowCount;

    void append(PoseStack poseStack, MultiBufferSource bufferSource, float opacity, float size) {
        // A flush writes to a single buffer source, so a different source forces the pending quads
        // out first.
        if (this.bufferSource != null && this.bufferSource != bufferSource) {
            flush();
        }
        if (this.shadowCount == MAX_SHADOWS) {
            flush();
        }

        this.bufferSource = bufferSource;
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        Matrix3f normal = pose.normal();
        int vertex = this.shadowCount++ * FLOATS_PER_SHADOW;
        // Corners go in the order (-,-), (-,+), (+,+), (+,-) in local X/Z; writeFallback gives
        // them UVs 0,0, 0,1, 1,1, 1,0 in that same order.
        writePosition(vertex, matrix, -size, -size);
        writePosition(vertex + 3, matrix, -size, size);
        writePosition(vertex + 6, matrix, size, size);
        writePosition(vertex + 9, matrix, size, -size);
        // Column one of the normal matrix: the pose's transformed local up vector.
        this.data[vertex + 12] = normal.m10();
        this.data[vertex + 13] = normal.m11();
        this.data[vertex + 14] = normal.m12();
        // Opacity is halved and clamped to 0..1: 1.5 becomes 0.75, 3.0 becomes 1.0.
        this.data[vertex + 15] = Mth.clamp(opacity * 0.5f, 0.0f, 1.0f);
    }

    void flush() {
        if (this.shadowCount == 0) {
            return;
        }
        VertexConsumer vertices = this.bufferSource.getBuffer(SHADOW_LAYER);
        // Uses the generic writer when Sodium is absent or its writer returns false.
        if (!SODIUM_LOADED || !BeltShadowSodiumWriter.write(vertices, this.data, this.shadowCount)) {
            writeFallback(vertices);
        }
        clear();
    }

    void clear() {
        this.shadowCount = 0;
        this.bufferSource = null;
    }

    private void writeFallback(VertexConsumer vertices) {
        for (int index = 0; index < this.shadowCount; index++) {
            int vertex = index * FLOATS_PER_SHADOW;
            float normalX = this.data[vertex + 12];
            float normalY = this.data[vertex + 13];
            float normalZ = this.data[vertex + 14];
            float opacity = this.data[vertex + 15];
            writeFallbackVertex(vertices, vertex, 0.0f, 0.0f, normalX, normalY, normalZ, opacity);
            writeFallbackVertex(vertices, vertex + 3, 0.0f, 1.0f, normalX, normalY, normalZ, opacity);
            writeFallbackVertex(vertices, vertex + 6, 1.0f, 1.0f, normalX, normalY, normalZ, opacity);
            writeFallbackVertex(vertices, vertex + 9, 1.0f, 0.0f, normalX, normalY, normalZ, opacity);
        }
    }

    private void writeFallbackVertex(VertexConsumer vertices, int offset, float u, float v,
                                     float normalX, float normalY, float normalZ, float opacity) {
        vertices.addVertex(this.data[offset], this.data[offset + 1], this.data[offset + 2])
                .setColor(1.0f, 1.0f, 1.0f, opacity)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normalX, normalY, normalZ);
    }

    /**
     * Transforms the point (x, 0, z) by the pose; the matrix's Y column drops out because local Y
     * is zero, leaving the X and Z columns plus translation.
     */
    private void writePosition(int offset, Matrix4f matrix, float x, float z) {
        this.data[offset] = matrix.m00() * x + matrix.m20() * z + matrix.m30();
        this.data[offset + 1] = matrix.m01() * x + matrix.m21() * z + matrix.m31();
        this.data[offset + 2] = matrix.m02() * x + matrix.m22() * z + matrix.m32();
    }
}
