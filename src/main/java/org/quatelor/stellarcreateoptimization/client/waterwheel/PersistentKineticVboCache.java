package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.kinetics.KineticDebugger;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.LargeWaterWheelBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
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
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmExtendedVertexScope;
import org.quatelor.stellarcreateoptimization.client.pump.MechanicalPumpRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.client.render.ShaderUniforms;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.VertexBufferShaftAccessor;

public final class PersistentKineticVboCache {

    /**
     * Pairs a pooled float array with the CPU budget lease that accounts for it. The lease travels
     * with the array into and out of PACKED_INSTANCE_ARRAY_POOL and is closed only when the array
     * is turned away by the pool or the pool is cleared.
     */
    private record PooledInstanceArray(float[] data, RenderResourceBudget.Lease budget) {
    }

    /**
     * Diagnostic key for counting how many baked light values one cache key would need. It mirrors
     * CacheKey without packedLight and stores identity hash codes instead of the model, state and
     * material objects, so tracking holds no reference to them; distinct objects with equal
     * identity hash codes fall into one base.
     */
    private record LightVariantKey(
            int modelIdentity,
            int stateIdentity,
            int materialIdentity,
            boolean shadowPass,
            boolean instanceLight,
            KineticIrisVboBuilder.Layout layout,
            KineticIrisVboBuilder.RenderedIds renderedIds,
            long generation
    ) {
    }

    /**
     * Tolerance for isIdentityTransform: each matrix element may differ from its identity value by
     * at most 0.0001.
     */
    private static final float MATRIX_EPSILON = 0.0001F;
    /**
     * Five seconds between statistics log windows, expressed in nanoseconds.
     */
    private static final long STATS_LOG_INTERVAL_NANOS = 5_000_000_000L;
    /**
     * Per-instance float counts and byte strides (floats × 4): a compact affine pose is 12 floats
     * (48 bytes), a pose plus a two-float packed light is 14 (56 bytes), a full 4×4 pose is 16,
     * and a compact pose plus RGBA is 16 (64 bytes). Full poses are never uploaded to the instance
     * buffer; they only feed per-draw uniforms.
     */
    private static final int SHAFT_INSTANCE_FLOATS = 12;
    private static final int LIGHT_INSTANCE_FLOATS = 14;
    private static final int FULL_POSE_FLOATS = 16;
    private static final int SHAFT_INSTANCE_STRIDE_BYTES = 48;
    private static final int LIGHT_INSTANCE_STRIDE_BYTES = 56;
    private static final int COLORED_INSTANCE_FLOATS = 16;
    private static final int COLORED_INSTANCE_STRIDE_BYTES = 64;
    /**
     * Smallest float array allocated for a new instance bucket, even when one stride is smaller;
     * the pool limits below bound which recycled arrays may be kept.
     */
    private static final int PACKED_INSTANCE_INITIAL_CAPACITY = 16;
    private static final int PACKED_INSTANCE_POOL_LIMIT = 8;
    private static final int PACKED_INSTANCE_POOL_MAX_FLOATS = 4194304;
    private static final int MAX_TRACKED_LIGHT_BASES = 1024;
    private static final int MAX_TRACKED_LIGHT_VARIANTS_PER_BASE = 256;
    /**
     * Identity pose and normal passed when building machine meshes, so the whole placement travels
     * in the instance pose. They are also stored in replay recipes and must never be mutated.
     */
    private static final Matrix4f IDENTITY_POSE = new Matrix4f();
    private static final Matrix3f IDENTITY_NORMAL = new Matrix3f();
    /**
     * Mesh cache in access order (the constructor's true flag): every get or put moves the key to
     * the end, so iteration visits the least recently accessed entries first. That order decides
     * ties between entries with equal lastUsedFrame in makeRoom.
     */
    private static final LinkedHashMap<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(128, 0.75F, true);
    /**
     * For chain conveyor wheels, maps each template mesh to the first SuperByteBuffer seen with
     * it, and that buffer becomes the model in the CacheKey. Later buffers sharing the template
     * then hit the same entry even though CacheKey compares models by identity.
     */
    private static final IdentityHashMap<TemplateMesh, SuperByteBuffer> CHAIN_WHEEL_MODEL_KEYS = new IdentityHashMap<>();
    /**
     * Pending draws per owner, then per RenderType in insertion order; owners are compared by
     * identity. drawQueued removes a queue from here as soon as it starts flushing it.
     */
    private static final IdentityHashMap<Object, LinkedHashMap<RenderType, DrawQueue>> QUEUED_DRAWS = new IdentityHashMap<>();
    /**
     * Queues currently being drawn by drawQueued; isPending consults this set so retired entries
     * those queues still reference are not closed mid-flush.
     */
    private static final IdentityHashMap<DrawQueue, Boolean> FLUSHING_DRAWS = new IdentityHashMap<>();
    /**
     * Entries taken out of CACHE by disableUntilReload but not yet closed, because a queued or
     * flushing draw may still bind their vertex buffer; releaseRetiredEntries closes each once
     * nothing references it.
     */
    private static final IdentityHashMap<CacheEntry, Boolean> RETIRED_ENTRIES = new IdentityHashMap<>();
    /**
     * Per base key, the distinct packed light values seen on cache misses during the current stats
     * window. Access ordered, bounded by MAX_TRACKED_PACKED_LIGHT_BASES bases and
     * MAX_PACKED_LIGHT_VARIANTS_PER_BASE values each, and cleared whenever the window resets.
     */
    private static final LinkedHashMap<LightVariantKey, IntOpenHashSet> PACKED_LIGHT_VARIANTS = new LinkedHashMap<>(128,
            0.75F, true);
    private static final CacheStats STATS = new CacheStats();
    private static final ShaftMetrics SHAFT_METRICS = new ShaftMetrics();
    /**
     * Recycled instance arrays; pooledInstanceFloats holds the sum of their lengths and is kept in
     * step on every add and removal.
     */
    private static final ArrayDeque<PooledInstanceArray> PACKED_INSTANCE_ARRAY_POOL = new ArrayDeque<>();
    /**
     * Shared scratch for one instance pose. firstPose, exactInstancePose and renderKineticMachine
     * all write it, so a pose read from it must be consumed, or copied as PackedInstanceBucket.add
     * does, before the next of these calls.
     */
    private static final Matrix4f INSTANCE_POSE_SCRATCH = new Matrix4f();
    private static long pooledInstanceFloats;
    /**
     * One handle set shared by every spout, with three direct slots per pass instead of two. It is
     * replaced whenever the cache is cleared or retired, since the entries it points at are then
     * closed or retired.
     */
    private static MachineHandles spoutHandles = new MachineHandles(3);
    /**
     * Frame counter used as the lastUsedFrame stamp. It starts at 1, so a new entry's stamp of 0
     * is older than any frame until the entry is first queued.
     */
    private static long frame = 1L;
    /**
     * Raised on every frame, world clear and disable; consumer tags bound under an older epoch are
     * ignored by currentBufferContext.
     */
    private static long contextEpoch = 1L;
    /**
     * Part of every CacheKey and HandleKey; raising it on a world clear or shader-pack change
     * makes every older key unequal to newly built ones.
     */
    private static long generation = 1L;
    /**
     * Bytes of all entries currently in CACHE. externalMeshBytes separately counts meshes reserved
     * through reserveExternalMesh, and both share the maxCacheBytes budget.
     */
    private static long cachedBytes;
    private static long externalMeshBytes;
    /**
     * Build and upload time spent this frame, compared with maxUploadNanosPerFrame before each new
     * build; beginFrame zeroes it.
     */
    private static long uploadNanosThisFrame;
    private static long nextStatsLogNanos = System.nanoTime() + STATS_LOG_INTERVAL_NANOS;
    /**
     * Light-variant window diagnostics: total new variants recorded, observations refused because
     * a cap was hit, the largest variant set reached by one base, and whether any cap was hit.
     */
    private static long observedPackedLightVariants;
    private static long untrackedPackedLightObservations;
    private static int maxPackedLightVariantsPerBase;
    private static boolean packedLightVariantsTruncated;
    /**
     * Frame at which the shader pack name was last read; Long.MIN_VALUE forces the next
     * refreshShaderPackGeneration to read it again.
     */
    private static long lastShaderPackCheckFrame = Long.MIN_VALUE;
    /**
     * Last pack name seen and whether one has been seen at all. A change is acted on only once an
     * earlier name is known, so the first read after startup or reload never clears the cache.
     */
    private static String shaderPackName;
    private static boolean shaderPackKnown;
    /**
     * Sampled once per frame in beginFrame and forced false by clearWorld; while false, every
     * caching path falls back to normal rendering.
     */
    private static boolean shaderPackActive;
    /**
     * Set by disableUntilReload after any build or draw failure and cleared by clearWorld or a
     * pack change; failureLogged limits the warning to one per disabled period.
     */
    private static boolean disabledUntilReload;
    private static boolean failureLogged;
    /**
     * Pending water-wheel build opened by renderOrBeginBuild on a cache miss and consumed by
     * buildAndQueue; cleared at frame start, on disable and for the lifetime of a BuildScope.
     */
    private static BuildSession activeBuild;
    /**
     * The one external mesh lease whose build is still running; recordExternalBuildTime commits
     * and clears it.
     */
    private static MeshBudgetLease activeExternalBuildLease;
    /**
     * One GL array buffer, with its native staging buffer and budget leases, shared by every
     * instanced path. Each path packs into shaftInstanceData, uploads and draws from it before the
     * next path reuses it.
     */
    private static int shaftInstanceBufferId;
    private static FloatBuffer shaftInstanceData;
    private static RenderResourceBudget.Lease shaftInstanceCpuBudget;
    private static RenderResourceBudget.Lease shaftInstanceGpuBudget;
    /**
     * Byte size of the current GPU reservation; an upload takes a new lease only when its size
     * differs from this.
     */
    private static long shaftInstanceGpuBytes;

    /**
     * Caps used by observePackedLightVariant: at most 256 light values per base key and 1024 base
     * keys per window.
     */
    private static final int MAX_PACKED_LIGHT_VARIANTS_PER_BASE = 256;
    private static final int MAX_TRACKED_PACKED_LIGHT_BASES = 1024;

    private PersistentKineticVboCache() {
    }

    /**
     * Must run once at the start of each frame, before any capture or queue call. Undrawn queues
     * from the previous frame are discarded first, so none still references an entry the trim at
     * the end may close. frame is raised before refreshShaderPackGeneration, so the pack check
     * runs once for the new frame, and the trim then sees every entry's lastUsedFrame below frame,
     * making all of them evictable.
     */
    public static void beginFrame() {
        advanceContextEpoch();
        if (!disabledUntilReload) {
            discardQueuedDraws();
        }

        // Commits the time since the previous beginFrame as a frame time, together with the render
        // CPU time endFrame captured.
        SHAFT_METRICS.finishFrame(System.nanoTime());
        maybeLogStatistics();
        shaderPackActive = ShadersModHelper.isShaderPackInUse();
        frame++;
        // When frame reaches Long.MAX_VALUE it restarts at 1. Cached entries are dropped first,
        // because their large lastUsedFrame stamps would otherwise look newer than every later
        // frame and makeRoom would never evict them.
        if (frame == Long.MAX_VALUE) {
            if (!disabledUntilReload) {
                clearEntries();
            }
            frame = 1L;
        }
        refreshShaderPackGeneration();
        // With a shader pack on and no Flywheel backend, the colored main-pass variant is
        // requested at frame start rather than at the first tinted instance.
        if (shaderPackActive && !BackendManager.isBackendOn()) {
            ShaftInstancingShaderManager.prepareColoredMainVariant();
        }
        uploadNanosThisFrame = 0L;
        activeBuild = null;
        if (!disabledUntilReload) {
            trimToBudget(StellarClientConfig.waterWheelVbo().maxCacheBytes());
        }
    }

    /**
     * After the long wraps through negative values the counter would reach 0; zero is skipped so
     * the epoch is never 0.
     */
    private static void advanceContextEpoch() {
        contextEpoch++;
        if (contextEpoch == 0L) {
            contextEpoch = 1L;
        }
    }

    /**
     * Call after the frame's rendering. It stores the time since beginFrame as this frame's render
     * CPU time, which the next beginFrame commits to the ring buffer.
     */
    public static void endFrame() {
        SHAFT_METRICS.endFrame(System.nanoTime());
    }

    /**
     * Logs at most once per STATS_LOG_INTERVAL_NANOS; the next deadline is measured from the
     * moment of logging, not from the previous deadline.
     */
    private static void maybeLogStatistics() {
        long now = System.nanoTime();
        if (now < nextStatsLogNanos) {
            return;
        }

        nextStatsLogNanos = now + STATS_LOG_INTERVAL_NANOS;
        logStatistics();
    }

    /**
     * Emits three summary lines plus shaft and deployer details, then resets the window so each
     * log covers one interval. A window without requests, hits, misses or builds logs nothing and
     * only resets the shaft window and light-variant tracking.
     */
    private static void logStatistics() {
        if (STATS.isInactive()) {
            SHAFT_METRICS.resetWindow();
            resetPackedLightVariantWindow();
            return;
        }

        // Sizes are reported in MiB as bytes / 1,048,576; for example 6,291,456 cached bytes log
        // as 6.0.
        StellarCreateOptimization.LOGGER.info(
                "Persistent kinetic VBO stats: waterWheelRequests={}, machineRequests={}, " +
                        "shaftRequests={}, hits={}, misses={} [newLight={}, knownLight={}, untrackedLight={}], built={}, timeBudgetFallbacks={}, evictions={}, cacheEntries={}, " +
                        "cacheMiB={}, packedLightVariants={} across {} base keys " +
                        "[maxPerBase={}, newThisWindow={}, truncated={}, untrackedObservations={}]",
                STATS.waterWheelRequests, STATS.kineticMachineRequests, STATS.shaftRequests,
                STATS.cacheHits, STATS.cacheMisses,
                STATS.cacheMissNewLight, STATS.cacheMissKnownLight, STATS.cacheMissUntrackedLight,
                STATS.cacheBuilds, STATS.timeBudgetFallbacks, STATS.evictions, CACHE.size(),
                cachedBytes / 1_048_576.0,
                observedPackedLightVariants, PACKED_LIGHT_VARIANTS.size(),
                maxPackedLightVariantsPerBase, STATS.newPackedLightVariants, packedLightVariantsTruncated,
                untrackedPackedLightObservations);
        StellarCreateOptimization.LOGGER.info(
                "Persistent kinetic VBO fallback stats: disabled={}, shaderOff={}, backend={}, " +
                        "debugger={}, subclass={}, invalidEntity={}, wrongBuffer={}, wrongConsumer={}, " +
                        "nonRigidPose={}, nonIdentityLocal={}, cacheDisabled={}, missingContext={}, " +
                        "unsupportedLayout={}, invalidRotation={}, vertexColor={}, dynamicAttributes={}, colorShader={}, rigidShader={}, invalidGeometry={}, " +
                        "tooLarge={}, cacheBudget={}, buildFailure={}, sessionMismatch={}, shadowSkipped={}, uploadedMiB={}",
                STATS.configDisabled, STATS.shaderInactive, STATS.backendActive,
                STATS.debuggerActive, STATS.unsupportedSubclass, STATS.invalidEntity,
                STATS.wrongBuffer, STATS.wrongConsumer, STATS.nonRigidPose,
                STATS.nonIdentityLocal, STATS.cacheDisabled, STATS.missingBufferContext,
                STATS.unsupportedLayout, STATS.invalidRotationBlock, STATS.vertexColorFallbacks,
                STATS.dynamicAttributeFallbacks, STATS.colorShaderFallbacks, STATS.rigidShaderFallbacks, STATS.invalidGeometryFallbacks,
                STATS.tooLargeFallbacks, STATS.cacheBudgetFallbacks, STATS.buildFailures,
                STATS.sessionMismatches, STATS.shadowSkips, STATS.uploadedBytes / 1_048_576.0);
        StellarCreateOptimization.LOGGER.info(
                "Persistent kinetic VBO submission stats: handleHits={}, queuedInstances={}, coloredInstances={}, drawCalls={}, " +
                        "coloredDrawCalls={}, modelViewUploads={}, " +
                        "inverseUploads={}, normalUploads={}, normalUploadSkips={}, " +
                        "lightTrial[queued={}, meshBuilds={}, vertices={}, meshUploadKiB={}, drawGroups={}, " +
                        "drawnInstances={}, instanceUploadKiB={}, exactReplays={}]",
                STATS.directHandleHits, STATS.queuedInstances, STATS.coloredInstances,
                STATS.vboDrawCalls, STATS.coloredDrawCalls, STATS.modelViewUploads,
                STATS.inverseMatrixUploads, STATS.normalMatrixUploads,
                STATS.normalMatrixUploadSkips, STATS.lightInstancesQueued,
                STATS.lightMeshBuilds, STATS.lightMeshVertices, STATS.lightMeshUploadBytes / 1024.0,
                STATS.lightDrawGroups, STATS.lightInstancesDrawn, STATS.lightInstanceUploadBytes / 1024.0,
                STATS.lightExactReplays);
        SHAFT_METRICS.logAndResetWindow();
        STATS.deployerMain.log("main");
        STATS.deployerShadow.log("shadow");
        STATS.reset();
        resetPackedLightVariantWindow();
    }

    /**
     * Full reset used when the world or shader pack changes: unlike a window reset it also clears
     * the shaft frame-time ring, and it pushes the next log a full interval away.
     */
    private static void resetDiagnostics() {
        STATS.reset();
        SHAFT_METRICS.reset();
        resetPackedLightVariantWindow();
        nextStatsLogNanos = System.nanoTime() + STATS_LOG_INTERVAL_NANOS;
    }

    /**
     * Clears only the light-variant diagnostics; it runs at every log window, so variant counts
     * are per window.
     */
    private static void resetPackedLightVariantWindow() {
        PACKED_LIGHT_VARIANTS.clear();
        observedPackedLightVariants = 0L;
        untrackedPackedLightObservations = 0L;
        maxPackedLightVariantsPerBase = 0;
        packedLightVariantsTruncated = false;
    }

    /**
     * Tags a consumer implementing PersistentKineticBufferContextAccess with the owner and
     * RenderType whose later drawQueued call flushes instances queued through it, stamped with the
     * current epoch. While the cache is disabled or no shader pack is active the tag is cleared
     * instead, so currentBufferContext returns null and callers render normally. Consumers without
     * the interface are left untouched.
     */
    public static void captureBufferContext(
            Object owner,
            RenderType renderType,
            VertexConsumer consumer
    ) {
        if (consumer instanceof PersistentKineticBufferContextAccess context) {
            if (disabledUntilReload || !shaderPackActive) {
                context.stellar$clearPersistentKineticContext();
                return;
            }

            context.stellar$bindPersistentKineticContext(owner, renderType, contextEpoch);
        }
    }

    /**
     * Returns the consumer's tag only if it was bound in the current epoch; a tag from an earlier
     * frame, or one bound before a world clear or disable, reads as absent.
     */
    public static PersistentKineticBufferContextAccess currentBufferContext(VertexConsumer consumer) {
        if (consumer instanceof PersistentKineticBufferContextAccess context
                && context.stellar$hasPersistentKineticContext(contextEpoch)) {
            return context;
        }
        return null;
    }

    /**
     * Half of maxCacheBytes is available to meshes reserved from outside this class; a 64 MiB
     * cache allows 32 MiB of external meshes.
     */
    public static long externalMeshBudget() {
        return StellarClientConfig.waterWheelVbo().maxCacheBytes() / 2L;
    }

    /**
     * Reserves cache budget for a mesh built elsewhere, or returns null when the size is not
     * positive, the external half-budget or this frame's upload time is used up, the resource
     * budget refuses, no room can be made, or another external build is still open. Expected
     * order: reserve, build, recordExternalBuildTime with the start time, then close the lease
     * when the mesh is released, which returns its bytes to the external pool.
     */
    public static MeshBudgetLease reserveExternalMesh(
            long bytes,
            boolean reclaimColdSharedEntries
    ) {
        StellarClientConfig.WaterWheelVboSettings settings =
                StellarClientConfig.waterWheelVbo();
        long scratchBytes = buildScratchBytes(bytes);
        if (bytes <= 0L
                || bytes > externalMeshBudget() - externalMeshBytes
                || uploadNanosThisFrame >= settings.maxUploadNanosPerFrame()
                || !RenderResourceBudget.canStartBuild(bytes, 0L, scratchBytes)) {
            return null;
        }

        // When the shared budget is full, eviction happens only if the caller allows it, and only
        // of entries last used before the previous frame (frame - 1), so meshes queued last frame
        // or this frame survive.
        if (cachedBytes + externalMeshBytes + bytes > settings.maxCacheBytes()
                && (!reclaimColdSharedEntries
                || !makeRoom(bytes, settings.maxCacheBytes(), frame - 1L))) {
            return null;
        }

        RenderResourceBudget.BuildTicket ticket = RenderResourceBudget.tryBuild(bytes, 0L,
                scratchBytes);
        if (ticket == null) {
            return null;
        }
        // Only one external build may be in flight; the ticket just obtained is closed so its
        // reservation is given back.
        if (activeExternalBuildLease != null) {
            ticket.close();
            return null;
        }
        externalMeshBytes += bytes;
        MeshBudgetLease lease = new MeshBudgetLease(bytes, ticket);
        activeExternalBuildLease = lease;
        return lease;
    }

    /**
     * True while this frame's upload-time budget is not used up; the same limit gates the builds
     * made here.
     */
    public static boolean hasExternalBuildTime() {
        return uploadNanosThisFrame
                < StellarClientConfig.waterWheelVbo().maxUploadNanosPerFrame();
    }

    /**
     * Adds the elapsed time, clamped at zero, to this frame's upload time and commits the open
     * external lease, turning its build ticket into a retained reservation. startedNanos is
     * expected to come from System.nanoTime taken before the build.
     */
    public static void recordExternalBuildTime(long startedNanos) {
        uploadNanosThisFrame += Math.max(0L, System.nanoTime() - startedNanos);
        MeshBudgetLease lease = activeExternalBuildLease;
        activeExternalBuildLease = null;
        if (lease != null) {
            lease.finishBuild();
        }
    }

    /**
     * Holds an external mesh's share of externalMeshBytes, first as a build ticket and, after
     * finishBuild, as the lease that ticket committed. close is idempotent because it zeroes bytes
     * on first use.
     */
    public static final class MeshBudgetLease implements AutoCloseable {
        private long bytes;
        private RenderResourceBudget.BuildTicket ticket;
        private RenderResourceBudget.Lease retained;

