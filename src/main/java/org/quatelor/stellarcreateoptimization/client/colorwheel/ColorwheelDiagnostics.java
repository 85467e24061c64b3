/*
 * Counts Colorwheel and shader work per window and logs the totals when the JVM system property
 * sco.colorwheelDiagnostics is true. Record methods bump plain static counters. endRenderFrame is
 * called once per frame: it opens a window on its first call and counts the frame. When at least
 * five seconds have passed, it logs every counter and resets them all. The public descriptor
 * strings are shared JVM method descriptors for the Colorwheel, Flywheel and Iris methods
 * involved.
 */
package org.quatelor.stellarcreateoptimization.client.colorwheel;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

public final class ColorwheelDiagnostics {
    /**
     * Boolean.getBoolean reads the system property once at class initialisation, for example
     * -Dsco.colorwheelDiagnostics=true; any other value or a missing property gives false.
     */
    public static final boolean ENABLED = Boolean.getBoolean("sco.colorwheelDiagnostics");
    /**
     * JVM method descriptor strings, kept here as constants for use elsewhere.
     */
    public static final String LEGACY_BIND_DESCRIPTOR = "(IILdev/engine_room/flywheel/api/material/Material;Ldev/djefrey/colorwheel/engine/ClrwlInstanceVisual;Lorg/joml/Vector3fc;Ldev/djefrey/colorwheel/engine/ClrwlRenderingPhase;Ldev/djefrey/colorwheel/engine/ClrwlBlendModeOverride;)V";
    public static final String LEGACY_CREATE_DESCRIPTOR = "(Ljava/lang/String;Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;Ldev/djefrey/colorwheel/compile/ClrwlProgramSource;Ldev/djefrey/colorwheel/shaderpack/ClrwlShaderProperties;Lnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;)Ldev/djefrey/colorwheel/compile/ClrwlProgram;";
    public static final String LEGACY_BLEND_DESCRIPTOR = "(Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;Lnet/irisshaders/iris/shaderpack/ShaderPack;Lnet/irisshaders/iris/shaderpack/programs/ProgramSet;)Ljava/util/Optional;";
    public static final String POST_LINK_DESCRIPTOR = "(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ldev/djefrey/colorwheel/shaderpack/ClrwlPackDirectives;)V";
    public static final String COMMON_UNIFORMS_DESCRIPTOR = "(Ldev/engine_room/flywheel/api/material/Material;Ldev/djefrey/colorwheel/engine/ClrwlBlendModeOverride;Ldev/djefrey/colorwheel/engine/ClrwlRenderingPhase;)V";
    public static final String BLEND_DESCRIPTOR = "(Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;)Ljava/util/Optional;";
    public static final String INDIRECT_SUBMIT_DESCRIPTOR = "(Ldev/djefrey/colorwheel/compile/ClrwlProgram;)V";
    public static final String CRUMBLING_DESCRIPTOR = "(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/List;)V";

    /**
     * Five seconds in nanoseconds.
     */
    private static final long LOG_INTERVAL_NANOS = 5_000_000_000L;

    /**
     * Zero marks a window that has not started yet.
     */
    private static long windowStartNanos;
    private static long renderFrames;
    private static long scoPrepareRequests;
    private static long scoCompileAttempts;
    private static long colorwheelCompileAttempts;
    private static long colorwheelLinkPreparations;
    private static long colorwheelProgramsCreated;
    private static long colorwheelBinds;
    private static long commonUniformRequests;
    private static long instancingDraws;
    private static long indirectBatches;
    private static long indirectCrumblingDraws;
    private static long vectorUniformUploads;
    private static long blendLookups;

    private ColorwheelDiagnostics() {
    }

    /**
     * Only this and recordScoCompile check ENABLED before counting.
     */
    public static void recordScoPrepare() {
        if (ENABLED) {
            scoPrepareRequests++;
        }
    }

    public static void recordScoCompile() {
        if (ENABLED) {
            scoCompileAttempts++;
        }
    }

    /**
     * This and the remaining record methods count whether or not diagnostics are enabled; the
     * counters are only logged and reset by endRenderFrame when ENABLED is true.
     */
    public static void recordColorwheelCompile() {
        colorwheelCompileAttempts++;
    }

    public static void recordLinkPreparation() {
        colorwheelLinkPreparations++;
    }

    public static void recordProgramCreated() {
        colorwheelProgramsCreated++;
    }

    public static void recordColorwheelBind() {
        colorwheelBinds++;
    }

    public static void recordCommonUniforms() {
        commonUniformRequests++;
    }

    public static void recordInstancingDraw() {
        instancingDraws++;
    }

    public static void recordIndirectBatch() {
        indirectBatches++;
    }

    public static void recordIndirectCrumblingDraw() {
        indirectCrumblingDraws++;
    }

    /**
     * Negative locations are not counted.
     */
    public static void recordVectorUniformUpload(int location) {
        if (location >= 0) {
            recordVectorUniformUpload();
        }
    }

    public static void recordVectorUniformUpload() {
        vectorUniformUploads++;
    }

    public static void recordBlendLookup() {
        blendLookups++;
    }

    public static void endRenderFrame() {
        if (!ENABLED) {
            return;
        }
        long now = System.nanoTime();
        // The first enabled call opens the window at the current time.
        if (windowStartNanos == 0L) {
            windowStartNanos = now;
        }
        // The frame is counted before the interval check, so the frame that closes a window is
        // included in its total.
        renderFrames++;
        // Example: with a window opened at t, frames return here until now minus t reaches
        // 5,000,000,000 ns, and the call that reaches it logs.
        if (now - windowStartNanos < LOG_INTERVAL_NANOS) {
            return;
        }

        // Seconds are reported as a fraction, so an elapsed 5,012,000,000 ns logs as 5.012.
        StellarCreateOptimization.LOGGER.info(
                "Colorwheel diagnostics: seconds={}, renderFrames={}, scoPrepareRequests={}, scoCompileAttempts={}, "
                        + "cwCompileAttempts={}, cwLinkPreparations={}, cwProgramsCreated={}, cwBindRequests={}, "
                        + "cwCommonUniformRequests={}, cwInstancingDrawCalls={}, cwIndirectBatches={}, "
                        + "cwIndirectCrumblingDrawCalls={}, cwVectorUniformUploads={}, cwBlendLookups={}",
                (now - windowStartNanos) / 1_000_000_000.0, renderFrames,
                scoPrepareRequests, scoCompileAttempts, colorwheelCompileAttempts, colorwheelLinkPreparations,
                colorwheelProgramsCreated, colorwheelBinds, commonUniformRequests,
                instancingDraws, indirectBatches, indirectCrumblingDraws, vectorUniformUploads, blendLookups
        );

        // The next window starts at this frame's timestamp with every counter back at zero.
        windowStartNanos = now;
        renderFrames = 0L;
        scoPrepareRequests = 0L;
        scoCompileAttempts = 0L;
        colorwheelCompileAttempts = 0L;
        colorwheelLinkPreparations = 0L;
        colorwheelProgramsCreated = 0L;
        colorwheelBinds = 0L;
        commonUniformRequests = 0L;
        instancingDraws = 0L;
        indirectBatches = 0L;
        indirectCrumblingDraws = 0L;
        vectorUniformUploads = 0L;
        blendLookups = 0L;
    }
}
