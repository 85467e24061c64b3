/*
 * Batches solid-layer belt body meshes into GPU-instanced draws. Each frame, captureBufferContext
 * picks a queue keyed by owner and render type for the current vertex consumer.
 * renderPreparedDynamic and renderFixed then resolve a template Entry (VAO, VBO and IBO built once
 * per mesh identity and color/light/overlay key) and append an 80-byte instance record to that
 * entry's Bucket in the queue. drawQueued uploads every active bucket into one stream buffer and
 * issues one instanced draw per bucket, falling back to BeltShadowInstanceReplay for anything left
 * undrawn. beginFrame resets per-frame counts and evicts idle queues; clearWorld frees all GL
 * objects and bumps generation so every Prepared handle must resolve again.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.createmod.catnip.render.SuperByteBuffer;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class BeltMainInstanceCache {
    /**
     * VERTEX_STRIDE matches the template layout written in build (offsets 0 to 63). INSTANCE_INTS
     * times 4 gives INSTANCE_STRIDE. MAX_ENTRIES caps both the template count and the DIRECT map.
     * Queues untouched for QUEUE_IDLE_FRAMES frames are freed in beginFrame.
     */
    private static final int VERTEX_STRIDE = 64, INSTANCE_INTS = 20, INSTANCE_STRIDE = 80, MAX_ENTRIES = 2048, MAX_OWNERS = 32, QUEUE_IDLE_FRAMES = 240;
    /**
     * MAX_INSTANCES limits pending instances across all queues. MAX_QUEUE_INTS limits the summed
     * capacity of every bucket array, tracked in queueInts.
     */
    private static final int MAX_INSTANCES = 262144, MAX_QUEUE_INTS = 10_485_760;
    /**
     * Keyed by mesh identity (reference equality), then by the color, light and overlay keys the
     * template was baked with.
     */
    private static final Map<Object, Map<Attributes, Entry>> TEMPLATES = new java.util.IdentityHashMap<>();
    /**
     * Owner to render type to queue. Owners compare by reference; render types use equals through
     * the inner HashMap.
     */
    private static final Map<Object, Map<RenderType, Queue>> OWNERS = new java.util.IdentityHashMap<>();
    /**
     * Holds Prepared handles for callers of the two-argument overload, keyed by buffer reference.
     */
    private static final Map<SuperByteBuffer, Prepared> DIRECT = new java.util.IdentityHashMap<>();
    /**
     * Shared scratch matrix reused by every dynamic submission, so that path is not reentrant.
     */
    private static final Matrix4f POSE = new Matrix4f();
    /**
     * lastConsumer through lastQueue cache the last captured context; canSubmit accepts only the
     * consumer captured here, and only when a queue was resolved for it.
     */
    private static VertexConsumer lastConsumer;
    private static Object lastOwner;
    private static RenderType lastRenderType;
    private static Queue lastQueue;
    /**
     * Pipeline seen by the last beginFrame; templates depend on its shader's attribute locations,
     * so a change clears everything.
     */
    private static Object pipeline;
    private static ShaderInstance shader;
    /**
     * Once set, canSubmit refuses all submissions until clearWorld resets it.
     */
    private static boolean disabled;
    /**
     * pending counts instances queued but not yet drawn or replayed; buildsThisFrame and
     * uploadNanos drive the per-frame build budget in resolve.
     */
    private static int entries, pending, queueInts, instanceBuffer, buildsThisFrame;
    /**
     * geometryBytes sums each live template's estimated footprint, 134 bytes per vertex as
     * computed in build.
     */
    private static long generation = 1L, frame, geometryBytes, uploadNanos;
    /**
     * Off-heap staging buffer for instance data, reused across draws and grown to a power of two.
     */
    private static ByteBuffer upload;
    private static long queued, drawn, builds, draws, replayed, directHits, uploadedBytes, lastLog = System.nanoTime();

    private BeltMainInstanceCache() {
    }

    /**
     * Must run once per frame before any capture or submission, because frame drives idle eviction
     * and the two-frame reuse guard in makeRoom.
     */
    public static void beginFrame() {
        var current = BeltMainInstanceShader.currentPipeline();
        if (pipeline != current) { clearWorld(); pipeline = current; }
        // A nonzero count means instances were queued in the last frame but never passed through
        // drawQueued; instancing is switched off until clearWorld.
        if (pending != 0) {
            disabled = true;
            StellarCreateOptimization.LOGGER.warn("Unflushed belt MAIN instances: {}; disabling instances", pending);
        }
        frame++;
        for (var ownerIt = OWNERS.values().iterator(); ownerIt.hasNext();) {
            var queues = ownerIt.next();
            for (var queueIt = queues.values().iterator(); queueIt.hasNext();) {
                var queue = queueIt.next();
                // Buckets keep their arrays for reuse; only counts and the active list reset.
                for (var bucket : queue.active) bucket.count = 0;
                queue.active.clear();
                // Example: a queue last touched at frame 100 is dropped at frame 340. Its bucket
                // capacity is given back to queueInts.
                if (frame - queue.lastTouchedFrame >= QUEUE_IDLE_FRAMES) {
                    for (var bucket : queue.buckets.values()) queueInts -= bucket.data.length;
                    queue.buckets.clear();
                    queueIt.remove();
                }
            }
            if (queues.isEmpty()) ownerIt.remove();
        }
        pending = buildsThisFrame = 0; uploadNanos = 0L;
        // Forces the first capture of the new frame to resolve its queue instead of taking the
        // fast path.
        lastConsumer = null; lastOwner = null; lastRenderType = null; lastQueue = null;
        long now = System.nanoTime();
        // 30 seconds in nanoseconds; the counters reset whether or not the line was logged.
        if (now - lastLog >= 30_000_000_000L) {
            if (queued != 0 || replayed != 0) StellarCreateOptimization.LOGGER.info("Belt MAIN instances/30s: queued={}, drawn={}, preparedHits={}, builds={}, draws={}, instanceBytes={}, replay={}, residentBytes={}", queued, drawn, directHits, builds, draws, uploadedBytes, replayed, geometryBytes);
            replayed = uploadedBytes = draws = builds = directHits = drawn = queued = 0; lastLog = now;
        }
    }

    /**
     * Records the context that later submissions must match. lastQueue stays null whenever the
     * context cannot be instanced, which makes canSubmit reject every submission until the next
     * capture.
     */
    public static void captureBufferContext(Object owner, RenderType type, VertexConsumer consumer) {
        boolean eligible = BeltBodyVboCompatibility.isAvailable() && !BeltGeometryRenderBatch.isShadowPass();
        // Fast path: same consumer, owner and type as the previous call, with a queue already
        // resolved.
        if (eligible && consumer == lastConsumer && owner == lastOwner && type == lastRenderType && lastQueue != null) return;
        lastConsumer = consumer; lastOwner = owner; lastRenderType = type; lastQueue = null;
        if (!eligible) return;
        RenderType base = type;
        while (base instanceof OuterWrappedRenderType wrapped) base = wrapped.unwrap();
        // Iris wrappers are peeled off only for this check; the queue is still keyed by the
        // wrapped type.
        if (base != RenderType.solid()) return;
        var ownerQueues = OWNERS.get(owner);
        if (ownerQueues == null) {
            // With 32 owners tracked, a new owner gets no queue, so its geometry takes the normal
            // path.
            if (OWNERS.size() >= MAX_OWNERS) return;
            OWNERS.put(owner, ownerQueues = new HashMap<>());
        }
        lastQueue = ownerQueues.computeIfAbsent(type, ignored -> new Queue());
        // Refreshes the idle clock read by beginFrame.
        lastQueue.lastTouchedFrame = frame;
    }

    /**
     * Per-caller memo of a resolved template: the keys it was resolved for, the generation it
     * belongs to, and the bucket cached for the queue it last used.
     */
    public static final class Prepared {
        private Entry entry;
        private Object identity;
        private int color, light, overlay, vertices;
        private long generation;
        private Queue queue;
        private Bucket bucket;
    }

    /**
     * Returns true only when the instance was queued, after which the buffer's CPU data is reset;
     * on false the caller must render the buffer itself.
     */
    public static boolean renderPreparedDynamic(SuperByteBuffer buffer, PoseStack input, VertexConsumer consumer, Prepared prepared) {
        if (canSubmit(consumer) && buffer instanceof BeltBodyVboSource source && BeltBulkVertexWriter.supportsSource(source)) {
            // UVs are the base offset plus the scroll offset. Non-finite values are rejected
            // before anything is queued.
            float u = source.stellar$beltBaseUOffset() + source.stellar$beltScrollU();
            float v = source.stellar$beltBaseVOffset() + source.stellar$beltScrollV();
            // The instance pose is the caller's pose times the source's local pose. Poses that
            // fail the writer's affine check fall back.
            POSE.set(input.last().pose()).mul(source.stellar$beltLocalPose());
            if (!Float.isFinite(u) || !Float.isFinite(v) || !BeltBulkVertexWriter.isPositiveUniformAffine(POSE)) return false;
            if (!resolve(prepared, source) || !enqueue(prepared, POSE, u, v, consumer)) return false;
            buffer.reset(); return true;
        }
        return false;
    }

    /**
     * Same as the four-argument form, but keeps its Prepared in DIRECT.
     */
    public static boolean renderPreparedDynamic(SuperByteBuffer buffer, PoseStack input, VertexConsumer consumer) {
        if (!canSubmit(consumer)) return false;
        var prepared = DIRECT.get(buffer);
        // At 2048 handles the whole map is dropped. Later lookups rebuild handles cheaply, because
        // templates survive in TEMPLATES.
        if (prepared == null) { if (DIRECT.size() >= MAX_ENTRIES) DIRECT.clear(); DIRECT.put(buffer, prepared = new Prepared()); }
        return renderPreparedDynamic(buffer, input, consumer, prepared);
    }

    /**
     * For callers that computed pose, UVs and light themselves. Nothing is rebuilt here: the
     * handle must still be valid and match the source's mesh identity, vertex count and light, or
     * the caller falls back.
     */
    static boolean renderFixed(Prepared prepared, BeltBodyVboSource source, int light, Matrix4f pose, float u, float v, VertexConsumer consumer) {
        if (!canSubmit(consumer) || !valid(prepared) || prepared.light != light
            || prepared.identity != source.stellar$beltMeshIdentity()
            || prepared.vertices != source.stellar$beltVertexCount()
            || !Float.isFinite(u) || !Float.isFinite(v) || !BeltBulkVertexWriter.isPositiveUniformAffine(pose)) return false;
        directHits++; return enqueue(prepared, pose, u, v, consumer);
    }

    /**
     * Gates every submission. The consumer must be the captured one, the captured context must
     * have a queue, the pipeline must be unchanged since beginFrame, and the pending limit must
     * not be reached.
     */
    private static boolean canSubmit(VertexConsumer consumer) {
        if (!BeltBodyVboCompatibility.isAvailable() || disabled || BeltGeometryRenderBatch.isShadowPass()
            || !StellarClientConfig.beltBodyVbo().enabled() || consumer != lastConsumer || lastQueue == null
            || pending >= MAX_INSTANCES || pipeline != BeltMainInstanceShader.currentPipeline()
            || !BeltBulkVertexWriter.supportsTarget(consumer)) return false;
        // The shader is prepared lazily on first use; if preparation fails, instancing is
        // disabled.
        if (shader == null) { shader = BeltMainInstanceShader.prepare(); if (shader == null) { disabled = true; return false; } }
        return true;
    }

    /**
     * A stale generation catches handles from before clearWorld; closed catches templates evicted
     * by makeRoom.
     */
    private static boolean valid(Prepared prepared) {
        return prepared.generation == generation && prepared.entry != null && !prepared.entry.closed;
    }

    /**
     * Reuses the handle when every key still matches. Otherwise it looks up or builds the template
     * for this identity and key set and rebinds the handle.
     */
    private static boolean resolve(Prepared prepared, BeltBodyVboSource source) {
        var identity = source.stellar$beltMeshIdentity();
        if (identity == null) return false;
        int color = source.stellar$beltColorKey(), light = source.stellar$beltLightKey();
        int overlay = source.stellar$beltOverlayKey(); int vertices = source.stellar$beltVertexCount();
        if (valid(prepared) && prepared.identity == identity && prepared.color == color
            && prepared.light == light && prepared.overlay == overlay && prepared.vertices == vertices) {
            directHits++; return true;
        }
        var key = new Attributes(color, light, overlay);
        var variants = TEMPLATES.get(identity);
        var entry = variants == null ? null : variants.get(key);
        // An existing template for the same identity and keys but a different vertex count is
        // refused, not replaced.
        if (entry != null && entry.vertices != vertices) return false;
        if (entry == null) {
            // At most 16 builds, or the configured upload time, per frame. Refused geometry
            // renders normally and is retried on a later frame.
            if (buildsThisFrame >= 16 || uploadNanos >= StellarClientConfig.beltBodyVbo().maxUploadNanosPerFrame()) return false;
            if ((entry = build(source)) == null) return false;
            TEMPLATES.computeIfAbsent(identity, ignored -> new HashMap<>()).put(key, entry);
            entries++;
        }
        prepared.entry = entry; prepared.identity = identity; prepared.color = color; prepared.light = light;
        prepared.overlay = overlay; prepared.vertices = vertices; prepared.generation = generation;
        // Buckets are keyed by Entry, so the cached bucket must be dropped when the entry changes.
        prepared.queue = null; prepared.bucket = null;
        return true;
    }

    /**
     * The handle caches its bucket for the current queue; a different queue costs one map lookup.
     */
    private static boolean enqueue(Prepared prepared, Matrix4f pose, float u, float v, VertexConsumer consumer) {
        if (prepared.queue != lastQueue) {
            prepared.queue = lastQueue;
            prepared.bucket = lastQueue.buckets.computeIfAbsent(prepared.entry, Bucket::new);
        }
        var bucket = prepared.bucket;
        if (!bucket.add(pose, u, v, (IrisExtendedBufferBuilder) consumer)) return false;
        // The first instance of a bucket in this frame puts it on the queue's active list, which
        // drawQueued walks.
        if (bucket.count == 1) lastQueue.active.add(bucket);
        prepared.entry.lastUsed = frame; pending++; queued++;
        return true;
    }

    /**
     * 134 bytes per vertex = 64 for the VBO + 64 for the host copy kept for replay + 6 index bytes
     * (6 ints per 4 vertices).
     */
    private static Entry build(BeltBodyVboSource source) {
        int vertices = source.stellar$beltVertexCount(); long bytes = vertices * 134L;
        if (vertices > 16_384 || !makeRoom(bytes)) return null;
        // Overlay is not a template attribute, so any vertex with an overlay disqualifies the
        // mesh.
        for (int index = 0; index < vertices; index++)
            if (source.stellar$beltOverlay(index) != OverlayTexture.NO_OVERLAY) return null;
        var baked = BeltBulkVertexWriter.getOrBake(source); if (baked == null) return null;
        long started = System.nanoTime();
        ByteBuffer data = MemoryUtil.memAlloc(vertices * VERTEX_STRIDE), indices = null;
        // The current VAO and array-buffer bindings are saved here and restored in finally.
        int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int array = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        // The handles are zeroed once the Entry owns them, so finally deletes GL objects only when
        // the build failed.
        int boundVao = 0, boundVbo = 0, boundIbo = 0;
        try {
            // Layout per vertex: position at 0, packed color at 12, UV at 16, light at 24, normal
            // at 28, mid texcoord at 40, tangent at 48. vertexData holds 5 floats per vertex;
            // quadData holds 9 per quad.
            for (int index = 0; index < vertices; index++) {
                int p = index * VERTEX_STRIDE, t = index * 5;
                // Per-quad data: vertex 6 lies in quad 1, so q = 9. Mid UV is at q and q+1, the
                // normal at q+2 to q+4, the tangent at q+5 to q+8.
                int q = index / 4 * 9;
                for (int axis = 0; axis < 3; axis++) {
                    data.putFloat(p + axis * 4, baked.vertexData[t + axis]);
                    data.putFloat(p + 28 + axis * 4, baked.quadData[q + 2 + axis]);
                }
                data.putInt(p + 12, source.stellar$beltColor(index));
                data.putFloat(p + 16, baked.vertexData[t + 3]);
                data.putFloat(p + 20, baked.vertexData[t + 4]);
                data.putInt(p + 24, source.stellar$beltLight(index));
                data.putFloat(p + 40, baked.quadData[q]); data.putFloat(p + 44, baked.quadData[q + 1]);
                for (int axis = 0; axis < 4; axis++) data.putFloat(p + 48 + axis * 4, baked.quadData[q + 5 + axis]);
            }
            // Two triangles per quad, (0,1,2) and (2,3,0). Example: 8 vertices give 12 ints, 48
            // bytes.
            indices = MemoryUtil.memAlloc(vertices / 4 * 6 * 4);
            for (int index = 0; index < vertices; index += 4)
                indices.putInt(index).putInt(index + 1).putInt(index + 2)
                    .putInt(index + 2).putInt(index + 3).putInt(index);
            // indices was filled with relative puts, so it must be flipped before upload; data
            // used absolute puts and is already positioned at zero.
            indices.flip(); boundVao = GL30C.glGenVertexArrays();
            boundVbo = GlStateManager._glGenBuffers(); boundIbo = GlStateManager._glGenBuffers();
            GlStateManager._glBindVertexArray(boundVao); GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, boundVbo);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, data, GL15C.GL_STATIC_DRAW);
            // Locations come from the prepared shader by name; names the shader lacks are skipped.
            attribute("iris_Position", 3, GL11C.GL_FLOAT, false, false, 0L);
            attribute("iris_Color", 4, GL11C.GL_UNSIGNED_BYTE, true, false, 12L);
            attribute("iris_UV0", 2, GL11C.GL_FLOAT, false, false, 16L);
            attribute("iris_UV2", 2, GL11C.GL_SHORT, false, true, 24L);
            attribute("iris_Normal", 3, GL11C.GL_FLOAT, false, false, 28L);
            attribute("mc_midTexCoord", 2, GL11C.GL_FLOAT, false, false, 40L);
            attribute("at_tangent", 4, GL11C.GL_FLOAT, false, false, 48L);
            // With the new VAO bound, this element-buffer binding is stored in the VAO.
            GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, boundIbo);
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indices, GL15C.GL_STATIC_DRAW);
            var entry = new Entry(boundVao, boundVbo, boundIbo, vertices, data, bytes);
            boundVao = boundVbo = boundIbo = 0; data = null;
            geometryBytes += bytes; builds++; buildsThisFrame++;
            return entry;
        } catch (RuntimeException exception) {
            disabled = true;
            StellarCreateOptimization.LOGGER.warn("Belt MAIN template upload failed; retaining VBO/SBB", exception);
            return null;
        } finally {
            if (boundVao != 0) GL30C.glDeleteVertexArrays(boundVao);
            if (boundVbo != 0) GlStateManager._glDeleteBuffers(boundVbo);
            if (boundIbo != 0) GlStateManager._glDeleteBuffers(boundIbo);
            if (data != null) MemoryUtil.memFree(data);
            if (indices != null) MemoryUtil.memFree(indices);
            // Bindings were changed behind BufferUploader's back, so its cached state is
            // invalidated.
            GlStateManager._glBindVertexArray(vao); GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, array);
            com.mojang.blaze3d.vertex.BufferUploader.invalidate();
            // Time is charged to the per-frame budget even when the build fails.
            uploadNanos += System.nanoTime() - started;
        }
    }

    /**
     * Reads shader, so it relies on canSubmit having prepared it before build runs.
     */
    private static void attribute(String name, int size, int type, boolean norm, boolean integer, long offset) {
        int location = GL20C.glGetAttribLocation(shader.getId(), name);
        if (location < 0) return;
        // Locations 11 and up carry the per-instance attributes.
        if (location >= 11)
            throw new IllegalArgumentException("Geometry attribute overlaps instances: " + name);
        GL20C.glEnableVertexAttribArray(location);
        if (integer) GL30C.glVertexAttribIPointer(location, size, type, VERTEX_STRIDE, offset);
        else GL20C.glVertexAttribPointer(location, size, type, norm, VERTEX_STRIDE, offset);
    }

    public static boolean hasQueued(Object owner, RenderType type) {
        var queues = OWNERS.get(owner); var queue = queues == null ? null : queues.get(type);
        if (queue == null) return false;
        for (var bucket : queue.active) if (bucket.count != 0) return true;
        return false;
    }

    /**
     * Tries the instanced path when the bound shader matches. Each bucket's count is zeroed right
     * after its draw, so anything still counted afterwards, because of a mismatch or a mid-loop
     * failure, is replayed on the CPU from the template's host copy.
     */
    public static void drawQueued(Object owner, RenderType type) {
        var queues = OWNERS.get(owner); var queue = queues == null ? null : queues.get(type);
        if (queue == null || queue.active.isEmpty()) return;
        if (!disabled && !BeltGeometryRenderBatch.isShadowPass()
            && BeltMainInstanceShader.matches(RenderSystem.getShader())) {
            try { drawInstanced(queue); }
            catch (RuntimeException exception) {
                disabled = true;
                StellarCreateOptimization.LOGGER.warn("Belt MAIN draw failed; replaying remaining geometry", exception);
            }
        }
        for (var bucket : queue.active) {
            if (bucket.count == 0) continue;
            if (!disabled) StellarCreateOptimization.LOGGER.warn("Belt MAIN shader mismatch for {}; retaining VBO/SBB", type);
            disabled = true;
            // The submitted buffers were already reset, so geometry that cannot be replayed cannot
            // be drawn at all.
            if (!BeltShadowInstanceReplay.draw(bucket.entry.data, bucket.entry.vertices, bucket.data, bucket.count))
                throw new IllegalStateException("Accepted belt MAIN geometry could not be replayed");
            replayed += bucket.count; pending -= bucket.count; bucket.count = 0;
        }
        queue.active.clear();
    }

    /**
     * Packs all active buckets back to back in list order. Each bucket's draw reads its slice at
     * the running byte offset.
     */
    private static void drawInstanced(Queue queue) {
        int bytes = 0;
        for (var bucket : queue.active) bytes += bucket.count * INSTANCE_STRIDE;
        if (upload == null || upload.capacity() < bytes) {
            // Rounds up to a power of two: 10 instances give 800 bytes, and highestOneBit(799) <<
            // 1 = 1024.
            var replacement = MemoryUtil.memAlloc(Integer.highestOneBit(bytes - 1) << 1);
            if (upload != null) MemoryUtil.memFree(upload); upload = replacement;
        }
        // The limit confines glBufferData to the used bytes; the int view writes through into
        // upload.
        upload.clear().limit(bytes);
        var ints = upload.asIntBuffer();
        for (var bucket : queue.active) ints.put(bucket.data, 0, bucket.count * INSTANCE_INTS);
        // Program, VAO, array buffer, active texture and both framebuffers are saved here and
        // restored in finally.
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int array = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        int texture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        try {
            if (instanceBuffer == 0) instanceBuffer = GlStateManager._glGenBuffers();
            // Uniforms are set before apply so that apply uploads them.
            BeltBodyVboCache.configureShader(shader, RenderSystem.getProjectionMatrix());
            if (shader.MODEL_VIEW_MATRIX != null) shader.MODEL_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix());
            if (shader.TEXTURE_MATRIX != null) shader.TEXTURE_MATRIX.set(RenderSystem.getTextureMatrix());
            shader.apply();
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBuffer);
            // One upload per queue, shared by every bucket's draw.
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, upload, GL15C.GL_STREAM_DRAW);
            long offset = 0L;
            for (var bucket : queue.active) {
                GlStateManager._glBindVertexArray(bucket.entry.vao);
                // Locations 11 to 13 take the three pose columns, 14 the UV vec4 at byte 48, and
                // 15 the integer Iris metadata at byte 64. Divisor 1 advances them per instance.
                for (int index = 0; index < 5; index++) {
                    GL20C.glEnableVertexAttribArray(11 + index);
                    if (index == 4)
                        GL30C.glVertexAttribIPointer(11 + index, 4, GL11C.GL_INT, INSTANCE_STRIDE, offset + 64L);
                    else
                        GL20C.glVertexAttribPointer(11 + index, 4, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, offset + index * 16L);
                    GL33C.glVertexAttribDivisor(11 + index, 1);
                }
                // Index count is 6 per quad, matching the element buffer built in build.
                GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, bucket.entry.vertices / 4 * 6, GL11C.GL_UNSIGNED_INT, 0L, bucket.count);
                draws++; drawn += bucket.count; pending -= bucket.count; offset += bucket.count * (long) INSTANCE_STRIDE;
                bucket.count = 0;
            }
            uploadedBytes += bytes;
        } finally {
            // Bindings are restored even if shader.clear throws.
            try { shader.clear(); } finally {
                GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
                GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer);
                ProgramManager.glUseProgram(program); GlStateManager._activeTexture(texture);
                GlStateManager._glBindVertexArray(vao); GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, array);
                com.mojang.blaze3d.vertex.BufferUploader.invalidate();
            }
        }
    }

    static long residentBytes() { return geometryBytes; }

    /**
     * The budget is the configured maximum minus what BeltBodyVboCache holds. If the new template
     * does not fit and no bytes can be reserved, templates idle for more than two frames are
     * evicted until it fits. Example: 64 MiB maximum with 40 MiB held elsewhere leaves a 24 MiB
     * budget.
     */
    private static boolean makeRoom(long bytes) {
        long maximum = StellarClientConfig.beltBodyVbo().maxCacheBytes();
        if (bytes > maximum) return false;
        long budget = Math.max(0L, maximum - BeltBodyVboCache.residentBytes());
        if (entries < MAX_ENTRIES && (geometryBytes + bytes <= budget
            || BeltBodyVboCache.reserveMainBytes(bytes))) return true;
        for (var meshIt = TEMPLATES.values().iterator(); meshIt.hasNext();) {
            var variants = meshIt.next();
            for (var entryIt = variants.values().iterator(); entryIt.hasNext();) {
                var entry = entryIt.next();
                // Templates used in the last two frames may still back queued instances, so they
                // are kept.
                if (frame - entry.lastUsed <= 2) continue;
                entryIt.remove();
                // Removing the template's buckets from every queue and emptying their arrays
                // returns their capacity to queueInts. Handles still pointing at it fail valid()
                // once it is closed.
                for (var queues : OWNERS.values()) for (var queue : queues.values()) {
                    var bucket = queue.buckets.remove(entry);
                    if (bucket != null) { queueInts -= bucket.data.length; bucket.data = new int[0]; }
                }
                close(entry); geometryBytes -= entry.bytes; entries--;
                // Eviction stops as soon as the request fits.
                if (geometryBytes + bytes <= budget && entries < MAX_ENTRIES) {
                    if (variants.isEmpty()) meshIt.remove();
                    return true;
                }
            }
            if (variants.isEmpty()) meshIt.remove();
        }
        return entries < MAX_ENTRIES && (geometryBytes + bytes <= budget
            || BeltBodyVboCache.reserveMainBytes(bytes));
    }

    /**
     * Must run on the render thread because it deletes GL objects; from other threads it
     * reschedules itself there. Incrementing generation invalidates every outstanding Prepared.
     */
    public static void clearWorld() {
        if (!RenderSystem.isOnRenderThread()) { RenderSystem.recordRenderCall(BeltMainInstanceCache::clearWorld); return; }
        for (var variants : TEMPLATES.values())
            for (var entry : variants.values()) close(entry);
        TEMPLATES.clear();
        for (var queues : OWNERS.values()) for (var queue : queues.values()) {
            for (var bucket : queue.buckets.values()) { bucket.data = new int[0]; bucket.count = 0; }
            queue.buckets.clear(); queue.active.clear();
        }
        OWNERS.clear(); DIRECT.clear();
        if (instanceBuffer != 0) GlStateManager._glDeleteBuffers(instanceBuffer);
        if (upload != null) MemoryUtil.memFree(upload);
        buildsThisFrame = queueInts = pending = entries = 0; instanceBuffer = 0;
        uploadNanos = geometryBytes = 0L; generation++; upload = null; shader = null;
        lastConsumer = null; lastOwner = null; lastRenderType = null; lastQueue = null;
        disabled = false; com.mojang.blaze3d.vertex.BufferUploader.invalidate();
    }

    private static void close(Entry entry) {
        entry.closed = true;
        GL30C.glDeleteVertexArrays(entry.vao);
        GlStateManager._glDeleteBuffers(entry.vbo);
        GlStateManager._glDeleteBuffers(entry.ibo);
        MemoryUtil.memFree(entry.data);
    }

    /**
     * Value-equal key, so templates with the same three keys are shared.
     */
    private record Attributes(int color, int light, int overlay) {}

    /**
     * data is the host copy of the vertex bytes, kept for CPU replay and freed in close. lastUsed
     * starts at the current frame, which protects a new template from immediate eviction.
     */
    private static final class Entry {
        final int vao, vbo, ibo, vertices;
        final ByteBuffer data;
        final long bytes;
        long lastUsed;
        boolean closed;
        Entry(int vao, int vbo, int ibo, int vertices, ByteBuffer data, long bytes) {
            this.vao = vao; this.vbo = vbo; this.ibo = ibo; this.vertices = vertices;
            this.data = data; this.bytes = bytes; lastUsed = frame;
        }
    }

    /**
     * active lists the buckets with instances this frame, in first-use order; buckets persists
     * across frames so arrays can be reused.
     */
    private static final class Queue {
        final Map<Entry, Bucket> buckets = new java.util.IdentityHashMap<>();
        final ArrayList<Bucket> active = new ArrayList<>();
        long lastTouchedFrame = frame;
    }

    /**
     * data holds count records of INSTANCE_INTS ints each.
     */
    private static final class Bucket {
        final Entry entry;
        int[] data = new int[0];
        int count;
        Bucket(Entry entry) { this.entry = entry; }

        boolean add(Matrix4f pose, float u, float v, IrisExtendedBufferBuilder metadata) {
            int offset = count * INSTANCE_INTS;
            if (offset + INSTANCE_INTS > data.length) {
                // Growth doubles capacity, starting at 320 ints (16 instances), capped at half the
                // global limit. Example: 320 grows to 640, adding 320 to queueInts. A request that
                // would exceed the shared limit fails and the caller falls back.
                int capacity = Math.min(MAX_QUEUE_INTS / 2,
                    Math.max(INSTANCE_INTS * 16, data.length * 2));
                if (queueInts + capacity - data.length > MAX_QUEUE_INTS) return false;
                queueInts += capacity - data.length; data = java.util.Arrays.copyOf(data, capacity);
            }
            // Per instance: three pose columns with translation in the fourth slot, UV scroll, then Iris metadata.
            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 3; row++)
                    data[offset + col * 4 + row] = Float.floatToRawIntBits(pose.get(col, row));
                data[offset + col * 4 + 3] = Float.floatToRawIntBits(pose.get(3, col));
            }
            data[offset + 12] = Float.floatToRawIntBits(u); data[offset + 13] = Float.floatToRawIntBits(v);
            data[offset + 16] = metadata.iris$currentLocalPosX();
            data[offset + 17] = metadata.iris$currentLocalPosY();
            data[offset + 18] = metadata.iris$currentLocalPosZ();
            // Block id in the low 16 bits, render type in the high 16. Example: block 5 and type 2
            // give 0x00020005.
            data[offset + 19] = (metadata.iris$currentBlock() & 0xffff)
                | ((metadata.iris$currentRenderType() & 0xffff) << 16);
            count++; return true;
        }
    }
}
