/*
 * Writes a chain span's quads directly into a Sodium vertex buffer in the entity vertex format.
 * Each entry point returns false when the consumer exposes no Sodium VertexBufferWriter, so the
 * caller can fall back to another path. Otherwise it stages 8 or 16 vertices of 36 bytes each in
 * LWJGL stack memory, transforms each position by the pose matrix on the CPU, and pushes the whole
 * batch in one call. Every plane becomes a double-sided quad: the front winding, then the reversed
 * one. write builds its planes from corner XZ pairs and a height; writeTransformed builds them
 * from a flat array of prebuilt corners.
 */
package org.quatelor.stellarcreateoptimization.client;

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

public final class ChainConveyorSodiumVertexWriter {
    /**
     * Opaque white packed as ABGR; every vertex gets this color, so only the texture and light
     * give the span its look.
     */
    private static final int WHITE = ColorABGR.pack(255, 255, 255, 255);

    private ChainConveyorSodiumVertexWriter() {
    }

    public static boolean write(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float maxY,
            float x0,
            float z0,
            float x1,
            float z1,
            float x2,
            float z2,
            float x3,
            float z3,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2,
            boolean far,
            boolean farSinglePlane) {
        // A null writer means the consumer is not a Sodium buffer; false tells the caller nothing
        // was written.
        VertexBufferWriter writer = VertexBufferWriter.tryOf(consumer);
        if (writer == null) {
            return false;
        }

        // Each plane is two quads of 4 vertices, which is 8; two planes make 16.
        int vertexCount = farSinglePlane ? 8 : 16;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Holds 36 bytes per vertex, matching the step in writeVertex: 16 vertices need 576
            // bytes. The memory is freed when the try block closes, so push has to happen inside
            // it.
            long vertices = stack.nmalloc(4, vertexCount * 36);
            long pointer = vertices;
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            // The normal matrix's second column is the transformed unit Y axis, so every vertex
            // shares this one packed normal.
            int normal = NormI8.pack(normalMatrix.m10(), normalMatrix.m11(), normalMatrix.m12());

            // The first plane runs from corner 0 to corner 3; the returned pointer is where the
            // second plane starts.
            pointer = writeDoubleSidedQuad(pointer, matrix, normal, maxY, x0, z0, x3, z3, minU, maxU, minV, maxV,
                    light1, light2);
            if (!farSinglePlane) {
                // Near spans shift the second plane's U range by 0.1875; far spans reuse the same
                // U range.
                writeDoubleSidedQuad(pointer, matrix, normal, maxY, x1, z1, x2, z2,
                        minU + (far ? 0.0F : 0.1875F), maxU + (far ? 0.0F : 0.1875F),
                        minV, maxV, light1, light2);
            }

            // Pushed only after every vertex is written, while the stack memory is still valid.
            writer.push(stack, vertices, vertexCount, EntityVertex.FORMAT);
        }

