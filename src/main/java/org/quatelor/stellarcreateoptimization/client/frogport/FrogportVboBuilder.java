/*
 * Turns a frogport template quad mesh into a static GPU vertex buffer laid out in the Iris terrain
 * vertex format. build checks the vertex count, has extend write every vertex into a temporary
 * native-order off-heap buffer, copies those bytes into a ByteBufferBuilder, wraps the result as
 * quad MeshData and uploads it to a new VertexBuffer. The staging memory is freed and the buffer
 * binding cleared on every path, and the new VertexBuffer is closed if the upload throws. On
 * success the caller owns the returned buffer.
 */
package org.quatelor.stellarcreateoptimization.client.frogport;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormalHelper;

import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.util.PackedNormal;

/**
 * Builds a static quad-buffer VBO for a frogport TemplateMesh.
 *
 * <p>Vertices are packed directly in the Iris terrain vertex layout and
 * uploaded once into a static vertex buffer.
 */
final class FrogportVboBuilder {
    private FrogportVboBuilder() {}

    /** A built VBO plus the number of vertex bytes it holds. */
    record BuiltVbo(VertexBuffer vertexBuffer, long bytes) {}

    /**
     * Needs a vertex count that is positive and a multiple of four, because every four vertices
     * form one quad; a count of 6, for example, is rejected. The mask test (vertexCount & 3)
     * checks divisibility by four.
     */
    static BuiltVbo build(TemplateMesh template, int worldLight) {
        final int vertexCount = template.vertexCount();
        if (vertexCount <= 0 || (vertexCount & 3) != 0)
            throw new IllegalArgumentException("Frogport template is not a non-empty quad mesh");
        final long vertexBytes = FrogportTerrainLayout.vertexBytes(vertexCount);
        // The size is computed as a long and checked here because the allocation, reserve and
        // capacity calls below take int sizes, and casting a larger value would wrap.
        if (vertexBytes > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Frogport template exceeds BufferBuilder capacity");

        final ByteBuffer packed = MemoryUtil
                .memAlloc((int) vertexBytes)
                .order(ByteOrder.nativeOrder());
        try {
            extend(template, packed, worldLight);
            // The builder starts with at least 256 bytes. reserve returns a raw address for
            // vertexBytes bytes, which memCopy fills from the staging buffer.
            try (ByteBufferBuilder builder = new ByteBufferBuilder(Math.max(256, (int) vertexBytes))) {
                    MemoryUtil.memCopy(
                            MemoryUtil.memAddress(packed),
                            builder.reserve((int) vertexBytes),
                            vertexBytes);
                ByteBufferBuilder.Result result = builder.build();
                if (result == null)
                    throw new IllegalStateException("Frogport VBO build produced no rendered buffer");
                final VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
                // For QUADS the index count is six per four vertices, so 8 vertices need 12
                // indices. IndexType.least picks the smallest index type that can address
                // vertexCount vertices.
                MeshData meshData = new MeshData(result, new MeshData.DrawState(
                        IrisVertexFormats.TERRAIN, vertexCount, mode.indexCount(vertexCount),
                        mode, VertexFormat.IndexType.least(vertexCount)));
                final VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
                try {
                    // The buffer is bound before upload. If anything fails, the new buffer is
                    // closed so its GL object is released, and the finally block unbinds in every
                    // case.
                    vbo.bind();
                    vbo.upload(meshData);
                    return new BuiltVbo(vbo, vertexBytes);
                } catch (Throwable ex) {
                    vbo.close();
                    throw ex;
                } finally {
                    VertexBuffer.unbind();
                }
            }
        } finally {
            // Frees the staging buffer after the copy or after any exception, including one thrown
            // by extend.
            MemoryUtil.memFree(packed);
        }
    }

    /**
     * One pass over the quads. The face normal, tangent and mid-texture
     * coordinate are computed per quad and shared by its four corners.
     */
    private static void extend(TemplateMesh template, ByteBuffer destination, int worldLight) {
        for (int quad = 0; quad < template.vertexCount(); quad += 4) {
            final float ax = template.x(quad), ay = template.y(quad), az = template.z(quad);
            final float bx = template.x(quad + 1), by = template.y(quad + 1), bz = template.z(quad + 1);
            final float cx = template.x(quad + 2), cy = template.y(quad + 2), cz = template.z(quad + 2);
            final float dx = template.x(quad + 3), dy = template.y(quad + 3), dz = template.z(quad + 3);
            final float ua = template.u(quad), va = template.v(quad);
            final float ub = template.u(quad + 1), vb = template.v(quad + 1);
            final float uc = template.u(quad + 2), vc = template.v(quad + 2);
            final float ud = template.u(quad + 3), vd = template.v(quad + 3);
            // The normal is the cross product of the two diagonals, (c - a) × (d - b). For the
            // unit square a=(0,0,0), b=(1,0,0), c=(1,1,0), d=(0,1,0) this gives (0,0,2), which
            // normalizes to (0,0,1).
            float nx = (cy - ay) * (dz - bz) - (cz - az) * (dy - by);
            float ny = (cz - az) * (dx - bx) - (cx - ax) * (dz - bz);
            float nz = (cx - ax) * (dy - by) - (cy - ay) * (dx - bx);
            final float nLen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate quad gives length zero. Skipping the division avoids NaN and leaves a
            // zero normal.
            if (nLen != 0f) {
                nx /= nLen;
                ny /= nLen;
                nz /= nLen;
            }
            final int normal = PackedNormal.pack(nx, ny, nz, 0f);
            // The tangent uses only the first three corners and their UVs, together with the
            // normalized face normal.
            final int tangent = NormalHelper.computeTangent(
                    nx, ny, nz, ax, ay, az, ua, va, bx, by, bz, ub, vb,
                    cx, cy, cz, uc, vc);
            // Averaging the four UVs gives the quad's mid-texture coordinate; u values 0, 1, 1, 0
            // give 0.5.
            final float midU = (ua + ub + uc + ud) * 0.25f;
            final float midV = (va + vb + vc + vd) * 0.25f;
            for (int corner = 0; corner < 4; corner++) {
                final int index = quad + corner;
                final float x = template.x(index);
                final float y = template.y(index);
                final float z = template.z(index);
                final int light = SuperByteBuffer.maxLight(template.light(index), worldLight);
                // Each vertex is written at its absolute vertex index, so the output follows
                // template order. Only position, color, UV, light and mid-block differ between
                // corners.
                FrogportTerrainLayout.writeVertex(destination, index, x, y, z, template.color(index), template.u(index),
                        template.v(index), light, normal, midU, midV, tangent,
                        FrogportTerrainLayout.computeMidBlock(x, y, z));
            }
        }
    }
}
