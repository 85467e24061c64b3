/*
 * Replaces the shifting-gears advancement check for cog wheels with a direct scan of the four
 * blocks diagonal to the placed cog, in the plane perpendicular to its axis. The player gets the
 * cogs advancement as soon as one of those blocks holds a cog on the same axis whose size (large
 * or small) differs from the placed one.
 */
package org.quatelor.stellarcreateoptimization.mixin.cogwheel;

import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.foundation.advancement.AllAdvancements;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CogWheelBlock.class)
public abstract class CogWheelBlockMixin {
    @Unique
    private static final int[] STELLAR_OFFSETS = new int[]{-1, 1};

    @Inject(method = "triggerShiftingGearsAdvancement", at = @At("HEAD"), cancellable = true, remap = false)
    private void stellar$scanUniqueGearDiagonals(Level level, BlockPos insertedAt, BlockState insertedState, Player player, CallbackInfo ci) {
        // Cancelled before any check, so the original method body never runs, even on the client
        // or with no player.
        ci.cancel();

        if (level.isClientSide || player == null) {
            return;
        }

        Direction.Axis axis = insertedState.getValue(CogWheelBlock.AXIS);
        Direction.Axis first;
        Direction.Axis second;
        // Picks the two axes other than the cog's own; a Y-axis cog is scanned in the X–Z plane.
        if (axis == Direction.Axis.X) {
            first = Direction.Axis.Y;
            second = Direction.Axis.Z;
        } else if (axis == Direction.Axis.Y) {
            first = Direction.Axis.X;
            second = Direction.Axis.Z;
        } else {
            first = Direction.Axis.X;
            second = Direction.Axis.Y;
        }

        Direction firstDirection = Direction.get(Direction.AxisDirection.POSITIVE, first);
        Direction secondDirection = Direction.get(Direction.AxisDirection.POSITIVE, second);
        boolean insertedLarge = ICogWheel.isLargeCog(insertedState);

        for (int firstOffset : STELLAR_OFFSETS) {
            for (int secondOffset : STELLAR_OFFSETS) {
                // For a Y-axis cog at (0,0,0) this visits (-1,0,-1), (-1,0,1), (1,0,-1) and
                // (1,0,1).
                BlockPos diagonal = insertedAt.relative(firstDirection, firstOffset).relative(secondDirection, secondOffset);
                BlockState diagonalState = level.getBlockState(diagonal);
                // The block check comes first, so AXIS is only read from CogWheelBlock states.
                if (diagonalState.getBlock() instanceof CogWheelBlock
                        && diagonalState.getValue(CogWheelBlock.AXIS) == axis
                        && ICogWheel.isLargeCog(diagonalState) != insertedLarge) {
                    AllAdvancements.COGS.awardTo(player);
                    return;
                }
            }
        }
    }
}
