/*
 * Decides which saw block entities have their blade drawn by a persistent Flywheel visual instead
 * of the default renderer, and tracks that handoff with per-saw tokens. It works only when the
 * config enables it, the saw is the exact stock class in the client's current level, Flywheel runs
 * one of Colorwheel's two Iris backends, and an Iris rendering pipeline is active. capture
 * snapshots the pipeline and whether Colorwheel draws Flywheel shadows, and claim stores a token
 * built from that. shouldCancelOriginal and ownsCurrentRenderPass check the token, and clear
 * removes it. When the environment no longer matches, the token is marked for release and the saw
 * is queued for a visual update.
 */
package org.quatelor.stellarcreateoptimization.client.saw;

import com.simibubi.create.content.kinetics.saw.SawBlockEntity;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.minecraft.client.Minecraft;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class SawBladeVisualOwnership {
    private static final Backend COLORWHEEL_INSTANCING;
    private static final Backend COLORWHEEL_INDIRECT;
    private static final Field SHADOW_DIRECTIVES;
    private static final Method COLORWHEEL_SHADOW_ENABLED;
    private static final AtomicBoolean WARNED = new AtomicBoolean();
    /**
     * Last pipeline whose shadow setting was read, held weakly so the cache does not keep a
     * replaced pipeline alive. It is read together with cachedShadowKnown and cachedShadowEnabled
     * on an unlocked fast path.
     */
    private static volatile WeakReference<Object> cachedPipeline = new WeakReference<>(null);
    private static volatile boolean cachedShadowEnabled;
    private static volatile boolean cachedShadowKnown;

    static {
        // Colorwheel and Iris members are looked up reflectively. A failure leaves the fields not
        // yet assigned as null, and capture and matchesCurrentEnvironment then turn the feature
        // off.
        Backend instancing = null;
        Backend indirect = null;
        Field shadowDirectives = null;
        Method shadowEnabled = null;
        try {
            ClassLoader loader = SawBladeVisualOwnership.class.getClassLoader();
            Class<?> backends = Class.forName("dev.djefrey.colorwheel.ClrwlBackend", false, loader);
            instancing = (Backend) backends.getField("IRIS_INSTANCING").get(null);
            indirect = (Backend) backends.getField("IRIS_INDIRECT").get(null);
            shadowDirectives = IrisRenderingPipeline.class.getDeclaredField("shadowDirectives");
            shadowDirectives.setAccessible(true);
            Class<?> accessor = Class.forName(
                "dev.djefrey.colorwheel.accessors.iris.PackShadowDirectivesAccessor",
                false,
                loader
            );
            shadowEnabled = accessor.getMethod("colorwheel$shouldRenderFlywheelShadow");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnOnce("Native Saw blade visualization is unavailable", exception);
        }
        COLORWHEEL_INSTANCING = instancing;
        COLORWHEEL_INDIRECT = indirect;
        SHADOW_DIRECTIVES = shadowDirectives;
        COLORWHEEL_SHADOW_ENABLED = shadowEnabled;
    }

    private SawBladeVisualOwnership() {
    }

    public static Environment capture(SawBlockEntity saw) {
        if (!StellarClientConfig.sawPersistentVboEnabled()
            || !isExactCurrentWorldSaw(saw)
            || !BackendManager.isBackendOn()
            || !isColorwheelBackend()
            || !VisualizationManager.supportsVisualization(saw.getLevel())) {
            return null;
        }
        WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        if (!(pipeline instanceof IrisRenderingPipeline)
            || SHADOW_DIRECTIVES == null
            || COLORWHEEL_SHADOW_ENABLED == null) {
            return null;
        }
        Boolean shadowEnabled = shadowEnabled(pipeline);
        // A null result means the shadow setting could not be read, so nothing is captured.
        return shadowEnabled == null ? null : new Environment(pipeline, shadowEnabled);
    }

    public static boolean shouldCancelOriginal(SawBlockEntity saw) {
        if (saw instanceof SawBladeVisualAccess access) {
            Token token = access.stellar$getSawBladeVisualOwner();
            if (token == null) return false;
            // requestRelease succeeds only once per token, so the visual update is queued only on
            // the first mismatch seen.
            if (!matchesCurrentEnvironment(saw, token) && token.requestRelease()) {
                VisualizationManager manager = VisualizationManager.get(saw.getLevel());
                if (manager != null) manager.blockEntities().queueUpdate(saw);
            }
            // Keeps cancelling the default blade as long as a token exists, even after a release
            // is requested. During an Iris shadow pass it cancels only if the token was captured
            // with Colorwheel shadows on.
            return !ShadowRenderingState.areShadowsCurrentlyBeingRendered() || token.shadowEnabled();
        }
        return false;
    }

    public static boolean ownsCurrentRenderPass(SawBlockEntity saw) {
        // Stricter than shouldCancelOriginal: virtual saws, tokens awaiting release, and tokens
        // from another pipeline or shadow setting all fail.
        if (saw.isVirtual() || !(saw instanceof SawBladeVisualAccess access)) return false;
        Token token = access.stellar$getSawBladeVisualOwner();
        return token != null
            && !token.releaseRequested()
            && matchesCurrentEnvironment(saw, token)
            && (!ShadowRenderingState.areShadowsCurrentlyBeingRendered() || token.shadowEnabled());
    }

    public static boolean claim(SawBlockEntity saw, Token token) {
        if (saw instanceof SawBladeVisualAccess access) {
            Token current = access.stellar$getSawBladeVisualOwner();
            // A token from a different owner is first released through that owner; a token from
            // the same owner is simply replaced.
            if (current != null && current.owner() != token.owner()) {
                current.owner().stellar$releaseSawBlade(current);
            }
            // Compares against the token read at this point rather than the one read above, and
            // returns whether the swap succeeded.
            return access.stellar$compareAndSetSawBladeVisualOwner(access.stellar$getSawBladeVisualOwner(), token);
        }
        return false;
    }

    public static void clear(SawBlockEntity saw, Token token) {
        if (saw instanceof SawBladeVisualAccess access) {
            // Removes the token only if it is still the given one, so a newer claim stays in
            // place.
            access.stellar$compareAndSetSawBladeVisualOwner(token, null);
        }
    }

    private static boolean isExactCurrentWorldSaw(SawBlockEntity saw) {
        Minecraft minecraft = Minecraft.getInstance();
        return saw.getClass() == SawBlockEntity.class
            && minecraft.level != null
            && saw.getLevel() == minecraft.level
            && !saw.isRemoved();
    }

    private static boolean isColorwheelBackend() {
        Backend current = BackendManager.currentBackend();
        return current == COLORWHEEL_INSTANCING || current == COLORWHEEL_INDIRECT;
    }

    private static boolean matchesCurrentEnvironment(SawBlockEntity saw, Token token) {
        if (!StellarClientConfig.sawPersistentVboEnabled()
            || !isExactCurrentWorldSaw(saw)
            || !BackendManager.isBackendOn()
            || !isColorwheelBackend()
            || !VisualizationManager.supportsVisualization(saw.getLevel())
            || SHADOW_DIRECTIVES == null
            || COLORWHEEL_SHADOW_ENABLED == null) {
            return false;
        }
        WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        // Identity check, so a replaced pipeline invalidates every token captured before it.
        if (pipeline != token.pipeline()) return false;
        Boolean shadowEnabled = shadowEnabled(pipeline);
        return shadowEnabled != null && shadowEnabled == token.shadowEnabled();
    }

    private static Boolean shadowEnabled(Object pipeline) {
        WeakReference<Object> pipelineReference = cachedPipeline;
        // Fast path without locking; a miss or an unknown result falls through to the synchronized
        // read.
        if (pipelineReference.get() == pipeline && cachedShadowKnown) return cachedShadowEnabled;
        return captureNewPipeline(pipeline);
    }

    private static synchronized Boolean captureNewPipeline(Object pipeline) {
        // Checked again under the lock so concurrent callers for the same pipeline read the
        // directives only once.
        if (cachedPipeline.get() == pipeline && cachedShadowKnown) return cachedShadowEnabled;
        Boolean shadowEnabled = null;
        try {
            Object directives = SHADOW_DIRECTIVES.get(pipeline);
            shadowEnabled = (boolean) COLORWHEEL_SHADOW_ENABLED.invoke(directives);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce("Failed to read Colorwheel Saw shadow ownership", exception);
        }
        // A failed read leaves cachedShadowKnown false, so the next call retries the reflective
        // read instead of reusing a cached answer.
        cachedShadowKnown = shadowEnabled != null;
        cachedShadowEnabled = shadowEnabled != null && shadowEnabled;
        cachedPipeline = new WeakReference<>(pipeline);
        return shadowEnabled;
    }

    private static void warnOnce(String message, Throwable exception) {
        // One flag covers every message, so only the first warning of either kind is logged.
        if (!WARNED.compareAndSet(false, true)) return;
        StellarCreateOptimization.LOGGER.warn(message, exception);
    }

    public static final class Token {
        private final SawBladeVisualOwner owner; private final Object pipeline; private final boolean shadowEnabled;
        /**
         * Set at most once by requestRelease and never reset.
         */
        private final AtomicBoolean releaseRequested = new AtomicBoolean();
        public Token(SawBladeVisualOwner owner, Object pipeline, boolean shadowEnabled) {
            this.owner = owner; this.pipeline = pipeline; this.shadowEnabled = shadowEnabled;
        }
        public SawBladeVisualOwner owner() { return owner; } public Object pipeline() { return pipeline; }
        public boolean shadowEnabled() { return shadowEnabled; }
        public boolean requestRelease() { return releaseRequested.compareAndSet(false, true); }
        public boolean releaseRequested() { return releaseRequested.get(); }
    }
    public record Environment(Object pipeline, boolean shadowEnabled) {}
}
