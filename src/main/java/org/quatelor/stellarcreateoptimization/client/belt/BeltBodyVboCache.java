package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.createmod.catnip.render.SuperByteBuffer;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.render.ShaderUniforms;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Persistent VBOs for belt body parts in the main pass, the fallback when the instanced path
 * declines a part. A template is packed once per mesh, vertex layout and baked attributes (colour,
 * light, overlay, base UV offset and Iris ids), uploaded as a static quad VBO and drawn at the
 * owning buffer source's batch end, with the part's pose folded into the model-view matrix.
 * Scrolling UVs are not baked, so a part with a scroll offset keeps its normal path.
 */
public final class BeltBodyVboCache {
    private static final int MAX_DIRECT = 2048, MAX_OWNERS = 32, QUEUE_IDLE_FRAMES = 240;
    private static final BeltBodyVboBuilder.RenderedIds NO_IDS = new BeltBodyVboBuilder.RenderedIds(0, 0, 0);
    /**
     * Mesh identities are compared by reference, as in the other belt template caches.
     */
    private static final Map<Object, Map<Attributes, Entry>> TEMPLATES = new IdentityHashMap<>();
    private static final Map<SuperByteBuffer, Prepared> DIRECT = new IdentityHashMap<>();
    private static final Map<Object, Map<RenderType, Queue>> OWNERS = new IdentityHashMap<>();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f INVERSE = new Matrix4f();
    private static final Matrix3f NORMAL = new Matrix3f();
    private static VertexConsumer lastConsumer;
    private static Object lastOwner;
    private static RenderType lastRenderType;
    private static Queue lastQueue;
    private static boolean disabledUntilReload;
    private static boolean failureLogged;
    private static int pending;
    private static long frame = 1L, generation = 1L, residentBytes, uploadNanos;

    private BeltBodyVboCache() {
    }

    /**
     * Holds the last resolved template of one belt part, so a steady part skips the lookup.
     */
    public static final class Prepared {
        private Entry entry;
        private Object identity;
        private Attributes attributes;
        private long generation;
    }

    public static boolean render(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer) {
        return renderDirect(buffer, poseStack, consumer, false);
    }

    /**
     * The pulley: the same path as render, counted as a pulley in the diagnostics. Its rotating
     * local pose is applied at draw time, so it shares one template across frames.
     */
    public static boolean renderDynamic(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer) {
        return renderDirect(buffer, poseStack, consumer, true);
    }

    public static boolean renderPrepared(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer,
            boolean body, Prepared prepared) {
        return submit(buffer, poseStack, consumer, !body, prepared);
    }

    private static boolean renderDirect(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer,
            boolean pulley) {
        Prepared prepared = DIRECT.get(buffer);
        if (prepared == null) {
            // At the cap the whole map is dropped; a dropped record is rebuilt on its next use.
            if (DIRECT.size() >= MAX_DIRECT) DIRECT.clear();
            DIRECT.put(buffer, prepared = new Prepared());
        }
        return submit(buffer, poseStack, consumer, pulley, prepared);
    }

