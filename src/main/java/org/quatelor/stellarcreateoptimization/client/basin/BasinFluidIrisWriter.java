package org.quatelor.stellarcreateoptimization.client.basin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.irisshaders.iris.vertices.ExtendedDataHelper;
import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormI8;
import net.irisshaders.iris.vertices.NormalHelper;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerTerrainLayout;
import org.quatelor.stellarcreateoptimization.client.render.SodiumVertexBufferBridge;

/**
 * Writes Basin's fluid cuboid in Iris's 52-byte TERRAIN layout, with the normal, tangent, mid UV
 * and mid-block attributes Iris would add itself. Render thread only, like the caller.
 */
final class BasinFluidIrisWriter {
    private static final Vector3f FACE_NORMAL = new Vector3f();

    private BasinFluidIrisWriter() {
    }

    /**
     * An extended Iris terrain quad builder on a quad boundary takes the terrain writer; without a
     * shader pack the buffer is a plain block one, which the Sodium block writer still takes.
     */
    static BasinFluidVertexWriter.Target classify(VertexConsumer consumer) {
        if (consumer instanceof BufferBuilder builder
                && builder instanceof IrisExtendedBufferBuilder iris
                && iris.iris$format() == IrisVertexFormats.TERRAIN
                && iris.iris$format().getVertexSize() == BasinFluidVertexWriter.TERRAIN_STRIDE
                && iris.iris$mode() == VertexFormat.Mode.QUADS
                && iris.iris$extending()
                && iris.iris$isTerrain()
                && !iris.iris$injectNormalAndUV1()
                && iris.iris$vertexCount() == 0
                && SodiumVertexBufferBridge.tryOf(builder) != null) {
            return BasinFluidVertexWriter.Target.IRIS_TERRAIN;
        }
        return BasinFluidVertexWriter.supportsBlock(consumer)
                ? BasinFluidVertexWriter.Target.BLOCK
                : BasinFluidVertexWriter.Target.UNSUPPORTED;
    }

    /**
     * Packs all 20 vertices before pushing them at once, so a non-finite value leaves the buffer
     * untouched and the caller can fall back.
     */
    static boolean write(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            BasinFluidVertexWriter.Geometry geometry,
            int color,
            int light
    ) {
        if (!(consumer instanceof BufferBuilder builder) || !(builder instanceof IrisExtendedBufferBuilder iris)) {
            return false;
        }
        VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(builder);
        if (writer == null) {
            return false;
        }
        Matrix4f matrix = pose.pose();
        for (int vertex = 0; vertex < BasinFluidVertexWriter.VERTEX_COUNT; vertex++) {
            float x = geometry.x[vertex];
            float y = geometry.y[vertex];
            float z = geometry.z[vertex];
            float tx = MatrixHelper.transformPositionX(matrix, x, y, z);
            float ty = MatrixHelper.transformPositionY(matrix, x, y, z);
            float tz = MatrixHelper.transformPositionZ(matrix, x, y, z);
            if (!Float.isFinite(tx) || !Float.isFinite(ty) || !Float.isFinite(tz)) {
                return false;
            }
            geometry.transformedX[vertex] = tx;
            geometry.transformedY[vertex] = ty;
            geometry.transformedZ[vertex] = tz;
        }

        short currentBlock = iris.iris$currentBlock();
        short currentRenderType = iris.iris$currentRenderType();
        int localPosX = iris.iris$currentLocalPosX();
        int localPosY = iris.iris$currentLocalPosY();
        int localPosZ = iris.iris$currentLocalPosZ();
        float[] px = geometry.transformedX;
        float[] py = geometry.transformedY;
        float[] pz = geometry.transformedZ;
        ByteBuffer destination = BasinFluidVertexWriter.acquireScratch(
                BasinFluidVertexWriter.VERTEX_COUNT * BasinFluidVertexWriter.TERRAIN_STRIDE);
        for (int base = 0; base < BasinFluidVertexWriter.VERTEX_COUNT; base += 4) {
            // Normal and tangent come from the transformed quad, as Iris derives them.
            NormalHelper.computeFaceNormalManual(FACE_NORMAL,
                    px[base], py[base], pz[base], px[base + 1], py[base + 1], pz[base + 1],
                    px[base + 2], py[base + 2], pz[base + 2], px[base + 3], py[base + 3], pz[base + 3]);
            float nx = FACE_NORMAL.x();
            float ny = FACE_NORMAL.y();
            float nz = FACE_NORMAL.z();
            if (!Float.isFinite(nx) || !Float.isFinite(ny) || !Float.isFinite(nz)) {
                return false;
            }
            int normal = NormI8.pack(nx, ny, nz, 0.0F);
            int tangent = NormalHelper.computeTangent(nx, ny, nz,
                    px[base], py[base], pz[base], geometry.u[base], geometry.v[base],
                    px[base + 1], py[base + 1], pz[base + 1], geometry.u[base + 1], geometry.v[base + 1],
                    px[base + 2], py[base + 2], pz[base + 2], geometry.u[base + 2], geometry.v[base + 2]);
            float midU = (geometry.u[base] + geometry.u[base + 1] + geometry.u[base + 2] + geometry.u[base + 3]) * 0.25F;
            float midV = (geometry.v[base] + geometry.v[base + 1] + geometry.v[base + 2] + geometry.v[base + 3]) * 0.25F;

            for (int vertex = base; vertex < base + 4; vertex++) {
                BlazeBurnerTerrainLayout.writeVertex(destination, vertex, px[vertex], py[vertex], pz[vertex], color,
                        geometry.u[vertex], geometry.v[vertex], light, normal, currentBlock, currentRenderType,
                        midU, midV, tangent, ExtendedDataHelper.computeMidBlock(
                                px[vertex], py[vertex], pz[vertex], localPosX, localPosY, localPosZ));
            }
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            SodiumVertexBufferBridge.push(writer, stack, MemoryUtil.memAddress(destination),
                    BasinFluidVertexWriter.VERTEX_COUNT, IrisVertexFormats.TERRAIN);
        }
        return true;
    }
}
