/*
 * Forwards world block changes to FanAirCurrentTracker.blockChanged with the level and position
 * from three places: successful setBlock calls, block entities being set, and block entities about
 * to be removed.
 */
package org.quatelor.stellarcreateoptimization.mixin.fan;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.kinetics.fan.FanAirCurrentTracker;

/**
 * 将通用世界方块更新转换成细粒度的风扇气流失效事件。
 */
@Mixin(Level.class)
public abstract class LevelMixin {
    // 方块替换都会进入此处，因此无需一一拦截调用点。
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("RETURN"))
    private void stellar$invalidateFanPaths(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                            CallbackInfoReturnable<Boolean> cir) {
        // A false return means no block was placed, so nothing along a fan path changed and the
        // tracker is not told.
        if (cir.getReturnValue()) {
            FanAirCurrentTracker.blockChanged((Level) (Object) this, pos);
        }
    }

    // 放置或加载方块实体有时不一定经过一次状态检测，但仍会在此处汇合。
    @Inject(method = "setBlockEntity", at = @At("TAIL"))
    private void stellar$invalidateAddedBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        // Runs at TAIL, after the entity is stored, and uses the entity's own position because the
        // method takes no position argument.
        FanAirCurrentTracker.blockChanged((Level) (Object) this, blockEntity.getBlockPos());
    }

    // 在方块实体被移除之前让依赖它的气流失效。
    @Inject(method = "removeBlockEntity", at = @At("HEAD"))
    private void stellar$invalidateRemovedBlockEntity(BlockPos pos, CallbackInfo ci) {
        // The HEAD hook fires for any position passed in, even when no block entity is present
        // there.
        FanAirCurrentTracker.blockChanged((Level) (Object) this, pos);
    }
}
