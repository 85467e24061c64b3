/*
 * Turns a quad-only template mesh into a posed vertex stream in one of two Iris layouts and
 * uploads it as a static vertex buffer. build allocates native memory, and pack writes every
 * vertex with a transformed position, a per-quad normal, tangent and mid UV, a tinted colour and
 * light. The resulting PackedMesh carries that allocation, and upload only copies from it into a
 * temporary builder handed to a VertexBuffer. Each Layout checks at class initialisation that its
 * Iris format matches the byte offsets hard-coded in writeTerrain and writeEntity. Layout.from
 * returns null when a layout fails that check.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.List;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormalHelper;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/** Packs Create's SBB template quads directly into Iris VBO layouts. */
final class KineticIrisVboBuilder {

    /**
     * Packed light with both block and sky halves at 0xF0, the maximum level.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Opaque white; used as instanceColor it means no tint, and multiplyColor then returns the
     * template colour unchanged.
     */
    private static final int WHITE = 0xFFFFFFFF;

    private KineticIrisVboBuilder() {
    }

    /**
     * Iris ids written as shorts into every vertex; the terrain layout writes entity and
     * blockEntity but not item.
     */
    record RenderedIds(int entity, int blockEntity, int item) {
    }

    /**
     * Each constant records, once, whether its Iris format matched the expected element list and
     * offsets.
     */
    enum Layout {
        TERRAIN(IrisVertexFormats.TERRAIN, 52),
        ENTITY(IrisVertexFormats.ENTITY, 54);

        private final VertexFormat vertexFormat;
        private final int stride;
        private final boolean supported;

        Layout(VertexFormat vertexFormat, int stride) {
            this.vertexFormat = vertexFormat;
            this.stride = stride;
            this.supported = validateLayout(vertexFormat, stride);
        }

        static Layout from(VertexFormat format) {
            if (format == IrisVertexFormats.TERRAIN && TERRAIN.supported)
                return TERRAIN;
            if (format == IrisVertexFormats.ENTITY && ENTITY.supported)
                return ENTITY;
            return null;
        }

        private static boolean validateLayout(VertexFormat format, int stride) {
            try {
                // The stride picks the table to compare against: 52 selects terrain, and any other
                // value selects entity.
                VertexFormatElement[] expected = stride == 52
                        ? new VertexFormatElement[] {
                                VertexFormatElement.POSITION, VertexFormatElement.COLOR,
                                VertexFormatElement.UV0, VertexFormatElement.UV2,
                                VertexFormatElement.NORMAL, IrisVertexFormats.ENTITY_ELEMENT,
                                IrisVertexFormats.MID_TEXTURE_ELEMENT, IrisVertexFormats.TANGENT_ELEMENT,
                                IrisVertexFormats.MID_BLOCK_ELEMENT
                        }
                        : new VertexFormatElement[] {
                                VertexFormatElement.POSITION, VertexFormatElement.COLOR,
                                VertexFormatElement.UV0, VertexFormatElement.UV1,
                                VertexFormatElement.UV2, VertexFormatElement.NORMAL,
                                IrisVertexFormats.ENTITY_ID_ELEMENT, IrisVertexFormats.MID_TEXTURE_ELEMENT,
                                IrisVertexFormats.TANGENT_ELEMENT
                        };
                // These offsets mirror the memPut offsets in writeTerrain and writeEntity; any
                // mismatch disables the layout instead of letting it write misaligned vertices.
                int[] offsets = stride == 52
                        ? new int[] { 0, 12, 16, 24, 28, 32, 36, 44, 48 }
                        : new int[] { 0, 12, 16, 24, 28, 32, 36, 42, 50 };
                List<VertexFormatElement> elements = format.getElements();
                if (format.getVertexSize() != stride || elements.size() != expected.length)
                    return false;

                // Elements are compared by identity, so the format must hold the same element
                // instances in the same order.
                for (int index = 0; index < expected.length; index++)
                    if (elements.get(index) != expected[index]
                            || format.getOffset(expected[index]) != offsets[index])
                        return false;

                return true;
            } catch (LinkageError error) {
                return false;
            }
        }

        int stride() {
            return stride;
        }

        VertexFormat vertexFormat() {
            return vertexFormat;
        }
    }

    /**
     * Untinted overload; vertex light is combined with packedLight as in a normal pass.
     */
    static PackedMesh build(TemplateMesh template, Matrix4f pose, Matrix3f normalPose, Layout layout,
            int packedLight, boolean shadowPass, RenderedIds renderedIds) {
        return build(template, pose, normalPose, layout, packedLight, shadowPass,
                renderedIds, WHITE);
    }

    static PackedMesh build(TemplateMesh template, Matrix4f pose, Matrix3f normalPose, Layout layout,
            int packedLight, boolean shadowPass, RenderedIds renderedIds, int instanceColor) {
        return build(template, pose, normalPose, layout, packedLight, shadowPass,
                renderedIds, instanceColor, false);
    }

