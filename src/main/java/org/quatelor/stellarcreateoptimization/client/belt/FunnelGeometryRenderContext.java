package org.quatelor.stellarcreateoptimization.client.belt;

/**
 * Scope flags for funnel flap geometry. The funnel renderer hook opens a funnel call around
 * Create's funnel render, so the flap writers only take flaps drawn by a funnel (not by tunnels or
 * other FlapStuffs callers). A static merge scope marks flaps that are being collected into a
 * static mesh; the bulk writer then leaves them to the normal path. Both are depth counters, so
 * nested scopes stay balanced.
 */
public final class FunnelGeometryRenderContext {
    private static int funnelDepth;
    private static int staticMergeDepth;

    private FunnelGeometryRenderContext() {
    }

    public static void beginFunnelCall() {
        funnelDepth++;
    }

    /**
     * An end with no open scope is ignored instead of driving the depth negative.
     */
    public static void endFunnelCall() {
        if (funnelDepth > 0) {
            funnelDepth--;
        }
    }

    public static void beginStaticMerge() {
        staticMergeDepth++;
    }

    public static void endStaticMerge() {
        if (staticMergeDepth > 0) {
            staticMergeDepth--;
        }
    }

    public static boolean isFunnelCallActive() {
        return funnelDepth != 0;
    }

    public static boolean isStaticMergeActive() {
        return staticMergeDepth != 0;
    }
}