        private MeshBudgetLease(long bytes, RenderResourceBudget.BuildTicket ticket) {
            this.bytes = bytes;
            this.ticket = ticket;
        }

        /**
         * Runs at most once, from recordExternalBuildTime: commit yields the retained lease and
         * the ticket itself is then closed and dropped.
         */
        private void finishBuild() {
            if (bytes != 0L && ticket != null) {
                retained = ticket.commit();
                ticket.close();
                ticket = null;
            }
        }

        @Override
        public void close() {
            if (bytes == 0L) {
                return;
            }
            // Closing before the build was timed also drops the in-flight marker, so a new
            // external reservation becomes possible.
            if (activeExternalBuildLease == this) {
                activeExternalBuildLease = null;
            }
            externalMeshBytes -= bytes;
            bytes = 0L;
            if (ticket != null) {
                ticket.close();
            }
            if (retained != null) {
                retained.close();
            }
            ticket = null;
            retained = null;
        }
    }

    /**
     * One mesh plus its instances for drawRigidInstanceBatches. instanceCount must not change
     * between the sizing pass, copyInstancesTo and the draw loop, and copyInstancesTo must write
     * exactly instanceCount × instanceVec4s × 4 floats, because draw offsets are derived from the
     * counts alone. markDrawn is called only after that batch's instanced draw was issued.
     */
    public interface RigidInstanceBatch {
        VertexBuffer mesh();

        int instanceCount();

        void copyInstancesTo(FloatBuffer buffer);

        void markDrawn();
    }

    /**
     * True when the owner has instances waiting for this RenderType.
     */
    public static boolean hasQueued(Object owner, RenderType type) {
        LinkedHashMap<RenderType, DrawQueue> ownerQueues = QUEUED_DRAWS.get(owner);
        DrawQueue queue = ownerQueues == null ? null : ownerQueues.get(type);
        return queue != null && !queue.isEmpty();
    }

    /**
     * Flushes the queue for owner and renderType. The queue is detached and removed from
     * QUEUED_DRAWS before drawing, so any instance queued during or after the flush lands in a new
     * queue; while drawing it sits in FLUSHING_DRAWS, which keeps retired entries it references
     * open. A failure that escapes drawing disables the cache and is rethrown; the queue's arrays
     * are recycled and retired entries released either way.
     */
    public static void drawQueued(Object owner, RenderType renderType) throws Throwable {
        LinkedHashMap<RenderType, DrawQueue> ownerQueues = QUEUED_DRAWS.get(owner);
        if (ownerQueues == null) {
            return;
        }

        DrawQueue queue = ownerQueues.remove(renderType);
        if (queue != null) {
            queue.detach();
        }
        if (ownerQueues.isEmpty()) {
            QUEUED_DRAWS.remove(owner);
        }
        if (queue == null) {
            return;
        }

        FLUSHING_DRAWS.put(queue, Boolean.TRUE);
        try {
            if (!queue.isEmpty()) {
                drawQueuedInternal(queue);
            }
        } catch (Throwable throwable) {
            disableUntilReload("accepted cached kinetic draw or exact replay failed", throwable);
            throw throwable;
        } finally {
            try {
                queue.recyclePackedInstances();
            } finally {
                FLUSHING_DRAWS.remove(queue);
                releaseRetiredEntries();
            }
        }
    }

    /**
     * What renderOrBeginBuild learned on a water-wheel miss, kept so buildAndQueue can build, key
     * and queue the mesh when the caller then renders the buffer. The identities of buffer,
     * consumer and pose prove the later call belongs to this session; owner, RenderType and cached
     * queue are captured so the consumer's tag is not read again.
     */
    private record BuildSession(
            KineticBlockEntity blockEntity,
            SuperByteBuffer buffer,
            VertexConsumer consumer,
            PoseStack inputPose,
            Object contextOwner,
            RenderType contextRenderType,
            DrawQueue contextQueue,
            CacheKey key,
            Direction.Axis axis,
            float exactAngle,
            int packedLight,
            int instanceColor,
            boolean shadowPass,
            KineticIrisVboBuilder.Layout layout,
            KineticIrisVboBuilder.RenderedIds renderedIds,
            StellarClientConfig.WaterWheelVboSettings settings
    ) {
    }

