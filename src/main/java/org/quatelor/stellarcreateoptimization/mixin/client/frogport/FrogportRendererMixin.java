package org.quatelor.stellarcreateoptimization.mixin.client.frogport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportRenderOptimization;

/**
 * Opens the frogport renderer scope and marks each drawn part (body, head, then tongue), so the
 * VBO cache, the tongue writer and the shadow LOD know what is being drawn.
 */
@Mixin(value = FrogportRenderer.class, remap = false)
public abstract class FrogportRendererMixin {
    @Unique
    private int stellar$partIndex;

    @WrapMethod(
            method = "renderSafe(Lcom/simibubi/create/content/logistics/packagePort/frogport/FrogportBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            require = 1,
            remap = false
    )
    private void stellar$renderInScope(FrogportBlockEntity blockEntity, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, Operation<Void> original) {
        // enterRenderer raises the depth even when it returns false, so exit always runs.
        boolean render = FrogportRenderOptimization.enterRenderer(blockEntity);
        int previousPart = stellar$partIndex;
        stellar$partIndex = 0;
        try {
            // False means a shadow pass that omits the dynamic frogport.
            if (render) {
                original.call(blockEntity, partialTicks, ms, buffer, light, overlay);
            }
        } finally {
            stellar$partIndex = previousPart;
            FrogportRenderOptimization.exitRenderer();
        }
    }

    /**
     * The parts are drawn in the order body, head, tongue; any later draw counts as tongue.
     */
    @WrapOperation(
            method = "renderSafe(Lcom/simibubi/create/content/logistics/packagePort/frogport/FrogportBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
                    remap = false),
            require = 1,
            remap = false
    )
    private void stellar$renderPart(SuperByteBuffer part, PoseStack ms, VertexConsumer consumer,
            Operation<Void> original) {
        FrogportRenderOptimization.Part[] parts = FrogportRenderOptimization.Part.values();
        FrogportRenderOptimization.Part current = parts[Math.min(stellar$partIndex++, parts.length - 1)];
        // Far shadows keep only the body.
        if (current != FrogportRenderOptimization.Part.BODY
                && FrogportRenderOptimization.shouldSkipDynamicShadowPart()) {
            return;
        }
        boolean entered = FrogportRenderOptimization.enterPart(current);
        try {
            original.call(part, ms, consumer);
        } finally {
            if (entered) {
                FrogportRenderOptimization.exitPart();
            }
        }
    }
}
