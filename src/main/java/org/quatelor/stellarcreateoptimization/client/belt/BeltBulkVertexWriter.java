/*
 * Packs cached belt and funnel-flap meshes straight into the 52-byte terrain vertex layout and
 * hands the bytes to a bulk writer in one push, so the caller can skip per-vertex emission.
 * writeShadow and writeFunnelFlaps each run a chain of guards. A failed guard records a fallback
 * reason and returns false, which leaves the caller to draw the mesh the ordinary way. Each mesh
 * is baked once per identity into positions, UVs and per-quad normal, tangent and mid-UV, and kept
 * in a small identity-keyed cache limited by entry count and bytes. Each draw transforms that
 * template by the combined pose into one shared native scratch buffer, guarded by a busy flag, and
 * then commits it. The cache, scratch buffer and pose matrices are static and shared by every
 * call, and reload moves itself onto the render thread before clearing them.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.simibubi.create.content.logistics.FlapStuffs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.SuperByteBuffer;
import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.render.SodiumVertexBufferBridge;
import org.quatelor.stellarcreateoptimization.client.util.PackedNormal;

/** Packs belt meshes into Iris terrain vertex bytes and submits them through Sodium's bulk vertex writer. */
public final class BeltBulkVertexWriter {
    /**
     * Byte size of one packed vertex; writeVertex writes fields at offsets 0 through 48, and
     * validateTerrainLayout confirms the terrain format has this size and those offsets.
     */
    private static final int TERRAIN_STRIDE = 52;
    /**
     * When adding a template would exceed either cache limit, getOrBake clears the whole cache
     * rather than evicting single entries; 4L * 1024 * 1024 is 4194304 bytes.
     */
    private static final int MAX_CACHE_ENTRIES = 32;
    private static final long MAX_CACHE_BYTES = 4L * 1024L * 1024L;
    /**
     * Per-draw packed budget: at 52 bytes per vertex it allows 20164 vertices, so a funnel draw,
     * which packs four copies, allows templates of up to 5041 vertices (5040 once the
     * multiple-of-four rule applies).
     */
    private static final int MAX_PACKED_BYTES = 1024 * 1024;
    /**
     * Smallest native scratch allocation; scratchCapacity doubles from here until the request
     * fits.
     */
    private static final int MIN_SCRATCH_BYTES = 4 * 1024;
    /**
     * Absolute tolerance for near, base tolerance for nearRelative, and the lower bound for
     * squared axis length and determinant in isPositiveUniformAffine.
     */
    private static final float MATRIX_EPSILON = 0.0001f;
    /**
     * Pi over 180, used to turn the degree angles from AngleHelper and FlapStuffs into the radians
     * JOML rotations take.
     */
    private static final float DEGREES_TO_RADIANS = 0.017453292f;
    /**
     * Evaluated once at class initialization; when false, targetWriter returns null for every
     * consumer, so every bulk call falls back.
     */
    private static final boolean TERRAIN_LAYOUT_VALID = validateTerrainLayout();
    /**
     * Keys are compared by reference, so two distinct identity objects that are equal by equals()
     * still bake and cache separately.
     */
    private static final Map<Object, BakedTemplate> CACHE = new IdentityHashMap<>();
    /**
     * These matrices are reused by every call; their contents are only meaningful between the set
     * and the use inside one call.
     */
    private static final Matrix4f COMBINED_POSE = new Matrix4f();
    private static final Matrix4f FLAP_BASE_POSE = new Matrix4f();
    private static final Matrix3f COMBINED_NORMAL = new Matrix3f();

    /**
     * Native memory from MemoryUtil that the garbage collector does not free; it is released in
     * onResourceReload and otherwise reused and grown in place.
     */
    private static ByteBuffer packedScratch;
    /**
     * Running sum of payloadBytes over CACHE; getOrBake and onResourceReload update it together
     * with the map so the byte limit stays accurate.
     */
    private static long cacheBytes;
    /**
     * True while a call is filling packedScratch. A nested call then falls back with BUSY instead
     * of overwriting the buffer, and reload leaves the buffer allocated.
     */
    private static boolean scratchInUse;

    private BeltBulkVertexWriter() {
    }

    /**
     * The body is empty, but calling it initializes the class, which runs validateTerrainLayout
     * and fixes TERRAIN_LAYOUT_VALID.
     */
    static void initialize() {
    }

