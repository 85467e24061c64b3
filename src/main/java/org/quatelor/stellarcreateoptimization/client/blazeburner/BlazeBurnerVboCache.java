/*
 * Turns Create Blaze Burner static geometry into cached GPU vertex buffers and draws many copies
 * with instanced OpenGL calls while an Iris shader pack is active. Render code opens a scope with
 * enterRender, and captureBufferContext ties a vertex consumer to a per-owner, per-render-type
 * DrawQueue. renderIfPossible and renderStaticPartsDirect then store one compact 12-float pose per
 * copy in a bucket for its VBO instead of writing vertices. drawQueued packs every pending pose
 * into one stream buffer and issues one instanced draw per bucket, then replays any copies still
 * undrawn one at a time with the active shader. beginFrame must run once per frame, because it
 * advances the counter that resets queues lazily. A failure turns the path off until a resource
 * reload or a shader pack change.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerRenderer;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Objects;

import javax.annotation.Nullable;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.layer.BlockEntityRenderStateShard;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.render.ShaderUniforms;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.VertexBufferShaftAccessor;

/**
 * Draw-only VBO cache for Blaze Burner static geometry under Iris shader packs.
 * Accepted solid geometry is queued per owner and render type, drawn instanced,
 * and replayed one instance at a time when the instanced path fails.
 */
public final class BlazeBurnerVboCache {
    /**
     * At most 64 VBOs exist at once. admittedBytes enforces this before any build.
     */
    private static final int MAX_CACHE_ENTRIES = 64;
    /**
     * Total vertex bytes across every cached VBO may not exceed 8 MiB. Each single mesh must also
     * fit under this limit.
     */
    private static final long MAX_CACHE_BYTES = 8L * 1024L * 1024L;
    /**
     * Owners beyond eight get no queue, so their geometry falls back to normal rendering.
     */
    private static final int MAX_OWNERS = 8;
    private static final int MAX_RENDER_TYPES_PER_OWNER = 16;
    /**
     * Per-frame instance limit for one queue. The direct path reserves headroom for all parts of a
     * burner before adding any of them.
     */
    private static final int MAX_INSTANCES_PER_QUEUE = 262_144;
    /**
     * Each instance is three vec4 columns: (m00, m01, m02, m30), (m10, m11, m12, m31) and (m20,
     * m21, m22, m32). That is 12 floats, or 48 bytes. readCompactPose reads them back in this
     * order.
     */
    private static final int INSTANCE_FLOATS = 12;
    private static final int INSTANCE_STRIDE_BYTES = INSTANCE_FLOATS * Float.BYTES;

    /**
     * Keyed by template identity. Each list holds the VBO variants built for that template, which
     * differ in format, light flag, packed light or generation.
     */
    private static final IdentityHashMap<TemplateMesh, ArrayList<CacheEntry>> CACHE = new IdentityHashMap<>();
    /**
     * Cleared in every beginFrame. Maps a consumer to the queue it feeds. Entries are written by
     * captureBufferContext and read by renderIfPossible.
     */
    private static final IdentityHashMap<VertexConsumer, BufferContext> BUFFER_CONTEXTS = new IdentityHashMap<>();
    /**
     * Keyed by buffer-source identity and kept across frames. Stale queues are reset lazily by
     * DrawQueue.ensureFrame, and entries are dropped only in clearWorld.
     */
    private static final IdentityHashMap<Object, OwnerState> OWNER_STATES = new IdentityHashMap<>();
    /**
     * Partial model to block state to template. Lets the direct path skip the CachedBuffers lookup
     * after the first hit.
     */
    private static final IdentityHashMap<PartialModel, IdentityHashMap<BlockState, TemplateMesh>> DIRECT_TEMPLATES =
        new IdentityHashMap<>();
    /**
     * Shared scratch matrices. Their contents are only valid until the next call that uses them.
     */
    private static final Matrix4f COLLECT_POSE = new Matrix4f();
    private static final Matrix4f HEAD_ROTATION_SCRATCH = new Matrix4f();
    private static final Quaternionf DIRECT_ROTATION = new Quaternionf();
    /**
     * Direct-mapped cache of 64 slots. The size must stay a power of two, because the mask is used
     * as a modulo.
     */
    private static final int HEAD_ROTATION_CACHE_SIZE = 64;
    private static final int HEAD_ROTATION_CACHE_MASK = HEAD_ROTATION_CACHE_SIZE - 1;
    private static final int[] HEAD_ROTATION_KEYS = new int[HEAD_ROTATION_CACHE_SIZE];
    private static final boolean[] HEAD_ROTATION_VALID = new boolean[HEAD_ROTATION_CACHE_SIZE];
    /**
     * Slot s holds its pose at floats s*12 through s*12+11, in the compact instance layout.
     */
    private static final float[] HEAD_ROTATION_POSES =
        new float[HEAD_ROTATION_CACHE_SIZE * INSTANCE_FLOATS];
    /**
     * Precomputed sine offsets for the 25 phase buckets: head, first rods and second rods.
     * prepareDirectAnimation refills them once per frame and level.
     */
    private static final float[] DIRECT_OFFSET = new float[25];
    private static final float[] DIRECT_OFFSET_1 = new float[25];
    private static final float[] DIRECT_OFFSET_2 = new float[25];

    /**
     * Starts at 1 and wraps back to 1, so 0 never names a live frame. Freshly zeroed frame fields
     * therefore always read as stale.
     */
    private static long frame = 1L;
    /**
     * Stamped into each CacheEntry. Bumping it on reload prevents findOrBuild from matching
     * entries from before the reload.
     */
    private static long generation = 1L;
    private static long cachedBytes;
    private static int cacheEntries;
    /**
     * Greater than zero only while inside scopes that enterRender admitted. Scopes can nest.
     */
    private static int renderScopeDepth;
    private static int instanceBufferId;
    private static FloatBuffer instanceData;
    /**
     * True while renderIfPossible builds or queues. A nested call during that time is refused.
     */
    private static boolean collecting;
    private static boolean disabledUntilReload;
    private static boolean failureLogged;
    /**
     * The shader pack name and activity are sampled in beginFrame. A change of name re-enables a
     * path that was switched off.
     */
    private static boolean shaderPackKnown;
    private static boolean shaderPackActive;
    private static String shaderPackName;
    private static long directAnimationFrame;
    private static Level directAnimationLevel;
    /**
     * The buffer source the block entity dispatcher is using. The direct path treats it as the
     * queue owner.
     */
    private static MultiBufferSource dispatcherBufferSource;
    private static RenderType directSolidRenderType;
    /**
     * One-entry memo for directQueue, valid only for the frame stored in lastDirectQueueFrame.
     */
    private static FullyBufferedMultiBufferSource lastDirectQueueOwner;
    private static DrawQueue lastDirectQueue;
    private static long lastDirectQueueFrame;

