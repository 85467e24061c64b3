/*
 * Serves the millstone renderer's rotated model from a cache. At the head of getRotatedModel it
 * asks MillstoneRenderOptimization for a buffer matching the block entity and rendered state. If
 * one comes back, it becomes the return value and the original body is skipped. If none comes
 * back, Create builds the model, and the buffer it returns is passed to rememberRotatedModel.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.millstone;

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
     * setReturnValue on a cancellable callback returns at once, so Create's model building never
     * runs for a cache hit. A null from the cache leaves the original method untouched. With
     * require = 1, mixin application fails if this signature no longer matches.
     */
    @Inject(method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/millstone/MillstoneBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$useCachedMillstoneModel(
            MillstoneBlockEntity blockEntity,
            BlockState renderedState,
            CallbackInfoReturnable<SuperByteBuffer> cir
    ) {
        SuperByteBuffer cached = MillstoneRenderOptimization.cachedRotatedModel(blockEntity, renderedState);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    /**
     * Receives the buffer the original method returned. Whether and under what key it is kept is
     * decided entirely by rememberRotatedModel.
     */
    @Inject(method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/millstone/MillstoneBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("RETURN"), require = 1, remap = false)
    private void stellar$rememberMillstoneModel(
            MillstoneBlockEntity blockEntity,
            BlockState renderedState,
            CallbackInfoReturnable<SuperByteBuffer> cir
    ) {
        MillstoneRenderOptimization.rememberRotatedModel(blockEntity, renderedState, cir.getReturnValue());
    }
}
