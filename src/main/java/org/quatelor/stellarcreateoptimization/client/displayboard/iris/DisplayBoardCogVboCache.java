/*
 * Caches GPU vertex buffers for the cogwheel geometry that flap display block entities draw while
 * an Iris shader pack is active, and draws those buffers in place of the vertices a
 * SuperByteBuffer would otherwise emit. Inside a render bracketed by enterRender and exitRender,
 * renderIfPossible accepts geometry only when the pose is rigid and the target is an empty Iris
 * terrain quad builder already registered through captureBufferContext. It then finds or builds a
 * cached VBO and queues the pose, with or without a tint, under that builder's owner and render
 * type. drawQueued later drains the queue, first with instanced draws and then one pose at a time
 * for whatever is left. beginFrame resets the per-frame maps and trims the cache to its byte
 * budget, and any build or draw failure turns the path off until clearWorld or onResourceReload
 * runs.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard.iris;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.kinetics.KineticDebugger;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.render.ShaderUniforms;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticVboRenderStatePolicy;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.VertexBufferShaftAccessor;

/**
 * All state is static and unsynchronized. Only close and clearInstanceBuffer check for the render
 * thread; every other method that touches OpenGL calls it directly.
 */
public final class DisplayBoardCogVboCache {
    /**
     * A plain instance is three float4 rows of an affine pose, which gives a 48-byte stride in the
     * shared instance buffer.
     */
    private static final int INSTANCE_FLOATS = 12;
    private static final int INSTANCE_STRIDE_BYTES = INSTANCE_FLOATS * Float.BYTES;
    /**
     * A tinted instance is the same 12 pose floats followed by four color floats in R, G, B, A
     * order, which gives a 64-byte stride.
     */
    private static final int COLORED_INSTANCE_FLOATS = 16;
    private static final int COLORED_INSTANCE_STRIDE_BYTES = COLORED_INSTANCE_FLOATS * Float.BYTES;
    /**
     * Caps how many distinct consumers are tracked per frame. Once the cap is reached, new
     * consumers are ignored and their geometry stays on the normal render path.
     */
    private static final int MAX_BUFFER_CONTEXTS = 512;
    /**
     * Fixed vertex attribute locations for the three pose rows, read at byte offsets 0, 16 and 32
     * of each instance record. The color location that follows is read at offset 48.
     */
    private static final int INSTANCE_ROW_0_ATTRIBUTE = 11;
    private static final int INSTANCE_ROW_1_ATTRIBUTE = 12;
    private static final int INSTANCE_ROW_2_ATTRIBUTE = 13;
    private static final int INSTANCE_COLOR_ATTRIBUTE = 14;
    /**
     * RIGID_EPSILON bounds the basis length, orthogonality and determinant checks in
     * supportsRigidPose. AFFINE_EPSILON bounds how far the last matrix column may stray from (0,
     * 0, 0, 1).
     */
    private static final float RIGID_EPSILON = 1.0e-3F;
    private static final float AFFINE_EPSILON = 1.0e-4F;

    /**
     * The third constructor argument makes this map access-ordered, so every get moves an entry to
     * the end and iteration starts at the least recently used entry. makeRoom relies on that order
     * to evict.
     */
    private static final LinkedHashMap<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Keyed by object identity, so a consumer is recognised only as the same instance. The map is
     * cleared at every beginFrame and clearWorld.
     */
    private static final IdentityHashMap<VertexConsumer, BufferContext> BUFFER_CONTEXTS = new IdentityHashMap<>();
    /**
     * Maps owner to render type to queue. The owner is matched by identity, and the inner map
     * keeps render types in insertion order.
     */
    private static final IdentityHashMap<Object, LinkedHashMap<RenderType, DrawQueue>> QUEUED = new IdentityHashMap<>();

    /**
     * Frame counter that starts at 1 and wraps back to 1 before reaching Long.MAX_VALUE. An entry
     * stamped with the current frame is skipped by eviction.
     */
    private static long frame = 1L;
    /**
     * Part of every CacheKey. Bumping it means lookups can no longer reach entries built before,
     * and every place that bumps it also clears the cache.
     */
    private static long generation = 1L;
    /**
     * Sum of CacheEntry.bytes for the entries held in CACHE. It is raised in buildEntry and
     * lowered by makeRoom and clearEntries.
     */
    private static long cachedBytes;
    private static boolean shaderPackActive;
    private static String shaderPackName;
    /**
     * False after a resource reload, so the next beginFrame records the pack name without treating
     * it as a change.
     */
    private static boolean shaderPackKnown;
    /**
     * Set by disable. It is cleared by clearWorld and by a pack name change seen in beginFrame.
     */
    private static boolean disabledUntilReload;
    private static boolean failureLogged;
    /**
     * The block entity of the render bracket in progress. renderIfPossible acts only while
     * renderDepth is exactly 1 and this is non-null.
     */
    private static FlapDisplayBlockEntity activeBlockEntity;
    private static int renderDepth;
    /**
     * Created lazily by ensureInstanceCapacity, and 0 means none exists. instanceData is native
     * memory from MemoryUtil, released only by memFree in ensureInstanceCapacity and
     * clearInstanceBuffer.
     */
    private static int instanceBufferId;
    private static FloatBuffer instanceData;

    private DisplayBoardCogVboCache() {}

    /**
     * Returns true only when the render is cacheable and no bracket is open. A nested call returns
     * false and leaves the outer block entity active. exitRender resets without checking, so
     * calling it after a false return also ends the outer bracket.
     */
    public static boolean enterRender(FlapDisplayBlockEntity blockEntity, boolean cacheable) {
        if (!cacheable || renderDepth != 0) {
            return false;
        }
        activeBlockEntity = blockEntity;
        renderDepth = 1;
        return true;
    }

    public static void exitRender() {
        renderDepth = 0;
        activeBlockEntity = null;
    }

    /**
     * Resets per-frame state: consumer contexts, queues and the render bracket are all dropped, so
     * contexts must be captured again each frame before geometry can be queued.
     */
    public static void beginFrame() {
        frame++;
        if (frame == Long.MAX_VALUE) {
            frame = 1L;
        }
        BUFFER_CONTEXTS.clear();
        QUEUED.clear();
        activeBlockEntity = null;
        renderDepth = 0;
        // Sampled once per frame. captureBufferContext and renderIfPossible read this cached value
        // instead of querying each time.
        shaderPackActive = ShadersModHelper.isShaderPackInUse();

        // Resource reload already clears immediately. Iris pack changes that affect shader programs
        // bump this generation before the first frame drawn with the new program.
        String currentShaderPackName = Iris.getCurrentPackName();
        // On the first frame after a reload shaderPackKnown is false, so a different name is only
        // recorded here and no second clear happens.
        if (shaderPackKnown && !Objects.equals(shaderPackName, currentShaderPackName)) {
            generation++;
            clearEntries();
            // Shader variants are reset along with the entries because they were derived from the
            // previous pack's programs.
            ShaftInstancingShaderManager.onResourceReload();
            disabledUntilReload = false;
            failureLogged = false;
        }
        shaderPackName = currentShaderPackName;
        shaderPackKnown = true;
        // Zero incoming bytes trims the cache down to the configured budget, for example after the
        // budget is lowered. The frame was just incremented, so no entry carries the current stamp
        // yet and every entry can be evicted.
        makeRoom(0L, StellarClientConfig.displayBoard().cogVboCacheBytes());
    }

