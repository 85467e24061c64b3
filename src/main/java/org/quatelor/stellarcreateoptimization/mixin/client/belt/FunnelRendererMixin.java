/*
 * Brackets each funnel render with begin and end calls on FunnelGeometryRenderContext, the scope
 * that the flap hook in FlapStuffs checks before taking any flaps.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.content.logistics.funnel.FunnelRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelGeometryRenderContext;

@Mixin(value = FunnelRenderer.class, remap = false)
public abstract class FunnelRendererMixin {
    /**
     * Opens the funnel call scope, so the flap writers only take flaps drawn by a funnel. The
     * scope is closed even when the render throws.
     */
    @WrapMethod(method = "renderSafe(Lcom/simibubi/create/content/logistics/funnel/FunnelBlockEntity;F"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            require = 1)
    private void stellar$scopeFunnelFlaps(FunnelBlockEntity funnel, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, Operation<Void> original) {
        // begin precedes the original call, so flaps drawn anywhere inside Create's renderSafe see
        // the scope open.
        FunnelGeometryRenderContext.beginFunnelCall();
        try {
            original.call(funnel, partialTicks, poseStack, buffers, light, overlay);
        } finally {
            // Closing in finally keeps begin and end paired one-to-one for each funnel call, even
            // on a throw.
            FunnelGeometryRenderContext.endFunnelCall();
        }
    }
}
