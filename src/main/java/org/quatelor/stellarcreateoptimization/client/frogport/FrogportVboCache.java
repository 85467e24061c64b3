/*
 * Keeps GPU vertex buffers of Frogport rigid-part template meshes, keyed by template and packed
 * light, and replays per-frame instances of them instead of re-emitting vertices. beginFrame
 * resets per-frame state and trims the cache. captureBufferContext links a BufferBuilder consumer
 * to a DrawQueue for its owner and render type. renderIfPossible then turns eligible geometry
 * written to that consumer into a 12-float pose in the queue. drawQueued later draws each queue
 * with an instanced shader variant where possible, then replays anything still pending one
 * instance at a time with the active shader. All state is static and shared; clearWorld and
 * onResourceReload move themselves onto the render thread, and any failure switches the path off
 * until a reload or a shader pack change.
 */
package org.quatelor.stellarcreateoptimization.client.frogport;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Objects;

import javax.annotation.Nullable;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.Minecraft;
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
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerInstancePolicy;
import org.quatelor.stellarcreateoptimization.client.render.ShaderUniforms;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.VertexBufferShaftAccessor;

public final class FrogportVboCache {
    /**
     * Cap on cached VBO variants across all templates; findOrBuild refuses to build once it is
     * reached.
     */
    private static final int MAX_CACHE_ENTRIES = 512;
    /**
     * Owners beyond this count are not tracked; their consumers get no context and render
     * normally.
     */
    private static final int MAX_OWNERS = 8;
    private static final int MAX_RENDER_TYPES_PER_OWNER = 16;
    /**
     * Once a queue holds this many pending instances, renderIfPossible declines and further
     * geometry takes the normal path.
     */
    private static final int MAX_INSTANCES_PER_QUEUE = 262_144;
    /**
     * A compact pose is three rows of four floats (three linear entries plus translation), so the
     * stride is 12 × 4 = 48 bytes.
     */
    private static final int INSTANCE_FLOATS = 12;
    private static final int INSTANCE_STRIDE_BYTES = INSTANCE_FLOATS * Float.BYTES;

    /**
     * Identity-keyed by template mesh; each list holds one entry per distinct packed light value.
     */
    private static final IdentityHashMap<TemplateMesh, ArrayList<CacheEntry>> CACHE = new IdentityHashMap<>();
    /**
     * Valid for one frame only; cleared by beginFrame and by disableUntilReload so that stale
     * queues are not fed.
     */
    private static final IdentityHashMap<VertexConsumer, BufferContext> BUFFER_CONTEXTS = new IdentityHashMap<>();
    /**
     * Persists across frames so that queues and their bucket arrays are reused; only the pending
     * counts are cleared each frame.
     */
    private static final IdentityHashMap<Object, OwnerState> OWNER_STATES = new IdentityHashMap<>();
    /**
     * Scratch matrix shared by every renderIfPossible call, so its value is only meaningful inside
     * one call.
     */
    private static final Matrix4f COLLECT_POSE = new Matrix4f();

    /**
     * cachedBytes and cacheEntries are kept in step with CACHE by findOrBuild, trimToBudget and
     * clearWorld.
     */
    private static long cachedBytes;
    private static int cacheEntries;
    /**
     * GL name of the shared streaming instance buffer; 0 means it has not been created yet.
     */
    private static int instanceBufferId;
    /**
     * Off-heap staging buffer for instance uploads; it is grown by ensureInstanceDataCapacity and
     * freed by clearInstanceBuffer.
     */
    private static FloatBuffer instanceData;
    /**
     * Re-entrancy guard: it is true while renderIfPossible builds or queues, so nested calls
     * decline.
     */
    private static boolean collecting;
    /**
     * Set by disableUntilReload; cleared by onResourceReload or when beginFrame sees the shader
     * pack name change.
     */
    private static boolean disabledUntilReload;
    private static boolean failureLogged;
    /**
     * Sampled once per frame in beginFrame; the cached path runs only while a shader pack is in
     * use.
     */
    private static boolean shaderPackActive;
    /**
     * Stays false until the first beginFrame after a reload, so that first sample of the pack name
     * is not treated as a change.
     */
    private static boolean shaderPackKnown;
    private static String shaderPackName;

    private FrogportVboCache() {
    }

