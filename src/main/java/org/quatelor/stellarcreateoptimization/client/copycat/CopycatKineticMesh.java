package org.quatelor.stellarcreateoptimization.client.copycat;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.List;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormalHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.util.PackedNormal;

/**
 * Packs Copycats and addon template meshes into Iris terrain vertices. The cached mesh is built
 * at identity, so the instancing shader applies each pose; replay poses the same vertices on the
 * CPU for the shader that was bound when the flush began.
 */
final class CopycatKineticMesh {
    /**
     * Iris terrain layout: position 0, color 12, UV0 16, UV2 24, normal 28, entity ids 32,
     * mid-texture 36, tangent 44, mid-block 48.
     */
    static final int STRIDE = 52;
    /**
     * Must match the instance stride CopycatKineticVboCache writes: 12 pose floats, then the 3x3
     * normal matrix.
     */
    private static final int INSTANCE_FLOATS = 21;

    private CopycatKineticMesh() {
    }

    /**
     * Checked once; a LinkageError from a missing Iris format reaches the caller, which disables the
     * cache.
     */
    static boolean supportsLayout() {
        return Layout.SUPPORTED;
    }

    static long estimateBytes(int vertexCount) {
        // Quads draw through the shared sequential index buffer, so only vertices take space.
        return (long) vertexCount * STRIDE;
    }

