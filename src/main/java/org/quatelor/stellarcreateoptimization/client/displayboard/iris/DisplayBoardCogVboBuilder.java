/*
 * Packs a quad-only TemplateMesh into one native memory block of 52-byte vertices in the layout
 * IrisVertexFormats.TERRAIN expects, then copies that block into a static GPU vertex buffer. build
 * allocates the block, fills it through pack and writeVertex, and returns a PackedMesh holding the
 * address, vertex count and byte size. build frees the block only when packing fails, so on
 * success whoever holds the PackedMesh must release it. upload reads a PackedMesh without freeing
 * it, so it must run while the block is still allocated.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard.iris;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormalHelper;

import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.util.PackedNormal;

final class DisplayBoardCogVboBuilder {
    /**
     * Bytes per vertex: the twelve 4-byte fields and two 2-byte ids that writeVertex puts at
     * offsets 0 through 48, so 52 in all.
     */
    static final int STRIDE = 52;
    /**
     * Light written for every vertex of a shadow mesh in place of the mesh light.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * All 32 bits set, so every color channel is 255; it doubles as the fixed shadow tangent and
     * as the no-tint marker in multiplyColor.
     */
    private static final int WHITE = -1;

    private DisplayBoardCogVboBuilder() {
    }

    /**
     * Uses WHITE as the base color, which multiplyColor returns unchanged, so template colors pass
     * straight through.
     */
    static PackedMesh build(TemplateMesh mesh, int light, boolean shadow, RenderedIds ids) {
        return build(mesh, light, shadow, ids, WHITE);
    }

    static PackedMesh build(TemplateMesh mesh, int light, boolean shadow, RenderedIds ids, int baseColor) {
        int vertexCount = mesh.vertexCount();
        // pack reads vertices in groups of four, so the count must be positive and a multiple of
        // four; 6 vertices fail because 6 & 3 is 2.
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            throw new IllegalArgumentException("Display Board cogwheel is not a non-empty quad mesh");
        }
        // The product is taken in long with overflow checks, for example 1000 vertices give 52000
        // bytes, and it is capped at Integer.MAX_VALUE because upload casts the size to int.
        long bytes = Math.multiplyExact((long) vertexCount, STRIDE);
        if (bytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Display Board cogwheel VBO is too large");
        }
        long packed = MemoryUtil.nmemAllocChecked(bytes);
        // Any failure while packing frees the block before rethrowing, so a half-written block is
        // never leaked.
        try {
            pack(mesh, packed, light, shadow, ids, baseColor);
            return new PackedMesh(packed, vertexCount, bytes);
        } catch (Throwable error) {
            MemoryUtil.nmemFree(packed);
            throw error;
        }
    }

    /**
     * Copies the packed bytes into a ByteBufferBuilder, wraps them as quad MeshData in the Iris
     * terrain format and uploads them to a new static VertexBuffer, which the caller then owns.
     */
    static VertexBuffer upload(PackedMesh packed) {
        // Capacity is at least 256 bytes; try-with-resources closes the builder once the upload
        // has finished or failed.
        try (var builder = new ByteBufferBuilder(Math.max(256, (int) packed.bytes()))) {
            MemoryUtil.memCopy(packed.address(), builder.reserve((int) packed.bytes()), packed.bytes());
            var result = builder.build();
            // A null result means the builder holds no data, which would leave nothing to draw.
            if (result == null) {
                throw new IllegalStateException("Empty persistent VBO mesh");
            }
            // QUADS derives six indices per four vertices, so 8 vertices give 12 indices, and
            // IndexType.least picks the smallest index type that fits the vertex count.
            MeshData mesh = new MeshData(result, new MeshData.DrawState(
                    IrisVertexFormats.TERRAIN,
                    packed.vertexCount(),
                    VertexFormat.Mode.QUADS.indexCount(packed.vertexCount()),
                    VertexFormat.Mode.QUADS,
                    VertexFormat.IndexType.least(packed.vertexCount())));
            var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            // On failure the buffer is closed so its GL object is not leaked, and the finally
            // block unbinds in every case so no buffer stays bound.
            try {
                buffer.bind();
                buffer.upload(mesh);
                return buffer;
            } catch (Throwable error) {
                buffer.close();
                throw error;
            } finally {
                VertexBuffer.unbind();
            }
        }
    }

    /**
     * For each quad, computes one normal, one mid-UV and one tangent shared by its four vertices,
     * then writes each vertex with its own color and light.
     */
    private static void pack(TemplateMesh mesh, long address, int light, boolean shadow, RenderedIds ids, int baseColor) {
        float[] x = new float[4];
        float[] y = new float[4];
        float[] z = new float[4];
        float[] u = new float[4];
        float[] v = new float[4];
        for (int start = 0; start < mesh.vertexCount(); start += 4) {
            for (int i = 0; i < 4; i++) {
                x[i] = mesh.x(start + i);
                y[i] = mesh.y(start + i);
                z[i] = mesh.z(start + i);
                u[i] = mesh.u(start + i);
                v[i] = mesh.v(start + i);
            }
            // Only the first vertex's normal is read; it is unpacked and repacked with a zero
            // fourth component.
            int template = mesh.normal(start);
            float nx = PackedNormal.unpackX(template);
            float ny = PackedNormal.unpackY(template);
            float nz = PackedNormal.unpackZ(template);
            int normal = PackedNormal.pack(nx, ny, nz, 0.0f);
            // Average of the four corner UVs, for example u of 0, 0, 0.5 and 0.5 gives 0.25.
            float midU = (u[0] + u[1] + u[2] + u[3]) * 0.25f;
            float midV = (v[0] + v[1] + v[2] + v[3]) * 0.25f;
            // Shadow meshes skip the tangent work and store WHITE; otherwise the tangent comes
            // from the first three corners and the quad normal.
            int tangent = shadow
                    ? WHITE
                    : NormalHelper.computeTangent(
                            nx, ny, nz,
                            x[0], y[0], z[0], u[0], v[0],
                            x[1], y[1], z[1], u[1], v[1],
                            x[2], y[2], z[2], u[2], v[2]);
            for (int i = 0; i < 4; i++) {
                int vertex = start + i;
                // Shadow meshes force white color and FULL_BRIGHT; otherwise the template color is
                // tinted and the light is the maximum of the mesh light and the light argument.
                int color = shadow ? WHITE : multiplyColor(mesh.color(vertex), baseColor);
                int vertexLight = shadow ? FULL_BRIGHT : SuperByteBuffer.maxLight(mesh.light(vertex), light);
                // The vertex index is widened to long before scaling by STRIDE so large offsets
                // cannot overflow int; the two ids are narrowed to short.
                writeVertex(
                        address + (long) vertex * STRIDE,
                        x[i], y[i], z[i],
                        color,
                        u[i], v[i],
                        vertexLight,
                        normal,
                        (short) ids.entity(),
                        (short) ids.blockEntity(),
                        midU, midV,
                        tangent);
            }
        }
    }

    /**
     * The template keeps red in the low byte and the tint keeps red in bits 16 to 23, so red and
     * blue are read from opposite positions; the result uses the template's order.
     */
    private static int multiplyColor(int template, int dynamic) {
        if (dynamic == WHITE) {
            return template;
        }
        int r = multiplyChannel(template & 255, dynamic >>> 16 & 255);
        int g = multiplyChannel(template >>> 8 & 255, dynamic >>> 8 & 255);
        int b = multiplyChannel(template >>> 16 & 255, dynamic & 255);
        int a = multiplyChannel(template >>> 24 & 255, dynamic >>> 24 & 255);
        return r | g << 8 | b << 16 | a << 24;
    }

    /**
     * Scales both channels to 0..1, multiplies and truncates back, so 255 and 255 give 255 and any
     * channel times 0 gives 0.
     */
    private static int multiplyChannel(int a, int b) {
        return (int) ((a / 255.0f * (b / 255.0f)) * 255.0f);
    }

    /**
     * Offsets here must match STRIDE and the Iris terrain format; the final int at offset 48 is
     * always written as zero.
     */
    private static void writeVertex(
            long pointer,
            float x, float y, float z,
            int color,
            float u, float v,
            int light,
            int normal,
            short entity,
            short blockEntity,
            float midU, float midV,
            int tangent) {
        MemoryUtil.memPutFloat(pointer, x);
        MemoryUtil.memPutFloat(pointer + 4L, y);
        MemoryUtil.memPutFloat(pointer + 8L, z);
        MemoryUtil.memPutInt(pointer + 12L, color);
        MemoryUtil.memPutFloat(pointer + 16L, u);
        MemoryUtil.memPutFloat(pointer + 20L, v);
        MemoryUtil.memPutInt(pointer + 24L, light);
        MemoryUtil.memPutInt(pointer + 28L, normal);
        MemoryUtil.memPutShort(pointer + 32L, entity);
        MemoryUtil.memPutShort(pointer + 34L, blockEntity);
        MemoryUtil.memPutFloat(pointer + 36L, midU);
        MemoryUtil.memPutFloat(pointer + 40L, midV);
        MemoryUtil.memPutInt(pointer + 44L, tangent);
        MemoryUtil.memPutInt(pointer + 48L, 0);
    }

    record RenderedIds(int entity, int blockEntity, int item) {
    }

    record PackedMesh(long address, int vertexCount, long bytes) {
    }
}
