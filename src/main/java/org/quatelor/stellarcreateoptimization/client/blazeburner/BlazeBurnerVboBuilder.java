/*
 * Turns a quad TemplateMesh into an uploaded static vertex buffer in the terrain vertex layout.
 * build validates the mesh and packs every vertex into a temporary native buffer through pack and
 * BlazeBurnerTerrainLayout. It then copies those bytes into a ByteBufferBuilder, wraps them as
 * QUADS MeshData with the Iris terrain format, and uploads them. Native memory is freed and the
 * buffer unbound on every path, the VertexBuffer is closed if upload fails, and on success it
 * belongs to the returned BuiltVbo.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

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

final class BlazeBurnerVboBuilder {
    private BlazeBurnerVboBuilder() {
    }

    static BuiltVbo build(TemplateMesh template, boolean hasCustomLight, int packedLight) {
        int vertexCount = template.vertexCount();
        // Empty meshes and counts not divisible by 4 throw, since pack walks the mesh four
        // vertices at a time.
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            throw new IllegalArgumentException("Blaze Burner template is not a non-empty quad mesh");
        }
        long byteCount = BlazeBurnerTerrainLayout.vertexBytes(vertexCount);
        // Allocation sizes are ints, so a mesh of more than 41,297,762 vertices at 52 bytes each
        // is rejected.
        if (byteCount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Blaze Burner template exceeds BufferBuilder capacity");
        }
        // Native order, so the float and int puts match the bytes that are copied raw into the
        // builder.
        ByteBuffer packed = MemoryUtil.memAlloc((int) byteCount).order(ByteOrder.nativeOrder());
        try {
            pack(template, packed, hasCustomLight, packedLight);
            // memAddress below returns the address at the buffer's position, so the position must
            // be 0 for the copy to start at vertex 0.
            packed.position(0);
            packed.limit((int) byteCount);
            try (ByteBufferBuilder backing = new ByteBufferBuilder((int) byteCount)) {
                MemoryUtil.memCopy(MemoryUtil.memAddress(packed), backing.reserve((int) byteCount), byteCount);
                ByteBufferBuilder.Result result = backing.build();
                // build can return null when nothing was reserved; this guard stops MeshData from
                // being built without data.
                if (result == null) {
                    throw new IllegalStateException("Empty Blaze Burner VBO mesh");
                }
                VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
                MeshData rendered = new MeshData(
                        result,
                        new MeshData.DrawState(
                                IrisVertexFormats.TERRAIN,
                                vertexCount,
                                mode.indexCount(vertexCount),
                                mode,
                                VertexFormat.IndexType.least(vertexCount)
                        )
                );
                VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                // The buffer is closed only on failure and the error rethrown, while unbind runs
                // on every path.
                try {
                    vertexBuffer.bind();
                    vertexBuffer.upload(rendered);
                    return new BuiltVbo(vertexBuffer, byteCount);
                } catch (Throwable throwable) {
                    vertexBuffer.close();
                    throw throwable;
                } finally {
                    VertexBuffer.unbind();
                }
            }
        } finally {
            // Frees the temporary copy whether packing, copying or upload failed.
            MemoryUtil.memFree(packed);
        }
    }

    private static void pack(TemplateMesh template, ByteBuffer destination,
                             boolean hasCustomLight, int packedLight) {
        // Steps one quad at a time; normal, tangent and mid UV are shared by all four corners of a
        // quad.
        for (int base = 0; base < template.vertexCount(); base += 4) {
            float x0 = template.x(base), y0 = template.y(base), z0 = template.z(base);
            float x1 = template.x(base + 1), y1 = template.y(base + 1), z1 = template.z(base + 1);
            float x2 = template.x(base + 2), y2 = template.y(base + 2), z2 = template.z(base + 2);
            float x3 = template.x(base + 3), y3 = template.y(base + 3), z3 = template.z(base + 3);
            float u0 = template.u(base), v0 = template.v(base);
            float u1 = template.u(base + 1), v1 = template.v(base + 1);
            float u2 = template.u(base + 2), v2 = template.v(base + 2);
            float u3 = template.u(base + 3), v3 = template.v(base + 3);

            // Face normal from the cross product of the quad's diagonals.
            float dx0 = x2 - x0, dy0 = y2 - y0, dz0 = z2 - z0;
            float dx1 = x3 - x1, dy1 = y3 - y1, dz1 = z3 - z1;
            float nx = dy0 * dz1 - dz0 * dy1;
            float ny = dz0 * dx1 - dx0 * dz1;
            float nz = dx0 * dy1 - dy0 * dx1;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate quad has zero length and keeps a zero normal instead of dividing by
            // zero.
            if (length != 0.0f) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
            int normal = PackedNormal.pack(nx, ny, nz, 0.0f);
            // The tangent uses only the first three corners of the quad.
            int tangent = NormalHelper.computeTangent(
                    nx, ny, nz,
                    x0, y0, z0, u0, v0,
                    x1, y1, z1, u1, v1,
                    x2, y2, z2, u2, v2
            );

            float midU = (u0 + u1 + u2 + u3) * 0.25f;
            float midV = (v0 + v1 + v2 + v3) * 0.25f;

            for (int corner = 0; corner < 4; corner++) {
                int vertex = base + corner;
                float x = template.x(vertex), y = template.y(vertex), z = template.z(vertex);
                int light = template.light(vertex);
                // With custom light, the template light is merged with packedLight through
                // maxLight; otherwise the template value is used as it is.
                if (hasCustomLight) {
                    light = SuperByteBuffer.maxLight(light, packedLight);
                }
                // Measured from block origin 0, 0, 0, so offsets point to (0.5, 0.5, 0.5); block
                // id and render type are written as -1.
                int midBlock = BlazeBurnerTerrainLayout.computeMidBlock(x, y, z, 0, 0, 0);
                BlazeBurnerTerrainLayout.writeVertex(
                        destination, vertex, x, y, z, template.color(vertex),
                        template.u(vertex), template.v(vertex), light, normal,
                        (short) -1, (short) -1, midU, midV, tangent, midBlock
                );
            }
        }
    }

    /**
     * Holds the uploaded buffer, which the caller now owns, and the byte size of the uploaded
     * data.
     */
    record BuiltVbo(VertexBuffer vertexBuffer, long bytes) {
    }
}
