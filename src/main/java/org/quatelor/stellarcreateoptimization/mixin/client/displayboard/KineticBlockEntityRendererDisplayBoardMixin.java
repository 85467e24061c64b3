/*
 * A second pair of HEAD and RETURN injectors on KineticBlockEntityRenderer.getRenderType acts only
 * on FlapDisplayBlockEntity, reading and storing the render type through DisplayBoardRenderState.
 * A stored value ends the call at HEAD; otherwise Create's computed type is stored at RETURN.
 * Other kinetic block entities pass through both hooks untouched, which leaves them to the
 * cogwheel hooks on the same method.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.displayboard;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardRenderState;

/**
 * The display-board twin of the cogwheel render type cache: FlapDisplayRenderer does not override
 * getRenderType, so the board's cog is looked up here, once per rendered state.
 */
@Mixin(value = KineticBlockEntityRenderer.class, remap = false)
public abstract class KineticBlockEntityRendererDisplayBoardMixin {
    @Inject(method = "getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$useCachedDisplayBoardRenderType(KineticBlockEntity be, BlockState state, CallbackInfoReturnable<RenderType> cir) {
        // The pattern match both filters and casts, so the state lookup receives a typed board
        // without a separate cast.
        if (be instanceof FlapDisplayBlockEntity board) {
            RenderType cached = DisplayBoardRenderState.cachedRenderType(board, state);
            if (cached != null) {
                // A hit ends getRenderType here, before Create's body computes anything for the
                // board.
                cir.setReturnValue(cached);
            }
        }
    }

    /**
     * Reached only when the HEAD injector did not cancel, so only computed values are stored.
     */
    @Inject(method = "getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$rememberDisplayBoardRenderType(KineticBlockEntity be, BlockState state, CallbackInfoReturnable<RenderType> cir) {
        if (be instanceof FlapDisplayBlockEntity board) {
            // The type Create computed for this board and block state is stored, so a later call
            // with that state can be answered at HEAD.
            DisplayBoardRenderState.rememberRenderType(board, state, cir.getReturnValue());
        }
    }
}