    /**
     * Records which owner and render type a consumer belongs to, so that renderIfPossible can
     * route its queued draw to the matching drawQueued call. It does nothing while the feature is
     * off, disabled, without a shader pack, or under a Flywheel backend.
     */
    public static void captureBufferContext(Object ownerBlockEntity, RenderType renderType, VertexConsumer consumer) {
        if (disabledUntilReload || !shaderPackActive || BackendManager.isBackendOn()
            || !StellarClientConfig.displayBoard().persistentCogVbo()) {
            return;
        }

        BufferContext existing = BUFFER_CONTEXTS.get(consumer);
        // The same owner and render type keeps the existing context and therefore its queue. A
        // known consumer seen with a different owner or type falls through and is replaced, even
        // when the cap is reached.
        if (existing != null && existing.matches(ownerBlockEntity, renderType)) {
            return;
        }
        if (existing == null && BUFFER_CONTEXTS.size() >= MAX_BUFFER_CONTEXTS) {
            return;
        }
        BUFFER_CONTEXTS.put(consumer, new BufferContext(ownerBlockEntity, renderType));
    }

    /**
     * Returns true when the geometry was queued as a cached VBO draw and the SuperByteBuffer was
     * reset. Returns false to leave the caller on its normal emit path. Every rejection happens
     * before any cache or queue is touched.
     */
    public static boolean renderIfPossible(SuperByteBuffer superBuffer, TemplateMesh template, PoseStack bufferTransform,
        PoseStack poseStack, VertexConsumer consumer, float red, float green, float blue, float alpha,
        boolean hasOverlay, boolean hasLight, int packedLight, boolean useLevelLight, boolean hasStaticUvs) {
        FlapDisplayBlockEntity blockEntity = activeBlockEntity;
        // The class comparison is exact, so subclasses of FlapDisplayBlockEntity are rejected.
        // Shadow passes, overlays, level light and non-static UVs are also rejected here.
        if (renderDepth != 1 || blockEntity == null || disabledUntilReload || !shaderPackActive
            || BeltGeometryRenderBatch.isShadowPass() || BackendManager.isBackendOn()
            || KineticDebugger.isActive() || blockEntity.getClass() != FlapDisplayBlockEntity.class
            || !KineticVboRenderStatePolicy.isRenderable(blockEntity)
            || !hasStaticUvs || hasOverlay || useLevelLight
            || !KineticVboRenderStatePolicy.isCacheableColor(red, green, blue, alpha)) {
            return false;
        }

        // A -1 from packArgb sends the pose to the plain list. Any other value is a tint, which is
        // accepted only when instanced drawing is enabled and the colored shader variant could be
        // prepared.
        int instancedArgb = KineticVboRenderStatePolicy.packArgb(red, green, blue, alpha);
        if (instancedArgb != -1 && (!StellarClientConfig.displayBoard().instancedCogDraw()
            || !ShaftInstancingShaderManager.prepareColoredMainVariant())) {
            return false;
        }

        // The consumer must be an Iris-extended BufferBuilder in the terrain format and quad mode,
        // extending, marked as terrain, not injecting normals and UV1, and must hold no vertices
        // yet.
        if (!(consumer instanceof BufferBuilder builder)
            || !(builder instanceof IrisExtendedBufferBuilder iris)
            || iris.iris$format() != IrisVertexFormats.TERRAIN
            || iris.iris$mode() != VertexFormat.Mode.QUADS
            || !iris.iris$extending() || !iris.iris$isTerrain()
            || iris.iris$injectNormalAndUV1() || iris.iris$vertexCount() != 0) {
            return false;
        }

        BufferContext context = BUFFER_CONTEXTS.get(consumer);
        if (context == null) {
            // Unknown vertex consumers keep the normal render path.
            return false;
        }

        // Compose the stack pose with the buffer's local transform into a single instance pose.
        Matrix4f instancePose = new Matrix4f(poseStack.last().pose()).mul(bufferTransform.last().pose());
        // Poses with scale, shear, mirroring or non-finite values are refused up front, because
        // the instance layout stores only rotation and translation.
        if (!supportsRigidPose(instancePose)) {
            return false;
        }

        int vertexCount = template.vertexCount();
        // The mesh must be whole quads. For example, 24 vertices pass, while 22 fail because 22 &
        // 3 is 2.
        if (vertexCount <= 0 || (vertexCount & 3) != 0) {
            return false;
        }

        // The Iris rendered entity, block entity and item IDs are captured now because they go
        // into the packed mesh, so they are also part of the key.
        DisplayBoardCogVboBuilder.RenderedIds renderedIds = currentRenderedIds();
        // Without light, packedLight is normalised to 0, so calls that differ only in an unused
        // light value share one entry.
        int cacheLight = hasLight ? packedLight : 0;
        CacheKey key = new CacheKey(template, cacheLight, renderedIds, generation);
        CacheEntry entry = CACHE.get(key);
        // A missing or closed entry is rebuilt. A null build result means the budget could not
        // make room or the build failed and disabled the path.
        if (entry == null || entry.closed) {
            entry = buildEntry(key, template, cacheLight, renderedIds);
            if (entry == null) {
                return false;
            }
        }
        // Stamping the entry with the current frame keeps makeRoom from evicting it while it sits
        // in a queue waiting to be drawn.
        entry.lastUsedFrame = frame;
        // Reuses the context's queue while it is still attached, otherwise it registers a fresh
        // one under QUEUED.
        DrawQueue queue = context.queue();
        if (instancedArgb == -1) {
            // Poses are grouped by cache entry, so the instanced pass issues one draw per entry.
            queue.instances.computeIfAbsent(entry, ignored -> new ArrayList<>()).add(instancePose);
        } else {
            queue.coloredInstances
                .computeIfAbsent(entry, ignored -> new ArrayList<>())
                .add(new ColoredInstance(instancePose, instancedArgb));
        }
        // The queued VBO draw replaces this SuperByteBuffer's emitted geometry.
        superBuffer.reset();
        return true;
    }