    /**
     * Keeps each vertex's own template light, ignores packedLight and never runs as a shadow pass;
     * only the terrain layout is accepted.
     */
    static PackedMesh buildWithInstanceLight(TemplateMesh template, Matrix4f pose, Matrix3f normalPose,
            Layout layout, RenderedIds renderedIds) {
        if (layout != Layout.TERRAIN)
            throw new IllegalArgumentException("Instance light requires the terrain layout");

        return build(template, pose, normalPose, layout, 0, false, renderedIds, WHITE, true);
    }

    private static PackedMesh build(TemplateMesh template, Matrix4f pose, Matrix3f normalPose, Layout layout,
            int packedLight, boolean shadowPass, RenderedIds renderedIds, int instanceColor,
            boolean instanceLight) {
        int vertexCount = template.vertexCount();
        // Vertices are packed four at a time, so counts such as 0 or 6 are rejected.
        if (vertexCount <= 0 || (vertexCount & 3) != 0)
            throw new IllegalArgumentException("Kinetic template is not a non-empty quad mesh");

        long bytes = KineticVboPolicy.vertexBytes(vertexCount, layout.stride());
        // This bound also covers the int casts of bytes in upload.
        if (bytes > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Kinetic VBO exceeds BufferBuilder's addressable size");

        // On success the native block outlives this method inside the PackedMesh. On any Throwable
        // it is freed here and the Throwable is rethrown.
        long address = MemoryUtil.nmemAllocChecked(bytes);
        try {
            pack(template, address, pose, normalPose, layout, packedLight, shadowPass,
                    renderedIds, instanceColor, instanceLight);
            return new PackedMesh(address, vertexCount, bytes, layout);
        } catch (Throwable throwable) {
            MemoryUtil.nmemFree(address);
            throw throwable;
        }
    }

    static VertexBuffer upload(PackedMesh mesh) {
        // Capacity is at least 256 bytes. try-with-resources closes the builder after the vertex
        // buffer upload has consumed its contents.
        try (ByteBufferBuilder backing = new ByteBufferBuilder(Math.max(256, (int) mesh.bytes()))) {
            MemoryUtil.memCopy(mesh.address(), backing.reserve((int) mesh.bytes()), mesh.bytes());
            ByteBufferBuilder.Result result = backing.build();
            // build() yields null when no bytes were reserved.
            if (result == null)
                throw new IllegalStateException("Empty persistent VBO mesh");

            VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
            // QUADS mode derives the index count at 6 per 4 vertices, and least() picks the
            // smallest index type that can address vertexCount; 400 vertices give 600 short
            // indices.
            MeshData rendered = new MeshData(result, new MeshData.DrawState(mesh.layout().vertexFormat(),
                    mesh.vertexCount(), mode.indexCount(mesh.vertexCount()), mode,
                    VertexFormat.IndexType.least(mesh.vertexCount())));

            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            // On success the caller owns the buffer; on failure it is closed here. Unbinding runs
            // in both cases.
            boolean uploaded = false;
            try {
                vertexBuffer.bind();
                vertexBuffer.upload(rendered);
                uploaded = true;
                return vertexBuffer;
            } finally {
                if (!uploaded)
                    vertexBuffer.close();
                VertexBuffer.unbind();
            }
        }
    }

    private static void pack(TemplateMesh template, long out, Matrix4f pose, Matrix3f normalPose, Layout layout,
            int packedLight, boolean shadowPass, RenderedIds renderedIds, int instanceColor,
            boolean instanceLight) {
        // Scratch corner arrays reused for each quad in turn.
        float[] x = new float[4];
        float[] y = new float[4];
        float[] z = new float[4];
        float[] u = new float[4];
        float[] v = new float[4];
        for (int base = 0; base < template.vertexCount(); base += 4) {
            for (int corner = 0; corner < 4; corner++) {
                int source = base + corner;
                float sx = template.x(source);
                float sy = template.y(source);
                float sz = template.z(source);
                x[corner] = MatrixHelper.transformPositionX(pose, sx, sy, sz);
                y[corner] = MatrixHelper.transformPositionY(pose, sx, sy, sz);
                z[corner] = MatrixHelper.transformPositionZ(pose, sx, sy, sz);
                u[corner] = template.u(source);
                v[corner] = template.v(source);
            }

            // The whole quad takes its first vertex's normal, transformed by normalPose and
            // repacked.
            int sourceNormal = template.normal(base);
            float snx = NormI8.unpackX(sourceNormal);
            float sny = NormI8.unpackY(sourceNormal);
            float snz = NormI8.unpackZ(sourceNormal);
            float nx = MatrixHelper.transformNormalX(normalPose, snx, sny, snz);
            float ny = MatrixHelper.transformNormalY(normalPose, snx, sny, snz);
            float nz = MatrixHelper.transformNormalZ(normalPose, snx, sny, snz);
            int normal = NormI8.pack(nx, ny, nz);
            // Averages the four corners; u values of 0, 1, 1 and 0 give 0.5.
            float midU = (u[0] + u[1] + u[2] + u[3]) * 0.25F;
            float midV = (v[0] + v[1] + v[2] + v[3]) * 0.25F;
            // The shadow pass skips the tangent computation and writes -1 instead.
            int tangent = shadowPass ? -1 : NormalHelper.computeTangent(nx, ny, nz,
                    x[0], y[0], z[0], u[0], v[0],
                    x[1], y[1], z[1], u[1], v[1],
                    x[2], y[2], z[2], u[2], v[2]);

            for (int corner = 0; corner < 4; corner++) {
                int source = base + corner;
                // The shadow pass writes white, full-bright vertices. Other passes tint the colour
                // and use either the template light (instance light) or SuperByteBuffer.maxLight
                // of the template light and packedLight.
                int color = shadowPass ? WHITE
                        : multiplyColor(template.color(source), instanceColor);
                int light = shadowPass ? FULL_BRIGHT
                        : instanceLight ? template.light(source)
                        : SuperByteBuffer.maxLight(template.light(source), packedLight);
                // Vertex n is written at n * stride, so in TERRAIN vertex 5 starts at byte 260.
                long pointer = out + (long) source * layout.stride();
                if (layout == Layout.TERRAIN) {
                    writeTerrain(pointer, x[corner], y[corner], z[corner], color, u[corner], v[corner],
                            light, normal, midU, midV, tangent, renderedIds);
                } else {
                    writeEntity(pointer, x[corner], y[corner], z[corner], color, u[corner], v[corner],
                            template.overlay(source), light, normal, midU, midV, tangent, renderedIds);
                }
            }
        }
    }

    /**
     * The template colour is ABGR with red in the low byte, while the tint is ARGB, so each
     * channel is read from a different position before multiplying.
     */
    private static int multiplyColor(int abgr, int argb) {
        if (argb == WHITE)
            return abgr;

        int red = multiplyChannel(abgr & 0xFF, (argb >>> 16) & 0xFF);
        int green = multiplyChannel((abgr >>> 8) & 0xFF, (argb >>> 8) & 0xFF);
        int blue = multiplyChannel((abgr >>> 16) & 0xFF, argb & 0xFF);
        int alpha = multiplyChannel((abgr >>> 24) & 0xFF, (argb >>> 24) & 0xFF);
        return red | (green << 8) | (blue << 16) | (alpha << 24);
    }

    private static int multiplyChannel(int template, int tint) {
        // The float product is truncated, so results round down, and 0 in either input gives 0.
        return (int) ((template / 255.0F) * (tint / 255.0F) * 255.0F);
    }

    private static void writeTerrain(long pointer, float x, float y, float z, int color, float u, float v,
            int light, int normal, float midU, float midV, int tangent, RenderedIds ids) {
        // Terrain layout: light at 24, normal at 28, entity and block-entity ids at 32 and 34, mid
        // UV at 36 and 40, tangent at 44, and a zeroed int at 48 for the mid-block element.
        putCommon(pointer, x, y, z, color, u, v);
        MemoryUtil.memPutInt(pointer + 24L, light);
        MemoryUtil.memPutInt(pointer + 28L, normal);
        MemoryUtil.memPutShort(pointer + 32L, (short) ids.entity());
        MemoryUtil.memPutShort(pointer + 34L, (short) ids.blockEntity());
        MemoryUtil.memPutFloat(pointer + 36L, midU);
        MemoryUtil.memPutFloat(pointer + 40L, midV);
        MemoryUtil.memPutInt(pointer + 44L, tangent);
        MemoryUtil.memPutInt(pointer + 48L, 0);
    }

    private static void writeEntity(long pointer, float x, float y, float z, int color, float u, float v,
            int overlay, int light, int normal, float midU, float midV, int tangent, RenderedIds ids) {
        // The entity layout adds overlay at 24 and an item id short at 40, which pushes mid UV and
        // tangent to the unaligned offsets 42, 46 and 50.
        putCommon(pointer, x, y, z, color, u, v);
        MemoryUtil.memPutInt(pointer + 24L, overlay);
        MemoryUtil.memPutInt(pointer + 28L, light);
        MemoryUtil.memPutInt(pointer + 32L, normal);
        MemoryUtil.memPutShort(pointer + 36L, (short) ids.entity());
        MemoryUtil.memPutShort(pointer + 38L, (short) ids.blockEntity());
        MemoryUtil.memPutShort(pointer + 40L, (short) ids.item());
        MemoryUtil.memPutFloat(pointer + 42L, midU);
        MemoryUtil.memPutFloat(pointer + 46L, midV);
        MemoryUtil.memPutInt(pointer + 50L, tangent);
    }

    /**
     * Fields shared by both layouts: position floats at 0, 4 and 8, colour at 12, and UV at 16 and
     * 20.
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
     * Describes a native block of the given byte count at address; neither upload nor this record
     * frees it.
     */
    record PackedMesh(long address, int vertexCount, long bytes, Layout layout) {
    }
}