    /**
     * Writes one belt body only during a shadow pass with an active body context. True means the
     * vertices were committed; false means the caller must draw normally. pulley only selects the
     * diagnostics counter.
     */
    static boolean writeShadow(
            SuperByteBuffer buffer,
            PoseStack input,
            VertexConsumer consumer,
            boolean pulley
    ) {
        BeltBodyVboDiagnostics.bulkShadowAttempt(pulley);
        if (!BeltGeometryRenderBatch.isShadowPass() || !BeltGeometryRenderContext.isBodyActive()) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.INACTIVE_CONTEXT);
        }
        if (!(buffer instanceof BeltBodyVboSource source)) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_SOURCE);
        }
        // writeSingle records its own fallback reason, so this path returns false without
        // recording a second one.
        if (!writeSingle(buffer, source, input, consumer)) {
            return false;
        }
        BeltBodyVboDiagnostics.bulkShadowHit(pulley);
        return true;
    }

    /**
     * Draws four flap segments from one baked template into a single scratch buffer and commits
     * them together. light is merged into each vertex's own light, and the source must carry no UV
     * shift.
     */
    static boolean writeFunnelFlaps(
            PoseStack input,
            VertexConsumer consumer,
            SuperByteBuffer buffer,
            Vec3 pivot,
            Direction facing,
            float flapness,
            float zOffset,
            int light
    ) {
        // Outside a funnel call this returns before any diagnostics, so such calls are not counted
        // as attempts.
        if (!FunnelGeometryRenderContext.isFunnelCallActive()) {
            return false;
        }
        boolean shadow = BeltGeometryRenderBatch.isShadowPass();
        boolean staticMerge = FunnelGeometryRenderContext.isStaticMergeActive();
        BeltBodyVboDiagnostics.funnelAttempt(shadow, staticMerge);
        // The static-merge case is counted as an attempt but returns false with no fallback reason
        // recorded.
        if (staticMerge) {
            return false;
        }
        if (scratchInUse) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.BUSY);
        }
        // The pivot and offsets feed the pose matrices; rejecting non-finite values here keeps NaN
        // out of every segment.
        if (!Float.isFinite(flapness) || !Float.isFinite(zOffset) || facing == null || !finite(pivot)) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.INVALID_INPUT);
        }
        if (!(buffer instanceof BeltBodyVboSource source)) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_SOURCE);
        }
        // Flap packing passes zero UV offsets, so only sources whose base offset and scroll are
        // both exactly zero render correctly.
        if (!supportsSource(source) || !hasUnshiftedUvs(source)) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_SOURCE_STATE);
        }
        // A non-null writer also means the consumer passed the IrisExtendedBufferBuilder checks,
        // which the cast below relies on.
        VertexBufferWriter writer = targetWriter(consumer);
        if (writer == null) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_TARGET);
        }
        BakedTemplate baked = getOrBake(source);
        // Checked again because the source's vertex count is read afresh and must match the
        // template's per-vertex indexing in packInstance.
        if (baked == null || baked.vertexCount != source.stellar$beltVertexCount()) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.INVALID_TEMPLATE);
        }
        final int totalVertexCount;
        final long byteCount;
        try {
            // Four segments per draw; multiplyExact turns int or long overflow into a fallback. A
            // 96-vertex template gives 384 vertices and 19968 bytes.
            totalVertexCount = Math.multiplyExact(baked.vertexCount, 4);
            byteCount = Math.multiplyExact((long) totalVertexCount, TERRAIN_STRIDE);
        } catch (ArithmeticException ignored) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.INVALID_TEMPLATE);
        }
        if (byteCount <= 0L || byteCount > MAX_PACKED_BYTES) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.BUDGET);
        }
        IrisExtendedBufferBuilder extended = (IrisExtendedBufferBuilder) consumer;
        // Set before the scratch is acquired; the finally clause clears it on every exit,
        // including each fallback return inside the loop.
        scratchInUse = true;
        try {
            ByteBuffer destination = acquireScratch((int) byteCount);
            float facingAngle = AngleHelper.horizontalAngle(facing.getOpposite());
            // Rotates about the block centre so the flaps face away from facing, then shifts
            // slightly along x and by zOffset along z. Later segments build on this base.
            FLAP_BASE_POSE.set(input.last().pose())
                    .translate(0.5f, 0.5f, 0.5f)
                    .rotateY(facingAngle * DEGREES_TO_RADIANS)
                    .translate(-0.5f, -0.5f, -0.5f)
                    .translate(0.0046875f, 0.0f, zOffset);
            // Each segment is shifted by -0.190625 per index along x, then rotated about the pivot
            // by its own flap angle, then multiplied by the mesh's local pose. Segment 2 of a
            // 96-vertex template fills vertices 192 to 287, starting at byte 9984.
            for (int segment = 0; segment < 4; segment++) {
                float angle = FlapStuffs.flapAngle(flapness, segment);
                COMBINED_POSE.set(FLAP_BASE_POSE)
                        .translate(-0.190625f * segment, 0.0f, 0.0f)
                        .translate((float) pivot.x, (float) pivot.y, (float) pivot.z)
                        .rotateX(angle * DEGREES_TO_RADIANS)
                        .translate((float) -pivot.x, (float) -pivot.y, (float) -pivot.z)
                        .mul(source.stellar$beltLocalPose());
                // The pose is checked per segment because each angle differs. A failure in a later
                // segment returns without committing, so earlier packed segments are discarded.
                if (!isPositiveUniformAffine(COMBINED_POSE)
                        || !packInstance(
                        baked,
                        source,
                        COMBINED_POSE,
                        destination,
                        segment * baked.vertexCount,
                        0.0f,
                        0.0f,
                        true,
                        light,
                        extended
                )) {
                    return BeltBodyVboDiagnostics.bulkFallback(
                            BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_OUTPUT_STATE
                    );
                }
            }
            // Only reached once all four segments are packed, so either the whole funnel is pushed
            // or nothing is.
            commit(buffer, writer, destination, totalVertexCount);
            BeltBodyVboDiagnostics.funnelHit(shadow);
            return true;
        } finally {
            scratchInUse = false;
        }
    }

    /**
     * Off the render thread it queues itself with RenderSystem and returns, so the cache and
     * scratch are only touched on the render thread.
     */
    public static void onResourceReload() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BeltBulkVertexWriter::onResourceReload);
            return;
        }
        CACHE.clear();
        cacheBytes = 0L;
        // If a write is in progress the buffer is kept; it stays allocated for reuse by later
        // calls.
        if (packedScratch != null && !scratchInUse) {
            MemoryUtil.memFree(packedScratch);
            packedScratch = null;
        }
    }

    /**
     * Packs one belt instance with the source's UV offset plus scroll, keeping each vertex's own
     * light. It records its own fallback reasons and returns true only after commit.
     */
    private static boolean writeSingle(
            SuperByteBuffer buffer,
            BeltBodyVboSource source,
            PoseStack input,
            VertexConsumer consumer
    ) {
        if (scratchInUse) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.BUSY);
        }
        if (!supportsSource(source)) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_SOURCE_STATE);
        }
        VertexBufferWriter writer = targetWriter(consumer);
        if (writer == null) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_TARGET);
        }
        BakedTemplate baked = getOrBake(source);
        if (baked == null || baked.vertexCount != source.stellar$beltVertexCount()) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.INVALID_TEMPLATE);
        }
        final long byteCount;
        try {
            // Done in long arithmetic so a huge vertex count cannot wrap to a small positive int
            // before the budget check.
            byteCount = Math.multiplyExact((long) baked.vertexCount, TERRAIN_STRIDE);
        } catch (ArithmeticException ignored) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.INVALID_TEMPLATE);
        }
        if (byteCount <= 0L || byteCount > MAX_PACKED_BYTES) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.BUDGET);
        }
        // Base offset plus scroll is added to every vertex UV and to each quad's mid UV in
        // packInstance.
        float uOffset = source.stellar$beltBaseUOffset() + source.stellar$beltScrollU();
        float vOffset = source.stellar$beltBaseVOffset() + source.stellar$beltScrollV();
        if (!Float.isFinite(uOffset) || !Float.isFinite(vOffset)) {
            return BeltBodyVboDiagnostics.bulkFallback(BeltBodyVboDiagnostics.BulkFallback.INVALID_INPUT);
        }
        IrisExtendedBufferBuilder extended = (IrisExtendedBufferBuilder) consumer;
        scratchInUse = true;
        try {
            // Outer pose times local pose, so a vertex gets the local pose first and the pose
            // stack second.
            COMBINED_POSE.set(input.last().pose()).mul(source.stellar$beltLocalPose());
            if (!isPositiveUniformAffine(COMBINED_POSE)) {
                return BeltBodyVboDiagnostics.bulkFallback(
                        BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_OUTPUT_STATE
                );
            }
            ByteBuffer destination = acquireScratch((int) byteCount);
            if (!packInstance(
                    baked,
                    source,
                    COMBINED_POSE,
                    destination,
                    0,
                    uOffset,
                    vOffset,
                    false,
                    0,
                    extended
            )) {
                return BeltBodyVboDiagnostics.bulkFallback(
                        BeltBodyVboDiagnostics.BulkFallback.UNSUPPORTED_OUTPUT_STATE
                );
            }
            commit(buffer, writer, destination, baked.vertexCount);
            return true;
        } finally {
            scratchInUse = false;
        }
    }

    /**
     * Quads need a positive count divisible by four; (vertexCount & 3) == 0 tests that, so 6 fails
     * and 8 passes. The source must also report persistent UVs and no dynamic level light.
     */
    static boolean supportsSource(BeltBodyVboSource source) {
        int vertexCount = source.stellar$beltVertexCount();
        return vertexCount > 0
                && (vertexCount & 3) == 0
                && source.stellar$beltSupportsPersistentUv()
                && !source.stellar$beltUsesDynamicLevelLight();
    }

    /**
     * Exact comparison with zero: any non-zero base offset or scroll, however small, makes the
     * funnel path fall back.
     */
    private static boolean hasUnshiftedUvs(BeltBodyVboSource source) {
        return source.stellar$beltBaseUOffset() == 0.0f
                && source.stellar$beltBaseVOffset() == 0.0f
                && source.stellar$beltScrollU() == 0.0f
                && source.stellar$beltScrollV() == 0.0f;
    }

    static boolean supportsTarget(VertexConsumer consumer) {
        return targetWriter(consumer) != null;
    }

    /**
     * Returns a bulk writer only for a BufferBuilder that is also an IrisExtendedBufferBuilder in
     * the exact state the packed bytes assume, and otherwise null.
     */
    private static VertexBufferWriter targetWriter(VertexConsumer consumer) {
        if (!TERRAIN_LAYOUT_VALID
                || !(consumer instanceof BufferBuilder builder)
                || !(builder instanceof IrisExtendedBufferBuilder extended)) {
            return null;
        }
        VertexFormat format = extended.iris$format();
        // Requires the terrain format at the expected stride, quad mode, extending and terrain
        // flags set, normal/UV1 injection off, and no vertices written yet.
        if (format != IrisVertexFormats.TERRAIN
                || format.getVertexSize() != TERRAIN_STRIDE
                || extended.iris$mode() != VertexFormat.Mode.QUADS
                || !extended.iris$extending()
                || !extended.iris$isTerrain()
                || extended.iris$injectNormalAndUV1()
                || extended.iris$vertexCount() != 0) {
            return null;
        }
        // The bridge may still return null, which callers treat the same as an unsupported target.
        return SodiumVertexBufferBridge.tryOf(builder);
    }

    /**
     * Transforms one template instance by pose and writes it starting at firstVertex. The first
     * non-finite value or overlaid vertex makes it return false, with earlier vertices already
     * written to destination.
     */
    private static boolean packInstance(
            BakedTemplate baked,
            BeltBodyVboSource source,
            Matrix4f pose,
            ByteBuffer destination,
            int firstVertex,
            float uOffset,
            float vOffset,
            boolean overrideLight,
            int packedLight,
            IrisExtendedBufferBuilder extended
    ) {
        // Inverse-transpose of the pose's upper 3x3. For the rotation-and-uniform-scale poses
        // allowed here it equals the rotation divided by the scale, so with scale 2 the normals
        // come out at half length and are renormalized below.
        COMBINED_NORMAL.set(pose).invert().transpose();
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
        float nm00 = COMBINED_NORMAL.m00();
        float nm01 = COMBINED_NORMAL.m01();
        float nm02 = COMBINED_NORMAL.m02();
        float nm10 = COMBINED_NORMAL.m10();
        float nm11 = COMBINED_NORMAL.m11();
        float nm12 = COMBINED_NORMAL.m12();
        float nm20 = COMBINED_NORMAL.m20();
        float nm21 = COMBINED_NORMAL.m21();
        float nm22 = COMBINED_NORMAL.m22();
        // Normal, tangent and mid UV are computed once per quad and shared by its four corners.
        for (int quad = 0; quad < baked.vertexCount / 4; quad++) {
            int quadOffset = quad * BakedTemplate.FLOATS_PER_QUAD;
            float sourceNx = baked.quadData[quadOffset + BakedTemplate.NORMAL_X];
            float sourceNy = baked.quadData[quadOffset + BakedTemplate.NORMAL_Y];
            float sourceNz = baked.quadData[quadOffset + BakedTemplate.NORMAL_Z];
            // The tangent also goes through the normal matrix; under uniform scale that matrix is
            // proportional to the pose rotation, so the direction is the same as through the pose.
            float nx = nm00 * sourceNx + nm10 * sourceNy + nm20 * sourceNz;
            float ny = nm01 * sourceNx + nm11 * sourceNy + nm21 * sourceNz;
            float nz = nm02 * sourceNx + nm12 * sourceNy + nm22 * sourceNz;
            float normalLengthSquared = nx * nx + ny * ny + nz * nz;
            // A zero-length result is left unscaled to avoid dividing by zero; the finite check
            // below still accepts it.
            if (normalLengthSquared != 0.0f) {
                float inverseLength = (float) (1.0D / Math.sqrt(normalLengthSquared));
                nx *= inverseLength;
                ny *= inverseLength;
                nz *= inverseLength;
            }
            float sourceTx = baked.quadData[quadOffset + BakedTemplate.TANGENT_X];
            float sourceTy = baked.quadData[quadOffset + BakedTemplate.TANGENT_Y];
            float sourceTz = baked.quadData[quadOffset + BakedTemplate.TANGENT_Z];
            float tx = nm00 * sourceTx + nm10 * sourceTy + nm20 * sourceTz;
            float ty = nm01 * sourceTx + nm11 * sourceTy + nm21 * sourceTz;
            float tz = nm02 * sourceTx + nm12 * sourceTy + nm22 * sourceTz;
            float tangentLengthSquared = tx * tx + ty * ty + tz * tz;
            if (tangentLengthSquared != 0.0f) {
                float inverseLength = (float) (1.0D / Math.sqrt(tangentLengthSquared));
                tx *= inverseLength;
                ty *= inverseLength;
                tz *= inverseLength;
            }
            if (!finite(nx, ny, nz) || !finite(tx, ty, tz)) {
                return false;
            }
            // The normal is packed with w 0, while the tangent carries the baked handedness sign
            // as its w.
            int normal = PackedNormal.pack(nx, ny, nz, 0.0f);
            int tangent = PackedNormal.pack(tx, ty, tz, baked.quadData[quadOffset + BakedTemplate.TANGENT_W]);
            float midU = baked.quadData[quadOffset + BakedTemplate.MID_U] + uOffset;
            float midV = baked.quadData[quadOffset + BakedTemplate.MID_V] + vOffset;
            for (int corner = 0; corner < 4; corner++) {
                int vertex = quad * 4 + corner;
                int floatOffset = vertex * BakedTemplate.FLOATS_PER_VERTEX;
                float x = baked.vertexData[floatOffset + BakedTemplate.X];
                float y = baked.vertexData[floatOffset + BakedTemplate.Y];
                float z = baked.vertexData[floatOffset + BakedTemplate.Z];
                float transformedX = pm00 * x + pm10 * y + pm20 * z + pm30;
                float transformedY = pm01 * x + pm11 * y + pm21 * z + pm31;
                float transformedZ = pm02 * x + pm12 * y + pm22 * z + pm32;
                float u = baked.vertexData[floatOffset + BakedTemplate.U] + uOffset;
                float v = baked.vertexData[floatOffset + BakedTemplate.V] + vOffset;
                // The terrain layout has no overlay field, so any vertex using an overlay other
                // than NO_OVERLAY aborts the bulk path instead of losing that overlay.
                if (!finite(transformedX, transformedY, transformedZ)
                        || !Float.isFinite(u)
                        || !Float.isFinite(v)
                        || source.stellar$beltOverlay(vertex) != OverlayTexture.NO_OVERLAY) {
                    return false;
                }
                // Light comes from the source per vertex; with overrideLight it is combined with
                // packedLight through SuperByteBuffer.maxLight.
                int resolvedLight = source.stellar$beltLight(vertex);
                if (overrideLight) {
                    resolvedLight = SuperByteBuffer.maxLight(resolvedLight, packedLight);
                }
                // Block id, render type and local block position come from the builder's current
                // Iris state, so all vertices of one call share them.
                writeVertex(
                        destination,
                        firstVertex + vertex,
                        transformedX,
                        transformedY,
                        transformedZ,
                        source.stellar$beltColor(vertex),
                        u,
                        v,
                        resolvedLight,
                        normal,
                        extended.iris$currentBlock(),
                        extended.iris$currentRenderType(),
                        midU,
                        midV,
                        tangent,
                        computeMidBlock(
                                transformedX,
                                transformedY,
                                transformedZ,
                                extended.iris$currentLocalPosX(),
                                extended.iris$currentLocalPosY(),
                                extended.iris$currentLocalPosZ()
                        )
                );
            }
        }
        return true;
    }

    /**
     * Limits the scratch to exactly vertexCount * 52 bytes starting at position 0, pushes that
     * range through the Sodium bridge in the terrain format, then calls reset on the source buffer
     * after the push.
     */
    private static void commit(
            SuperByteBuffer buffer,
            VertexBufferWriter writer,
            ByteBuffer destination,
            int vertexCount
    ) {
        destination.position(0);
        destination.limit(Math.multiplyExact(vertexCount, TERRAIN_STRIDE));
        // The bridge gets a MemoryStack frame that try-with-resources pops when the push returns.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SodiumVertexBufferBridge.push(
                    writer,
                    stack,
                    MemoryUtil.memAddress(destination),
                    vertexCount,
                    IrisVertexFormats.TERRAIN
            );
        }
        buffer.reset();
    }

    /**
     * Returns the cached template for the mesh identity, or bakes and caches a new one. A null
     * identity, a failed bake or a template over the byte limit returns null and caches nothing,
     * so that source is re-baked on every call.
     */
    static BakedTemplate getOrBake(BeltBodyVboSource source) {
        Object identity = source.stellar$beltMeshIdentity();
        if (identity == null) {
            return null;
        }
        BakedTemplate cached = CACHE.get(identity);
        if (cached != null && cached.vertexCount == source.stellar$beltVertexCount()) {
            return cached;
        }
        // An entry whose vertex count no longer matches is dropped and its bytes subtracted before
        // rebaking, keeping cacheBytes in step with the map.
        if (cached != null) {
            CACHE.remove(identity);
            cacheBytes -= cached.payloadBytes;
        }
        BakedTemplate baked = bake(source);
        if (baked == null || baked.payloadBytes > MAX_CACHE_BYTES) {
            return null;
        }
        // Clears everything when full: with 32 entries cached, the 33rd insert leaves the map
        // holding only the new template.
        if (CACHE.size() >= MAX_CACHE_ENTRIES || cacheBytes + baked.payloadBytes > MAX_CACHE_BYTES) {
            CACHE.clear();
            cacheBytes = 0L;
        }
        CACHE.put(identity, baked);
        cacheBytes += baked.payloadBytes;
        return baked;
    }

    /**
     * Copies positions and UVs from the source, rejecting non-finite values, then derives per-quad
     * data. A 96-vertex mesh gives 480 vertex floats and 216 quad floats, so payloadBytes is 2784.
     */
    private static BakedTemplate bake(BeltBodyVboSource source) {
        int vertexCount = source.stellar$beltVertexCount();
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            return null;
        }
        float[] vertexData = new float[vertexCount * BakedTemplate.FLOATS_PER_VERTEX];
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int offset = vertex * BakedTemplate.FLOATS_PER_VERTEX;
            float x = source.stellar$beltX(vertex);
            float y = source.stellar$beltY(vertex);
            float z = source.stellar$beltZ(vertex);
            float u = source.stellar$beltU(vertex);
            float v = source.stellar$beltV(vertex);
            if (!finite(x, y, z) || !Float.isFinite(u) || !Float.isFinite(v)) {
                return null;
            }
            vertexData[offset + BakedTemplate.X] = x;
            vertexData[offset + BakedTemplate.Y] = y;
            vertexData[offset + BakedTemplate.Z] = z;
            vertexData[offset + BakedTemplate.U] = u;
            vertexData[offset + BakedTemplate.V] = v;
        }
        // One failed quad discards the whole template, so getOrBake returns null and the caller
        // falls back.
        float[] quadData = new float[(vertexCount / 4) * BakedTemplate.FLOATS_PER_QUAD];
        for (int quad = 0; quad < vertexCount / 4; quad++) {
            if (!bakeQuad(vertexData, quadData, quad)) {
                return null;
            }
        }
        long payloadBytes = (vertexData.length + quadData.length) * 4L;
        return new BakedTemplate(vertexCount, vertexData, quadData, payloadBytes);
    }

    /**
     * Computes a quad's normal from the cross product of its diagonals, v0 to v2 and v1 to v3. A
     * zero-area or non-finite quad returns false.
     */
    private static boolean bakeQuad(float[] vertices, float[] quads, int quad) {
        int vertex0 = quad * 4 * BakedTemplate.FLOATS_PER_VERTEX;
        int vertex1 = vertex0 + BakedTemplate.FLOATS_PER_VERTEX;
        int vertex2 = vertex1 + BakedTemplate.FLOATS_PER_VERTEX;
        int vertex3 = vertex2 + BakedTemplate.FLOATS_PER_VERTEX;
        float x0 = vertices[vertex0 + BakedTemplate.X];
        float y0 = vertices[vertex0 + BakedTemplate.Y];
        float z0 = vertices[vertex0 + BakedTemplate.Z];
        float x1 = vertices[vertex1 + BakedTemplate.X];
        float y1 = vertices[vertex1 + BakedTemplate.Y];
        float z1 = vertices[vertex1 + BakedTemplate.Z];
        float x2 = vertices[vertex2 + BakedTemplate.X];
        float y2 = vertices[vertex2 + BakedTemplate.Y];
        float z2 = vertices[vertex2 + BakedTemplate.Z];
        float x3 = vertices[vertex3 + BakedTemplate.X];
        float y3 = vertices[vertex3 + BakedTemplate.Y];
        float z3 = vertices[vertex3 + BakedTemplate.Z];
        float u0 = vertices[vertex0 + BakedTemplate.U];
        float v0 = vertices[vertex0 + BakedTemplate.V];
        float u1 = vertices[vertex1 + BakedTemplate.U];
        float v1 = vertices[vertex1 + BakedTemplate.V];
        float u2 = vertices[vertex2 + BakedTemplate.U];
        float v2 = vertices[vertex2 + BakedTemplate.V];
        float u3 = vertices[vertex3 + BakedTemplate.U];
        float v3 = vertices[vertex3 + BakedTemplate.V];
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
        if (normalLength <= 0.0f || !Float.isFinite(normalLength)) {
            return false;
        }
        nx /= normalLength;
        ny /= normalLength;
        nz /= normalLength;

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
        // Tangent from the UV deltas of edges v0 to v1 and v0 to v2. The denominator is zero when
        // those UV deltas are parallel, in which case no tangent exists.
        float denominator = deltaU1 * deltaV2 - deltaU2 * deltaV1;
        if (denominator == 0.0f || !Float.isFinite(denominator)) {
            return false;
        }

        float factor = 1.0f / denominator;
        float tx = factor * (deltaV2 * edge1x - deltaV1 * edge2x);
        float ty = factor * (deltaV2 * edge1y - deltaV1 * edge2y);
        float tz = factor * (deltaV2 * edge1z - deltaV1 * edge2z);
        float tangentLength = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (tangentLength <= 0.0f || !Float.isFinite(tangentLength)) {
            return false;
        }
        tx /= tangentLength;
        ty /= tangentLength;
        tz /= tangentLength;

        // The UV bitangent is compared with tangent cross normal. If they point the same way
        // tangentW is 1, and if opposite, as with a mirrored UV mapping, it is -1.
        float bx = factor * (-deltaU2 * edge1x + deltaU1 * edge2x);
        float by = factor * (-deltaU2 * edge1y + deltaU1 * edge2y);
        float bz = factor * (-deltaU2 * edge1z + deltaU1 * edge2z);
        float bitangentLength = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        if (bitangentLength <= 0.0f || !Float.isFinite(bitangentLength)) {
            return false;
        }
        bx /= bitangentLength;
        by /= bitangentLength;
        bz /= bitangentLength;
        float predictedBx = ty * nz - tz * ny;
        float predictedBy = tz * nx - tx * nz;
        float predictedBz = tx * ny - ty * nx;
        float tangentW = bx * predictedBx + by * predictedBy + bz * predictedBz < 0.0f ? -1.0f : 1.0f;

        int offset = quad * BakedTemplate.FLOATS_PER_QUAD;
        // The mid UV is the plain average of the four corner UVs; packInstance adds the draw's UV
        // offset to it.
        quads[offset + BakedTemplate.MID_U] = (u0 + u1 + u2 + u3) * 0.25f;
        quads[offset + BakedTemplate.MID_V] = (v0 + v1 + v2 + v3) * 0.25f;
        quads[offset + BakedTemplate.NORMAL_X] = nx;
        quads[offset + BakedTemplate.NORMAL_Y] = ny;
        quads[offset + BakedTemplate.NORMAL_Z] = nz;
        quads[offset + BakedTemplate.TANGENT_X] = tx;
        quads[offset + BakedTemplate.TANGENT_Y] = ty;
        quads[offset + BakedTemplate.TANGENT_Z] = tz;
        quads[offset + BakedTemplate.TANGENT_W] = tangentW;
        return true;
    }

    /**
     * Allocates on first use and grows only when too small, never shrinking. The order call makes
     * writeVertex's float and int writes use native byte order.
     */
    private static ByteBuffer acquireScratch(int byteCount) {
        if (packedScratch == null) {
            packedScratch = MemoryUtil.memAlloc(scratchCapacity(byteCount)).order(ByteOrder.nativeOrder());
        } else if (packedScratch.capacity() < byteCount) {
            packedScratch = MemoryUtil.memRealloc(packedScratch, scratchCapacity(byteCount))
                    .order(ByteOrder.nativeOrder());
        }
        // clear sets the position to 0, and the limit is then set to the requested size;
        // writeVertex uses absolute puts, which must stay below this limit.
        packedScratch.clear();
        packedScratch.limit(byteCount);
        return packedScratch;
    }

    /**
     * Doubles from 4096 until the request fits: 19968 bytes gives 32768. Callers pass at most
     * 1048576 bytes, so the result never exceeds that.
     */
    private static int scratchCapacity(int requiredBytes) {
        int capacity = MIN_SCRATCH_BYTES;
        while (capacity < requiredBytes) {
            capacity <<= 1;
        }
        return capacity;
    }

    /**
     * Writes one vertex with absolute puts at vertex * 52, leaving the buffer position unchanged.
     * Field offsets match the element offsets confirmed in validateTerrainLayout.
     */
    private static void writeVertex(
            ByteBuffer destination,
            int vertex,
            float x,
            float y,
            float z,
            int color,
            float u,
            float v,
            int light,
            int normal,
            short currentBlock,
            short currentRenderType,
            float midU,
            float midV,
            int tangent,
            int midBlock
    ) {
        int offset = vertex * TERRAIN_STRIDE;
        destination.putFloat(offset, x);
        destination.putFloat(offset + 4, y);
        destination.putFloat(offset + 8, z);
        destination.putInt(offset + 12, color);
        destination.putFloat(offset + 16, u);
        destination.putFloat(offset + 20, v);
        destination.putInt(offset + 24, light);
        destination.putInt(offset + 28, normal);
        destination.putShort(offset + 32, currentBlock);
        destination.putShort(offset + 34, currentRenderType);
        destination.putFloat(offset + 36, midU);
        destination.putFloat(offset + 40, midV);
        destination.putInt(offset + 44, tangent);
        destination.putInt(offset + 48, midBlock);
    }

    /**
     * Offset from the transformed vertex to the centre of the builder's current local block
     * position.
     */
    private static int computeMidBlock(
            float x,
            float y,
            float z,
            int localPosX,
            int localPosY,
            int localPosZ
    ) {
        return packMidBlock(
                localPosX + 0.5f - x,
                localPosY + 0.5f - y,
                localPosZ + 0.5f - z
        );
    }

    /**
     * Each axis is scaled by 64, truncated toward zero and masked to one byte, then placed in
     * bytes 0, 1 and 2 with the top byte zero. Offsets (-0.25, 0.5, 0) give 0xF0, 0x20 and 0, so
     * the result is 0x000020F0.
     */
    private static int packMidBlock(float x, float y, float z) {
        return (int) (x * 64.0f) & 0xFF
                | (((int) (y * 64.0f)) & 0xFF) << 8
                | (((int) (z * 64.0f)) & 0xFF) << 16;
    }

    /**
     * Accepts only an affine pose whose three axes have equal length and are mutually orthogonal,
     * with a positive determinant. Scale 2 passes (squared lengths 4, 4, 4), while scale (2, 1, 1)
     * and scale -1 are rejected.
     */
    static boolean isPositiveUniformAffine(Matrix4f pose) {
        if (!finite(pose)
                || !near(pose.m03(), 0.0f)
                || !near(pose.m13(), 0.0f)
                || !near(pose.m23(), 0.0f)
                || !near(pose.m33(), 1.0f)) {
            return false;
        }
        float xLengthSquared = square(pose.m00()) + square(pose.m01()) + square(pose.m02());
        float yLengthSquared = square(pose.m10()) + square(pose.m11()) + square(pose.m12());
        float zLengthSquared = square(pose.m20()) + square(pose.m21()) + square(pose.m22());
        // Squared length at most 0.0001 rejects scales of about 0.01 or less.
        if (xLengthSquared <= MATRIX_EPSILON
                || !nearRelative(xLengthSquared, yLengthSquared)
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
     * Confirms the terrain format's element order and byte offsets match writeVertex's fixed
     * offsets; any difference disables the bulk path.
     */
    private static boolean validateTerrainLayout() {
        VertexFormat format = IrisVertexFormats.TERRAIN;
        List<VertexFormatElement> elements = format.getElements();
        return format.getVertexSize() == TERRAIN_STRIDE
                && elements.size() == 9
                && elements.get(0) == VertexFormatElement.POSITION
                && format.getOffset(VertexFormatElement.POSITION) == 0
                && elements.get(1) == VertexFormatElement.COLOR
                && format.getOffset(VertexFormatElement.COLOR) == 12
                && elements.get(2) == VertexFormatElement.UV0
                && format.getOffset(VertexFormatElement.UV0) == 16
                && elements.get(3) == VertexFormatElement.UV2
                && format.getOffset(VertexFormatElement.UV2) == 24
                && elements.get(4) == VertexFormatElement.NORMAL
                && format.getOffset(VertexFormatElement.NORMAL) == 28
                && elements.get(5) == IrisVertexFormats.ENTITY_ELEMENT
                && format.getOffset(IrisVertexFormats.ENTITY_ELEMENT) == 32
                && elements.get(6) == IrisVertexFormats.MID_TEXTURE_ELEMENT
                && format.getOffset(IrisVertexFormats.MID_TEXTURE_ELEMENT) == 36
                && elements.get(7) == IrisVertexFormats.TANGENT_ELEMENT
                && format.getOffset(IrisVertexFormats.TANGENT_ELEMENT) == 44
                && elements.get(8) == IrisVertexFormats.MID_BLOCK_ELEMENT
                && format.getOffset(IrisVertexFormats.MID_BLOCK_ELEMENT) == 48;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private static boolean finite(float x, float y, float z) {
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
    }

    private static boolean finite(Matrix4f pose) {
        return Float.isFinite(pose.m00()) && Float.isFinite(pose.m01()) && Float.isFinite(pose.m02())
                && Float.isFinite(pose.m03()) && Float.isFinite(pose.m10()) && Float.isFinite(pose.m11())
                && Float.isFinite(pose.m12()) && Float.isFinite(pose.m13()) && Float.isFinite(pose.m20())
                && Float.isFinite(pose.m21()) && Float.isFinite(pose.m22()) && Float.isFinite(pose.m23())
                && Float.isFinite(pose.m30()) && Float.isFinite(pose.m31()) && Float.isFinite(pose.m32())
                && Float.isFinite(pose.m33());
    }

    private static boolean near(float value, float expected) {
        return Math.abs(value - expected) <= MATRIX_EPSILON;
    }

    /**
     * The tolerance is 0.0001 for values up to magnitude 1 and grows with magnitude beyond that,
     * so 100 and 100.005 are near (tolerance 0.01).
     */
    private static boolean nearRelative(float value, float expected) {
        return Math.abs(value - expected) <= MATRIX_EPSILON * Math.max(
                1.0f,
                Math.max(Math.abs(value), Math.abs(expected))
        );
    }

    private static float square(float value) {
        return value * value;
    }

    /**
     * Baked data for one mesh: five floats per vertex (x, y, z, u, v) and nine per quad. The
     * arrays are stored as given and are shared through the cache.
     */
    static final class BakedTemplate {
        static final int X = 0;
        static final int Y = 1;
        static final int Z = 2;
        static final int U = 3;
        static final int V = 4;
        static final int FLOATS_PER_VERTEX = 5;
        /**
         * Indices into one quad's nine-float block in quadData, read by packInstance and written
         * by bakeQuad.
         */
        static final int MID_U = 0;
        static final int MID_V = 1;
        static final int NORMAL_X = 2;
        static final int NORMAL_Y = 3;
        static final int NORMAL_Z = 4;
        static final int TANGENT_X = 5;
        static final int TANGENT_Y = 6;
        static final int TANGENT_Z = 7;
        static final int TANGENT_W = 8;
        static final int FLOATS_PER_QUAD = 9;

        final int vertexCount;
        final float[] vertexData;
        final float[] quadData;
        /**
         * Counts only the float array contents at 4 bytes each and is used for the cache byte
         * limit.
         */
        final long payloadBytes;

        private BakedTemplate(
                int vertexCount,
                float[] vertexData,
                float[] quadData,
                long payloadBytes
        ) {
            this.vertexCount = vertexCount;
            this.vertexData = vertexData;
            this.quadData = quadData;
            this.payloadBytes = payloadBytes;
        }
    }
}