        return true;
    }

    public static boolean writeTransformed(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float[] vertices,
            float normalX,
            float normalY,
            float normalZ,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2,
            boolean far,
            boolean farSinglePlane) {
        VertexBufferWriter writer = VertexBufferWriter.tryOf(consumer);
        if (writer == null) {
            return false;
        }

        int vertexCount = farSinglePlane ? 8 : 16;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long vertexData = stack.nmalloc(4, vertexCount * 36);
            long pointer = vertexData;
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            // Multiplies the given normal by the normal matrix in JOML's column-major layout,
            // where mij is column i, row j.
            float transformedNormalX = normalMatrix.m00() * normalX
                    + normalMatrix.m10() * normalY
                    + normalMatrix.m20() * normalZ;
            float transformedNormalY = normalMatrix.m01() * normalX
                    + normalMatrix.m11() * normalY
                    + normalMatrix.m21() * normalZ;
            float transformedNormalZ = normalMatrix.m02() * normalX
                    + normalMatrix.m12() * normalY
                    + normalMatrix.m22() * normalZ;
            int normal = NormI8.pack(transformedNormalX, transformedNormalY, transformedNormalZ);

            // Each plane takes 12 floats (4 corners of 3 coordinates), so the second plane starts
            // at index 12. The array needs 24 floats unless farSinglePlane is set.
            pointer = writeTransformedDoubleSidedQuad(pointer, matrix, normal, vertices, 0,
                    minU, maxU, minV, maxV, light1, light2);
            if (!farSinglePlane) {
                writeTransformedDoubleSidedQuad(pointer, matrix, normal, vertices, 12,
                        minU + (far ? 0.0F : 0.1875F), maxU + (far ? 0.0F : 0.1875F),
                        minV, maxV, light1, light2);
            }

            writer.push(stack, vertexData, vertexCount, EntityVertex.FORMAT);
        }

        return true;
    }

    private static long writeTransformedDoubleSidedQuad(
            long pointer,
            Matrix4f matrix,
            int normal,
            float[] vertices,
            int offset,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2) {
        // Corners are read in the order top start, bottom start, bottom end, top end, 3 floats
        // apart.
        pointer = writeTransformedQuad(pointer, matrix, normal, vertices,
                offset, offset + 3, offset + 6, offset + 9,
                minU, maxU, minV, maxV, light1, light2);
        // The same corners in reverse order give the opposite winding, so the plane is visible
        // from both sides even with back-face culling.
        return writeTransformedQuad(pointer, matrix, normal, vertices,
                offset + 9, offset + 6, offset + 3, offset,
                minU, maxU, minV, maxV, light1, light2);
    }

    private static long writeTransformedQuad(
            long pointer,
            Matrix4f matrix,
            int normal,
            float[] vertices,
            int topStart,
            int bottomStart,
            int bottomEnd,
            int topEnd,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2) {
        // Top vertices take minV and light2; bottom vertices take maxV and light1. The start edge
        // maps to maxU and the end edge to minU.
        pointer = writeVertex(pointer, matrix, normal, vertices[topStart], vertices[topStart + 1], vertices[topStart + 2],
                maxU, minV, light2);
        pointer = writeVertex(pointer, matrix, normal, vertices[bottomStart], vertices[bottomStart + 1], vertices[bottomStart + 2],
                maxU, maxV, light1);
        pointer = writeVertex(pointer, matrix, normal, vertices[bottomEnd], vertices[bottomEnd + 1], vertices[bottomEnd + 2],
                minU, maxV, light1);
        return writeVertex(pointer, matrix, normal, vertices[topEnd], vertices[topEnd + 1], vertices[topEnd + 2],
                minU, minV, light2);
    }

    private static long writeDoubleSidedQuad(
            long pointer,
            Matrix4f matrix,
            int normal,
            float maxY,
            float minX,
            float minZ,
            float maxX,
            float maxZ,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2) {
        pointer = writeQuad(pointer, matrix, normal, maxY, minX, minZ, maxX, maxZ, minU, maxU, minV, maxV, light1, light2);
        // Swapping the two XZ endpoints reverses the winding to make the back face.
        return writeQuad(pointer, matrix, normal, maxY, maxX, maxZ, minX, minZ, minU, maxU, minV, maxV, light1, light2);
    }

    private static long writeQuad(
            long pointer,
            Matrix4f matrix,
            int normal,
            float maxY,
            float minX,
            float minZ,
            float maxX,
            float maxZ,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2) {
        // The bottom edge sits at y = 0 and the top edge at maxY in pose space.
        pointer = writeVertex(pointer, matrix, normal, minX, maxY, minZ, maxU, minV, light2);
        pointer = writeVertex(pointer, matrix, normal, minX, 0.0F, minZ, maxU, maxV, light1);
        pointer = writeVertex(pointer, matrix, normal, maxX, 0.0F, maxZ, minU, maxV, light1);
        return writeVertex(pointer, matrix, normal, maxX, maxY, maxZ, minU, minV, light2);
    }

    private static long writeVertex(
            long pointer,
            Matrix4f matrix,
            int normal,
            float x,
            float y,
            float z,
            float u,
            float v,
            int light) {
        // Affine transform in column-major form: the translation is in m30 to m32, and w is taken
        // as 1 and dropped.
        float transformedX = matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30();
        float transformedY = matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31();
        float transformedZ = matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32();

        EntityVertex.write(pointer, transformedX, transformedY, transformedZ, WHITE, u, v, OverlayTexture.NO_OVERLAY,
                light, normal);
        // Returns the address of the next vertex so calls can be chained.
        return pointer + 36L;
    }
}
