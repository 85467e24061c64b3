package org.quatelor.stellarcreateoptimization.client.waterwheel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.Arrays;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class PersistentKineticVboCache {
    // Build session currently in progress; BuildScope restores the previous one on close.
    private static BuildSession activeBuild;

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
                // NOT_WATER_WHEEL and ELIGIBLE land here and are not counted. A new Eligibility
                // value also falls here silently unless it gets its own counter and case.
                default -> {
                }
            }
        }

        /**
         * Only request, hit, miss and build counters decide inactivity. Fallback and upload
         * counters alone never mark the stats as active.
         */
        private boolean isInactive() {
            return waterWheelRequests == 0
                    && kineticMachineRequests == 0
                    && shaftRequests == 0
                    && cacheHits == 0
                    && cacheMisses == 0
                    && cacheBuilds == 0;
        }

        /**
         * Every counter declared above must be cleared here as well, or it will carry over into
         * the next reporting period.
         */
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

        /**
         * Deployer counters are kept separately for shadow and main passes so that each can be
         * logged on its own.
         */
        private DeployerPassStats deployerPass(boolean shadowPass) {
            return shadowPass ? deployerShadow : deployerMain;
        }
    }

    private static final class DeployerPassStats {
        private long requests;
        private long hits;
        private long builds;
        private long queued;
        private long buckets;
        private long draws;
        private long uploadedBytes;
        private long uploadNanos;

        private void log(String pass) {
            // Nothing is logged for a pass that had neither requests nor draws.
            if (requests == 0L && draws == 0L) {
                return;
            }
            // fallbackParts is requests minus queued, clamped at 0 so that queued exceeding
            // requests never logs a negative count. Bytes are logged as KiB (divided by 1024) and
            // nanoseconds as ms (divided by 1e6).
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
     * Record equality covers every component. Two keys that differ only in generation, pass, light
     * mode, layout or rendered IDs are distinct variants.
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

    private enum LightVariantObservation {NEW, KNOWN, UNTRACKED}

    private static final class ShaftMetrics {
        /**
         * Two rings of 1000 longs each hold frame time and render CPU time. The recent-median view
         * reads at most the newest 200 of them.
         */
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
         * Called once per frame boundary. The time since the previous call becomes the frame time,
         * and the per-pass frame counters roll into their window totals.
         */
        private void finishFrame(long now) {
            // A lastFrameStartNanos of 0 means no frame has started yet. The first call only
            // records the start time and stores no sample, because there is no previous start to
            // measure from.
            if (lastFrameStartNanos != 0L) {
                frameTimesNanos[frameTimeCursor] = now - lastFrameStartNanos;
                // This is whatever endFrame last set during this frame. If endFrame was not
                // called, it is 0, because the value is cleared below on every finish.
                renderCpuTimesNanos[frameTimeCursor] = renderCpuNanosThisFrame;
                frameTimeCursor = (frameTimeCursor + 1) % FRAME_TIME_CAPACITY;
                // The count saturates at capacity while the cursor keeps wrapping, so older
                // samples are overwritten once 1000 frames have been recorded.
                frameTimeCount = Math.min(frameTimeCount + 1, FRAME_TIME_CAPACITY);
                completedFramesThisWindow++;
                main.finishFrame();
                shadow.finishFrame();
            }
            lastFrameStartNanos = now;
            renderCpuNanosThisFrame = 0L;
        }

        /**
         * Records the CPU time spent from frame start up to this call. If it is called more than
         * once per frame, the last call wins.
         */
        private void endFrame(long now) {
            if (lastFrameStartNanos != 0L) {
                // Measured from the current frame's start. The clamp keeps a clock that reads
                // earlier than the start from producing a negative CPU time.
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

        private void logAndResetWindow() {
            // This guard also keeps the per-frame averages below from dividing by zero completed
            // frames.
            if (completedFramesThisWindow == 0L) {
                return;
            }
            // Idle windows are dropped without logging. Only the window counters reset; the
            // frame-time ring buffers keep their samples.
            if (main.isInactive() && shadow.isInactive()) {
                resetWindow();
                return;
            }
            // The percentiles use the last up to 200 or 1000 recorded frames, regardless of how
            // many frames this window covered. The logged "samples" is therefore the ring-buffer
            // fill, not the window length.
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
            // Reset only after logging, because the averages above read completedFramesThisWindow.
            resetWindow();
        }

        // Copies the most recent samples out of the ring buffer and sorts them for percentile lookup.
        private long[] sortedRecent(long[] samples, int requestedCount) {
            // Both sample arrays share this cursor and count, so this is only correct while
            // finishFrame writes them together, at the same index.
            int count = Math.min(frameTimeCount, requestedCount);
            long[] sorted = new long[count];
            // Walks back count slots from the cursor and wraps with floorMod, because cursor -
            // count is often negative. With cursor 3 and count 200 it starts at 803 and reads
            // 803..999 and then 0..2, oldest first.
            int start = Math.floorMod(frameTimeCursor - count, FRAME_TIME_CAPACITY);
            for (int index = 0; index < count; index++) {
                sorted[index] = samples[(start + index) % FRAME_TIME_CAPACITY];
            }
            Arrays.sort(sorted);
            return sorted;
        }

        private static long percentile(long[] sorted, double quantile) {
            if (sorted.length == 0) {
                return 0L;
            }
            // Nearest-rank percentile: index = ceil(n * q) - 1, clamped to the array bounds. With
            // 200 samples and q = 0.50 it reads index 99; with 1000 samples and q = 0.995 it reads
            // index 994. An empty array yields 0 rather than throwing.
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
         * Full reset clears the sample history and the frame-start sentinel, so the next
         * finishFrame again stores no sample.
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

    public static final class BuildScope implements AutoCloseable {
        private final BuildSession previous;
        private boolean closed;

        private BuildScope(BuildSession previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // A second close does nothing. This way, closing twice cannot overwrite a session that
            // a later scope has installed.
            if (closed) {
                return;
            }
            closed = true;
            // Restores the session that was active when this scope opened. Scopes therefore have
            // to close in reverse order of opening; closing an outer scope first restores its
            // predecessor and drops the inner session.
            activeBuild = previous;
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

    /**
     * lastUsedFrame, closed and budget are the only mutable state. The buffer, sizes and replay
     * meshes are fixed once the entry is built.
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
        private long lastUsedFrame;
        private boolean closed;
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

    private record ColoredReplayMesh(
            TemplateMesh template,
            Matrix4f localPose,
            Matrix3f localNormal,
            KineticIrisVboBuilder.Layout layout,
            int packedLight,
            KineticIrisVboBuilder.RenderedIds renderedIds
    ) {
    }

    private record InstanceLightReplayMesh(
            TemplateMesh template,
            Matrix4f localPose,
            Matrix3f localNormal,
            KineticIrisVboBuilder.Layout layout,
            KineticIrisVboBuilder.RenderedIds renderedIds
    ) {
    }

    /**
     * Only the values after ELIGIBLE are counted by CacheStats.recordIneligible.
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
}
