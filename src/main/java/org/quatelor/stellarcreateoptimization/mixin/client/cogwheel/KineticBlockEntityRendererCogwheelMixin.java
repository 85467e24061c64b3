/*
 * Two per-block results of Create's kinetic renderer, the render type and the rotated model, are
 * cached by pairing a cancellable HEAD injector with a RETURN injector on each getter. The HEAD
 * hook asks CogwheelRenderOptimization for a stored value, and a non-null one is returned at once.
 * Otherwise Create computes the value and the RETURN hook hands it over for storing. Both hooks
 * run for every kinetic block entity, so the helper's methods decide which ones are cached.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.cogwheel;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.cogwheel.CogwheelRenderOptimization;

/**
 * The cogwheel twin of the shaft render cache: a cached render type or model cancels Create's
 * lookup, and a fresh one is remembered. Non-cogwheels get null and run the original.
 */
@Mixin(value = KineticBlockEntityRenderer.class, remap = false)
public abstract class KineticBlockEntityRendererCogwheelMixin {
    /**
     * cancellable = true is what lets setReturnValue below end the method early. require = 1 makes
     * a missing descriptor fail loudly instead of silently disabling the cache.
     */
    @Inject(method = "getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$useCachedCogwheelRenderType(KineticBlockEntity be, BlockState state, CallbackInfoReturnable<RenderType> cir) {
        RenderType cached = CogwheelRenderOptimization.cachedRenderType(be, state);
        if (cached != null) {
            // Setting the return value cancels the call, so Create's own lookup body never runs on
            // a cache hit.
            cir.setReturnValue(cached);
        }
    }

    /**
     * Reached only when the HEAD injector did not cancel, so only computed values are stored.
     */
    @Inject(method = "getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$rememberCogwheelRenderType(KineticBlockEntity be, BlockState state, CallbackInfoReturnable<RenderType> cir) {
        // The computed value and the block entity are passed on as they are. rememberRenderType is
        // called for every block entity that reaches this point, so it alone decides what is kept.
        CogwheelRenderOptimization.rememberRenderType(be, state, cir.getReturnValue());
    }

    /**
     * The same hit-or-compute pattern as the render type, applied to the SuperByteBuffer model
     * that getRotatedModel builds.
     */
    @Inject(method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$useCachedCogwheelModel(KineticBlockEntity be, BlockState state, CallbackInfoReturnable<SuperByteBuffer> cir) {
        SuperByteBuffer cached = CogwheelRenderOptimization.cachedRotatedModel(be, state);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$rememberCogwheelModel(KineticBlockEntity be, BlockState state, CallbackInfoReturnable<SuperByteBuffer> cir) {
        // This runs at each return of getRotatedModel that was not cut short at HEAD. The freshly
        // built buffer therefore reaches the cache before Create's caller receives it.
        CogwheelRenderOptimization.rememberRotatedModel(be, state, cir.getReturnValue());
    }
}
