/*
 * Keeps static counters for the belt VBO path, the shadow bulk path and funnel bulk draws, plus
 * prepared-record hits and builds. Render code reports attempts, hits and fallback reasons through
 * the package-level methods. beginFrame closes a window every REPORT_FRAMES calls. It logs up to
 * three summary lines, each only when its own counters show activity, and then zeroes everything.
 * Each bulk fallback is counted in a shared array, and also in a funnel-only array while a funnel
 * call is active, so the funnel figures are a subset of the shared ones.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import java.util.Arrays;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

/** Counters for the belt VBO and bulk paths, logged and reset every {@link #REPORT_FRAMES} frames. */
final class BeltBodyVboDiagnostics {
    /**
     * frames is pre-incremented, so calls 1 to 1199 return early and call 1200 logs with
     * frames=1200; reset sets frames back to 0, so every later window is also 1200 calls long.
     */
    private static final int REPORT_FRAMES = 1200;
    /**
     * Indexed by Fallback ordinal and sized from values(), so a new constant gets a slot on its
     * own, but the log format in beginFrame names each reason by hand and must be extended to
     * print it.
     */
    private static final long[] FALLBACKS = new long[Fallback.values().length];
    private static final long[] BULK_FALLBACKS = new long[BulkFallback.values().length];
    /**
     * Uses the same BulkFallback ordinals as BULK_FALLBACKS and only ever receives increments that
     * also went into that array.
     */
    private static final long[] FUNNEL_BULK_FALLBACKS = new long[BulkFallback.values().length];

    private static int frames;
    private static long attempts;
    private static long hits;
    private static long pulleyAttempts;
    private static long pulleyHits;
    private static long shadowBulkAttempts;
    private static long shadowBulkHits;
    private static long shadowPulleyBulkAttempts;
    private static long shadowPulleyBulkHits;
    private static long funnelAttempts;
    private static long funnelMainAttempts;
    private static long funnelShadowAttempts;
    private static long funnelStaticVbo;
    private static long funnelMainBulkHits;
    private static long funnelShadowBulkHits;
    private static long preparedHits;
    private static long preparedBuilds;

    private BeltBodyVboDiagnostics() {
    }

    static void beginFrame() {
        if (++frames < REPORT_FRAMES) {
            return;
        }
        // The VBO line is skipped when there were no attempts, even if fallback counts are
        // non-zero; those counts are still cleared by reset below.
        if (attempts != 0L) {
            StellarCreateOptimization.LOGGER.info(
                    "Belt VBO diagnostics ({} frames): attempts={}, hits={}, pulleyAttempts={}, pulleyHits={}, fallbacks[unavailable={}, disabled={}, inactive={}, shadow={}, setting={}, source={}, consumer={}, dynamicLight={}, uv={}, vertices={}, bufferContext={}, layout={}, buildOrBudget={}]",
                    frames, attempts, hits, pulleyAttempts, pulleyHits,
                    count(Fallback.UNAVAILABLE),
                    count(Fallback.DISABLED_UNTIL_RELOAD),
                    count(Fallback.INACTIVE_CONTEXT),
                    count(Fallback.SHADOW_PASS),
                    count(Fallback.SETTING_DISABLED),
                    count(Fallback.UNSUPPORTED_SOURCE),
                    count(Fallback.UNSUPPORTED_CONSUMER),
                    count(Fallback.DYNAMIC_LEVEL_LIGHT),
                    count(Fallback.UNSUPPORTED_UV),
                    count(Fallback.INVALID_VERTEX_COUNT),
                    count(Fallback.MISSING_BUFFER_CONTEXT),
                    count(Fallback.UNSUPPORTED_LAYOUT),
                    count(Fallback.BUILD_OR_BUDGET));
        }
        // Shadow counters are printed as hits/attempts pairs, for example beltShadow=30/40 means
        // 30 hits out of 40 attempts.
        if (shadowBulkAttempts != 0L || funnelAttempts != 0L) {
            StellarCreateOptimization.LOGGER.info(
                    "Belt/funnel bulk diagnostics ({} frames): beltShadow={}/{}, pulleyShadow={}/{}, funnelAttempts={} [main={}, shadow={}, staticVbo={}], funnelBulkHits[main={}, shadow={}], fallbacks[context={}, source={}, sourceState={}, target={}, input={}, template={}, transformOrAttributes={}, busy={}, budget={}], funnelFallbacks[context={}, source={}, sourceState={}, target={}, input={}, template={}, transformOrAttributes={}, busy={}, budget={}]",
                    frames, shadowBulkHits, shadowBulkAttempts,
                    shadowPulleyBulkHits, shadowPulleyBulkAttempts,
                    funnelAttempts, funnelMainAttempts, funnelShadowAttempts, funnelStaticVbo,
                    funnelMainBulkHits, funnelShadowBulkHits,
                    bulkCount(BulkFallback.INACTIVE_CONTEXT, false),
                    bulkCount(BulkFallback.UNSUPPORTED_SOURCE, false),
                    bulkCount(BulkFallback.UNSUPPORTED_SOURCE_STATE, false),
                    bulkCount(BulkFallback.UNSUPPORTED_TARGET, false),
                    bulkCount(BulkFallback.INVALID_INPUT, false),
                    bulkCount(BulkFallback.INVALID_TEMPLATE, false),
                    bulkCount(BulkFallback.UNSUPPORTED_OUTPUT_STATE, false),
                    bulkCount(BulkFallback.BUSY, false),
                    bulkCount(BulkFallback.BUDGET, false),
                    bulkCount(BulkFallback.INACTIVE_CONTEXT, true),
                    bulkCount(BulkFallback.UNSUPPORTED_SOURCE, true),
                    bulkCount(BulkFallback.UNSUPPORTED_SOURCE_STATE, true),
                    bulkCount(BulkFallback.UNSUPPORTED_TARGET, true),
                    bulkCount(BulkFallback.INVALID_INPUT, true),
                    bulkCount(BulkFallback.INVALID_TEMPLATE, true),
                    bulkCount(BulkFallback.UNSUPPORTED_OUTPUT_STATE, true),
                    bulkCount(BulkFallback.BUSY, true),
                    bulkCount(BulkFallback.BUDGET, true));
        }
        if (preparedHits != 0L || preparedBuilds != 0L) {
            StellarCreateOptimization.LOGGER.info(
                    "Belt prepared records ({} frames): hits={}, builds={}",
                    frames, preparedHits, preparedBuilds);
        }
        // Runs whether or not anything was logged, so the next window always starts from zero,
        // frames included.
        reset();
    }

