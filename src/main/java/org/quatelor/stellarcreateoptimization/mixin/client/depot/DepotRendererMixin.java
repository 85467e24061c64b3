package org.quatelor.stellarcreateoptimization.mixin.client.depot;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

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
            method = "renderItem(Lnet/minecraft/world/level/Level;Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/world/item/ItemStack;I"
                    + "Ljava/util/Random;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render(Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
                    remap = true
            ),
            remap = false,
            require = 1
    )
    private static void stellar$scopeDepotItem(
            ItemRenderer itemRenderer,
            ItemStack stack,
            ItemDisplayContext context,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay,
            BakedModel model,
            Operation<Void> original
    ) {
        // The instance cache sees this exact model inside ItemRenderer.render. Only a scope that
        // was opened is closed.
        boolean expected = ChuteItemRenderScope.isDepot() && ChuteItemRenderScope.beginDepotItem(stack, model);
        try {
            original.call(itemRenderer, stack, context, leftHand, poseStack, bufferSource, light, overlay, model);
        } finally {
            if (expected) {
                ChuteItemRenderScope.endDepotItem();
            }
        }
    }
}
