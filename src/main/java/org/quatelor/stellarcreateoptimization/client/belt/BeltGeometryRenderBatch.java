package org.quatelor.stellarcreateoptimization.client.belt;

/** Tracks nested render passes and holds one deferred flush until the outermost pass ends. */
public final class BeltGeometryRenderBatch {
    private static int passDepth;
    private static boolean shadowPass;
    private static Runnable pendingFlush;

    private BeltGeometryRenderBatch() {
    }

    /** Runs any pending flush and resets the pass state for a new frame. */
    public static void beginFrame() {
        flushPending();
        passDepth = 0;
        shadowPass = false;
        BeltShadowCullCache.clear();
    }

    public static void beginPass() {
        // Nested passes only deepen; only the outermost begin flushes and captures the shadow
        // state.
        if (passDepth != 0) {
            passDepth++;
            return;
        }
        // Depth is set before the try, and the finally block rolls back to no pass if the flush or
        // the shadow query throws.
        passDepth = 1;
        boolean started = false;
        try {
            flushPending();
            shadowPass = BeltShaderPass.isShadowPass();
            BeltShadowCullCache.clear();
            started = true;
        } finally {
            if (!started) {
                passDepth = 0;
                shadowPass = false;
            }
        }
    }

    public static void endPass() {
        // An unmatched endPass is ignored instead of driving the depth negative.
        if (passDepth == 0) {
            return;
        }
        if (--passDepth != 0) {
            return;
        }
        try {
            flushPending();
        } finally {
            shadowPass = false;
        }
    }

    /** Outside a pass the shader state is queried directly; inside, the value captured at pass start is used. */
    public static boolean isShadowPass() {
        return passDepth == 0 ? BeltShaderPass.isShadowPass() : shadowPass;
    }

    public static boolean defer(Runnable flush) {
        // Outside a pass nothing is queued, and false tells the caller to flush itself.
        if (passDepth == 0) {
            return false;
        }
        // Re-deferring the same runnable coalesces; a different one first runs the pending flush.
        if (pendingFlush != null && pendingFlush != flush) {
            flushPending();
        }
        pendingFlush = flush;
        return true;
    }

    private static void flushPending() {
        Runnable flush = pendingFlush;
        // Cleared before running, so a flush that defers again or triggers a flush does not rerun
        // itself.
        pendingFlush = null;
        if (flush != null) {
            flush.run();
        }
    }
}