    static void preparedHit() {
        preparedHits++;
    }

    static void preparedBuild() {
        preparedBuilds++;
    }

    /**
     * Every attempt is counted; pulley attempts are also counted in a separate subset counter.
     */
    static void attempt(boolean pulley) {
        attempts++;
        if (pulley) {
            pulleyAttempts++;
        }
    }

    static void hit(boolean pulley) {
        hits++;
        if (pulley) {
            pulleyHits++;
        }
    }

    /**
     * Always returns false, so a boolean check can record its reason and report failure in one
     * expression.
     */
    static boolean fallback(Fallback reason) {
        FALLBACKS[reason.ordinal()]++;
        return false;
    }

    static void bulkShadowAttempt(boolean pulley) {
        shadowBulkAttempts++;
        if (pulley) {
            shadowPulleyBulkAttempts++;
        }
    }

    static void bulkShadowHit(boolean pulley) {
        shadowBulkHits++;
        if (pulley) {
            shadowPulleyBulkHits++;
        }
    }

    /**
     * Each funnel attempt goes into exactly one of the main or shadow counters; staticVbo is
     * counted on its own, on top of that split.
     */
    static void funnelAttempt(boolean shadow, boolean staticVbo) {
        funnelAttempts++;
        if (shadow) {
            funnelShadowAttempts++;
        } else {
            funnelMainAttempts++;
        }
        if (staticVbo) {
            funnelStaticVbo++;
        }
    }

    /**
     * Hits are split only by pass and do not touch funnelAttempts, so attempts must be reported
     * separately through funnelAttempt.
     */
    static void funnelHit(boolean shadow) {
        if (shadow) {
            funnelShadowBulkHits++;
        } else {
            funnelMainBulkHits++;
        }
    }

    /**
     * Also returns false; the funnel copy depends on FunnelGeometryRenderContext state at the
     * moment of the call.
     */
    static boolean bulkFallback(BulkFallback reason) {
        BULK_FALLBACKS[reason.ordinal()]++;
        if (FunnelGeometryRenderContext.isFunnelCallActive()) {
            FUNNEL_BULK_FALLBACKS[reason.ordinal()]++;
        }
        return false;
    }

    /**
     * Zeroes all counters, including the frame count, without logging the partial window.
     */
    static void clear() {
        reset();
    }

    private static long count(Fallback reason) {
        return FALLBACKS[reason.ordinal()];
    }

    private static long bulkCount(BulkFallback reason, boolean funnel) {
        // The funnel flag picks which of the two same-sized arrays to read.
        long[] counts = funnel ? FUNNEL_BULK_FALLBACKS : BULK_FALLBACKS;
        return counts[reason.ordinal()];
    }

    private static void reset() {
        preparedBuilds = 0L;
        preparedHits = 0L;
        frames = 0;
        attempts = 0L;
        hits = 0L;
        pulleyAttempts = 0L;
        pulleyHits = 0L;
        shadowBulkAttempts = 0L;
        shadowBulkHits = 0L;
        shadowPulleyBulkAttempts = 0L;
        shadowPulleyBulkHits = 0L;
        funnelAttempts = 0L;
        funnelMainAttempts = 0L;
        funnelShadowAttempts = 0L;
        funnelStaticVbo = 0L;
        funnelMainBulkHits = 0L;
        funnelShadowBulkHits = 0L;
        Arrays.fill(FALLBACKS, 0L);
        Arrays.fill(BULK_FALLBACKS, 0L);
        Arrays.fill(FUNNEL_BULK_FALLBACKS, 0L);
    }

    /**
     * Only the ordinal matters for counting; the log maps each constant to its label by name, so
     * reordering constants does not mix up the output.
     */
    enum Fallback {
        UNAVAILABLE,
        DISABLED_UNTIL_RELOAD,
        INACTIVE_CONTEXT,
        SHADOW_PASS,
        SETTING_DISABLED,
        UNSUPPORTED_SOURCE,
        UNSUPPORTED_CONSUMER,
        DYNAMIC_LEVEL_LIGHT,
        UNSUPPORTED_UV,
        INVALID_VERTEX_COUNT,
        MISSING_BUFFER_CONTEXT,
        UNSUPPORTED_LAYOUT,
        BUILD_OR_BUDGET
    }

    enum BulkFallback {
        INACTIVE_CONTEXT,
        UNSUPPORTED_SOURCE,
        UNSUPPORTED_SOURCE_STATE,
        UNSUPPORTED_TARGET,
        INVALID_INPUT,
        INVALID_TEMPLATE,
        UNSUPPORTED_OUTPUT_STATE,
        BUSY,
        BUDGET
    }
}
