/*
 * Packs a belt template's quads into native memory in one of three vertex layouts, merges several
 * packed parts under per-part transforms, and uploads a packed mesh into a static VBO drawn as
 * quads. build and buildMerged allocate off-heap memory that the returned PackedMesh holds once
 * they succeed, and upload only copies from it, so nothing here frees a returned mesh. pack reads
 * the source one quad at a time, derives a shared normal, UV midpoint and tangent, and hands each
 * corner to the writer for the layout. Those writers' byte offsets must agree with the Layout
 * constants that transformPacked later reads.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormalHelper;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.util.PackedNormal;

final class BeltBodyVboBuilder {
    private BeltBodyVboBuilder() {
    }

    static PackedMesh build(BeltBodyVboSource source, Layout layout, RenderedIds ids) {
        int vertexCount = source.stellar$beltVertexCount();
        // Every four consecutive vertices form one quad, so the count must be a positive multiple
        // of four: 6 fails because 6 & 3 is 2, while 8 passes.
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            throw new IllegalArgumentException("Belt template is not a non-empty quad mesh");
        }
        // The size is computed as a long, so 1000 ENTITY vertices need 54,000 bytes, and anything
        // above Integer.MAX_VALUE is refused because upload later casts the size to int.
        long bytes = Math.multiplyExact((long) vertexCount, layout.stride());
        if (bytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Belt template exceeds BufferBuilder's addressable size");
        }
        long address = MemoryUtil.nmemAllocChecked(bytes);
        // retained flips only after pack completes, so an exception during packing makes the
        // finally block free the allocation; on success the memory goes out inside the PackedMesh.
        boolean retained = false;
        try {
            pack(source, layout, ids, address);
            retained = true;
            return new PackedMesh(address, vertexCount, bytes, layout);
        } finally {
            if (!retained) {
                MemoryUtil.nmemFree(address);
            }
        }
    }

    /**
     * Appends several transformed parts into one VBO payload.
     */
    static PackedMesh buildMerged(MeshPart[] parts, int partCount, Layout layout, int totalVertexCount) {
        // The same quad and size rules as build apply here, but to the summed vertex count of all
        // parts.
        if (partCount <= 0 || totalVertexCount <= 0 || (totalVertexCount & 3) != 0) {
            throw new IllegalArgumentException("Merged belt section is not a non-empty quad mesh");
        }
        long bytes = Math.multiplyExact((long) totalVertexCount, layout.stride());
        if (bytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Merged belt section exceeds BufferBuilder's addressable size");
        }
        long destination = MemoryUtil.nmemAllocChecked(bytes);
        long cursor = destination;
        boolean retained = false;
        try {
            // The scratch vectors and matrix are created once and reused for every part and every
            // vertex.
            Vector4f position = new Vector4f();
            Vector3f direction = new Vector3f();
            Matrix3f normalMatrix = new Matrix3f();
            for (int partIndex = 0; partIndex < partCount; partIndex++) {
                MeshPart part = parts[partIndex];
                // Each part is copied unchanged into the next slot and then transformed in place
                // there, so the part's own memory is only read; parts land back to back in array
                // order.
                long partBytes = (long) part.vertexCount() * layout.stride();
                MemoryUtil.memCopy(part.address(), cursor, partBytes);
                // Normals and tangents use the inverse transpose of the upper 3x3 of the part
                // transform, which keeps them perpendicular to surfaces even when the transform
                // scales unevenly.
                normalMatrix.set(part.transform()).invert().transpose();
                transformPacked(cursor, part.vertexCount(), layout, part.transform(), normalMatrix, position, direction);
                cursor += partBytes;
            }
            retained = true;
            return new PackedMesh(destination, totalVertexCount, bytes, layout);
        } finally {
            if (!retained) MemoryUtil.nmemFree(destination);
        }
    }

    static VertexBuffer upload(PackedMesh mesh) {
        // Capacity is at least 256 bytes, and try-with-resources closes the builder after the GPU
        // upload whether it succeeds or throws.
        try (ByteBufferBuilder backing = new ByteBufferBuilder(Math.max(256, (int) mesh.bytes()))) {
            long destination = backing.reserve((int) mesh.bytes());
            MemoryUtil.memCopy(mesh.address(), destination, mesh.bytes());

            ByteBufferBuilder.Result result = backing.build();
            if (result == null) throw new IllegalStateException("Belt VBO upload produced no vertex buffer");

            // The draw state derives its index data from the vertex count: quads use six indices
            // per four vertices, and IndexType.least picks the narrowest index type able to
            // address vertexCount vertices.
            MeshData rendered = new MeshData(result, new MeshData.DrawState(mesh.layout().vertexFormat(),
                    mesh.vertexCount(), VertexFormat.Mode.QUADS.indexCount(mesh.vertexCount()),
                    VertexFormat.Mode.QUADS, VertexFormat.IndexType.least(mesh.vertexCount())));
            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            // On failure the new buffer is closed before rethrowing, and the finally block unbinds
            // in every case, so no VBO is left bound after this call.
            try {
                vertexBuffer.bind();
                vertexBuffer.upload(rendered);
                return vertexBuffer;
            } catch (Throwable throwable) {
                vertexBuffer.close();
                throw throwable;
            } finally {
                VertexBuffer.unbind();
            }
        }
    }

    /**
     * Snapshots the entity, block-entity and item ids that Iris currently reports; TERRAIN and
     * ENTITY vertices embed them, narrowed to 16 bits each.
     */
    static RenderedIds currentRenderedIds() {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        return new RenderedIds(state.getCurrentRenderedEntity(), state.getCurrentRenderedBlockEntity(), state.getCurrentRenderedItem());
    }

    private static void pack(BeltBodyVboSource source, Layout layout, RenderedIds ids, long destination) {
        float[] x = new float[4];
        float[] y = new float[4];
        float[] z = new float[4];
        float[] u = new float[4];
        float[] v = new float[4];
        // The base UV offsets are added to every vertex's texture coordinates before anything is
        // derived from them.
        float uOffset = source.stellar$beltBaseUOffset();
        float vOffset = source.stellar$beltBaseVOffset();

        for (int base = 0; base < source.stellar$beltVertexCount(); base += 4) {
            for (int corner = 0; corner < 4; corner++) {
                int vertex = base + corner;
                x[corner] = source.stellar$beltX(vertex);
                y[corner] = source.stellar$beltY(vertex);
                z[corner] = source.stellar$beltZ(vertex);
                u[corner] = source.stellar$beltU(vertex) + uOffset;
                v[corner] = source.stellar$beltV(vertex) + vOffset;
            }

            // The normal is read only at the quad's first vertex and written to all four corners,
            // so each quad is shaded flat.
            int normal = source.stellar$beltNormal(base);
            float nx = NormI8.unpackX(normal);
            float ny = NormI8.unpackY(normal);
            float nz = NormI8.unpackZ(normal);
            // The midpoint is the plain average of the four corners: u values 0.1, 0.2, 0.2 and
            // 0.1 give midU 0.15.
            float midU = (u[0] + u[1] + u[2] + u[3]) * 0.25F;
            float midV = (v[0] + v[1] + v[2] + v[3]) * 0.25F;
            // The tangent is computed once per quad from the first three corners together with the
            // quad normal.
            int tangent = NormalHelper.computeTangent(nx, ny, nz, x[0], y[0], z[0], u[0], v[0], x[1], y[1], z[1], u[1], v[1], x[2], y[2], z[2], u[2], v[2]);

            for (int corner = 0; corner < 4; corner++) {
                int vertex = base + corner;
                long pointer = destination + (long) vertex * layout.stride();
                // The layout is matched by identity, and any layout other than BLOCK or TERRAIN is
                // written as ENTITY, the only one that carries overlay.
                if (layout == Layout.BLOCK) {
                    writeBlock(pointer, x[corner], y[corner], z[corner], source.stellar$beltColor(vertex), u[corner], v[corner], source.stellar$beltLight(vertex), normal);
                } else if (layout == Layout.TERRAIN) {
                    writeTerrain(pointer, x[corner], y[corner], z[corner], source.stellar$beltColor(vertex), u[corner], v[corner], source.stellar$beltLight(vertex), normal, midU, midV, tangent, ids);
                } else {
                    writeEntity(pointer, x[corner], y[corner], z[corner], source.stellar$beltColor(vertex), u[corner], v[corner], source.stellar$beltOverlay(vertex), source.stellar$beltLight(vertex), normal, midU, midV, tangent, ids);
                }
            }
        }
    }

    /**
     * BLOCK vertices are 32 bytes with light at 24 and normal at 28 and no tangent, matching
     * Layout.BLOCK's tangent offset of -1.
     */
    private static void writeBlock(long pointer, float x, float y, float z, int color, float u, float v, int light, int normal) {
        putCommon(pointer, x, y, z, color, u, v);
        MemoryUtil.memPutInt(pointer + 24, light);
        MemoryUtil.memPutInt(pointer + 28, normal);
    }

    /**
     * TERRAIN vertices are 52 bytes: entity and block-entity ids as shorts at 32 and 34, mid UV at
     * 36 and 40, tangent at 44, and a final int written as zero.
     */
    private static void writeTerrain(long pointer, float x, float y, float z, int color, float u, float v, int light, int normal, float midU, float midV, int tangent, RenderedIds ids) {
        putCommon(pointer, x, y, z, color, u, v);
        MemoryUtil.memPutInt(pointer + 24, light);
        MemoryUtil.memPutInt(pointer + 28, normal);
        MemoryUtil.memPutShort(pointer + 32, (short) ids.entity());
        MemoryUtil.memPutShort(pointer + 34, (short) ids.blockEntity());
        MemoryUtil.memPutFloat(pointer + 36, midU);
        MemoryUtil.memPutFloat(pointer + 40, midV);
        MemoryUtil.memPutInt(pointer + 44, tangent);
        MemoryUtil.memPutInt(pointer + 48, 0);
    }

    /**
     * ENTITY vertices are 54 bytes: overlay comes before light, so the normal moves to 32, and
     * three id shorts push mid UV to the unaligned offsets 42 and 46 and the tangent to 50.
     */
    private static void writeEntity(long pointer, float x, float y, float z, int color, float u, float v, int overlay, int light, int normal, float midU, float midV, int tangent, RenderedIds ids) {
        putCommon(pointer, x, y, z, color, u, v);
        MemoryUtil.memPutInt(pointer + 24, overlay);
        MemoryUtil.memPutInt(pointer + 28, light);
        MemoryUtil.memPutInt(pointer + 32, normal);
        MemoryUtil.memPutShort(pointer + 36, (short) ids.entity());
        MemoryUtil.memPutShort(pointer + 38, (short) ids.blockEntity());
        MemoryUtil.memPutShort(pointer + 40, (short) ids.item());
        MemoryUtil.memPutFloat(pointer + 42, midU);
        MemoryUtil.memPutFloat(pointer + 46, midV);
        MemoryUtil.memPutInt(pointer + 50, tangent);
    }

    /**
     * Every layout starts with this prefix: position floats at 0, 4 and 8, packed color at 12, and
     * UV floats at 16 and 20.
     */
    private static void putCommon(long pointer, float x, float y, float z, int color, float u, float v) {
        MemoryUtil.memPutFloat(pointer, x);
        MemoryUtil.memPutFloat(pointer + 4, y);
        MemoryUtil.memPutFloat(pointer + 8, z);
        MemoryUtil.memPutInt(pointer + 12, color);
        MemoryUtil.memPutFloat(pointer + 16, u);
        MemoryUtil.memPutFloat(pointer + 20, v);
    }

    /** Transforms packed positions, normals and tangents in place. */
    private static void transformPacked(long address, int vertexCount, Layout layout, Matrix4f transform, Matrix3f normalMatrix, Vector4f position, Vector3f direction) {
        // Positions are multiplied as points with w set to 1 so the translation applies, while the
        // normal and tangent go through the normal matrix and are renormalized; the tangent's w
        // sign is carried over unchanged, and a negative tangent offset, as in BLOCK, skips the
        // tangent.
        int normalOffset = layout.normalOffset();
        int tangentOffset = layout.tangentOffset();
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            long pointer = address + (long) vertex * layout.stride();
            position.set(MemoryUtil.memGetFloat(pointer), MemoryUtil.memGetFloat(pointer + 4), MemoryUtil.memGetFloat(pointer + 8), 1.0F).mul(transform);
            MemoryUtil.memPutFloat(pointer, position.x());
            MemoryUtil.memPutFloat(pointer + 4, position.y());
            MemoryUtil.memPutFloat(pointer + 8, position.z());
            int packedNormal = MemoryUtil.memGetInt(pointer + normalOffset);
            direction.set(NormI8.unpackX(packedNormal), NormI8.unpackY(packedNormal), NormI8.unpackZ(packedNormal)).mul(normalMatrix).normalize();
            MemoryUtil.memPutInt(pointer + normalOffset, NormI8.pack(direction.x(), direction.y(), direction.z()));
            if (tangentOffset >= 0) {
                int packedTangent = MemoryUtil.memGetInt(pointer + tangentOffset);
                float tangentW = PackedNormal.unpackW(packedTangent);
                direction.set(PackedNormal.unpackX(packedTangent), PackedNormal.unpackY(packedTangent), PackedNormal.unpackZ(packedTangent)).mul(normalMatrix).normalize();
                MemoryUtil.memPutInt(pointer + tangentOffset, PackedNormal.pack(direction.x(), direction.y(), direction.z(), tangentW));
            }
        }
    }

    /**
     * Each constant pairs a vertex format with its stride and the offsets of the packed normal and
     * tangent, where -1 means no tangent; these numbers must match the write methods above.
     */
    enum Layout {
        BLOCK(DefaultVertexFormat.BLOCK, 32, 28, -1),
        TERRAIN(IrisVertexFormats.TERRAIN, 52, 28, 44),
        ENTITY(IrisVertexFormats.ENTITY, 54, 32, 50);

        private final VertexFormat vertexFormat;
        private final int stride;
        private final int normalOffset;
        private final int tangentOffset;

        Layout(VertexFormat vertexFormat, int stride, int normalOffset, int tangentOffset) {
            this.vertexFormat = vertexFormat;
            this.stride = stride;
            this.normalOffset = normalOffset;
            this.tangentOffset = tangentOffset;
        }

        /**
         * Formats are compared by identity, and any other format yields null, which callers have
         * to handle.
         */
        static Layout from(VertexFormat format) {
            if (format == DefaultVertexFormat.BLOCK) return BLOCK;
            if (format == IrisVertexFormats.TERRAIN) return TERRAIN;
            if (format == IrisVertexFormats.ENTITY) return ENTITY;
            return null;
        }

        VertexFormat vertexFormat() {
            return vertexFormat;
        }

        int stride() {
            return stride;
        }

        int normalOffset() {
            return normalOffset;
        }

        int tangentOffset() {
            return tangentOffset;
        }
    }

    /**
     * The ids are held as ints but narrowed to short when written into vertices.
     */
    record RenderedIds(int entity, int blockEntity, int item) {
    }

    /** One packed part and the transform that places it in the merged mesh. */
    record MeshPart(long address, int vertexCount, Matrix4f transform) {
    }

    /**
     * address points to bytes of native memory holding vertexCount vertices in layout's format;
     * nothing in this class frees it after it is returned.
     */
    record PackedMesh(long address, int vertexCount, long bytes, Layout layout) {
    }
}
