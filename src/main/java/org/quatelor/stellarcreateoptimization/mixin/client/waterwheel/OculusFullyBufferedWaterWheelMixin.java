/*
 * Hooks Iris's fully buffered multi-buffer source so several geometry caches can learn which
 * vertex consumer each render type gets, and can draw what they queued before that type's batch
 * ends. Each getBuffer return passes this source, the render type and the returned consumer to
 * each cache's capture method. When endBatch or endBatchWithType is about to clear a render type's
 * state, each cache draws what it queued for this source and type, and then the original clear
 * runs. A flag read once gates every cache except the display board cog one, in both paths.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.waterwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.fml.ModList;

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
import org.quatelor.stellarcreateoptimization.client.displayboard.iris.DisplayBoardCogVboCache;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportVboCache;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource")
public abstract class OculusFullyBufferedWaterWheelMixin {
    /**
     * Evaluated once when the mixin class initializes, so the capture and draw hooks always agree
     * on which caches take part.
     */
    @Unique
    private static final boolean STELLAR_HAS_EMBEDDIUM = ModList.get().isLoaded("embeddium");

    /**
     * Both the mapped and the SRG name are listed with remap off. With require and allow both 1,
     * exactly one of them must match. Injecting at RETURN means the return value is the consumer
     * the caller will actually write into.
     */
    @Inject(
        method = {
            "getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;",
            "m_6299_(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"
        },
        at = @At("RETURN"),
        require = 1,
        allow = 1,
        remap = false
    )
    private void stellar$captureWaterWheelBufferContext(RenderType renderType,
                                                        CallbackInfoReturnable<VertexConsumer> cir) {
        // The cog cache is fed whether or not embeddium is loaded, matching its unconditional draw
        // call further down.
        DisplayBoardCogVboCache.captureBufferContext(this, renderType, cir.getReturnValue());

        if (STELLAR_HAS_EMBEDDIUM) {
            ChuteItemInstanceCache.captureBufferContext(this, renderType, cir.getReturnValue());
            BlazeBurnerVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
            FrogportVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
            PersistentKineticVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
            BeltBodyVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
            BeltMainInstanceCache.captureBufferContext(this, renderType, cir.getReturnValue());
            BeltShadowInstanceCache.captureBufferContext(this, renderType, cir.getReturnValue());
            FunnelFlapCompatibility.captureBufferContext(this, renderType, cir.getReturnValue());
        }
    }

    /**
     * Wraps the clearRenderState call inside endBatch rather than the method's end. Only the
     * target is remapped because RenderType is a game class while the enclosing method belongs to
     * Iris.
     */
    @WrapOperation(
        method = {"endBatch()V", "m_109911_()V"},
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V",
            remap = true
        ),
        require = 1,
        allow = 1,
        remap = false
    )
    private void stellar$drawWaterWheelsBeforeEndBatchClearsRenderType(RenderType renderType,
                                                                      Operation<Void> original) {
        stellar$drawWaterWheelsAndClear(renderType, original);
    }

    /**
     * Same wrap for the typed batch path, so geometry queued for a type is drawn whichever of the
     * two end methods flushes it.
     */
    @WrapOperation(
        method = "endBatchWithType(Lnet/irisshaders/batchedentityrendering/impl/TransparencyType;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V",
            remap = true
        ),
        require = 1,
        allow = 1,
        remap = false
    )
    private void stellar$drawWaterWheelsBeforeTypedBatchClearsRenderType(RenderType renderType,
                                                                         Operation<Void> original) {
        stellar$drawWaterWheelsAndClear(renderType, original);
    }

    // Draws queued cached geometry while the render type's state is still set up, then clears it.
    @Unique
    private void stellar$drawWaterWheelsAndClear(RenderType renderType, Operation<Void> original) {
        // The cog draw runs first and unconditionally, mirroring the capture hook, so the cog
        // cache is both fed and flushed with or without embeddium.
        DisplayBoardCogVboCache.drawQueued(this, renderType);

        if (STELLAR_HAS_EMBEDDIUM) {
            ChuteItemInstanceCache.drawQueued(this, renderType);
            BlazeBurnerVboCache.drawQueued(this, renderType);
            FrogportVboCache.drawQueued(this, renderType);
            PersistentKineticVboCache.drawQueued(this, renderType);
            // The draw order here puts the belt main cache before the belt body cache, unlike the
            // order in the capture hook.
            BeltMainInstanceCache.drawQueued(this, renderType);
            BeltBodyVboCache.drawQueued(this, renderType);
            BeltShadowInstanceCache.drawQueued(this, renderType);
            FunnelFlapCompatibility.drawQueued(this, renderType);
        }

        // Runs last so every cache draws while the type's render state is still applied. Omitting
        // it would leave that state set after the batch ends.
        original.call(renderType);
    }
}
