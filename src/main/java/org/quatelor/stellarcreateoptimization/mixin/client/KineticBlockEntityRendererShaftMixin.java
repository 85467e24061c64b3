/*
 * Puts per-block-entity caches in front of three KineticBlockEntityRenderer methods. For
 * getRenderType and getRotatedModel, a HEAD inject returns a cached value when
 * ShaftRenderOptimization has one, and a RETURN inject stores whatever the original computed. For
 * standardKineticRotationTransform, a cached axis replaces the original body.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;

@Mixin(KineticBlockEntityRenderer.class)
public abstract class KineticBlockEntityRendererShaftMixin {
    /**
     * A non-null cached value cancels the call. Because the method returns at the callback, the
     * RETURN inject below does not fire on a hit, so a hit is never stored again.
     */
    @Inject(
            method = "getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$useCachedShaftRenderType(
            KineticBlockEntity blockEntity,
            BlockState renderedState,
            CallbackInfoReturnable<RenderType> cir
    ) {
        RenderType cached = ShaftRenderOptimization.cachedRenderType(blockEntity, renderedState);
        // A null result means there is no usable entry, and the original method runs.
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(
            method = "getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;",
            at = @At("RETURN"),
            remap = false,
            require = 1
    )
    private void stellar$rememberShaftRenderType(
            KineticBlockEntity blockEntity,
            BlockState renderedState,
            CallbackInfoReturnable<RenderType> cir
    ) {
        // Runs only after the original body has computed a value, so the cache is filled on the
        // first miss for a given rendered state.
        ShaftRenderOptimization.rememberRenderType(blockEntity, renderedState, cir.getReturnValue());
    }

    @Inject(
            method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$useCachedShaftModel(
            KineticBlockEntity blockEntity,
            BlockState renderedState,
            CallbackInfoReturnable<SuperByteBuffer> cir
    ) {
        SuperByteBuffer cached = ShaftRenderOptimization.cachedRotatedModel(blockEntity, renderedState);
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(
            method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("RETURN"),
            remap = false,
            require = 1
    )
    private void stellar$rememberShaftModel(
            KineticBlockEntity blockEntity,
            BlockState renderedState,
            CallbackInfoReturnable<SuperByteBuffer> cir
    ) {
        // Called with the returned buffer on every miss; whether the buffer is kept is decided by
        // ShaftRenderOptimization.
        ShaftRenderOptimization.rememberRotatedModel(blockEntity, renderedState, cir.getReturnValue());
    }

    @Inject(
            method = "standardKineticRotationTransform(Lnet/createmod/catnip/render/SuperByteBuffer;Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;I)Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private static void stellar$useCachedShaftAxis(
            SuperByteBuffer buffer,
            KineticBlockEntity blockEntity,
            int packedLight,
            CallbackInfoReturnable<SuperByteBuffer> cir
    ) {
        // A null axis, meaning nothing is cached for this block entity, leaves the original method
        // to run unchanged.
        Direction.Axis axis = ShaftRenderOptimization.cachedAxis(blockEntity);
        if (axis == null) return;
        // The angle and transform come from Create's own static helpers fed the cached axis. Their
        // result becomes the return value, so the original body is skipped.
        float angle = KineticBlockEntityRenderer.getAngleForBe(blockEntity, blockEntity.getBlockPos(), axis);
        cir.setReturnValue(KineticBlockEntityRenderer.kineticRotationTransform(buffer, blockEntity, axis, angle, packedLight));
    }
}
