/*
 * Intercepts renderInto on shade-separating buffers, but only while the chain conveyor wheel scope
 * is active, and tries two faster paths before falling back. If the scope has a block entity and
 * persistent wheel VBOs are enabled, the persistent kinetic VBO cache may draw the wheel. If the
 * direct vertex writer is enabled, the static writer receives the buffer's mesh, transforms,
 * colour, overlay and light state. Either path cancels the original only when it reports success;
 * otherwise the original method renders.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.chainconveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerExtendedVertexCache;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorWheelExtendedVertexScope;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

@Mixin(ShadeSeparatingSuperByteBuffer.class)
public abstract class ShadeSeparatingSuperByteBufferChainConveyorMixin {
	/**
	 * These shadowed fields mirror the buffer's private mesh and its transform, colour, overlay
	 * and light state, so they can be forwarded to the direct writer.
	 */
	@Shadow(remap = false)
	@Final
	private TemplateMesh template;

	@Shadow(remap = false)
	@Final
	private PoseStack transforms;

	@Shadow(remap = false)
	private float r;

	@Shadow(remap = false)
	private float g;

	@Shadow(remap = false)
	private float b;

	@Shadow(remap = false)
	private float a;

	@Shadow(remap = false)
	private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;

	@Shadow(remap = false)
	private boolean hasCustomOverlay;

	@Shadow(remap = false)
	private int overlay;

	@Shadow(remap = false)
	private boolean hasCustomLight;

	@Shadow(remap = false)
	private int packedLight;

	@Shadow(remap = false)
	private boolean useLevelLight;

	@Inject(
		method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
		at         = @At("HEAD"),
		cancellable = true,
		require     = 1,
		remap       = false
	)
	private void stellar$writeChainConveyorWheelExtendedVertices(
		final PoseStack input,
		final VertexConsumer consumer,
		final CallbackInfo ci
	) {
		// Outside the wheel scope every shade-separating buffer renders through the original
		// method untouched.
		if (!ChainConveyorWheelExtendedVertexScope.isActive()) {
			return;
		}

		final SuperByteBuffer buffer = (SuperByteBuffer) (Object) this;
		final ChainConveyorBlockEntity blockEntity = ChainConveyorWheelExtendedVertexScope.activeBlockEntity();
		// A false return from the VBO cache falls through to the direct writer instead of
		// cancelling.
		if (blockEntity != null
			&& ChainConveyorRenderOptimization.usePersistentWheelVbo()
			&& PersistentKineticVboCache.renderChainConveyorWheel(blockEntity, buffer, input, consumer)) {
			ci.cancel();
			return;
		}

		// The values are read from the buffer as it stands at this call. The last argument tells
		// the writer whether no sprite shift is set.
		if (ChainConveyorRenderOptimization.useDirectVertexWriter()
			&& BlazeBurnerExtendedVertexCache.renderDefaultOverlayStaticIfPossible(
				buffer,
				this.template,
				this.transforms,
				input,
				consumer,
				this.r,
				this.g,
				this.b,
				this.a,
				this.hasCustomOverlay,
				this.overlay,
				this.hasCustomLight,
				this.packedLight,
				this.useLevelLight,
				this.spriteShiftFunc == null
			)) {
			ci.cancel();
		}
	}
}
