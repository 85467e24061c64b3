package org.quatelor.stellarcreateoptimization.mixin.client;

import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;
import com.simibubi.create.content.kinetics.millstone.MillstoneRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.millstone.MillstoneRenderOptimization;

@Mixin(MillstoneRenderer.class)
public abstract class MillstoneRendererMixin {

    /**
     * On a cache hit the cached model is returned and the original body is skipped. A null lookup
     * lets the original build the model. require = 1 makes a missing target fail loading.
     */
    @Inject(
            method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/millstone/MillstoneBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$useCachedMillstoneModel(
            MillstoneBlockEntity be,
            BlockState renderedState,
            CallbackInfoReturnable<SuperByteBuffer> ci
    ) {
        SuperByteBuffer cached = MillstoneRenderOptimization.cachedRotatedModel(be, renderedState);
        if (cached != null) {
            ci.setReturnValue(cached);
        }
    }

    /**
     * Reached only when the original body returns, that is, after a cache miss. setReturnValue at
     * HEAD returns before any RETURN point, so a cached model is never stored again.
     */
    @Inject(
            method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/millstone/MillstoneBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("RETURN"),
            remap = false,
            require = 1
    )
    private void stellar$rememberMillstoneModel(
            MillstoneBlockEntity be,
            BlockState renderedState,
            CallbackInfoReturnable<SuperByteBuffer> ci
    ) {
        MillstoneRenderOptimization.rememberRotatedModel(be, renderedState, ci.getReturnValue());
    }
}
