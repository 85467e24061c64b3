package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.ColorABGR;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.quatelor.stellarcreateoptimization.client.render.SodiumVertexBufferBridge;

/**
 * Writes chain conveyor span quads straight into Sodium's vertex buffer in EntityVertex layout.
 * The vertex order and UVs must stay identical to the VertexConsumer fallback in
 * ChainConveyorSpanRenderer.
 */
public final class ChainConveyorSodiumVertexWriter {
    private static final int WHITE = ColorABGR.pack(255, 255, 255, 255);

    private ChainConveyorSodiumVertexWriter() {
    }

    /**
     * Builds the span from the local box: y runs from 0 to maxY, and one plane runs from (x0,z0)
     * to (x3,z3), the other from (x1,z1) to (x2,z2). Returns false without writing anything when
     * the consumer has no Sodium writer, so the caller can fall back.
     */
    public static boolean write(PoseStack.Pose pose, VertexConsumer consumer, float maxY, float x0, float z0, float x1,
                                float z1, float x2, float z2, float x3, float z3,
                                float minU, float maxU, float minV, float maxV, int lightFront, int lightBack,
                                boolean back, boolean singlePlane) {
        VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(consumer);
        if (writer == null) {
            return false;
        }

        // Each double-sided quad is 2 quads of 4 vertices. One plane gives 8 vertices and two
        // planes give 16.
        int vertexCount = singlePlane ? 8 : 16;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // 36 bytes per vertex matches the stride advanced in writeVertex, e.g. 16 × 36 = 576
            // bytes. The block is freed when the MemoryStack closes, so push must happen inside
            // this try.
            long ptr = stack.nmalloc(4, vertexCount * 36);
            long cursor = ptr;
            Matrix4f poseMatrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            // This is the pose normal matrix applied to (0, 1, 0): x = m10, y = m11, z = m12. It
            // is packed once and shared by every vertex.
            int packedNormal = NormI8.pack(normalMatrix.m10(), normalMatrix.m11(), normalMatrix.m12());

            cursor = writeDoubleSidedQuad(cursor, poseMatrix, packedNormal, maxY, x0, z0, x3, z3,
                    minU, maxU, minV, maxV, lightFront, lightBack);
            if (!singlePlane) {
                // Only the front pair shifts the second plane 3/16 across in U. The back pair
                // reuses the same U range. This must match the 3/16 offset in the fallback
                // renderer.
                float mirroredU = minU + (back ? 0.0f : 0.1875f);
                float mirroredMaxU = maxU + (back ? 0.0f : 0.1875f);
                writeDoubleSidedQuad(cursor, poseMatrix, packedNormal, maxY, x1, z1, x2, z2,
                        mirroredU, mirroredMaxU, minV, maxV, lightFront, lightBack);
            }

            SodiumVertexBufferBridge.push(writer, stack, ptr, vertexCount, EntityVertex.FORMAT);
        }
        return true;
    }

    /**
     * Same as write, but positions come from connectionVertices as x,y,z triples. Offset 0 holds
     * one plane (4 corners, 12 floats) and offset 12 holds the second, so the array needs 12
     * floats for a single plane and 24 for two.
     */
    public static boolean writeTransformed(PoseStack.Pose pose, VertexConsumer consumer, float[] connectionVertices,
                                           float packedNormalX, float packedNormalY, float packedNormalZ,
                                           float minU, float maxU, float minV, float maxV, int lightFront, int lightBack,
                                           boolean back, boolean singlePlane) {
        VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(consumer);
        if (writer == null) {
            return false;
        }

        int vertexCount = singlePlane ? 8 : 16;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long ptr = stack.nmalloc(4, vertexCount * 36);
            long cursor = ptr;
            Matrix4f poseMatrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            // Column-major product of the normal matrix with the given normal, the same transform
            // setNormal(pose, ...) applies in the fallback path.
            float normalX = normalMatrix.m00() * packedNormalX + normalMatrix.m10() * packedNormalY + normalMatrix.m20() * packedNormalZ;
            float normalY = normalMatrix.m01() * packedNormalX + normalMatrix.m11() * packedNormalY + normalMatrix.m21() * packedNormalZ;
            float normalZ = normalMatrix.m02() * packedNormalX + normalMatrix.m12() * packedNormalY + normalMatrix.m22() * packedNormalZ;
            int packedNormal = NormI8.pack(normalX, normalY, normalZ);

            cursor = writeTransformedDoubleSidedQuad(cursor, poseMatrix, packedNormal, connectionVertices, 0,
                    minU, maxU, minV, maxV, lightFront, lightBack);
            if (!singlePlane) {
                float mirroredU = minU + (back ? 0.0f : 0.1875f);
                float mirroredMaxU = maxU + (back ? 0.0f : 0.1875f);
                writeTransformedDoubleSidedQuad(cursor, poseMatrix, packedNormal, connectionVertices, 12,
                        mirroredU, mirroredMaxU, minV, maxV, lightFront, lightBack);
            }

            SodiumVertexBufferBridge.push(writer, stack, ptr, vertexCount, EntityVertex.FORMAT);
        }
        return true;
    }

    private static long writeTransformedDoubleSidedQuad(long cursor, Matrix4f pose, int packedNormal, float[] vertices, int base,
                                                        float minU, float maxU, float minV, float maxV, int lightFront, int lightBack) {
        cursor = writeTransformedQuad(cursor, pose, packedNormal, vertices, base, base + 3, base + 6, base + 9,
                minU, maxU, minV, maxV, lightFront, lightBack);
        // The second quad replays the corners in reverse order, which flips the winding so the
        // strip is drawn from both sides. The U ends then land on the opposite corners.
        return writeTransformedQuad(cursor, pose, packedNormal, vertices, base + 9, base + 6, base + 3, base,
                minU, maxU, minV, maxV, lightFront, lightBack);
    }

    private static long writeTransformedQuad(long cursor, Matrix4f pose, int packedNormal, float[] vertices,
                                             int topBack, int bottomBack, int bottomFront, int topFront,
                                             float minU, float maxU, float minV, float maxV, int lightFront, int lightBack) {
        // Top corners take lightBack and bottom corners take lightFront. U goes from maxU at the
        // first pair to minU at the second.
        cursor = writeVertex(cursor, pose, packedNormal, vertices[topBack], vertices[topBack + 1], vertices[topBack + 2], maxU, minV, lightBack);
        cursor = writeVertex(cursor, pose, packedNormal, vertices[bottomBack], vertices[bottomBack + 1], vertices[bottomBack + 2], maxU, maxV, lightFront);
        cursor = writeVertex(cursor, pose, packedNormal, vertices[bottomFront], vertices[bottomFront + 1], vertices[bottomFront + 2], minU, maxV, lightFront);
        return writeVertex(cursor, pose, packedNormal, vertices[topFront], vertices[topFront + 1], vertices[topFront + 2], minU, minV, lightBack);
    }

    private static long writeDoubleSidedQuad(long cursor, Matrix4f pose, int packedNormal, float maxY,
                                             float minX, float minZ, float maxX, float maxZ,
                                             float minU, float maxU, float minV, float maxV, int lightFront, int lightBack) {
        cursor = writeQuad(cursor, pose, packedNormal, maxY, minX, minZ, maxX, maxZ,
                minU, maxU, minV, maxV, lightFront, lightBack);
        // Swapping the two ends reverses the winding for the other face, as in
        // writeTransformedDoubleSidedQuad.
        return writeQuad(cursor, pose, packedNormal, maxY, maxX, maxZ, minX, minZ,
                minU, maxU, minV, maxV, lightFront, lightBack);
    }

    private static long writeQuad(long cursor, Matrix4f pose, int packedNormal, float maxY,
                                  float minX, float minZ, float maxX, float maxZ,
                                  float minU, float maxU, float minV, float maxV, int lightFront, int lightBack) {
        cursor = writeVertex(cursor, pose, packedNormal, minX, maxY, minZ, maxU, minV, lightBack);
        cursor = writeVertex(cursor, pose, packedNormal, minX, 0.0f, minZ, maxU, maxV, lightFront);
        cursor = writeVertex(cursor, pose, packedNormal, maxX, 0.0f, maxZ, minU, maxV, lightFront);
        return writeVertex(cursor, pose, packedNormal, maxX, maxY, maxZ, minU, minV, lightBack);
    }

    /**
     * Applies only the affine part of the pose (the w row is ignored). Returns the cursor advanced
     * by one 36-byte vertex.
     */
    private static long writeVertex(long cursor, Matrix4f pose, int packedNormal, float x, float y, float z,
                                    float u, float v, int light) {
        float transformedX = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
        float transformedY = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
        float transformedZ = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
        EntityVertex.write(cursor, transformedX, transformedY, transformedZ, WHITE, u, v, OverlayTexture.NO_OVERLAY, light, packedNormal);
        return cursor + 36L;
    }
}
