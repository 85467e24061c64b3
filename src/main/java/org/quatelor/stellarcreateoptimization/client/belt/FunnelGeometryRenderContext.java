package org.quatelor.stellarcreateoptimization.client.belt;

/**
 * Scope flags for funnel flap geometry. The funnel renderer hook opens a funnel call around
 * Create's funnel render, so the flap writers only take flaps drawn by a funnel (not by tunnels or
 * other FlapStuffs callers). The funnel scope is a depth counter, so nested scopes stay balanced.
 */
public final class FunnelGeometryRenderContext {
    private static int funnelDepth;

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

    public static boolean isFunnelCallActive() {
        return funnelDepth != 0;
    }

    /**
     * True while flaps are being collected into a static mesh, which the bulk writer leaves to the
     * normal path. Nothing in this mod merges flaps into a static mesh, so no such scope is open.
     */
    public static boolean isStaticMergeActive() {
        return false;
    }
}
