/*
 * Hooks Iris's fully buffered multi-buffer source so that cached VBO renderers can follow its
 * batching. Display-board cogs are always included, and blaze burners, water wheels and belt
 * bodies only when Embeddium is loaded. Each time getBuffer returns, the source instance, the
 * render type and the returned consumer go to every enabled cache's captureBufferContext. Each
 * clearRenderState call inside endBatch or endBatchWithType is redirected so that the caches'
 * drawQueued runs first and the clear runs afterwards. Named and SRG variants of every hook sit in
 * groups with min and max of one, so exactly one of each pair must apply under whichever mapping
 * is present.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;
import org.quatelor.stellarcreateoptimization.client.displayboard.iris.DisplayBoardCogVboCache;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelVboCache;

@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource", remap = false)
public abstract class OculusFullyBufferedWaterWheelMixin {

	/**
	 * Read once when the class initializes, and never rechecked. It gates three of the four caches
	 * in both capture and draw, so the set of caches drawn always matches the set captured.
	 */
	@Unique
	private static final boolean STELLAR_HAS_EMBEDDIUM = ModList.get().isLoaded("embeddium");

	@Unique
	private static final String GET_BUFFER_NAMED = "getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;";
	@Unique
	private static final String GET_BUFFER_SRG = "m_6299_(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;";
	@Unique
	private static final String END_BATCH_NAMED = "endBatch()V";
	@Unique
	private static final String END_BATCH_SRG = "m_109911_()V";
	/**
	 * endBatchWithType is Iris's own method, so it has only one name, while the clearRenderState
	 * call inside it still needs both forms.
	 */
	@Unique
	private static final String END_BATCH_WITH_TYPE = "endBatchWithType(Lnet/irisshaders/batchedentityrendering/impl/TransparencyType;)V";
	@Unique
	private static final String CLEAR_RENDER_STATE_NAMED = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V";
	@Unique
	private static final String CLEAR_RENDER_STATE_SRG = "Lnet/minecraft/client/renderer/RenderType;m_110188_()V";

	/**
	 * Injecting at RETURN makes the handed-out consumer available through getReturnValue().
	 * require = 0 lets the unmatched twin fail quietly, while the group still demands one match.
	 */
	@Inject(method = GET_BUFFER_NAMED, at = @At("RETURN"), remap = false, require = 0)
	@Group(name = "stellar$captureWaterWheelBufferContext", min = 1, max = 1)
	private void stellar$captureWaterWheelBufferContextNamed(final RenderType renderType, final CallbackInfoReturnable<VertexConsumer> cir) {
		stellar$captureWaterWheelBufferContext(renderType, cir.getReturnValue());
	}

	@Inject(method = GET_BUFFER_SRG, at = @At("RETURN"), remap = false, require = 0)
	@Group(name = "stellar$captureWaterWheelBufferContext", min = 1, max = 1)
	private void stellar$captureWaterWheelBufferContextSrg(final RenderType renderType, final CallbackInfoReturnable<VertexConsumer> cir) {
		stellar$captureWaterWheelBufferContext(renderType, cir.getReturnValue());
	}

	// IMPORTANT: Iris calls RenderType.clearRenderState() during endBatch(). Draw under the correct
	// Iris/Oculus pass first, then forward the clear to Minecraft.
	@Redirect(method = END_BATCH_NAMED, at = @At(value = "INVOKE", target = CLEAR_RENDER_STATE_NAMED, remap = false), remap = false, require = 0)
	@Group(name = "stellar$drawBeforeEndBatchClear", min = 1, max = 1)
	private void stellar$drawWaterWheelsBeforeNamedEndBatchClearsRenderType(final RenderType renderType) {
		stellar$drawWaterWheelsAndClear(renderType);
	}

	/**
	 * SRG counterpart of the named endBatch redirect above. Only one of the two can match in a
	 * given environment.
	 */
	@Redirect(method = END_BATCH_SRG, at = @At(value = "INVOKE", target = CLEAR_RENDER_STATE_SRG, remap = false), remap = false, require = 0)
	@Group(name = "stellar$drawBeforeEndBatchClear", min = 1, max = 1)
	private void stellar$drawWaterWheelsBeforeSrgEndBatchClearsRenderType(final RenderType renderType) {
		stellar$drawWaterWheelsAndClear(renderType);
	}

	@Redirect(method = END_BATCH_WITH_TYPE, at = @At(value = "INVOKE", target = CLEAR_RENDER_STATE_NAMED, remap = false), remap = false, require = 0)
	@Group(name = "stellar$drawBeforeTypedBatchClear", min = 1, max = 1)
	private void stellar$drawWaterWheelsBeforeNamedTypedBatchClearsRenderType(final RenderType renderType) {
		stellar$drawWaterWheelsAndClear(renderType);
	}

	/**
	 * Typed-batch redirect matching a clearRenderState call that uses the SRG name.
	 */
	@Redirect(method = END_BATCH_WITH_TYPE, at = @At(value = "INVOKE", target = CLEAR_RENDER_STATE_SRG, remap = false), remap = false, require = 0)
	@Group(name = "stellar$drawBeforeTypedBatchClear", min = 1, max = 1)
	private void stellar$drawWaterWheelsBeforeSrgTypedBatchClearsRenderType(final RenderType renderType) {
		stellar$drawWaterWheelsAndClear(renderType);
	}

	/**
	 * Passing this as an Object lets each cache tell apart the capture contexts of different
	 * buffer source instances.
	 */
	@Unique
	private void stellar$captureWaterWheelBufferContext(final RenderType renderType, final VertexConsumer consumer) {
		DisplayBoardCogVboCache.captureBufferContext((Object) this, renderType, consumer);
		if (STELLAR_HAS_EMBEDDIUM) {
			BlazeBurnerVboCache.captureBufferContext((Object) this, renderType, consumer);
			WaterWheelVboCache.captureBufferContext((Object) this, renderType, consumer);
			BeltBodyVboCache.captureBufferContext((Object) this, renderType, consumer);
		}
	}

	@Unique
	private void stellar$drawWaterWheelsAndClear(final RenderType renderType) {
		// Runs while the batch's render state is still set up, so queued geometry draws under the
		// same pass that the batch used.
		DisplayBoardCogVboCache.drawQueued((Object) this, renderType);
		if (STELLAR_HAS_EMBEDDIUM) {
			BlazeBurnerVboCache.drawQueued((Object) this, renderType);
			WaterWheelVboCache.drawQueued((Object) this, renderType);
			BeltBodyVboCache.drawQueued((Object) this, renderType);
		}
		renderType.m_110188_(); // SRG name of RenderType.clearRenderState().
	}
}