    /**
     * Light is baked in as the maximum of each vertex's own light and the key's light. Anything
     * but a non-empty quad mesh throws IllegalArgumentException, which the cache treats as an
     * unsupported template.
     */
    static VertexBuffer build(TemplateMesh template, int light) {
        int vertexCount = template.vertexCount();
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            throw new IllegalArgumentException("Copycats template is not a non-empty quad mesh");
        }
        long bytes = estimateBytes(vertexCount);
        if (bytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Copycats template is too large");
        }
        try (ByteBufferBuilder backing = new ByteBufferBuilder(Math.max(256, (int) bytes))) {
            pack(template, light, null, null, backing.reserve((int) bytes));
            MeshData mesh = mesh(backing.build(), vertexCount);
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            // A failed upload closes the buffer; unbinding always runs.
            try {
                buffer.bind();
                buffer.upload(mesh);
                return buffer;
            } catch (Throwable failure) {
                buffer.close();
                throw failure;
            } finally {
                VertexBuffer.unbind();
            }
        }
    }

    /**
     * Draws count instances read from data at offset, each posed on the CPU, with the given
     * shader and matrices, then reports them through replayed. A failure throws before replayed
     * runs, so the instances stay pending.
     */
    static void replay(
        TemplateMesh template,
        int light,
        float[] data,
        int offset,
        int count,
        ShaderInstance shader,
        Matrix4f view,
        Matrix4f projection,
        Runnable replayed
    ) {
        int vertexCount = template.vertexCount();
        int vertices = Math.multiplyExact(vertexCount, count);
        int bytes = Math.multiplyExact(vertices, STRIDE);
        Matrix4f pose = new Matrix4f();
        Matrix3f normal = new Matrix3f();
        try (ByteBufferBuilder backing = new ByteBufferBuilder(Math.max(256, bytes))) {
            long address = backing.reserve(bytes);
            for (int instance = 0; instance < count; instance++) {
                int base = offset + instance * INSTANCE_FLOATS;
                // Each group of four holds one column of the linear part, then one translation
                // component; the normal matrix follows column by column.
                pose.set(
                    data[base], data[base + 1], data[base + 2], 0.0F,
                    data[base + 4], data[base + 5], data[base + 6], 0.0F,
                    data[base + 8], data[base + 9], data[base + 10], 0.0F,
                    data[base + 3], data[base + 7], data[base + 11], 1.0F
                );
                normal.set(
                    data[base + 12], data[base + 13], data[base + 14],
                    data[base + 15], data[base + 16], data[base + 17],
                    data[base + 18], data[base + 19], data[base + 20]
                );
                pack(template, light, pose, normal, address + (long) instance * vertexCount * STRIDE);
            }
            MeshData mesh = mesh(backing.build(), vertices);
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, view, projection, Minecraft.getInstance().getWindow());
            shader.apply();
            try {
                BufferUploader.draw(mesh);
            } finally {
                shader.clear();
            }
        }
        replayed.run();
    }

    private static MeshData mesh(ByteBufferBuilder.Result result, int vertexCount) {
        if (result == null) {
            throw new IllegalStateException("Empty Copycats mesh");
        }
        VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
        return new MeshData(result, new MeshData.DrawState(
            IrisVertexFormats.TERRAIN,
            vertexCount,
            mode.indexCount(vertexCount),
            mode,
            VertexFormat.IndexType.least(vertexCount)
        ));
    }

    /**
     * A null pose writes the template as is. Entity ids are the unset -1 the cache requires of the
     * consumer; mid-block is derived from the written position as the instancing shader does.
     */
    private static void pack(TemplateMesh template, int light, Matrix4f pose, Matrix3f normalPose, long out) {
        float[] x = new float[4];
        float[] y = new float[4];
        float[] z = new float[4];
        float[] u = new float[4];
        float[] v = new float[4];
        Vector3f scratch = new Vector3f();
        for (int start = 0; start < template.vertexCount(); start += 4) {
            for (int i = 0; i < 4; i++) {
                int vertex = start + i;
                scratch.set(template.x(vertex), template.y(vertex), template.z(vertex));
                if (pose != null) {
                    pose.transformPosition(scratch);
                }
                x[i] = scratch.x;
                y[i] = scratch.y;
                z[i] = scratch.z;
                u[i] = template.u(vertex);
                v[i] = template.v(vertex);
            }
            // One normal per quad, from its first vertex, as the other kinetic builders do.
            int sourceNormal = template.normal(start);
            scratch.set(PackedNormal.unpackX(sourceNormal), PackedNormal.unpackY(sourceNormal),
                PackedNormal.unpackZ(sourceNormal));
            if (normalPose != null) {
                normalPose.transform(scratch);
                if (scratch.lengthSquared() > 0.0F) {
                    scratch.normalize();
                }
            }
            int normal = PackedNormal.pack(scratch.x, scratch.y, scratch.z, 0.0F);
            float midU = (u[0] + u[1] + u[2] + u[3]) * 0.25F;
            float midV = (v[0] + v[1] + v[2] + v[3]) * 0.25F;
            int tangent = NormalHelper.computeTangent(scratch.x, scratch.y, scratch.z,
                x[0], y[0], z[0], u[0], v[0],
                x[1], y[1], z[1], u[1], v[1],
                x[2], y[2], z[2], u[2], v[2]);
            for (int i = 0; i < 4; i++) {
                int vertex = start + i;
                long pointer = out + (long) vertex * STRIDE;
                MemoryUtil.memPutFloat(pointer, x[i]);
                MemoryUtil.memPutFloat(pointer + 4L, y[i]);
                MemoryUtil.memPutFloat(pointer + 8L, z[i]);
                MemoryUtil.memPutInt(pointer + 12L, template.color(vertex));
                MemoryUtil.memPutFloat(pointer + 16L, u[i]);
                MemoryUtil.memPutFloat(pointer + 20L, v[i]);
                MemoryUtil.memPutInt(pointer + 24L, SuperByteBuffer.maxLight(template.light(vertex), light));
                MemoryUtil.memPutInt(pointer + 28L, normal);
                MemoryUtil.memPutShort(pointer + 32L, (short) -1);
                MemoryUtil.memPutShort(pointer + 34L, (short) -1);
                MemoryUtil.memPutFloat(pointer + 36L, midU);
                MemoryUtil.memPutFloat(pointer + 40L, midV);
                MemoryUtil.memPutInt(pointer + 44L, tangent);
                MemoryUtil.memPutInt(pointer + 48L, midBlock(x[i], y[i], z[i]));
            }
        }
    }

    /**
     * Offset from the block centre in 1/64 blocks, one signed byte per axis: x = 0.25 gives 16.
     */
    private static int midBlock(float x, float y, float z) {
        return ((int) ((0.5F - x) * 64.0F) & 0xFF)
            | (((int) ((0.5F - y) * 64.0F) & 0xFF) << 8)
            | (((int) ((0.5F - z) * 64.0F) & 0xFF) << 16);
    }

    private static final class Layout {
        static final boolean SUPPORTED = validate();

        private static boolean validate() {
            VertexFormat format = IrisVertexFormats.TERRAIN;
            VertexFormatElement[] expected = {
                VertexFormatElement.POSITION, VertexFormatElement.COLOR,
                VertexFormatElement.UV0, VertexFormatElement.UV2,
                VertexFormatElement.NORMAL, IrisVertexFormats.ENTITY_ELEMENT,
                IrisVertexFormats.MID_TEXTURE_ELEMENT, IrisVertexFormats.TANGENT_ELEMENT,
                IrisVertexFormats.MID_BLOCK_ELEMENT
            };
            int[] offsets = {0, 12, 16, 24, 28, 32, 36, 44, 48};
            List<VertexFormatElement> elements = format.getElements();
            if (format.getVertexSize() != STRIDE || elements.size() != expected.length) {
                return false;
            }
            for (int i = 0; i < expected.length; i++) {
                if (elements.get(i) != expected[i] || format.getOffset(expected[i]) != offsets[i]) {
                    return false;
                }
            }
            return true;
        }
    }
}
