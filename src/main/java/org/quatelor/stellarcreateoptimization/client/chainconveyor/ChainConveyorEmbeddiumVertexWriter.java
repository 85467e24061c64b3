/*
 * Draws chain conveyor chain planes straight into a Sodium vertex buffer, bypassing the per-vertex
 * VertexConsumer calls. Every plane is written twice with reversed winding so it shows from both
 * sides. A call writes one plane (8 vertices) or two (16). write() builds vertical planes from XZ
 * endpoints and a height, while writeTransformed() takes explicit 3D points. Both transform
 * positions on the CPU with the pose matrix and share one packed normal. A false return, either
 * under Oculus with an unsuitable consumer or when no writer exists, tells the caller to use its
 * own path.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.ColorABGR;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.ModelVertex;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

public final class ChainConveyorEmbeddiumVertexWriter {

    /**
     * Opaque white in Sodium's ABGR packing, so only the texture gives color.
     */
    private static final int WHITE = ColorABGR.pack(255, 255, 255, 255);
    /**
     * Read once at class load.
     */
    private static final boolean OCULUS_LOADED = ModList.get().isLoaded("oculus");

    private ChainConveyorEmbeddiumVertexWriter() {
    }

    /**
     * The first plane spans (x0,z0) to (x3,z3) and the second spans (x1,z1) to (x2,z2), both from
     * y 0 up to maxY. Unless far, the second plane's U is shifted by 3/16; for example, minU 0 and
     * maxU 0.25 become 0.1875 and 0.4375.
     */
    public static boolean write(PoseStack.Pose pose, VertexConsumer consumer, float maxY, float x0, float z0,
                                float x1, float z1, float x2, float z2, float x3, float z3,
                                float minU, float maxU, float minV, float maxV, int light1, int light2,
                                boolean far, boolean farSinglePlane) {
        if (!acceptsModelVertex(consumer)) {
            return false;
        }

        VertexBufferWriter writer = VertexBufferWriter.tryOf(consumer);
        if (writer == null) {
            return false;
        }

        // One plane times two sides times four vertices gives 8; two planes give 16.
        int vertexCount = farSinglePlane ? 8 : 16;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long ptr = stack.nmalloc(Float.BYTES, vertexCount * ModelVertex.STRIDE);
            long cursor = ptr;

            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            // Reading m10, m11, m12 equals transforming the up vector (0,1,0) by the normal
            // matrix, using the same formula writeTransformed applies to a full normal.
            int normal = NormI8.pack(normalMatrix.m10(), normalMatrix.m11(), normalMatrix.m12());

            cursor = writeDoubleSidedQuad(cursor, matrix, normal, maxY, x0, z0, x3, z3,
                    minU, maxU, minV, maxV, light1, light2);

            // The cursor returned here is not needed because the buffer ends after this plane.
            if (!farSinglePlane) {
                writeDoubleSidedQuad(cursor, matrix, normal, maxY, x1, z1, x2, z2,
                        minU + (far ? 0.0f : 3.0f / 16.0f), maxU + (far ? 0.0f : 3.0f / 16.0f),
                        minV, maxV, light1, light2);
            }

            writer.push(stack, ptr, vertexCount, ModelVertex.FORMAT);
        }
        return true;
    }

    /**
     * vertices holds four xyz points per plane, starting at index 0 for the first plane and 12 for
     * the second. It needs 24 floats, or 12 when farSinglePlane. The given normal is multiplied by
     * the normal matrix without translation and then shared by every vertex.
     */
    public static boolean writeTransformed(PoseStack.Pose pose, VertexConsumer consumer, float[] vertices,
                                           float normalX, float normalY, float normalZ,
                                           float minU, float maxU, float minV, float maxV,
                                           int light1, int light2, boolean far, boolean farSinglePlane) {
        if (!acceptsModelVertex(consumer)) {
            return false;
        }

        VertexBufferWriter writer = VertexBufferWriter.tryOf(consumer);
        if (writer == null) {
            return false;
        }

        int vertexCount = farSinglePlane ? 8 : 16;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long ptr = stack.nmalloc(Float.BYTES, vertexCount * ModelVertex.STRIDE);
            long cursor = ptr;

            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            float transformedNormalX = normalMatrix.m00() * normalX + normalMatrix.m10() * normalY
                    + normalMatrix.m20() * normalZ;
            float transformedNormalY = normalMatrix.m01() * normalX + normalMatrix.m11() * normalY
                    + normalMatrix.m21() * normalZ;
            float transformedNormalZ = normalMatrix.m02() * normalX + normalMatrix.m12() * normalY
                    + normalMatrix.m22() * normalZ;
            int normal = NormI8.pack(transformedNormalX, transformedNormalY, transformedNormalZ);

            cursor = writeTransformedDoubleSidedQuad(cursor, matrix, normal, vertices, 0,
                    minU, maxU, minV, maxV, light1, light2);

            if (!farSinglePlane) {
                writeTransformedDoubleSidedQuad(cursor, matrix, normal, vertices, 12,
                        minU + (far ? 0.0f : 3.0f / 16.0f), maxU + (far ? 0.0f : 3.0f / 16.0f),
                        minV, maxV, light1, light2);
            }

            writer.push(stack, ptr, vertexCount, ModelVertex.FORMAT);
        }
        return true;
    }

    /**
     * The second quad visits the same four points in reverse order, flipping the winding so the
     * back face survives backface culling.
     */
    private static long writeTransformedDoubleSidedQuad(long ptr, Matrix4f matrix, int normal, float[] vertices,
                                                        int base, float minU, float maxU, float minV, float maxV,
                                                        int light1, int light2) {
        ptr = writeTransformedQuad(ptr, matrix, normal, vertices, base, base + 3, base + 6, base + 9,
                minU, maxU, minV, maxV, light1, light2);
        return writeTransformedQuad(ptr, matrix, normal, vertices, base + 9, base + 6, base + 3, base,
                minU, maxU, minV, maxV, light1, light2);
    }

    /**
     * The points at topStart and topEnd take minV and light2; the other two take maxV and light1.
     * Positions are otherwise passed to writeVertex unchanged.
     */
    private static long writeTransformedQuad(long ptr, Matrix4f matrix, int normal, float[] vertices,
                                             int topStart, int bottomStart, int bottomEnd, int topEnd,
                                             float minU, float maxU, float minV, float maxV, int light1, int light2) {
        ptr = writeVertex(ptr, matrix, normal, vertices[topStart], vertices[topStart + 1], vertices[topStart + 2], maxU, minV, light2);
        ptr = writeVertex(ptr, matrix, normal, vertices[bottomStart], vertices[bottomStart + 1], vertices[bottomStart + 2], maxU, maxV, light1);
        ptr = writeVertex(ptr, matrix, normal, vertices[bottomEnd], vertices[bottomEnd + 1], vertices[bottomEnd + 2], minU, maxV, light1);
        return writeVertex(ptr, matrix, normal, vertices[topEnd], vertices[topEnd + 1], vertices[topEnd + 2], minU, minV, light2);
    }

    /**
     * Swapping the endpoints reverses the winding. Because U follows vertex order and not
     * position, the back side maps maxU to the opposite endpoint.
     */
    private static long writeDoubleSidedQuad(long ptr, Matrix4f matrix, int normal, float maxY,
                                             float minX, float minZ, float maxX, float maxZ,
                                             float minU, float maxU, float minV, float maxV, int light1, int light2) {
        ptr = writeQuad(ptr, matrix, normal, maxY, minX, minZ, maxX, maxZ, minU, maxU, minV, maxV, light1, light2);
        return writeQuad(ptr, matrix, normal, maxY, maxX, maxZ, minX, minZ, minU, maxU, minV, maxV, light1, light2);
    }

    /**
     * Writes a vertical quad: top corner at minX, its bottom, bottom at maxX, then its top.
     */
    private static long writeQuad(long ptr, Matrix4f matrix, int normal, float maxY, float minX, float minZ,
                                  float maxX, float maxZ, float minU, float maxU, float minV, float maxV,
                                  int light1, int light2) {
        ptr = writeVertex(ptr, matrix, normal, minX, maxY, minZ, maxU, minV, light2);
        ptr = writeVertex(ptr, matrix, normal, minX, 0.0f, minZ, maxU, maxV, light1);
        ptr = writeVertex(ptr, matrix, normal, maxX, 0.0f, maxZ, minU, maxV, light1);
        return writeVertex(ptr, matrix, normal, maxX, maxY, maxZ, minU, minV, light2);
    }

    /**
     * Applies the affine 4x4 matrix by hand, treating w as 1 with no divide. m30..m32 are the
     * translation column in JOML's column-major layout.
     */
    private static long writeVertex(long ptr, Matrix4f matrix, int normal, float x, float y, float z,
                                    float u, float v, int light) {
        float tx = matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30();
        float ty = matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31();
        float tz = matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32();
        ModelVertex.write(ptr, tx, ty, tz, WHITE, u, v, OverlayTexture.f_118083_, light, normal);
        return ptr + ModelVertex.STRIDE;
    }

    /**
     * Without Oculus every consumer is accepted; the Iris guard is consulted only when Oculus is
     * loaded.
     */
    private static boolean acceptsModelVertex(VertexConsumer consumer) {
        return !OCULUS_LOADED || ChainConveyorIrisVertexGuard.acceptsModelVertex(consumer);
    }
}
