/*
 * Turns a Create template quad mesh into a static GPU vertex buffer in one of two Iris vertex
 * layouts. build allocates native memory, transforms every vertex by the given pose and normal
 * matrix, and writes it byte by byte through pack, writeTerrain or writeEntity, and putCommon.
 * upload then copies that memory into a ByteBufferBuilder, wraps it as quad MeshData and uploads
 * it to a new VertexBuffer. The only thing the two steps share is the PackedMesh record, and its
 * native block stays allocated after build succeeds and is not freed by upload. A shadow pass
 * replaces per-vertex color, light and tangent with fixed values.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormalHelper;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Packs water-wheel quads into an explicit Iris vertex layout (terrain or entity) and uploads
 * them as a static vertex buffer.
 */
final class WaterWheelIrisVboBuilder {
    /**
     * Light value written for every vertex in the shadow pass, in place of the combined template
     * and block light.
     */
    private static final int FULL_BRIGHT = 15728880;

    private WaterWheelIrisVboBuilder() {
    }

    /**
     * Returns a PackedMesh that holds a freshly allocated native block of vertexCount * stride
     * bytes; on success build does not free it, so responsibility for that memory passes to
     * whoever holds the result.
     */
    static PackedMesh build(
        TemplateMesh template,
        Matrix4f pose,
        Matrix3f normalPose,
        Layout layout,
        int packedLight,
        boolean shadowPass,
        RenderedIds renderedIds
    ) {
        int vertexCount = template.vertexCount();
        // pack walks the mesh four corners at a time, so counts that are not a positive multiple
        // of four are refused; for example 6 & 3 is 2 and throws, while 8 & 3 is 0 and passes.
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            throw new IllegalArgumentException("Water wheel template is not a non-empty quad mesh");
        }

        // The size is computed as a long and capped at Integer.MAX_VALUE because upload casts it
        // to int; for example 50,000,000 entity vertices × 54 bytes is 2,700,000,000 bytes and is
        // rejected here.
        long bytes = WaterWheelVboPolicy.vertexBytes(vertexCount, layout.stride());
        if (bytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Water wheel VBO exceeds BufferBuilder's addressable size");
        }