    private BlazeBurnerVboCache() {
    }

    /**
     * Must run before any capture in a frame. Advancing the counter invalidates every queue
     * lazily, and clearing the consumer map stops mappings from the previous frame from matching.
     */
    public static void beginFrame() {
        frame = frame == Long.MAX_VALUE ? 1L : frame + 1L;
        BUFFER_CONTEXTS.clear();
        dispatcherBufferSource = null;
        lastDirectQueueOwner = null;
        lastDirectQueue = null;
        lastDirectQueueFrame = 0L;
        renderScopeDepth = 0;
        collecting = false;
        // Sampled once per frame. enterRender reads this value instead of asking Iris each time.
        shaderPackActive = ShadersModHelper.isShaderPackInUse();

        String currentPack = Iris.getCurrentPackName();
        // A new pack name clears the disable flag. For example, if pack A fails and the user
        // switches to pack B, the path is tried again on the next frame. After a reload
        // shaderPackKnown is false, so the first frame only records the name.
        if (shaderPackKnown && !Objects.equals(shaderPackName, currentPack)) {
            disabledUntilReload = false;
            failureLogged = false;
        }
        shaderPackName = currentPack;
        shaderPackKnown = true;
    }

    /**
     * Admits only the normal world path with an active shader pack, outside
     * shadow passes and Flywheel backend rendering.
     */
    public static boolean enterRender(@Nullable PoseStack modelTransform, Level level) {
        // Any reject returns false without touching the depth. Callers must call exitRender only
        // when this returned true.
        if (disabledUntilReload ||
            modelTransform != null ||
            !StellarClientConfig.blazeBurner().extendedVertexCache() ||
            level != Minecraft.getInstance().level ||
            !shaderPackActive ||
            ShadersModHelper.isRenderingShadowPass() ||
            BackendManager.isBackendOn()) {
            return false;
        }
        // Nested scopes stack. Capture and queueing work only while the depth stays above zero.
        renderScopeDepth++;
        return true;
    }

    public static void exitRender() {
        // Never goes below zero. An exitRender after disableUntilReload has zeroed the depth is
        // therefore harmless.
        if (renderScopeDepth > 0) {
            renderScopeDepth--;
        }
    }

    /**
     * Returns the previous source so nested dispatches can restore it with
     * restoreDispatcherBufferSource in reverse order.
     */
    public static MultiBufferSource captureDispatcherBufferSource(MultiBufferSource bufferSource) {
        MultiBufferSource previous = dispatcherBufferSource;
        dispatcherBufferSource = bufferSource;
        return previous;
    }

    public static void restoreDispatcherBufferSource(MultiBufferSource previous) {
        dispatcherBufferSource = previous;
    }