    /**
     * Each check records its reason and returns false, so the caller draws the buffer itself. On
     * true the draw is queued and the buffer is reset, as the original renderInto would do.
     */
    private static boolean submit(SuperByteBuffer buffer, PoseStack input, VertexConsumer consumer,
            boolean pulley, Prepared prepared) {
        BeltBodyVboDiagnostics.attempt(pulley);
        if (!BeltBodyVboCompatibility.isAvailable()) return fallback(BeltBodyVboDiagnostics.Fallback.UNAVAILABLE);
        if (disabledUntilReload) return fallback(BeltBodyVboDiagnostics.Fallback.DISABLED_UNTIL_RELOAD);
        if (!BeltGeometryRenderContext.isBodyActive()) return fallback(BeltBodyVboDiagnostics.Fallback.INACTIVE_CONTEXT);
        if (BeltGeometryRenderBatch.isShadowPass()) return fallback(BeltBodyVboDiagnostics.Fallback.SHADOW_PASS);
        if (!StellarClientConfig.beltBodyVbo().enabled()) return fallback(BeltBodyVboDiagnostics.Fallback.SETTING_DISABLED);
        if (!(buffer instanceof BeltBodyVboSource source) || source.stellar$beltMeshIdentity() == null) {
            return fallback(BeltBodyVboDiagnostics.Fallback.UNSUPPORTED_SOURCE);
        }
        if (!(consumer instanceof BufferBuilder) || !(consumer instanceof IrisExtendedBufferBuilder extended)) {
            return fallback(BeltBodyVboDiagnostics.Fallback.UNSUPPORTED_CONSUMER);
        }
        // World light is sampled per vertex and frame, so it cannot be baked.
        if (source.stellar$beltUsesDynamicLevelLight()) return fallback(BeltBodyVboDiagnostics.Fallback.DYNAMIC_LEVEL_LIGHT);
        if (!source.stellar$beltSupportsPersistentUv()
                || source.stellar$beltScrollU() != 0.0F || source.stellar$beltScrollV() != 0.0F
                || !Float.isFinite(source.stellar$beltBaseUOffset()) || !Float.isFinite(source.stellar$beltBaseVOffset())) {
            return fallback(BeltBodyVboDiagnostics.Fallback.UNSUPPORTED_UV);
        }
        int vertices = source.stellar$beltVertexCount();
        if (vertices <= 0 || (vertices & 3) != 0) return fallback(BeltBodyVboDiagnostics.Fallback.INVALID_VERTEX_COUNT);
        // The draw is tied to the buffer source that handed out this consumer; without it there
        // is no batch end to draw at.
        if (consumer != lastConsumer || lastQueue == null) return fallback(BeltBodyVboDiagnostics.Fallback.MISSING_BUFFER_CONTEXT);
        BeltBodyVboBuilder.Layout layout = BeltBodyVboBuilder.Layout.from(extended.iris$format());
        if (layout == null) return fallback(BeltBodyVboDiagnostics.Fallback.UNSUPPORTED_LAYOUT);
        Entry entry = resolve(prepared, source, layout, vertices);
        if (entry == null) return fallback(BeltBodyVboDiagnostics.Fallback.BUILD_OR_BUDGET);

        lastQueue.add(entry, input.last().pose(), source.stellar$beltLocalPose());
        lastQueue.lastTouchedFrame = frame;
        entry.lastUsed = frame;
        pending++;
        BeltBodyVboDiagnostics.hit(pulley);
        buffer.reset();
        return true;
    }

    private static boolean fallback(BeltBodyVboDiagnostics.Fallback reason) {
        return BeltBodyVboDiagnostics.fallback(reason);
    }

    private static Entry resolve(Prepared prepared, BeltBodyVboSource source, BeltBodyVboBuilder.Layout layout,
            int vertices) {
        Object identity = source.stellar$beltMeshIdentity();
        // BLOCK vertices carry no Iris ids, so every BLOCK template shares one id set.
        BeltBodyVboBuilder.RenderedIds ids = layout == BeltBodyVboBuilder.Layout.BLOCK
                ? NO_IDS : BeltBodyVboBuilder.currentRenderedIds();
        Attributes attributes = new Attributes(layout, vertices, source.stellar$beltColorKey(),
                source.stellar$beltLightKey(), source.stellar$beltOverlayKey(),
                Float.floatToIntBits(source.stellar$beltBaseUOffset()),
                Float.floatToIntBits(source.stellar$beltBaseVOffset()), ids);
        if (prepared.generation == generation && prepared.entry != null && !prepared.entry.closed
                && prepared.identity == identity && attributes.equals(prepared.attributes)) {
            return prepared.entry;
        }
        Map<Attributes, Entry> variants = TEMPLATES.get(identity);
        Entry entry = variants == null ? null : variants.get(attributes);
        if (entry == null) {
            if ((entry = build(source, layout, ids)) == null) return null;
            TEMPLATES.computeIfAbsent(identity, ignored -> new HashMap<>()).put(attributes, entry);
        }
        prepared.entry = entry;
        prepared.identity = identity;
        prepared.attributes = attributes;
        prepared.generation = generation;
        return entry;
    }

    private static Entry build(BeltBodyVboSource source, BeltBodyVboBuilder.Layout layout,
            BeltBodyVboBuilder.RenderedIds ids) {
        StellarClientConfig.BeltBodyVboSettings settings = StellarClientConfig.beltBodyVbo();
        long bytes = (long) source.stellar$beltVertexCount() * layout.stride();
        // Builds stop for the frame once its upload time is spent; the cache shares its byte limit
        // with the instanced templates.
        if (uploadNanos >= settings.maxUploadNanosPerFrame()
                || !evictUntil(settings.maxCacheBytes() - BeltMainInstanceCache.residentBytes() - bytes)) {
            return null;
        }
        long started = System.nanoTime();
        BeltBodyVboBuilder.PackedMesh mesh = null;
        try {
            mesh = BeltBodyVboBuilder.build(source, layout, ids);
            VertexBuffer vertexBuffer = BeltBodyVboBuilder.upload(mesh);
            residentBytes += bytes;
            return new Entry(vertexBuffer, bytes);
        } catch (RuntimeException failure) {
            disableUntilReload("belt VBO build failed", failure);
            return null;
        } finally {
            // The packed copy is only needed for the upload.
            if (mesh != null) MemoryUtil.nmemFree(mesh.address());
            uploadNanos += System.nanoTime() - started;
        }
    }

