/*
 * Wraps the fixControllers call inside CrushingWheelBlockEntity.lazyTick. With no level, on the
 * server, or when the block is not a CrushingWheelBlock, the original call runs. Otherwise each
 * side off the wheel's axis gets its own updateControllers call, and
 * stellar$hasLoadedSameAxisPartner decides which negative sides can be skipped.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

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

/**
 * On the client, replaces the periodic controller repair with a per-side repair that skips a
 * negative side whose loaded same-axis partner wheel repairs the shared controllers itself.
 * Everywhere else the original repair runs unchanged.
 */
@Mixin(CrushingWheelBlockEntity.class)
public abstract class CrushingWheelBlockEntityClientMixin {
    @WrapOperation(
            method = "lazyTick()V",
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/simibubi/create/content/kinetics/crusher/CrushingWheelBlockEntity;fixControllers()V"),
            remap = false, allow = 1, require = 1)
    private void stellar$deduplicatePeriodicControllerRepair(
            CrushingWheelBlockEntity wheel, Operation<Void> original) {
        Level level = wheel.getLevel();
        BlockState state = wheel.getBlockState();
        // The pattern match also binds the block instance needed for updateControllers below.
        if (level == null || !level.isClientSide || !(state.getBlock() instanceof CrushingWheelBlock block)) {
            original.call(wheel);
            return;
        }

        BlockPos pos = wheel.getBlockPos();
        Direction.Axis axis = state.getValue(CrushingWheelBlock.AXIS);
        for (Direction side : Iterate.directions) {
            if (side.getAxis() == axis) {
                continue;
            }
            // Positive sides are always repaired, so a loaded partner two blocks away on the
            // negative side already covers the shared controllers.
            if (side.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                    && stellar$hasLoadedSameAxisPartner(level, pos.relative(side, 2), axis)) {
                continue;
            }
            // Repairs the controller on one side; for an X-axis wheel the sides visited lie along
            // Y and Z, and the two negative ones are skipped when a partner is found.
            block.updateControllers(state, level, pos, side);
        }
    }

    @Unique
    private static boolean stellar$hasLoadedSameAxisPartner(
            Level level, BlockPos other, Direction.Axis expectedAxis) {
        // A partner must be a crushing wheel with the same axis at the checked position; otherwise
        // the negative side is repaired here.
        BlockState otherState = level.getBlockState(other);
        if (!AllBlocks.CRUSHING_WHEEL.has(otherState) || otherState.getValue(CrushingWheelBlock.AXIS) != expectedAxis) {
            return false;
        }
        // The block entity must also exist, not be removed, and belong to this same level; if any
        // of these fails, the negative side is repaired here.
        BlockEntity blockEntity = level.getBlockEntity(other);
        return blockEntity instanceof CrushingWheelBlockEntity otherWheel && !otherWheel.isRemoved()
                && otherWheel.getLevel() == level;
    }
}
