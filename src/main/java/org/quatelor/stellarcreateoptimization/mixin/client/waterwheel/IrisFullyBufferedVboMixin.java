/*
 * Feeds queued persistent geometry from several caches into Iris's fully-buffered multi-buffer
 * source. Every buffer handed out by getBuffer is passed, with this source and its render type, to
 * the caches' captureBufferContext so later queued draws can be tied to this batch. Chute-item
 * capture scope takes priority and skips all other captures. In endBatch and endBatchWithType, the
 * map containsKey check is widened so a render type that has only queued persistent draws still
 * goes down the flush path. Just before each clearRenderState, every cache draws its queue for
 * that type. Capture must happen during getBuffer, before queued draws can be matched and flushed
 * at batch end.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.waterwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltMainInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltShadowInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapCompatibility;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemInstanceCache;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemRenderScope;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticVboCache;
import org.quatelor.stellarcreateoptimization.client.displayboard.iris.DisplayBoardCogVboCache;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportVboCache;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticVboCompatibility;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Flush queued persistent kinetic VBO draws as part of Iris/BatchedEntityRendering's fully-buffered batches.
 *
 * <p>Buffers returned by {@code getBuffer} are captured for each cache, and both {@code endBatch()} and
 * {@code endBatchWithType(...)} draw the queued geometry before each render type's state is cleared.</p>
 */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource")
public abstract class IrisFullyBufferedVboMixin {
    /**
     * Read once when the mixin class initializes. When false, only display board cogs are
     * captured, but hasQueued and drawQueued are still asked of every cache.
     */
    @Unique private static final boolean stellar$KINETIC_VBO_AVAILABLE = KineticVboCompatibility.isAvailable();

    @Inject(method = "getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;",
            at = @At("RETURN"), require = 1, remap = false)
    private void stellar$capturePersistentBuffer(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
        VertexConsumer buffer = cir.getReturnValue();
        // While chute-item capture is active, the buffer is offered to the chute cache alone, and
        // only if kinetic VBOs are available; the return keeps every other cache from also
        // claiming it.
        if (ChuteItemRenderScope.canCaptureBuffer()) {
            if (stellar$KINETIC_VBO_AVAILABLE) {
                ChuteItemInstanceCache.captureBufferContext(this, renderType, buffer);
            }
            return;
        }

        // Display board cogs are captured even when the kinetic VBO renderer is unavailable.
        DisplayBoardCogVboCache.captureBufferContext(this, renderType, buffer);

        if (!stellar$KINETIC_VBO_AVAILABLE) {
            return;
        }

        // Capture every persistent-kinetic producer inside Iris' buffered context.
        BlazeBurnerVboCache.captureBufferContext(this, renderType, buffer);
        FrogportVboCache.captureBufferContext(this, renderType, buffer);
        PersistentKineticVboCache.captureBufferContext(this, renderType, buffer);
        BeltBodyVboCache.captureBufferContext(this, renderType, buffer);
        BeltMainInstanceCache.captureBufferContext(this, renderType, buffer);
        BeltShadowInstanceCache.captureBufferContext(this, renderType, buffer);
        FunnelFlapCompatibility.captureBufferContext(this, renderType, buffer);
    }

    // Treat a render type as present in the batch when only persistent draws are queued for it.
    @WrapOperation(method = {
            "endBatch()V",
            "endBatchWithType(Lnet/irisshaders/batchedentityrendering/impl/TransparencyType;)V"
    }, at = @At(value = "INVOKE", target = "Ljava/util/Map;containsKey(Ljava/lang/Object;)Z", remap = false),
            require = 1, allow = 2, remap = false)
    private boolean stellar$includePersistentOnlyBatch(Map<?, ?> map, Object key, Operation<Boolean> original) {
        // If the map already holds the key, no cache is consulted. A key that is not a RenderType
        // yields just the original result. Example: a render type with no buffered vertices but a
        // queued belt body draw gives containsKey false, then BeltBodyVboCache.hasQueued true, so
        // the method returns true and the type is flushed and cleared.
        return original.call(map, key) || key instanceof RenderType renderType && (
                CopycatKineticVboCache.hasQueued(this, renderType)
                        || DisplayBoardCogVboCache.hasQueued(this, renderType)
                        || ChuteItemInstanceCache.hasQueued(this, renderType)
                        || BlazeBurnerVboCache.hasQueued(this, renderType)
                        || FrogportVboCache.hasQueued(this, renderType)
                        || PersistentKineticVboCache.hasQueued(this, renderType)
                        || BeltBodyVboCache.hasQueued(this, renderType)
                        || BeltMainInstanceCache.hasQueued(this, renderType)
                        || BeltShadowInstanceCache.hasQueued(this, renderType)
                        || FunnelFlapCompatibility.hasQueued(this, renderType)
        );
    }

    /**
     * require = 2 and allow = 2 demand exactly two clearRenderState call sites across both
     * methods, so mixin application fails if the targets change shape.
     */
    @WrapOperation(method = {
            "endBatch()V",
            "endBatchWithType(Lnet/irisshaders/batchedentityrendering/impl/TransparencyType;)V"
    }, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V",
            remap = true), require = 2, allow = 2, remap = false)
    private void stellar$drawBeforeClear(RenderType renderType,
                                         Operation<Void> original) {
        // Each cache draw sits in its own try, so a throw from one still lets the remaining caches
        // draw and lets clearRenderState run. Without this, a render type's state could stay
        // applied after an error. The caches run in a fixed order, with belt main instances drawn
        // before belt bodies.
        Throwable failure = null;
        try { CopycatKineticVboCache.drawQueued(this, renderType); } catch (Throwable t) { failure = t; }
        try { DisplayBoardCogVboCache.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try { ChuteItemInstanceCache.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try { BlazeBurnerVboCache.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try { FrogportVboCache.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try { PersistentKineticVboCache.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try { BeltMainInstanceCache.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try { BeltBodyVboCache.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try { BeltShadowInstanceCache.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try { FunnelFlapCompatibility.drawQueued(this, renderType); } catch (Throwable t) { failure = stellar$mergeFailure(failure, t); }
        try {
            // The original clear runs last so every queued draw is issued while the render type's
            // state is still set up.
            original.call(renderType);
        } catch (Throwable t) {
            failure = stellar$mergeFailure(failure, t);
        }
        // The first failure is rethrown only after all draws and the clear have been attempted;
        // later failures travel with it as suppressed exceptions.
        if (failure != null) {
            throw stellar$unchecked(failure);
        }
    }

    // Keep the first failure and attach later ones to it as suppressed exceptions.
    private static Throwable stellar$mergeFailure(Throwable first, Throwable next) {
        if (first == null) return next;
        // Throwable.addSuppressed rejects an exception suppressing itself, so the same instance is
        // not attached twice.
        if (first != next) first.addSuppressed(next);
        return first;
    }

    // Rethrow checked and runtime failures from the original call without changing the mixin method signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException stellar$unchecked(Throwable throwable) throws T {
        // The cast to T is erased, so the original Throwable, checked or not, propagates unchanged
        // without a throws clause on the caller. T is inferred as RuntimeException at the call
        // site. The method never returns normally, and its return type only lets the caller write
        // throw.
        throw (T) throwable;
    }
}