    /**
     * Reports whether anything is waiting for this owner and render type. A queue that exists but
     * has been drained counts as nothing queued.
     */
    public static boolean hasQueued(Object ownerBlockEntity, RenderType renderType) {
        LinkedHashMap<RenderType, DrawQueue> ownerQueues = QUEUED.get(ownerBlockEntity);
        DrawQueue queue = ownerQueues == null ? null : ownerQueues.get(renderType);
        return queue != null && !queue.isEmpty();
    }

    /**
     * Drains one owner and render type in a fixed order. Plain instanced draws come first, then
     * tinted instanced draws, then per-instance tinted fallback, then per-pose plain fallback. The
     * instanced passes remove each group they drew, so the fallbacks see only what is left.
     * Instanced cleanup failures are held and thrown after the fallbacks have run.
     */
    public static void drawQueued(Object ownerBlockEntity, RenderType renderType) throws Throwable {
        LinkedHashMap<RenderType, DrawQueue> ownerQueues = QUEUED.get(ownerBlockEntity);
        if (ownerQueues == null) {
            return;
        }
        DrawQueue queue = ownerQueues.get(renderType);
        if (queue == null) {
            return;
        }
        // An empty queue is detached so that a later queue() call creates a new one.
        if (queue.isEmpty()) {
            removeQueue(ownerBlockEntity, renderType, queue);
            return;
        }

        ShaderInstance activeShader = RenderSystem.getShader();
        // The path is disabled before throwing, so later frames stop queueing geometry that needs
        // a shader.
        if (activeShader == null) {
            IllegalStateException failure = new IllegalStateException(
                "Iris supplied no active shader for accepted Display Board cogwheel geometry");
            disable("Iris supplied no active shader for Display Board cogwheel VBOs", failure);
            throw failure;
        }

        // Copies are taken so the per-instance model-view products are not affected by later
        // changes to RenderSystem's matrices.
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        // The instanced passes handle their own draw failures by disabling the variant and leaving
        // undrawn groups in place. They return only failures from restoring state.
        Throwable shaderCleanupFailure = drawInstanced(queue, activeShader, baseModelView, projection);
        Throwable coloredCleanupFailure = drawColoredInstanced(queue, activeShader, baseModelView, projection);
        if (coloredCleanupFailure != null) {
            shaderCleanupFailure = merge(shaderCleanupFailure, coloredCleanupFailure);
        }
        Throwable compatibilityFailure = null;

        // Runs even when nothing is tinted, because it returns at once on an empty map.
        try {
            drawColoredIndividually(queue, activeShader, baseModelView, projection);
        } catch (Throwable throwable) {
            compatibilityFailure = throwable;
        }

        if (!queue.instances.isEmpty()) {
            try {
                drawIndividually(queue, activeShader, baseModelView, projection);
            } catch (Throwable throwable) {
                compatibilityFailure = merge(compatibilityFailure, throwable);
            }
        }
        // The queue is dropped only once both maps are empty. A partly drained queue stays
        // attached with only the undrawn instances.
        if (queue.isEmpty()) {
            removeQueue(ownerBlockEntity, renderType, queue);
        }
        // A fallback failure takes precedence, with any instanced cleanup failure attached as
        // suppressed.
        if (compatibilityFailure != null) {
            throw shaderCleanupFailure == null
                ? compatibilityFailure : merge(shaderCleanupFailure, compatibilityFailure);
        }
        if (shaderCleanupFailure != null) {
            throw shaderCleanupFailure;
        }
    }

    /**
     * The identity check keeps a stale caller from removing a newer queue stored under the same
     * render type. Clearing attached makes the BufferContext that still holds this queue register
     * a fresh one.
     */
    private static void removeQueue(Object ownerBlockEntity, RenderType renderType, DrawQueue queue) {
        LinkedHashMap<RenderType, DrawQueue> ownerQueues = QUEUED.get(ownerBlockEntity);
        if (ownerQueues == null || ownerQueues.get(renderType) != queue) {
            return;
        }
        ownerQueues.remove(renderType);
        queue.attached = false;
        if (ownerQueues.isEmpty()) {
            QUEUED.remove(ownerBlockEntity);
        }
    }

    /**
     * Clears all queues, contexts and entries, re-enables the path, and frees the instance buffer.
     * It also bumps the generation so that no key built earlier can match.
     */
    public static void clearWorld() {
        BUFFER_CONTEXTS.clear();
        QUEUED.clear();
        activeBlockEntity = null;
        renderDepth = 0;
        disabledUntilReload = false;
        failureLogged = false;
        generation++;
        clearEntries();
        clearInstanceBuffer();
    }

    /**
     * With shaderPackKnown false, the next beginFrame records the current pack name as a baseline
     * instead of seeing it as a change.
     */
    public static void onResourceReload() {
        shaderPackKnown = false;
        ShaftInstancingShaderManager.onResourceReload();
        clearWorld();
    }

    /**
     * Builds, uploads and registers a cached VBO for one key. Returns null when the entry cannot
     * fit in the budget or when building fails, and a failure also disables the path.
     */
    private static CacheEntry buildEntry(CacheKey key, TemplateMesh template, int packedLight,
        DisplayBoardCogVboBuilder.RenderedIds renderedIds) {
        // The byte cost charged to the budget is the vertex count times 52. For example, 100
        // vertices charge 5,200 bytes.
        long vertexBytes = template.vertexCount() * 52L;
        long maximum = StellarClientConfig.displayBoard().cogVboCacheBytes();
        // An entry larger than the int range or the whole budget is refused outright. Otherwise
        // makeRoom evicts least recently used entries first, and fails if entries in use this
        // frame block it.
        if (vertexBytes > Integer.MAX_VALUE || vertexBytes > maximum || !makeRoom(vertexBytes, maximum)) {
            return null;
        }

        DisplayBoardCogVboBuilder.PackedMesh packed = null;
        VertexBuffer vertexBuffer = null;
        try {
            packed = DisplayBoardCogVboBuilder.build(template, packedLight, false, renderedIds);
            vertexBuffer = DisplayBoardCogVboBuilder.upload(packed);
            // If a live entry already sits under this key, the new upload is closed and the
            // existing entry is returned.
            CacheEntry duplicate = CACHE.get(key);
            if (duplicate != null && !duplicate.closed) {
                vertexBuffer.close();
                vertexBuffer = null;
                return duplicate;
            }

            CacheEntry entry = new CacheEntry(vertexBuffer, vertexBytes, packed.vertexCount(), template, packedLight,
                renderedIds);
            // Ownership passes to the entry. Nulling the local keeps the catch block from closing
            // a buffer that is now cached.
            vertexBuffer = null;
            CACHE.put(key, entry);
            cachedBytes += vertexBytes;
            return entry;
        } catch (Throwable throwable) {
            if (vertexBuffer != null) {
                vertexBuffer.close();
            }
            disable("Display Board cogwheel VBO build or upload failed", throwable);
            return null;
        } finally {
            // The packed native memory is freed on every path, success included.
            if (packed != null) {
                MemoryUtil.nmemFree(packed.address());
            }
        }
    }

