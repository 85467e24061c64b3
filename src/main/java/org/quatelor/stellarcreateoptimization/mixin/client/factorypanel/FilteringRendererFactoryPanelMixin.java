/*
 * Cancels FilteringRenderer.renderOnBlockEntity before it draws anything when the block entity is
 * a factory panel that the filter item render policy marks for skipping. Every other block entity,
 * and any panel the policy lets through, runs the original method unchanged.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.factorypanel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.factorypanel.FactoryPanelFilterItemRenderPolicy;

/**
 * The factory-panel renderer draws its panels' filter item icons through FilteringRenderer; only
 * factory panels are thinned, every other filtering block keeps its icons.
 */
@Mixin(value = FilteringRenderer.class, remap = false)
public abstract class FilteringRendererFactoryPanelMixin {
    /**
     * The hook sits at the head of the static renderOnBlockEntity, so the handler is static too,
     * and a cancel returns before any icon work starts.
     */
    @Inject(method = "renderOnBlockEntity", at = @At("HEAD"), cancellable = true)
    private static void stellar$skipFactoryPanelFilterItems(SmartBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                                                           MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // The pattern match narrows the type for the policy call, so the policy is asked only
        // about panels; every other block type falls straight through.
        if (blockEntity instanceof FactoryPanelBlockEntity panel && FactoryPanelFilterItemRenderPolicy.shouldSkip(panel)) {
            ci.cancel();
        }
    }
}
