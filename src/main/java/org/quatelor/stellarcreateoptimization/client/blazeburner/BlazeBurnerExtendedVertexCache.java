/*
 * Renders TemplateMesh geometry by writing finished 52-byte Iris terrain vertices straight into a
 * BufferBuilder through a Sodium VertexBufferWriter, instead of passing them one by one through
 * the consumer. Each public render method returns false when any precondition fails, so the caller
 * keeps its normal path; on success the vertices are already pushed and the SuperByteBuffer is
 * reset. Meshes are baked once into flat arrays with per-quad normals, tangents and mid-UVs,
 * cached by mesh and format identity, and packed on each draw into one shared off-heap scratch
 * buffer. Burner and static draws are gated by depth counters from enter/exit pairs, scratchInUse
 * guards all shared statics against reentry, and onResourceReload drops the cache on the render
 * thread.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.vertices.ExtendedDataHelper;
import net.irisshaders.iris.vertices.ImmediateState;
import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormI8;
import net.irisshaders.iris.vertices.NormalHelper;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.render.SodiumVertexBufferBridge;
import org.quatelor.stellarcreateoptimization.client.util.PackedNormal;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;

public final class BlazeBurnerExtendedVertexCache {
    /**
     * Once this many baked entries are held, the next new bake wipes the whole cache before it is
     * stored; there is no per-entry eviction.
     */
    private static final int MAX_CACHE_ENTRIES = 64;
    /**
     * Budget for the summed payloadBytes of all cached bakes; a single bake above it is never
     * cached, and the draw falls back.
     */
    private static final long MAX_CACHE_BYTES = 4L * 1024 * 1024;
    /**
     * Upper bound on one draw's packed vertex bytes. Larger meshes fall back, and the cap also
     * keeps the (int) casts of byteCount in range.
     */
    private static final int MAX_PACKED_BYTES = 1024 * 1024;
    /**
     * Starting size of the scratch buffer, which then grows by doubling; see scratchCapacity.
     */
    private static final int MIN_SCRATCH_BYTES = 4 * 1024;
    /**
     * Tolerance used by near and nearRelative, and as the lower bound for axis length and
     * determinant in isPositiveUniformAffine.
     */
    private static final float MATRIX_EPSILON = 1.0e-4f;

    /**
     * Two-level identity map: TemplateMesh instance, then VertexFormat instance, to its bake.
     * Lookups use reference equality, so an equal but distinct mesh object is baked again.
     */
    private static final Map<TemplateMesh, IdentityHashMap<VertexFormat, BakedTemplate>> CACHE = new IdentityHashMap<>();
    /**
     * Block position as a long, mapped to its packed level light. It is cleared at the start of
     * each contraption draw, so each block is sampled at most once per draw and never reused
     * across draws.
     */
    private static final Long2IntMap CONTRAPTION_LIGHT_CACHE = new Long2IntOpenHashMap();

    /**
     * The matrices, vectors and arrays below are shared scratch objects reused on every draw to
     * avoid allocation; their contents are only meaningful while scratchInUse is true.
     */
    private static final Matrix4f COMBINED_POSE = new Matrix4f();
    private static final Matrix3f COMBINED_NORMAL = new Matrix3f();
    private static final Vector4f CONTRAPTION_POSITION = new Vector4f();
    private static final Vector4f CONTRAPTION_LIGHT_POSITION = new Vector4f();
    private static final Vector3f CONTRAPTION_NORMAL = new Vector3f();
    private static final float[] CONTRAPTION_X = new float[4];
    private static final float[] CONTRAPTION_Y = new float[4];
    private static final float[] CONTRAPTION_Z = new float[4];
    /**
     * Off-heap buffer from MemoryUtil that holds one draw's packed vertices. It is grown on demand
     * and freed in onResourceReload when no draw is using it.
     */
    private static ByteBuffer packedScratch;
    /**
     * Nesting depths of the enter/exit pairs; a depth above zero enables the matching render
     * method. onResourceReload resets both to zero.
     */
    private static int burnerRenderDepth;
    private static int staticRenderDepth;
    /**
     * Running totals for the cache limits. clearCache zeroes them, and getOrBake adds each newly
     * stored bake.
     */
    private static int cacheEntries;
    private static long cacheBytes;
    /**
     * Stamped onto every bake. getOrBake treats a bake with an older stamp as a miss, and
     * onResourceReload advances the value, wrapping to 1 instead of overflowing.
     */
    private static long resourceGeneration = 1L;
    /**
     * Reentry guard. While a draw is packing, any nested render call returns false instead of
     * overwriting the shared matrices, light cache or scratch buffer.
     */
    private static boolean scratchInUse;

    private BlazeBurnerExtendedVertexCache() {
    }

    /**
     * Returns false without changing the depth when the config disables the cache. Because
     * exitBurnerRender stops at zero, an exit without a matching successful enter leaves the depth
     * at zero.
     */
    public static boolean enterBurnerRender() {
        if (!StellarClientConfig.blazeBurner().extendedVertexCache()) {
            return false;
        }
        burnerRenderDepth++;
        return true;
    }

    public static void exitBurnerRender() {
        if (burnerRenderDepth > 0) {
            burnerRenderDepth--;
        }
    }

    /**
     * Same counting scheme as enterBurnerRender, but the caller's flag decides instead of the
     * config.
     */
    public static boolean enterStaticRender(boolean enabled) {
        if (!enabled) {
            return false;
        }
        staticRenderDepth++;
        return true;
    }

    public static void exitStaticRender() {
        if (staticRenderDepth > 0) {
            staticRenderDepth--;
        }
    }

    /**
     * Only works inside an enterBurnerRender span; outside it, it returns false at once so the
     * caller renders normally.
     */
    public static boolean renderIfPossible(
        SuperByteBuffer superBuffer,
        TemplateMesh template,
        PoseStack localTransforms,
        PoseStack input,
        VertexConsumer consumer,
        float red,
        float green,
        float blue,
        float alpha,
        boolean hasCustomOverlay,
        boolean hasCustomLight,
        int packedLight,
        boolean useLevelLight,
        boolean hasStaticUvs
    ) {
        if (burnerRenderDepth <= 0) {
            return false;
        }
        return renderStaticTemplate(superBuffer, template, localTransforms, input, consumer, red, green, blue, alpha, hasCustomOverlay, hasCustomLight, packedLight, useLevelLight, hasStaticUvs);
    }

    /**
     * Only works inside an enterStaticRender span; otherwise it behaves exactly like
     * renderIfPossible.
     */
    public static boolean renderStaticIfPossible(
        SuperByteBuffer superBuffer,
        TemplateMesh template,
        PoseStack localTransforms,
        PoseStack input,
        VertexConsumer consumer,
        float red,
        float green,
        float blue,
        float alpha,
        boolean hasCustomOverlay,
        boolean hasCustomLight,
        int packedLight,
        boolean useLevelLight,
        boolean hasStaticUvs
    ) {
        if (staticRenderDepth <= 0) {
            return false;
        }
        return renderStaticTemplate(superBuffer, template, localTransforms, input, consumer, red, green, blue, alpha, hasCustomOverlay, hasCustomLight, packedLight, useLevelLight, hasStaticUvs);
    }

    /**
     * The overlay test is folded into the hasCustomOverlay argument, so any overlay other than
     * NO_OVERLAY makes renderStaticTemplate return false.
     */
    public static boolean renderDefaultOverlayStaticIfPossible(
        SuperByteBuffer superBuffer,
        TemplateMesh template,
        PoseStack localTransforms,
        PoseStack input,
        VertexConsumer consumer,
        float red,
        float green,
        float blue,
        float alpha,
        boolean hasCustomOverlay,
        int overlay,
        boolean hasCustomLight,
        int packedLight,
        boolean useLevelLight,
        boolean hasStaticUvs
    ) {
        // A custom overlay equal to NO_OVERLAY behaves like no overlay at all.
        boolean unsupportedOverlay = hasCustomOverlay && overlay != OverlayTexture.NO_OVERLAY;
        // Unlike renderIfPossible and renderStaticIfPossible, this one does not require an enter call before it.
        return renderStaticTemplate(superBuffer, template, localTransforms, input, consumer, red, green, blue, alpha, unsupportedOverlay, hasCustomLight, packedLight, useLevelLight, hasStaticUvs);
    }

    /**
     * Unlike the static path, this requires level light, an active shader pack and Iris level
     * rendering. Its pose may be any finite matrix, not only a rotation with uniform scale.
     */
    public static boolean renderContraptionIfPossible(SuperByteBuffer superBuffer, TemplateMesh template, PoseStack localTransforms, PoseStack input, VertexConsumer consumer, float red, float green, float blue, float alpha, boolean hasCustomOverlay, boolean hasCustomLight, int packedLight, boolean useLevelLight, BlockAndTintGetter levelWithLight, Matrix4f lightTransform, boolean hasStaticUvs) {
        // Contraption path: light is sampled from the level per vertex, and normals and tangents are
        // computed from the transformed quad positions.
        if (scratchInUse || !hasStaticUvs || hasCustomOverlay || !useLevelLight || levelWithLight == null || lightTransform == null || red != 1.0f || green != 1.0f || blue != 1.0f || alpha != 1.0f || !ShadersModHelper.isShaderPackInUse() || !ImmediateState.isRenderingLevel) {
            return false;
        }

        // The same consumer must be both a BufferBuilder, for the Sodium writer, and an
        // IrisExtendedBufferBuilder, for its format, mode and current block state.
        if (!(consumer instanceof BufferBuilder builder) || !(consumer instanceof IrisExtendedBufferBuilder extended)) {
            return false;
        }
        VertexFormat format = extended.iris$format();
        // Every one of these builder checks must pass; any mismatch, including a nonzero Iris
        // vertex count, returns false so the caller writes the vertices the ordinary way.
        if (format != IrisVertexFormats.TERRAIN || format.getVertexSize() != 52 || extended.iris$mode() != VertexFormat.Mode.QUADS || !extended.iris$extending() || !extended.iris$isTerrain() || extended.iris$injectNormalAndUV1() || extended.iris$vertexCount() != 0) {
            return false;
        }
        // A null writer means the builder cannot take raw vertex data, so the draw falls back.
        VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(builder);
        if (writer == null) {
            return false;
        }

        int vertexCount = template.vertexCount();
        // Baked data is stored per quad, so the count must be a positive multiple of four. For
        // example, 6 vertices gives 6 & 3 = 2 and is rejected.
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            return false;
        }
        long byteCount = BlazeBurnerTerrainLayout.vertexBytes(vertexCount);
        if (byteCount > MAX_PACKED_BYTES) {
            return false;
        }

        // Set before any shared scratch object is touched. The finally block clears it on every
        // exit, including early false returns and exceptions.
        scratchInUse = true;
        try {
            // JOML's mul multiplies on the right, so the combined matrix applies the local
            // transform first and then the input pose.
            Matrix4f pose = COMBINED_POSE.set(input.last().pose()).mul(localTransforms.last().pose());
            // Only finiteness is required here, because packContraption recomputes normals and
            // tangents from the transformed positions instead of using a normal matrix.
            if (!finite(pose)) {
                return false;
            }

            BakedTemplate baked = getOrBake(template, format);
            // A bake whose vertex count differs from the template's current count is not used.
            if (baked == null || baked.vertexCount != vertexCount) {
                return false;
            }
            ByteBuffer packed = acquireScratch((int) byteCount);
            // Light cached during an earlier draw must not leak into this one, which may use
            // another level or transform.
            CONTRAPTION_LIGHT_CACHE.clear();
            // A false result means a non-finite position, normal or light position was met. The
            // partly filled scratch is then never pushed.
            if (!packContraption(baked, pose, localTransforms.last().pose(), lightTransform, levelWithLight, packed, hasCustomLight, packedLight, extended.iris$currentBlock(), extended.iris$currentRenderType(), extended.iris$currentLocalPosX(), extended.iris$currentLocalPosY(), extended.iris$currentLocalPosZ())) {
                return false;
            }
            // LWJGL's memAddress returns the address at the buffer's current position, so the
            // position must be back at 0 to push from the first vertex.
            packed.position(0);
            packed.limit((int) byteCount);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                SodiumVertexBufferBridge.push(writer, stack, MemoryUtil.memAddress(packed), vertexCount, format);
            }
            // Reached only after the push; every false return leaves the SuperByteBuffer untouched
            // so the caller can still render it itself.
            superBuffer.reset();
            return true;
        } finally {
            scratchInUse = false;
        }
    }

    /**
     * Shared body of the burner and static entry points. It needs white colour, static UVs, no
     * overlay and no level light, and writes baked light without sampling the level.
     */
    private static boolean renderStaticTemplate(
        SuperByteBuffer superBuffer,
        TemplateMesh template,
        PoseStack localTransforms,
        PoseStack input,
        VertexConsumer consumer,
        float red,
        float green,
        float blue,
        float alpha,
        boolean hasCustomOverlay,
        boolean hasCustomLight,
        int packedLight,
        boolean useLevelLight,
        boolean hasStaticUvs
    ) {
        if (scratchInUse || !hasStaticUvs || hasCustomOverlay || useLevelLight || red != 1.0f || green != 1.0f || blue != 1.0f || alpha != 1.0f) {
            return false;
        }

        if (!(consumer instanceof BufferBuilder builder)) {
            return false;
        }
        BufferBuilderFormatAccessor state = (BufferBuilderFormatAccessor) builder;
        VertexFormat format = state.stellar$getFormat();
        // The builder's existing vertex count must be a multiple of four, so the appended quads
        // start on a quad boundary.
        if (format != IrisVertexFormats.TERRAIN || format.getVertexSize() != 52 || state.stellar$getMode() != VertexFormat.Mode.QUADS || (state.stellar$getVertexCount() & 3) != 0) {
            return false;
        }
        VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(builder);
        if (writer == null) {
            return false;
        }

        int vertexCount = template.vertexCount();
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            return false;
        }
        long byteCount = BlazeBurnerTerrainLayout.vertexBytes(vertexCount);
        if (byteCount > MAX_PACKED_BYTES) {
            return false;
        }

        scratchInUse = true;
        try {
            Matrix4f pose = COMBINED_POSE.set(input.last().pose()).mul(localTransforms.last().pose());
            // Combined in the same order as the pose. Only this normal matrix is used to turn the
            // baked normals and tangents.
            Matrix3f normalPose = COMBINED_NORMAL.set(input.last().normal()).mul(localTransforms.last().normal());
            // Falls back for projective, skewed, non-uniformly scaled or mirrored poses; see
            // isPositiveUniformAffine.
            if (!isPositiveUniformAffine(pose, normalPose)) {
                return false;
            }

            BakedTemplate baked = getOrBake(template, format);
            if (baked == null || baked.vertexCount != vertexCount) {
                return false;
            }
            ByteBuffer packed = acquireScratch((int) byteCount);
            // The static path has no Iris block context, so -1 is passed for block and render
            // type, and a local position of 0,0,0.
            pack(baked, pose, normalPose, packed, hasCustomLight, packedLight, (short) -1, (short) -1, 0, 0, 0);
            packed.position(0);
            packed.limit((int) byteCount);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                SodiumVertexBufferBridge.push(writer, stack, MemoryUtil.memAddress(packed), vertexCount, format);
            }
            superBuffer.reset();
            return true;
        } finally {
            scratchInUse = false;
        }
    }

    /**
     * Off the render thread the call queues itself via recordRenderCall and returns. As a result,
     * the cache, counters and scratch are only changed on the render thread.
     */
    public static void onResourceReload() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BlazeBurnerExtendedVertexCache::onResourceReload);
            return;
        }
        clearCache();
        // Any bake stamped with an earlier generation is a miss from now on, even if something
        // still refers to it.
        resourceGeneration = resourceGeneration == Long.MAX_VALUE ? 1L : resourceGeneration + 1L;
        // Resetting the depths stops an unbalanced enter from leaving a fast path switched on
        // after the reload.
        burnerRenderDepth = 0;
        staticRenderDepth = 0;
        // A scratch buffer in use by an active draw is kept; acquireScratch allocates a new one
        // later whenever it finds null.
        if (packedScratch != null && !scratchInUse) {
            MemoryUtil.memFree(packedScratch);
            packedScratch = null;
        }
    }

    /**
     * A hit needs the same mesh and format objects and the current generation. On a miss the
     * template is baked again; if storing it would pass the entry or byte limit, the whole cache
     * is cleared first. For example, with 64 entries held, the next store leaves cacheEntries at
     * 1.
     */
    private static BakedTemplate getOrBake(TemplateMesh template, VertexFormat format) {
        IdentityHashMap<VertexFormat, BakedTemplate> formatMap = CACHE.get(template);
        if (formatMap != null) {
            BakedTemplate cached = formatMap.get(format);
            if (cached != null && cached.resourceGeneration == resourceGeneration) {
                return cached;
            }
        }
        BakedTemplate baked = bake(template);
        if (baked == null || baked.payloadBytes > MAX_CACHE_BYTES) {
            return null;
        }
        if (cacheEntries >= MAX_CACHE_ENTRIES || cacheBytes + baked.payloadBytes > MAX_CACHE_BYTES) {
            clearCache();
        }

        // After clearCache the formatMap fetched above is detached from CACHE, so containsKey
        // forces a fresh map to be created and registered.
        if (formatMap == null || !CACHE.containsKey(template)) {
            formatMap = new IdentityHashMap<>();
            CACHE.put(template, formatMap);
        }
        formatMap.put(format, baked);
        cacheEntries++;
        cacheBytes += baked.payloadBytes;
        return baked;
    }

    private static void clearCache() {
        CACHE.clear();
        cacheEntries = 0;
        cacheBytes = 0L;
    }

    /**
     * Returns null for an empty count or one that is not a multiple of four. The format is not
     * read here, so bakes for different formats hold identical data.
     */
    private static BakedTemplate bake(TemplateMesh template) {
        int vertexCount = template.vertexCount();
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            return null;
        }
        // Flat arrays with fixed strides: vertex 3 has its floats at indices 15 to 19 (stride 5)
        // and its ints at 6 to 7 (stride 2).
        float[] vertexData = new float[vertexCount * BakedTemplate.FLOATS_PER_VERTEX];
        int[] vertexAttributes = new int[vertexCount * BakedTemplate.INTS_PER_VERTEX];
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int floatOffset = vertex * BakedTemplate.FLOATS_PER_VERTEX;
            vertexData[floatOffset + BakedTemplate.X] = template.x(vertex);
            vertexData[floatOffset + BakedTemplate.Y] = template.y(vertex);
            vertexData[floatOffset + BakedTemplate.Z] = template.z(vertex);
            vertexData[floatOffset + BakedTemplate.U] = template.u(vertex);
            vertexData[floatOffset + BakedTemplate.V] = template.v(vertex);
            int intOffset = vertex * BakedTemplate.INTS_PER_VERTEX;
            vertexAttributes[intOffset + BakedTemplate.COLOR] = template.color(vertex);
            vertexAttributes[intOffset + BakedTemplate.LIGHT] = template.light(vertex);
        }

        int quadCount = vertexCount / 4;
        float[] quadData = new float[quadCount * BakedTemplate.FLOATS_PER_QUAD];
        for (int quad = 0; quad < quadCount; quad++) {
            int base = quad * 4;
            int vertex0 = base * BakedTemplate.FLOATS_PER_VERTEX;
            int vertex1 = (base + 1) * BakedTemplate.FLOATS_PER_VERTEX;
            int vertex2 = (base + 2) * BakedTemplate.FLOATS_PER_VERTEX;
            int vertex3 = (base + 3) * BakedTemplate.FLOATS_PER_VERTEX;
            float x0 = vertexData[vertex0 + BakedTemplate.X];
            float y0 = vertexData[vertex0 + BakedTemplate.Y];
            float z0 = vertexData[vertex0 + BakedTemplate.Z];
            float x1 = vertexData[vertex1 + BakedTemplate.X];
            float y1 = vertexData[vertex1 + BakedTemplate.Y];
            float z1 = vertexData[vertex1 + BakedTemplate.Z];
            float x2 = vertexData[vertex2 + BakedTemplate.X];
            float y2 = vertexData[vertex2 + BakedTemplate.Y];
            float z2 = vertexData[vertex2 + BakedTemplate.Z];
            float x3 = vertexData[vertex3 + BakedTemplate.X];
            float y3 = vertexData[vertex3 + BakedTemplate.Y];
            float z3 = vertexData[vertex3 + BakedTemplate.Z];

            float u0 = vertexData[vertex0 + BakedTemplate.U];
            float v0 = vertexData[vertex0 + BakedTemplate.V];
            float u1 = vertexData[vertex1 + BakedTemplate.U];
            float v1 = vertexData[vertex1 + BakedTemplate.V];
            float u2 = vertexData[vertex2 + BakedTemplate.U];
            float v2 = vertexData[vertex2 + BakedTemplate.V];
            float u3 = vertexData[vertex3 + BakedTemplate.U];
            float v3 = vertexData[vertex3 + BakedTemplate.V];

            // The normal is the cross product of the two diagonals, (v2 - v0) × (v3 - v1). For
            // corners (0,0,0), (1,0,0), (1,1,0), (0,1,0), the diagonals are (1,1,0) and (-1,1,0),
            // the product is (0,0,2) and the normal is (0,0,1).
            float dx0 = x2 - x0;
            float dy0 = y2 - y0;
            float dz0 = z2 - z0;
            float dx1 = x3 - x1;
            float dy1 = y3 - y1;
            float dz1 = z3 - z1;
            float nx = dy0 * dz1 - dz0 * dy1;
            float ny = dz0 * dx1 - dx0 * dz1;
            float nz = dx0 * dy1 - dy0 * dx1;
            float normalLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate quad gives a zero-length normal, which stays (0,0,0) rather than
            // dividing by zero.
            if (normalLength != 0.0f) {
                nx /= normalLength;
                ny /= normalLength;
                nz /= normalLength;
            }

            float edge1x = x1 - x0;
            float edge1y = y1 - y0;
            float edge1z = z1 - z0;
            float edge2x = x2 - x0;
            float edge2y = y2 - y0;
            float edge2z = z2 - z0;
            float deltaU1 = u1 - u0;
            float deltaV1 = v1 - v0;
            float deltaU2 = u2 - u0;
            float deltaV2 = v2 - v0;
            // When the UV deltas are collinear the denominator is zero, and a factor of 1 is used.
            // The tangent is normalised afterwards, so the factor only affects its sign, not its
            // length.
            float denominator = deltaU1 * deltaV2 - deltaU2 * deltaV1;
            float factor = denominator == 0.0f ? 1.0f : 1.0f / denominator;
            float tx = factor * (deltaV2 * edge1x - deltaV1 * edge2x);
            float ty = factor * (deltaV2 * edge1y - deltaV1 * edge2y);
            float tz = factor * (deltaV2 * edge1z - deltaV1 * edge2z);
            float tangentLength = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (tangentLength != 0.0f) {
                tx /= tangentLength;
                ty /= tangentLength;
                tz /= tangentLength;
            }

            float bx = factor * (-deltaU2 * edge1x + deltaU1 * edge2x);
            float by = factor * (-deltaU2 * edge1y + deltaU1 * edge2y);
            float bz = factor * (-deltaU2 * edge1z + deltaU1 * edge2z);
            float bitangentLength = (float) Math.sqrt(bx * bx + by * by + bz * bz);
            if (bitangentLength != 0.0f) {
                bx /= bitangentLength;
                by /= bitangentLength;
                bz /= bitangentLength;
            }
            // predicted is tangent × normal. Handedness W is -1 when the UV bitangent points
            // against it and +1 otherwise, which gives the sign stored with the packed tangent.
            float predictedBx = ty * nz - tz * ny;
            float predictedBy = tz * nx - tx * nz;
            float predictedBz = tx * ny - ty * nx;
            float tangentW = bx * predictedBx + by * predictedBy + bz * predictedBz < 0.0f ? -1.0f : 1.0f;

            int offset = quad * BakedTemplate.FLOATS_PER_QUAD;
            // The mid UV is the plain average of the four corners; UVs (0,0), (1,0), (1,1), (0,1)
            // give (0.5, 0.5).
            quadData[offset + BakedTemplate.MID_U] = (u0 + u1 + u2 + u3) * 0.25f;
            quadData[offset + BakedTemplate.MID_V] = (v0 + v1 + v2 + v3) * 0.25f;
            quadData[offset + BakedTemplate.NORMAL_X] = nx;
            quadData[offset + BakedTemplate.NORMAL_Y] = ny;
            quadData[offset + BakedTemplate.NORMAL_Z] = nz;
            quadData[offset + BakedTemplate.TANGENT_X] = tx;
            quadData[offset + BakedTemplate.TANGENT_Y] = ty;
            quadData[offset + BakedTemplate.TANGENT_Z] = tz;
            quadData[offset + BakedTemplate.TANGENT_W] = tangentW;
        }

        return new BakedTemplate(
            vertexCount,
            vertexData,
            vertexAttributes,
            quadData,
            resourceGeneration,
            BlazeBurnerTerrainLayout.bakedPayloadBytes(vertexCount)
        );
    }

    /**
     * Writes each vertex at its own index in destination, so quads can be filled in any order. The
     * matrix elements are read into locals once, outside the loops.
     */
    private static void pack(
        BakedTemplate baked,
        Matrix4f pose,
        Matrix3f normalPose,
        ByteBuffer destination,
        boolean hasCustomLight,
        int packedLight,
        short currentBlock,
        short currentRenderType,
        int localPosX,
        int localPosY,
        int localPosZ
    ) {
        float pm00 = pose.m00();
        float pm01 = pose.m01();
        float pm02 = pose.m02();
        float pm10 = pose.m10();
        float pm11 = pose.m11();
        float pm12 = pose.m12();
        float pm20 = pose.m20();
        float pm21 = pose.m21();
        float pm22 = pose.m22();
        float pm30 = pose.m30();
        float pm31 = pose.m31();
        float pm32 = pose.m32();
        float nm00 = normalPose.m00();
        float nm01 = normalPose.m01();
        float nm02 = normalPose.m02();
        float nm10 = normalPose.m10();
        float nm11 = normalPose.m11();
        float nm12 = normalPose.m12();
        float nm20 = normalPose.m20();
        float nm21 = normalPose.m21();
        float nm22 = normalPose.m22();

        for (int quad = 0; quad < baked.vertexCount / 4; quad++) {
            int quadOffset = quad * BakedTemplate.FLOATS_PER_QUAD;
            float nx = baked.quadData[quadOffset + BakedTemplate.NORMAL_X];
            float ny = baked.quadData[quadOffset + BakedTemplate.NORMAL_Y];
            float nz = baked.quadData[quadOffset + BakedTemplate.NORMAL_Z];
            // The products use JOML's column-major naming (mRC means column R, row C), so this
            // computes normalPose times n. The result is then renormalised, because a uniform
            // scale changes its length.
            float transformedNx = nm00 * nx + nm10 * ny + nm20 * nz;
            float transformedNy = nm01 * nx + nm11 * ny + nm21 * nz;
            float transformedNz = nm02 * nx + nm12 * ny + nm22 * nz;
            float normalLengthSquared = transformedNx * transformedNx + transformedNy * transformedNy + transformedNz * transformedNz;
            if (normalLengthSquared != 0.0f) {
                float inverseLength = (float) (1.0D / Math.sqrt(normalLengthSquared));
                transformedNx *= inverseLength;
                transformedNy *= inverseLength;
                transformedNz *= inverseLength;
            }

            float tx = baked.quadData[quadOffset + BakedTemplate.TANGENT_X];
            float ty = baked.quadData[quadOffset + BakedTemplate.TANGENT_Y];
            float tz = baked.quadData[quadOffset + BakedTemplate.TANGENT_Z];
            float transformedTx = nm00 * tx + nm10 * ty + nm20 * tz;
            float transformedTy = nm01 * tx + nm11 * ty + nm21 * tz;
            float transformedTz = nm02 * tx + nm12 * ty + nm22 * tz;
            float tangentLengthSquared = transformedTx * transformedTx + transformedTy * transformedTy + transformedTz * transformedTz;
            if (tangentLengthSquared != 0.0f) {
                float inverseLength = (float) (1.0D / Math.sqrt(tangentLengthSquared));
                transformedTx *= inverseLength;
                transformedTy *= inverseLength;
                transformedTz *= inverseLength;
            }
            // Normals are packed with W 0. Tangents carry the handedness W from the bake, which a
            // positive-determinant pose leaves valid.
            int packedNormal = PackedNormal.pack(transformedNx, transformedNy, transformedNz, 0.0f);
            int packedTangent = PackedNormal.pack(
                transformedTx,
                transformedTy,
                transformedTz,
                baked.quadData[quadOffset + BakedTemplate.TANGENT_W]
            );
            float midU = baked.quadData[quadOffset + BakedTemplate.MID_U];
            float midV = baked.quadData[quadOffset + BakedTemplate.MID_V];

            for (int corner = 0; corner < 4; corner++) {
                int vertex = quad * 4 + corner;
                int floatOffset = vertex * BakedTemplate.FLOATS_PER_VERTEX;
                float x = baked.vertexData[floatOffset + BakedTemplate.X];
                float y = baked.vertexData[floatOffset + BakedTemplate.Y];
                float z = baked.vertexData[floatOffset + BakedTemplate.Z];
                // The fourth row is dropped, with no w or perspective divide. This is valid only
                // because isPositiveUniformAffine already required m03, m13 and m23 near 0 and m33
                // near 1.
                float transformedX = pm00 * x + pm10 * y + pm20 * z + pm30;
                float transformedY = pm01 * x + pm11 * y + pm21 * z + pm31;
                float transformedZ = pm02 * x + pm12 * y + pm22 * z + pm32;

                int intOffset = vertex * BakedTemplate.INTS_PER_VERTEX;
                int light = baked.vertexAttributes[intOffset + BakedTemplate.LIGHT];
                // With custom light, the baked per-vertex light is combined with packedLight
                // through SuperByteBuffer.maxLight; otherwise the baked value is used as is.
                if (hasCustomLight) {
                    light = SuperByteBuffer.maxLight(light, packedLight);
                }
                int midBlock = BlazeBurnerTerrainLayout.computeMidBlock(
                    transformedX,
                    transformedY,
                    transformedZ,
                    localPosX,
                    localPosY,
                    localPosZ
                );
                BlazeBurnerTerrainLayout.writeVertex(
                    destination,
                    vertex,
                    transformedX,
                    transformedY,
                    transformedZ,
                    baked.vertexAttributes[intOffset + BakedTemplate.COLOR],
                    baked.vertexData[floatOffset + BakedTemplate.U],
                    baked.vertexData[floatOffset + BakedTemplate.V],
                    light,
                    packedNormal,
                    currentBlock,
                    currentRenderType,
                    midU,
                    midV,
                    packedTangent,
                    midBlock
                );
            }
        }
    }

    /**
     * Returns false as soon as any transformed position, face normal or light sample position is
     * not finite. Shared scratch objects are used, and the caller must hold scratchInUse.
     */
    private static boolean packContraption(
        BakedTemplate baked,
        Matrix4f pose,
        Matrix4f localPose,
        Matrix4f lightTransform,
        BlockAndTintGetter level,
        ByteBuffer destination,
        boolean hasCustomLight,
        int packedLight,
        short currentBlock,
        short currentRenderType,
        int localPosX,
        int localPosY,
        int localPosZ
    ) {
        for (int quad = 0; quad < baked.vertexCount / 4; quad++) {
            for (int corner = 0; corner < 4; corner++) {
                int vertex = quad * 4 + corner;
                int floatOffset = vertex * BakedTemplate.FLOATS_PER_VERTEX;
                // The full 4×4 transform is applied, and x, y and z are taken without dividing by
                // w.
                CONTRAPTION_POSITION.set(
                    baked.vertexData[floatOffset + BakedTemplate.X],
                    baked.vertexData[floatOffset + BakedTemplate.Y],
                    baked.vertexData[floatOffset + BakedTemplate.Z],
                    1.0f
                ).mul(pose);
                float x = CONTRAPTION_POSITION.x();
                float y = CONTRAPTION_POSITION.y();
                float z = CONTRAPTION_POSITION.z();
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                    return false;
                }
                CONTRAPTION_X[corner] = x;
                CONTRAPTION_Y[corner] = y;
                CONTRAPTION_Z[corner] = z;
            }
            NormalHelper.computeFaceNormalManual(
                CONTRAPTION_NORMAL,
                CONTRAPTION_X[0],
                CONTRAPTION_Y[0],
                CONTRAPTION_Z[0],
                CONTRAPTION_X[1],
                CONTRAPTION_Y[1],
                CONTRAPTION_Z[1],
                CONTRAPTION_X[2],
                CONTRAPTION_Y[2],
                CONTRAPTION_Z[2],
                CONTRAPTION_X[3],
                CONTRAPTION_Y[3],
                CONTRAPTION_Z[3]
            );
            float normalX = CONTRAPTION_NORMAL.x();
            float normalY = CONTRAPTION_NORMAL.y();
            float normalZ = CONTRAPTION_NORMAL.z();
            if (!Float.isFinite(normalX) || !Float.isFinite(normalY) || !Float.isFinite(normalZ)) {
                return false;
            }
            int packedNormal = NormI8.pack(normalX, normalY, normalZ, 0.0f);
            int vertex0 = quad * 4 * BakedTemplate.FLOATS_PER_VERTEX;
            int vertex1 = vertex0 + BakedTemplate.FLOATS_PER_VERTEX;
            int vertex2 = vertex1 + BakedTemplate.FLOATS_PER_VERTEX;
            // The tangent is built from the first three transformed corners and their baked UVs.
            // Iris's -1 result is replaced by a packed zero vector with W 1.
            int packedTangent = NormalHelper.computeTangent(
                normalX,
                normalY,
                normalZ,
                CONTRAPTION_X[0],
                CONTRAPTION_Y[0],
                CONTRAPTION_Z[0],
                baked.vertexData[vertex0 + BakedTemplate.U],
                baked.vertexData[vertex0 + BakedTemplate.V],
                CONTRAPTION_X[1],
                CONTRAPTION_Y[1],
                CONTRAPTION_Z[1],
                baked.vertexData[vertex1 + BakedTemplate.U],
                baked.vertexData[vertex1 + BakedTemplate.V],
                CONTRAPTION_X[2],
                CONTRAPTION_Y[2],
                CONTRAPTION_Z[2],
                baked.vertexData[vertex2 + BakedTemplate.U],
                baked.vertexData[vertex2 + BakedTemplate.V]
            );
            if (packedTangent == -1) {
                packedTangent = NormI8.pack(0.0f, 0.0f, 0.0f, 1.0f);
            }

            // The mid UV is recomputed from the vertex data rather than read from the bake's quad
            // data, though both average the same four UVs.
            float midU = 0.0f;
            float midV = 0.0f;
            for (int corner = 0; corner < 4; corner++) {
                int floatOffset = (quad * 4 + corner) * BakedTemplate.FLOATS_PER_VERTEX;
                midU += baked.vertexData[floatOffset + BakedTemplate.U];
                midV += baked.vertexData[floatOffset + BakedTemplate.V];
            }
            midU /= 4.0f;
            midV /= 4.0f;

            for (int corner = 0; corner < 4; corner++) {
                int vertex = quad * 4 + corner;
                int floatOffset = vertex * BakedTemplate.FLOATS_PER_VERTEX;
                float sourceX = baked.vertexData[floatOffset + BakedTemplate.X];
                float sourceY = baked.vertexData[floatOffset + BakedTemplate.Y];
                // The shrink keeps 0.5 fixed: a source x of 0 becomes 0.03125 and 1 becomes
                // 0.96875. The point then goes through the local pose only, not the input pose,
                // and then through lightTransform.
                float sourceZ = baked.vertexData[floatOffset + BakedTemplate.Z];
                // Pull every light sample position toward the block centre by 1/16 so faces lying on
                // block boundaries sample the block they cover.
                CONTRAPTION_LIGHT_POSITION
                    .set(
                        (sourceX - 0.5f) * (15.0f / 16.0f) + 0.5f,
                        (sourceY - 0.5f) * (15.0f / 16.0f) + 0.5f,
                        (sourceZ - 0.5f) * (15.0f / 16.0f) + 0.5f,
                        1.0f
                    )
                    .mul(localPose)
                    .mul(lightTransform);
                if (!finite(CONTRAPTION_LIGHT_POSITION)) {
                    return false;
                }

                int intOffset = vertex * BakedTemplate.INTS_PER_VERTEX;
                int light = baked.vertexAttributes[intOffset + BakedTemplate.LIGHT];
                if (hasCustomLight) {
                    light = SuperByteBuffer.maxLight(light, packedLight);
                }
                // Sampled level light is always combined last, so the vertex ends with maxLight of
                // the baked light, the optional custom light and the level light.
                light = SuperByteBuffer.maxLight(light, getContraptionLight(level, CONTRAPTION_LIGHT_POSITION));
                // Mid-block comes from Iris's helper here, whereas pack uses
                // BlazeBurnerTerrainLayout.computeMidBlock; both take the transformed position and
                // the builder's local block position.
                int midBlock = ExtendedDataHelper.computeMidBlock(
                    CONTRAPTION_X[corner],
                    CONTRAPTION_Y[corner],
                    CONTRAPTION_Z[corner],
                    localPosX,
                    localPosY,
                    localPosZ
                );
                BlazeBurnerTerrainLayout.writeVertex(
                    destination,
                    vertex,
                    CONTRAPTION_X[corner],
                    CONTRAPTION_Y[corner],
                    CONTRAPTION_Z[corner],
                    baked.vertexAttributes[intOffset + BakedTemplate.COLOR],
                    baked.vertexData[floatOffset + BakedTemplate.U],
                    baked.vertexData[floatOffset + BakedTemplate.V],
                    light,
                    packedNormal,
                    currentBlock,
                    currentRenderType,
                    midU,
                    midV,
                    packedTangent,
                    midBlock
                );
            }
        }
        return true;
    }

    /**
     * BlockPos.containing floors each coordinate to the enclosing block, so all samples inside one
     * block share a single LevelRenderer.getLightColor call for the draw.
     */
    private static int getContraptionLight(BlockAndTintGetter level, Vector4f lightPosition) {
        BlockPos pos = BlockPos.containing(lightPosition.x(), lightPosition.y(), lightPosition.z());
        return CONTRAPTION_LIGHT_CACHE.computeIfAbsent(pos.asLong(), ignored -> LevelRenderer.getLightColor(level, pos));
    }

    /**
     * Allocates or grows the buffer but never shrinks it. Byte order is set to native on each new
     * buffer object, then the buffer is cleared and limited to exactly byteCount.
     */
    private static ByteBuffer acquireScratch(int byteCount) {
        if (packedScratch == null) {
            packedScratch = MemoryUtil.memAlloc(scratchCapacity(byteCount)).order(ByteOrder.nativeOrder());
        } else if (packedScratch.capacity() < byteCount) {
            packedScratch = MemoryUtil.memRealloc(packedScratch, scratchCapacity(byteCount)).order(ByteOrder.nativeOrder());
        }
        packedScratch.clear();
        packedScratch.limit(byteCount);
        return packedScratch;
    }

    /**
     * Doubles from 4 KiB until the request fits: 10,000 bytes gives 4096, 8192, then 16384.
     * Callers cap requests at MAX_PACKED_BYTES, so the loop stops by 1 MiB, which is 4 KiB doubled
     * eight times.
     */
    private static int scratchCapacity(int requiredBytes) {
        int capacity = MIN_SCRATCH_BYTES;
        while (capacity < requiredBytes) {
            capacity <<= 1;
        }
        return capacity;
    }

    /**
     * Accepts only a pose with no projective part (m03, m13 and m23 near 0, m33 near 1), three
     * orthogonal axes of equal length, and a positive determinant. A rotation scaled by 2 gives
     * lengths 4, 4, 4, dot products 0 and determinant 8, so it passes. A scale of (1,2,1) fails,
     * since 1 and 4 differ by more than 1e-4 × 4.
     */
    private static boolean isPositiveUniformAffine(Matrix4f pose, Matrix3f normalPose) {
        if (!finite(pose, normalPose)
            || !near(pose.m03(), 0.0f)
            || !near(pose.m13(), 0.0f)
            || !near(pose.m23(), 0.0f)
            || !near(pose.m33(), 1.0f)) {
            return false;
        }

        // Squared lengths of the three column basis vectors; the x axis must also be longer than
        // MATRIX_EPSILON, which rejects a collapsed matrix.
        float xLengthSquared = square(pose.m00()) + square(pose.m01()) + square(pose.m02());
        float yLengthSquared = square(pose.m10()) + square(pose.m11()) + square(pose.m12());
        float zLengthSquared = square(pose.m20()) + square(pose.m21()) + square(pose.m22());
        if (xLengthSquared <= MATRIX_EPSILON || !nearRelative(xLengthSquared, yLengthSquared)
            || !nearRelative(xLengthSquared, zLengthSquared)) {
            return false;
        }

        float xy = pose.m00() * pose.m10() + pose.m01() * pose.m11() + pose.m02() * pose.m12();
        float xz = pose.m00() * pose.m20() + pose.m01() * pose.m21() + pose.m02() * pose.m22();
        float yz = pose.m10() * pose.m20() + pose.m11() * pose.m21() + pose.m12() * pose.m22();
        return nearRelative(xy, 0.0f)
            && nearRelative(xz, 0.0f)
            && nearRelative(yz, 0.0f)
            && pose.determinant3x3() > MATRIX_EPSILON;
    }

    /**
     * The normal matrix is checked for finiteness only; its relation to the pose is not tested.
     */
    private static boolean finite(Matrix4f pose, Matrix3f normalPose) {
        return finite(pose)
            && Float.isFinite(normalPose.m00())
            && Float.isFinite(normalPose.m01())
            && Float.isFinite(normalPose.m02())
            && Float.isFinite(normalPose.m10())
            && Float.isFinite(normalPose.m11())
            && Float.isFinite(normalPose.m12())
            && Float.isFinite(normalPose.m20())
            && Float.isFinite(normalPose.m21())
            && Float.isFinite(normalPose.m22());
    }

    /**
     * Checks all sixteen elements, including the projective row.
     */
    private static boolean finite(Matrix4f pose) {
        return Float.isFinite(pose.m00())
            && Float.isFinite(pose.m01())
            && Float.isFinite(pose.m02())
            && Float.isFinite(pose.m03())
            && Float.isFinite(pose.m10())
            && Float.isFinite(pose.m11())
            && Float.isFinite(pose.m12())
            && Float.isFinite(pose.m13())
            && Float.isFinite(pose.m20())
            && Float.isFinite(pose.m21())
            && Float.isFinite(pose.m22())
            && Float.isFinite(pose.m23())
            && Float.isFinite(pose.m30())
            && Float.isFinite(pose.m31())
            && Float.isFinite(pose.m32())
            && Float.isFinite(pose.m33());
    }

    private static boolean finite(Vector4f vector) {
        return Float.isFinite(vector.x()) && Float.isFinite(vector.y()) && Float.isFinite(vector.z()) && Float.isFinite(vector.w());
    }

    /**
     * Absolute tolerance, used for matrix elements that must be exactly 0 or 1.
     */
    private static boolean near(float value, float expected) {
        return Math.abs(value - expected) <= MATRIX_EPSILON;
    }

    /**
     * The tolerance scales with the larger magnitude but never drops below MATRIX_EPSILON. For 100
     * against 100.005 the allowed gap is about 0.01, so the values count as equal.
     */
    private static boolean nearRelative(float value, float expected) {
        return Math.abs(value - expected) <= MATRIX_EPSILON * Math.max(1.0f, Math.max(Math.abs(value), Math.abs(expected)));
    }

    private static float square(float value) {
        return value * value;
    }

    /**
     * Immutable bake of one template, owning its three arrays. The constants give offsets within
     * each vertex's five floats, each vertex's two ints, and each quad's nine floats.
     */
    private static final class BakedTemplate {
        private static final int X = 0;
        private static final int Y = 1;
        private static final int Z = 2;
        private static final int U = 3;
        private static final int V = 4;
        private static final int FLOATS_PER_VERTEX = 5;
        private static final int COLOR = 0;
        private static final int LIGHT = 1;
        private static final int INTS_PER_VERTEX = 2;
        private static final int MID_U = 0;
        private static final int MID_V = 1;
        private static final int NORMAL_X = 2;
        private static final int NORMAL_Y = 3;
        private static final int NORMAL_Z = 4;
        private static final int TANGENT_X = 5;
        private static final int TANGENT_Y = 6;
        private static final int TANGENT_Z = 7;
        private static final int TANGENT_W = 8;
        private static final int FLOATS_PER_QUAD = 9;

        private final int vertexCount;
        private final float[] vertexData;
        private final int[] vertexAttributes;
        private final float[] quadData;
        /**
         * Generation at bake time, compared with the current value in getOrBake.
         */
        private final long resourceGeneration;
        /**
         * Size charged against MAX_CACHE_BYTES, taken from
         * BlazeBurnerTerrainLayout.bakedPayloadBytes for the vertex count.
         */
        private final long payloadBytes;

        private BakedTemplate(
            int vertexCount,
            float[] vertexData,
            int[] vertexAttributes,
            float[] quadData,
            long resourceGeneration,
            long payloadBytes
        ) {
            this.vertexCount = vertexCount;
            this.vertexData = vertexData;
            this.vertexAttributes = vertexAttributes;
            this.quadData = quadData;
            this.resourceGeneration = resourceGeneration;
            this.payloadBytes = payloadBytes;
        }
    }
}
