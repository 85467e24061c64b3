/*
 * Changes Create's chute renderer in two places. renderSafe first offers the chute to
 * ChuteShaderFallbackRenderer and skips Create's drawing when that returns true. shouldRender is
 * replaced so chutes whose item rendering is flagged as handled, or that hold no item, are not
 * rendered, and the rest are limited to the renderer's view distance.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;
import com.simibubi.create.content.logistics.chute.ChuteRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.ChuteRenderOptimizationAccess;
import org.quatelor.stellarcreateoptimization.client.ChuteShaderFallbackRenderer;

@Mixin(value = ChuteRenderer.class, remap = false)
public abstract class ChuteRendererMixin implements BlockEntityRenderer<ChuteBlockEntity> {
	@Inject(
			method = "renderSafe(Lcom/simibubi/create/content/logistics/chute/ChuteBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
					+ "Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
			at = @At("HEAD"),
			cancellable = true
	)
	private void stellar$renderShaderFallback(
			ChuteBlockEntity chute,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource bufferSource,
			int packedLight,
			int packedOverlay,
			CallbackInfo ci
	) {
		// A true result cancels at HEAD, so none of the original renderSafe body runs. A false
		// result leaves Create's renderer to draw as usual.
		if (ChuteShaderFallbackRenderer.render(
				chute,
				partialTick,
				poseStack,
				bufferSource,
				packedLight,
				packedOverlay
		)) {
			ci.cancel();
		}
	}

	@Override
	public boolean shouldRender(ChuteBlockEntity chute, Vec3 cameraPos) {
		// Only exact ChuteBlockEntity instances are checked, since the cast depends on the
		// interface that the render mixin adds to that class.
		if (chute.getClass() == ChuteBlockEntity.class
				&& ((ChuteRenderOptimizationAccess) chute).stellar$isItemRenderHandled()) {
			return false;
		}

		if (chute.getItem().isEmpty()) {
			return false;
		}

		// Distance is measured from the block centre and compared squared, which avoids a square
		// root. For example, a centre 30 blocks away with a view distance of 64 gives 900 < 4096,
		// so it renders.
		double xDistance = (double) chute.getBlockPos().getX() + 0.5 - cameraPos.x;
		double yDistance = (double) chute.getBlockPos().getY() + 0.5 - cameraPos.y;
		double zDistance = (double) chute.getBlockPos().getZ() + 0.5 - cameraPos.z;
		double viewDistance = getViewDistance();
		return xDistance * xDistance + yDistance * yDistance + zDistance * zDistance < viewDistance * viewDistance;
	}
}
