/*
 * Wraps two ItemRenderer methods: the full item render and the model-list quad pass. While
 * BeltItemVertexScope reports an active scope, each call runs inside a newly pushed scope that is
 * prepared with that call's own arguments. Outside a scope, both wrappers simply call the
 * original. Each wrapper restores the token from push in a finally block, so nesting stays
 * balanced even when the original throws. require = 1 makes the mixin fail to apply if a target
 * signature is not found.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.belt;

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
import org.quatelor.stellarcreateoptimization.client.belt.BeltItemVertexScope;

@Mixin(ItemRenderer.class)
public abstract class ItemRendererBeltVertexMixin {
	@WrapMethod(
		method = {
			"render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V"
		},
		require = 1
	)
	private void stellar$scopeBeltItemModel(
		ItemStack itemStack,
		ItemDisplayContext displayContext,
		boolean leftHanded,
		PoseStack poseStack,
		MultiBufferSource bufferSource,
		int packedLight,
		int packedOverlay,
		BakedModel model,
		Operation<Void> original
	) {
		// With no active scope, the original runs without any push, prepare or restore.
		if (!BeltItemVertexScope.isScoped()) {
			original.call(
				itemStack, displayContext, leftHanded, poseStack, bufferSource, packedLight,
				packedOverlay, model
			);
			return;
		}
		// push returns a token for the state before this call; restore puts that state back after
		// the original returns or throws.
		int scope = BeltItemVertexScope.push();
		try {
			// Preparation receives the renderer itself, the stack, display context, handedness and
			// model, before the original render runs.
			BeltItemVertexScope.prepareItemRender(
				(ItemRenderer) (Object) this, itemStack, displayContext, leftHanded, model
			);
			original.call(
				itemStack, displayContext, leftHanded, poseStack, bufferSource, packedLight,
				packedOverlay, model
			);
		} finally {
			BeltItemVertexScope.restore(scope);
		}
	}

	@WrapMethod(
		method = {
			"renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"
		},
		require = 1
	)
	private void stellar$scopeBeltItemQuads(
		BakedModel model,
		ItemStack itemStack,
		int packedLight,
		int packedOverlay,
		PoseStack poseStack,
		VertexConsumer vertexConsumer,
		Operation<Void> original
	) {
		if (!BeltItemVertexScope.isScoped()) {
			original.call(model, itemStack, packedLight, packedOverlay, poseStack, vertexConsumer);
			return;
		}
		int scope = BeltItemVertexScope.push();
		try {
			// Preparation receives the pose stack and the vertex consumer that the original method
			// is given.
			BeltItemVertexScope.prepareModelLists(model, itemStack, poseStack, vertexConsumer);
			original.call(model, itemStack, packedLight, packedOverlay, poseStack, vertexConsumer);
		} finally {
			BeltItemVertexScope.restore(scope);
		}
	}
}