        long address = MemoryUtil.nmemAllocChecked(bytes);
        try {
            pack(template, address, pose, normalPose, layout, packedLight, shadowPass, renderedIds);
            return new PackedMesh(address, vertexCount, bytes, layout);
        } catch (Throwable throwable) {
            MemoryUtil.nmemFree(address);
            throw throwable;
        }
    }

    static VertexBuffer upload(PackedMesh mesh) {
        // Capacity is at least 256 bytes, and the int casts here depend on build having already
        // kept bytes within int range.
        try (ByteBufferBuilder backing = new ByteBufferBuilder(Math.max(256, (int) mesh.bytes()))) {
            long destination = backing.reserve((int) mesh.bytes());
            MemoryUtil.memCopy(mesh.address(), destination, mesh.bytes());
            ByteBufferBuilder.Result result = backing.build();
            // A null build result is treated as an error instead of uploading an empty buffer.
            if (result == null) {
                throw new IllegalStateException("Empty persistent VBO mesh");
            }

            VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
            // The draw state declares quads, so both the index count and the smallest index type
            // able to address vertexCount vertices are derived from the vertex count.
            MeshData meshData = new MeshData(result, new MeshData.DrawState(
                mesh.layout().vertexFormat(),
                mesh.vertexCount(),
                mode.indexCount(mesh.vertexCount()),
                mode,
                VertexFormat.IndexType.least(mesh.vertexCount())
            ));

            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            try {
                // The buffer must be bound while uploading; unbind runs in the finally block in
                // every case, so no buffer is left bound afterwards.
                buffer.bind();
                buffer.upload(meshData);
                return buffer;
            } catch (Throwable throwable) {
                // If the upload fails, the new buffer is closed before rethrowing so it does not
                // leak.
                buffer.close();
                throw throwable;
            } finally {
                VertexBuffer.unbind();
            }
        }
    }

    /**
     * Works one quad at a time: it gathers the four transformed positions and UVs into scratch
     * arrays, derives one normal, one mid-UV and one tangent shared by all four corners, and then
     * writes each corner at its own offset.
     */
    private static void pack(
        TemplateMesh template,
        long destination,
        Matrix4f pose,
        Matrix3f normalPose,
        Layout layout,
        int packedLight,
        boolean shadowPass,
        RenderedIds renderedIds
    ) {
        // Scratch arrays are reused for every quad and indexed by corner, 0 to 3.
        float[] px = new float[4];
        float[] py = new float[4];
        float[] pz = new float[4];
        float[] u = new float[4];
        float[] v = new float[4];
        for (int base = 0; base < template.vertexCount(); base += 4) {
            for (int corner = 0; corner < 4; corner++) {
                int vertex = base + corner;
                float x = template.x(vertex);
                float y = template.y(vertex);
                float z = template.z(vertex);
                px[corner] = MatrixHelper.transformPositionX(pose, x, y, z);
                py[corner] = MatrixHelper.transformPositionY(pose, x, y, z);
                pz[corner] = MatrixHelper.transformPositionZ(pose, x, y, z);
                u[corner] = template.u(vertex);
                v[corner] = template.v(vertex);
            }

            // Only the first corner's normal is read, so all four vertices of the quad get that
            // one transformed and repacked normal.
            int packedNormal = template.normal(base);
            float sourceNx = NormI8.unpackX(packedNormal);
            float sourceNy = NormI8.unpackY(packedNormal);
            float sourceNz = NormI8.unpackZ(packedNormal);
            float nx = MatrixHelper.transformNormalX(normalPose, sourceNx, sourceNy, sourceNz);
            float ny = MatrixHelper.transformNormalY(normalPose, sourceNx, sourceNy, sourceNz);
            float nz = MatrixHelper.transformNormalZ(normalPose, sourceNx, sourceNy, sourceNz);
            int normal = NormI8.pack(nx, ny, nz);
            // Mid-UV is the plain average of the four corners; for example, u values of 0, 0.5,
            // 0.5 and 0 give 0.25.
            float midU = (u[0] + u[1] + u[2] + u[3]) * 0.25F;
            float midV = (v[0] + v[1] + v[2] + v[3]) * 0.25F;
            // The tangent comes from the first three transformed corners and their UVs; the shadow
            // pass skips this work and writes -1 instead.
            int tangent = shadowPass ? -1 : NormalHelper.computeTangent(
                nx,
                ny,
                nz,
                px[0],
                py[0],
                pz[0],
                u[0],
                v[0],
                px[1],
                py[1],
                pz[1],
                u[1],
                v[1],
                px[2],
                py[2],
                pz[2],
                u[2],
                v[2]
            );

            for (int corner = 0; corner < 4; corner++) {
                int vertex = base + corner;
                // The shadow pass writes opaque white and FULL_BRIGHT; otherwise color comes from
                // the template, and light is SuperByteBuffer.maxLight of the template's light and
                // packedLight.
                int color = shadowPass ? 0xFFFF_FFFF : template.color(vertex);
                int light = shadowPass ? FULL_BRIGHT : SuperByteBuffer.maxLight(template.light(vertex), packedLight);
                // The offset is computed in long so that vertex * stride cannot overflow int
                // before it is added to the address.
                long pointer = destination + (long) vertex * layout.stride();
                // Any layout other than TERRAIN takes the entity path, which also carries the
                // template's overlay.
                if (layout == Layout.TERRAIN) {
                    writeTerrain(pointer, px[corner], py[corner], pz[corner], color, u[corner], v[corner], light, normal, midU, midV, tangent, renderedIds);
                } else {
                    writeEntity(pointer, px[corner], py[corner], pz[corner], color, u[corner], v[corner], template.overlay(vertex), light, normal, midU, midV, tangent, renderedIds);
                }
            }
        }
    }

    /**
     * A terrain vertex holds the 24 common bytes, then light, normal, the entity and block-entity
     * ids as shorts, mid-UV, tangent and a final zero int at offset 48, ending at byte 52 to match
     * TERRAIN's stride.
     */
    private static void writeTerrain(long pointer, float x, float y, float z, int color, float u, float v, int light, int normal, float midU, float midV, int tangent, RenderedIds ids) {
        putCommon(pointer, x, y, z, color, u, v);
        MemoryUtil.memPutInt(pointer + 24L, light);
        MemoryUtil.memPutInt(pointer + 28L, normal);
        // The ids are narrowed to short, so any value outside the 16-bit range wraps.
        MemoryUtil.memPutShort(pointer + 32L, (short) ids.entity);
        MemoryUtil.memPutShort(pointer + 34L, (short) ids.blockEntity);
        MemoryUtil.memPutFloat(pointer + 36L, midU);
        MemoryUtil.memPutFloat(pointer + 40L, midV);
        MemoryUtil.memPutInt(pointer + 44L, tangent);
        // Zero fills the last four bytes because memory from nmemAllocChecked is not cleared.
        MemoryUtil.memPutInt(pointer + 48L, 0);
    }

    /**
     * An entity vertex holds the common bytes, then overlay, light, normal, three 16-bit ids,
     * mid-UV at the unaligned offsets 42 and 46, and tangent at 50, ending at byte 54 to match
     * ENTITY's stride.
     */
    private static void writeEntity(long pointer, float x, float y, float z, int color, float u, float v, int overlay, int light, int normal, float midU, float midV, int tangent, RenderedIds ids) {
        putCommon(pointer, x, y, z, color, u, v);
        MemoryUtil.memPutInt(pointer + 24L, overlay);
        MemoryUtil.memPutInt(pointer + 28L, light);
        MemoryUtil.memPutInt(pointer + 32L, normal);
        MemoryUtil.memPutShort(pointer + 36L, (short) ids.entity);
        MemoryUtil.memPutShort(pointer + 38L, (short) ids.blockEntity);
        MemoryUtil.memPutShort(pointer + 40L, (short) ids.item);
        MemoryUtil.memPutFloat(pointer + 42L, midU);
        MemoryUtil.memPutFloat(pointer + 46L, midV);
        MemoryUtil.memPutInt(pointer + 50L, tangent);
    }

    /**
     * Writes the 24 bytes both layouts share: position as three floats at 0–11, packed color at
     * 12, and UV at 16–23.
     */
    private static void putCommon(long pointer, float x, float y, float z, int color, float u, float v) {
        MemoryUtil.memPutFloat(pointer, x);
        MemoryUtil.memPutFloat(pointer + 4L, y);
        MemoryUtil.memPutFloat(pointer + 8L, z);
        MemoryUtil.memPutInt(pointer + 12L, color);
        MemoryUtil.memPutFloat(pointer + 16L, u);
        MemoryUtil.memPutFloat(pointer + 20L, v);
    }

    /**
     * Each constant pairs an Iris vertex format with the byte stride that writeTerrain or
     * writeEntity fills.
     */
    enum Layout {
        TERRAIN(IrisVertexFormats.TERRAIN, 52),
        ENTITY(IrisVertexFormats.ENTITY, 54);

        private final VertexFormat vertexFormat;
        private final int stride;

        Layout(VertexFormat vertexFormat, int stride) {
            this.vertexFormat = vertexFormat;
            this.stride = stride;
        }

        /**
         * Matches by reference identity and returns null for any other format, so callers must
         * handle null before passing a layout to build.
         */
        static Layout from(VertexFormat format) {
            if (format == IrisVertexFormats.TERRAIN) {
                return TERRAIN;
            }
            if (format == IrisVertexFormats.ENTITY) {
                return ENTITY;
            }
            return null;
        }

        int stride() {
            return stride;
        }

        VertexFormat vertexFormat() {
            return vertexFormat;
        }
    }

    /**
     * item is written only by the entity layout; terrain vertices store only entity and
     * blockEntity.
     */
    record RenderedIds(int entity, int blockEntity, int item) {
    }

    /**
     * address points to the native block of bytes length that build allocated; upload reads from
     * it but does not release it.
     */
    record PackedMesh(long address, int vertexCount, long bytes, Layout layout) {
    }
}