    /**
     * Queues the static Blaze Burner head and rods directly as instances
     * without building vertex data. Rejected states and queue exhaustion
     * return false so the caller renders them normally.
     */
    public static boolean renderStaticPartsDirect(
        PoseStack poseStack,
        Level level,
        BlockState blockState,
        BlazeBurnerBlock.HeatLevel heatLevel,
        float animation,
        float horizontalAngle,
        boolean canDrawFlame,
        boolean drawGoggles,
        @Nullable PartialModel drawHat,
        int hashCode
    ) {
        // An animation value above 0.125 counts as a block above. For example, 0.2 gives true.
        // This choice picks the head model and whether a flame could be drawn.
        boolean blockAbove = animation > 0.125f;
        // The flame matters only when it would really be drawn, that is, when both canDrawFlame
        // and blockAbove are true. The owner must be an Iris fully buffered source captured by the
        // dispatcher.
        if (!BlazeBurnerInstancePolicy.supportsDirectStaticState(
            canDrawFlame && blockAbove,
            drawGoggles,
            drawHat != null
        ) ||
            renderScopeDepth <= 0 ||
            disabledUntilReload ||
            !(dispatcherBufferSource instanceof FullyBufferedMultiBufferSource owner)) {
            return false;
        }

        try {
            DrawQueue queue = directQueue(owner);
            // A queue already flushed this frame would never draw new instances, so the caller
            // renders the burner itself.
            if (queue == null || queue.drawn) {
                return false;
            }
            boolean drawRods = heatLevel.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING);
            int partCount = drawRods ? 3 : 1;
            // Written as a subtraction so it cannot overflow. With rods, partCount is 3, so 262142
            // queued instances is over 262141 and is refused.
            if (queue.totalInstances > MAX_INSTANCES_PER_QUEUE - partCount) {
                return false;
            }

            PartialModel headModel = BlazeBurnerRenderer.getBlazeModel(heatLevel, blockAbove);
            CacheEntry headEntry = directEntry(headModel, blockState);
            if (headEntry == null || headEntry.closed) {
                return false;
            }
            CacheEntry rodsEntry = null;
            CacheEntry rods2Entry = null;
            if (drawRods) {
                // Seething heat uses the super rod models. Every other heat from fading up uses
                // the normal rods.
                PartialModel rodsModel = heatLevel == BlazeBurnerBlock.HeatLevel.SEETHING
                    ? AllPartialModels.BLAZE_BURNER_SUPER_RODS
                    : AllPartialModels.BLAZE_BURNER_RODS;
                PartialModel rods2Model = heatLevel == BlazeBurnerBlock.HeatLevel.SEETHING
                    ? AllPartialModels.BLAZE_BURNER_SUPER_RODS_2
                    : AllPartialModels.BLAZE_BURNER_RODS_2;
                rodsEntry = directEntry(rodsModel, blockState);
                rods2Entry = directEntry(rods2Model, blockState);
                if (rodsEntry == null || rodsEntry.closed || rods2Entry == null || rods2Entry.closed) {
                    return false;
                }
            }

            // Fills the sine tables once per frame and level, so every burner in the frame reads
            // them without recomputing.
            prepareDirectAnimation(level);
            int phaseBucket = BlazeBurnerInstancePolicy.phaseBucket(hashCode);
            float divisor = drawRods ? 64f : 16f;
            // The bucket chosen from hashCode picks a precomputed sine. With rods and sine 0.5,
            // the head gets 0.5/64 ≈ 0.0078; with animation 0.2 it then subtracts 0.15, giving
            // about −0.142. Without rods the divisor is 16.
            float headY = DIRECT_OFFSET[phaseBucket] / divisor - animation * 0.75f;
            float rodsY = DIRECT_OFFSET_1[phaseBucket] / 64f + animation + 0.125f;
            float rods2Y = DIRECT_OFFSET_2[phaseBucket] / 64f + animation - 3f / 16f;
            Matrix4f basePose = poseStack.last().pose();
            // All checks happen before anything is added, so a false return leaves the queue
            // unchanged.
            if (!Float.isFinite(headY) ||
                !Float.isFinite(horizontalAngle) ||
                drawRods && (!Float.isFinite(rodsY) || !Float.isFinite(rods2Y)) ||
                !BlazeBurnerInstancePolicy.supportsRigidPose(basePose)) {
                return false;
            }

            // Index into HEAD_ROTATION_POSES, or −1 when the rotation pose is not rigid.
            int rotationOffset = headRotationOffset(horizontalAngle);
            if (rotationOffset < 0) {
                return false;
            }
            // The head combines the base pose, the cached rotation and a Y offset. Both rod parts
            // use only the base pose plus their own Y offset.
            queue.addComposed(headEntry, basePose, HEAD_ROTATION_POSES, rotationOffset, headY);
            if (drawRods) {
                queue.addYTranslated(rodsEntry, basePose, rodsY);
                queue.addYTranslated(rods2Entry, basePose, rods2Y);
            }
            return true;
        } catch (Throwable throwable) {
            disableUntilReload("Blaze Burner direct instance submission failed", throwable);
            return false;
        }
    }

    public static void captureBufferContext(
        Object owner,
        RenderType renderType,
        VertexConsumer consumer
    ) {
        // Outside an admitted scope nothing is recorded, so later renderIfPossible calls find no
        // context.
        if (renderScopeDepth <= 0) {
            return;
        }

        // Removing the mapping keeps a consumer reused for a non-solid type from feeding a solid
        // queue from earlier.
        if (!isSolid(renderType)) {
            BUFFER_CONTEXTS.remove(consumer);
            return;
        }

        BufferContext current = BUFFER_CONTEXTS.get(consumer);
        // Same owner and render type as before, so the existing mapping and queue stay valid.
        if (current != null &&
            current.owner == owner &&
            current.renderType.equals(renderType)) {
            return;
        }

        OwnerState ownerState = OWNER_STATES.get(owner);
        if (ownerState == null) {
            // The owner limit is reached, so the consumer is left unmapped and its geometry is
            // drawn normally.
            if (OWNER_STATES.size() >= MAX_OWNERS) {
                BUFFER_CONTEXTS.remove(consumer);
                return;
            }
            ownerState = new OwnerState();
            OWNER_STATES.put(owner, ownerState);
        }

        // null means this owner already has 16 render types.
        DrawQueue queue = ownerState.queueFor(renderType);
        if (queue != null) {
            BUFFER_CONTEXTS.put(consumer, new BufferContext(owner, renderType, queue));
        } else {
            BUFFER_CONTEXTS.remove(consumer);
        }
    }

    /**
     * Queues the mesh as an instance of a cached VBO when the consumer is a
     * registered Iris TERRAIN quad builder and no tint, overlay or level
     * light is required.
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
        // Accepted only inside a scope, outside a nested build, with static UVs, the default
        // overlay and light, and pure white opaque colour. None of these can be applied to a
        // shared cached VBO.
        if (renderScopeDepth <= 0 ||
            disabledUntilReload ||
            collecting ||
            !hasStaticUvs ||
            hasCustomOverlay ||
            useLevelLight ||
            red != 1f ||
            green != 1f ||
            blue != 1f ||
            alpha != 1f ||
            !(consumer instanceof BufferBuilder builder)) {
            return false;
        }

        BufferBuilderFormatAccessor state = (BufferBuilderFormatAccessor) builder;
        VertexFormat format = state.stellar$getFormat();
        // Requires Iris TERRAIN quads of 52 bytes per vertex, with a vertex count that is a
        // multiple of four, so the builder is not partway through a quad.
        if (format != IrisVertexFormats.TERRAIN ||
            format.getVertexSize() != 52 ||
            state.stellar$getMode() != VertexFormat.Mode.QUADS ||
            (state.stellar$getVertexCount() & 3) != 0) {
            return false;
        }

        // The consumer must have been registered by captureBufferContext during this frame.
        BufferContext context = BUFFER_CONTEXTS.get(consumer);
        if (context == null) {
            return false;
        }
        DrawQueue queue = context.queue;
        // Resets the queue first if it was last used in an earlier frame, so stale counts cannot
        // block or mix in.
        queue.ensureFrame(frame);
        if (queue.drawn ||
            queue.totalInstances >= MAX_INSTANCES_PER_QUEUE) {
            return false;
        }

        // Blocks re-entry while the VBO may be built, and is always cleared in finally.
        collecting = true;
        try {
            // World pose = input pose × local transforms, written into shared scratch and consumed
            // before this method returns.
            Matrix4f pose = COLLECT_POSE.set(input.last().pose())
                .mul(localTransforms.last().pose());
            // Only rigid poses fit the compact instance layout.
            if (!BlazeBurnerInstancePolicy.supportsRigidPose(pose)) {
                return false;
            }
            // hasCustomLight and packedLight are part of the cache key, because the light is baked
            // into the VBO vertices.
            CacheEntry entry = findOrBuild(template, format, hasCustomLight, packedLight);
            if (entry == null || entry.closed) {
                return false;
            }
            queue.add(entry, pose);
            // The buffer is reset only on success. When false is returned, the caller still has it
            // unchanged to render normally.
            superBuffer.reset();
            return true;
        } catch (Throwable throwable) {
            disableUntilReload("Blaze Burner VBO creation or queue failed", throwable);
            return false;
        } finally {
            collecting = false;
        }
    }

    public static boolean hasQueued(Object owner, RenderType type) {
        OwnerState state = OWNER_STATES.get(owner);
        DrawQueue queue = state == null ? null : state.find(type);
        // True only when this owner and type have undrawn instances queued during the current
        // frame.
        return queue != null &&
            queue.frame == frame &&
            !queue.drawn &&
            queue.totalInstances > 0;
    }

    public static void drawQueued(Object owner, RenderType renderType) {
        OwnerState ownerState = OWNER_STATES.get(owner);
        if (ownerState == null) {
            return;
        }
        DrawQueue queue = ownerState.find(renderType);
        if (queue == null || queue.frame != frame || queue.drawn || queue.totalInstances == 0) {
            return;
        }

        // Accepted geometry was never written as vertices, so returning quietly would lose it. The
        // code throws instead.
        ShaderInstance activeShader = RenderSystem.getShader();
        if (activeShader == null) {
            disableUntilReload("Iris supplied no active shader for Blaze Burner VBOs", null);
            throw new IllegalStateException("Accepted Blaze Burner geometry has no active replay shader");
        }
        // Copies taken once, so the instanced pass and the replay use identical matrices.
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        ShaderInstance variant = null;
        Throwable failure = null;
        Throwable cleanupFailure = null;

        try {
            // A null variant, thrown or returned, skips instancing. Every instance is then
            // replayed individually below.
            variant = ShaftInstancingShaderManager.variantFor(activeShader, false, true);
        } catch (Throwable throwable) {
            failure = throwable;
        }

        boolean variantTouched = false;
        boolean stateCaptured = false;
        int previousProgram = 0;
        int previousVertexArray = 0;
        int previousArrayBuffer = 0;
        int previousActiveTexture = 0;
        int previousDrawFramebuffer = 0;
        int previousReadFramebuffer = 0;
        if (variant != null) {
            try {
                // Packs the poses before any GL state is captured. If this throws, stateCaptured
                // is still false and nothing is restored.
                prepareInstanceData(queue);
                previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
                previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
                previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
                previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
                previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
                previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
                stateCaptured = true;
                // Uniforms are set before apply. variantTouched then ensures clear runs even if a
                // later step throws.
                configureShader(variant, baseModelView, projection);
                variantTouched = true;
                variant.apply();
                ensureInstanceBuffer();
                GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBufferId);
                // One upload per flush. Each bucket then addresses its own slice through the
                // attribute base offset.
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, instanceData, GL15C.GL_STREAM_DRAW);

                // Stops at the first failing bucket. Buckets drawn earlier are already retired, so
                // the replay does not draw them twice.
                for (InstanceBucket bucket : queue.buckets.values()) {
                    InstancedFailure bucketFailure = drawInstancedBucket(bucket, queue);
                    if (bucketFailure != null) {
                        failure = bucketFailure.failure;
                        if (bucketFailure.cleanupFailure != null) {
                            cleanupFailure = mergeFailure(
                                cleanupFailure,
                                bucketFailure.cleanupFailure
                            );
                        }
                        break;
                    }
                }
            } catch (Throwable throwable) {
                failure = throwable;
            } finally {
                // Cleanup runs step by step, each with its own catch, so one failing step does not
                // skip the rest. BufferUploader.invalidate forgets the vanilla tracked binding,
                // because the raw binds above bypass it.
                if (variantTouched) {
                    try {
                        variant.clear();
                    } catch (Throwable throwable) {
                        cleanupFailure = mergeFailure(cleanupFailure, throwable);
                        failure = mergeFailure(failure, throwable);
                    }
                }
                try {
                    VertexBuffer.unbind();
                } catch (Throwable throwable) {
                    cleanupFailure = mergeFailure(cleanupFailure, throwable);
                    failure = mergeFailure(failure, throwable);
                }
                if (stateCaptured) {
                    try {
                        GlStateManager._glBindFramebuffer(
                            GL30C.GL_DRAW_FRAMEBUFFER,
                            previousDrawFramebuffer
                        );
                        GlStateManager._glBindFramebuffer(
                            GL30C.GL_READ_FRAMEBUFFER,
                            previousReadFramebuffer
                        );
                        ProgramManager.glUseProgram(previousProgram);
                        GlStateManager._activeTexture(previousActiveTexture);
                        GlStateManager._glBindVertexArray(previousVertexArray);
                        GlStateManager._glBindBuffer(
                            GL15C.GL_ARRAY_BUFFER,
                            previousArrayBuffer
                        );
                        BufferUploader.invalidate();
                    } catch (Throwable throwable) {
                        cleanupFailure = mergeFailure(cleanupFailure, throwable);
                        failure = mergeFailure(failure, throwable);
                    }
                }
            }
        }

        // A null variant with no exception means the current shader has no instancing variant.
        // Both cases switch the path off until reload.
        if (variant == null) {
            if (failure == null) {
                disableUntilReload(
                    "Iris moving-block shader cannot use the Blaze Burner instance variant",
                    null
                );
            } else {
                disableUntilReload(
                    "Blaze Burner instance shader selection failed",
                    failure
                );
            }
        } else if (failure != null) {
            disableUntilReload(
                "Blaze Burner instance upload or draw failed",
                failure
            );
        }

        Throwable replayFailure = null;
        // Any instances still pending are redrawn one by one with the original shader. That is all
        // of them after a failed setup, or only those left after a partial failure.
        if (queue.totalInstances > 0) {
            try {
                drawIndividually(queue, activeShader, baseModelView, projection);
            } catch (Throwable throwable) {
                replayFailure = throwable;
            }
        }
        // The queue is marked drawn only once every instance has been retired. After a failed
        // replay it stays undrawn with its remaining count.
        if (queue.totalInstances == 0) {
            queue.finish();
        }
        // Lost geometry is surfaced as an exception. Cleanup failures are thrown too, even when
        // every instance was drawn.
        if (replayFailure != null) {
            failure = mergeFailure(failure, replayFailure);
            disableUntilReload(
                "Blaze Burner exact undrawn replay failed",
                failure
            );
            throw unchecked(failure);
        }
        if (cleanupFailure != null) {
            throw unchecked(cleanupFailure);
        }
    }

    public static void clearWorld() {
        // Re-posts itself to the render thread, because it closes GL buffers and frees native
        // memory.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BlazeBurnerVboCache::clearWorld);
            return;
        }
        // Keeps frame, generation and the disable flag. Only onResourceReload resets those, apart
        // from beginFrame advancing the frame.
        BUFFER_CONTEXTS.clear();
        OWNER_STATES.clear();
        dispatcherBufferSource = null;
        lastDirectQueueOwner = null;
        lastDirectQueue = null;
        lastDirectQueueFrame = 0L;
        renderScopeDepth = 0;
        collecting = false;
        shaderPackActive = false;
        directAnimationFrame = 0L;
        directAnimationLevel = null;
        // Closes every VBO before clearing the map, so no GPU buffer is left unreferenced.
        for (ArrayList<CacheEntry> variants : CACHE.values()) {
            for (CacheEntry entry : variants) {
                close(entry);
            }
        }
        CACHE.clear();
        DIRECT_TEMPLATES.clear();
        cacheEntries = 0;
        cachedBytes = 0L;
        clearInstanceBuffer();
    }

    /**
     * Clears all cached VBOs and advances the generation so entries built
     * before the reload are never matched again.
     */
    public static void onResourceReload() {
        // Re-posts itself to the render thread, like clearWorld.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BlazeBurnerVboCache::onResourceReload);
            return;
        }
        clearWorld();
        generation = generation == Long.MAX_VALUE ? 1L : generation + 1L;
        disabledUntilReload = false;
        failureLogged = false;
        // The next beginFrame only records the pack name and does not treat it as a change.
        shaderPackKnown = false;
    }

    /**
     * Memoised per owner per frame. A null result is memoised too, so a rejected owner is not
     * re-evaluated within the same frame.
     */
    @Nullable
    private static DrawQueue directQueue(FullyBufferedMultiBufferSource owner) {
        if (lastDirectQueueOwner == owner && lastDirectQueueFrame == frame) {
            return lastDirectQueue != null
                && lastDirectQueue.directSupported ? lastDirectQueue : null;
        }
        // One shared render type instance gives the owner's queue map a stable key.
        RenderType renderType = directSolidRenderType();
        OwnerState ownerState = OWNER_STATES.get(owner);
        if (ownerState == null) {
            if (OWNER_STATES.size() >= MAX_OWNERS) {
                cacheDirectQueue(owner, null);
                return null;
            }
            ownerState = new OwnerState();
            OWNER_STATES.put(owner, ownerState);
        }
        DrawQueue queue = ownerState.queueFor(renderType);
        if (queue == null) {
            cacheDirectQueue(owner, null);
            return null;
        }
        queue.ensureFrame(frame);
        // The owner's consumer is fetched and checked once per frame. ensureFrame has already
        // cleared directSupported, so a stale true cannot survive into a new frame.
        if (queue.directValidationFrame != frame) {
            // Check once per frame that the owner's solid consumer fits the direct path.
            VertexConsumer consumer = owner.getBuffer(renderType);
            queue.directValidationFrame = frame;
            queue.directSupported = supportsDirectConsumer(consumer);
        }
        cacheDirectQueue(owner, queue);
        return queue.directSupported ? queue : null;
    }

    private static void cacheDirectQueue(
        FullyBufferedMultiBufferSource owner,
        @Nullable DrawQueue queue
    ) {
        lastDirectQueueOwner = owner;
        lastDirectQueue = queue;
        lastDirectQueueFrame = frame;
    }

    private static boolean supportsDirectConsumer(VertexConsumer consumer) {
        // Same format, mode and quad-alignment rules as renderIfPossible, checked on the owner's
        // solid consumer.
        if (!(consumer instanceof BufferBuilder builder)) {
            return false;
        }
        BufferBuilderFormatAccessor state = (BufferBuilderFormatAccessor) builder;
        VertexFormat format = state.stellar$getFormat();
        return format == IrisVertexFormats.TERRAIN &&
            format.getVertexSize() == 52 &&
            state.stellar$getMode() == VertexFormat.Mode.QUADS &&
            (state.stellar$getVertexCount() & 3) == 0;
    }

    @Nullable
    private static CacheEntry directEntry(PartialModel model, BlockState blockState) {
        TemplateMesh template = directTemplate(model, blockState);
        if (template == null) {
            return null;
        }
        // Direct entries always bake the same fixed packed light, so each template keeps a single
        // direct variant.
        return findOrBuild(template, IrisVertexFormats.TERRAIN, true, 0xf000f0);
    }

    @Nullable
    private static TemplateMesh directTemplate(
        PartialModel model,
        BlockState blockState
    ) {
        IdentityHashMap<BlockState, TemplateMesh> variants =
            DIRECT_TEMPLATES.get(model);
        if (variants != null) {
            TemplateMesh cached = variants.get(blockState);
            if (cached != null) {
                return cached;
            }
        }
        // Only a buffer that exposes a template is cached. Otherwise null is returned, and the
        // lookup is tried again on the next call.
        SuperByteBuffer buffer = CachedBuffers.partial(model, blockState);
        if (buffer instanceof BlazeBurnerTemplateAccess access) {
            TemplateMesh template = access.stellar$getBlazeBurnerTemplate();
            if (variants == null) {
                variants = new IdentityHashMap<>();
                DIRECT_TEMPLATES.put(model, variants);
            }
            variants.put(blockState, template);
            return template;
        }
        return null;
    }

    /**
     * Calculates the animation offsets of every phase bucket once per frame
     * and level.
     */
    private static void prepareDirectAnimation(Level level) {
        if (directAnimationFrame == frame && directAnimationLevel == level) {
            return;
        }
        // Each bucket shifts time by residue × 16 ticks, which is residue radians after dividing
        // by 16. For example, residue 2 gives sin(time/16 + 2). The three tables use phases 0, π
        // and π/2. Taking the modulo in double keeps the argument bounded before the float cast.
        float time = AnimationTickHolder.getRenderTime(level);
        for (int bucket = 0;
            bucket < 25;
            bucket++) {
            int residue = BlazeBurnerInstancePolicy.phaseResidue(bucket);
            float renderTick = time + residue * 16f;
            DIRECT_OFFSET[bucket] = Mth.sin(
                (float) ((renderTick / 16f) % (Math.PI * 2)));
            DIRECT_OFFSET_1[bucket] = Mth.sin(
                (float) (((renderTick / 16f) + Math.PI) % (Math.PI * 2)));
            DIRECT_OFFSET_2[bucket] = Mth.sin(
                (float) (((renderTick / 16f) + Math.PI / 2.0) % (Math.PI * 2)));
        }
        directAnimationFrame = frame;
        directAnimationLevel = level;
    }

    /**
     * Caches the compact head rotation pose per exact horizontal angle in a
     * small hashed table and returns its offset, or -1 if the pose is not rigid.
     */
    private static int headRotationOffset(float horizontalAngle) {
        // Both 0 and −0 use key 0. Otherwise the raw float bits are the key, so only exactly equal
        // angles share a slot.
        int angleBits = horizontalAngle == 0f
            ? 0 : Float.floatToRawIntBits(horizontalAngle);
        // Multiplicative hash folded with its high half, then masked to 64 slots. Angle 0 lands in
        // slot 0 at offset 0. On a collision the newer angle overwrites the slot.
        int mixed = angleBits * 0x9e3779b9;
        int slot = (mixed ^ (mixed >>> 16)) & HEAD_ROTATION_CACHE_MASK;
        int offset = slot * INSTANCE_FLOATS;
        if (HEAD_ROTATION_VALID[slot] && HEAD_ROTATION_KEYS[slot] == angleBits) {
            return offset;
        }

        HEAD_ROTATION_SCRATCH.identity();
        // Angle 0 leaves the identity, so no rotation is computed.
        if (horizontalAngle != 0f) {
            DIRECT_ROTATION.setAngleAxis(horizontalAngle, 0f, 1f, 0f);
            // Rotates about the block centre (0.5, 0.5, 0.5) around the Y axis.
            HEAD_ROTATION_SCRATCH.translate(0.5f, 0.5f, 0.5f)
                .rotate(DIRECT_ROTATION)
                .translate(-0.5f, -0.5f, -0.5f);
        }
        // A non-rigid result is neither stored nor marked valid, so the slot keeps whatever it
        // held before.
        if (!BlazeBurnerInstancePolicy.supportsRigidPose(HEAD_ROTATION_SCRATCH)) {
            return -1;
        }
        BlazeBurnerInstancePolicy.writeCompactPose(
            HEAD_ROTATION_POSES,
            offset,
            HEAD_ROTATION_SCRATCH
        );
        HEAD_ROTATION_KEYS[slot] = angleBits;
        HEAD_ROTATION_VALID[slot] = true;
        return offset;
    }

    /**
     * Keeps one Iris block-entity wrapped solid render type so the direct
     * path always uses the same render type instance.
     */
    private static RenderType directSolidRenderType() {
        // Built lazily on first use and then reused for the rest of the session.
        if (directSolidRenderType == null) {
            directSolidRenderType = OuterWrappedRenderType.wrapExactlyOnce(
                "iris:is_block_entity",
                RenderType.solid(),
                BlockEntityRenderStateShard.INSTANCE
            );
        }
        return directSolidRenderType;
    }

    private static CacheEntry findOrBuild(
        TemplateMesh template,
        VertexFormat format,
        boolean hasCustomLight,
        int packedLight
    ) {
        // Linear scan of the variants. A match needs an open entry with the same format, light
        // flag, packed light and current generation.
        ArrayList<CacheEntry> variants = CACHE.get(template);
        if (variants != null) {
            for (CacheEntry entry : variants) {
                if (!entry.closed && entry.format == format &&
                    entry.hasCustomLight == hasCustomLight &&
                    entry.packedLight == packedLight &&
                    entry.generation == generation) {
                    return entry;
                }
            }
        }

        // Limits are checked before building, so an oversized or odd-sized mesh returns null
        // without allocating.
        long bytes = admittedBytes(template, format);
        if (bytes < 0L) {
            return null;
        }

        BlazeBurnerVboBuilder.BuiltVbo built = BlazeBurnerVboBuilder.build(
            template,
            hasCustomLight,
            packedLight
        );
        // A size that differs from the admitted one would corrupt the byte total. The VBO is
        // closed and the callers' catch switches the path off.
        if (built.bytes() != bytes) {
            built.vertexBuffer().close();
            throw new IllegalStateException("Blaze Burner VBO size changed after admission");
        }

        CacheEntry entry = new CacheEntry(
            built.vertexBuffer(),
            built.bytes(),
            format,
            hasCustomLight,
            packedLight,
            generation
        );

        if (variants == null) {
            variants = new ArrayList<>(2);
            CACHE.put(template, variants);
        }
        variants.add(entry);
        // Counters move only after a successful build, so admittedBytes always sees the real
        // totals.
        cacheEntries++;
        cachedBytes += entry.bytes;

        return entry;
    }

    /**
     * Returns the byte size of a quad mesh that fits both caps, or -1 to
     * reject the build before allocation.
     */
    private static long admittedBytes(TemplateMesh template, VertexFormat format) {
        // The entry limit is tested first. For example, 24 vertices × 52 bytes = 1248 bytes are
        // admitted while cachedBytes ≤ 8 MiB − 1248. Writing the test as a subtraction keeps it
        // from overflowing.
        if (cacheEntries >= MAX_CACHE_ENTRIES) {
            return -1L;
        }

        int vertexCount = template.vertexCount();
        int stride = format.getVertexSize();
        // Only non-empty quad meshes are accepted, with a vertex count that is a multiple of four.
        if (vertexCount <= 0 || (vertexCount & 3) != 0 || stride <= 0) {
            return -1L;
        }
        long bytes = (long) vertexCount * (long) stride;
        if (bytes > MAX_CACHE_BYTES ||
            cachedBytes > MAX_CACHE_BYTES - bytes) {
            return -1L;
        }
        return bytes;
    }

    /**
     * Packs the pending poses of every bucket contiguously and records each
     * bucket's first instance index.
     */
    private static void prepareInstanceData(DrawQueue queue) {
        // Sized for every pending instance. The caller only reaches here with totalInstances > 0,
        // because zero throws.
        ensureInstanceDataCapacity(queue.totalInstances * INSTANCE_FLOATS);
        instanceData.clear();
        int firstInstance = 0;
        // Bucket A with count 5 and retired 2 copies floats 24–59 and gets firstInstance 0. The
        // next bucket starts at 3. drawInstancedBucket walks the same map and relies on these
        // starts.
        for (InstanceBucket bucket : queue.buckets.values()) {
            int instances = bucket.pendingCount();
            if (instances == 0) {
                continue;
            }
            bucket.firstInstance = firstInstance;
            instanceData.put(bucket.data, bucket.retired * INSTANCE_FLOATS, instances * INSTANCE_FLOATS);
            firstInstance += instances;
        }
        // flip sets the limit to the packed length, so glBufferData uploads exactly the pending
        // poses.
        instanceData.flip();
    }

    private static void ensureInstanceDataCapacity(int requiredFloats) {
        if (requiredFloats <= 0) {
            throw new IllegalArgumentException("Empty Blaze Burner instance buffer");
        }
        if (instanceData != null && instanceData.capacity() >= requiredFloats) {
            return;
        }
        // Capacity doubles from 1024 floats. Near the int limit it falls back to the exact size
        // instead of overflowing.
        int capacity = instanceData == null ? 1024 : instanceData.capacity();
        while (capacity < requiredFloats) {
            if (capacity > Integer.MAX_VALUE / 2) {
                capacity = requiredFloats;
                break;
            }
            capacity *= 2;
        }
        // The new native buffer is allocated before the old one is freed. If allocation fails, the
        // old buffer stays valid.
        FloatBuffer replacement = MemoryUtil.memAllocFloat(capacity);
        if (instanceData != null) {
            MemoryUtil.memFree(instanceData);
        }
        instanceData = replacement;
    }

    private static void ensureInstanceBuffer() {
        // Created once and reused. Zero means not yet created, or released by clearInstanceBuffer.
        if (instanceBufferId == 0) {
            instanceBufferId = GlStateManager._glGenBuffers();
            if (instanceBufferId == 0) {
                throw new IllegalStateException(
                    "OpenGL returned no Blaze Burner instance buffer"
                );
            }
        }
    }

    private static void bindInstanceAttributes(long baseOffset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBufferId);
        for (int column = 0; column < 3; column++) {
            // Locations 11–13 carry the three pose columns with divisor 1, so they advance once
            // per instance. For firstInstance 3 the base is 144 bytes, and column 2 adds 32 more.
            int location = 11 + column;
            GL20C.glEnableVertexAttribArray(location);
            GL20C.glVertexAttribPointer(
                location,
                4,
                GL11C.GL_FLOAT,
                false,
                INSTANCE_STRIDE_BYTES,
                baseOffset + column * 4L * Float.BYTES
            );
            GL33C.glVertexAttribDivisor(location, 1);
        }
    }

    private static void clearInstanceAttributes() {
        // Divisor 0 and disabled arrays, so later draws with this VAO, such as the replay, do not
        // read instance attributes.
        for (int location = 11; location <= 13; location++) {
            GL33C.glVertexAttribDivisor(location, 0);
            GL20C.glDisableVertexAttribArray(location);
        }
    }

    @Nullable
    private static InstancedFailure drawInstancedBucket(
        InstanceBucket bucket,
        DrawQueue queue
    ) {
        int instances = bucket.pendingCount();
        if (instances == 0) {
            return null;
        }

        Throwable failure = null;
        Throwable cleanupFailure = null;
        boolean attributesTouched = false;
        try {
            // The entry may have been closed after it was queued. Drawing it would use a released
            // buffer, so it throws instead.
            if (bucket.entry.closed) {
                throw new IllegalStateException("Accepted Blaze Burner VBO closed before draw");
            }
            bucket.entry.vertexBuffer.bind();
            attributesTouched = true;
            bindInstanceAttributes((long) bucket.firstInstance * INSTANCE_STRIDE_BYTES);
            VertexBufferShaftAccessor draw =
                (VertexBufferShaftAccessor) bucket.entry.vertexBuffer;
            // Uses the VBO's own mode, index count and index type, starting at index offset 0.
            GL31C.glDrawElementsInstanced(
                draw.stellar$getMode().asGLMode,
                draw.stellar$getIndexCount(),
                draw.stellar$getIndexType().asGLType,
                0L,
                instances
            );
            // Retired only after the draw call returns, so a failure leaves these instances
            // pending for the replay.
            bucket.retireAll(queue);
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            if (attributesTouched) {
                try {
                    clearInstanceAttributes();
                } catch (Throwable throwable) {
                    cleanupFailure = throwable;
                    failure = mergeFailure(failure, throwable);
                }
            }
        }
        if (failure == null) {
            return null;
        }
        return new InstancedFailure(failure, cleanupFailure);
    }

    /**
     * Replays pending instances with the original shader, one draw per instance.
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
                    throw new IllegalStateException("Accepted Blaze Burner VBO closed before replay");
                }
                bucket.entry.vertexBuffer.bind();
                // Each pose is read from the first unretired slot. retireOne then moves on, so
                // after a failure the pending count matches exactly what was not drawn.
                while (bucket.pendingCount() > 0) {
                    readCompactPose(
                        bucket.data,
                        bucket.retired * INSTANCE_FLOATS,
                        instancePose
                    );
                    // The model-view for each copy is the base model-view × the instance pose, the
                    // same product the instanced shader forms per instance.
                    modelView.set(baseModelView).mul(instancePose);
                    Throwable drawFailure = null;
                    boolean shaderTouched = false;
                    try {
                        VertexBufferShaftAccessor draw =
                            (VertexBufferShaftAccessor) bucket.entry.vertexBuffer;
                        shader.setDefaultUniforms(
                            draw.stellar$getMode(),
                            modelView,
                            projection,
                            Minecraft.getInstance().getWindow()
                        );
                        shaderTouched = true;
                        shader.apply();
                        bucket.entry.vertexBuffer.draw();
                        bucket.retireOne(queue);
                    } catch (Throwable throwable) {
                        drawFailure = throwable;
                    } finally {
                        if (shaderTouched) {
                            try {
                                shader.clear();
                            } catch (Throwable throwable) {
                                drawFailure = mergeFailure(drawFailure, throwable);
                            }
                        }
                    }
                    // Thrown only after shader.clear, so the shader state is undone before the
                    // error propagates.
                    if (drawFailure != null) {
                        throw drawFailure;
                    }
                }
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            try {
                VertexBuffer.unbind();
            } catch (Throwable throwable) {
                failure = mergeFailure(failure, throwable);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Reverses the compact layout. identity first leaves m03, m13 and m23 at 0 and m33 at 1,
     * giving an affine matrix.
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

    private static void configureShader(
        ShaderInstance shader,
        Matrix4f modelView,
        Matrix4f projection
    ) {
        ShaderUniforms.configure(shader, modelView, projection);
    }

    /**
     * Unwraps at most eight OuterWrappedRenderType layers, then compares the result by identity
     * with the vanilla solid type.
     */
    private static boolean isSolid(RenderType renderType) {
        RenderType current = renderType;
        for (int depth = 0; depth < 8; depth++) {
            if (current instanceof OuterWrappedRenderType wrapped) {
                current = wrapped.unwrap();
            } else {
                break;
            }
        }
        return current == RenderType.solid();
    }

    private static void close(CacheEntry entry) {
        if (entry.closed) {
            return;
        }
        // Marked closed first, so any bucket still holding it throws before draw instead of using
        // a released buffer.
        entry.closed = true;
        if (RenderSystem.isOnRenderThread()) {
            entry.vertexBuffer.close();
        } else {
            // Off the render thread the GL delete is deferred to the render thread.
            RenderSystem.recordRenderCall(entry.vertexBuffer::close);
        }
    }

    private static void clearInstanceBuffer() {
        // Fields are cleared at once. Release works on captured copies, so a deferred run frees
        // exactly these resources.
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

    private static void disableUntilReload(
        String reason,
        @Nullable Throwable throwable
    ) {
        disabledUntilReload = true;
        // Zeroing the depth makes every open scope refuse further captures and queueing in this
        // frame.
        renderScopeDepth = 0;
        // Logs only the first failure until beginFrame or onResourceReload resets failureLogged.
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        if (throwable == null) {
            StellarCreateOptimization.LOGGER.info(
                "Blaze Burner instance path disabled until reload: {}. Using exact TERRAIN bulk fallback.",
                reason
            );
        } else {
            StellarCreateOptimization.LOGGER.warn(
                "Blaze Burner instance path disabled until reload: {}. Using exact TERRAIN bulk fallback.",
                reason,
                throwable
            );
        }
    }

    private static Throwable mergeFailure(
        @Nullable Throwable primary,
        Throwable secondary
    ) {
        if (primary == null) {
            return secondary;
        }
        // Skips adding a throwable to itself, which addSuppressed would reject with
        // IllegalArgumentException.
        if (primary != secondary) {
            primary.addSuppressed(secondary);
        }
        return primary;
    }

    private static RuntimeException unchecked(Throwable throwable) {
        if (throwable instanceof RuntimeException runtime) {
            return runtime;
        }
        // Errors are thrown directly instead of wrapped. Checked throwables are wrapped in a
        // RuntimeException.
        if (throwable instanceof Error error) {
            throw error;
        }
        return new RuntimeException(throwable);
    }

    /**
     * Links a captured consumer to its owner, render type and queue. captureBufferContext compares
     * owner and type to reuse it.
     */
    private record BufferContext(
        Object owner,
        RenderType renderType,
        DrawQueue queue
    ) {
    }

    /**
     * The draw or setup error of one bucket, plus any error raised while clearing its attributes.
     */
    private record InstancedFailure(
        Throwable failure,
        @Nullable Throwable cleanupFailure
    ) {
    }

    /**
     * Holds one queue per render type for an owner, kept across frames until clearWorld.
     */
    private static final class OwnerState {
        private final HashMap<RenderType, DrawQueue> queues = new HashMap<>();

        private DrawQueue queueFor(RenderType renderType) {
            DrawQueue queue = queues.get(renderType);
            if (queue != null) {
                return queue;
            }
            // After 16 types, new ones get null and are rendered normally.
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
    }

    /**
     * One frame's pending instances for an owner and render type, grouped by VBO.
     */
    private static final class DrawQueue {
        private final IdentityHashMap<CacheEntry, InstanceBucket> buckets = new IdentityHashMap<>();
        /**
         * The frame this queue last served. ensureFrame compares it with the global counter.
         */
        private long frame;
        private long directValidationFrame;
        /**
         * Sum of pending instances over all buckets. Adds increase it, and retireAll and retireOne
         * decrease it.
         */
        private int totalInstances;
        /**
         * Set after a complete flush. Further adds in the same frame are refused.
         */
        private boolean drawn;
        private boolean directSupported;

        /**
         * Lazy per-frame reset. Buckets stay in the map, so their pose arrays are reused.
         */
        private void ensureFrame(long currentFrame) {
            if (frame == currentFrame) {
                return;
            }
            frame = currentFrame;
            totalInstances = 0;
            drawn = false;
            directSupported = false;
            for (InstanceBucket bucket : buckets.values()) {
                bucket.reset();
            }
        }

        private void add(CacheEntry entry, Matrix4f pose) {
            bucketFor(entry).add(pose);
            totalInstances++;
        }

        private void addComposed(
            CacheEntry entry,
            Matrix4f basePose,
            float[] localPose,
            int localOffset,
            float translationY
        ) {
            bucketFor(entry).addComposed(basePose, localPose, localOffset, translationY);
            totalInstances++;
        }

        private void addYTranslated(CacheEntry entry, Matrix4f basePose, float translationY) {
            bucketFor(entry).addYTranslated(basePose, translationY);
            totalInstances++;
        }

        /**
         * Called only once every instance has been retired.
         */
        private void finish() {
            drawn = true;
            for (InstanceBucket bucket : buckets.values()) {
                bucket.reset();
            }
        }

        private InstanceBucket bucketFor(CacheEntry entry) {
            InstanceBucket bucket = buckets.get(entry);
            if (bucket == null) {
                bucket = new InstanceBucket(entry);
                buckets.put(entry, bucket);
            }
            return bucket;
        }
    }

    /**
     * Poses queued for one VBO this frame, in the compact 12-float layout.
     */
    private static final class InstanceBucket {
        private final CacheEntry entry;
        private float[] data = new float[16 * INSTANCE_FLOATS];
        private int count;
        /**
         * Instances before this index have already been drawn, instanced or one by one.
         */
        private int retired;
        /**
         * Index of this bucket's first pose in the packed upload buffer, set by
         * prepareInstanceData.
         */
        private int firstInstance;

        private InstanceBucket(CacheEntry entry) {
            this.entry = entry;
        }

        private void add(Matrix4f pose) {
            int offset = reserveOffset();
            BlazeBurnerInstancePolicy.writeCompactPose(data, offset, pose);
            count++;
        }

        private void addComposed(
            Matrix4f basePose,
            float[] localPose,
            int localOffset,
            float translationY
        ) {
            int offset = reserveOffset();
            BlazeBurnerInstancePolicy.writeComposedCompactPose(
                data,
                offset,
                basePose,
                localPose,
                localOffset,
                translationY
            );
            count++;
        }

        private void addYTranslated(Matrix4f basePose, float translationY) {
            int offset = reserveOffset();
            BlazeBurnerInstancePolicy.writeYTranslatedCompactPose(data, offset, basePose, translationY);
            count++;
        }

        private int reserveOffset() {
            // Grows by doubling. Starting at 16 instances (192 floats), count 16 gives offset 192,
            // which exceeds 180, so capacity becomes 384. Only the offset floats already written
            // are copied.
            int offset = count * INSTANCE_FLOATS;
            if (offset > data.length - INSTANCE_FLOATS) {
                int capacity = data.length;
                while (capacity - INSTANCE_FLOATS < offset) {
                    capacity *= 2;
                }
                float[] replacement = new float[capacity];
                System.arraycopy(data, 0, replacement, 0, offset);
                data = replacement;
            }
            return offset;
        }

        private int pendingCount() {
            return count - retired;
        }

        /**
         * Retires every pending instance at once and reduces the queue total by the same amount.
         */
        private void retireAll(DrawQueue queue) {
            int instances = pendingCount();
            retired = count;
            queue.totalInstances -= instances;
        }

        private void retireOne(DrawQueue queue) {
            retired++;
            queue.totalInstances--;
        }

        /**
         * The array is kept, so capacity reached in one frame is reused in the next.
         */
        private void reset() {
            count = 0;
            retired = 0;
            firstInstance = 0;
        }
    }

    /**
     * One built VBO together with the key values findOrBuild matches on. closed marks the buffer
     * as released or queued for release.
     */
    private static final class CacheEntry {
        private final VertexBuffer vertexBuffer;
        private final long bytes;
        private final VertexFormat format;
        private final boolean hasCustomLight;
        private final int packedLight;
        private final long generation;
        private boolean closed;

        private CacheEntry(
            VertexBuffer vertexBuffer,
            long bytes,
            VertexFormat format,
            boolean hasCustomLight,
            int packedLight,
            long generation
        ) {
            this.vertexBuffer = vertexBuffer;
            this.bytes = bytes;
            this.format = format;
            this.hasCustomLight = hasCustomLight;
            this.packedLight = packedLight;
            this.generation = generation;
        }
    }
}
