/*
 * Wraps two ItemRenderer methods so that item drawing inside a chute render can be served by a
 * cache. The outer render call pushes an item entry onto ChuteItemRenderScope only while a chute
 * root scope is open. The inner renderModelLists call is offered to ChuteItemInstanceCache first,
 * and the original runs when the cache reports it did not draw.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.chute;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemInstanceCache;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemRenderScope;

@Mixin(ItemRenderer.class)
public abstract class ItemRendererChuteInstanceMixin {

    @WrapMethod(
        method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
        require = 1
    )
    private void stellar$scopeItemCall(
        ItemStack stack,
        ItemDisplayContext context,
        boolean leftHand,
        PoseStack poses,
        MultiBufferSource buffers,
        int light,
        int overlay,
        BakedModel model,
        Operation<Void> original
    ) {
        // Outside a chute render, nothing is pushed, so ordinary item rendering pays only this
        // check.
        if (!ChuteItemRenderScope.hasRoot()) {
            original.call(stack, context, leftHand, poses, buffers, light, overlay, model);
            return;
        }

        try {
            // The stack, context, hand and model are recorded before the original runs, so the
            // nested renderModelLists call can see which item it belongs to.
            ChuteItemRenderScope.beginItem(stack, context, leftHand, model);
            original.call(stack, context, leftHand, poses, buffers, light, overlay, model);
        } finally {
            // Ending in finally pairs every beginItem with an endItem even when rendering throws,
            // so the next item never inherits this item's entry.
            ChuteItemRenderScope.endItem();
        }
    }

    @WrapMethod(
        method = "renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
        require = 1
    )
    private void stellar$instanceChuteModel(
        BakedModel model,
        ItemStack stack,
        int light,
        int overlay,
        PoseStack poses,
        VertexConsumer consumer,
        Operation<Void> original
    ) {
        // The cache is handed the original operation as well. A true result means the cache took
        // the draw; false means the unmodified model lists are drawn here.
        if (!ChuteItemInstanceCache.render(model, stack, light, overlay, poses, consumer, original)) {
            original.call(model, stack, light, overlay, poses, consumer);
        }
    }
}