    /**
     * Closes templates not drawn this frame until the resident bytes are at or below target.
     * Templates used this frame may still be queued, so they are kept.
     */
    private static boolean evictUntil(long target) {
        if (residentBytes <= target) return true;
        for (Iterator<Map<Attributes, Entry>> meshIt = TEMPLATES.values().iterator(); meshIt.hasNext();) {
            Map<Attributes, Entry> variants = meshIt.next();
            for (Iterator<Entry> entryIt = variants.values().iterator(); entryIt.hasNext();) {
                Entry entry = entryIt.next();
                if (entry.lastUsed >= frame) continue;
                entryIt.remove();
                close(entry);
                if (residentBytes <= target) {
                    if (variants.isEmpty()) meshIt.remove();
                    return true;
                }
            }
            if (variants.isEmpty()) meshIt.remove();
        }
        return residentBytes <= target;
    }

    static long residentBytes() {
        return residentBytes;
    }

    /**
     * Frees this cache's templates so the instanced cache can add bytes within the shared limit.
     */
    static boolean reserveMainBytes(long bytes) {
        return evictUntil(StellarClientConfig.beltBodyVbo().maxCacheBytes()
                - BeltMainInstanceCache.residentBytes() - bytes);
    }

    /**
     * Sets the standard uniforms with the given projection and the current model-view; callers set
     * their own model-view and texture matrices after it.
     */
    static void configureShader(ShaderInstance shader, Matrix4f projection) {
        ShaderUniforms.configure(shader, RenderSystem.getModelViewMatrix(), projection);
    }

    public static void captureBufferContext(Object owner, RenderType type, VertexConsumer consumer) {
        boolean eligible = BeltBodyVboCompatibility.isAvailable() && !disabledUntilReload
                && !BeltGeometryRenderBatch.isShadowPass();
        if (eligible && consumer == lastConsumer && owner == lastOwner && type == lastRenderType && lastQueue != null) return;
        lastConsumer = consumer;
        lastOwner = owner;
        lastRenderType = type;
        lastQueue = null;
        if (!eligible) return;
        // Belt bodies are always drawn into the solid type, possibly wrapped by Iris.
        RenderType base = type;
        while (base instanceof OuterWrappedRenderType wrapped) base = wrapped.unwrap();
        if (base != RenderType.solid()) return;
        Map<RenderType, Queue> queues = OWNERS.get(owner);
        if (queues == null) {
            // Past the owner cap a new source gets no queue, so its belts keep the normal path.
            if (OWNERS.size() >= MAX_OWNERS) return;
            OWNERS.put(owner, queues = new HashMap<>());
        }
        lastQueue = queues.computeIfAbsent(type, ignored -> new Queue());
        lastQueue.lastTouchedFrame = frame;
    }

    public static boolean hasQueued(Object owner, RenderType type) {
        Map<RenderType, Queue> queues = OWNERS.get(owner);
        Queue queue = queues == null ? null : queues.get(type);
        return queue != null && queue.count != 0;
    }

    /**
     * Draws the queued templates with the shader the render type has just set up. A failure turns
     * the cache off until the next reload; it is not rethrown, so the batch still clears its state.
     */
    public static void drawQueued(Object owner, RenderType type) {
        Map<RenderType, Queue> queues = OWNERS.get(owner);
        Queue queue = queues == null ? null : queues.get(type);
        if (queue == null || queue.count == 0) return;
        try {
            ShaderInstance shader = RenderSystem.getShader();
            if (shader == null) throw new IllegalStateException("No shader for queued belt VBO draws of " + type);
            draw(queue, shader);
        } catch (RuntimeException failure) {
            disableUntilReload("queued belt VBO draw failed", failure);
        } finally {
            pending -= queue.count;
            queue.clear();
        }
    }