    /**
     * Must run before any capture or render call of the frame. Pending counts are zeroed, but
     * buckets and their arrays are kept.
     */
    public static void beginFrame() {
        BUFFER_CONTEXTS.clear();
        collecting = false;
        for (OwnerState state : OWNER_STATES.values()) {
            state.clearPending();
        }
        // Pruning is needed only when trimming closed entries. Pending was just cleared, so every
        // bucket of a closed entry is dropped here.
        if (trimToBudget(StellarClientConfig.frogport().vboCacheBytes())) {
            for (OwnerState state : OWNER_STATES.values()) {
                state.pruneClosedBuckets();
            }
        }

        shaderPackActive = ShadersModHelper.isShaderPackInUse();
        String currentPack = Iris.getCurrentPackName();
        // A different pack name re-enables a disabled path and lets its next failure be logged
        // again; Objects.equals also handles a null name.
        if (shaderPackKnown && !Objects.equals(shaderPackName, currentPack)) {
            disabledUntilReload = false;
            failureLogged = false;
        }
        shaderPackName = currentPack;
        shaderPackKnown = true;
    }

    /**
     * Gate for linking a consumer to a queue. Every rejection removes the mapping, so an earlier
     * context cannot leak into renderIfPossible.
     */
    public static void captureBufferContext(Object owner, RenderType renderType, VertexConsumer consumer) {
        if (!FrogportRenderOptimization.isRendererOptimizable()
            || !StellarClientConfig.frogport().persistentVbo()
            || disabledUntilReload
            || !shaderPackActive
            || BackendManager.isBackendOn()
            || !isCutoutMipped(renderType)) {
            BUFFER_CONTEXTS.remove(consumer);
            return;
        }
        if (!supportsConsumer(consumer)) {
            BUFFER_CONTEXTS.remove(consumer);
            return;
        }
        BufferContext current = BUFFER_CONTEXTS.get(consumer);
        // Same owner and render type already linked: nothing to do.
        if (current != null && current.owner == owner && current.renderType.equals(renderType)) {
            return;
        }

        OwnerState ownerState = OWNER_STATES.get(owner);
        if (ownerState == null) {
            // New owners are refused at the cap, while owners that already exist keep their
            // queues.
            if (OWNER_STATES.size() >= MAX_OWNERS) {
                BUFFER_CONTEXTS.remove(consumer);
                return;
            }
            ownerState = new OwnerState();
            OWNER_STATES.put(owner, ownerState);
        }
        // queueFor returns null once the owner already has 16 render types.
        DrawQueue queue = ownerState.queueFor(renderType);
        if (queue != null) {
            BUFFER_CONTEXTS.put(consumer, new BufferContext(owner, renderType, queue));
        } else {
            BUFFER_CONTEXTS.remove(consumer);
        }
    }

    /**
     * Returns true only when the geometry was queued and superBuffer was reset; false tells the
     * caller to draw the vertices normally. The cached buffer is built from the template and
     * packedLight alone, which is why white colour, no overlay, fixed custom light and static UVs
     * are required.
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
        int overlay,
        boolean hasCustomLight,
        int packedLight,
        boolean useLevelLight,
        boolean hasStaticUvs
    ) {
        StellarClientConfig.FrogportSettings settings = StellarClientConfig.frogport();
        if (!FrogportRenderOptimization.isRigidPart()
            || !settings.persistentVbo()
            || disabledUntilReload
            || collecting
            || !shaderPackActive
            || BackendManager.isBackendOn()
            || !hasStaticUvs
            || !hasCustomLight
            || useLevelLight
            || (hasCustomOverlay && overlay != OverlayTexture.NO_OVERLAY)
            || red != 1.0F
            || green != 1.0F
            || blue != 1.0F
            || alpha != 1.0F
            || !supportsConsumer(consumer)) {
            return false;
        }

        BufferContext context = BUFFER_CONTEXTS.get(consumer);
        if (context == null) {
            return false;
        }
        DrawQueue queue = context.queue;
        boolean shadowPass = ShadersModHelper.isRenderingShadowPass();
        // A queue holds instances of one pass kind only, because drawQueued picks the shader
        // variant by queue.shadowPass. After the first instance, geometry from the other pass is
        // declined.
        if ((queue.totalInstances != 0 && queue.shadowPass != shadowPass)
            || queue.totalInstances >= MAX_INSTANCES_PER_QUEUE) {
            return false;
        }

        collecting = true;
        try {
            // The world pose is the input pose multiplied by the local transforms.
            Matrix4f pose = COLLECT_POSE.set(input.last().pose()).mul(localTransforms.last().pose());
            if (!BlazeBurnerInstancePolicy.supportsRigidPose(pose)) {
                return false;
            }
            // Null means the mesh is not whole quads, the entry cap is reached, or the budget has
            // no room.
            CacheEntry entry = findOrBuild(template, packedLight, settings.vboCacheBytes());
            if (entry == null || entry.closed) {
                return false;
            }
            queue.shadowPass = shadowPass;
            queue.add(entry, pose);
            // Reset happens only on the success path, after the instance is in the queue.
            superBuffer.reset();
            return true;
        } catch (Throwable throwable) {
            disableUntilReload("Frogport VBO creation or queue failed", throwable);
            return false;
        } finally {
            // Runs on every exit, early returns included, so the guard cannot stay set.
            collecting = false;
        }
    }

    /**
     * Lets a caller skip the draw setup when nothing was queued for this owner and render type.
     */
    public static boolean hasQueued(Object owner, RenderType renderType) {
        OwnerState ownerState = OWNER_STATES.get(owner);
        if (ownerState == null) {
            return false;
        }
        DrawQueue queue = ownerState.find(renderType);
        return queue != null && queue.totalInstances > 0;
    }