    /**
     * Draws every plain group with one shared instance buffer and the instancing variant of the
     * active shader. Returns null when skipped and otherwise returns only failures from restoring
     * state. Draw failures disable the variant for the pass and leave the undrawn groups for
     * drawIndividually.
     */
    private static Throwable drawInstanced(DrawQueue queue, ShaderInstance activeShader, Matrix4f baseModelView,
        Matrix4f projection) {
        if (!StellarClientConfig.displayBoard().instancedCogDraw()) {
            return null;
        }
        ShaderInstance instanceShader;
        try {
            instanceShader = ShaftInstancingShaderManager.variantFor(activeShader, false, true);
        } catch (Throwable throwable) {
            ShaftInstancingShaderManager.disableForPass(false,
                "Display Board instance shader selection failed", throwable);
            return null;
        }
        if (instanceShader == null) {
            return null;
        }

        // The running total is checked before each addition, so it cannot overflow.
        int instanceCount = 0;
        for (List<Matrix4f> poses : queue.instances.values()) {
            if (poses.size() > Integer.MAX_VALUE - instanceCount) {
                return null;
            }
            instanceCount += poses.size();
        }
        // The float count must fit in an int. With 12 floats per instance, more than 178,956,970
        // instances are refused.
        if (instanceCount == 0 || instanceCount > Integer.MAX_VALUE / INSTANCE_FLOATS) {
            return null;
        }

        int previousShaderId = 0;
        int previousVAO = 0;
        int previousArrayBuffer = 0;
        int previousActiveTexture = 0;
        int previousDrawFramebuffer = 0;
        int previousReadFramebuffer = 0;
        boolean stateCaptured = false;
        boolean shaderSetupStarted = false;
        Throwable failure = null;
        Throwable cleanupFailure = null;
        try {
            ensureInstanceCapacity(instanceCount * INSTANCE_FLOATS);
            // A pose that fails the rigidity check aborts before any GL state is touched. The
            // finally block has nothing to restore, and every group is left for the per-pose
            // fallback.
            if (!packInstances(queue)) {
                return null;
            }

            // Save the GL bindings touched by the raw instanced draw so they can be restored afterwards.
            previousShaderId = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            previousVAO = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            previousActiveTexture = GL11C.glGetInteger(GL30C.GL_ACTIVE_TEXTURE);
            previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            stateCaptured = true;

            // shaderSetupStarted is set only after configuration, so clear() runs only on a shader
            // that was actually configured.
            configureShader(instanceShader, baseModelView, projection);
            shaderSetupStarted = true;
            instanceShader.apply();
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBufferId);
            // The whole packed buffer is uploaded once. Each group then reads its own slice
            // through the attribute offset.
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, instanceData, GL15C.GL_STREAM_DRAW);

