/*
 * Records shadow-pass belt bodies as GPU instances instead of writing their vertices on each draw.
 * render bakes each mesh variant once into a static vertex array template, then appends one
 * 80-byte instance record (pose, UV offset and shader metadata) to a bucket chosen by owner,
 * render type and template. drawQueued flushes a queue's buckets with one instanced draw each, or
 * replays them through BeltShadowInstanceReplay when instancing is off or fails. All state is
 * static and shared; each frame runs beginFrame first, then captureBufferContext before render
 * calls on that consumer, then drawQueued before the next beginFrame. clearWorld releases every GL
 * object and native buffer.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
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

public final class BeltShadowInstanceCache {
    /**
     * Bytes per template vertex: position at 0, packed color at 12, UV0 at 16, two shorts of UV2
     * at 24, normal at 28, mid texture coordinate at 40 and a four-float tangent at 48, ending at
     * 64.
     */
    private static final int VERTEX_STRIDE = 64;
    /**
     * Ints per instance record: 0 to 11 hold three pose vec4s, 12 and 13 the UV offset, 16 to 19
     * integer metadata, while add never writes 14 and 15; 20 ints of 4 bytes give INSTANCE_STRIDE.
     */
    private static final int INSTANCE_INTS = 20;
    private static final int INSTANCE_STRIDE = 80;
    private static final int MAX_ENTRIES = 512;
    private static final int MAX_OWNERS = 32;
    private static final int QUEUE_IDLE_FRAMES = 240;
    /**
     * Cap on instances pending in a frame; it equals the largest single bucket, MAX_QUEUE_INTS / 2
     * / INSTANCE_INTS = 5,242,880 / 20 = 262,144.
     */
    private static final int MAX_INSTANCES = 262_144;
    /**
     * Budget in ints for all bucket arrays together, tracked by queueInts; 10,485,760 ints is 40
     * MiB of heap.
     */
    private static final int MAX_QUEUE_INTS = 80 * 131_072;
    /**
     * Budget for geometryBytes, which build charges at 134 bytes per vertex.
     */
    private static final long MAX_GEOMETRY_BYTES = 64L * 1024 * 1024;

    /**
     * Templates keyed first by mesh identity object, compared by identity, then by color, light
     * and overlay keys; each Entry owns GL objects and a native copy of its vertex data.
     */
    private static final Map<Object, Map<Attributes, Entry>> TEMPLATES = new IdentityHashMap<>();
    /**
     * Per-owner queues, keyed by owner identity and then by the render type exactly as passed in,
     * wrapped or not; at most MAX_OWNERS owners are admitted.
     */
    private static final Map<Object, Map<RenderType, Queue>> OWNERS = new IdentityHashMap<>();
    /**
     * Scratch matrix reused by every render call, valid only within that call.
     */
    private static final Matrix4f POSE = new Matrix4f();

    /**
     * Context set by captureBufferContext; render queues only when its consumer matches
     * lastConsumer and lastQueue is non-null.
     */
    private static VertexConsumer lastConsumer;
    private static Object lastOwner;
    private static RenderType lastRenderType;
    private static Queue lastQueue;
    /**
     * Shader pipeline object seen at the last beginFrame; a different object triggers clearWorld.
     */
    private static Object pipeline;
    private static ShaderInstance shader;
    /**
     * Once set, render queues nothing and drawQueued replays instead of drawing instanced, until
     * clearWorld clears it.
     */
    private static boolean disabled;
    private static int entries;
    /**
     * Instances queued but not yet flushed by drawQueued; it must be zero at each beginFrame.
     */
    private static int pending;
    private static int queueInts;
    private static int instanceBuffer;
    private static int buildsThisFrame;
    private static long frame;
    private static long geometryBytes;
    private static ByteBuffer upload;

    /**
     * Statistics for the 30-second log line, zeroed after each interval.
     */
    private static long queued;
    private static long drawn;
    private static long builds;
    private static long draws;
    private static long replayed;
    private static long uploadedBytes;
    private static long lastLog = System.nanoTime();

    private BeltShadowInstanceCache() {
    }

    public static void beginFrame() {
        Object current = BeltShadowInstanceShader.currentPipeline();
        // Compared by identity: a pipeline change drops all templates and queues, whose attribute
        // locations came from the previous shader.
        if (pipeline != current) {
            clearWorld();
            pipeline = current;
        }
        frame++;
        // Instances left over from the last frame were never drawn, so instancing stays off until
        // clearWorld.
        if (pending != 0) {
            disabled = true;
            StellarCreateOptimization.LOGGER.warn("Unflushed belt shadow instances: {}; disabling instances", pending);
        }
        for (var owners = OWNERS.values().iterator(); owners.hasNext(); ) {
            var queues = owners.next();
            for (var iterator = queues.values().iterator(); iterator.hasNext(); ) {
                Queue queue = iterator.next();
                for (Bucket bucket : queue.buckets.values()) {
                    // Counts reset while arrays are kept, so a busy bucket reuses its capacity
                    // next frame.
                    bucket.count = 0;
                }
                // A queue not selected for 240 frames is dropped and its arrays returned to the
                // queueInts budget; e.g. last touched at frame 100, it is removed when frame
                // reaches 340.
                if (frame - queue.lastTouchedFrame >= QUEUE_IDLE_FRAMES) {
                    for (Bucket bucket : queue.buckets.values()) {
                        queueInts -= bucket.data.length;
                    }
                    queue.buckets.clear();
                    iterator.remove();
                }
            }
            if (queues.isEmpty()) {
                owners.remove();
            }
        }
        // With the context cleared, render declines until captureBufferContext runs again this
        // frame.
        pending = 0;
        buildsThisFrame = 0;
        lastConsumer = null;
        lastOwner = null;
        lastRenderType = null;
        lastQueue = null;

        long now = System.nanoTime();
        // 30,000,000,000 ns is 30 seconds; an interval with nothing queued or replayed logs
        // nothing, but its counters still reset.
        if (now - lastLog >= 30_000_000_000L) {
            if (queued != 0 || replayed != 0) {
                StellarCreateOptimization.LOGGER.info(
                    "Belt shadow instances/30s: queued={}, drawn={}, builds={}, draws={}, instanceBytes={}, replay={}, residentBytes={}",
                    queued,
                    drawn,
                    builds,
                    draws,
                    uploadedBytes,
                    replayed,
                    geometryBytes
                );
            }
            queued = drawn = builds = draws = uploadedBytes = replayed = 0;
            lastLog = now;
        }
    }

    /**
     * Selects the queue that later render calls on this consumer fill. Outside an eligible shadow
     * pass, or for a base type other than solid, lastQueue stays null so render declines.
     */
    public static void captureBufferContext(Object owner, RenderType type, VertexConsumer consumer) {
        boolean eligible = BeltBodyVboCompatibility.isAvailable() && BeltGeometryRenderBatch.isShadowPass();
        // Fast path: the same consumer, owner and type as the last call keep the queue already
        // chosen.
        if (eligible && consumer == lastConsumer && owner == lastOwner && type == lastRenderType && lastQueue != null) {
            return;
        }
        lastConsumer = consumer;
        lastOwner = owner;
        lastRenderType = type;
        lastQueue = null;
        if (!eligible) {
            return;
        }
        RenderType base = type;
        // Only the innermost unwrapped type is checked, while the queue key stays the wrapped type
        // passed in.
        while (base instanceof OuterWrappedRenderType wrapped) {
            base = wrapped.unwrap();
        }
        if (base != RenderType.solid()) {
            return;
        }
        var ownerQueues = OWNERS.get(owner);
        if (ownerQueues == null) {
            // A new owner beyond 32 gets no queue, so render returns false for it.
            if (OWNERS.size() >= MAX_OWNERS) {
                return;
            }
            ownerQueues = new HashMap<>();
            OWNERS.put(owner, ownerQueues);
        }
        lastQueue = ownerQueues.computeIfAbsent(type, ignored -> new Queue());
        // Marks the queue as used so beginFrame's idle eviction spares it.
        lastQueue.lastTouchedFrame = frame;
    }

    /**
     * Tries to queue one belt body as an instance. It returns true only after the record is
     * stored, pending is raised and the buffer is reset; any false leaves the buffer untouched for
     * the caller.
     */
    static boolean render(SuperByteBuffer buffer, PoseStack input, VertexConsumer consumer) {
        if (disabled || !BeltGeometryRenderBatch.isShadowPass() || !BeltGeometryRenderContext.isBodyActive()
            || consumer != lastConsumer || lastQueue == null
            || pending >= MAX_INSTANCES
            || !(buffer instanceof BeltBodyVboSource source)
            || !BeltBulkVertexWriter.supportsSource(source)
            || !BeltBulkVertexWriter.supportsTarget(consumer)) {
            return false;
        }
        float u = source.stellar$beltBaseUOffset() + source.stellar$beltScrollU();
        float v = source.stellar$beltBaseVOffset() + source.stellar$beltScrollV();
        // Full pose is the stack pose times the belt's local pose; instancing accepts it only as a
        // positive uniform affine transform.
        POSE.set(input.last().pose()).mul(source.stellar$beltLocalPose());
        if (!Float.isFinite(u) || !Float.isFinite(v) || !BeltBulkVertexWriter.isPositiveUniformAffine(POSE)) {
            return false;
        }
        // The shader is prepared on first use; if that fails, instancing is disabled until
        // clearWorld.
        if (shader == null) {
            shader = BeltShadowInstanceShader.prepare();
            if (shader == null) {
                disabled = true;
                return false;
            }
        }
        Object identity = source.stellar$beltMeshIdentity();
        if (identity == null) {
            return false;
        }
        // Color, light and overlay keys select a template variant, because build bakes per-vertex
        // color and light into the VBO.
        Attributes attributes = new Attributes(
            source.stellar$beltColorKey(),
            source.stellar$beltLightKey(),
            source.stellar$beltOverlayKey()
        );
        var variants = TEMPLATES.get(identity);
        Entry entry = variants == null ? null : variants.get(attributes);
        if (entry == null) {
            // At most 512 templates overall and 16 new builds per frame; beyond that the body is
            // not queued.
            if (entries >= MAX_ENTRIES || buildsThisFrame >= 16) {
                return false;
            }
            entry = build(source);
            if (entry == null) {
                return false;
            }
            TEMPLATES.computeIfAbsent(identity, ignored -> new HashMap<>()).put(attributes, entry);
            entries++;
        }
        // A cached template must still have the source's vertex count, or its index count would
        // not fit the mesh.
        if (entry.vertices != source.stellar$beltVertexCount()) {
            return false;
        }
        // One bucket per template inside the current queue, keyed by Entry identity.
        Bucket bucket = lastQueue.buckets.computeIfAbsent(entry, Bucket::new);
        // Fails when growing the bucket would exceed the shared int budget.
        if (!bucket.add(POSE, u, v, (IrisExtendedBufferBuilder) consumer)) {
            return false;
        }
        pending++;
        queued++;
        buffer.reset();
        return true;
    }

    /**
     * Builds a GPU template for the mesh, or returns null when it is too large, over budget, uses
     * any overlay other than NO_OVERLAY, or cannot be baked. On success the Entry owns the VAO,
     * VBO, IBO and native data buffer.
     */
    private static Entry build(BeltBodyVboSource source) {
        int vertices = source.stellar$beltVertexCount();
        // 134 bytes per vertex: 64 in the native copy kept in Entry, 64 in the VBO and 6 of
        // indices (24 per four-vertex quad); 16,384 vertices cost 2,195,456 bytes.
        long bytes = vertices * 134L;
        if (vertices > 16_384 || geometryBytes + bytes > MAX_GEOMETRY_BYTES) {
            return null;
        }
        for (int i = 0; i < vertices; i++) {
            // The template stores no overlay, so only meshes with no overlay on any vertex are
            // accepted.
            if (source.stellar$beltOverlay(i) != OverlayTexture.NO_OVERLAY) {
                return null;
            }
        }
        var baked = BeltBulkVertexWriter.getOrBake(source);
        if (baked == null) {
            return null;
        }

        // Absolute puts leave position 0 and the limit at capacity, so the whole buffer uploads
        // without a flip.
        ByteBuffer data = MemoryUtil.memAlloc(vertices * VERTEX_STRIDE);
        ByteBuffer indices = null;
        // Current bindings are saved so finally can restore them.
        int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int array = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        int newVao = 0;
        int vbo = 0;
        int ibo = 0;
        try {
            for (int i = 0; i < vertices; i++) {
                int p = i * VERTEX_STRIDE;
                // vertexData holds 5 floats per vertex (x, y, z, u, v); quadData holds 9 per quad:
                // mid texture coordinate at 0 and 1, normal at 2 to 4, tangent at 5 to 8. Vertex 6
                // reads vertexData from 30 and quadData from 9.
                int t = i * 5;
                int q = i / 4 * 9;
                for (int axis = 0; axis < 3; axis++) {
                    data.putFloat(p + axis * 4, baked.vertexData[t + axis]);
                    data.putFloat(p + 28 + axis * 4, baked.quadData[q + 2 + axis]);
                }
                data.putInt(p + 12, source.stellar$beltColor(i));
                data.putFloat(p + 16, baked.vertexData[t + 3]);
                data.putFloat(p + 20, baked.vertexData[t + 4]);
                // The light int is written whole; iris_UV2 reads it as two shorts.
                data.putInt(p + 24, source.stellar$beltLight(i));
                data.putFloat(p + 40, baked.quadData[q]);
                data.putFloat(p + 44, baked.quadData[q + 1]);
                for (int axis = 0; axis < 4; axis++) {
                    data.putFloat(p + 48 + axis * 4, baked.quadData[q + 5 + axis]);
                }
            }
            indices = MemoryUtil.memAlloc(vertices / 4 * 24);
            // Each quad becomes two triangles, (i, i+1, i+2) and (i+2, i+3, i).
            for (int i = 0; i < vertices; i += 4) {
                indices.putInt(i).putInt(i + 1).putInt(i + 2)
                    .putInt(i + 2).putInt(i + 3).putInt(i);
            }
            indices.flip();
            newVao = GL30C.glGenVertexArrays();
            vbo = GlStateManager._glGenBuffers();
            ibo = GlStateManager._glGenBuffers();
            // The new VAO is bound first so it records the attribute pointers and the element
            // buffer bound below.
            GlStateManager._glBindVertexArray(newVao);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, data, GL15C.GL_STATIC_DRAW);
            // Locations come from the prepared shader; names and offsets follow the VERTEX_STRIDE
            // layout.
            attribute("iris_Position", 3, GL11C.GL_FLOAT, false, false, 0);
            attribute("iris_Color", 4, GL11C.GL_UNSIGNED_BYTE, true, false, 12);
            attribute("iris_UV0", 2, GL11C.GL_FLOAT, false, false, 16);
            attribute("iris_UV2", 2, GL11C.GL_SHORT, false, true, 24);
            attribute("iris_Normal", 3, GL11C.GL_FLOAT, false, false, 28);
            attribute("mc_midTexCoord", 2, GL11C.GL_FLOAT, false, false, 40);
            attribute("at_tangent", 4, GL11C.GL_FLOAT, false, false, 48);
            GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ibo);
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indices, GL15C.GL_STATIC_DRAW);
            Entry result = new Entry(newVao, vbo, ibo, vertices, data);
            // Ownership moves to the Entry; zeroing the locals keeps finally from deleting or
            // freeing them.
            newVao = vbo = ibo = 0;
            data = null;
            geometryBytes += bytes;
            builds++;
            buildsThisFrame++;
            return result;
        } catch (RuntimeException exception) {
            // Any GL or buffer failure disables instancing; finally releases whatever was created.
            disabled = true;
            StellarCreateOptimization.LOGGER.warn(
                "Belt shadow template upload failed; retaining bulk writer",
                exception
            );
            return null;
        } finally {
            if (newVao != 0) {
                GL30C.glDeleteVertexArrays(newVao);
            }
            if (vbo != 0) {
                GlStateManager._glDeleteBuffers(vbo);
            }
            if (ibo != 0) {
                GlStateManager._glDeleteBuffers(ibo);
            }
            if (data != null) {
                MemoryUtil.memFree(data);
            }
            if (indices != null) {
                MemoryUtil.memFree(indices);
            }
            // Restores the saved bindings and invalidates BufferUploader, whose cached binding
            // state no longer matches GL.
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, array);
            BufferUploader.invalidate();
        }
    }

    /**
     * Points one shader attribute at the template VBO. Attributes the shader lacks are skipped;
     * locations 11 and up hold the five instance attributes set in drawInstanced, so an overlap
     * throws and build disables instancing.
     */
    private static void attribute(
        String name,
        int size,
        int type,
        boolean normalized,
        boolean integer,
        long offset
    ) {
        int location = GL20C.glGetAttribLocation(shader.getId(), name);
        if (location < 0) {
            return;
        }
        if (location >= 11) {
            throw new IllegalArgumentException("Belt geometry attribute overlaps instances: " + name);
        }
        GL20C.glEnableVertexAttribArray(location);
        if (integer) {
            GL30C.glVertexAttribIPointer(location, size, type, VERTEX_STRIDE, offset);
        } else {
            GL20C.glVertexAttribPointer(location, size, type, normalized, VERTEX_STRIDE, offset);
        }
    }

    /**
     * True when any bucket in the owner's queue for this exact render type holds instances this
     * frame.
     */
    public static boolean hasQueued(Object owner, RenderType type) {
        var queues = OWNERS.get(owner);
        Queue queue = queues == null ? null : queues.get(type);
        if (queue == null) {
            return false;
        }
        for (Bucket bucket : queue.buckets.values()) {
            if (bucket.count != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flushes every non-empty bucket of one queue. A bucket is drawn instanced only when
     * instancing is on, this is the shadow pass and the bound shader matches; otherwise it is
     * replayed from the template's CPU data and instancing stays off.
     */
    public static void drawQueued(Object owner, RenderType type) {
        var queues = OWNERS.get(owner);
        Queue queue = queues == null ? null : queues.get(type);
        if (queue == null) {
            return;
        }
        for (Bucket bucket : queue.buckets.values()) {
            if (bucket.count == 0) {
                continue;
            }
            boolean success = false;
            if (!disabled && BeltGeometryRenderBatch.isShadowPass()
                && BeltShadowInstanceShader.matches(RenderSystem.getShader())) {
                try {
                    drawInstanced(bucket);
                    success = true;
                    drawn += bucket.count;
                } catch (RuntimeException exception) {
                    disabled = true;
                    StellarCreateOptimization.LOGGER.warn(
                        "Belt shadow instance draw failed; replaying geometry",
                        exception
                    );
                }
            }
            // The warning is logged only when this bucket turns instancing off; a draw exception
            // has already set disabled and logged.
            if (!success) {
                if (!disabled) {
                    StellarCreateOptimization.LOGGER.warn(
                        "Belt shadow shader mismatch for {}; retaining bulk writer",
                        type
                    );
                }
                disabled = true;
                // Replay is the last path for instances already accepted, so its failure throws
                // rather than drop geometry.
                if (!BeltShadowInstanceReplay.draw(bucket.entry.data, bucket.entry.vertices, bucket.data, bucket.count)) {
                    throw new IllegalStateException("Accepted belt shadow geometry could not be replayed");
                }
                replayed += bucket.count;
            }
            // Both paths empty the bucket, returning pending to zero once every queue is flushed.
            pending -= bucket.count;
            bucket.count = 0;
        }
    }

    /**
     * Uploads the bucket's instance records and issues one instanced draw of the template,
     * restoring every binding it changes.
     */
    private static void drawInstanced(Bucket bucket) {
        int bytes = bucket.count * INSTANCE_STRIDE;
        if (upload == null || upload.capacity() < bytes) {
            // Grows to the next power of two above bytes - 1: 80 bytes gives highestOneBit(79) <<
            // 1 = 128, and 128 bytes also gives 128.
            ByteBuffer replacement = MemoryUtil.memAlloc(Integer.highestOneBit(bytes - 1) << 1);
            if (upload != null) {
                MemoryUtil.memFree(upload);
            }
            upload = replacement;
        }
        upload.clear().limit(bytes);
        // The int view starts at position 0 and covers count * 20 ints, exactly the limit.
        upload.asIntBuffer().put(bucket.data, 0, bucket.count * INSTANCE_INTS);

        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int array = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        int texture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        try {
            if (instanceBuffer == 0) {
                instanceBuffer = GlStateManager._glGenBuffers();
            }
            configureShader();
            shader.apply();
            GlStateManager._glBindVertexArray(bucket.entry.vao);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBuffer);
            // The stream buffer is re-specified each draw with this bucket's records.
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, upload, GL15C.GL_STREAM_DRAW);
            // Attributes 11 to 14 are float vec4s at offsets 0, 16, 32 and 48 (pose, then UV with
            // two unwritten ints); 15 is the int vec4 of metadata at 64. Divisor 1 advances them
            // once per instance.
            for (int i = 0; i < 5; i++) {
                GL20C.glEnableVertexAttribArray(11 + i);
                if (i == 4) {
                    GL30C.glVertexAttribIPointer(15, 4, GL11C.GL_INT, INSTANCE_STRIDE, 64);
                } else {
                    GL20C.glVertexAttribPointer(11 + i, 4, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, i * 16L);
                }
                GL33C.glVertexAttribDivisor(11 + i, 1);
            }
            // Six indices per four-vertex quad.
            GL31C.glDrawElementsInstanced(
                GL11C.GL_TRIANGLES,
                bucket.entry.vertices / 4 * 6,
                GL11C.GL_UNSIGNED_INT,
                0,
                bucket.count
            );
            draws++;
            uploadedBytes += bytes;
        } finally {
            // The nested finally restores bindings even if shader.clear throws.
            try {
                shader.clear();
            } finally {
                GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
                GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer);
                ProgramManager.glUseProgram(program);
                GlStateManager._activeTexture(texture);
                GlStateManager._glBindVertexArray(vao);
                GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, array);
                BufferUploader.invalidate();
            }
        }
    }

    /**
     * Copies the current RenderSystem matrices, shader color, fog values and texture matrix into
     * whichever of these uniforms the shader has, then sets up its lights.
     */
    private static void configureShader() {
        if (shader.MODEL_VIEW_MATRIX != null) {
            shader.MODEL_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix());
        }
        if (shader.PROJECTION_MATRIX != null) {
            shader.PROJECTION_MATRIX.set(RenderSystem.getProjectionMatrix());
        }
        if (shader.COLOR_MODULATOR != null) {
            shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        }
        if (shader.FOG_START != null) {
            shader.FOG_START.set(RenderSystem.getShaderFogStart());
        }
        if (shader.FOG_END != null) {
            shader.FOG_END.set(RenderSystem.getShaderFogEnd());
        }
        if (shader.FOG_COLOR != null) {
            shader.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        }
        if (shader.TEXTURE_MATRIX != null) {
            shader.TEXTURE_MATRIX.set(RenderSystem.getTextureMatrix());
        }
        RenderSystem.setupShaderLights(shader);
    }

    /**
     * Releases every template, queue, the instance buffer and upload memory, and re-enables
     * instancing with a freshly prepared shader on next use. Off the render thread it is queued to
     * run there, since the GL deletes need the render thread.
     */
    public static void clearWorld() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BeltShadowInstanceCache::clearWorld);
            return;
        }
        for (var variants : TEMPLATES.values()) {
            for (Entry entry : variants.values()) {
                GL30C.glDeleteVertexArrays(entry.vao);
                GlStateManager._glDeleteBuffers(entry.vbo);
                GlStateManager._glDeleteBuffers(entry.ibo);
                MemoryUtil.memFree(entry.data);
            }
        }
        TEMPLATES.clear();
        OWNERS.clear();
        if (instanceBuffer != 0) {
            GlStateManager._glDeleteBuffers(instanceBuffer);
        }
        if (upload != null) {
            MemoryUtil.memFree(upload);
        }
        buildsThisFrame = 0;
        queueInts = 0;
        pending = 0;
        entries = 0;
        instanceBuffer = 0;
        geometryBytes = 0;
        upload = null;
        shader = null;
        lastConsumer = null;
        lastOwner = null;
        lastRenderType = null;
        lastQueue = null;
        disabled = false;
        BufferUploader.invalidate();
    }

    private record Attributes(int color, int light, int overlay) {
    }

    private record Entry(int vao, int vbo, int ibo, int vertices, ByteBuffer data) {
    }

    /**
     * Instance buckets of one owner and render type; lastTouchedFrame starts at the frame of
     * creation.
     */
    private static final class Queue {
        final Map<Entry, Bucket> buckets = new IdentityHashMap<>();
        long lastTouchedFrame = frame;
    }

    /**
     * Growable array of instance records for one template; count resets each frame while the array
     * is kept.
     */
    private static final class Bucket {
        final Entry entry;
        int[] data = new int[0];
        int count;

        Bucket(Entry entry) {
            this.entry = entry;
        }

        boolean add(Matrix4f pose, float u, float v, IrisExtendedBufferBuilder metadata) {
            int offset = count * INSTANCE_INTS;
            if (offset + INSTANCE_INTS > data.length) {
                // Doubles capacity, starting at 64 instances (1,280 ints) and capped at half the
                // total budget; a full 1,280-int array grows to 2,560, charging 1,280 more to
                // queueInts.
                int capacity = Math.min(MAX_QUEUE_INTS / 2, Math.max(64 * INSTANCE_INTS, data.length * 2));
                if (queueInts + capacity - data.length > MAX_QUEUE_INTS) {
                    return false;
                }
                queueInts += capacity - data.length;
                data = Arrays.copyOf(data, capacity);
            }
            // Each of the first three vec4s holds column col of the upper 3x3 (JOML get(column,
            // row)) plus translation component col in its fourth slot, packing the affine pose
            // into 12 ints.
            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 3; row++) {
                    data[offset + col * 4 + row] = Float.floatToRawIntBits(pose.get(col, row));
                }
                data[offset + col * 4 + 3] = Float.floatToRawIntBits(pose.get(3, col));
            }
            data[offset + 12] = Float.floatToRawIntBits(u);
            data[offset + 13] = Float.floatToRawIntBits(v);
            data[offset + 16] = metadata.iris$currentLocalPosX();
            data[offset + 17] = metadata.iris$currentLocalPosY();
            data[offset + 18] = metadata.iris$currentLocalPosZ();
            // Block and render type ids are cut to 16 bits each and packed into one int.
            data[offset + 19] = (metadata.iris$currentBlock() & 0xFFFF)
                | ((metadata.iris$currentRenderType() & 0xFFFF) << 16);
            count++;
            return true;
        }
    }
}
