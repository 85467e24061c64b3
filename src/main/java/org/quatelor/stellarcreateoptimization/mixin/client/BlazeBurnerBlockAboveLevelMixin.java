/*
 * Forwards block and block-entity changes on any Level to BlazeBurnerClientState.blockAboveChanged
 * with the affected position. setBlock reports after it returns, and only when it returned true,
 * meaning the block was actually set. setBlockEntity reports after the entity is stored, using the
 * entity's own position. removeBlockEntity reports before the removal runs, with the position
 * passed in.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerClientState;

@Mixin(Level.class)
public abstract class BlazeBurnerBlockAboveLevelMixin {

    @Inject(
        method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
        at = @At("RETURN"),
        remap = true
    )
    private void stellar$invalidateChangedBlockAbove(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        // A false return means setBlock made no change, so nothing is reported.
        if (cir.getReturnValueZ()) {
            BlazeBurnerClientState.blockAboveChanged((Level) (Object) this, pos);
        }
    }

    @Inject(
        method = "setBlockEntity(Lnet/minecraft/world/level/block/entity/BlockEntity;)V",
        at = @At("TAIL"),
        remap = true
    )
    private void stellar$invalidateAddedBlockEntityAbove(BlockEntity blockEntity, CallbackInfo ci) {
        BlazeBurnerClientState.blockAboveChanged((Level) (Object) this, blockEntity.getBlockPos());
    }

    @Inject(
        method = "removeBlockEntity(Lnet/minecraft/core/BlockPos;)V",
        at = @At("HEAD"),
        remap = true
    )
    private void stellar$invalidateRemovedBlockEntityAbove(BlockPos pos, CallbackInfo ci) {
        // HEAD timing means the notification comes while the block entity is still present.
        BlazeBurnerClientState.blockAboveChanged((Level) (Object) this, pos);
    }
}
