/*
 * Writes chain conveyor span quads straight into a Sodium vertex buffer, skipping the per-vertex
 * VertexConsumer calls. Both public entry points follow the same path: they obtain a
 * VertexBufferWriter from the consumer, reserve one stack block for 8 or 16 EntityVertex records,
 * fill it through the double-sided quad and vertex helpers while advancing a raw address cursor,
 * then push the whole block at once. Each double-sided quad emits the same four corners twice, the
 * second time in reverse order, so the face shows from both sides. A false return means nothing
 * was written and the consumer must be fed some other way.
 */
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

public final class ChainConveyorSodiumVertexWriter {
    /**
     * Opaque white in Sodium's packed ABGR form, used as the color of every vertex.
     */
    private static final int WHITE = ColorABGR.pack(255, 255, 255, 255);

    private ChainConveyorSodiumVertexWriter() {
    }

    /**
     * Builds vertical quads from y 0 up to maxY: the first plane runs from (x0, z0) to (x3, z3),
     * and the second, unless singlePlane, from (x1, z1) to (x2, z2). Returns false without writing
     * when the consumer has no Sodium writer.
     */
    public static boolean write(PoseStack.Pose pose, VertexConsumer consumer, float maxY, float x0, float z0, float x1,
                                float z1, float x2, float z2, float x3, float z3,
                                float minU, float maxU, float minV, float maxV, int light1, int light2,
                                boolean far, boolean singlePlane) {
        VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(consumer);
        if (writer == null) {
            return false;
        }

        // One double-sided plane is 2 quads × 4 vertices = 8 vertices, and two planes give 16.
        int vertexCount = singlePlane ? 8 : 16;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Each EntityVertex record takes 36 bytes, so this reserves 288 or 576 bytes, 4-byte
            // aligned. The memory belongs to this stack frame and is released when the try block
            // closes, so the push below must stay inside it.
            long ptr = stack.nmalloc(4, vertexCount * 36);
            long cursor = ptr;
            Matrix4f poseMatrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            // Transforming the up vector (0, 1, 0) by the normal matrix leaves only its second
            // column, so (m10, m11, m12) is the world-space normal shared by every vertex here.
            int packedNormal = NormI8.pack(normalMatrix.m10(), normalMatrix.m11(), normalMatrix.m12());

            cursor = writeDoubleSidedQuad(cursor, poseMatrix, packedNormal, maxY, x0, z0, x3, z3,
                    minU, maxU, minV, maxV, light1, light2);
            if (!singlePlane) {
                // Only the near model shifts the second plane 3/16 across in U. The far model
                // reuses the same U range. This must match the 3/16 offset in the fallback
                // renderer.
                float secondMinU = minU + (far ? 0.0f : 0.1875f);
                float secondMaxU = maxU + (far ? 0.0f : 0.1875f);
                // The returned cursor is dropped because nothing is written after the second
                // plane.
                writeDoubleSidedQuad(cursor, poseMatrix, packedNormal, maxY, x1, z1, x2, z2,
                        secondMinU, secondMaxU, minV, maxV, light1, light2);
            }

            SodiumVertexBufferBridge.push(writer, stack, ptr, vertexCount, EntityVertex.FORMAT);
        }
        return true;
    }

    /**
     * Same flow as write, but the corners come pre-computed in connectionVertices: 12 floats (four
     * xyz corners) per plane, at offsets 0 and 12. Only the first 12 are read when singlePlane is
     * true.
     */
    public static boolean writeTransformed(PoseStack.Pose pose, VertexConsumer consumer, float[] connectionVertices,
                                           float normalX, float normalY, float normalZ,
                                           float minU, float maxU, float minV, float maxV, int light1, int light2,
                                           boolean far, boolean singlePlane) {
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
            // Multiplies the caller's normal by the normal matrix, with JOML's mXY meaning column
            // X, row Y. For a normal of (0, 1, 0) this gives the same result as the packed normal
            // in write.
            float transformedNormalX = normalMatrix.m00() * normalX + normalMatrix.m10() * normalY + normalMatrix.m20() * normalZ;
            float transformedNormalY = normalMatrix.m01() * normalX + normalMatrix.m11() * normalY + normalMatrix.m21() * normalZ;
            float transformedNormalZ = normalMatrix.m02() * normalX + normalMatrix.m12() * normalY + normalMatrix.m22() * normalZ;
            int packedNormal = NormI8.pack(transformedNormalX, transformedNormalY, transformedNormalZ);

            cursor = writeTransformedDoubleSidedQuad(cursor, poseMatrix, packedNormal, connectionVertices, 0,
                    minU, maxU, minV, maxV, light1, light2);
            if (!singlePlane) {
                float secondMinU = minU + (far ? 0.0f : 0.1875f);
                float secondMaxU = maxU + (far ? 0.0f : 0.1875f);
                writeTransformedDoubleSidedQuad(cursor, poseMatrix, packedNormal, connectionVertices, 12,
                        secondMinU, secondMaxU, minV, maxV, light1, light2);
            }

            SodiumVertexBufferBridge.push(writer, stack, ptr, vertexCount, EntityVertex.FORMAT);
        }
        return true;
    }

    /**
     * base picks the plane. For base 12 the front face reads corners at 12, 15, 18 and 21, and the
     * back face reads 21, 18, 15, 12, which reverses the winding. Both faces keep the same packed
     * normal.
     */
    private static long writeTransformedDoubleSidedQuad(long cursor, Matrix4f pose, int packedNormal, float[] vertices, int base,
                                                        float minU, float maxU, float minV, float maxV, int light1, int light2) {
        cursor = writeTransformedQuad(cursor, pose, packedNormal, vertices, base, base + 3, base + 6, base + 9,
                minU, maxU, minV, maxV, light1, light2);
        return writeTransformedQuad(cursor, pose, packedNormal, vertices, base + 9, base + 6, base + 3, base,
                minU, maxU, minV, maxV, light1, light2);
    }

    /**
     * The four index arguments are offsets of xyz triples in vertices. Each vertex is written at
     * the cursor, and the address just past the quad is returned.
     */
    private static long writeTransformedQuad(long cursor, Matrix4f pose, int packedNormal, float[] vertices,
                                             int topStart, int bottomStart, int bottomEnd, int topEnd,
                                             float minU, float maxU, float minV, float maxV, int light1, int light2) {
        // Top corners take light2 and bottom corners take light1. U goes from maxU at the
        // first pair to minU at the second.
        cursor = writeVertex(cursor, pose, packedNormal, vertices[topStart], vertices[topStart + 1], vertices[topStart + 2], maxU, minV, light2);
        cursor = writeVertex(cursor, pose, packedNormal, vertices[bottomStart], vertices[bottomStart + 1], vertices[bottomStart + 2], maxU, maxV, light1);
        cursor = writeVertex(cursor, pose, packedNormal, vertices[bottomEnd], vertices[bottomEnd + 1], vertices[bottomEnd + 2], minU, maxV, light1);
        return writeVertex(cursor, pose, packedNormal, vertices[topEnd], vertices[topEnd + 1], vertices[topEnd + 2], minU, minV, light2);
    }

    /**
     * The second call swaps the two edge positions, which reverses the vertex order so the quad's
     * back side is drawn too. The UVs stay in the same slots, so the texture is mirrored on that
     * side.
     */
    private static long writeDoubleSidedQuad(long cursor, Matrix4f pose, int packedNormal, float maxY,
                                             float minX, float minZ, float maxX, float maxZ,
                                             float minU, float maxU, float minV, float maxV, int light1, int light2) {
        cursor = writeQuad(cursor, pose, packedNormal, maxY, minX, minZ, maxX, maxZ,
                minU, maxU, minV, maxV, light1, light2);
        return writeQuad(cursor, pose, packedNormal, maxY, maxX, maxZ, minX, minZ,
                minU, maxU, minV, maxV, light1, light2);
    }

    /**
     * Corner order is top-min, bottom-min, bottom-max, top-max, with the bottom edge fixed at y 0.
     * This mirrors the U/V and light assignment in writeTransformedQuad.
     */
    private static long writeQuad(long cursor, Matrix4f pose, int packedNormal, float maxY,
                                  float minX, float minZ, float maxX, float maxZ,
                                  float minU, float maxU, float minV, float maxV, int light1, int light2) {
        cursor = writeVertex(cursor, pose, packedNormal, minX, maxY, minZ, maxU, minV, light2);
        cursor = writeVertex(cursor, pose, packedNormal, minX, 0.0f, minZ, maxU, maxV, light1);
        cursor = writeVertex(cursor, pose, packedNormal, maxX, 0.0f, maxZ, minU, maxV, light1);
        return writeVertex(cursor, pose, packedNormal, maxX, maxY, maxZ, minU, minV, light2);
    }

    private static long writeVertex(long cursor, Matrix4f pose, int packedNormal, float x, float y, float z,
                                    float u, float v, int light) {
        // Applies the pose as an affine transform (rotation/scale columns plus the m30..m32
        // translation), without computing w.
        float transformedX = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
        float transformedY = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
        float transformedZ = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
        EntityVertex.write(cursor, transformedX, transformedY, transformedZ, WHITE, u, v, OverlayTexture.NO_OVERLAY, light, packedNormal);
        // Moves the cursor past the 36-byte record just written so the next vertex lands right
        // after it.
        return cursor + 36L;
    }
}
