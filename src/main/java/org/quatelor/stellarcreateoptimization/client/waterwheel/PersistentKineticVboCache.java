package org.quatelor.stellarcreateoptimization.client.waterwheel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class PersistentKineticVboCache {

    /**
     * Pairs a pooled float array with the budget lease that accounts for it.
     */
    private record PooledInstanceArray(float[] data, RenderResourceBudget.Lease budget) {
    }

    /**
     * Includes the cache generation, so variants seen before a generation change count as separate
     * keys.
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

    private static final float MATRIX_EPSILON = 0.0001F;
    private static final long STATS_LOG_INTERVAL_NANOS = 5_000_000_000L;
    private static final int SHAFT_INSTANCE_FLOATS = 12;
    private static final int LIGHT_INSTANCE_FLOATS = 14;
    private static final int FULL_POSE_FLOATS = 16;
    /**
     * Each stride is its float count times 4 bytes: 12 floats give 48, 14 give 56, and 16 give 64.
     */
    private static final int SHAFT_INSTANCE_STRIDE_BYTES = 48;
    private static final int LIGHT_INSTANCE_STRIDE_BYTES = 56;
    private static final int COLORED_INSTANCE_FLOATS = 16;
    private static final int COLORED_INSTANCE_STRIDE_BYTES = 64;
    private static final int PACKED_INSTANCE_INITIAL_CAPACITY = 16;
    private static final int PACKED_INSTANCE_POOL_LIMIT = 8;
    /**
     * The limit is counted in floats: 4194304 floats take 16777216 bytes.
     */
    private static final int PACKED_INSTANCE_POOL_MAX_FLOATS = 4194304;
    private static final int MAX_TRACKED_LIGHT_BASES = 1024;
    private static final int MAX_TRACKED_LIGHT_VARIANTS_PER_BASE = 256;
    private static final Matrix4f IDENTITY_POSE = new Matrix4f();
    private static final Matrix3f IDENTITY_NORMAL = new Matrix3f();
    /**
     * Access-ordered map (third argument true), so every get moves an entry to the tail and
     * iteration runs from least to most recently used. Eviction from the head therefore drops the
     * coldest entries first.
     */
    private static final LinkedHashMap<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(128, 0.75F, true);
    private static final IdentityHashMap<TemplateMesh, SuperByteBuffer> CHAIN_WHEEL_MODEL_KEYS = new IdentityHashMap<>();
    private static final IdentityHashMap<Object, LinkedHashMap<RenderType, DrawQueue>> QUEUED_DRAWS = new IdentityHashMap<>();
    private static final IdentityHashMap<DrawQueue, Boolean> FLUSHING_DRAWS = new IdentityHashMap<>();
    private static final IdentityHashMap<CacheEntry, Boolean> RETIRED_ENTRIES = new IdentityHashMap<>();
    /**
     * Also access-ordered, so the most recently observed light bases sit at the tail.
     */
    private static final LinkedHashMap<LightVariantKey, IntOpenHashSet> PACKED_LIGHT_VARIANTS = new LinkedHashMap<>(128,
            0.75F, true);
    private static final CacheStats STATS = new CacheStats();
    private static final ShaftMetrics SHAFT_METRICS = new ShaftMetrics();
    private static final ArrayDeque<PooledInstanceArray> PACKED_INSTANCE_ARRAY_POOL = new ArrayDeque<>();
    private static final Matrix4f INSTANCE_POSE_SCRATCH = new Matrix4f();
    private static long pooledInstanceFloats;
    private static MachineHandles spoutHandles = new MachineHandles(3);
    private static long frame = 1L;
    private static long contextEpoch = 1L;
    private static long generation = 1L;
    private static long cachedBytes;
    private static long externalMeshBytes;
    private static long uploadNanosThisFrame;
    private static long nextStatsLogNanos = System.nanoTime() + STATS_LOG_INTERVAL_NANOS;
    private static long observedPackedLightVariants;
    private static long untrackedPackedLightObservations;
    private static int maxPackedLightVariantsPerBase;
    private static boolean packedLightVariantsTruncated;
    /**
     * Starts below any frame value, since frame begins at 1.
     */
    private static long lastShaderPackCheckFrame = Long.MIN_VALUE;
    private static String shaderPackName;
    private static boolean shaderPackKnown;
    private static boolean shaderPackActive;
    private static boolean disabledUntilReload;
    private static boolean failureLogged;
    private static BuildSession activeBuild;
    private static MeshBudgetLease activeExternalBuildLease;
    private static int shaftInstanceBufferId;
    private static FloatBuffer shaftInstanceData;
    private static RenderResourceBudget.Lease shaftInstanceCpuBudget;
    private static RenderResourceBudget.Lease shaftInstanceGpuBudget;
    private static long shaftInstanceGpuBytes;

    private PersistentKineticVboCache() {
    }

    public static void beginFrame() {
        // The epoch must advance before anything else this frame, so buffer contexts captured last
        // frame are already stale when new captures begin.
        advanceContextEpoch();
        if (!disabledUntilReload) {
            discardQueuedDraws();
        }

        SHAFT_METRICS.finishFrame(System.nanoTime());
        maybeLogStatistics();
        shaderPackActive = ShadersModHelper.isShaderPackInUse();
        frame++;
        // Once the counter reaches Long.MAX_VALUE it restarts at 1. Cached entries are cleared
        // first so frame numbers stamped before the wrap cannot compare as newer than later ones.
        if (frame == Long.MAX_VALUE) {
            if (!disabledUntilReload) {
                clearEntries();
            }
            frame = 1L;
        }
        refreshShaderPackGeneration();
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
     * The epoch goes up every frame, so a context bound in an earlier frame stops matching in
     * currentBufferContext. On wrap-around, zero is skipped and never used as an epoch.
     */
    private static void advanceContextEpoch() {
        contextEpoch++;
        if (contextEpoch == 0L) {
            contextEpoch = 1L;
        }
    }

    public static void endFrame() {
        SHAFT_METRICS.endFrame(System.nanoTime());
    }

    private static void maybeLogStatistics() {
        long now = System.nanoTime();
        // The next deadline is measured from now, not from the old deadline. After a long stall,
        // this logs once instead of catching up on every missed window.
        if (now < nextStatsLogNanos) {
            return;
        }

        nextStatsLogNanos = now + STATS_LOG_INTERVAL_NANOS;
        logStatistics();
    }

    private static void logStatistics() {
        // An idle window is discarded without logging, but its counters are still reset.
        if (STATS.isInactive()) {
            SHAFT_METRICS.resetWindow();
            resetPackedLightVariantWindow();
            return;
        }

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

    private static void resetDiagnostics() {
        STATS.reset();
        SHAFT_METRICS.reset();
        resetPackedLightVariantWindow();
        // Restarts the log interval, so the next report covers a full window after the reset.
        nextStatsLogNanos = System.nanoTime() + STATS_LOG_INTERVAL_NANOS;
    }

    private static void resetPackedLightVariantWindow() {
        PACKED_LIGHT_VARIANTS.clear();
        observedPackedLightVariants = 0L;
        untrackedPackedLightObservations = 0L;
        maxPackedLightVariantsPerBase = 0;
        packedLightVariantsTruncated = false;
    }

    public static void captureBufferContext(
            Object owner,
            RenderType renderType,
            VertexConsumer consumer
    ) {
        // Only consumers that implement the context access interface take part. When the cache is
        // disabled or no shader pack is active, any earlier binding is cleared so it cannot be
        // picked up later.
        if (consumer instanceof PersistentKineticBufferContextAccess context) {
            if (disabledUntilReload || !shaderPackActive) {
                context.stellar$clearPersistentKineticContext();
                return;
            }

            context.stellar$bindPersistentKineticContext(owner, renderType, contextEpoch);
        }
    }

    /**
     * Returns null unless the consumer was bound during the current context epoch.
     */
    public static PersistentKineticBufferContextAccess currentBufferContext(VertexConsumer consumer) {
        if (consumer instanceof PersistentKineticBufferContextAccess context
                && context.stellar$hasPersistentKineticContext(contextEpoch)) {
            return context;
        }
        return null;
    }

    /**
     * External meshes may use half of the cache budget. For example, a maxCacheBytes of 268435456
     * allows 134217728 external bytes.
     */
    public static long externalMeshBudget() {
        return StellarClientConfig.waterWheelVbo().maxCacheBytes() / 2L;
    }

    public static MeshBudgetLease reserveExternalMesh(
            long bytes,
            boolean reclaimColdSharedEntries
    ) {
        StellarClientConfig.WaterWheelVboSettings settings =
                StellarClientConfig.waterWheelVbo();
        long scratchBytes = buildScratchBytes(bytes);
        // Zero or negative sizes are refused. A request is also refused if it would exceed the
        // external half of the budget, if this frame's upload time is used up, or if the global
        // budget will not start the build.
        if (bytes <= 0L
                || bytes > externalMeshBudget() - externalMeshBytes
                || uploadNanosThisFrame >= settings.maxUploadNanosPerFrame()
                || !RenderResourceBudget.canStartBuild(bytes, 0L, scratchBytes)) {
            return null;
        }

        // External meshes and cached entries share maxCacheBytes. If the new bytes would go over
        // it, the reservation only proceeds when the caller allows reclaiming and makeRoom
        // succeeds.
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
        // Only one external build lease may be pending at a time. The ticket was already acquired,
        // so it is closed here to hand its reservation back before refusing.
        if (activeExternalBuildLease != null) {
            ticket.close();
            return null;
        }
        externalMeshBytes += bytes;
        MeshBudgetLease lease = new MeshBudgetLease(bytes, ticket);
        activeExternalBuildLease = lease;
        return lease;
    }

    public static boolean hasExternalBuildTime() {
        return uploadNanosThisFrame
                < StellarClientConfig.waterWheelVbo().maxUploadNanosPerFrame();
    }

    /**
     * This closes the pending build. The elapsed time is clamped at zero before it is added to the
     * frame's upload time. The lease is cleared before finishBuild, so a new reservation can start
     * even if committing fails.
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
     * Tracks bytes counted in externalMeshBytes. A bytes value of 0 marks the lease as closed, so
     * a second close does nothing.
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
         * Turns the build ticket into a retained lease that is held until close. It only acts
         * once, while the ticket is still open.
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
            if (activeExternalBuildLease == this) {
                activeExternalBuildLease = null;
            }
            // Gives the bytes back to the shared external total, whether or not the build was ever
            // committed.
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

    public interface RigidInstanceBatch {
        VertexBuffer mesh();

        int instanceCount();

        void copyInstancesTo(FloatBuffer buffer);

        void markDrawn();
    }

    public static boolean hasQueued(Object owner, RenderType type) {
        LinkedHashMap<RenderType, DrawQueue> ownerQueues = QUEUED_DRAWS.get(owner);
        DrawQueue queue = ownerQueues == null ? null : ownerQueues.get(type);
        return queue != null && !queue.isEmpty();
    }

    public static void drawQueued(Object owner, RenderType renderType) throws Throwable {
        LinkedHashMap<RenderType, DrawQueue> ownerQueues = QUEUED_DRAWS.get(owner);
        if (ownerQueues == null) {
            return;
        }

        // The queue is taken out of the owner's map before drawing. A failing draw then cannot be
        // replayed, and draws queued during the flush go into a fresh queue.
        DrawQueue queue = ownerQueues.remove(renderType);
        if (queue != null) {
            queue.detach();
        }
        // Owners with no queues left are dropped, so QUEUED_DRAWS does not keep finished owners.
        if (ownerQueues.isEmpty()) {
            QUEUED_DRAWS.remove(owner);
        }
        if (queue == null) {
            return;
        }

        // Marks the queue as being flushed. Cache entries retired meanwhile are only released in
        // the finally block after the mark is removed.
        FLUSHING_DRAWS.put(queue, Boolean.TRUE);
        try {
            if (!queue.isEmpty()) {
                drawQueuedInternal(queue);
            }
        } catch (Throwable throwable) {
            disableUntilReload("accepted cached kinetic draw or exact replay failed", throwable);
            throw throwable;
        } finally {
            // The nested finally clears the flushing mark and releases retired entries even if
            // recycling the instance arrays throws.
            try {
                queue.recyclePackedInstances();
            } finally {
                FLUSHING_DRAWS.remove(queue);
                releaseRetiredEntries();
            }
        }
    }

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

}
