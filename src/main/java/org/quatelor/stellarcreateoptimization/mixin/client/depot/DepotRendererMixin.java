package org.quatelor.stellarcreateoptimization.mixin.client.depot;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemRenderScope;

/**
 * Opens a depot root scope around Create's depot render and names each item it draws, so that
 * repeated depot items can be captured as GPU instances like chute items.
 */
@Mixin(value = DepotRenderer.class, remap = false)
public abstract class DepotRendererMixin {
    @WrapMethod(
            method = "renderSafe(Lcom/simibubi/create/content/logistics/depot/DepotBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            remap = false,
            require = 1
    )
    private void stellar$scopeDepotItems(
            DepotBlockEntity depot,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay,
            Operation<Void> original
    ) {
        // Renderers that extend Create's own one may draw items differently, so only the stock
        // renderer is trusted. beginDepot counts even when it declines, hence endRoot in finally.
        try {
            ChuteItemRenderScope.beginDepot(depot, (Object) this.getClass() == DepotRenderer.class);
            original.call(depot, partialTicks, poseStack, bufferSource, light, overlay);
        } finally {
            ChuteItemRenderScope.endRoot();
        }
    }

    @WrapOperation(
            method = "renderItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic(Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/world/item/ItemDisplayContext;IILcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;I)V",
                    remap = true
            ),
            remap = false,
            require = 1
    )
    private static void stellar$scopeDepotItem(
            ItemRenderer itemRenderer,
            ItemStack stack,
            ItemDisplayContext context,
            int light,
            int overlay,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            Level level,
            int seed,
            Operation<Void> original
    ) {
        // renderStatic resolves the model the same way before it calls ItemRenderer.render, so
        // the instance cache sees this exact model there. The model is looked up only inside an
        // accepted depot scope, and only a scope that was opened is closed.
        boolean expected = ChuteItemRenderScope.isDepot()
                && ChuteItemRenderScope.beginDepotItem(stack, itemRenderer.getModel(stack, level, null, seed));
        try {
            original.call(itemRenderer, stack, context, light, overlay, poseStack, bufferSource, level, seed);
        } finally {
            if (expected) {
                ChuteItemRenderScope.endDepotItem();
            }
        }
    }
}