    /**
     * Draws a detached queue in a fixed order: instanced compact poses, instanced raw-light poses
     * and their exact rebuilds, instanced colored poses and their exact rebuilds, then one draw
     * per instance for full poses and any compact groups the instanced path left. Each instanced
     * path removes only the groups it drew, so a refused or failed path leaves its groups to the
     * later ones. Model-view and projection are copied once so every path uses the same base
     * matrices.
     */
    private static void drawQueuedInternal(DrawQueue queue) throws Throwable {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            throw new IllegalStateException("Iris RenderType supplied no active shader for accepted cached kinetic meshes");
        }
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        drawQueuedRigidInstances(queue, shader, baseModelView, projection);
        drawQueuedLightInstances(queue, shader, baseModelView, projection);
        // Failures from exact rebuilds are held back so the remaining paths still draw; they are
        // merged and rethrown at the end.
        Throwable exactFailure = null;
        try {
            drawUndrawnLightInstances(queue, shader, baseModelView, projection);
        } catch (Throwable throwable) {
            exactFailure = throwable;
        }
        drawQueuedColoredInstances(queue, shader, baseModelView, projection);
        try {
            drawUndrawnColoredInstances(queue, shader, baseModelView, projection);
        } catch (Throwable throwable) {
            exactFailure = mergeFailure(exactFailure, throwable);
        }
        // Null means no full-pose or compact instance remains for the uniform path. Otherwise the
        // result is the shared scratch matrix, copied into modelView below before anything else
        // writes it.
        Matrix4f firstPose = firstQueuedPose(queue);
        if (firstPose == null) {
            if (exactFailure != null) {
                throw exactFailure;
            }
            return;
        }
        // Without a ModelViewMat uniform the matrices cannot be re-uploaded between draws, so
        // every instance goes through setDefaultUniforms and a full apply instead.
        if (shader.MODEL_VIEW_MATRIX == null) {
            drawQueuedIndividually(queue, shader, baseModelView, projection);
            if (exactFailure != null) {
                throw exactFailure;
            }
            return;
        }
        // The shader is applied once with the first instance's matrices; drawPackedIndividually
        // then skips the upload for exactly that instance and re-uploads only the model-view,
        // inverse and normal uniforms for each later one.
        Matrix4f modelView = new Matrix4f(baseModelView).mul(firstPose);
        Matrix4f inverseModelView = new Matrix4f();
        Matrix3f normalMatrix = new Matrix3f();
        Matrix3f candidateNormalMatrix = new Matrix3f();
        Uniform inverseUniform = shader.getUniform("ModelViewMatInverse");
        Uniform normalUniform = shader.getUniform("NormalMat");
        boolean shaderApplied = false;
        boolean firstDraw = true;
        Throwable failure = null;
        Throwable cleanupFailure = null;
        try {
            configureShader(shader, modelView, projection);
            prepareAuxiliaryMatrices(inverseUniform, normalUniform, modelView, inverseModelView, normalMatrix);
            shaderApplied = true;
            shader.apply();
            STATS.modelViewUploads++;
            if (inverseUniform != null) {
                STATS.inverseMatrixUploads++;
            }
            if (normalUniform != null) {
                STATS.normalMatrixUploads++;
            }
            // The returned flag carries over, so the compact map does not treat its first instance
            // as already uploaded when full-pose groups drew first.
            firstDraw = drawPackedIndividually(queue.drawsByEntry, baseModelView, shader,
                    inverseUniform, normalUniform, modelView, inverseModelView, normalMatrix,
                    candidateNormalMatrix, firstDraw);
            drawPackedIndividually(queue.packedDrawsByEntry, baseModelView, shader,
                    inverseUniform, normalUniform, modelView, inverseModelView, normalMatrix,
                    candidateNormalMatrix, firstDraw);
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            if (shaderApplied) {
                try {
                    shader.clear();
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
        }
        // If anything failed, remaining full-pose and compact groups are redrawn one by one
        // through the default-shader path, then the cache is disabled. A batch failure whose
        // replay and cleanup succeeded, with no exact-rebuild failure, is not rethrown because the
        // replay drew what the batch left; every other failure is thrown.
        failure = mergeFailure(exactFailure, failure);
        if (failure != null) {
            Throwable replayFailure = null;
            if (!queue.drawsByEntry.isEmpty() || !queue.packedDrawsByEntry.isEmpty()) {
                try {
                    drawQueuedIndividually(queue, shader, baseModelView, projection);
                } catch (Throwable throwable) {
                    replayFailure = throwable;
                }
            }
            disableUntilReload("cached kinetic VBO batch draw failed", failure);
            if (replayFailure != null) {
                throw mergeFailure(failure, replayFailure);
            }
            if (cleanupFailure != null) {
                throw cleanupFailure;
            }
            if (exactFailure != null) {
                throw failure;
            }
            return;
        }
    }

    /**
     * Draws each instance of each group with the already applied shader, re-uploading only
     * per-instance matrices, and removes and recycles each group as it empties. A closed entry
     * throws, since its buffer is gone. Returns whether the first-instance upload skip is still
     * pending.
     */
    private static boolean drawPackedIndividually(LinkedHashMap<CacheEntry, PackedInstanceBucket> draws,
            Matrix4f baseModelView, ShaderInstance shader, Uniform inverseUniform, Uniform normalUniform,
            Matrix4f modelView, Matrix4f inverseModelView, Matrix3f normalMatrix,
            Matrix3f candidateNormalMatrix, boolean firstDraw) {
        Iterator<Map.Entry<CacheEntry, PackedInstanceBucket>> groups = draws.entrySet().iterator();
        while (groups.hasNext()) {
            Map.Entry<CacheEntry, PackedInstanceBucket> group = groups.next();
            CacheEntry entry = group.getKey();
            PackedInstanceBucket instances = group.getValue();
            if (entry.closed) {
                throw new IllegalStateException("Accepted cached kinetic VBO closed before draw");
            }
            entry.vertexBuffer.bind();
            while (instances.instanceCount != 0) {
                instances.firstPose(INSTANCE_POSE_SCRATCH);
                if (firstDraw) {
                    firstDraw = false;
                } else {
                    modelView.set(baseModelView).mul(INSTANCE_POSE_SCRATCH);
                    uploadModelView(shader, inverseUniform, normalUniform, modelView, inverseModelView,
                            normalMatrix, candidateNormalMatrix);
                }
                entry.vertexBuffer.draw();
                instances.consumeFirst();
                STATS.vboDrawCalls++;
                if (entry.deployer) {
                    STATS.deployerPass(entry.shadowPass).draws++;
                }
                if (entry.shaft) {
                    SHAFT_METRICS.recordDraw(entry.shadowPass);
                }
            }
            // A group is removed only after all its instances drew; a throw mid-group leaves the
            // rest for the compatibility replay.
            groups.remove();
            instances.recycle();
        }
        return firstDraw;
    }

    /**
     * Draws compact 12-float groups with one instanced call per mesh. Only the pass of the first
     * open group is handled; groups of the other pass, or all groups when no variant shader
     * exists, the counts would overflow or the budget refuses, stay queued for the per-instance
     * path. The variant is configured with the base model-view only, since each instance's pose
     * arrives through attributes 11 to 13.
     */
    private static void drawQueuedRigidInstances(DrawQueue queue, ShaderInstance activeShader,
            Matrix4f baseModelView, Matrix4f projection) {
        Boolean shadowPass = null;
        ShaderInstance variant = null;
        int instanceCount = 0;
        for (var group : queue.packedDrawsByEntry.entrySet()) {
            CacheEntry entry = group.getKey();
            PackedInstanceBucket instances = group.getValue();
            // Groups of the other pass are skipped here and stay in the map.
            if (shadowPass != null && entry.shadowPass != shadowPass
                    || !isOpenPackedInstanceGroup(entry, instances)) {
                continue;
            }
            // The variant shader is chosen once, from the pass of the first open group.
            if (shadowPass == null) {
                shadowPass = entry.shadowPass;
                try {
                    variant = ShaftInstancingShaderManager
                            .variantFor(activeShader, shadowPass, true);
                } catch (Throwable throwable) {
                    ShaftInstancingShaderManager.disableForPass(shadowPass,
                            "instance shader selection failed", throwable);
                    return;
                }
                if (variant == null) {
                    return;
                }
            }
            // Stops rather than overflow the int instance total; all groups stay queued.
            if (instances.instanceCount > Integer.MAX_VALUE - instanceCount) {
                return;
            }
            instanceCount += instances.instanceCount;
        }
        // 12 floats per instance; the total float count must stay within int range
        if (shadowPass == null || instanceCount == 0
                || instanceCount > Integer.MAX_VALUE / SHAFT_INSTANCE_FLOATS) {
            return;
        }

        Throwable failure = null;
        boolean variantTouched = false;
        int previousProgram = 0;
        int previousVertexArray = 0;
        int previousArrayBuffer = 0;
        int previousActiveTexture = 0;
        int previousDrawFramebuffer = 0;
        int previousReadFramebuffer = 0;
        boolean stateCaptured = false;
        try {
            // Packing must match the draw loop: both walk packedDrawsByEntry in the same order
            // with the same pass and open-group filter, so the running firstInstance gives each
            // group's offset. Groups of 5 and 3 instances start at bytes 0 and 240.
            if (!ensureShaftInstanceCapacity(instanceCount * SHAFT_INSTANCE_FLOATS)) {
                return;
            }
            packInstances(queue.packedDrawsByEntry, shadowPass, SHAFT_INSTANCE_FLOATS);
            if (!uploadShaftInstanceData()) {
                return;
            }
            // Current GL bindings, framebuffers included, are read back before the variant is used
            // and restored in the finally block, and BufferUploader is invalidated so it does not
            // reuse a binding it remembered from before.
            previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            stateCaptured = true;
            configureShader(variant, baseModelView, projection);
            variantTouched = true;
            variant.apply();
            STATS.modelViewUploads++;
            if (variant.getUniform("ModelViewMatInverse") != null) {
                STATS.inverseMatrixUploads++;
            }
            if (variant.getUniform("NormalMat") != null) {
                STATS.normalMatrixUploads++;
            }

            int firstInstance = 0;
            var groups = queue.packedDrawsByEntry.entrySet().iterator();
            while (groups.hasNext()) {
                var group = groups.next();
                CacheEntry entry = group.getKey();
                PackedInstanceBucket instances = group.getValue();
                if (entry.shadowPass != shadowPass || !isOpenPackedInstanceGroup(entry, instances)) {
                    continue;
                }
                entry.vertexBuffer.bind();
                try {
                    // byte offset of this group's first instance (12 floats each)
                    bindShaftInstanceAttributes((long) firstInstance * SHAFT_INSTANCE_STRIDE_BYTES);
                    VertexBufferShaftAccessor draw = (VertexBufferShaftAccessor) entry.vertexBuffer;
                    GL31C.glDrawElementsInstanced(draw.stellar$getMode().asGLMode, draw.stellar$getIndexCount(),
                            draw.stellar$getIndexType().asGLType, 0L, instances.instanceCount);
                    // The group is removed before the next one is tried, so if a later group
                    // throws, groups already drawn are not drawn again by the fallback.
                    groups.remove();
                    firstInstance += instances.instanceCount;
                    instances.recycle();
                    STATS.vboDrawCalls++;
                    if (entry.deployer) {
                        STATS.deployerPass(entry.shadowPass).draws++;
                    }
                    if (entry.shaft) {
                        SHAFT_METRICS.recordDraw(entry.shadowPass);
                    }
                } finally {
                    // Attribute arrays and divisors are reset after every group, so the mesh's
                    // vertex array is not left with instance attributes enabled for its next use.
                    clearShaftInstanceAttributes();
                }
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            if (variantTouched) {
                try {
                    variant.clear();
                } catch (Throwable throwable) {
                    failure = mergeFailure(failure, throwable);
                }
            }
            if (stateCaptured) {
                try {
                    GlStateManager._glBindFramebuffer(
                            GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                    GlStateManager._glBindFramebuffer(
                            GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
                    ProgramManager.glUseProgram(previousProgram);
                    GlStateManager._activeTexture(previousActiveTexture);
                    GlStateManager._glBindVertexArray(previousVertexArray);
                    GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
                    BufferUploader.invalidate();
                } catch (Throwable throwable) {
                    failure = mergeFailure(failure, throwable);
                }
            }
        }

        // A failure turns off instancing for this pass only; the cache stays enabled and groups
        // still in the map are drawn by the per-instance path.
        if (failure != null) {
            ShaftInstancingShaderManager.disableForPass(shadowPass,
                    "instance buffer upload or draw failed", failure);
        }
    }

    /**
     * Draws raw-light shaft groups instanced: each instance carries its pose plus its packed light
     * split into two floats at location 15, so one mesh serves every light level. Raw-light
     * entries are only built in the main pass, hence packing with shadowPass false. Refusal or
     * failure leaves the groups to drawUndrawnLightInstances.
     */
    private static void drawQueuedLightInstances(DrawQueue queue, ShaderInstance activeShader,
            Matrix4f baseModelView, Matrix4f projection) {
        if (queue.lightDrawsByEntry.isEmpty()) {
            return;
        }
        ShaderInstance variant;
        try {
            variant = ShaftInstancingShaderManager.lightVariantFor(activeShader);
        } catch (Throwable throwable) {
            ShaftInstancingShaderManager.disableLightMain(
                    "instance-light shader selection failed", throwable);
            return;
        }
        if (variant == null) {
            return;
        }
        int instanceCount = 0;
        for (PackedInstanceBucket instances : queue.lightDrawsByEntry.values()) {
            if (instances.instanceCount > Integer.MAX_VALUE - instanceCount) {
                return;
            }
            instanceCount += instances.instanceCount;
        }
        // 14 floats per instance; the total float count must stay within int range
        if (instanceCount == 0
                || instanceCount > Integer.MAX_VALUE / LIGHT_INSTANCE_FLOATS) {
            return;
        }

        Throwable failure = null;
        boolean variantTouched = false;
        int previousProgram = 0;
        int previousVertexArray = 0;
        int previousArrayBuffer = 0;
        int previousActiveTexture = 0;
        int previousDrawFramebuffer = 0;
        int previousReadFramebuffer = 0;
        boolean stateCaptured = false;
        try {
            if (!ensureShaftInstanceCapacity(instanceCount * LIGHT_INSTANCE_FLOATS)) {
                return;
            }
            packInstances(queue.lightDrawsByEntry, false, LIGHT_INSTANCE_FLOATS);
            // Size of this upload, taken before it is sent; 10 instances × 14 floats × 4 bytes
            // give 560.
            long uploadBytes = (long) shaftInstanceData.remaining() * Float.BYTES;
            if (!uploadShaftInstanceData()) {
                return;
            }
            STATS.lightInstanceUploadBytes += uploadBytes;
            previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            previousDrawFramebuffer = GL11C.glGetInteger(
                    GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11C.glGetInteger(
                    GL30C.GL_READ_FRAMEBUFFER_BINDING);
            stateCaptured = true;
            configureShader(variant, baseModelView, projection);
            variantTouched = true;
            variant.apply();
            STATS.modelViewUploads++;

            int firstInstance = 0;
            var groups = queue.lightDrawsByEntry.entrySet().iterator();
            while (groups.hasNext()) {
                var group = groups.next();
                CacheEntry entry = group.getKey();
                PackedInstanceBucket instances = group.getValue();
                if (!entry.instanceLight || !isOpenPackedInstanceGroup(entry, instances)) {
                    continue;
                }
                entry.vertexBuffer.bind();
                try {
                    // byte offset of this group's first instance (14 floats each)
                    bindLightInstanceAttributes((long) firstInstance * LIGHT_INSTANCE_STRIDE_BYTES);
                    VertexBufferShaftAccessor draw = (VertexBufferShaftAccessor) entry.vertexBuffer;
                    int drawnInstances = instances.instanceCount;
                    GL31C.glDrawElementsInstanced(draw.stellar$getMode().asGLMode,
                            draw.stellar$getIndexCount(), draw.stellar$getIndexType().asGLType,
                            0L, drawnInstances);
                    firstInstance += drawnInstances;
                    groups.remove();
                    instances.recycle();
                    STATS.vboDrawCalls++;
                    STATS.lightDrawGroups++;
                    STATS.lightInstancesDrawn += drawnInstances;
                    SHAFT_METRICS.recordDraw(false);
                } finally {
                    clearLightInstanceAttributes();
                }
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            if (variantTouched) {
                try {
                    variant.clear();
                } catch (Throwable throwable) {
                    failure = mergeFailure(failure, throwable);
                }
            }
            if (stateCaptured) {
                try {
                    GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER,
                            previousDrawFramebuffer);
                    GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER,
                            previousReadFramebuffer);
                    ProgramManager.glUseProgram(previousProgram);
                    GlStateManager._activeTexture(previousActiveTexture);
                    GlStateManager._glBindVertexArray(previousVertexArray);
                    GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
                    BufferUploader.invalidate();
                } catch (Throwable throwable) {
                    failure = mergeFailure(failure, throwable);
                }
            }
        }
        if (failure != null) {
            ShaftInstancingShaderManager.disableLightMain(
                    "instance-light buffer upload or draw failed", failure);
        }
    }

    /**
     * Builds the geometry immediately before draw submission while retaining only
     * the stable mesh-local recipe in the persistent cache.
     */
    private static void drawUndrawnLightInstances(
        DrawQueue drawQueue, ShaderInstance shader, Matrix4f progressionModelView, Matrix4f projection) throws Throwable {
        // Each leftover instance gets its own temporary mesh with its own light baked in: build,
        // upload, free the native copy, draw with a model-view that includes the pose, then close
        // the buffer. The active shader is used, not an instancing variant. The first failure is
        // thrown after cleanup and leaves that instance and later ones queued.
        Matrix4f drawModelView = new Matrix4f();
        Matrix4f drawInverse = new Matrix4f();
        Matrix3f drawNormal = new Matrix3f();
        var drawGroups = drawQueue.lightDrawsByEntry.entrySet().iterator();
        while (drawGroups.hasNext()) {
            var drawGroup = drawGroups.next();
            var entry = drawGroup.getKey();
            var instances = drawGroup.getValue();
            if (entry.instanceLight && isOpenPackedInstanceGroup(entry, instances)) {
                // requireNonNull turns a raw-light entry without a recipe into a
                // NullPointerException, which propagates as a draw failure.
                var replay = Objects.requireNonNull(entry.instanceLightReplayMesh, "Raw-light cache entry has no baked replay recipe");
                while (instances.instanceCount != 0) {
                    instances.firstPose(INSTANCE_POSE_SCRATCH);
                    int packedLight = instances.firstPackedLight();
                    KineticIrisVboBuilder.PackedMesh packedMesh = null;
                    VertexBuffer temporaryVertexBuffer = null;
                    boolean shaderApplied = false;
                    Throwable failure = null;
                    try {
                        packedMesh = KineticIrisVboBuilder.build(
                            replay.template(),
                            replay.localPose(),
                            replay.localNormal(),
                            replay.layout(),
                            packedLight,
                            false,
                            replay.renderedIds()
                        );
                        temporaryVertexBuffer = KineticIrisVboBuilder.upload(packedMesh);
                        free(packedMesh);
                        packedMesh = null;
                        temporaryVertexBuffer.bind();
                        // progressionModelView is the base model-view captured before any draw, so
                        // each instance draws with base × pose.
                        drawModelView.set(progressionModelView).mul(INSTANCE_POSE_SCRATCH);
                        configureShader(shader, drawModelView, projection);
                        prepareAuxiliaryMatrices(
                            shader.getUniform("ModelViewMatInverse"),
                            shader.getUniform("NormalMat"),
                            drawModelView,
                            drawInverse,
                            drawNormal
                        );
                        shaderApplied = true;
                        shader.apply();
                        temporaryVertexBuffer.draw();
                        instances.consumeFirst();
                        STATS.vboDrawCalls++;
                        STATS.lightExactReplays++;
                        SHAFT_METRICS.recordDraw(false);
                    } catch (Throwable exception) {
                        failure = exception;
                    } finally {
                        if (shaderApplied) {
                            try {
                                shader.clear();
                            } catch (Throwable throwable) {
                                failure = mergeFailure(failure, throwable);
                            }
                        }
                        if (packedMesh != null) {
                            try {
                                free(packedMesh);
                            } catch (Throwable throwable) {
                                failure = mergeFailure(failure, throwable);
                            }
                        }
                        if (temporaryVertexBuffer != null) {
                            try {
                                close(temporaryVertexBuffer);
                            } catch (Throwable throwable) {
                                failure = mergeFailure(failure, throwable);
                            }
                        }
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
                drawGroups.remove();
                instances.recycle();
            }
        }
    }

    /**
     * Draws tinted main-pass groups instanced with a 16-float layout: compact pose at locations 11
     * to 13 and RGBA at 14. Colored buckets are created only for main-pass entries, so packing
     * uses shadowPass false. Refusal or failure leaves the groups to drawUndrawnColoredInstances.
     */
    private static void drawQueuedColoredInstances(
        DrawQueue drawQueue, ShaderInstance activeShader, Matrix4f progressionModelView, Matrix4f projection) {
        if (drawQueue.coloredDrawsByEntry.isEmpty()) {
            return;
        }

        ShaderInstance coloredShader;
        try {
            coloredShader = ShaftInstancingShaderManager.coloredVariantFor(activeShader);
        } catch (Throwable throwable) {
            ShaftInstancingShaderManager.disableColoredMain("colored instance shader selection failed", throwable);
            return;
        }
        if (coloredShader == null) {
            return;
        }

        int totalInstances = 0;
        for (var group : drawQueue.coloredDrawsByEntry.values()) {
            if (group.instanceCount > Integer.MAX_VALUE - totalInstances) {
                return;
            }
            totalInstances += group.instanceCount;
        }
        // Each colored instance takes 16 floats; the float count must still fit in an int.
        if (totalInstances == 0 || totalInstances > Integer.MAX_VALUE / COLORED_INSTANCE_FLOATS) {
            return;
        }

        Throwable failure = null;
        boolean shaderTouched = false;
        int previousProgram = 0;
        int previousVertexArray = 0;
        int previousArrayBuffer = 0;
        int previousActiveTexture = 0;
        int previousDrawFramebuffer = 0;
        int previousReadFramebuffer = 0;
        boolean activeStateCaptured = false;
        try {
            if (!ensureShaftInstanceCapacity(totalInstances * COLORED_INSTANCE_FLOATS)) {
                return;
            }
            packInstances(drawQueue.coloredDrawsByEntry, false, COLORED_INSTANCE_FLOATS);
            if (!uploadShaftInstanceData()) {
                return;
            }

            previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            activeStateCaptured = true;

            configureShader(coloredShader, progressionModelView, projection);
            shaderTouched = true;
            coloredShader.apply();
            STATS.modelViewUploads++;
            if (coloredShader.getUniform("ModelViewMatInverse") != null) {
                STATS.inverseMatrixUploads++;
            }
            if (coloredShader.getUniform("NormalMat") != null) {
                STATS.normalMatrixUploads++;
            }

            int firstInstance = 0;
            var groupIterator = drawQueue.coloredDrawsByEntry.entrySet().iterator();
            while (groupIterator.hasNext()) {
                var entry_group = groupIterator.next();
                var entry = entry_group.getKey();
                var group = entry_group.getValue();
                if (!isOpenPackedInstanceGroup(entry, group)) {
                    continue;
                }
                entry.vertexBuffer.bind();
                try {
                    bindColoredInstanceAttributes((long) firstInstance * COLORED_INSTANCE_STRIDE_BYTES);
                    var accessor = (VertexBufferShaftAccessor) entry.vertexBuffer;
                    GL31C.glDrawElementsInstanced(
                        accessor.stellar$getMode().asGLMode,
                        accessor.stellar$getIndexCount(),
                        accessor.stellar$getIndexType().asGLType,
                        0L,
                        group.instanceCount
                    );
                    groupIterator.remove();
                    firstInstance += group.instanceCount;
                    group.recycle();
                    STATS.vboDrawCalls++;
                    STATS.coloredDrawCalls++;
                    if (entry.deployer) {
                        STATS.deployerPass(entry.shadowPass).draws++;
                    }
                    if (entry.shaft) {
                        SHAFT_METRICS.recordDraw(false);
                    }
                } finally {
                    clearColoredInstanceAttributes();
                }
            }
        } catch (Throwable exception) {
            failure = exception;
        } finally {
            if (shaderTouched) {
                try {
                    coloredShader.clear();
                } catch (Throwable throwable) {
                    failure = mergeFailure(failure, throwable);
                }
            }
            if (activeStateCaptured) {
                try {
                    GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                    GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
                    ProgramManager.glUseProgram(previousProgram);
                    GlStateManager._activeTexture(previousActiveTexture);
                    GlStateManager._glBindVertexArray(previousVertexArray);
                    GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
                    BufferUploader.invalidate();
                } catch (Throwable throwable) {
                    failure = mergeFailure(failure, throwable);
                }
            }
        }
        if (failure != null) {
            ShaftInstancingShaderManager.disableColoredMain(
                "colored instance buffer upload or draw failed",
                failure
            );
        }
    }

    /**
     * Rebuilds each leftover tinted instance with its color and the light stored in the entry's
     * recipe baked into the vertices, then draws and closes it as in the raw-light case. The color
     * survives the float round trip: a stored green of 0.251 becomes round(0.251 × 255) = 64
     * again.
     */
    private static void drawUndrawnColoredInstances(
        DrawQueue drawQueue, ShaderInstance shader, Matrix4f progressionModelView, Matrix4f projection) throws Throwable {
        if (drawQueue.coloredDrawsByEntry.isEmpty()) {
            return;
        }

        Matrix4f drawModelView = new Matrix4f();
        Matrix4f drawInverse = new Matrix4f();
        Matrix3f drawNormal = new Matrix3f();
        var drawGroups = drawQueue.coloredDrawsByEntry.entrySet().iterator();
        while (drawGroups.hasNext()) {
            var drawGroup = drawGroups.next();
            var entry = drawGroup.getKey();
            var instances = drawGroup.getValue();
            if (!isOpenPackedInstanceGroup(entry, instances)) {
                continue;
            }

            // Colored buckets are only made for main-pass entries, and those all carry a colored
            // recipe except raw-light ones, which are only built for uncolored instances.
            var replay = Objects.requireNonNull(entry.coloredReplayMesh, "Main-pass colored cache entry has no replay recipe");
            while (instances.instanceCount != 0) {
                instances.firstPose(INSTANCE_POSE_SCRATCH);
                int packedColor = instances.firstColor();
                KineticIrisVboBuilder.PackedMesh packedMesh = null;
                VertexBuffer temporaryVertexBuffer = null;
                boolean shaderApplied = false;
                Throwable failure = null;
                try {
                    packedMesh = KineticIrisVboBuilder.build(
                        replay.template(),
                        replay.localPose(),
                        replay.localNormal(),
                        replay.layout(),
                        replay.packedLight(),
                        false,
                        replay.renderedIds(),
                        packedColor
                    );
                    temporaryVertexBuffer = KineticIrisVboBuilder.upload(packedMesh);
                    free(packedMesh);
                    packedMesh = null;
                    temporaryVertexBuffer.bind();
                    drawModelView.set(progressionModelView).mul(INSTANCE_POSE_SCRATCH);
                    configureShader(shader, drawModelView, projection);
                    prepareAuxiliaryMatrices(
                        shader.getUniform("ModelViewMatInverse"),
                        shader.getUniform("NormalMat"),
                        drawModelView,
                        drawInverse,
                        drawNormal
                    );
                    shaderApplied = true;
                    shader.apply();
                    temporaryVertexBuffer.draw();
                    instances.consumeFirst();
                    STATS.vboDrawCalls++;
                    if (entry.deployer) {
                        STATS.deployerPass(false).draws++;
                    }
                    if (entry.shaft) {
                        SHAFT_METRICS.recordDraw(false);
                    }
                } catch (Throwable exception) {
                    failure = exception;
                } finally {
                    if (shaderApplied) {
                        try {
                            shader.clear();
                        } catch (Throwable throwable) {
                            failure = mergeFailure(failure, throwable);
                        }
                    }
                    if (packedMesh != null) {
                        try {
                            free(packedMesh);
                        } catch (Throwable throwable) {
                            failure = mergeFailure(failure, throwable);
                        }
                    }
                    if (temporaryVertexBuffer != null) {
                        try {
                            close(temporaryVertexBuffer);
                        } catch (Throwable throwable) {
                            failure = mergeFailure(failure, throwable);
                        }
                    }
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
            drawGroups.remove();
            instances.recycle();
        }
    }

    /**
     * A group can be drawn while its cache entry is still open and it holds instances.
     */
    private static boolean isOpenPackedInstanceGroup(CacheEntry entry, PackedInstanceBucket instances) {
        return !entry.closed && instances.instanceCount != 0;
    }

    /**
     * Creates the shared GL buffer on first use and grows the native staging buffer by doubling
     * from 1024 floats, or to exactly the request once doubling would overflow. 3,000 floats on
     * first use give 4,096 floats, reserved as 16,384 bytes of CPU budget. Returns false, keeping
     * the old buffer, when the budget refuses; the old buffer and lease are freed only after the
     * new ones are installed.
     */
    private static boolean ensureShaftInstanceCapacity(int requiredFloats) {
        if (shaftInstanceBufferId == 0) {
            shaftInstanceBufferId = GlStateManager._glGenBuffers();
            if (shaftInstanceBufferId == 0) {
                throw new IllegalStateException("OpenGL returned no shaft instance buffer");
            }
        }
        if (shaftInstanceData == null || shaftInstanceData.capacity() < requiredFloats) {
            int capacity = shaftInstanceData == null ? 1024 : shaftInstanceData.capacity();
            while (capacity < requiredFloats) {
                if (capacity > Integer.MAX_VALUE / 2) {
                    capacity = requiredFloats;
                    break;
                }
                capacity *= 2;
            }

            long requiredBytes = Math.multiplyExact((long) capacity, Float.BYTES);
            RenderResourceBudget.Lease nextCpu = RenderResourceBudget.tryRetain(0L, requiredBytes);
            if (nextCpu == null) {
                return false;
            }
            FloatBuffer nextData = null;
            boolean installed = false;
            try {
                nextData = MemoryUtil.memAllocFloat(capacity);
                FloatBuffer oldData = shaftInstanceData;
                RenderResourceBudget.Lease oldCpu = shaftInstanceCpuBudget;
                shaftInstanceData = nextData;
                shaftInstanceCpuBudget = nextCpu;
                nextData = null;
                installed = true;
                if (oldData != null) {
                    MemoryUtil.memFree(oldData);
                }
                if (oldCpu != null) {
                    oldCpu.close();
                }
            } finally {
                if (!installed) {
                    if (nextData != null) {
                        MemoryUtil.memFree(nextData);
                    }
                    nextCpu.close();
                }
            }
        }
        return true;
    }

    /**
     * Refills the staging buffer from position zero with the matching groups' live floats,
     * skipping instances already consumed, and flips it so remaining() is the float count to
     * upload.
     */
    private static void packInstances(
        Map<CacheEntry, PackedInstanceBucket> groups,
        boolean shadowPass,
        int strideFloats
    ) {
        shaftInstanceData.clear();
        for (var group : groups.entrySet()) {
            var entry = group.getKey();
            var instances = group.getValue();
            // Only open groups of the requested pass and stride are packed.
            if (entry.shadowPass == shadowPass
                && isOpenPackedInstanceGroup(entry, instances)
                && instances.strideFloats == strideFloats) {
                instances.copyTo(shaftInstanceData);
            }
        }
        shaftInstanceData.flip();
    }

    /**
     * Sends the packed floats with GL_STREAM_DRAW, replacing the buffer's storage. A new GPU
     * reservation is taken only when the byte size changes and swapped in only after the upload
     * succeeds, and RenderResourceBudget.tryUploadInstances must also accept the size. The
     * previous array-buffer binding is restored even on failure.
     */
    private static boolean uploadShaftInstanceData() {
        long requiredBytes = Math.multiplyExact((long) shaftInstanceData.remaining(), Float.BYTES);
        RenderResourceBudget.Lease reservedGpu = null;
        if (shaftInstanceGpuBudget == null || shaftInstanceGpuBytes != requiredBytes) {
            reservedGpu = RenderResourceBudget.tryRetain(requiredBytes, 0L);
            if (reservedGpu == null) {
                return false;
            }
        }
        if (!RenderResourceBudget.tryUploadInstances(requiredBytes)) {
            if (reservedGpu != null) {
                reservedGpu.close();
            }
            return false;
        }

        int previousBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        try {
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, shaftInstanceBufferId);
            GL15C.glBufferData(
                GL15C.GL_ARRAY_BUFFER,
                shaftInstanceData,
                GL15C.GL_STREAM_DRAW
            );
        } catch (Throwable throwable) {
            if (reservedGpu != null) {
                reservedGpu.close();
            }
            throw throwable;
        } finally {
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousBuffer);
        }
        if (reservedGpu != null) {
            var oldGpu = shaftInstanceGpuBudget;
            shaftInstanceGpuBudget = reservedGpu;
            shaftInstanceGpuBytes = requiredBytes;
            if (oldGpu != null) {
                oldGpu.close();
            }
        }
        return true;
    }

    /**
     * Compact pose at locations 11 to 13, 16 bytes apart, with a 48-byte stride from the given
     * offset.
     */
    private static void bindShaftInstanceAttributes(long baseOffset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, shaftInstanceBufferId);
        bindShaftInstanceAttribute(11, baseOffset, SHAFT_INSTANCE_STRIDE_BYTES);
        bindShaftInstanceAttribute(12, baseOffset + 16L, SHAFT_INSTANCE_STRIDE_BYTES);
        bindShaftInstanceAttribute(13, baseOffset + 32L, SHAFT_INSTANCE_STRIDE_BYTES);
    }

    /**
     * Colored layout: the same three pose vectors plus RGBA at location 14, 48 bytes in, with a
     * 64-byte stride.
     */
    private static void bindColoredInstanceAttributes(long baseOffset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, shaftInstanceBufferId);
        bindShaftInstanceAttribute(11, baseOffset, COLORED_INSTANCE_STRIDE_BYTES);
        bindShaftInstanceAttribute(12, baseOffset + 16L, COLORED_INSTANCE_STRIDE_BYTES);
        bindShaftInstanceAttribute(13, baseOffset + 32L, COLORED_INSTANCE_STRIDE_BYTES);
        bindShaftInstanceAttribute(14, baseOffset + 48L, COLORED_INSTANCE_STRIDE_BYTES);
    }

    /**
     * Recipe for rebuilding a main-pass mesh with a color baked in: the template, the local pose
     * and normal it was built with, its layout, the packed light of the first build and the
     * rendered ids.
     */
    private record ColoredReplayMesh(
        TemplateMesh template,
        Matrix4f localPose,
        Matrix3f localNormal,
        KineticIrisVboBuilder.Layout layout,
        int packedLight,
        KineticIrisVboBuilder.RenderedIds renderedIds
    ) {
    }

    /**
     * Recipe for rebuilding a raw-light mesh with one instance's light baked in; light comes from
     * each instance, so it is not stored.
     */
    private record InstanceLightReplayMesh(
        TemplateMesh template,
        Matrix4f localPose,
        Matrix3f localNormal,
        KineticIrisVboBuilder.Layout layout,
        KineticIrisVboBuilder.RenderedIds renderedIds
    ) {
    }

    /**
     * Outcome of the water-wheel checks in the order eligibility tests them. NOT_WATER_WHEEL tells
     * the caller to ignore the block entirely, ELIGIBLE continues, and every other value maps to
     * one fallback counter in recordIneligible.
     */
    private enum Eligibility {
        NOT_WATER_WHEEL,
        ELIGIBLE,
        CONFIG_DISABLED,
        SHADER_INACTIVE,
        BACKEND_ACTIVE,
        DEBUGGER_ACTIVE,
        UNSUPPORTED_SUBCLASS,
        INVALID_ENTITY,
        WRONG_BUFFER,
        WRONG_CONSUMER,
        NON_RIGID_POSE,
        NON_IDENTITY_LOCAL
    }

    /**
     * How a miss's light value relates to those already seen for the same base key: new, already
     * seen, or not recorded because a cap was reached.
     */
    private enum LightVariantObservation {
        NEW,
        KNOWN,
        UNTRACKED
    }

    /**
     * Returned by openBuildScope: hides the pending water-wheel build while open and restores it
     * on close, so a render nested inside another cannot consume the outer session, and any
     * session opened inside is replaced by the outer one. Closing twice has no further effect.
     */
    public static final class BuildScope implements AutoCloseable {
        private final BuildSession previous;
        private boolean closed;

        private BuildScope(BuildSession previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            activeBuild = previous;
        }
    }

    // Light instances: three pose vec4s followed by a vec2, 56 bytes per instance.
    private static void bindLightInstanceAttributes(long offset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, shaftInstanceBufferId);
        bindShaftInstanceAttribute(11, offset, LIGHT_INSTANCE_STRIDE_BYTES);
        bindShaftInstanceAttribute(12, offset + 16L, LIGHT_INSTANCE_STRIDE_BYTES);
        bindShaftInstanceAttribute(13, offset + 32L, LIGHT_INSTANCE_STRIDE_BYTES);
        bindInstanceAttribute(15, 2, offset + 48L, LIGHT_INSTANCE_STRIDE_BYTES);
    }

    /**
     * Four-float instance attribute; only the light value uses the two-float form.
     */
    private static void bindShaftInstanceAttribute(int location, long offset, int stride) {
        bindInstanceAttribute(location, 4, offset, stride);
    }

    /**
     * Declares a float attribute advanced once per instance (divisor 1) from the currently bound
     * array buffer, which GL records into the bound vertex array at this call, so the instance
     * buffer must be bound first.
     */
    private static void bindInstanceAttribute(int location, int size, long offset, int stride) {
        GL20C.glEnableVertexAttribArray(location);
        GL20C.glVertexAttribPointer(location, size, GL11C.GL_FLOAT, false, stride, offset);
        GL33C.glVertexAttribDivisor(location, 1);
    }

    /**
     * Resets divisors to 0 and disables the arrays, matching each bind; the light and colored
     * clears add their extra location.
     */
    private static void clearShaftInstanceAttributes() {
        clearShaftInstanceAttribute(11);
        clearShaftInstanceAttribute(12);
        clearShaftInstanceAttribute(13);
    }

    private static void clearColoredInstanceAttributes() {
        clearShaftInstanceAttributes();
        clearShaftInstanceAttribute(14);
    }

    private static void clearLightInstanceAttributes() {
        clearShaftInstanceAttributes();
        clearShaftInstanceAttribute(15);
    }

    private static void clearShaftInstanceAttribute(int location) {
        GL33C.glVertexAttribDivisor(location, 0);
        GL20C.glDisableVertexAttribArray(location);
    }

    /**
     * Finds the pose drawPackedIndividually will draw first: full-pose groups are searched before
     * compact ones, skipping closed or empty groups. The result is the shared scratch matrix.
     */
    private static Matrix4f firstQueuedPose(DrawQueue queue) {
        Matrix4f pose = firstQueuedPose(queue.drawsByEntry);
        return pose != null ? pose : firstQueuedPose(queue.packedDrawsByEntry);
    }

    private static Matrix4f firstQueuedPose(LinkedHashMap<CacheEntry, PackedInstanceBucket> draws) {
        for (var group : draws.entrySet()) {
            if (group.getKey().closed || group.getValue().instanceCount == 0) continue;
            group.getValue().firstPose(INSTANCE_POSE_SCRATCH);
            return INSTANCE_POSE_SCRATCH;
        }
        return null;
    }

    /**
     * Draws externally supplied rigid batches with the caller's shader, which must have a
     * ModelViewMat uniform, using 3 to 5 vec4 attributes per instance at locations 11 upward. With
     * 4 vec4s the stride is 16 floats (64 bytes) at locations 11 to 14, and a batch after one of
     * 10 instances starts at byte 640. Budget refusal returns quietly with no batch marked drawn;
     * draw failures are rethrown after the shader is cleared and GL bindings restored.
     */
    public static void drawRigidInstanceBatches(
            ShaderInstance shader,
            Iterable<? extends RigidInstanceBatch> batches,
            int instanceVec4s
    ) throws Throwable {
        if (instanceVec4s < 3 || instanceVec4s > 5 || shader.MODEL_VIEW_MATRIX == null) {
            throw new IllegalArgumentException("Unsupported external instance ABI");
        }
        int strideFloats = instanceVec4s * 4;
        int instances = 0;
        // The total is summed with addExact, so an int overflow throws ArithmeticException before
        // anything is allocated.
        for (var batch : batches) instances = Math.addExact(instances, batch.instanceCount());
        if (instances == 0) return;
        if (!ensureShaftInstanceCapacity(Math.multiplyExact(instances, strideFloats))) return;
        shaftInstanceData.clear();
        for (var batch : batches) batch.copyInstancesTo(shaftInstanceData);
        shaftInstanceData.flip();
        if (!uploadShaftInstanceData()) return;
        // Save the GL state that is restored after drawing.
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        int previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        Throwable failure = null;
        try {
            Matrix4f modelView = RenderSystem.getModelViewMatrix();
            configureShader(shader, modelView, RenderSystem.getProjectionMatrix());
            prepareAuxiliaryMatrices(
                    shader.getUniform("ModelViewMatInverse"), shader.getUniform("NormalMat"),
                    modelView, new Matrix4f(), new Matrix3f()
            );
            shader.apply();
            // offset advances by each drawn batch's byte size, in step with the order
            // copyInstancesTo filled the buffer; empty batches add nothing.
            long offset = 0L;
            int stride = strideFloats * 4;
            for (var batch : batches) {
                int count = batch.instanceCount();
                if (count == 0) continue;
                batch.mesh().bind();
                try {
                    GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, shaftInstanceBufferId);
                    for (int index = 0; index < instanceVec4s; index++) {
                        bindShaftInstanceAttribute(11 + index, offset + index * 16L, stride);
                    }
                    var accessor = (VertexBufferShaftAccessor) batch.mesh();
                    GL31C.glDrawElementsInstanced(
                            accessor.stellar$getMode().asGLMode,
                            accessor.stellar$getIndexCount(),
                            accessor.stellar$getIndexType().asGLType,
                            0L, count
                    );
                    batch.markDrawn();
                    offset += (long) count * stride;
                } finally {
                    for (int index = 0; index < instanceVec4s; index++) {
                        clearShaftInstanceAttribute(11 + index);
                    }
                }
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            try {
                shader.clear();
            } catch (Throwable throwable) {
                failure = mergeFailure(failure, throwable);
            }
            try {
                GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
                ProgramManager.glUseProgram(previousProgram);
                GlStateManager._activeTexture(previousActiveTexture);
                GlStateManager._glBindVertexArray(previousVao);
                GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
                BufferUploader.invalidate();
            } catch (Throwable throwable) {
                failure = mergeFailure(failure, throwable);
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Model-view and projection setup is delegated to ShaderUniforms.configure.
     */
    private static void configureShader(
            ShaderInstance shader, Matrix4f modelView, Matrix4f projection
    ) {
        ShaderUniforms.configure(shader, modelView, projection);
    }

    /**
     * Sets, without uploading, the inverse model-view and the normal matrix (inverse-transpose of
     * the model-view's upper 3×3) on whichever of these uniforms the shader has; the next apply
     * uploads them.
     */
    private static void prepareAuxiliaryMatrices(
            Uniform inverseModelView,
            Uniform normalMatrix,
            Matrix4f modelView,
            Matrix4f inverseScratch,
            Matrix3f normalScratch
    ) {
        if (inverseModelView != null) {
            inverseScratch.set(modelView).invert();
            inverseModelView.set(inverseScratch);
        }
        if (normalMatrix != null) {
            normalScratch.set(modelView).invert().transpose();
            normalMatrix.set(normalScratch);
        }
    }

    /**
     * Per-instance upload between draws of an already applied shader. Model-view and, if present,
     * its inverse are always uploaded; the normal matrix only when it differs exactly from the
     * last one, so two parallel shafts at the same angle but different positions skip that upload.
     * normalScratch must hold the last normal set.
     */
    private static void uploadModelView(
            ShaderInstance shader,
            Uniform inverseModelView,
            Uniform normalMatrix,
            Matrix4f modelView,
            Matrix4f inverseScratch,
            Matrix3f normalScratch,
            Matrix3f normalCandidate
    ) {
        Uniform exactModelView = Objects.requireNonNull(shader.MODEL_VIEW_MATRIX, "Iris shader has no ModelViewMat uniform");
        exactModelView.set(modelView);
        exactModelView.upload();
        STATS.modelViewUploads++;
        if (inverseModelView != null) {
            inverseScratch.set(modelView).invert();
            inverseModelView.set(inverseScratch);
            inverseModelView.upload();
            STATS.inverseMatrixUploads++;
        }
        if (normalMatrix != null) {
            normalCandidate.set(modelView).invert().transpose();
            if (sameMatrix(normalScratch, normalCandidate)) {
                STATS.normalMatrixUploadSkips++;
                return;
            }
            normalScratch.set(normalCandidate);
            normalMatrix.set(normalScratch);
            normalMatrix.upload();
            STATS.normalMatrixUploads++;
        }
    }

    /**
     * Exact float comparison; matrices that differ only by rounding count as different and are
     * uploaded.
     */
    private static boolean sameMatrix(Matrix3f left, Matrix3f right) {
        return left.m00() == right.m00()
                && left.m01() == right.m01()
                && left.m02() == right.m02()
                && left.m10() == right.m10()
                && left.m11() == right.m11()
                && left.m12() == right.m12()
                && left.m20() == right.m20()
                && left.m21() == right.m21()
                && left.m22() == right.m22();
    }

    /**
     * Fallback for shaders without a ModelViewMat uniform and for replay after a batch failure:
     * each instance sets the default uniforms with its own model-view and applies the shader. On
     * failure the vertex buffer is unbound, the cache disabled and the failure rethrown.
     */
    private static void drawQueuedIndividually(
            DrawQueue queue,
            ShaderInstance shader,
            Matrix4f baseModelView,
            Matrix4f projection
    ) throws Throwable {
        Throwable failure = null;
        try {
            var scratchModelView = new Matrix4f();
            drawPackedWithDefaultShader(queue.drawsByEntry, shader, baseModelView, projection, scratchModelView);
            drawPackedWithDefaultShader(queue.packedDrawsByEntry, shader, baseModelView, projection, scratchModelView);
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
            disableUntilReload("cached kinetic VBO compatibility draw failed", failure);
            throw failure;
        }
    }

    /**
     * Draws groups in order, clearing the shader after each instance; the first failure stops the
     * walk and leaves the failing instance and later groups queued.
     */
    private static void drawPackedWithDefaultShader(
            LinkedHashMap<CacheEntry, PackedInstanceBucket> draws,
            ShaderInstance shader,
            Matrix4f baseModelView,
            Matrix4f projection,
            Matrix4f scratchModelView
    ) throws Throwable {
        var iterator = draws.entrySet().iterator();
        while (iterator.hasNext()) {
            var group = iterator.next();
            var entry = group.getKey();
            var instances = group.getValue();
            if (entry.closed) {
                throw new IllegalStateException("Accepted cached kinetic VBO closed before compatibility draw");
            }
            entry.vertexBuffer.bind();
            var mode = ((VertexBufferShaftAccessor) entry.vertexBuffer).stellar$getMode();
            while (instances.instanceCount != 0) {
                instances.firstPose(INSTANCE_POSE_SCRATCH);
                boolean shaderPrepared = false;
                Throwable drawFailure = null;
                try {
                    scratchModelView.set(baseModelView).mul(INSTANCE_POSE_SCRATCH);
                    shader.setDefaultUniforms(mode, scratchModelView, projection, Minecraft.getInstance().getWindow());
                    shaderPrepared = true;
                    shader.apply();
                    entry.vertexBuffer.draw();
                    instances.consumeFirst();
                    STATS.vboDrawCalls++;
                    if (entry.deployer) STATS.deployerPass(entry.shadowPass).draws++;
                    if (entry.shaft) SHAFT_METRICS.recordDraw(entry.shadowPass);
                } catch (Throwable throwable) {
                    drawFailure = throwable;
                } finally {
                    if (shaderPrepared) {
                        try {
                            shader.clear();
                        } catch (Throwable throwable) {
                            drawFailure = mergeFailure(drawFailure, throwable);
                        }
                    }
                }
                if (drawFailure != null) {
                    throw drawFailure;
                }
            }
            iterator.remove();
            instances.recycle();
        }
    }

    /**
     * Keeps the first failure and attaches later ones as suppressed; a throwable is never added to
     * itself, which addSuppressed would reject.
     */
    private static Throwable mergeFailure(Throwable current, Throwable next) {
        if (current == null) return next;
        if (current != next) current.addSuppressed(next);
        return current;
    }

    /**
     * Clears the pending build for the scope's lifetime; the scope should be closed with
     * try-with-resources so the previous session is restored.
     */
    public static BuildScope openBuildScope() {
        var scope = new BuildScope(activeBuild);
        activeBuild = null;
        return scope;
    }

    /**
     * Water-wheel entry point. Returns true when the wheel was handled: its shadow omitted or its
     * instance queued with the exact rotation. Returns false when the caller must render normally;
     * on a miss it first opens a BuildSession so the caller's render of this buffer reaches
     * buildAndQueue, which builds the mesh. Any session left from an earlier call is dropped at
     * the start.
     */
    public static boolean renderOrBeginBuild(
            KineticBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer,
            int packedLight
    ) {
        activeBuild = null;
        var settings = StellarClientConfig.waterWheelVbo();
        boolean shadowPass = BeltGeometryRenderBatch.isShadowPass();
        // Shadow omission is tried before the full eligibility test using only the conditions in
        // canOmitWaterWheelShadow; the later shadow check covers wheels not omitted here that pass
        // the full checks.
        if (shadowPass && !settings.renderShadows() && canOmitWaterWheelShadow(blockEntity, settings)) {
            STATS.waterWheelRequests++;
            STATS.shadowSkips++;
            return true;
        }
        var eligibility = eligibility(blockEntity, buffer, inputPose, consumer, settings);
        if (eligibility == Eligibility.NOT_WATER_WHEEL) return false;
        STATS.waterWheelRequests++;
        if (eligibility != Eligibility.ELIGIBLE) {
            STATS.recordIneligible(eligibility);
            return false;
        }
        // A tinted wheel in the main pass needs the colored variant; without it the wheel renders
        // normally.
        int instanceColor = KineticVboRenderStatePolicy.kineticColor(blockEntity);
        if (!shadowPass && instanceColor != -1 && !ShaftInstancingShaderManager.prepareColoredMainVariant()) {
            STATS.colorShaderFallbacks++;
            return false;
        }
        // Runs the pack-change check if beginFrame has not already done it for this frame.
        refreshShaderPackGeneration();
        if (disabledUntilReload) {
            STATS.cacheDisabled++;
            return false;
        }
        if (shadowPass && !settings.renderShadows()) {
            STATS.shadowSkips++;
            return true;
        }

        var builder = (BufferBuilder) consumer;
        var context = currentBufferContext(consumer);
        if (context == null) {
            STATS.missingBufferContext++;
            return false;
        }
        // The mesh is built in the consumer's own vertex format; formats Layout.from does not
        // recognise fall back.
        var layout = KineticIrisVboBuilder.Layout.from(((BufferBuilderFormatAccessor) builder).stellar$getFormat());
        if (layout == null) {
            STATS.unsupportedLayout++;
            return false;
        }
        var blockState = blockEntity.getBlockState();
        if (!(blockState.getBlock() instanceof IRotate rotate)) {
            STATS.invalidRotationBlock++;
            return false;
        }
        var axis = rotate.getRotationAxis(blockState);
        // The angle is not baked into the mesh; exactInstancePose puts it into the instance pose,
        // so every rotation of the wheel reuses one entry.
        float exactAngle = KineticBlockEntityRenderer.getAngleForBe(blockEntity, blockEntity.getBlockPos(), axis);
        var wheel = (WaterWheelBlockEntity) blockEntity;
        var rendered = currentRenderedIds();
        // Shadow geometry does not depend on light, so all shadow draws share one key.
        int renderedLight = shadowPass ? 0 : packedLight;
        var key = new CacheKey(
                buffer, blockState, wheel.material, renderedLight, shadowPass,
                false, layout, rendered, generation
        );
        // Trimming before lookup may evict only entries not yet queued this frame.
        trimToBudget(settings.maxCacheBytes());
        var entry = CACHE.get(key);
        // A hit queues at once and opens no build session.
        if (entry != null && !entry.closed) {
            STATS.cacheHits++;
            return queueAndReset(buffer, context, inputPose, axis, exactAngle, instanceColor, entry);
        }
        // On a miss, records whether this light value is new for the key without light, to tell
        // misses caused by unseen light levels from repeats of values already seen this window.
        var lightObservation = observePackedLightVariant(key, packedLight);
        STATS.cacheMisses++;
        if (lightObservation == LightVariantObservation.NEW) {
            STATS.cacheMissNewLight++;
        } else if (lightObservation == LightVariantObservation.KNOWN) {
            STATS.cacheMissKnownLight++;
        } else {
            STATS.cacheMissUntrackedLight++;
        }
        // The consumer's owner and RenderType are captured now, so buildAndQueue can queue without
        // reading the tag again.
        activeBuild = new BuildSession(
                blockEntity,
                buffer,
                consumer,
                inputPose,
                context.stellar$getPersistentKineticOwner(),
                context.stellar$getPersistentKineticRenderType(),
                cachedQueue(context),
                key,
                axis,
                exactAngle,
                packedLight,
                instanceColor,
                shadowPass,
                layout,
                rendered,
                settings
        );
        return false;
    }

    /**
     * True when the caller should not render the block at all in the current shadow pass.
     * Deployers and saws are never skipped here, pumps defer to their own policy, drills need
     * their persistent cache on with shader shadows off, and other supported machines need the
     * machine cache on with shadows off.
     */
    public static boolean shouldSkipKineticMachineRender(KineticBlockEntity blockEntity) {
        if (KineticVboPolicy.isStockDeployer(blockEntity) || KineticVboPolicy.isStockSaw(blockEntity)) {
            return false;
        }

        if (MechanicalPumpRenderOptimization.isStockPump(blockEntity)) {
            return MechanicalPumpRenderOptimization.shouldSkipShaderShadow(blockEntity);
        }

        if (KineticVboPolicy.isStockDrill(blockEntity)) {
            var settings = StellarClientConfig.drill();
            return settings.persistentVboEnabled()
                    && BeltGeometryRenderBatch.isShadowPass()
                    && !settings.renderShaderShadows();
        }

        var settings = StellarClientConfig.kineticMachineVbo();
        return isSupportedKineticMachine(blockEntity)
                && settings.enabled()
                && BeltGeometryRenderBatch.isShadowPass()
                && !settings.renderShadows();
    }

    /**
     * Generic machine entry: neither a chain wheel nor a saw blade.
     */
    public static boolean renderKineticMachine(
            KineticBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer
    ) {
        return renderKineticMachine(blockEntity, buffer, inputPose, consumer, false, false);
    }

    /**
     * Only the exact stock saw class is accepted; the sawBlade flag is what lets the blade use the
     * cache while an instancing backend is on.
     */
    public static boolean renderSawBlade(
            SawBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer
    ) {
        if (blockEntity == null || !KineticVboPolicy.isStockSaw(blockEntity)) {
            return false;
        }

        return renderKineticMachine(blockEntity, buffer, inputPose, consumer, false, true);
    }

    /**
     * Exact class match only; subclasses render normally.
     */
    public static boolean renderChainConveyorWheel(
            ChainConveyorBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer
    ) {
        if (blockEntity == null || blockEntity.getClass() != ChainConveyorBlockEntity.class) {
            return false;
        }

        return renderKineticMachine(blockEntity, buffer, inputPose, consumer, true, false);
    }

    public static boolean renderSpoutPart(
            SpoutBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer
    ) {
        if (blockEntity == null || blockEntity.getClass() != SpoutBlockEntity.class) {
            return false;
        }

        return renderKineticMachine(blockEntity, buffer, inputPose, consumer, false, false);
    }

    /**
     * Shared machine path. Each gate either returns false for normal rendering, bumping one
     * fallback counter, or true after the instance was queued or its shadow skipped. On a miss the
     * mesh is built at identity, uploaded, cached and queued in this same call, and any build or
     * queue failure disables the cache. Spouts, cogwheels, chain wheels, arm parts, deployers,
     * drills and saws use the compact rigid form; shafts and other machines may still queue
     * compact poses if their pose passes the rigid test at queue time.
     */
    private static boolean renderKineticMachine(
            SmartBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer,
            boolean chainWheel,
            boolean sawBlade
    ) {
        KineticBlockEntity kineticBlockEntity = blockEntity instanceof KineticBlockEntity kinetic ? kinetic : null;
        boolean spout = blockEntity.getClass() == SpoutBlockEntity.class;
        boolean shaft = kineticBlockEntity != null && ShaftRenderOptimization.isShaft(kineticBlockEntity);
        boolean stockCogwheel = kineticBlockEntity != null && KineticVboPolicy.isStockCogwheel(kineticBlockEntity);
        boolean mechanicalArmCog = kineticBlockEntity != null && MechanicalArmExtendedVertexScope.isCogActive(kineticBlockEntity);
        boolean mechanicalArmPart = kineticBlockEntity != null && MechanicalArmExtendedVertexScope.isPartActive(kineticBlockEntity);
        boolean mechanicalArmRigid = mechanicalArmCog || mechanicalArmPart;
        boolean stockDeployer = kineticBlockEntity != null && KineticVboPolicy.isStockDeployer(kineticBlockEntity);
        boolean stockDrill = kineticBlockEntity != null && KineticVboPolicy.isStockDrill(kineticBlockEntity);
        boolean stockSaw = kineticBlockEntity != null && KineticVboPolicy.isStockSaw(kineticBlockEntity);
        // Marks entries whose instances go into the compact instanced map; KineticVboPolicy may
        // add further machine classes.
        boolean rigidMachineInstance = spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || KineticVboPolicy.usesRigidMachineInstancing(blockEntity.getClass());
        // Only recognised kinds continue; anything else is left to normal rendering without
        // counting a request.
        if (!spout
                && !stockCogwheel
                && !chainWheel
                && !mechanicalArmRigid
                && !shaft
                && (kineticBlockEntity == null || !isSupportedKineticMachine(kineticBlockEntity))) {
            return false;
        }

        boolean shadowPass = BeltGeometryRenderBatch.isShadowPass();
        if (shaft) {
            STATS.shaftRequests++;
            SHAFT_METRICS.recordRequest(shadowPass);
        } else {
            STATS.kineticMachineRequests++;
        }
        DeployerPassStats deployerStats = stockDeployer ? STATS.deployerPass(shadowPass) : null;
        if (deployerStats != null) {
            deployerStats.requests++;
        }
        // Saw blades are never cached in the shadow pass, though the request still counts.
        if (stockSaw && shadowPass) {
            return false;
        }

        var machineSettings = StellarClientConfig.kineticMachineVbo();
        var pumpSettings = StellarClientConfig.mechanicalPump();
        var drillSettings = StellarClientConfig.drill();
        boolean stockPump = MechanicalPumpRenderOptimization.isStockPump(blockEntity);
        // Each kind has its own enable switch; the first matching kind in this chain decides.
        boolean enabled = spout
                ? StellarClientConfig.spoutPersistentVboEnabled()
                : chainWheel
                ? StellarClientConfig.chainConveyorRender().persistentWheelVbo()
                : stockSaw
                ? StellarClientConfig.sawPersistentVboEnabled()
                : shaft
                ? StellarClientConfig.shaft().persistentVboEnabled()
                : stockPump
                ? pumpSettings.persistentVboEnabled()
                : stockDrill
                ? drillSettings.persistentVboEnabled()
                : machineSettings.enabled();
        if (!enabled) {
            STATS.configDisabled++;
            return false;
        }
        if (!shaderPackActive) {
            STATS.shaderInactive++;
            return false;
        }
        if (BackendManager.isBackendOn() && (!sawBlade || !stockSaw)) {
            STATS.backendActive++;
            return false;
        }
        if (KineticDebugger.isActive()) {
            STATS.debuggerActive++;
            return false;
        }
        if (!KineticVboRenderStatePolicy.isRenderable(blockEntity)) {
            STATS.invalidEntity++;
            return false;
        }

        // Deployers, spouts and saws must belong to the client's current level.
        if ((stockDeployer || spout || stockSaw) && blockEntity.getLevel() != Minecraft.getInstance().level) {
            STATS.invalidEntity++;
            return false;
        }

        if (!(buffer instanceof KineticMachineVboSource vboSource)) {
            STATS.wrongBuffer++;
            return false;
        }

        // vboSource reports whether its attributes may be cached; chain wheels use the
        // default-overlay form of that check.
        boolean cacheableAttributes = chainWheel
                ? vboSource.stellar$kineticMachineHasCacheableDefaultOverlayAttributes()
                : vboSource.stellar$kineticMachineHasCacheableAttributes();
        if (!cacheableAttributes) {
            STATS.dynamicAttributeFallbacks++;
            return false;
        }
        int instanceColor = vboSource.stellar$kineticMachineColor();
        // Spouts are never cached tinted.
        if (spout && instanceColor != -1) {
            STATS.dynamicAttributeFallbacks++;
            return false;
        }
        if (!shadowPass
                && instanceColor != -1
                && !ShaftInstancingShaderManager.prepareColoredMainVariant()) {
            STATS.colorShaderFallbacks++;
            return false;
        }

        if (!(consumer instanceof BufferBuilder builder)) {
            STATS.wrongConsumer++;
            return false;
        }

        // The instance pose combines the caller's pose with the buffer's own local transform, so
        // the mesh is built at identity and one entry serves every placement. The result lives in
        // the shared scratch matrix.
        Matrix4f instancePose = INSTANCE_POSE_SCRATCH
                .set(inputPose.last().pose())
                .mul(buffer.getTransforms().last().pose());
        boolean compactInstance = spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || stockDrill
                || stockDeployer
                || stockSaw;
        // Compact kinds keep only the affine part of the pose when packed, so their pose must pass
        // supportsRigidInstancePose.
        boolean supportedPose = compactInstance
                ? KineticVboPolicy.supportsRigidInstancePose(instancePose)
                : KineticVboPolicy.supportsInstancePose(instancePose);
        if (!supportedPose) {
            STATS.nonRigidPose++;
            return false;
        }

        refreshShaderPackGeneration();
        if (disabledUntilReload) {
            STATS.cacheDisabled++;
            return false;
        }

        // Spouts, cogwheels, chain wheels, arm parts and deployers always render their shadow;
        // other kinds follow their config.
        boolean renderShadows = spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || stockDeployer
                || (shaft
                ? StellarClientConfig.shaft().renderShaderShadows()
                : stockPump
                ? pumpSettings.renderShaderShadows()
                : stockDrill
                ? drillSettings.renderShaderShadows()
                : machineSettings.renderShadows());
        // A skipped shadow still resets the buffer, as a queued draw would.
        if (shadowPass && !renderShadows) {
            STATS.shadowSkips++;
            buffer.reset();
            return true;
        }

        PersistentKineticBufferContextAccess bufferContext = currentBufferContext(consumer);
        if (bufferContext == null) {
            STATS.missingBufferContext++;
            return false;
        }

        VertexFormat actualFormat = ((BufferBuilderFormatAccessor)builder).stellar$getFormat();
        KineticIrisVboBuilder.Layout layout = KineticIrisVboBuilder.Layout.from(actualFormat);
        // Compact kinds other than drills require the TERRAIN layout.
        if (layout == null
                || ((spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || stockDeployer
                || stockSaw)
                && layout != KineticIrisVboBuilder.Layout.TERRAIN)) {
            STATS.unsupportedLayout++;
            return false;
        }

        // Colored instances use the colored variant prepared above; compact uncolored kinds also
        // need the rigid variant for this pass.
        boolean coloredInstance = !shadowPass && instanceColor != -1;
        if ((spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || stockDrill
                || stockDeployer
                || stockSaw)
                && !coloredInstance
                && !ShaftInstancingShaderManager.prepareRigidVariant(shadowPass)
        ) {
            STATS.rigidShaderFallbacks++;
            return false;
        }

        int packedLight = vboSource.stellar$kineticMachinePackedLight();
        BlockState renderedState = blockEntity.getBlockState();
        // Raw-light mode, behind an experimental switch, applies only to plain main-pass uncolored
        // terrain shafts with a rigid pose: one mesh serves every light level and each instance
        // carries its own light.
        boolean instanceLight = StellarClientConfig.shaftExperimentalInstanceLight()
                && shaft
                && AllBlocks.SHAFT.has(renderedState)
                && !shadowPass
                && layout == KineticIrisVboBuilder.Layout.TERRAIN
                && instanceColor == -1
                && KineticVboPolicy.supportsRigidInstancePose(instancePose)
                && ShaftInstancingShaderManager.prepareLightMainVariant();
        // Shadow and raw-light meshes carry no baked light, so their keys use 0 and one entry
        // serves every light level.
        int cachePackedLight = shadowPass || instanceLight ? 0 : packedLight;
        var capturedState = CapturedRenderingState.INSTANCE;
        int renderedEntity = capturedState.getCurrentRenderedEntity();
        int renderedBlockEntity = capturedState.getCurrentRenderedBlockEntity();
        int renderedItem = capturedState.getCurrentRenderedItem();

        // These kinds first probe the block entity's direct handle slots, which avoids building a
        // RenderedIds and CacheKey on a hit.
        if (spout || stockPump || stockCogwheel || stockSaw) {
            CacheEntry directEntry = directKineticMachineEntry(
                    blockEntity,
                    buffer,
                    renderedState,
                    cachePackedLight,
                    shadowPass,
                    instanceLight,
                    layout,
                    renderedEntity,
                    renderedBlockEntity,
                    renderedItem
            );
            if (directEntry != null) {
                STATS.cacheHits++;
                return queueAndReset(
                        buffer,
                        bufferContext,
                        instancePose,
                        instanceColor,
                        directEntry,
                        compactInstance,
                        packedLight
                );
            }
        }

        KineticIrisVboBuilder.RenderedIds renderedIds = new KineticIrisVboBuilder.RenderedIds(
                renderedEntity,
                renderedBlockEntity,
                renderedItem
        );
        TemplateMesh template = vboSource.stellar$kineticMachineTemplate();

        SuperByteBuffer cacheModel = chainWheel
                ? CHAIN_WHEEL_MODEL_KEYS.computeIfAbsent(template, ignored -> buffer)
                : buffer;
        // material is null for machines; only water wheels key by material.
        CacheKey key = new CacheKey(
                cacheModel,
                renderedState,
                null,
                cachePackedLight,
                shadowPass,
                instanceLight,
                layout,
                renderedIds,
                generation
        );

        var waterWheelSettings = StellarClientConfig.waterWheelVbo();
        trimToBudget(waterWheelSettings.maxCacheBytes());
        // Handle slots are checked before the global map; a global hit is written back into the
        // handles.
        CacheEntry entry = cachedKineticMachineEntry(blockEntity, key);
        if (entry != null && !entry.closed) {
            STATS.cacheHits++;
            if (deployerStats != null) {
                deployerStats.hits++;
            }
            return queueAndReset(buffer, bufferContext, instancePose, instanceColor, entry, compactInstance, packedLight);
        }
        LightVariantObservation lightVariant = observePackedLightVariant(key, packedLight);
        STATS.cacheMisses++;
        if (lightVariant == LightVariantObservation.NEW) {
            STATS.cacheMissNewLight++;
        } else if (lightVariant == LightVariantObservation.KNOWN) {
            STATS.cacheMissKnownLight++;
        } else {
            STATS.cacheMissUntrackedLight++;
        }

        // The template must be non-empty and made of whole quads: 26 vertices fall back, since 26
        // & 3 is 2.
        long sourceVertexBytes = KineticVboPolicy.vertexBytes(template.vertexCount(), layout.stride());
        if (sourceVertexBytes <= 0L || (template.vertexCount() & 3) != 0) {
            STATS.invalidGeometryFallbacks++;
            return false;
        }
        // A mesh bigger than the whole cache budget is never built.
        if (sourceVertexBytes > waterWheelSettings.maxCacheBytes()) {
            STATS.tooLargeFallbacks++;
            return false;
        }
        // Gates run in order: this frame's upload time, the resource budget, cache room (which may
        // evict entries not used this frame), then the actual ticket.
        if (uploadNanosThisFrame >= waterWheelSettings.maxUploadNanosPerFrame()) {
            STATS.timeBudgetFallbacks++;
            return false;
        }
        // Scratch estimate is the mesh size plus the larger of 256 and that size: 1,000 bytes need
        // 2,000, 100 bytes need 356.
        long expectedBuildScratch = buildScratchBytes(sourceVertexBytes);
        if (!RenderResourceBudget.canStartBuild(sourceVertexBytes, 0L, expectedBuildScratch)) {
            STATS.timeBudgetFallbacks++;
            return false;
        }
        if (!admitCacheBuild(sourceVertexBytes, waterWheelSettings.maxCacheBytes())) {
            STATS.cacheBudgetFallbacks++;
            return false;
        }
        var buildTicket = RenderResourceBudget.tryBuild(sourceVertexBytes, 0L, expectedBuildScratch);
        if (buildTicket == null) {
            STATS.timeBudgetFallbacks++;
            return false;
        }
        // Upload time is measured from here, so it includes the build.
        long uploadStarted = System.nanoTime();
        KineticIrisVboBuilder.PackedMesh packed = null;
        VertexBuffer vertexBuffer = null;
        CacheEntry uploadedEntry = null;
        boolean uploadMeasured = false;
        try {
            // The ticket is closed when this block exits; on success commit has already handed its
            // reservation to the entry's lease.
            try (buildTicket) {
                packed = instanceLight
                        ? KineticIrisVboBuilder.buildWithInstanceLight(
                        template,
                        IDENTITY_POSE,
                        IDENTITY_NORMAL,
                        layout,
                        renderedIds
                ) : KineticIrisVboBuilder.build(
                        template,
                        IDENTITY_POSE,
                        IDENTITY_NORMAL,
                        layout,
                        packedLight,
                        shadowPass,
                        renderedIds
                );
                // The native copy is freed right after upload, and its reference nulled so the
                // catch block does not free it again.
                long packedBytes = packed.bytes();
                vertexBuffer = KineticIrisVboBuilder.upload(packed);
                free(packed);
                packed = null;
                long uploadNanos = System.nanoTime() - uploadStarted;
                uploadNanosThisFrame += uploadNanos;
                uploadMeasured = true;

                STATS.uploadedBytes += packedBytes;
                if (shaft) {
                    SHAFT_METRICS.recordUpload(shadowPass, packedBytes, uploadNanos);
                }
                if (deployerStats != null) {
                    deployerStats.uploadedBytes += packedBytes;
                    deployerStats.uploadNanos += uploadNanos;
                }

                // If the key gained an entry while this one was uploading, the new buffer is
                // closed and the existing entry queued.
                CacheEntry existing = cachedKineticMachineEntry(blockEntity, key);
                if (existing != null && !existing.closed) {
                    close(vertexBuffer);
                    vertexBuffer = null;
                    return queueAndReset(buffer, bufferContext, instancePose, instanceColor, existing, compactInstance, packedLight);
                }

                // Recipes for exact per-instance rebuilds: main-pass baked-light entries keep a
                // colored recipe, raw-light entries a light recipe, shadow entries none.
                ColoredReplayMesh coloredReplay = shadowPass || instanceLight
                        ? null
                        : new ColoredReplayMesh(
                        template,
                        IDENTITY_POSE,
                        IDENTITY_NORMAL,
                        layout,
                        packedLight,
                        renderedIds
                );
                InstanceLightReplayMesh instanceLightReplay = instanceLight
                        ? new InstanceLightReplayMesh(template, IDENTITY_POSE, IDENTITY_NORMAL, layout, renderedIds)
                        : null;
                entry = new CacheEntry(
                        vertexBuffer, packedBytes, template.vertexCount(), shaft,
                        rigidMachineInstance, shadowPass, stockDeployer, instanceLight,
                        coloredReplay, instanceLightReplay, null
                );
                // uploadedEntry marks an entry that owns the buffer but is not yet in CACHE, so
                // the catch block closes it; it is cleared right after the put.
                uploadedEntry = entry;
                vertexBuffer = null;

                entry.budget = buildTicket.commit();
                CACHE.put(key, entry);
                uploadedEntry = null;
                rememberKineticMachineEntry(blockEntity, key, entry);
                cachedBytes += entry.bytes;
                STATS.cacheBuilds++;
                if (instanceLight) {
                    STATS.lightMeshBuilds++;
                    STATS.lightMeshVertices += template.vertexCount();
                    STATS.lightMeshUploadBytes += packedBytes;
                }
                if (deployerStats != null) {
                    deployerStats.builds++;
                }
                return queueAndReset(buffer, bufferContext, instancePose, instanceColor, entry, compactInstance, packedLight);
            }
        } catch (Throwable throwable) {
            STATS.buildFailures++;
            if (uploadedEntry != null) {
                close(uploadedEntry);
            }
            if (packed != null) {
                free(packed);
            }
            if (vertexBuffer != null) {
                close(vertexBuffer);
            }
            if (!uploadMeasured) {
                uploadNanosThisFrame += System.nanoTime() - uploadStarted;
            }
            disableUntilReload("kinetic machine Iris VBO creation, upload, or queue failed", throwable);
            return false;
        }
    }

    private static boolean isSupportedKineticMachine(KineticBlockEntity blockEntity) {
        return KineticVboPolicy.supportsKineticMachineType(blockEntity.getClass());
    }

    /**
     * Same direct lookup with raw light off.
     */
    private static CacheEntry directKineticMachineEntry(
        SmartBlockEntity blockEntity,
        SuperByteBuffer buffer,
        BlockState state,
        int lightSection,
        boolean shadowPass,
        KineticIrisVboBuilder.Layout layout,
        int entity,
        int blockEntityRendering,
        int item
    ) {
        return directKineticMachineEntry(blockEntity, buffer, state, lightSection, shadowPass, false,
            layout, entity, blockEntityRendering, item);
    }

    /**
     * Searches only this pass's direct slots; a hit counts as a handle hit. Block entities without
     * handles return null.
     */
    private static CacheEntry directKineticMachineEntry(
        SmartBlockEntity blockEntity,
        SuperByteBuffer buffer,
        BlockState state,
        int lightSection,
        boolean shadowPass,
        boolean usesInstanceLight,
        KineticIrisVboBuilder.Layout layout,
        int entity,
        int blockEntityRendering,
        int item
    ) {
        MachineHandles handles = machineHandles(blockEntity, false);
        if (handles == null) return null;
        CacheEntry direct = handles.findDirect(buffer, state, null, lightSection, shadowPass,
            usesInstanceLight,
            layout, entity, blockEntityRendering, item, generation);
        if (direct != null) STATS.directHandleHits++;
        return direct;
    }

    /**
     * Handle slots first, then CACHE. CACHE.get also moves the key to the end of the access order,
     * while handle hits leave that order untouched.
     */
    private static CacheEntry cachedKineticMachineEntry(SmartBlockEntity blockEntity, CacheKey key) {
        MachineHandles handles = machineHandles(blockEntity, false);
        if (handles != null) {
            CacheEntry direct = handles.find(key);
            if (direct != null) {
                STATS.directHandleHits++;
                return direct;
            }
        }

        CacheEntry cached = CACHE.get(key);
        if (cached != null && !cached.closed) rememberKineticMachineEntry(blockEntity, key, cached);
        return cached;
    }

    /**
     * Handles are created on demand, so only block entities that reached a cached entry carry
     * them.
     */
    private static void rememberKineticMachineEntry(SmartBlockEntity blockEntity, CacheKey key, CacheEntry entry) {
        MachineHandles handles = machineHandles(blockEntity, true);
        if (handles != null) handles.remember(key, entry);
    }

    /**
     * Spouts share spoutHandles. Other block entities keep their own handles through
     * KineticMachineVboHandleAccess, created only when create is true; any other block entity has
     * none.
     */
    private static MachineHandles machineHandles(SmartBlockEntity blockEntity, boolean create) {
        if (blockEntity.getClass() == SpoutBlockEntity.class) return spoutHandles;
        if (blockEntity instanceof KineticMachineVboHandleAccess access) {
            Object stored = access.stellar$getKineticMachineVboHandles();
            if (stored instanceof MachineHandles handles) return handles;
            if (!create) return null;
            MachineHandles handles = new MachineHandles();
            access.stellar$setKineticMachineVboHandles(handles);
            return handles;
        }
        return null;
    }

    /**
     * Classifies a miss: KNOWN if this light value was already seen this window for the same base
     * key, NEW when it is added, UNTRACKED once 1024 base keys or 256 values for this base are
     * reached, which also sets the truncated flag. Misses at lights 240, 240, 15 on one base count
     * as NEW, KNOWN, NEW.
     */
    private static LightVariantObservation observePackedLightVariant(
        CacheKey key,
        int actualPackedLight
    ) {
        LightVariantKey baseKey = new LightVariantKey(
            System.identityHashCode(key.model),
            System.identityHashCode(key.state),
            System.identityHashCode(key.material),
            key.shadowPass,
            key.instanceLight,
            key.layout,
            key.renderedIds,
            key.generation);
        IntOpenHashSet variants = PACKED_LIGHT_VARIANTS.get(baseKey);
        if (variants == null) {
            if (PACKED_LIGHT_VARIANTS.size() >= MAX_TRACKED_PACKED_LIGHT_BASES)
                return recordUntrackedPackedLightObservation();
            variants = new IntOpenHashSet();
            PACKED_LIGHT_VARIANTS.put(baseKey, variants);
        }
        if (variants.contains(actualPackedLight)) return LightVariantObservation.KNOWN;
        if (variants.size() >= MAX_PACKED_LIGHT_VARIANTS_PER_BASE)
            return recordUntrackedPackedLightObservation();
        variants.add(actualPackedLight);
        observedPackedLightVariants++;
        STATS.newPackedLightVariants++;
        maxPackedLightVariantsPerBase = Math.max(maxPackedLightVariantsPerBase, variants.size());
        return LightVariantObservation.NEW;
    }

    private static LightVariantObservation recordUntrackedPackedLightObservation() {
        packedLightVariantsTruncated = true;
        untrackedPackedLightObservations++;
        return LightVariantObservation.UNTRACKED;
    }

    /**
     * True while a BuildSession is open for exactly this block entity and buffer, compared by
     * identity.
     */
    public static boolean isBuildingStaticEntry(KineticBlockEntity blockEntity, SuperByteBuffer buffer) {
        BuildSession session = activeBuild;
        return session != null && session.blockEntity == blockEntity && session.buffer == buffer;
    }

    /**
     * Completes a water-wheel miss when the caller renders the buffer: checks that buffer,
     * consumer and pose are the session's own objects, then hits the cache again or builds,
     * uploads and caches the mesh with the buffer's local transform, and queues the instance.
     * Returns true when queued; every later false path first applies the exact rotation to the
     * buffer so the caller's normal render is correct. A mismatched call leaves the session open.
     */
    public static boolean buildAndQueue(
        SuperByteBuffer immediateBuffer,
        TemplateMesh template,
        int vertexColor,
        PoseStack pose,
        VertexConsumer consumer
    ) {
        BuildSession session = activeBuild;
        if (session == null) return false;
        if (
            session.buffer != immediateBuffer
                || session.consumer != consumer
                || session.inputPose != pose
        ) {
            STATS.sessionMismatches++;
            return false;
        }

        // The session is consumed before any further check, so a second call for the same build
        // does nothing.
        activeBuild = null;
        // Per-vertex color cannot be cached, so the wheel renders dynamically.
        if (vertexColor != -1) {
            STATS.vertexColorFallbacks++;
            return fallbackToExactDynamicRender(session);
        }

        trimToBudget(session.settings.maxCacheBytes());

        CacheEntry cached = CACHE.get(session.key);
        if (cached != null && !cached.closed) {
            // A queue failure here disables the cache but still renders this wheel dynamically.
            try {
                STATS.cacheHits++;
                if (!queueAndReset(immediateBuffer, session.contextOwner,
                        session.contextRenderType, session.contextQueue,
                        session.inputPose, session.axis,
                        session.exactAngle, session.instanceColor, cached))
                    return fallbackToExactDynamicRender(session);
                return true;
            } catch (Throwable t) {
                disableUntilReload("cached Iris VBO queue failed", t);
                return fallbackToExactDynamicRender(session);
            }
        }

        // The same size, time and budget gates as the machine path, each falling back to a dynamic
        // render.
        long bytes = KineticVboPolicy.vertexBytes(template.vertexCount(), session.layout.stride());
        if (bytes <= 0L) {
            STATS.invalidGeometryFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        if (bytes > session.settings.maxCacheBytes()) {
            STATS.tooLargeFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        if (uploadNanosThisFrame >= session.settings.maxUploadNanosPerFrame()) {
            STATS.timeBudgetFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        long scratchBytes = buildScratchBytes(bytes);
        if (!RenderResourceBudget.canStartBuild(bytes, 0L, scratchBytes)) {
            STATS.timeBudgetFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        if (!admitCacheBuild(bytes, session.settings.maxCacheBytes())) {
            STATS.cacheBudgetFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        RenderResourceBudget.BuildTicket buildTicket = RenderResourceBudget.tryBuild(bytes, 0L, scratchBytes);
        if (buildTicket == null) {
            STATS.timeBudgetFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        long started = System.nanoTime();
        KineticIrisVboBuilder.PackedMesh packed = null;
        VertexBuffer vertexBuffer = null;
        CacheEntry created = null;
        boolean uploadTimeRecorded = false;
        try (buildTicket) {
            // Unlike machine meshes, the wheel mesh bakes the buffer's local transform, which
            // eligibility required to be identity within 0.0001.
            Matrix4f localPose = new Matrix4f(immediateBuffer.getTransforms().last().pose());
            Matrix3f packedNormal = new Matrix3f(immediateBuffer.getTransforms().last().normal());
            packed = KineticIrisVboBuilder.build(template,
                localPose, packedNormal, session.layout, session.packedLight, session.shadowPass,
                session.renderedIds);
            long measuredBytes = packed.bytes();
            vertexBuffer = KineticIrisVboBuilder.upload(packed);
            free(packed);
            packed = null;
            uploadNanosThisFrame += System.nanoTime() - started;
            uploadTimeRecorded = true;
            STATS.uploadedBytes += measuredBytes;

            // An entry for this key may have appeared meanwhile; reuse it and drop the fresh upload.
            CacheEntry rebuiltDuplicate = CACHE.get(session.key);
            if (rebuiltDuplicate != null && !rebuiltDuplicate.closed) {
                close(vertexBuffer);
                vertexBuffer = null;
                if (!queueAndReset(immediateBuffer, session.contextOwner,
                        session.contextRenderType, session.contextQueue,
                        session.inputPose, session.axis,
                        session.exactAngle, session.instanceColor, rebuiltDuplicate))
                    return fallbackToExactDynamicRender(session);
                return true;
            }
            ColoredReplayMesh coloredReplayMesh = session.shadowPass ? null : new ColoredReplayMesh(
                template, localPose, packedNormal,
                session.layout, session.packedLight, session.renderedIds);
            // Water-wheel entries are never shaft, rigid, deployer or raw-light, so their
            // instances always go into full-pose or colored buckets.
            CacheEntry entry = new CacheEntry(vertexBuffer, measuredBytes, template.vertexCount(),
                false, false, session.shadowPass, false, false, coloredReplayMesh, null, null);
            created = entry;
            vertexBuffer = null;
            entry.budget = buildTicket.commit();
            CACHE.put(session.key, entry);
            created = null;
            cachedBytes += entry.bytes;
            STATS.cacheBuilds++;
            if (!queueAndReset(immediateBuffer, session.contextOwner,
                    session.contextRenderType, session.contextQueue,
                    session.inputPose, session.axis,
                    session.exactAngle, session.instanceColor, entry))
                return fallbackToExactDynamicRender(session);
            return true;
        } catch (Throwable throwable) {
            STATS.buildFailures++;
            if (created != null) close(created);
            if (packed != null) free(packed);
            if (vertexBuffer != null) close(vertexBuffer);
            if (!uploadTimeRecorded) uploadNanosThisFrame += System.nanoTime() - started;
            disableUntilReload("Iris VBO creation, upload, or queue failed", throwable);
            return fallbackToExactDynamicRender(session);
        }
    }

    private static boolean fallbackToExactDynamicRender(BuildSession session) {
        // Apply the exact rotation so the caller renders the buffer dynamically.
        KineticBlockEntityRenderer.kineticRotationTransform(session.buffer, session.blockEntity,
                session.axis, session.exactAngle, session.packedLight);
        return false;
    }

    /**
     * Drops the session only if it still belongs to this block entity and buffer, leaving any
     * other session alone.
     */
    public static void finishBuild(KineticBlockEntity blockEntity, SuperByteBuffer buffer) {
        BuildSession session = activeBuild;
        if (session != null && session.blockEntity == blockEntity && session.buffer == buffer)
            activeBuild = null;
    }

    /**
     * Full reset for a world change: logs the last window, drops queued draws and pooled arrays,
     * re-enables the cache, marks no shader pack active until the next beginFrame samples it,
     * raises generation, closes every entry, deletes the shared instance buffer and resets
     * diagnostics. Queues are discarded before entries close, so no queue references a closed
     * entry.
     */
    public static void clearWorld() {
        advanceContextEpoch();
        logStatistics();
        activeBuild = null;
        CHAIN_WHEEL_MODEL_KEYS.clear();
        discardQueuedDraws();
        clearPackedInstanceArrayPool();
        disabledUntilReload = false;
        failureLogged = false;
        shaderPackActive = false;
        generation++;
        clearEntries();
        clearShaftInstanceBuffer();
        resetDiagnostics();
    }

    /**
     * Also forgets the shader pack name, so the next check records it without clearing the cache
     * again.
     */
    public static void onResourceReload() {
        shaderPackKnown = false;
        lastShaderPackCheckFrame = Long.MIN_VALUE;
        ShaftInstancingShaderManager.onResourceReload();
        clearWorld();
    }

    /**
     * Exact WaterWheelBlockEntity or LargeWaterWheelBlockEntity classes only; other subclasses of
     * WaterWheelBlockEntity count as unsupported and everything else is not a wheel. The first
     * failing check decides the reason, and the buffer's local transform must be identity because
     * the wheel key does not include it.
     */
    private static Eligibility eligibility(
        KineticBlockEntity blockEntity,
        SuperByteBuffer buffer,
        PoseStack pose,
        VertexConsumer consumer,
        StellarClientConfig.WaterWheelVboSettings settings
    ) {
        Class<?> blockEntityClass = blockEntity.getClass();
        if (blockEntityClass != WaterWheelBlockEntity.class
            && blockEntityClass != LargeWaterWheelBlockEntity.class)
            return blockEntity instanceof WaterWheelBlockEntity
                ? Eligibility.UNSUPPORTED_SUBCLASS : Eligibility.NOT_WATER_WHEEL;
        if (!settings.enabled()) return Eligibility.CONFIG_DISABLED;
        if (!shaderPackActive) return Eligibility.SHADER_INACTIVE;
        if (BackendManager.isBackendOn()) return Eligibility.BACKEND_ACTIVE;
        if (KineticDebugger.isActive()) return Eligibility.DEBUGGER_ACTIVE;
        if (!KineticVboRenderStatePolicy.isRenderable(blockEntity))
            return Eligibility.INVALID_ENTITY;
        if (!(buffer instanceof KineticMachineVboSource)) return Eligibility.WRONG_BUFFER;
        if (!(consumer instanceof BufferBuilder)) return Eligibility.WRONG_CONSUMER;
        Matrix4f instancePose = pose.last().pose();
        PoseStack.Pose local = buffer.getTransforms().last();
        if (!KineticVboPolicy.supportsInstancePose(instancePose)) return Eligibility.NON_RIGID_POSE;
        if (!isIdentityTransform(local.pose(), local.normal())) return Eligibility.NON_IDENTITY_LOCAL;
        return Eligibility.ELIGIBLE;
    }

    /**
     * Conditions for dropping a wheel's shadow before the full eligibility test: exact class,
     * cache on, shader pack on, no backend or debugger, not disabled, and a live, non-virtual
     * block entity in a level.
     */
    private static boolean canOmitWaterWheelShadow(
        KineticBlockEntity blockEntity,
        StellarClientConfig.WaterWheelVboSettings settings
    ) {
        Class<?> blockEntityClass = blockEntity.getClass();
        return (blockEntityClass == WaterWheelBlockEntity.class
            || blockEntityClass == LargeWaterWheelBlockEntity.class)
            && settings.enabled()
            && shaderPackActive
            && !BackendManager.isBackendOn()
            && !KineticDebugger.isActive()
            && !disabledUntilReload
            && blockEntity.hasLevel()
            && !blockEntity.isRemoved()
            && !blockEntity.isVirtual();
    }

    /**
     * Reads the pack name at most once per frame. A change from a known name logs and resets
     * diagnostics, raises generation, discards queued draws, closes every entry, resets the shaft
     * managers and re-enables the cache; the first read after startup or reload only records the
     * name.
     */
    private static void refreshShaderPackGeneration() {
        if (lastShaderPackCheckFrame == frame) return;
        lastShaderPackCheckFrame = frame;
        String currentPack = Iris.getCurrentPackName();
        if (shaderPackKnown && !Objects.equals(shaderPackName, currentPack)) {
            logStatistics();
            resetDiagnostics();
            generation++;
            discardQueuedDraws();
            clearEntries();
            ShaftRenderOptimization.onResourceReload();
            ShaftInstancingShaderManager.onResourceReload();
            disabledUntilReload = false;
            failureLogged = false;
        }
        shaderPackName = currentPack;
        shaderPackKnown = true;
    }

    /**
     * Entity, block entity and item ids Iris reports as being rendered now; they are passed into
     * the mesh build, so they are part of the key.
     */
    private static KineticIrisVboBuilder.RenderedIds currentRenderedIds() {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        return new KineticIrisVboBuilder.RenderedIds(state.getCurrentRenderedEntity(),
            state.getCurrentRenderedBlockEntity(), state.getCurrentRenderedItem());
    }

    /**
     * The tag may hold a queue from an earlier frame or none; only a DrawQueue is returned.
     */
    private static DrawQueue cachedQueue(PersistentKineticBufferContextAccess access) {
        Object cached = access.stellar$getPersistentKineticQueue();
        return cached instanceof DrawQueue queue ? queue : null;
    }

    /**
     * Reuses the queue stored on the consumer while it is still attached; otherwise resolves one
     * for the owner and RenderType and stores it back, so repeated queueing through one consumer
     * skips the map lookups.
     */
    private static DrawQueue queueFor(PersistentKineticBufferContextAccess context) {
        DrawQueue cached = cachedQueue(context);
        if (cached == null || !cached.attached) {
            cached = queueFor(context.stellar$getPersistentKineticOwner(),
                context.stellar$getPersistentKineticRenderType(),
                cached);
            context.stellar$setPersistentKineticQueue(cached);
        }
        return cached;
    }

    /**
     * An empty, detached queue that is not being flushed is reattached and reused when no queue
     * exists yet for this RenderType; otherwise the existing or a new queue is returned. A queue
     * being flushed is never reused, so no instance is added to it mid-draw.
     */
    private static DrawQueue queueFor(Object owner, RenderType renderType, DrawQueue cached) {
        if (cached != null && cached.attached) return cached;

        LinkedHashMap<RenderType, DrawQueue> byRenderType =
            QUEUED_DRAWS.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        if (cached != null && cached.isEmpty()
            && !FLUSHING_DRAWS.containsKey(cached)
            && !byRenderType.containsKey(renderType)) {
            cached.attach();
            byRenderType.put(renderType, cached);
            return cached;
        }

        return byRenderType.computeIfAbsent(renderType, ignored -> new DrawQueue());
    }

    /**
     * Water-wheel form: turns axis and angle into the instance pose and leaves the rigid test to
     * queue time.
     */
    private static boolean queueAndReset(
        SuperByteBuffer buffer,
        PersistentKineticBufferContextAccess context,
        PoseStack pose,
        Direction.Axis axis,
        float exactAngle,
        int instanceColor,
        CacheEntry entry
    ) {
        return queueAndReset(buffer, queueFor(context), exactInstancePose(
                pose, axis, exactAngle), instanceColor, entry, false, 0);
    }

    private static boolean queueAndReset(SuperByteBuffer buffer,
                                         PersistentKineticBufferContextAccess source,
                                         Matrix4f instance,
                                         int colorOverride,
                                         CacheEntry entry) {
        return queueAndReset(buffer, queueFor(source), instance, colorOverride, entry, false, 0);
    }

    private static boolean queueAndReset(SuperByteBuffer buffer,
                                         PersistentKineticBufferContextAccess source,
                                         Matrix4f instance,
                                         int colorOverride,
                                         CacheEntry entry,
                                         boolean rigidValidated,
                                         int packedLight) {
        return queueAndReset(buffer, queueFor(source), instance, colorOverride, entry, rigidValidated, packedLight);
    }

    private static boolean queueAndReset(SuperByteBuffer buffer,
                                         Object cacheOwner,
                                         RenderType type,
                                         DrawQueue cachedQueue,
                                         PoseStack pose,
                                         Direction.Axis axis,
                                         float angle,
                                         int colorOverride,
                                         CacheEntry entry) {
        return queueAndReset(
                buffer,
                queueFor(cacheOwner, type, cachedQueue),
                exactInstancePose(pose, axis, angle),
                colorOverride,
                entry,
                false,
                0
        );
    }

    /**
     * Appends one instance to the right bucket and resets the buffer. Shadow or uncolored
     * instances go to the raw-light bucket for raw-light entries, to the compact bucket for rigid
     * machines or instanced shafts with a rigid pose, or else to the full-pose bucket; tinted
     * main-pass instances go to the colored bucket. Returns false, with nothing queued and the
     * buffer untouched, when no bucket array can be obtained or grown.
     */
    private static boolean queueAndReset(SuperByteBuffer buffer,
                                         DrawQueue queue,
                                         Matrix4f instance,
                                         int colorOverride,
                                         CacheEntry entry,
                                         boolean rigidValidated,
                                         int packedLight) {
        boolean created = false;
        boolean colored = false;
        LinkedHashMap<CacheEntry, PackedInstanceBucket> map;
        PackedInstanceBucket list;
        if (entry.shadowPass || colorOverride == -1) {
            if (entry.instanceLight) {
                map = queue.lightDrawsByEntry;
                list = map.get(entry);
                if (list == null) {
                    list = PackedInstanceBucket.create(LIGHT_INSTANCE_FLOATS, false, true);
                    created = true;
                }
            } else if ((entry.rigidMachineInstance
                    || entry.shaft && StellarClientConfig.shaft().instancedDrawEnabled())
                    && (rigidValidated || KineticVboPolicy.supportsRigidInstancePose(instance))) {
                map = queue.packedDrawsByEntry;
                list = map.get(entry);
                if (list == null) {
                    list = PackedInstanceBucket.create(SHAFT_INSTANCE_FLOATS, false, false);
                    created = true;
                }
            } else {
                map = queue.drawsByEntry;
                list = map.get(entry);
                if (list == null) {
                    list = PackedInstanceBucket.create(FULL_POSE_FLOATS, false, false);
                    created = true;
                }
            }
        } else {
            map = queue.coloredDrawsByEntry;
            colored = true;
            list = map.get(entry);
            if (list == null) {
                list = PackedInstanceBucket.create(COLORED_INSTANCE_FLOATS, true, false);
                created = true;
            }
        }
        // create returns null when the budget refuses a new array.
        if (list == null) {
            return false;
        }

        try {
            if (!list.add(instance, colorOverride, packedLight)) {
                if (created) {
                    list.recycle();
                }
                return false;
            }
        } catch (Throwable throwable) {
            if (created) {
                list.recycle();
            }
            throw throwable;
        }
        // A new bucket enters the map only after its first instance is stored; if the reset
        // throws, the instance is rolled back so nothing is drawn for it.
        try {
            if (created) {
                map.put(entry, list);
            }
            buffer.reset();
        } catch (Throwable throwable) {
            rollbackQueuedInstance(map, entry, list, created);
            throw throwable;
        }

        // Stamps the entry as used this frame, which shields it from makeRoom until the next
        // frame.
        entry.lastUsedFrame = frame;
        if (entry.shaft && created) {
            SHAFT_METRICS.recordBucket(entry.shadowPass);
        }
        STATS.queuedInstances += 1L;
        if (colored) {
            STATS.coloredInstances += 1L;
        }
        if (entry.instanceLight) {
            STATS.lightInstancesQueued++;
        }
        if (entry.deployer) {
            DeployerPassStats passStats = STATS.deployerPass(entry.shadowPass);
            passStats.queued++;
            if (created) {
                passStats.buckets++;
            }
        }
        if (entry.shaft) {
            SHAFT_METRICS.recordSubmission(entry.shadowPass, entry.vertexCount);
        }
        return true;
    }

    /**
     * Undoes the last add; a bucket created for it is removed only if it is still the one mapped
     * for the entry, and is then recycled.
     */
    private static void rollbackQueuedInstance(LinkedHashMap<CacheEntry, PackedInstanceBucket> map,
                                               CacheEntry entry,
                                               PackedInstanceBucket list,
                                               boolean created) {
        list.removeLast();
        if (!created) {
            return;
        }
        map.remove(entry, list);
        list.recycle();
    }

    /**
     * Drops every pending instance without drawing, recycling the arrays, then closes retired
     * entries that no queue references any more.
     */
    private static void discardQueuedDraws() {
        for (LinkedHashMap<RenderType, DrawQueue> queues : QUEUED_DRAWS.values()) {
            for (DrawQueue queue : queues.values()) {
                queue.detach();
                queue.recyclePackedInstances();
            }
        }
        QUEUED_DRAWS.clear();
        releaseRetiredEntries();
    }

    /**
     * Rotates the input pose by angle radians around the positive direction of axis, pivoting at
     * the block centre (0.5, 0.5, 0.5); for the Y axis the rotation vector is (0, 1, 0). A zero
     * angle skips the rotation. Returns the shared scratch matrix.
     */
    private static Matrix4f exactInstancePose(PoseStack input, Direction.Axis axis, float angle) {
        Matrix4f pose = INSTANCE_POSE_SCRATCH.set(input.last().pose());
        if (angle == 0.0F) {
            return pose;
        }
        Direction direction = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        return pose.translate(0.5F, 0.5F, 0.5F)
                .rotate(angle, direction.getStepX(), direction.getStepY(), direction.getStepZ())
                .translate(-0.5F, -0.5F, -0.5F);
    }

    /**
     * First fit from the pool: the first array at least minimumFloats long is taken, however
     * large. Otherwise a new array of at least 16 floats is allocated under a CPU budget lease, or
     * null returned when the budget refuses.
     */
    private static PooledInstanceArray acquirePackedInstanceArray(int minimumFloats) {
        for (Iterator<PooledInstanceArray> iterator = PACKED_INSTANCE_ARRAY_POOL.iterator(); iterator.hasNext();) {
            PooledInstanceArray array = iterator.next();
            if (array.data.length >= minimumFloats) {
                iterator.remove();
                pooledInstanceFloats -= array.data.length;
                return array;
            }
        }
        int capacity = Math.max(PACKED_INSTANCE_INITIAL_CAPACITY, minimumFloats);
        RenderResourceBudget.Lease cpuBudget = RenderResourceBudget.tryRetain(
                0L,
                Math.multiplyExact((long) capacity, Float.BYTES)
        );
        if (cpuBudget == null) {
            return null;
        }
        try {
            return new PooledInstanceArray(new float[capacity], cpuBudget);
        } catch (Throwable throwable) {
            cpuBudget.close();
            throw throwable;
        }
    }

    /**
     * Returns an array to the pool, or closes its lease and lets the array go when the cache is
     * disabled, the array is too large, or the pool is full by count or floats. Null arguments do
     * nothing.
     */
    private static void releasePackedInstanceArray(float[] data, RenderResourceBudget.Lease cpuBudget) {
        if (data == null || cpuBudget == null) {
            return;
        }
        // Keep at most 8 pooled arrays and 4194304 pooled floats in total.
        if (disabledUntilReload
                || data.length > PACKED_INSTANCE_POOL_MAX_FLOATS
                || PACKED_INSTANCE_ARRAY_POOL.size() >= PACKED_INSTANCE_POOL_LIMIT
                || pooledInstanceFloats > PACKED_INSTANCE_POOL_MAX_FLOATS - data.length) {
            cpuBudget.close();
            return;
        }
        try {
            PACKED_INSTANCE_ARRAY_POOL.addLast(new PooledInstanceArray(data, cpuBudget));
            pooledInstanceFloats += data.length;
        } catch (Throwable throwable) {
            cpuBudget.close();
            throw throwable;
        }
    }

    /**
     * Closes every pooled lease; the float total is zeroed at the end in any case.
     */
    private static void clearPackedInstanceArrayPool() {
        PooledInstanceArray array;
        while ((array = PACKED_INSTANCE_ARRAY_POOL.pollFirst()) != null) {
            pooledInstanceFloats -= array.data.length;
            array.budget.close();
        }
        pooledInstanceFloats = 0L;
    }

    /**
     * Admits a build of packed bytes under a byte limit: refuses negative sizes or sizes above the
     * limit, accepts when cached plus external bytes still leave room, and otherwise evicts
     * entries not used this frame. With limit 100, cached 60, external 10 and packed 40, 70
     * exceeds 60, so 10 bytes must be freed.
     */
    private static boolean admitCacheBuild(long packed, long gpu) {
        if (packed < 0L || gpu < packed) {
            return false;
        }
        if (cachedBytes + externalMeshBytes <= gpu - packed) {
            return true;
        }
        return makeRoom(packed, gpu);
    }

    /**
     * The mesh size plus the larger of 256 and that size; addExact throws on overflow.
     */
    private static long buildScratchBytes(long packed) {
        return Math.addExact(packed, Math.max(256L, packed));
    }

    private static boolean makeRoom(long required, long gpu) {
        return makeRoom(required, gpu, frame);
    }

    /**
     * Evicts entries last used before requiredFrame until cachedBytes fits target = gpu -
     * externalMeshBytes - required. If the single oldest candidate covers the deficit, only it
     * goes; otherwise it goes first and the rest follow in lastUsedFrame order until the target is
     * met. Returns whether the target was met; entries used at or after requiredFrame are never
     * touched.
     */
    private static boolean makeRoom(long required, long gpu, long requiredFrame) {
        if (required > 0L && required > gpu - externalMeshBytes) {
            return false;
        }
        long target = gpu - externalMeshBytes - required;
        if (cachedBytes <= target) {
            return true;
        }
        // Oldest candidate: the smallest lastUsedFrame below requiredFrame; on a tie the first in
        // access order wins, since only strictly older entries replace it.
        CacheKey oldestKey = null;
        CacheEntry oldestEntry = null;
        for (var candidate : CACHE.entrySet()) {
            CacheEntry entry = candidate.getValue();
            if (entry.lastUsedFrame >= requiredFrame || oldestEntry != null
                    && entry.lastUsedFrame >= oldestEntry.lastUsedFrame) {
                continue;
            }
            oldestKey = candidate.getKey();
            oldestEntry = entry;
        }
        if (oldestEntry == null) {
            return false;
        }
        // With target 50 and cachedBytes 80, an oldest entry of 30 bytes or more is enough by
        // itself.
        if (oldestEntry.bytes >= cachedBytes - target) {
            evict(oldestKey, oldestEntry);
            return cachedBytes <= target;
        }
        var candidates = new ArrayList<Map.Entry<CacheKey, CacheEntry>>();
        for (var candidate : CACHE.entrySet()) {
            CacheEntry entry = candidate.getValue();
            if (entry != oldestEntry && entry.lastUsedFrame < requiredFrame) {
                candidates.add(candidate);
            }
        }
        // List.sort is stable, so entries with equal stamps keep their access order.
        candidates.sort(Comparator.comparingLong(candidate -> candidate.getValue().lastUsedFrame));
        evict(oldestKey, oldestEntry);
        for (var candidate : candidates) {
            if (cachedBytes <= target) {
                break;
            }
            evict(candidate.getKey(), candidate.getValue());
        }
        return cachedBytes <= target;
    }

    /**
     * Removes only if the key still maps to this exact entry; otherwise nothing is counted or
     * closed.
     */
    private static void evict(CacheKey key, CacheEntry entry) {
        if (!CACHE.remove(key, entry)) {
            return;
        }
        cachedBytes -= entry.bytes;
        STATS.evictions++;
        close(entry);
    }

    /**
     * Evicts down to the budget with nothing reserved; entries queued this frame stay.
     */
    private static void trimToBudget(long gpu) {
        makeRoom(0L, gpu);
    }

    /**
     * Closes every entry at once; callers discard queued draws first, since closed entries throw
     * when drawn. Spout handles are replaced because they point at the closed entries.
     */
    private static void clearEntries() {
        for (CacheEntry entry : CACHE.values()) {
            close(entry);
        }
        CACHE.clear();
        spoutHandles = new MachineHandles(3);
        cachedBytes = 0L;
        releaseRetiredEntries();
    }

    /**
     * Used by disableUntilReload, which may run in the middle of a flush: entries move to
     * RETIRED_ENTRIES and close only once no queued or flushing queue references them, while CACHE
     * and the byte count are emptied at once.
     */
    private static void retireEntriesUntilQueuedDrawsComplete() {
        for (CacheEntry entry : CACHE.values()) {
            RETIRED_ENTRIES.put(entry, Boolean.TRUE);
        }
        CACHE.clear();
        spoutHandles = new MachineHandles(3);
        cachedBytes = 0L;
        releaseRetiredEntries();
    }

    private static void releaseRetiredEntries() {
        var iterator = RETIRED_ENTRIES.keySet().iterator();
        while (iterator.hasNext()) {
            CacheEntry entry = iterator.next();
            if (isPending(entry)) {
                continue;
            }
            iterator.remove();
            close(entry);
        }
    }

    /**
     * Linear scan over the four maps of every pending and every flushing queue.
     */
    private static boolean isPending(CacheEntry entry) {
        for (LinkedHashMap<RenderType, DrawQueue> queues : QUEUED_DRAWS.values()) {
            for (DrawQueue queue : queues.values()) {
                if (queue.references(entry)) {
                    return true;
                }
            }
        }
        for (DrawQueue queue : FLUSHING_DRAWS.keySet()) {
            if (queue.references(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the entry closed at once, so lookups and draws stop using it, then deletes the vertex
     * buffer on the render thread, directly or through recordRenderCall; the budget lease is
     * released even if the delete throws. A second close does nothing.
     */
    private static void close(CacheEntry entry) {
        if (entry.closed) {
            return;
        }
        entry.closed = true;
        RenderResourceBudget.Lease budget = entry.budget;
        entry.budget = null;
        Runnable close = () -> {
            try {
                entry.vertexBuffer.close();
            } finally {
                if (budget != null) {
                    budget.close();
                }
            }
        };
        if (RenderSystem.isOnRenderThread()) {
            close.run();
        } else {
            RenderSystem.recordRenderCall(close::run);
        }
    }

    private static void close(VertexBuffer vertexBuffer) {
        if (RenderSystem.isOnRenderThread()) {
            vertexBuffer.close();
        } else {
            RenderSystem.recordRenderCall(vertexBuffer::close);
        }
    }

    /**
     * Releases the shared instance buffer, its GPU lease, the staging buffer and its CPU lease;
     * the GL delete goes through the render thread as entry closes do. The next instanced draw
     * creates a new buffer.
     */
    private static void clearShaftInstanceBuffer() {
        int id = shaftInstanceBufferId;
        RenderResourceBudget.Lease gpuBudget = shaftInstanceGpuBudget;
        shaftInstanceBufferId = 0;
        shaftInstanceGpuBudget = null;
        shaftInstanceGpuBytes = 0L;
        if (id != 0) {
            Runnable close = () -> {
                try {
                    GlStateManager._glDeleteBuffers(id);
                } finally {
                    if (gpuBudget != null) {
                        gpuBudget.close();
                    }
                }
            };
            if (RenderSystem.isOnRenderThread()) {
                close.run();
            } else {
                RenderSystem.recordRenderCall(close::run);
            }
        } else if (gpuBudget != null) {
            gpuBudget.close();
        }
        if (shaftInstanceData != null) {
            MemoryUtil.memFree(shaftInstanceData);
            shaftInstanceData = null;
        }
        if (shaftInstanceCpuBudget != null) {
            shaftInstanceCpuBudget.close();
            shaftInstanceCpuBudget = null;
        }
    }

    /**
     * Frees the native memory of a packed mesh; it must run once per mesh, which is why each path
     * nulls its reference right after the call.
     */
    private static void free(KineticIrisVboBuilder.PackedMesh packed) {
        MemoryUtil.nmemFree(packed.address());
    }

    /**
     * Turns the cache off until clearWorld or a pack change: advancing the epoch invalidates
     * current consumer tags, the pending build and pooled arrays are dropped, and entries are
     * retired rather than closed because queues may still draw them. Only the first failure after
     * each re-enable is logged.
     */
    private static void disableUntilReload(String reason, Throwable throwable) {
        advanceContextEpoch();
        disabledUntilReload = true;
        activeBuild = null;
        clearPackedInstanceArrayPool();
        retireEntriesUntilQueuedDrawsComplete();
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        if (throwable == null) {
            StellarCreateOptimization.LOGGER.warn("Persistent kinetic vertex cache disabled until reload: {}", reason);
        } else {
            StellarCreateOptimization.LOGGER.warn("Persistent kinetic vertex cache disabled until reload: {}", reason,
                    throwable);
        }
    }

    /**
     * Element-wise identity test with tolerance MATRIX_EPSILON on the 4×4 pose and the 3×3 normal.
     */
    private static boolean isIdentityTransform(Matrix4f pose, Matrix3f normal) {
        return near(pose.m00(), 1.0F) && near(pose.m11(), 1.0F) && near(pose.m22(), 1.0F) && near(pose.m33(), 1.0F)
                && near(pose.m01(), 0.0F) && near(pose.m02(), 0.0F) && near(pose.m03(), 0.0F) && near(pose.m10(), 0.0F)
                && near(pose.m12(), 0.0F) && near(pose.m13(), 0.0F) && near(pose.m20(), 0.0F) && near(pose.m21(), 0.0F)
                && near(pose.m23(), 0.0F) && near(pose.m30(), 0.0F) && near(pose.m31(), 0.0F) && near(pose.m32(), 0.0F)
                && near(normal.m00(), 1.0F) && near(normal.m11(), 1.0F) && near(normal.m22(), 1.0F)
                && near(normal.m01(), 0.0F) && near(normal.m02(), 0.0F) && near(normal.m10(), 0.0F)
                && near(normal.m12(), 0.0F) && near(normal.m20(), 0.0F) && near(normal.m21(), 0.0F);
    }

    private static boolean near(float value, float expected) {
        return Math.abs(value - expected) <= MATRIX_EPSILON;
    }

    /**
     * Counters for one log window, reset after each log; each fallback counter records how often
     * one gate sent a request to normal rendering.
     */
    private static final class CacheStats {
        private final DeployerPassStats deployerMain = new DeployerPassStats();
        private final DeployerPassStats deployerShadow = new DeployerPassStats();

        private long waterWheelRequests;
        private long kineticMachineRequests;
        private long shaftRequests;
        private long cacheHits;
        private long cacheMisses;
        private long cacheMissNewLight;
        private long cacheMissKnownLight;
        private long cacheMissUntrackedLight;
        private long cacheBuilds;
        private long timeBudgetFallbacks;
        private long evictions;
        private long newPackedLightVariants;
        private long configDisabled;
        private long shaderInactive;
        private long backendActive;
        private long debuggerActive;
        private long unsupportedSubclass;
        private long invalidEntity;
        private long wrongBuffer;
        private long wrongConsumer;
        private long nonRigidPose;
        private long nonIdentityLocal;
        private long cacheDisabled;
        private long missingBufferContext;
        private long unsupportedLayout;
        private long invalidRotationBlock;
        private long vertexColorFallbacks;
        private long dynamicAttributeFallbacks;
        private long colorShaderFallbacks;
        private long rigidShaderFallbacks;
        private long invalidGeometryFallbacks;
        private long tooLargeFallbacks;
        private long cacheBudgetFallbacks;
        private long buildFailures;
        private long sessionMismatches;
        private long shadowSkips;
        private long uploadedBytes;
        private long directHandleHits;
        private long queuedInstances;
        private long coloredInstances;
        private long vboDrawCalls;
        private long coloredDrawCalls;
        private long modelViewUploads;
        private long inverseMatrixUploads;
        private long normalMatrixUploads;
        private long normalMatrixUploadSkips;
        private long lightInstancesQueued;
        private long lightMeshBuilds;
        private long lightMeshVertices;
        private long lightMeshUploadBytes;
        private long lightDrawGroups;
        private long lightInstancesDrawn;
        private long lightInstanceUploadBytes;
        private long lightExactReplays;

        /**
         * Maps each ineligible reason to its counter; NOT_WATER_WHEEL and ELIGIBLE count nothing.
         */
        private void recordIneligible(Eligibility eligibility) {
            switch (eligibility) {
                case CONFIG_DISABLED -> configDisabled++;
                case SHADER_INACTIVE -> shaderInactive++;
                case BACKEND_ACTIVE -> backendActive++;
                case DEBUGGER_ACTIVE -> debuggerActive++;
                case UNSUPPORTED_SUBCLASS -> unsupportedSubclass++;
                case INVALID_ENTITY -> invalidEntity++;
                case WRONG_BUFFER -> wrongBuffer++;
                case WRONG_CONSUMER -> wrongConsumer++;
                case NON_RIGID_POSE -> nonRigidPose++;
                case NON_IDENTITY_LOCAL -> nonIdentityLocal++;
                default -> {
                }
            }
        }

        /**
         * A window is idle when no request, hit, miss or build happened, even if other counters
         * moved.
         */
        private boolean isInactive() {
            return waterWheelRequests == 0
                    && kineticMachineRequests == 0
                    && shaftRequests == 0
                    && cacheHits == 0
                    && cacheMisses == 0
                    && cacheBuilds == 0;
        }

        private void reset() {
            deployerMain.reset();
            deployerShadow.reset();
            waterWheelRequests = 0;
            kineticMachineRequests = 0;
            shaftRequests = 0;
            cacheHits = 0;
            cacheMisses = 0;
            cacheMissNewLight = 0;
            cacheMissKnownLight = 0;
            cacheMissUntrackedLight = 0;
            cacheBuilds = 0;
            timeBudgetFallbacks = 0;
            evictions = 0;
            newPackedLightVariants = 0;
            configDisabled = 0;
            shaderInactive = 0;
            backendActive = 0;
            debuggerActive = 0;
            unsupportedSubclass = 0;
            invalidEntity = 0;
            wrongBuffer = 0;
            wrongConsumer = 0;
            nonRigidPose = 0;
            nonIdentityLocal = 0;
            cacheDisabled = 0;
            missingBufferContext = 0;
            unsupportedLayout = 0;
            invalidRotationBlock = 0;
            vertexColorFallbacks = 0;
            dynamicAttributeFallbacks = 0;
            colorShaderFallbacks = 0;
            rigidShaderFallbacks = 0;
            invalidGeometryFallbacks = 0;
            tooLargeFallbacks = 0;
            cacheBudgetFallbacks = 0;
            buildFailures = 0;
            sessionMismatches = 0;
            shadowSkips = 0;
            uploadedBytes = 0;
            directHandleHits = 0;
            queuedInstances = 0;
            coloredInstances = 0;
            vboDrawCalls = 0;
            coloredDrawCalls = 0;
            modelViewUploads = 0;
            inverseMatrixUploads = 0;
            normalMatrixUploads = 0;
            normalMatrixUploadSkips = 0;
            lightInstancesQueued = 0;
            lightMeshBuilds = 0;
            lightMeshVertices = 0;
            lightMeshUploadBytes = 0;
            lightDrawGroups = 0;
            lightInstancesDrawn = 0;
            lightInstanceUploadBytes = 0;
            lightExactReplays = 0;
        }

        private DeployerPassStats deployerPass(boolean shadowPass) {
            return shadowPass ? deployerShadow : deployerMain;
        }
    }

    /**
     * Per-pass deployer counters; requests counts every part request, so requests minus queued is
     * logged as parts that rendered normally.
     */
    private static final class DeployerPassStats {
        private long requests;
        private long hits;
        private long builds;
        private long queued;
        private long buckets;
        private long draws;
        private long uploadedBytes;
        private long uploadNanos;

        /**
         * Silent when neither requests nor draws happened; the fallback count is clamped at 0.
         */
        private void log(String pass) {
            if (requests == 0L && draws == 0L) {
                return;
            }
            StellarCreateOptimization.LOGGER.info(
                    "Persistent deployer VBO {} stats: partRequests={}, hits={}, builds={}, queuedParts={}, fallbackParts={}, buckets={}, draws={}, uploadedKiB={}, buildUploadMs={}",
                    pass,
                    requests,
                    hits,
                    builds,
                    queued,
                    Math.max(0L, requests - queued),
                    buckets,
                    draws,
                    uploadedBytes / 1024.0D,
                    uploadNanos / 1_000_000.0D
            );
        }

        private void reset() {
            requests = 0L;
            hits = 0L;
            builds = 0L;
            queued = 0L;
            buckets = 0L;
            draws = 0L;
            uploadedBytes = 0L;
            uploadNanos = 0L;
        }
    }

    /**
     * Frame timing plus per-pass shaft counters. Frame and render CPU times share one ring of
     * 1,000 slots, and the per-pass metrics keep per-frame counts that finishFrame folds into
     * window sums and peaks.
     */
    private static final class ShaftMetrics {
        private static final int FRAME_TIME_CAPACITY = 1_000;
        private static final int RECENT_P50_CAPACITY = 200;

        private final long[] frameTimesNanos = new long[FRAME_TIME_CAPACITY];
        private final long[] renderCpuTimesNanos = new long[FRAME_TIME_CAPACITY];
        private final ShaftPassMetrics main = new ShaftPassMetrics();
        private final ShaftPassMetrics shadow = new ShaftPassMetrics();
        private long lastFrameStartNanos;
        private long renderCpuNanosThisFrame;
        private int frameTimeCursor;
        private int frameTimeCount;
        private long completedFramesThisWindow;

        /**
         * Called from beginFrame, so the time since the previous call is one frame. The very first
         * call only records a start time, so no partial frame is stored.
         */
        private void finishFrame(long now) {
            if (lastFrameStartNanos != 0L) {
                frameTimesNanos[frameTimeCursor] = now - lastFrameStartNanos;
                renderCpuTimesNanos[frameTimeCursor] = renderCpuNanosThisFrame;
                frameTimeCursor = (frameTimeCursor + 1) % FRAME_TIME_CAPACITY;
                frameTimeCount = Math.min(frameTimeCount + 1, FRAME_TIME_CAPACITY);
                completedFramesThisWindow++;
                main.finishFrame();
                shadow.finishFrame();
            }
            lastFrameStartNanos = now;
            renderCpuNanosThisFrame = 0L;
        }

        /**
         * Called from endFrame; a later call in the same frame overwrites the earlier value.
         */
        private void endFrame(long now) {
            if (lastFrameStartNanos != 0L) {
                renderCpuNanosThisFrame = Math.max(0L, now - lastFrameStartNanos);
            }
        }

        private void recordRequest(boolean shadowPass) {
            pass(shadowPass).requestsThisFrame++;
        }

        private void recordBucket(boolean shadowPass) {
            pass(shadowPass).bucketsThisFrame++;
        }

        private void recordSubmission(boolean shadowPass, int vertexCount) {
            ShaftPassMetrics metrics = pass(shadowPass);
            metrics.instancesThisFrame++;
            metrics.submittedVerticesThisFrame += vertexCount;
        }

        private void recordUpload(boolean shadowPass, long bytes, long nanos) {
            ShaftPassMetrics metrics = pass(shadowPass);
            metrics.uploadedBytesThisFrame += bytes;
            metrics.buildUploadNanosThisFrame += nanos;
        }

        private void recordDraw(boolean shadowPass) {
            pass(shadowPass).drawCallsThisFrame++;
        }

        private ShaftPassMetrics pass(boolean shadowPass) {
            return shadowPass ? shadow : main;
        }

        /**
         * Logs the median of the last 200 frames and the 98th and 99.5th percentiles of up to
         * 1,000 frames, plus per-pass averages over this window's completed frames and per-frame
         * peaks. Nothing is logged when no frame completed, and idle passes only reset the window.
         */
        private void logAndResetWindow() {
            if (completedFramesThisWindow == 0L) {
                return;
            }
            if (main.isInactive() && shadow.isInactive()) {
                resetWindow();
                return;
            }
            long[] recentFrames = sortedRecent(frameTimesNanos, RECENT_P50_CAPACITY);
            long[] frameWindow = sortedRecent(frameTimesNanos, FRAME_TIME_CAPACITY);
            long[] recentRenderCpu = sortedRecent(renderCpuTimesNanos, RECENT_P50_CAPACITY);
            long[] renderCpuWindow = sortedRecent(renderCpuTimesNanos, FRAME_TIME_CAPACITY);
            StellarCreateOptimization.LOGGER.info(
                    "Persistent shaft frame metrics: samples={}, frameMs[p50Recent200={}, p98Window={}, p99.5Window={}], renderCpuMs[p50Recent200={}, p98Window={}, p99.5Window={}], mainAvg[requests={}, instances={}, buckets={}, vertices={}, draws={}, uploadKiB={}, buildUploadMs={}], mainPeak[requests={}, instances={}, buckets={}, vertices={}, draws={}, uploadKiB={}, buildUploadMs={}], shadowAvg[requests={}, instances={}, buckets={}, vertices={}, draws={}, uploadKiB={}, buildUploadMs={}], shadowPeak[requests={}, instances={}, buckets={}, vertices={}, draws={}, uploadKiB={}, buildUploadMs={}]",
                    frameTimeCount,
                    milliseconds(percentile(recentFrames, 0.50D)),
                    milliseconds(percentile(frameWindow, 0.98D)),
                    milliseconds(percentile(frameWindow, 0.995D)),
                    milliseconds(percentile(recentRenderCpu, 0.50D)),
                    milliseconds(percentile(renderCpuWindow, 0.98D)),
                    milliseconds(percentile(renderCpuWindow, 0.995D)),
                    main.averageRequests(completedFramesThisWindow),
                    main.averageInstances(completedFramesThisWindow),
                    main.averageBuckets(completedFramesThisWindow),
                    main.averageVertices(completedFramesThisWindow),
                    main.averageDraws(completedFramesThisWindow),
                    main.averageUploadBytes(completedFramesThisWindow) / 1024.0D,
                    main.averageBuildUploadNanos(completedFramesThisWindow) / 1_000_000.0D,
                    main.peakRequests,
                    main.peakInstances,
                    main.peakBuckets,
                    main.peakSubmittedVertices,
                    main.peakDrawCalls,
                    main.peakUploadedBytes / 1024.0D,
                    main.peakBuildUploadNanos / 1_000_000.0D,
                    shadow.averageRequests(completedFramesThisWindow),
                    shadow.averageInstances(completedFramesThisWindow),
                    shadow.averageBuckets(completedFramesThisWindow),
                    shadow.averageVertices(completedFramesThisWindow),
                    shadow.averageDraws(completedFramesThisWindow),
                    shadow.averageUploadBytes(completedFramesThisWindow) / 1024.0D,
                    shadow.averageBuildUploadNanos(completedFramesThisWindow) / 1_000_000.0D,
                    shadow.peakRequests,
                    shadow.peakInstances,
                    shadow.peakBuckets,
                    shadow.peakSubmittedVertices,
                    shadow.peakDrawCalls,
                    shadow.peakUploadedBytes / 1024.0D,
                    shadow.peakBuildUploadNanos / 1_000_000.0D
            );
            resetWindow();
        }

        // Copies the most recent samples out of the ring buffer and sorts them for percentile lookup.
        private long[] sortedRecent(long[] samples, int requestedCount) {
            // With cursor 5 and 200 samples the start is floorMod(5 - 200, 1000) = 805, reading
            // slots 805 to 999 then 0 to 4. Both rings are written together, so frameTimeCount
            // bounds either.
            int count = Math.min(frameTimeCount, requestedCount);
            long[] sorted = new long[count];
            int start = Math.floorMod(frameTimeCursor - count, FRAME_TIME_CAPACITY);
            for (int index = 0; index < count; index++) {
                sorted[index] = samples[(start + index) % FRAME_TIME_CAPACITY];
            }
            Arrays.sort(sorted);
            return sorted;
        }

        /**
         * Nearest-rank percentile: index ceil(n × q) - 1, clamped to the array. n = 200, q = 0.5
         * gives index 99; n = 1,000, q = 0.98 gives 979. An empty array yields 0.
         */
        private static long percentile(long[] sorted, double quantile) {
            if (sorted.length == 0) {
                return 0L;
            }
            int index = Math.min(sorted.length - 1, Math.max(0, (int) Math.ceil(sorted.length * quantile) - 1));
            return sorted[index];
        }

        private static double milliseconds(long nanos) {
            return nanos / 1_000_000.0D;
        }

        private void resetWindow() {
            completedFramesThisWindow = 0L;
            main.resetWindow();
            shadow.resetWindow();
        }

        /**
         * Full reset, including the ring and the start time, so the next finishFrame only records
         * a start.
         */
        private void reset() {
            Arrays.fill(frameTimesNanos, 0L);
            Arrays.fill(renderCpuTimesNanos, 0L);
            lastFrameStartNanos = 0L;
            renderCpuNanosThisFrame = 0L;
            frameTimeCursor = 0;
            frameTimeCount = 0;
            main.reset();
            shadow.reset();
            resetWindow();
        }
    }

    /**
     * One cached mesh and what its draws need: vertex buffer and byte size, kind flags that pick
     * the bucket and counters, the pass it was built for, replay recipes for exact rebuilds, the
     * frame of its last queued use and its budget lease. Once closed it is never drawn or matched
     * again.
     */
    private static final class CacheEntry {
        private final VertexBuffer vertexBuffer;
        private final long bytes;
        private final int vertexCount;
        private final boolean shaft;
        private final boolean rigidMachineInstance;
        private final boolean shadowPass;
        private final boolean deployer;
        private final boolean instanceLight;
        private final ColoredReplayMesh coloredReplayMesh;
        private final InstanceLightReplayMesh instanceLightReplayMesh;
        /**
         * Frame of the latest queueAndReset for this entry; 0 until first queued.
         */
        private long lastUsedFrame;
        private boolean closed;
        /**
         * Set after construction from the committed build ticket and released when the entry is
         * closed.
         */
        private RenderResourceBudget.Lease budget;

        private CacheEntry(
                VertexBuffer vertexBuffer,
                long bytes,
                int vertexCount,
                boolean shaft,
                boolean rigidMachineInstance,
                boolean shadowPass,
                boolean deployer,
                boolean instanceLight,
                ColoredReplayMesh coloredReplayMesh,
                InstanceLightReplayMesh instanceLightReplayMesh,
                RenderResourceBudget.Lease budget
        ) {
            this.vertexBuffer = vertexBuffer;
            this.bytes = bytes;
            this.vertexCount = vertexCount;
            this.shaft = shaft;
            this.rigidMachineInstance = rigidMachineInstance;
            this.shadowPass = shadowPass;
            this.deployer = deployer;
            this.instanceLight = instanceLight;
            this.coloredReplayMesh = coloredReplayMesh;
            this.instanceLightReplayMesh = instanceLightReplayMesh;
            this.budget = budget;
        }
    }

    /**
     * Counts for one pass: per-frame values, their window sums and the largest single-frame value
     * within the window.
     */
    private static final class ShaftPassMetrics {
        private long requestsThisFrame;
        private long instancesThisFrame;
        private long bucketsThisFrame;
        private long submittedVerticesThisFrame;
        private long drawCallsThisFrame;
        private long uploadedBytesThisFrame;
        private long buildUploadNanosThisFrame;
        private long requestsThisWindow;
        private long instancesThisWindow;
        private long bucketsThisWindow;
        private long submittedVerticesThisWindow;
        private long drawCallsThisWindow;
        private long uploadedBytesThisWindow;
        private long buildUploadNanosThisWindow;
        private long peakRequests;
        private long peakInstances;
        private long peakBuckets;
        private long peakSubmittedVertices;
        private long peakDrawCalls;
        private long peakUploadedBytes;
        private long peakBuildUploadNanos;

        /**
         * Ends a frame: adds its counts to the window sums, raises the peaks and zeroes the frame
         * counts.
         */
        private void finishFrame() {
            this.requestsThisWindow += this.requestsThisFrame;
            this.instancesThisWindow += this.instancesThisFrame;
            this.bucketsThisWindow += this.bucketsThisFrame;
            this.submittedVerticesThisWindow += this.submittedVerticesThisFrame;
            this.drawCallsThisWindow += this.drawCallsThisFrame;
            this.uploadedBytesThisWindow += this.uploadedBytesThisFrame;
            this.buildUploadNanosThisWindow += this.buildUploadNanosThisFrame;
            this.peakRequests = Math.max(this.peakRequests, this.requestsThisFrame);
            this.peakInstances = Math.max(this.peakInstances, this.instancesThisFrame);
            this.peakBuckets = Math.max(this.peakBuckets, this.bucketsThisFrame);
            this.peakSubmittedVertices = Math.max(this.peakSubmittedVertices, this.submittedVerticesThisFrame);
            this.peakDrawCalls = Math.max(this.peakDrawCalls, this.drawCallsThisFrame);
            this.peakUploadedBytes = Math.max(this.peakUploadedBytes, this.uploadedBytesThisFrame);
            this.peakBuildUploadNanos = Math.max(this.peakBuildUploadNanos, this.buildUploadNanosThisFrame);
            this.resetFrame();
        }

        /**
         * Idle for logging when no requests, instances or upload bytes were recorded in the
         * window.
         */
        private boolean isInactive() {
            return this.requestsThisWindow == 0L
                && this.instancesThisWindow == 0L
                && this.uploadedBytesThisWindow == 0L;
        }

        private double averageRequests(long frames) {
            return average(this.requestsThisWindow, frames);
        }

        private double averageInstances(long frames) {
            return average(this.instancesThisWindow, frames);
        }

        private double averageBuckets(long frames) {
            return average(this.bucketsThisWindow, frames);
        }

        private double averageVertices(long frames) {
            return average(this.submittedVerticesThisWindow, frames);
        }

        private double averageDraws(long frames) {
            return average(this.drawCallsThisWindow, frames);
        }

        private double averageUploadBytes(long frames) {
            return average(this.uploadedBytesThisWindow, frames);
        }

        private double averageBuildUploadNanos(long frames) {
            return average(this.buildUploadNanosThisWindow, frames);
        }

        /**
         * Average per completed frame, or 0 when none completed.
         */
        private static double average(long total, long frames) {
            return frames == 0L ? 0.0 : (double)total / (double)frames;
        }

        private void resetFrame() {
            this.requestsThisFrame = 0L;
            this.instancesThisFrame = 0L;
            this.bucketsThisFrame = 0L;
            this.submittedVerticesThisFrame = 0L;
            this.drawCallsThisFrame = 0L;
            this.uploadedBytesThisFrame = 0L;
            this.buildUploadNanosThisFrame = 0L;
        }

        private void resetWindow() {
            this.requestsThisWindow = 0L;
            this.instancesThisWindow = 0L;
            this.bucketsThisWindow = 0L;
            this.submittedVerticesThisWindow = 0L;
            this.drawCallsThisWindow = 0L;
            this.uploadedBytesThisWindow = 0L;
            this.buildUploadNanosThisWindow = 0L;
            this.peakRequests = 0L;
            this.peakInstances = 0L;
            this.peakBuckets = 0L;
            this.peakSubmittedVertices = 0L;
            this.peakDrawCalls = 0L;
            this.peakUploadedBytes = 0L;
            this.peakBuildUploadNanos = 0L;
        }

        private void reset() {
            this.resetFrame();
            this.resetWindow();
        }
    }

    /**
     * Pending instances for one owner and RenderType, split by how they are drawn: full poses one
     * by one, compact poses instanced, raw-light instances, and colored instances, each keyed by
     * cache entry in first-queued order. attached turns false once the queue is flushed or
     * discarded, telling queueFor not to add to it.
     */
    private static final class DrawQueue {
        private final LinkedHashMap<CacheEntry, PackedInstanceBucket> drawsByEntry = new LinkedHashMap<CacheEntry, PackedInstanceBucket>();
        private final LinkedHashMap<CacheEntry, PackedInstanceBucket> packedDrawsByEntry = new LinkedHashMap<CacheEntry, PackedInstanceBucket>();
        private final LinkedHashMap<CacheEntry, PackedInstanceBucket> lightDrawsByEntry = new LinkedHashMap<CacheEntry, PackedInstanceBucket>();
        private final LinkedHashMap<CacheEntry, PackedInstanceBucket> coloredDrawsByEntry = new LinkedHashMap<CacheEntry, PackedInstanceBucket>();
        private boolean attached = true;

        private boolean isEmpty() {
            return this.drawsByEntry.isEmpty()
                && this.packedDrawsByEntry.isEmpty()
                && this.lightDrawsByEntry.isEmpty()
                && this.coloredDrawsByEntry.isEmpty();
        }

        private void detach() {
            this.attached = false;
        }

        private void attach() {
            this.attached = true;
        }

        /**
         * Used by isPending to keep retired entries open while this queue may still draw them.
         */
        private boolean references(CacheEntry entry) {
            return this.drawsByEntry.containsKey(entry)
                || this.packedDrawsByEntry.containsKey(entry)
                || this.lightDrawsByEntry.containsKey(entry)
                || this.coloredDrawsByEntry.containsKey(entry);
        }

        /**
         * Returns every bucket's array to the pool and empties all four maps; buckets already
         * recycled are skipped by recycle itself.
         */
        private void recyclePackedInstances() {
            for (PackedInstanceBucket instances : this.drawsByEntry.values()) {
                instances.recycle();
            }
            for (PackedInstanceBucket instances : this.packedDrawsByEntry.values()) {
                instances.recycle();
            }
            for (PackedInstanceBucket instances : this.lightDrawsByEntry.values()) {
                instances.recycle();
            }
            for (PackedInstanceBucket instances : this.coloredDrawsByEntry.values()) {
                instances.recycle();
            }
            this.drawsByEntry.clear();
            this.packedDrawsByEntry.clear();
            this.lightDrawsByEntry.clear();
            this.coloredDrawsByEntry.clear();
        }
    }

    /**
     * Growable float array of packed instances for one entry. Instances are appended at floatCount
     * and consumed from firstFloat, so the range from firstFloat to floatCount holds the live
     * instances and instanceCount counts them. Array and lease come from the pool and go back on
     * recycle, after which data is null and the bucket must not be used.
     */
    private static final class PackedInstanceBucket {
        private final int strideFloats;
        private final boolean colored;
        private final boolean light;
        private float[] data;
        private int firstFloat;
        private int floatCount;
        private int instanceCount;
        private RenderResourceBudget.Lease budget;

        private PackedInstanceBucket(int strideFloats, boolean colored, boolean light, float[] data, RenderResourceBudget.Lease budget) {
            this.strideFloats = strideFloats;
            this.colored = colored;
            this.light = light;
            this.data = data;
            this.budget = budget;
        }

        /**
         * Starts with a pooled array of at least one stride; null when the budget refuses.
         */
        private static PackedInstanceBucket create(int strideFloats, boolean colored, boolean light) {
            PooledInstanceArray storage = PersistentKineticVboCache.acquirePackedInstanceArray(strideFloats);
            if (storage == null) {
                return null;
            }
            return new PackedInstanceBucket(strideFloats, colored, light, storage.data, storage.budget);
        }

        /**
         * Stores one instance: the full 4×4 pose for uncolored non-light 16-float buckets,
         * otherwise the compact 12-float pose, then four RGBA floats for colored buckets or the
         * low and high 16 bits of the packed light for light buckets. Returns false when the array
         * cannot grow.
         */
        private boolean add(Matrix4f pose, int argb, int packedLight) {
            if (this.floatCount > Integer.MAX_VALUE - this.strideFloats
                || !this.ensureCapacity(this.floatCount + this.strideFloats)) {
                return false;
            }
            int offset = this.floatCount;
            if (!this.colored && !this.light && this.strideFloats == FULL_POSE_FLOATS) {
                this.data[offset++] = pose.m00();
                this.data[offset++] = pose.m01();
                this.data[offset++] = pose.m02();
                this.data[offset++] = pose.m03();
                this.data[offset++] = pose.m10();
                this.data[offset++] = pose.m11();
                this.data[offset++] = pose.m12();
                this.data[offset++] = pose.m13();
                this.data[offset++] = pose.m20();
                this.data[offset++] = pose.m21();
                this.data[offset++] = pose.m22();
                this.data[offset++] = pose.m23();
                this.data[offset++] = pose.m30();
                this.data[offset++] = pose.m31();
                this.data[offset++] = pose.m32();
                this.data[offset++] = pose.m33();
            } else {
                // Compact affine form: each basis column followed by one translation component.
                this.data[offset++] = pose.m00();
                this.data[offset++] = pose.m01();
                this.data[offset++] = pose.m02();
                this.data[offset++] = pose.m30();
                this.data[offset++] = pose.m10();
                this.data[offset++] = pose.m11();
                this.data[offset++] = pose.m12();
                this.data[offset++] = pose.m31();
                this.data[offset++] = pose.m20();
                this.data[offset++] = pose.m21();
                this.data[offset++] = pose.m22();
                this.data[offset++] = pose.m32();
            }
            // ARGB is stored as R, G, B, A in 0..1: 0x80FF4000 becomes 1.0, 0.251, 0.0 and 0.502.
            if (this.colored) {
                this.data[offset++] = ((argb >>> 16) & 0xFF) / 255.0f;
                this.data[offset++] = ((argb >>> 8) & 0xFF) / 255.0f;
                this.data[offset++] = (argb & 0xFF) / 255.0f;
                this.data[offset++] = (argb >>> 24 & 0xFF) / 255.0f;
            } else if (this.light) {
                this.data[offset++] = packedLight & 0xFFFF;
                this.data[offset++] = packedLight >>> 16 & 0xFFFF;
            }
            this.floatCount = offset;
            ++this.instanceCount;
            return true;
        }

        /**
         * Copies only live instances, so consumed ones are not uploaded.
         */
        private void copyTo(FloatBuffer target) {
            target.put(this.data, this.firstFloat, this.floatCount - this.firstFloat);
        }

        /**
         * Rebuilds the first live pose: full poses are read back directly; the compact form
         * restores the three stored basis columns, takes translation from the fourth float of each
         * vector and sets the last row to 0, 0, 0, 1.
         */
        private void firstPose(Matrix4f target) {
            int offset = this.firstFloat;
            if (!this.colored && !this.light && this.strideFloats == FULL_POSE_FLOATS) {
                target.set(
                    this.data[offset], this.data[offset + 1], this.data[offset + 2], this.data[offset + 3],
                    this.data[offset + 4], this.data[offset + 5], this.data[offset + 6], this.data[offset + 7],
                    this.data[offset + 8], this.data[offset + 9], this.data[offset + 10], this.data[offset + 11],
                    this.data[offset + 12], this.data[offset + 13], this.data[offset + 14], this.data[offset + 15]);
                return;
            }
            target.set(
                this.data[offset], this.data[offset + 1], this.data[offset + 2], 0.0f,
                this.data[offset + 4], this.data[offset + 5], this.data[offset + 6], 0.0f,
                this.data[offset + 8], this.data[offset + 9], this.data[offset + 10], 0.0f,
                this.data[offset + 3], this.data[offset + 7], this.data[offset + 11], 1.0f);
        }

        /**
         * Reads the RGBA floats after the 12 pose floats, rounds each back to 0..255 and repacks
         * them as ARGB.
         */
        private int firstColor() {
            int offset = this.firstFloat + 12;
            int red = Math.round(this.data[offset] * 255.0f);
            int green = Math.round(this.data[offset + 1] * 255.0f);
            int blue = Math.round(this.data[offset + 2] * 255.0f);
            int alpha = Math.round(this.data[offset + 3] * 255.0f);
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        /**
         * Reassembles the packed light from its two stored 16-bit halves.
         */
        private int firstPackedLight() {
            int offset = this.firstFloat + 12;
            return (int)this.data[offset] | (int)this.data[offset + 1] << 16;
        }

        /**
         * Advances past the first instance without moving data; the space is reclaimed when the
         * array next grows or is recycled.
         */
        private void consumeFirst() {
            this.firstFloat += this.strideFloats;
            --this.instanceCount;
        }

        /**
         * Removes the most recently added instance and throws when no live instance remains.
         */
        private void removeLast() {
            if (this.instanceCount == 0 || this.floatCount - this.firstFloat < this.strideFloats) {
                throw new IllegalStateException("No queued kinetic instance to roll back");
            }
            this.floatCount -= this.strideFloats;
            --this.instanceCount;
        }

        /**
         * Grows by doubling the current length until it holds required floats, or to exactly
         * required once doubling would overflow, and moves only the live range to the start of the
         * new array. A 16-float array needing 24 gets an array of at least 32. Returns false,
         * unchanged, when no array can be obtained.
         */
        private boolean ensureCapacity(int required) {
            if (required <= this.data.length) {
                return true;
            }
            int capacity = this.data.length;
            while (capacity < required) {
                if (capacity > Integer.MAX_VALUE / 2) {
                    capacity = required;
                    break;
                }
                capacity *= 2;
            }
            PooledInstanceArray replacement = PersistentKineticVboCache.acquirePackedInstanceArray(capacity);
            if (replacement == null) {
                return false;
            }
            float[] previousData = this.data;
            RenderResourceBudget.Lease previousBudget = this.budget;
            try {
                System.arraycopy(this.data, this.firstFloat, replacement.data, 0, this.floatCount - this.firstFloat);
                this.floatCount -= this.firstFloat;
                this.firstFloat = 0;
                this.data = replacement.data;
                this.budget = replacement.budget;
            } catch (Throwable throwable) {
                PersistentKineticVboCache.releasePackedInstanceArray(replacement.data, replacement.budget);
                throw throwable;
            }
            PersistentKineticVboCache.releasePackedInstanceArray(previousData, previousBudget);
            return true;
        }

        /**
         * Idempotent: returns the array and lease to the pool and zeroes the counters.
         */
        private void recycle() {
            if (this.data == null) {
                return;
            }
            PersistentKineticVboCache.releasePackedInstanceArray(this.data, this.budget);
            this.data = null;
            this.instanceCount = 0;
            this.floatCount = 0;
            this.firstFloat = 0;
            this.budget = null;
        }
    }

    /**
     * Small per-block-entity lookup checked before CACHE: 16 general slots filled round-robin, and
     * per pass a few direct slots (2, or 3 for the shared spout set) holding at most one entry per
     * model. Slots whose entry closed or whose model was collected are cleared or reused during
     * lookups.
     */
    private static final class MachineHandles {
        private static final int CAPACITY = 16;
        private final int directSlotsPerPass;
        private final HandleKey[] keys = new HandleKey[CAPACITY];
        private final CacheEntry[] entries = new CacheEntry[CAPACITY];
        private final HandleKey[] directKeys;
        private final CacheEntry[] directEntries;
        /**
         * Round-robin cursor per pass into that pass's direct slots.
         */
        private final int[] nextDirectReplacement = new int[2];
        private int nextReplacement;

        private MachineHandles() {
            this(2);
        }

        private MachineHandles(int directSlotsPerPass) {
            this.directSlotsPerPass = directSlotsPerPass;
            this.directKeys = new HandleKey[directSlotsPerPass * 2];
            this.directEntries = new CacheEntry[directSlotsPerPass * 2];
        }

        private CacheEntry findDirect(
            SuperByteBuffer model,
            BlockState state,
            BlockState material,
            int packedLight,
            boolean shadowPass,
            boolean instanceLight,
            KineticIrisVboBuilder.Layout layout,
            int renderedEntity,
            int renderedBlockEntity,
            int renderedItem,
            long generation
        ) {
            // Shadow-pass slots follow the main-pass slots.
            int start = shadowPass ? this.directSlotsPerPass : 0;
            for (int index = start; index < start + this.directSlotsPerPass; ++index) {
                HandleKey key = this.directKeys[index];
                CacheEntry entry = this.directEntries[index];
                if (key == null || entry == null) {
                    continue;
                }
                if (!entry.closed && key.model.get() != null) {
                    if (key.matches(model, state, material, packedLight, shadowPass, instanceLight, layout, renderedEntity, renderedBlockEntity, renderedItem, generation)) {
                        return entry;
                    }
                } else {
                    this.directKeys[index] = null;
                    this.directEntries[index] = null;
                }
            }
            return null;
        }

        /**
         * Direct slots first; a general-slot match is promoted into the direct slots of its pass.
         */
        private CacheEntry find(CacheKey key) {
            CacheEntry direct = this.findDirect(
                key.model,
                key.state,
                key.material,
                key.packedLight,
                key.shadowPass,
                key.instanceLight,
                key.layout,
                key.renderedIds.entity(),
                key.renderedIds.blockEntity(),
                key.renderedIds.item(),
                key.generation);
            if (direct != null) {
                return direct;
            }
            for (int index = 0; index < CAPACITY; ++index) {
                HandleKey handleKey = this.keys[index];
                CacheEntry entry = this.entries[index];
                if (handleKey == null || entry == null) {
                    continue;
                }
                if (!entry.closed && handleKey.model.get() != null) {
                    if (handleKey.matches(key)) {
                        this.rememberDirect(handleKey, entry);
                        return entry;
                    }
                } else {
                    this.keys[index] = null;
                    this.entries[index] = null;
                }
            }
            return null;
        }

        /**
         * Updates a slot that already matches the key, else fills the first empty or stale slot,
         * else overwrites the round-robin slot; the cursor then points after the slot written.
         * Every write is mirrored into the direct slots.
         */
        private void remember(CacheKey key, CacheEntry entry) {
            int reusable = -1;
            for (int index = 0; index < CAPACITY; ++index) {
                HandleKey handleKey = this.keys[index];
                CacheEntry existing = this.entries[index];
                if (handleKey != null && existing != null && !existing.closed && handleKey.matches(key)) {
                    this.entries[index] = entry;
                    this.rememberDirect(handleKey, entry);
                    return;
                }
                if (reusable < 0 && (handleKey == null || existing == null || existing.closed || handleKey.model.get() == null)) {
                    reusable = index;
                }
            }
            int index = reusable >= 0 ? reusable : this.nextReplacement;
            HandleKey handleKey = new HandleKey(key);
            this.keys[index] = handleKey;
            this.entries[index] = entry;
            this.rememberDirect(handleKey, entry);
            this.nextReplacement = (index + 1) % CAPACITY;
        }

        /**
         * In this pass's block, replaces the slot holding the same model, else fills the first
         * empty or stale slot, else the round-robin slot. With 2 slots per pass and a full shadow
         * block, cursor 0 writes slot 2 and moves to 1.
         */
        private void rememberDirect(HandleKey key, CacheEntry entry) {
            int pass = key.shadowPass ? 1 : 0;
            int start = pass * this.directSlotsPerPass;
            int reusable = -1;
            SuperByteBuffer model = key.model.get();
            for (int index = start; index < start + this.directSlotsPerPass; ++index) {
                HandleKey directKey = this.directKeys[index];
                CacheEntry directEntry = this.directEntries[index];
                if (directKey != null && directEntry != null && !directEntry.closed && directKey.model.get() == model) {
                    this.directKeys[index] = key;
                    this.directEntries[index] = entry;
                    return;
                }
                if (reusable < 0 && (directKey == null || directEntry == null || directEntry.closed || directKey.model.get() == null)) {
                    reusable = index;
                }
            }
            int index = reusable >= 0 ? reusable : start + this.nextDirectReplacement[pass];
            this.directKeys[index] = key;
            this.directEntries[index] = entry;
            this.nextDirectReplacement[pass] = (index - start + 1) % this.directSlotsPerPass;
        }
    }

    /**
     * CacheKey copy whose model is held through a WeakReference, so handles kept on block entities
     * do not keep the model reachable; once the model is collected the key never matches a live
     * model.
     */
    private static final class HandleKey {
        private final WeakReference<SuperByteBuffer> model;
        private final BlockState state;
        private final BlockState material;
        private final int packedLight;
        private final boolean shadowPass;
        private final boolean instanceLight;
        private final KineticIrisVboBuilder.Layout layout;
        private final KineticIrisVboBuilder.RenderedIds renderedIds;
        private final long generation;

        private HandleKey(CacheKey key) {
            this.model = new WeakReference<SuperByteBuffer>(key.model);
            this.state = key.state;
            this.material = key.material;
            this.packedLight = key.packedLight;
            this.shadowPass = key.shadowPass;
            this.instanceLight = key.instanceLight;
            this.layout = key.layout;
            this.renderedIds = key.renderedIds;
            this.generation = key.generation;
        }

        private boolean matches(CacheKey key) {
            return this.model.get() == key.model
                && this.state == key.state
                && this.material == key.material
                && this.packedLight == key.packedLight
                && this.shadowPass == key.shadowPass
                && this.instanceLight == key.instanceLight
                && this.layout == key.layout
                && this.renderedIds.equals(key.renderedIds)
                && this.generation == key.generation;
        }

        /**
         * Same test as matches(CacheKey) on separate values, used by direct lookups that build no
         * key.
         */
        private boolean matches(
            SuperByteBuffer model,
            BlockState state,
            BlockState material,
            int packedLight,
            boolean shadowPass,
            boolean instanceLight,
            KineticIrisVboBuilder.Layout layout,
            int renderedEntity,
            int renderedBlockEntity,
            int renderedItem,
            long generation
        ) {
            return this.model.get() == model
                && this.state == state
                && this.material == material
                && this.packedLight == packedLight
                && this.shadowPass == shadowPass
                && this.instanceLight == instanceLight
                && this.layout == layout
                && this.renderedIds.entity() == renderedEntity
                && this.renderedIds.blockEntity() == renderedBlockEntity
                && this.renderedIds.item() == renderedItem
                && this.generation == generation;
        }
    }

    /**
     * Key of the global cache. Model, state and material compare by identity, renderedIds by
     * equals, and generation makes keys from before a world clear or pack change unequal to
     * current ones. The hash is built from identity hashes once, since every field is final.
     */
    private static final class CacheKey {
        private final SuperByteBuffer model;
        private final BlockState state;
        private final BlockState material;
        private final int packedLight;
        private final boolean shadowPass;
        private final boolean instanceLight;
        private final KineticIrisVboBuilder.Layout layout;
        private final KineticIrisVboBuilder.RenderedIds renderedIds;
        private final long generation;
        private final int hash;

        private CacheKey(
            SuperByteBuffer model,
            BlockState state,
            BlockState material,
            int packedLight,
            boolean shadowPass,
            boolean instanceLight,
            KineticIrisVboBuilder.Layout layout,
            KineticIrisVboBuilder.RenderedIds renderedIds,
            long generation
        ) {
            this.model = model;
            this.state = state;
            this.material = material;
            this.packedLight = packedLight;
            this.shadowPass = shadowPass;
            this.instanceLight = instanceLight;
            this.layout = layout;
            this.renderedIds = renderedIds;
            this.generation = generation;
            int result = System.identityHashCode(model);
            result = 31 * result + System.identityHashCode(state);
            result = 31 * result + System.identityHashCode(material);
            result = 31 * result + packedLight;
            result = 31 * result + Boolean.hashCode(shadowPass);
            result = 31 * result + Boolean.hashCode(instanceLight);
            result = 31 * result + layout.hashCode();
            result = 31 * result + renderedIds.hashCode();
            this.hash = 31 * result + Long.hashCode(generation);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CacheKey)) {
                return false;
            }
            CacheKey key = (CacheKey)other;
            return this.model == key.model
                && this.state == key.state
                && this.material == key.material
                && this.packedLight == key.packedLight
                && this.shadowPass == key.shadowPass
                && this.instanceLight == key.instanceLight
                && this.layout == key.layout
                && this.renderedIds.equals(key.renderedIds)
                && this.generation == key.generation;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }
}
