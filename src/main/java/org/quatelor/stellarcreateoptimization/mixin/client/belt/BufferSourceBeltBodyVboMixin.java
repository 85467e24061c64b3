package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltMainInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderTypeBatchAccess;
import org.quatelor.stellarcreateoptimization.client.belt.BeltShadowInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapCompatibility;

/**
 * The belt caches' buffer context for vanilla buffer sources (outside Iris' fully-buffered
 * source): buffers are captured at getBuffer, and queued draws are flushed when the source ends
 * that render type's batch.
 */
@Mixin(MultiBufferSource.BufferSource.class)
public abstract class BufferSourceBeltBodyVboMixin {
    private static final String END_BATCH =
            "endBatch(Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/BufferBuilder;)V";

    @Inject(method = "getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;",
            at = @At("RETURN"), require = 1)
    private void stellar$captureBeltBuffer(RenderType type, CallbackInfoReturnable<VertexConsumer> cir) {
        VertexConsumer consumer = cir.getReturnValue();
        BeltBodyVboCache.captureBufferContext(this, type, consumer);
        BeltMainInstanceCache.captureBufferContext(this, type, consumer);
        BeltShadowInstanceCache.captureBufferContext(this, type, consumer);
        FunnelFlapCompatibility.captureBufferContext(this, type, consumer);
    }

    /**
     * The render type draws this source's queue before it clears its state.
     */
    @WrapOperation(method = END_BATCH,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;draw(Lcom/mojang/blaze3d/vertex/MeshData;)V"),
            require = 1, allow = 1)
    private void stellar$drawWithBeltQueue(RenderType type, MeshData mesh, Operation<Void> original) {
        BeltRenderTypeBatchAccess access = (BeltRenderTypeBatchAccess) type;
        access.stellar$setBeltBatchOwner(this);
        try {
            original.call(type, mesh);
        } finally {
            access.stellar$setBeltBatchOwner(null);
        }
    }

    /**
     * A batch whose only content was queued belt geometry builds no mesh, so the render type is
     * never drawn; its state is set up here just for the queued draws.
     */
    @WrapOperation(method = END_BATCH,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferBuilder;build()Lcom/mojang/blaze3d/vertex/MeshData;"),
            require = 1, allow = 1)
    private MeshData stellar$drawBeltOnlyBatch(BufferBuilder builder, Operation<MeshData> original,
            @Local(argsOnly = true) RenderType type) {
        MeshData mesh = original.call(builder);
        if (mesh == null && (BeltBodyVboCache.hasQueued(this, type) || BeltMainInstanceCache.hasQueued(this, type)
                || BeltShadowInstanceCache.hasQueued(this, type) || FunnelFlapCompatibility.hasQueued(this, type))) {
            type.setupRenderState();
            try {
                ((BeltRenderTypeBatchAccess) type).stellar$drawBeltQueued(this);
            } finally {
                type.clearRenderState();
            }
        }
        return mesh;
    }
}