    private static void draw(Queue queue, ShaderInstance shader) {
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        Matrix4f baseModelView = RenderSystem.getModelViewMatrix();
        Uniform inverse = shader.getUniform("ModelViewMatInverse");
        Uniform normal = shader.getUniform("NormalMat");
        try {
            for (int index = 0; index < queue.count; index++) {
                Draw draw = queue.draws.get(index);
                if (draw.entry.closed) throw new IllegalStateException("Queued belt VBO closed before its draw");
                MODEL_VIEW.set(baseModelView).mul(draw.pose);
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS, MODEL_VIEW, projection,
                        Minecraft.getInstance().getWindow());
                // Iris shaders read these alongside the model-view; both follow the part's pose.
                if (inverse != null) inverse.set(INVERSE.set(MODEL_VIEW).invert());
                if (normal != null) normal.set(NORMAL.set(MODEL_VIEW).invert().transpose());
                draw.entry.buffer.bind();
                shader.apply();
                try {
                    draw.entry.buffer.draw();
                } finally {
                    shader.clear();
                }
            }
        } finally {
            VertexBuffer.unbind();
        }
    }

    public static void beginFrame() {
        // Only this cache starts the instanced cache's and the diagnostics' frames.
        BeltMainInstanceCache.beginFrame();
        BeltBodyVboDiagnostics.beginFrame();
        // Draws left from the last frame were accepted but never reached a batch end, so their
        // source has no draw hook; the path stays off until reload.
        if (pending != 0) disableUntilReload("unflushed belt VBO draws: " + pending, null);
        frame++;
        for (Iterator<Map<RenderType, Queue>> ownerIt = OWNERS.values().iterator(); ownerIt.hasNext();) {
            Map<RenderType, Queue> queues = ownerIt.next();
            for (Iterator<Queue> queueIt = queues.values().iterator(); queueIt.hasNext();) {
                Queue queue = queueIt.next();
                queue.clear();
                if (frame - queue.lastTouchedFrame >= QUEUE_IDLE_FRAMES) queueIt.remove();
            }
            if (queues.isEmpty()) ownerIt.remove();
        }
        pending = 0;
        uploadNanos = 0L;
        lastConsumer = null;
        lastOwner = null;
        lastRenderType = null;
        lastQueue = null;
        // A lowered limit or grown instanced cache is applied here, outside any queued draw.
        evictUntil(StellarClientConfig.beltBodyVbo().maxCacheBytes() - BeltMainInstanceCache.residentBytes());
    }

    public static void clearWorld() {
        // VBOs may only be deleted on the render thread.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BeltBodyVboCache::clearWorld);
            return;
        }
        BeltMainInstanceCache.clearWorld();
        BeltPreparedBodyCache.clearWorld();
        for (Map<Attributes, Entry> variants : TEMPLATES.values()) {
            for (Entry entry : variants.values()) close(entry);
        }
        TEMPLATES.clear();
        DIRECT.clear();
        OWNERS.clear();
        lastConsumer = null;
        lastOwner = null;
        lastRenderType = null;
        lastQueue = null;
        pending = 0;
        generation++;
        disabledUntilReload = false;
        failureLogged = false;
    }

    public static void onResourceReload() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BeltBodyVboCache::onResourceReload);
            return;
        }
        BeltMainInstanceShader.onResourceReload();
        clearWorld();
    }

    private static void close(Entry entry) {
        entry.closed = true;
        entry.buffer.close();
        residentBytes -= entry.bytes;
    }

    private static void disableUntilReload(String reason, Throwable failure) {
        disabledUntilReload = true;
        // Logged once per world or reload, like the other belt caches.
        if (!failureLogged) {
            failureLogged = true;
            StellarCreateOptimization.LOGGER.warn("Belt body VBO cache disabled until reload: {}", reason, failure);
        }
    }

    private record Attributes(BeltBodyVboBuilder.Layout layout, int vertices, int color, int light, int overlay,
            int baseU, int baseV, BeltBodyVboBuilder.RenderedIds ids) {
    }

    private static final class Entry {
        final VertexBuffer buffer;
        final long bytes;
        long lastUsed = frame;
        boolean closed;

        Entry(VertexBuffer buffer, long bytes) {
            this.buffer = buffer;
            this.bytes = bytes;
        }
    }

    private static final class Draw {
        final Matrix4f pose = new Matrix4f();
        Entry entry;
    }

    /**
     * Draw records are kept and reused across frames; count marks how many are live.
     */
    private static final class Queue {
        final ArrayList<Draw> draws = new ArrayList<>();
        int count;
        long lastTouchedFrame = frame;

        void add(Entry entry, Matrix4f input, Matrix4f local) {
            if (count == draws.size()) draws.add(new Draw());
            Draw draw = draws.get(count++);
            draw.entry = entry;
            draw.pose.set(input).mul(local);
        }

        void clear() {
            for (int index = 0; index < count; index++) draws.get(index).entry = null;
            count = 0;
        }
    }
}
