/*
 * Hooks into chute blocks so that a block change directly above a chute drops that chute's cached
 * capability for the space above. The injection runs after the block's own neighborChanged
 * handling. It ignores every other neighbour and any block entity that does not implement
 * ChuteOptimizationAccess.
 */
package org.quatelor.stellarcreateoptimization.mixin.chute;

import com.simibubi.create.content.logistics.chute.AbstractChuteBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.logistics.chute.ChuteOptimizationAccess;

@Mixin(value = AbstractChuteBlock.class, remap = false)
public abstract class AbstractChuteBlockMixin {
    /**
     * remap = true overrides the class-level remap = false, because neighborChanged is a Minecraft
     * method name that must go through mapping.
     */
    @Inject(method = "neighborChanged", at = @At("TAIL"), remap = true)
    private void stellar$invalidateAboveCapability(
            BlockState state,
            Level level,
            BlockPos pos,
            Block neighbourBlock,
            BlockPos neighbourPos,
            boolean movedByPiston,
            CallbackInfo ci
    ) {
        // Only a change at the position directly above matters here. Updates from the sides or
        // below return early and keep the cache.
        if (!pos.above().equals(neighbourPos)) {
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The cache lives on the chute's block entity, so nothing happens if the entity is missing
        // or lacks the optimization interface.
        if (blockEntity instanceof ChuteOptimizationAccess chute) {
            chute.stellar$invalidateAboveCapabilityCache();
        }
    }
}