    /**
     * Must be called with the render type's state already applied. The instanced path is tried
     * first, then per-instance replay takes what remains; pending data is cleared only once every
     * instance has been retired.
     */
    public static void drawQueued(Object owner, RenderType renderType) throws Throwable {
        OwnerState ownerState = OWNER_STATES.get(owner);
        if (ownerState == null) {
            return;
        }
        DrawQueue queue = ownerState.find(renderType);
        if (queue == null || queue.totalInstances == 0) {
            return;
        }

        // The render type's state setup has already selected the active shader.
        ShaderInstance activeShader = RenderSystem.getShader();
        // Pending instances stay queued while the path is disabled and the failure propagates.
        if (activeShader == null) {
            IllegalStateException failure = new IllegalStateException("Accepted Frogport geometry has no active replay shader");
            disableUntilReload("Iris supplied no active shader for Frogport VBOs", failure);
            throw failure;
        }
        // Copies are taken so that the model-view base and projection stay fixed across all draws
        // below.
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Throwable acceleratedFailure = null;
        Throwable cleanupFailure = null;

        if (!disabledUntilReload) {
            try {
                // A null variant means no instanced draw is attempted, and every pending instance
                // goes to individual replay.
                ShaderInstance variant = ShaftInstancingShaderManager.variantFor(
                    activeShader,
                    queue.shadowPass,
                    StellarClientConfig.frogport().instancedDraw()
                );
                if (variant != null) {
                    InstancedFailure result = drawInstanced(
                        queue,
                        variant,
                        baseModelView,
                        projection
                    );
                    // drawInstanced reports failures instead of throwing, so a state-restore
                    // failure stays distinguishable. Rethrowing here routes the case through the
                    // catch that disables the path.
                    if (result != null) {
                        acceleratedFailure = result.failure();
                        cleanupFailure = result.cleanupFailure();
                        throw acceleratedFailure;
                    }
                }
            } catch (Throwable throwable) {
                // Keeps the first failure; the catch also sees the one rethrown above.
                if (acceleratedFailure == null) {
                    acceleratedFailure = throwable;
                }
                disableUntilReload("Frogport instance upload or draw failed", throwable);
            }
        }

        // For example, with buckets A (5 pending) and B (3 pending), if A draws and B fails,
        // totalInstances is 3 and only B's three poses are replayed.
        if (queue.totalInstances != 0) {
            // Replay exactly one failed instance at a time. Instances retired by the instanced path
            // are already absent from the pending counts, so compatibility fallback cannot duplicate them.
            try {
                drawIndividually(queue, activeShader, baseModelView, projection);
            } catch (Throwable replayFailure) {
                disableUntilReload("Frogport exact replay failed", replayFailure);
                if (acceleratedFailure != null && acceleratedFailure != replayFailure) {
                    replayFailure.addSuppressed(acceleratedFailure);
                }
                throw replayFailure;
            }
        }

        // Reached only when replay did not throw; zeroing resets retired offsets so the next frame
        // refills the arrays from index 0.
        if (queue.totalInstances == 0) {
            queue.clearPending();
        }
        // Raised only after the geometry was drawn, because the GL state restore may not have
        // completed.
        if (cleanupFailure != null) {
            throw cleanupFailure;
        }
    }

