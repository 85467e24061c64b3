/*
 * Lets the persistent-VBO render caches take part in Iris's fully buffered batching. When
 * getBuffer returns, every cache is told which buffer source, render type and consumer were used.
 * While a batch ends, a type with only queued persistent draws is still processed. Just before
 * each type's render state is cleared, every cache draws what it has queued. The same buffer
 * source instance (this) is passed as the key in all three hooks, so queued work is tied to the
 * batch that collected it.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.waterwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltMainInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltShadowInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapCompatibility;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemInstanceCache;
import org.quatelor.stellarcreateoptimization.client.displayboard.iris.DisplayBoardCogVboCache;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportVboCache;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource")
public abstract class IrisFullyBufferedWaterWheelMixin {

    @Inject(
            method = "getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;",
            at = @At("RETURN"),
            require = 1,
            remap = false
    )
    private void stellar$capturePersistentBuffer(RenderType type, CallbackInfoReturnable<VertexConsumer> cir) {
        // Runs after Iris picks the consumer, so each cache sees the exact consumer returned for
        // this type.
        VertexConsumer consumer = cir.getReturnValue();
        DisplayBoardCogVboCache.captureBufferContext(this, type, consumer);
        ChuteItemInstanceCache.captureBufferContext(this, type, consumer);
        BlazeBurnerVboCache.captureBufferContext(this, type, consumer);
        FrogportVboCache.captureBufferContext(this, type, consumer);
        PersistentKineticVboCache.captureBufferContext(this, type, consumer);
        BeltBodyVboCache.captureBufferContext(this, type, consumer);
        BeltMainInstanceCache.captureBufferContext(this, type, consumer);
        BeltShadowInstanceCache.captureBufferContext(this, type, consumer);
        FunnelFlapCompatibility.captureBufferContext(this, type, consumer);
    }

    // 即使没有普通缓冲段，只要该 RenderType 有排队的持久 VBO，也让批次继续处理。
    @WrapOperation(
            method = {
                    "endBatch()V",
                    "endBatchWithType(Lnet/irisshaders/batchedentityrendering/impl/TransparencyType;)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Map;containsKey(Ljava/lang/Object;)Z",
                    remap = false
            ),
            require = 1,
            allow = 2,
            remap = false
    )
    private boolean stellar$includePersistentOnlyBatch(
            Map<?, ?> segments,
            Object key,
            Operation<Boolean> original
    ) {
        // The original containsKey result is kept first. A non-RenderType key can never be turned
        // true by the caches.
        return original.call(segments, key)
                || (key instanceof RenderType type
                && (DisplayBoardCogVboCache.hasQueued(this, type)
                || ChuteItemInstanceCache.hasQueued(this, type)
                || BlazeBurnerVboCache.hasQueued(this, type)
                || FrogportVboCache.hasQueued(this, type)
                || PersistentKineticVboCache.hasQueued(this, type)
                || BeltBodyVboCache.hasQueued(this, type)
                || BeltMainInstanceCache.hasQueued(this, type)
                || BeltShadowInstanceCache.hasQueued(this, type)
                || FunnelFlapCompatibility.hasQueued(this, type)));
    }

    /**
     * require = 2 with allow = 2 expects exactly two clearRenderState calls across the two
     * batch-ending methods.
     */
    @WrapOperation(
            method = {
                    "endBatch()V",
                    "endBatchWithType(Lnet/irisshaders/batchedentityrendering/impl/TransparencyType;)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V",
                    remap = true
            ),
            require = 2,
            allow = 2,
            remap = false
    )
    private void stellar$drawBeforeClear(RenderType type, Operation<Void> original) throws Throwable {
        // The queued geometry is drawn here, while the type's render state from the batch is still
        // in effect. The calls run in this order, so it sets the draw order between caches.
        DisplayBoardCogVboCache.drawQueued(this, type);
        ChuteItemInstanceCache.drawQueued(this, type);
        BlazeBurnerVboCache.drawQueued(this, type);
        FrogportVboCache.drawQueued(this, type);
        PersistentKineticVboCache.drawQueued(this, type);
        BeltMainInstanceCache.drawQueued(this, type);
        BeltBodyVboCache.drawQueued(this, type);
        BeltShadowInstanceCache.drawQueued(this, type);
        FunnelFlapCompatibility.drawQueued(this, type);
        // The original clear runs last, once every cache has drawn.
        original.call(type);
    }
}
