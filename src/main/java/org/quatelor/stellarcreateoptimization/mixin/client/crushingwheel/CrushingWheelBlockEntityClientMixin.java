/*
 * Replaces the periodic controller repair a crushing wheel runs from lazyTick. Server sides,
 * wheels without a level and states that are not CrushingWheelBlock keep the original
 * fixControllers. On the client each wheel walks the four directions across its axis and calls
 * updateControllers itself. For the two negative directions it first checks for a loaded same-axis
 * wheel two blocks away and, if one exists, skips that side.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.crushingwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;

import net.createmod.catnip.data.Iterate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CrushingWheelBlockEntity.class)
public abstract class CrushingWheelBlockEntityClientMixin {
    @WrapOperation(
        method = "lazyTick()V",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/crusher/CrushingWheelBlockEntity;fixControllers()V",
            remap = false
        ),
        remap = false,
        require = 1,
        allow = 1
    )
    private void stellar$deduplicatePeriodicControllerRepair(
        CrushingWheelBlockEntity self,
        Operation<Void> originalFixControllers
    ) {
        Level level = self.getLevel();
        BlockState state = self.getBlockState();
        // Any of these three cases runs the original repair unchanged, so only client-side wheels
        // with a known axis reach the loop below.
        if (level == null || !level.isClientSide || !(state.getBlock() instanceof CrushingWheelBlock block)) {
            originalFixControllers.call(self);
            return;
        }

        BlockPos pos = self.getBlockPos();
        Direction.Axis axis = state.getValue(CrushingWheelBlock.AXIS);
        for (Direction facing : Iterate.directions) {
            // Of the six directions, the two along the wheel's axis are skipped, leaving four. For
            // example, with axis Y the loop handles north, south, east and west, and north and
            // west are the negative ones.
            if (facing.getAxis() == axis) {
                continue;
            }
            // A loaded partner wheel on the negative side repairs the shared controller itself.
            if (facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                && hasLoadedSameAxisPartner(level, pos.relative(facing, 2), axis)) {
                continue;
            }
            block.updateControllers(state, level, pos, facing);
        }
    }

    /**
     * Checks that the block is a crushing wheel with the same axis, then that it has a crushing
     * wheel block entity that has not been removed and belongs to this same level; a failure at
     * any step returns false.
     */
    @Unique
    private static boolean hasLoadedSameAxisPartner(Level level, BlockPos otherWheelPos, Direction.Axis axis) {
        BlockState otherState = level.getBlockState(otherWheelPos);
        if (!AllBlocks.CRUSHING_WHEEL.has(otherState) || otherState.getValue(CrushingWheelBlock.AXIS) != axis) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(otherWheelPos);
        return blockEntity instanceof CrushingWheelBlockEntity wheel && !wheel.isRemoved() && wheel.getLevel() == level;
    }
}