    /**
     * Closes every cached VBO, drops all owners and releases the instance buffer. shaderPackActive
     * is reset so nothing is captured before the next beginFrame.
     */
    public static void clearWorld() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(FrogportVboCache::clearWorld);
            return;
        }
        BUFFER_CONTEXTS.clear();
        for (OwnerState state : OWNER_STATES.values()) {
            state.clearPending();
        }
        OWNER_STATES.clear();
        collecting = false;
        shaderPackActive = false;
        for (ArrayList<CacheEntry> variants : CACHE.values()) {
            for (CacheEntry entry : variants) {
                close(entry);
            }
        }
        CACHE.clear();
        cacheEntries = 0;
        cachedBytes = 0L;
        clearInstanceBuffer();
    }

    /**
     * Also re-enables the path. Resetting shaderPackKnown keeps the first frame's pack name from
     * counting as a change.
     */
    public static void onResourceReload() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(FrogportVboCache::onResourceReload);
            return;
        }
        clearWorld();
        disabledUntilReload = false;
        failureLogged = false;
        shaderPackKnown = false;
    }

    /**
     * Accepts only BufferBuilders in the Iris terrain format with 52-byte vertices in quad mode,
     * holding whole quads. For example, a vertex count of 10 gives 10 & 3 = 2 and is rejected.
     */
    private static boolean supportsConsumer(VertexConsumer consumer) {
        if (!(consumer instanceof BufferBuilder builder)) {
            return false;
        }
        BufferBuilderFormatAccessor state = (BufferBuilderFormatAccessor) builder;
        VertexFormat format = state.stellar$getFormat();
        return format == IrisVertexFormats.TERRAIN
            && format.getVertexSize() == 52
            && state.stellar$getMode() == VertexFormat.Mode.QUADS
            && (state.stellar$getVertexCount() & 3) == 0;
    }

    @Nullable
    private static CacheEntry findOrBuild(TemplateMesh template, int packedLight, long budget) {
        ArrayList<CacheEntry> variants = CACHE.get(template);
        if (variants != null) {
            for (CacheEntry cached : variants) {
                if (cached.packedLight == packedLight && !cached.closed) {
                    return cached;
                }
            }
        }

        int vertexCount = template.vertexCount();
        if (vertexCount <= 0 || (vertexCount & 3) != 0 || cacheEntries >= MAX_CACHE_ENTRIES) {
            return null;
        }
        long bytes = FrogportTerrainLayout.vertexBytes(vertexCount);
        if (bytes > budget || cachedBytes > budget - bytes) {
            return null;
        }

        // A build failure propagates to renderIfPossible, which disables the path.
        FrogportVboBuilder.BuiltVbo built = FrogportVboBuilder.build(template, packedLight);
        CacheEntry entry = new CacheEntry(
            built.vertexBuffer(),
            built.bytes(),
            vertexCount,
            packedLight
        );
        if (variants == null) {
            variants = new ArrayList<>(4);
            CACHE.put(template, variants);
        }
        variants.add(entry);
        cacheEntries++;
        cachedBytes += entry.bytes;
        return entry;
    }

    /**
     * Saves the GL bindings it changes and uploads all pending poses into one stream buffer. Each
     * bucket is drawn with one instanced call at its offset and retired after that call returns;
     * bindings are restored in finally. Returns null on success.
     */
    private static @Nullable InstancedFailure drawInstanced(
        DrawQueue queue,
        ShaderInstance variant,
        Matrix4f baseModelView,
        Matrix4f projection
    ) {
        Throwable failure = null;
        Throwable cleanupFailure = null;
        boolean variantTouched = false;
        boolean stateCaptured = false;
        int previousProgram = 0;
        int previousVertexArray = 0;
        int previousArrayBuffer = 0;
        int previousActiveTexture = 0;
        int previousDrawFramebuffer = 0;
        int previousReadFramebuffer = 0;
        try {
            // Runs before the state capture, so its exceptions leave GL untouched and skip the
            // restore.
            prepareInstanceData(queue);
            previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            stateCaptured = true;
            configureShader(variant, baseModelView, projection);
            // Set only after configureShader succeeds, so variant.clear runs only on a configured
            // variant.
            variantTouched = true;
            variant.apply();
            ensureInstanceBuffer();
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBufferId);
            // The frame's whole pose list is re-uploaded on each call; the bucket firstInstance
            // values index into this upload.
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, instanceData, GL15C.GL_STREAM_DRAW);

            for (InstanceBucket bucket : queue.buckets.values()) {
                int instances = bucket.pendingCount();
                if (instances == 0) {
                    continue;
                }
                if (bucket.entry.closed) {
                    throw new IllegalStateException("Pending Frogport instance references a closed VBO");
                }
                // bind() makes the mesh's vertex array current, so the instance attributes set
                // next are recorded on it and cleared again in finally.
                bucket.entry.vertexBuffer.bind();
                Throwable bucketFailure = null;
                try {
                    // Byte offset of the bucket's first pose, e.g. firstInstance 3 gives 3 × 48 =
                    // 144.
                    bindInstanceAttributes((long) bucket.firstInstance * INSTANCE_STRIDE_BYTES);
                    VertexBufferShaftAccessor draw = (VertexBufferShaftAccessor) bucket.entry.vertexBuffer;
                    // Mode, index count and index type come from the mesh buffer; offset 0 reads
                    // from the start of its bound element buffer.
                    GL31C.glDrawElementsInstanced(
                        draw.stellar$getMode().asGLMode,
                        draw.stellar$getIndexCount(),
                        draw.stellar$getIndexType().asGLType,
                        0L,
                        instances
                    );
                    // Retired only after the call returns, so a failing bucket stays pending for
                    // the individual replay.
                    queue.retire(bucket, instances);
                } catch (Throwable throwable) {
                    bucketFailure = throwable;
                } finally {
                    try {
                        // Divisors and enabled arrays are reset even after a failure, so the
                        // mesh's vertex array does not keep per-instance attributes for later
                        // draws.
                        clearInstanceAttributes();
                    } catch (Throwable throwable) {
                        cleanupFailure = merge(cleanupFailure, throwable);
                        bucketFailure = merge(bucketFailure, throwable);
                    }
                }
                if (bucketFailure != null) {
                    throw bucketFailure;
                }
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            if (variantTouched) {
                try {
                    variant.clear();
                } catch (Throwable throwable) {
                    cleanupFailure = merge(cleanupFailure, throwable);
                    failure = merge(failure, throwable);
                }
            }
            try {
                VertexBuffer.unbind();
            } catch (Throwable throwable) {
                cleanupFailure = merge(cleanupFailure, throwable);
                failure = merge(failure, throwable);
            }
            // Restores the framebuffers, program, active texture unit, vertex array and array
            // buffer captured above; BufferUploader.invalidate drops its record of the last bound
            // buffer, which changed here.
            if (stateCaptured) {
                try {
                    GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                    GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
                    ProgramManager.glUseProgram(previousProgram);
                    GlStateManager._activeTexture(previousActiveTexture);
                    GlStateManager._glBindVertexArray(previousVertexArray);
                    GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
                    BufferUploader.invalidate();
                } catch (Throwable throwable) {
                    cleanupFailure = merge(cleanupFailure, throwable);
                    failure = merge(failure, throwable);
                }
            }
        }
        // Cleanup failures are also merged into failure, so the reported failure carries them as
        // suppressed exceptions.
        return failure == null ? null : new InstancedFailure(failure, cleanupFailure);
    }

    /**
     * Per pending instance: the pose at index retired is read and multiplied onto the base
     * model-view, then default uniforms are set, and the mesh is applied, drawn and retired. A
     * throw stops the loop with the failing instance still pending.
     */
    private static void drawIndividually(
        DrawQueue queue,
        ShaderInstance shader,
        Matrix4f baseModelView,
        Matrix4f projection
    ) throws Throwable {
        Matrix4f instancePose = new Matrix4f();
        Matrix4f modelView = new Matrix4f();
        Throwable failure = null;
        try {
            for (InstanceBucket bucket : queue.buckets.values()) {
                if (bucket.pendingCount() == 0) {
                    continue;
                }
                if (bucket.entry.closed) {
                    throw new IllegalStateException("Pending Frogport replay references a closed VBO");
                }
                bucket.entry.vertexBuffer.bind();
                while (bucket.pendingCount() != 0) {
                    // Resumes where the instanced path stopped, e.g. retired 2 reads floats 24 to
                    // 35.
                    readCompactPose(
                        bucket.data,
                        bucket.retired * INSTANCE_FLOATS,
                        instancePose
                    );
                    modelView.set(baseModelView).mul(instancePose);
                    boolean shaderTouched = false;
                    Throwable instanceFailure = null;
                    try {
                        VertexFormat.Mode mode = ((VertexBufferShaftAccessor) bucket.entry.vertexBuffer).stellar$getMode();
                        // Set before setDefaultUniforms so shader.clear also runs when that call
                        // throws partway.
                        shaderTouched = true;
                        shader.setDefaultUniforms(
                            mode,
                            modelView,
                            projection,
                            Minecraft.getInstance().getWindow()
                        );
                        shader.apply();
                        bucket.entry.vertexBuffer.draw();
                        queue.retire(bucket, 1);
                    } catch (Throwable throwable) {
                        instanceFailure = throwable;
                    } finally {
                        if (shaderTouched) {
                            try {
                                shader.clear();
                            } catch (Throwable throwable) {
                                instanceFailure = merge(instanceFailure, throwable);
                            }
                        }
                    }
                    if (instanceFailure != null) {
                        throw instanceFailure;
                    }
                }
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            try {
                VertexBuffer.unbind();
            } catch (Throwable throwable) {
                failure = merge(failure, throwable);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Packs each bucket's pending range contiguously and records where it starts. For example, A
     * with 2 pending fills floats 0..23 with firstInstance 0; B with count 5 and retired 2 copies
     * 36 floats from its index 24 with firstInstance 2. flip sets the limit for glBufferData.
     */
    private static void prepareInstanceData(DrawQueue queue) {
        ensureInstanceDataCapacity(queue.totalInstances * INSTANCE_FLOATS);
        instanceData.clear();
        int firstInstance = 0;
        for (InstanceBucket bucket : queue.buckets.values()) {
            int instances = bucket.pendingCount();
            if (instances == 0) {
                continue;
            }
            if (bucket.entry.closed) {
                throw new IllegalStateException("Pending Frogport instance references a closed VBO");
            }
            bucket.firstInstance = firstInstance;
            instanceData.put(bucket.data, bucket.retired * INSTANCE_FLOATS, instances * INSTANCE_FLOATS);
            firstInstance += instances;
        }
        instanceData.flip();
    }

    /**
     * An empty request throws, which drawInstanced turns into a failure. Capacity starts at 1024
     * floats and doubles, e.g. 3000 needed gives 1024, 2048, 4096. Near int overflow it takes the
     * exact size instead, and the old buffer is freed only after the new one is allocated.
     */
    private static void ensureInstanceDataCapacity(int requiredFloats) {
        if (requiredFloats <= 0) {
            throw new IllegalArgumentException("Empty Frogport instance buffer");
        }
        if (instanceData != null && instanceData.capacity() >= requiredFloats) {
            return;
        }
        int capacity = instanceData == null ? 1024 : instanceData.capacity();
        while (capacity < requiredFloats) {
            if (capacity > Integer.MAX_VALUE / 2) {
                capacity = requiredFloats;
                break;
            }
            capacity *= 2;
        }
        FloatBuffer replacement = MemoryUtil.memAllocFloat(capacity);
        if (instanceData != null) {
            MemoryUtil.memFree(instanceData);
        }
        instanceData = replacement;
    }

    /**
     * Created lazily on first instanced draw; a 0 name from glGenBuffers is treated as failure.
     */
    private static void ensureInstanceBuffer() {
        if (instanceBufferId != 0) {
            return;
        }
        instanceBufferId = GlStateManager._glGenBuffers();
        if (instanceBufferId == 0) {
            throw new IllegalStateException("OpenGL returned no Frogport instance buffer");
        }
    }

    /**
     * Locations 11, 12 and 13 receive the three pose rows as vec4 each, at 16-byte steps within
     * the 48-byte stride, advancing once per instance.
     */
    private static void bindInstanceAttributes(long baseOffset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBufferId);
        bindInstanceAttribute(11, baseOffset);
        bindInstanceAttribute(12, baseOffset + 4L * Float.BYTES);
        bindInstanceAttribute(13, baseOffset + 8L * Float.BYTES);
    }

    private static void bindInstanceAttribute(int attribute, long offset) {
        GL20C.glEnableVertexAttribArray(attribute);
        GL20C.glVertexAttribPointer(attribute, 4, GL11C.GL_FLOAT, false, INSTANCE_STRIDE_BYTES, offset);
        GL33C.glVertexAttribDivisor(attribute, 1);
    }

    private static void clearInstanceAttributes() {
        clearInstanceAttribute(11);
        clearInstanceAttribute(12);
        clearInstanceAttribute(13);
    }

    private static void clearInstanceAttribute(int attribute) {
        GL33C.glVertexAttribDivisor(attribute, 0);
        GL20C.glDisableVertexAttribArray(attribute);
    }

    /**
     * Each group of four floats fills one matrix row: three linear entries and then the
     * translation (m30, m31, m32). identity() leaves the last row as 0, 0, 0, 1.
     */
    private static void readCompactPose(float[] source, int offset, Matrix4f destination) {
        destination.identity();
        destination.m00(source[offset]);
        destination.m01(source[offset + 1]);
        destination.m02(source[offset + 2]);
        destination.m30(source[offset + 3]);

        destination.m10(source[offset + 4]);
        destination.m11(source[offset + 5]);
        destination.m12(source[offset + 6]);
        destination.m31(source[offset + 7]);

        destination.m20(source[offset + 8]);
        destination.m21(source[offset + 9]);
        destination.m22(source[offset + 10]);
        destination.m32(source[offset + 11]);
    }

    private static void configureShader(ShaderInstance shader, Matrix4f modelView, Matrix4f projection) {
        ShaderUniforms.configure(shader, modelView, projection);
    }

    /**
     * Unwraps at most 8 layers of Iris outer wrappers, then compares by identity with the
     * cutoutMipped instance.
     */
    private static boolean isCutoutMipped(RenderType renderType) {
        RenderType current = renderType;
        for (int depth = 0; depth < 8 && current instanceof OuterWrappedRenderType wrapped; depth++) {
            current = wrapped.unwrap();
        }
        return current == RenderType.cutoutMipped();
    }

    /**
     * Evicts in the map's iteration order, not by age, and drops templates left with no variants.
     * For example, with budget 1000, cached 1300 and two 200-byte entries first, it stops after
     * both at 900. The result tells beginFrame whether to prune buckets.
     */
    private static boolean trimToBudget(long budget) {
        if (cachedBytes <= budget) {
            return false;
        }
        boolean closedAny = false;
        var templates = CACHE.entrySet().iterator();
        while (templates.hasNext()) {
            ArrayList<CacheEntry> variants = templates.next().getValue();
            var entries = variants.iterator();
            while (entries.hasNext() && cachedBytes > budget) {
                CacheEntry entry = entries.next();
                entries.remove();
                cacheEntries--;
                cachedBytes -= entry.bytes;
                close(entry);
                closedAny = true;
            }
            if (variants.isEmpty()) {
                templates.remove();
            }
            if (cachedBytes <= budget) {
                break;
            }
        }
        return closedAny;
    }

    /**
     * The closed flag makes this idempotent and is set at once so queued buckets see it. The GL
     * delete is deferred to the render thread when called from elsewhere.
     */
    private static void close(CacheEntry entry) {
        if (entry.closed) {
            return;
        }
        entry.closed = true;
        if (RenderSystem.isOnRenderThread()) {
            entry.vertexBuffer.close();
        } else {
            RenderSystem.recordRenderCall(entry.vertexBuffer::close);
        }
    }

    /**
     * Fields are cleared first; the release closes over the old values, so it works even when
     * deferred.
     */
    private static void clearInstanceBuffer() {
        int bufferId = instanceBufferId;
        instanceBufferId = 0;
        FloatBuffer data = instanceData;
        instanceData = null;
        if (bufferId == 0 && data == null) {
            return;
        }
        Runnable release = () -> {
            if (bufferId != 0) {
                GlStateManager._glDeleteBuffers(bufferId);
            }
            if (data != null) {
                MemoryUtil.memFree(data);
            }
        };
        if (RenderSystem.isOnRenderThread()) {
            release.run();
        } else {
            RenderSystem.recordRenderCall(release::run);
        }
    }

    /**
     * The path stays off until onResourceReload or a shader pack change; only the first failure of
     * a cycle is logged.
     */
    private static void disableUntilReload(String reason, @Nullable Throwable throwable) {
        disabledUntilReload = true;
        // Pending geometry was already consumed from the Frogport buffer and must now be replayed.
        BUFFER_CONTEXTS.clear();
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        if (throwable == null) {
            StellarCreateOptimization.LOGGER.info(
                "Frogport VBO path disabled until reload: {}. Using the exact vertex fallback.",
                reason
            );
        } else {
            StellarCreateOptimization.LOGGER.warn(
                "Frogport VBO path disabled until reload: {}. Using the exact vertex fallback.",
                reason,
                throwable
            );
        }
    }

    /**
     * Keeps the first throwable and attaches later ones as suppressed; the identity check avoids
     * addSuppressed on itself, which Java rejects.
     */
    private static Throwable merge(@Nullable Throwable first, Throwable next) {
        if (first == null) {
            return next;
        }
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }

    private record BufferContext(Object owner, RenderType renderType, DrawQueue queue) {
    }

    private record InstancedFailure(Throwable failure, @Nullable Throwable cleanupFailure) {
    }

    /**
     * One queue per render type, looked up by equals, capped at 16 per owner.
     */
    private static final class OwnerState {
        private final HashMap<RenderType, DrawQueue> queues = new HashMap<>();

        private DrawQueue queueFor(RenderType renderType) {
            DrawQueue queue = queues.get(renderType);
            if (queue != null) {
                return queue;
            }
            if (queues.size() >= MAX_RENDER_TYPES_PER_OWNER) {
                return null;
            }
            queue = new DrawQueue();
            queues.put(renderType, queue);
            return queue;
        }

        private DrawQueue find(RenderType renderType) {
            return queues.get(renderType);
        }

        private void clearPending() {
            for (DrawQueue queue : queues.values()) {
                queue.clearPending();
            }
        }

        /**
         * A bucket is removed only when its entry is closed and it has nothing left to draw.
         */
        private void pruneClosedBuckets() {
            for (DrawQueue queue : queues.values()) {
                queue.buckets.entrySet().removeIf(candidate ->
                    candidate.getKey().closed && candidate.getValue().pendingCount() == 0);
            }
        }
    }

    /**
     * totalInstances equals the sum of the buckets' pendingCount; add and retire keep it in step.
     */
    private static final class DrawQueue {
        private final IdentityHashMap<CacheEntry, InstanceBucket> buckets = new IdentityHashMap<>();
        private int totalInstances;
        private boolean shadowPass;

        private void add(CacheEntry entry, Matrix4f pose) {
            InstanceBucket bucket = buckets.get(entry);
            if (bucket == null) {
                bucket = new InstanceBucket(entry);
                buckets.put(entry, bucket);
            }
            bucket.add(pose);
            totalInstances++;
        }

        private void clearPending() {
            totalInstances = 0;
            shadowPass = false;
            for (InstanceBucket bucket : buckets.values()) {
                bucket.reset();
            }
        }

        /**
         * Rejects counts that are zero, negative or larger than pending, so totalInstances cannot
         * go below the real pending count.
         */
        private void retire(InstanceBucket bucket, int instances) {
            if (instances <= 0 || instances > bucket.pendingCount()) {
                throw new IllegalArgumentException("Invalid Frogport retirement count: " + instances);
            }
            bucket.retired += instances;
            totalInstances -= instances;
        }
    }

    /**
     * data holds count poses; indices from retired up to count are pending, and firstInstance is
     * reassigned for each upload.
     */
    private static final class InstanceBucket {
        private final CacheEntry entry;
        /**
         * Initial room for 16 poses.
         */
        private float[] data = new float[INSTANCE_FLOATS * 16];
        private int count;
        private int retired;
        private int firstInstance;

        private InstanceBucket(CacheEntry entry) {
            this.entry = entry;
        }

        private void add(Matrix4f pose) {
            int offset = count * INSTANCE_FLOATS;
            // Doubles until one more pose fits, e.g. count 16 gives offset 192 > 180 in a
            // 192-float array, so capacity becomes 384.
            if (offset > data.length - INSTANCE_FLOATS) {
                int capacity = data.length;
                while (capacity - INSTANCE_FLOATS < offset) {
                    capacity *= 2;
                }
                float[] replacement = new float[capacity];
                System.arraycopy(data, 0, replacement, 0, offset);
                data = replacement;
            }
            BlazeBurnerInstancePolicy.writeCompactPose(data, offset, pose);
            count++;
        }

        private void reset() {
            count = 0;
            retired = 0;
            firstInstance = 0;
        }

        private int pendingCount() {
            return count - retired;
        }
    }

    /**
     * closed is set once the VBO has been released or scheduled for release; such an entry is
     * never returned by findOrBuild.
     */
    private static final class CacheEntry {
        private final VertexBuffer vertexBuffer;
        private final long bytes;
        private final int packedLight;
        private final int vertexCount;
        private boolean closed;

        private CacheEntry(VertexBuffer vertexBuffer, long bytes, int vertexCount, int packedLight) {
            this.vertexBuffer = vertexBuffer;
            this.bytes = bytes;
            this.vertexCount = vertexCount;
            this.packedLight = packedLight;
        }
    }
}