            // Counts the instances already drawn and gives each group's byte offset. With groups
            // of 3 and 5 poses, the second group starts at 3 × 48 = 144 bytes.
            int firstInstance = 0;
            for (Iterator<Map.Entry<CacheEntry, List<Matrix4f>>> groupIterator
                 = queue.instances.entrySet().iterator(); groupIterator.hasNext(); ) {
                Map.Entry<CacheEntry, List<Matrix4f>> group = groupIterator.next();
                CacheEntry entry = group.getKey();
                List<Matrix4f> poses = group.getValue();
                if (poses.isEmpty()) {
                    continue;
                }
                // A closed entry aborts the pass. The throw is caught below, the variant is
                // disabled, and this group and later ones remain queued.
                if (entry.closed) {
                    throw new IllegalStateException(
                        "Accepted Display Board instance cache entry closed before draw");
                }

                // Binding the entry's buffer also binds its vertex array. The instance attributes
                // set next are recorded in that array, which is why they are cleared after each
                // group.
                entry.vertexBuffer.bind();
                Throwable groupFailure = null;
                try {
                    bindInstanceAttributes(firstInstance * (long) INSTANCE_STRIDE_BYTES);
                    VertexBufferShaftAccessor data = (VertexBufferShaftAccessor) entry.vertexBuffer;
                    // Uses the cached buffer's own mode, index count and index type, and draws one
                    // instance per queued pose.
                    GL31C.glDrawElementsInstanced(data.stellar$getMode().asGLMode,
                        data.stellar$getIndexCount(), data.stellar$getIndexType().asGLType,
                        0L, poses.size());
                    // Retire the group only after its draw succeeded.
                    groupIterator.remove();
                } catch (Throwable throwable) {
                    groupFailure = throwable;
                } finally {
                    try {
                        clearInstanceAttributes();
                    } catch (Throwable throwable) {
                        cleanupFailure = merge(cleanupFailure, throwable);
                        groupFailure = merge(groupFailure, throwable);
                    }
                }
                if (groupFailure != null) {
                    throw groupFailure;
                }
                firstInstance += poses.size();
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            // Runs before the GL bindings are restored, so the program that was saved earlier ends
            // up current again.
            if (shaderSetupStarted) {
                try {
                    instanceShader.clear();
                } catch (Throwable throwable) {
                    cleanupFailure = merge(cleanupFailure, throwable);
                    failure = merge(failure, throwable);
                }
            }
            if (stateCaptured) {
                try {
                    // Restore the bindings captured before the draw.
                    GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                    GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
                    ProgramManager.glUseProgram(previousShaderId);
                    GlStateManager._activeTexture(previousActiveTexture);
                    GlStateManager._glBindVertexArray(previousVAO);
                    GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
                    // The direct binds bypassed BufferUploader, so drop its cached buffer state.
                    BufferUploader.invalidate();
                } catch (Throwable throwable) {
                    cleanupFailure = merge(cleanupFailure, throwable);
                    failure = merge(failure, throwable);
                }
            }
        }
        // Groups that were not drawn are still in the map, so the fallback passes in drawQueued
        // pick them up.
        if (failure != null) {
            ShaftInstancingShaderManager.disableForPass(false,
                "Display Board instance upload or draw failed", failure);
        }
        return cleanupFailure;
    }

    /**
     * The same flow as drawInstanced for tinted groups, with the 64-byte layout, the extra color
     * attribute and the colored shader variant. Its failures disable only the colored variant.
     */
    private static Throwable drawColoredInstanced(DrawQueue queue, ShaderInstance activeShader,
        Matrix4f baseModelView, Matrix4f projection) {
        if (!StellarClientConfig.displayBoard().instancedCogDraw() || queue.coloredInstances.isEmpty()) {
            return null;
        }
        ShaderInstance coloredShader;
        try {
            coloredShader = ShaftInstancingShaderManager.coloredVariantFor(activeShader);
        } catch (Throwable throwable) {
            ShaftInstancingShaderManager.disableColoredMain(
                "Display Board colored instance shader selection failed", throwable);
            return null;
        }
        if (coloredShader == null) {
            return null;
        }

        int instanceCount = 0;
        for (List<ColoredInstance> instances : queue.coloredInstances.values()) {
            if (instances.size() > Integer.MAX_VALUE - instanceCount) {
                return null;
            }
            instanceCount += instances.size();
        }
        // With 16 floats per instance, more than 134,217,727 tinted instances are refused.
        if (instanceCount == 0 || instanceCount > Integer.MAX_VALUE / COLORED_INSTANCE_FLOATS) {
            return null;
        }

        int previousShaderId = 0;
        int previousVAO = 0;
        int previousArrayBuffer = 0;
        int previousActiveTexture = 0;
        int previousDrawFramebuffer = 0;
        int previousReadFramebuffer = 0;
        boolean stateCaptured = false;
        boolean shaderSetupStarted = false;
        Throwable failure = null;
        Throwable cleanupFailure = null;
        try {
            ensureInstanceCapacity(instanceCount * COLORED_INSTANCE_FLOATS);
            if (!packColoredInstances(queue)) {
                return null;
            }

            previousShaderId = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            previousVAO = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            previousActiveTexture = GL11C.glGetInteger(GL30C.GL_ACTIVE_TEXTURE);
            previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            stateCaptured = true;

            configureShader(coloredShader, baseModelView, projection);
            shaderSetupStarted = true;
            coloredShader.apply();
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBufferId);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, instanceData, GL15C.GL_STREAM_DRAW);

            int firstInstance = 0;
            for (Iterator<Map.Entry<CacheEntry, List<ColoredInstance>>> groupIterator
                 = queue.coloredInstances.entrySet().iterator(); groupIterator.hasNext(); ) {
                Map.Entry<CacheEntry, List<ColoredInstance>> group = groupIterator.next();
                CacheEntry entry = group.getKey();
                List<ColoredInstance> instances = group.getValue();
                if (instances.isEmpty()) {
                    continue;
                }
                if (entry.closed) {
                    throw new IllegalStateException(
                        "Accepted Display Board colored cache entry closed before draw");
                }

                entry.vertexBuffer.bind();
                Throwable groupFailure = null;
                try {
                    // A tinted group's offset advances by 64 bytes per earlier instance. For
                    // example, 2 earlier instances give an offset of 128.
                    bindColoredInstanceAttributes(firstInstance * (long) COLORED_INSTANCE_STRIDE_BYTES);
                    VertexBufferShaftAccessor data = (VertexBufferShaftAccessor) entry.vertexBuffer;
                    GL31C.glDrawElementsInstanced(data.stellar$getMode().asGLMode,
                        data.stellar$getIndexCount(), data.stellar$getIndexType().asGLType,
                        0L, instances.size());
                    groupIterator.remove();
                } catch (Throwable throwable) {
                    groupFailure = throwable;
                } finally {
                    try {
                        clearColoredInstanceAttributes();
                    } catch (Throwable throwable) {
                        cleanupFailure = merge(cleanupFailure, throwable);
                        groupFailure = merge(groupFailure, throwable);
                    }
                }
                if (groupFailure != null) {
                    throw groupFailure;
                }
                firstInstance += instances.size();
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            if (shaderSetupStarted) {
                try {
                    coloredShader.clear();
                } catch (Throwable throwable) {
                    cleanupFailure = merge(cleanupFailure, throwable);
                    failure = merge(failure, throwable);
                }
            }
            if (stateCaptured) {
                try {
                    GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                    GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
                    ProgramManager.glUseProgram(previousShaderId);
                    GlStateManager._activeTexture(previousActiveTexture);
                    GlStateManager._glBindVertexArray(previousVAO);
                    GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
                    BufferUploader.invalidate();
                } catch (Throwable throwable) {
                    cleanupFailure = merge(cleanupFailure, throwable);
                    failure = merge(failure, throwable);
                }
            }
        }
        if (failure != null) {
            ShaftInstancingShaderManager.disableColoredMain(
                "Display Board colored instance upload or draw failed", failure);
        }
        return cleanupFailure;
    }

    /**
     * Draws each leftover plain pose on its own through the active shader, setting the model-view
     * to base × pose and drawing the cached buffer. Any failure disables the whole path and is
     * rethrown.
     */
    private static void drawIndividually(DrawQueue queue, ShaderInstance activeShader, Matrix4f baseModelView,
        Matrix4f projection) throws Throwable {
        Throwable failure = null;
        try {
            Matrix4f modelView = new Matrix4f();
            for (Iterator<Map.Entry<CacheEntry, List<Matrix4f>>> groupIterator
                 = queue.instances.entrySet().iterator(); groupIterator.hasNext(); ) {
                Map.Entry<CacheEntry, List<Matrix4f>> group = groupIterator.next();
                CacheEntry entry = group.getKey();
                List<Matrix4f> poses = group.getValue();
                // Empty groups are removed here, while the instanced pass only skips them.
                if (poses.isEmpty()) {
                    groupIterator.remove();
                    continue;
                }
                if (entry.closed) {
                    throw new IllegalStateException(
                        "Accepted Display Board cache entry closed before compatibility draw");
                }

                entry.vertexBuffer.bind();
                VertexFormat.Mode mode = ((VertexBufferShaftAccessor) entry.vertexBuffer).stellar$getMode();
                int drawn = 0;
                boolean retiredGroup = false;
                try {
                    // drawn counts only completed draws, so a failure in the middle leaves it
                    // pointing at the first undrawn pose.
                    while (drawn < poses.size()) {
                        Matrix4f pose = poses.get(drawn);
                        boolean shaderSetupStarted = false;
                        Throwable drawFailure = null;
                        try {
                            modelView.set(baseModelView).mul(pose);
                            activeShader.setDefaultUniforms(mode, modelView, projection,
                                Minecraft.getInstance().getWindow());
                            shaderSetupStarted = true;
                            activeShader.apply();
                            entry.vertexBuffer.draw();
                            drawn++;
                        } catch (Throwable throwable) {
                            drawFailure = throwable;
                        } finally {
                            if (shaderSetupStarted) {
                                try {
                                    activeShader.clear();
                                } catch (Throwable throwable) {
                                    drawFailure = merge(drawFailure, throwable);
                                }
                            }
                        }
                        if (drawFailure != null) {
                            throw drawFailure;
                        }
                    }
                    // The group leaves the map only after every pose in it has been drawn.
                    groupIterator.remove();
                    retiredGroup = true;
                } finally {
                    // Trims the poses already drawn so they are not drawn again. If a group of 5
                    // fails on its third pose, the first two are removed and three remain queued.
                    if (!retiredGroup && drawn != 0) {
                        poses.subList(0, drawn).clear();
                    }
                }
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            // The unbind runs whether the loop finished or failed, and its own failure is merged
            // into the result.
            try {
                VertexBuffer.unbind();
            } catch (Throwable throwable) {
                failure = merge(failure, throwable);
            }
        }
        if (failure != null) {
            disable("Display Board persistent VBO compatibility draw failed", failure);
            throw failure;
        }
    }

    /**
     * Draws each leftover tinted instance exactly by rebuilding the mesh with the tint baked in,
     * uploading it to a temporary buffer, drawing it and closing it again. This costs a full build
     * and upload per instance.
     */
    private static void drawColoredIndividually(DrawQueue queue, ShaderInstance activeShader, Matrix4f baseModelView,
        Matrix4f projection) throws Throwable {
        if (queue.coloredInstances.isEmpty()) {
            return;
        }
        Matrix4f modelView = new Matrix4f();
        for (Iterator<Map.Entry<CacheEntry, List<ColoredInstance>>> groupIterator
             = queue.coloredInstances.entrySet().iterator(); groupIterator.hasNext(); ) {
            Map.Entry<CacheEntry, List<ColoredInstance>> group = groupIterator.next();
            CacheEntry entry = group.getKey();
            List<ColoredInstance> instances = group.getValue();
            int drawn = 0;
            boolean retiredGroup = false;
            try {
                while (drawn < instances.size()) {
                    ColoredInstance instance = instances.get(drawn);
                    // Build a temporary tinted copy of the mesh for this instance and release it after the draw.
                    DisplayBoardCogVboBuilder.PackedMesh packed = null;
                    VertexBuffer tinted = null;
                    boolean shaderSetupStarted = false;
                    Throwable drawFailure = null;
                    try {
                        packed = DisplayBoardCogVboBuilder.build(entry.template, entry.packedLight,
                            false, entry.renderedIds, instance.argb);
                        tinted = DisplayBoardCogVboBuilder.upload(packed);
                        // The native copy is freed right after upload, and nulling it keeps the
                        // finally block from freeing it a second time.
                        MemoryUtil.nmemFree(packed.address());
                        packed = null;
                        tinted.bind();
                        modelView.set(baseModelView).mul(instance.pose);
                        // The mode is QUADS here, while drawIndividually reads the mode from the
                        // cached buffer.
                        activeShader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection,
                            Minecraft.getInstance().getWindow());
                        shaderSetupStarted = true;
                        activeShader.apply();
                        tinted.draw();
                        // Retire the instance only after its temporary draw completed.
                        drawn++;
                    } catch (Throwable throwable) {
                        drawFailure = throwable;
                    } finally {
                        if (shaderSetupStarted) {
                            try {
                                activeShader.clear();
                            } catch (Throwable throwable) {
                                drawFailure = merge(drawFailure, throwable);
                            }
                        }
                        if (packed != null) {
                            try {
                                MemoryUtil.nmemFree(packed.address());
                            } catch (Throwable throwable) {
                                drawFailure = merge(drawFailure, throwable);
                            }
                        }
                        if (tinted != null) {
                            try {
                                tinted.close();
                            } catch (Throwable throwable) {
                                drawFailure = merge(drawFailure, throwable);
                            }
                        }
                        try {
                            VertexBuffer.unbind();
                        } catch (Throwable throwable) {
                            drawFailure = merge(drawFailure, throwable);
                        }
                    }
                    if (drawFailure != null) {
                        throw drawFailure;
                    }
                }
                groupIterator.remove();
                retiredGroup = true;
            } catch (Throwable throwable) {
                disable("Display Board exact colored fallback draw failed", throwable);
                throw throwable;
            } finally {
                if (!retiredGroup && drawn != 0) {
                    instances.subList(0, drawn).clear();
                }
            }
        }
    }

    private static void configureShader(ShaderInstance shader, Matrix4f modelView, Matrix4f projection) {
        ShaderUniforms.configure(shader, modelView, projection);
    }

    /**
     * Packs every plain pose into instanceData in queue order, which matches the order the draw
     * loop walks. Returns false and leaves the buffer empty if any pose is not rigid.
     */
    private static boolean packInstances(DrawQueue queue) {
        instanceData.clear();
        for (List<Matrix4f> poses : queue.instances.values()) {
            for (Matrix4f pose : poses) {
                // A non-rigid pose cannot be encoded as three rows; leave the queue for per-instance draws.
                if (!supportsRigidPose(pose)) {
                    instanceData.clear();
                    return false;
                }
                // Each float4 is one row of the affine matrix: its three basis terms followed by a
                // translation term. For example, the identity translated by (5, 6, 7) packs as
                // 1,0,0,5 / 0,1,0,6 / 0,0,1,7.
                instanceData.put(pose.m00()).put(pose.m01()).put(pose.m02()).put(pose.m30());
                instanceData.put(pose.m10()).put(pose.m11()).put(pose.m12()).put(pose.m31());
                instanceData.put(pose.m20()).put(pose.m21()).put(pose.m22()).put(pose.m32());
            }
        }
        // Flipping sets the limit to the floats just written, and glBufferData uploads only that
        // range.
        instanceData.flip();
        return true;
    }

    /**
     * Same layout as packInstances, with four color floats appended to each instance.
     */
    private static boolean packColoredInstances(DrawQueue queue) {
        instanceData.clear();
        for (List<ColoredInstance> instances : queue.coloredInstances.values()) {
            for (ColoredInstance instance : instances) {
                Matrix4f pose = instance.pose;
                if (!supportsRigidPose(pose)) {
                    instanceData.clear();
                    return false;
                }
                instanceData.put(pose.m00()).put(pose.m01()).put(pose.m02()).put(pose.m30());
                instanceData.put(pose.m10()).put(pose.m11()).put(pose.m12()).put(pose.m31());
                instanceData.put(pose.m20()).put(pose.m21()).put(pose.m22()).put(pose.m32());
                putInstanceColor(instance.argb);
            }
        }
        instanceData.flip();
        return true;
    }

    /**
     * Unpacks ARGB into floats in R, G, B, A order. For example, 0x80FF0000 becomes 1, 0, 0 and
     * about 0.502.
     */
    private static void putInstanceColor(int argb) {
        instanceData.put(((argb >>> 16) & 0xFF) / 255.0F);
        instanceData.put(((argb >>> 8) & 0xFF) / 255.0F);
        instanceData.put((argb & 0xFF) / 255.0F);
        instanceData.put(((argb >>> 24) & 0xFF) / 255.0F);
    }

    /**
     * Makes sure the GL buffer exists and that instanceData can hold requiredFloats.
     */
    private static void ensureInstanceCapacity(int requiredFloats) {
        if (instanceBufferId == 0) {
            instanceBufferId = GlStateManager._glGenBuffers();
            if (instanceBufferId == 0) {
                throw new IllegalStateException("OpenGL returned no Display Board instance buffer");
            }
        }
        if (instanceData == null || instanceData.capacity() < requiredFloats) {
            // Starts at 1,024 floats and at least doubles. Requiring 5,000 floats grows the buffer
            // straight to 5,000, and 1,500 grows it to 2,048. The old contents are not kept, because packing clears
            // the buffer anyway.
            int capacity = instanceData == null ? 1024 : instanceData.capacity();
            while (capacity < requiredFloats) {
                capacity = Math.max(requiredFloats, capacity * 2);
            }
            // The replacement is allocated before the old buffer is freed, so a failed allocation
            // leaves the previous buffer in place.
            FloatBuffer replacement = MemoryUtil.memAllocFloat(capacity);
            if (instanceData != null) {
                MemoryUtil.memFree(instanceData);
            }
            instanceData = replacement;
        }
    }

    /**
     * Points the three row attributes at consecutive 16-byte slots within each 48-byte record,
     * starting at the group's offset.
     */
    private static void bindInstanceAttributes(long baseOffset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBufferId);
        bindInstanceAttribute(INSTANCE_ROW_0_ATTRIBUTE, baseOffset, INSTANCE_STRIDE_BYTES);
        bindInstanceAttribute(INSTANCE_ROW_1_ATTRIBUTE, baseOffset + 16L, INSTANCE_STRIDE_BYTES);
        bindInstanceAttribute(INSTANCE_ROW_2_ATTRIBUTE, baseOffset + 32L, INSTANCE_STRIDE_BYTES);
    }

    private static void bindColoredInstanceAttributes(long baseOffset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBufferId);
        bindInstanceAttribute(INSTANCE_ROW_0_ATTRIBUTE, baseOffset, COLORED_INSTANCE_STRIDE_BYTES);
        bindInstanceAttribute(INSTANCE_ROW_1_ATTRIBUTE, baseOffset + 16L, COLORED_INSTANCE_STRIDE_BYTES);
        bindInstanceAttribute(INSTANCE_ROW_2_ATTRIBUTE, baseOffset + 32L, COLORED_INSTANCE_STRIDE_BYTES);
        bindInstanceAttribute(INSTANCE_COLOR_ATTRIBUTE, baseOffset + 48L, COLORED_INSTANCE_STRIDE_BYTES);
    }

    /**
     * Each attribute reads four unnormalised floats. A divisor of 1 advances it once per instance
     * instead of once per vertex.
     */
    private static void bindInstanceAttribute(int location, long offset, int stride) {
        GL20C.glEnableVertexAttribArray(location);
        GL20C.glVertexAttribPointer(location, 4, GL11C.GL_FLOAT, false, stride, offset);
        GL33C.glVertexAttribDivisor(location, 1);
    }

    /**
     * Setting the divisor back to 0 and disabling the attribute leaves the vertex array as it was
     * before for ordinary draws.
     */
    private static void clearInstanceAttributes() {
        clearInstanceAttribute(INSTANCE_ROW_0_ATTRIBUTE);
        clearInstanceAttribute(INSTANCE_ROW_1_ATTRIBUTE);
        clearInstanceAttribute(INSTANCE_ROW_2_ATTRIBUTE);
    }

    private static void clearColoredInstanceAttributes() {
        clearInstanceAttributes();
        clearInstanceAttribute(INSTANCE_COLOR_ATTRIBUTE);
    }

    private static void clearInstanceAttribute(int location) {
        GL33C.glVertexAttribDivisor(location, 0);
        GL20C.glDisableVertexAttribArray(location);
    }

    /**
     * Evicts until cachedBytes is no more than maximumBytes − incomingBytes, oldest access first,
     * skipping entries used this frame. With a budget of 1,000, 900 cached and 300 incoming, it
     * evicts until 700 or fewer remain. It returns false if protected entries keep it above that.
     */
    private static boolean makeRoom(long incomingBytes, long maximumBytes) {
        long retainedBudget = maximumBytes - incomingBytes;
        if (cachedBytes <= retainedBudget) {
            return true;
        }
        for (Iterator<Map.Entry<CacheKey, CacheEntry>> iterator = CACHE.entrySet().iterator();
             cachedBytes > retainedBudget && iterator.hasNext(); ) {
            CacheEntry entry = iterator.next().getValue();
            if (entry.lastUsedFrame == frame) {
                continue;
            }
            iterator.remove();
            cachedBytes -= entry.bytes;
            // The entry is removed from the map and the count before it is closed, so any queue
            // still holding it will see closed = true.
            close(entry);
        }
        return cachedBytes <= retainedBudget;
    }

    /**
     * Closes every entry and resets the byte count. This runs on generation bumps, where no key
     * built earlier could match anyway.
     */
    private static void clearEntries() {
        for (CacheEntry entry : CACHE.values()) {
            close(entry);
        }
        CACHE.clear();
        cachedBytes = 0L;
    }

    /**
     * Idempotent through the closed flag. Off the render thread, deleting the GL buffer is
     * deferred with recordRenderCall.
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
     * The id is zeroed first so the next ensureInstanceCapacity generates a new buffer. The old id
     * is captured in a local for the deferred delete, while the native float buffer is freed
     * immediately on any thread.
     */
    private static void clearInstanceBuffer() {
        int bufferId = instanceBufferId;
        instanceBufferId = 0;
        if (bufferId != 0) {
            if (RenderSystem.isOnRenderThread()) {
                GlStateManager._glDeleteBuffers(bufferId);
            } else {
                RenderSystem.recordRenderCall(() -> GlStateManager._glDeleteBuffers(bufferId));
            }
        }
        if (instanceData != null) {
            MemoryUtil.memFree(instanceData);
            instanceData = null;
        }
    }

    /**
     * Snapshots the Iris state for the entity, block entity and item being rendered right now.
     */
    private static DisplayBoardCogVboBuilder.RenderedIds currentRenderedIds() {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        return new DisplayBoardCogVboBuilder.RenderedIds(state.getCurrentRenderedEntity(),
            state.getCurrentRenderedBlockEntity(), state.getCurrentRenderedItem());
    }

    /**
     * Accepts only rotation plus translation. All entries must be finite, the last column must be
     * (0, 0, 0, 1), the three basis vectors must be unit length and mutually orthogonal, and the
     * determinant must be +1. A uniform scale of 2 fails with xx = 4, and a mirrored x axis fails
     * with a determinant of −1.
     */
    private static boolean supportsRigidPose(Matrix4f pose) {
        if (!finite(pose.m00(), pose.m01(), pose.m02(), pose.m03())
            || !finite(pose.m10(), pose.m11(), pose.m12(), pose.m13())
            || !finite(pose.m20(), pose.m21(), pose.m22(), pose.m23())
            || !finite(pose.m30(), pose.m31(), pose.m32(), pose.m33())
            || !near(pose.m03(), 0.0F, AFFINE_EPSILON)
            || !near(pose.m13(), 0.0F, AFFINE_EPSILON)
            || !near(pose.m23(), 0.0F, AFFINE_EPSILON)
            || !near(pose.m33(), 1.0F, AFFINE_EPSILON)) {
            return false;
        }
        float xx = square(pose.m00()) + square(pose.m01()) + square(pose.m02());
        float yy = square(pose.m10()) + square(pose.m11()) + square(pose.m12());
        float zz = square(pose.m20()) + square(pose.m21()) + square(pose.m22());
        float xy = pose.m00() * pose.m10() + pose.m01() * pose.m11() + pose.m02() * pose.m12();
        float xz = pose.m00() * pose.m20() + pose.m01() * pose.m21() + pose.m02() * pose.m22();
        float yz = pose.m10() * pose.m20() + pose.m11() * pose.m21() + pose.m12() * pose.m22();
        float determinant = pose.determinant3x3();
        return near(xx, 1.0F, RIGID_EPSILON)
            && near(yy, 1.0F, RIGID_EPSILON)
            && near(zz, 1.0F, RIGID_EPSILON)
            && near(xy, 0.0F, RIGID_EPSILON)
            && near(xz, 0.0F, RIGID_EPSILON)
            && near(yz, 0.0F, RIGID_EPSILON)
            && near(determinant, 1.0F, RIGID_EPSILON);
    }

    private static boolean finite(float a, float b, float c, float d) {
        return Float.isFinite(a) && Float.isFinite(b) && Float.isFinite(c) && Float.isFinite(d);
    }

    /**
     * Returns false for NaN or infinite values, so those never count as near.
     */
    private static boolean near(float value, float expected, float epsilon) {
        return Float.isFinite(value) && Math.abs(value - expected) <= epsilon;
    }

    private static float square(float value) {
        return value * value;
    }

    /**
     * Attaches additional to primary as a suppressed exception. When both are the same object it
     * is not attached, because Throwable.addSuppressed rejects self-suppression.
     */
    private static Throwable merge(Throwable primary, Throwable additional) {
        if (primary == null) {
            return additional;
        }
        if (primary != additional) {
            primary.addSuppressed(additional);
        }
        return primary;
    }

    /**
     * Ends any open render bracket and blocks further queueing. Only the first failure is logged
     * until clearWorld or a pack change resets failureLogged.
     */
    private static void disable(String reason, Throwable cause) {
        disabledUntilReload = true;
        activeBlockEntity = null;
        renderDepth = 0;
        if (!failureLogged) {
            failureLogged = true;
            if (cause == null) {
                StellarCreateOptimization.LOGGER.warn(
                    "Display Board cogwheel VBO disabled until reload: {}", reason);
            } else {
                StellarCreateOptimization.LOGGER.warn(
                    "Display Board cogwheel VBO disabled until reload: {}", reason, cause);
            }
        }
    }

    /**
     * Associates one consumer with its owner and render type, and holds the queue its draws go
     * into for the current frame.
     */
    private static final class BufferContext {
        private final Object owner;
        private final RenderType renderType;
        private DrawQueue queue;

        private BufferContext(Object owner, RenderType renderType) {
            this.owner = owner;
            this.renderType = renderType;
        }

        private boolean matches(Object owner, RenderType renderType) {
            return this.owner == owner && Objects.equals(this.renderType, renderType);
        }

        /**
         * If the held queue was detached by removeQueue or is missing, this looks up or creates
         * the queue in QUEUED, so two contexts with the same owner and type share one queue.
         */
        private DrawQueue queue() {
            if (queue != null && queue.attached) {
                return queue;
            }
            LinkedHashMap<RenderType, DrawQueue> ownerQueues = QUEUED.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
            queue = ownerQueues.computeIfAbsent(renderType, ignored -> new DrawQueue());
            return queue;
        }
    }

    /**
     * attached becomes false once removeQueue takes this queue out of QUEUED. The two maps key by
     * cache entry and keep insertion order for packing and drawing.
     */
    private static final class DrawQueue {
        private boolean attached = true;
        private final LinkedHashMap<CacheEntry, List<Matrix4f>> instances = new LinkedHashMap<>();
        private final LinkedHashMap<CacheEntry, List<ColoredInstance>> coloredInstances = new LinkedHashMap<>();

        private boolean isEmpty() {
            return instances.isEmpty() && coloredInstances.isEmpty();
        }
    }

    private record ColoredInstance(Matrix4f pose, int argb) {}

    /**
     * Owns one uploaded VertexBuffer. The template, light and rendered IDs are kept so
     * drawColoredIndividually can rebuild a tinted copy of the same mesh.
     */
    private static final class CacheEntry {
        private final VertexBuffer vertexBuffer;
        private final long bytes;
        private final int vertexCount;
        private final TemplateMesh template;
        private final int packedLight;
        private final DisplayBoardCogVboBuilder.RenderedIds renderedIds;
        private long lastUsedFrame;
        private boolean closed;

        private CacheEntry(VertexBuffer vertexBuffer, long bytes, int vertexCount, TemplateMesh template,
                           int packedLight, DisplayBoardCogVboBuilder.RenderedIds renderedIds) {
            this.vertexBuffer = vertexBuffer;
            this.bytes = bytes;
            this.vertexCount = vertexCount;
            this.template = template;
            this.packedLight = packedLight;
            this.renderedIds = renderedIds;
        }
    }

    /**
     * Matches the template by identity together with light, rendered IDs and generation. The hash
     * is computed once in the constructor.
     */
    private static final class CacheKey {
        private final TemplateMesh template;
        private final int packedLight;
        private final DisplayBoardCogVboBuilder.RenderedIds renderedIds;
        private final long generation;
        private final int hash;

        private CacheKey(TemplateMesh template, int packedLight,
                         DisplayBoardCogVboBuilder.RenderedIds renderedIds, long generation) {
            this.template = template;
            this.packedLight = packedLight;
            this.renderedIds = renderedIds;
            this.generation = generation;
            // The identity hash agrees with the == comparison of templates in equals.
            int result = System.identityHashCode(template);
            result = 31 * result + packedLight;
            result = 31 * result + renderedIds.hashCode();
            hash = 31 * result + Long.hashCode(generation);
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof CacheKey key
                && template == key.template && packedLight == key.packedLight
                && generation == key.generation && renderedIds.equals(key.renderedIds);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
