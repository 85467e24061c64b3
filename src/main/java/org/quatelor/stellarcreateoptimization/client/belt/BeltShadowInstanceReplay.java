/*
 * Draws many transformed copies of one quad mesh, in chunks. draw checks the sizes and saves the
 * GL bindings. For each chunk of instances, packChunk expands the 64-byte source vertices into
 * 52-byte Iris terrain vertices in a reused native buffer, which is copied into a
 * ByteBufferBuilder and drawn as quads with the current shader. Each instance supplies an affine
 * pose, a UV offset, a block position and packed ids; normals and tangents go through the inverse
 * transpose of the pose. A non-finite value aborts the draw with an exception, and the saved
 * bindings are restored however the method exits.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormI8;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

final class BeltShadowInstanceReplay {
    /**
     * Bytes per source vertex read, bytes per output vertex written by writeVertex, and ints per
     * instance record.
     */
    private static final int GEOMETRY_STRIDE = 64, TERRAIN_STRIDE = 52, INSTANCE_INTS = 20;
    /**
     * The source geometry and each chunk's output buffer are each capped at 1 MiB.
     */
    private static final int MAX_GEOMETRY_BYTES = 1 << 20, MAX_CHUNK_BYTES = 1 << 20;

    private BeltShadowInstanceReplay() {}

    /**
     * Reads the first used records of instances. It returns false without drawing when a check
     * fails or no shader is set, and true once every instance is drawn; a bad payload throws
     * instead.
     */
    static boolean draw(ByteBuffer geometry, int vertices, int[] instances, int used) {
        // The vertex count must be a multiple of four because the output is drawn in QUADS mode.
        if (geometry == null || instances == null || vertices <= 0 || ((vertices & 3) != 0)
                || used <= 0 || used > instances.length / INSTANCE_INTS || RenderSystem.getShader() == null) return false;
        // The long multiply keeps a huge vertex count from wrapping before the size checks.
        long geometryBytes = vertices * (long) GEOMETRY_STRIDE;
        if (geometryBytes > MAX_GEOMETRY_BYTES || geometryBytes > geometry.limit()) return false;
        int perInstance = vertices * TERRAIN_STRIDE;
        // With 24 vertices, perInstance is 1248 and maxInstances is 1048576 / 1248 = 840, so 1000
        // instances are drawn as chunks of 840 and 160. The 1 MiB geometry cap already keeps
        // perInstance below 1 MiB.
        int maxInstances = Math.max(1, MAX_CHUNK_BYTES / perInstance);
        int maxBytes = perInstance * Math.min(used, maxInstances);
        // The duplicate lets the reads use native byte order without changing the caller's buffer
        // position or order.
        ByteBuffer source = geometry.duplicate().order(ByteOrder.nativeOrder());
        var pose = new Matrix4f();
        var normal = new Matrix3f();
        // Captured here so the finally block can rebind them after the draws have changed them.
        int vbo = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int activeTex = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int drawFbo = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFbo = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        ByteBuffer chunk = null;
        try {
            // Allocated once at the largest chunk size and reused for every chunk.
            chunk = MemoryUtil.memAlloc(maxBytes).order(ByteOrder.nativeOrder());
            for (int first = 0; first < used; ) {
                int count = Math.min(maxInstances, used - first);
                int byteCount = perInstance * count;
                // MemoryUtil.memAddress returns the address at the buffer position, so resetting
                // the position keeps the packed data starting at the base address.
                chunk.clear();
                if (!packChunk(source, vertices, instances, first, count, chunk, pose, normal))
                    throw new IllegalStateException("Invalid belt shadow instance replay payload");
                // The builder is at least 256 bytes and is closed after each chunk.
                try (ByteBufferBuilder builder = new ByteBufferBuilder(Math.max(256, byteCount))) {
                    MemoryUtil.memCopy(MemoryUtil.memAddress(chunk), builder.reserve(byteCount), byteCount);
                    ByteBufferBuilder.Result result = builder.build();
                    // build returns null when nothing was reserved.
                    if (result == null) throw new IllegalStateException("Empty belt shadow replay buffer");
                    var mode = VertexFormat.Mode.QUADS;
                    int verts = vertices * count;
                    // For 840 instances of 24 vertices that is 20160 vertices and 30240 indices
                    // (six per quad). 20160 fits in 16 bits, so short indices are chosen.
                    BufferUploader.drawWithShader(new MeshData(result, new MeshData.DrawState(
                            IrisVertexFormats.TERRAIN, verts, mode.indexCount(verts), mode,
                            VertexFormat.IndexType.least(verts))));
                }
                first += count;
            }
            return true;
        } finally {
            // The buffer is freed even when packChunk rejected the data and an exception is
            // propagating.
            if (chunk != null) MemoryUtil.memFree(chunk);
            // Restore the GL bindings captured before replaying
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFbo);
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFbo);
            ProgramManager.glUseProgram(program);
            GlStateManager._activeTexture(activeTex);
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
            // Drops BufferUploader's record of the last bound buffer, since the bindings were just
            // reset behind its back.
            BufferUploader.invalidate();
        }
    }

    /**
     * Writes count instances, starting at record first, into destination at consecutive
     * TERRAIN_STRIDE slots. It returns false as soon as any input or derived value is non-finite,
     * leaving that chunk partly written. The pose and normal matrices are scratch objects passed
     * in to avoid allocating one per instance.
     */
    private static boolean packChunk(ByteBuffer source, int verts, int[] instances, int first, int count,
                                     ByteBuffer destination, Matrix4f pose, Matrix3f normal) {
        long destinationBase = MemoryUtil.memAddress(destination);
        for (int index = 0; index < count; index++) {
            // Instance layout: ints 0-11 are three groups of four, one per column of the pose's
            // linear part, each ending in one translation component (3, 7 and 11). Ints 12-13 are a UV offset and 16-18 a block position. Int 19 holds the
            // block id in its low 16 bits and the type in its high 16 bits. Ints 14-15 are not
            // read.
            int instanceBase = (first + index) * INSTANCE_INTS;
            pose.set(Float.intBitsToFloat(instances[instanceBase]), Float.intBitsToFloat(instances[instanceBase + 1]),
                    Float.intBitsToFloat(instances[instanceBase + 2]), 0F, Float.intBitsToFloat(instances[instanceBase + 4]),
                    Float.intBitsToFloat(instances[instanceBase + 5]), Float.intBitsToFloat(instances[instanceBase + 6]),
                    0F, Float.intBitsToFloat(instances[instanceBase + 8]), Float.intBitsToFloat(instances[instanceBase + 9]),
                    Float.intBitsToFloat(instances[instanceBase + 10]), 0F, Float.intBitsToFloat(instances[instanceBase + 3]),
                    Float.intBitsToFloat(instances[instanceBase + 7]), Float.intBitsToFloat(instances[instanceBase + 11]), 1F);
            // JOML's set takes columns in order, so the translation lands in m30, m31 and m32.
            if (!pose.isFinite()) return false;
            // The inverse transpose of the upper 3x3 keeps normals perpendicular under non-uniform
            // scale. A singular pose gives a reciprocal of zero, hence non-finite entries, and the
            // check below rejects it.
            normal.set(pose).invert().transpose();
            if (!normal.isFinite()) return false;
            float texU = Float.intBitsToFloat(instances[instanceBase + 12]);
            float texV = Float.intBitsToFloat(instances[instanceBase + 13]);
            int blockX = instances[instanceBase + 16], blockY = instances[instanceBase + 17], blockZ = instances[instanceBase + 18];
            int ids = instances[instanceBase + 19];
            short block = (short) ids, type = (short) (ids >>> 16);
            if (!finite(texU, texV)) return false;
            for (int vertex = 0; vertex < verts; vertex++) {
                int sourceBase = vertex * GEOMETRY_STRIDE;
                float x = source.getFloat(sourceBase), y = source.getFloat(sourceBase + 4), z = source.getFloat(sourceBase + 8);
                float u = source.getFloat(sourceBase + 16), v = source.getFloat(sourceBase + 20);
                int color = source.getInt(sourceBase + 12), light = source.getInt(sourceBase + 24);
                float nx = source.getFloat(sourceBase + 28), ny = source.getFloat(sourceBase + 32);
                float nz = source.getFloat(sourceBase + 36), mu = source.getFloat(sourceBase + 40);
                float mv = source.getFloat(sourceBase + 44), tx = source.getFloat(sourceBase + 48);
                float ty = source.getFloat(sourceBase + 52), tz = source.getFloat(sourceBase + 56), ta = source.getFloat(sourceBase + 60);
                // The column-major product pose * (x, y, z, 1).
                float ox = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
                float oy = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
                float oz = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
                float onx = normal.m00() * nx + normal.m10() * ny + normal.m20() * nz;
                float ony = normal.m01() * nx + normal.m11() * ny + normal.m21() * nz;
                float onz = normal.m02() * nx + normal.m12() * ny + normal.m22() * nz;
                float nl = onx * onx + ony * ony + onz * onz;
                // A zero-length normal is left as zero instead of dividing by zero. The tangent
                // below follows the same rule, and its w component ta is packed unchanged.
                if (nl != 0F) { nl = (float) (1D / Math.sqrt(nl)); onx *= nl; ony *= nl; onz *= nl; }
                float otx = normal.m00() * tx + normal.m10() * ty + normal.m20() * tz;
                float oty = normal.m01() * tx + normal.m11() * ty + normal.m21() * tz;
                float otz = normal.m02() * tx + normal.m12() * ty + normal.m22() * tz;
                float tl = otx * otx + oty * oty + otz * otz;
                if (tl != 0F) { tl = (float) (1D / Math.sqrt(tl)); otx *= tl; oty *= tl; otz *= tl; }
                // The instance UV offset is added to both the texture coordinate and the
                // mid-texture coordinate, so the two stay consistent.
                float finalU = u + texU, finalV = v + texV, finalMu = mu + texU, finalMv = mv + texV;
                if (!finite(x, y, z, u, v, nx, ny, nz, mu, mv, tx, ty, tz, ta, ox, oy, oz,
                        onx, ony, onz, otx, oty, otz, finalU, finalV, finalMu, finalMv)) return false;
                // Long arithmetic; each instance's vertices follow the previous instance's in the
                // chunk.
                long out = destinationBase + ((long) index * verts + vertex) * TERRAIN_STRIDE;
                writeVertex(out, ox, oy, oz, color, finalU, finalV, light,
                        NormI8.pack(onx, ony, onz, 0F), block, type, finalMu, finalMv,
                        NormI8.pack(otx, oty, otz, ta), computeMidBlock(ox, oy, oz, blockX, blockY, blockZ));
            }
        }
        return true;
    }

    /**
     * Stores one vertex at a raw address in the 52-byte order: position, colour, UV, light, packed
     * normal, two shorts, mid UV, tangent, mid-block.
     */
    private static void writeVertex(long out, float x, float y, float z, int color, float u, float v,
                                    int light, int normal, short block, short type,
                                    float midU, float midV, int tangent, int midBlock) {
        MemoryUtil.memPutFloat(out, x);
        MemoryUtil.memPutFloat(out + 4, y);
        MemoryUtil.memPutFloat(out + 8, z);
        MemoryUtil.memPutInt(out + 12, color);
        MemoryUtil.memPutFloat(out + 16, u);
        MemoryUtil.memPutFloat(out + 20, v);
        MemoryUtil.memPutInt(out + 24, light);
        MemoryUtil.memPutInt(out + 28, normal);
        MemoryUtil.memPutShort(out + 32, block);
        MemoryUtil.memPutShort(out + 34, type);
        MemoryUtil.memPutFloat(out + 36, midU);
        MemoryUtil.memPutFloat(out + 40, midV);
        MemoryUtil.memPutInt(out + 44, tangent);
        MemoryUtil.memPutInt(out + 48, midBlock);
    }

    // Packs the offset from the vertex to the block centre, in 1/64 block units, one byte per axis
    private static int computeMidBlock(float x, float y, float z, int cx, int cy, int cz) {
        // The product is truncated toward zero and masked to one byte. For a block at x = 10,
        // vertex x 10.25 gives (10.5 - 10.25) * 64 = 16, and vertex x 11.0 gives -32, stored as
        // 224. Offsets outside -128..127 wrap.
        int dx = (int) ((cx + 0.5F - x) * 64F) & 0xFF;
        int dy = (int) ((cy + 0.5F - y) * 64F) & 0xFF;
        int dz = (int) ((cz + 0.5F - z) * 64F) & 0xFF;
        return dx | (dy << 8) | (dz << 16);
    }

    /**
     * Returns true for an empty argument list.
     */
    private static boolean finite(float... values) {
        for (float value : values) {
            if (!Float.isFinite(value)) return false;
        }
        return true;
    }
}
