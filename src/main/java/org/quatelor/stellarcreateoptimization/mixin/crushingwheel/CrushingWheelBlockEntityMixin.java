/*
 * Wraps the `fixControllers` call inside a crushing wheel's `lazyTick`. For a plain crushing wheel
 * on the server, it runs its own loop over the wheel's sides instead. For each side, it asks
 * `CrushingWheelControllerRepairDeduplicator` whether that side can be skipped, and calls
 * `updateControllers` only for the sides that remain. Every other wheel, state or client level
 * runs the original call unchanged.
 */
package org.quatelor.stellarcreateoptimization.mixin.crushingwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;

import net.createmod.catnip.data.Iterate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.kinetics.CrushingWheelControllerRepairDeduplicator;

@Mixin(CrushingWheelBlockEntity.class)
public abstract class CrushingWheelBlockEntityMixin {

    /**
     * require = 1 and allow = 1 make the mixin fail to apply unless exactly one `fixControllers`
     * call in `lazyTick` is matched.
     */
    @WrapOperation(method = "lazyTick()V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/crusher/CrushingWheelBlockEntity;fixControllers()V", remap = false),
            remap = false, require = 1, allow = 1)
    private void stellar$deduplicatePeriodicControllerRepair(CrushingWheelBlockEntity wheel, Operation<Void> original) {
        Level level = wheel.getLevel();
        BlockState wheelState = wheel.getBlockState();
        // Only plain crushing wheels on the server take the deduplicated path
        if (!(level instanceof ServerLevel serverLevel)
                || wheel.getClass() != CrushingWheelBlockEntity.class
                || !AllBlocks.CRUSHING_WHEEL.has(wheelState)
                || !(wheelState.getBlock() instanceof CrushingWheelBlock wheelBlock)) {
            // Runs the original repair so subclasses and odd states keep their own behaviour.
            original.call(wheel);
            return;
        }

        BlockPos wheelPos = wheel.getBlockPos();
        Direction.Axis wheelAxis = wheelState.getValue(CrushingWheelBlock.AXIS);
        // Faces along the wheel's own axis are never repaired. For an X-axis wheel, only the four
        // Y and Z faces reach the deduplicator. Because of the `||` short-circuit, `shouldSkip` is
        // never asked about axial faces.
        for (Direction direction : Iterate.directions) {
            if (direction.getAxis() == wheelAxis
                    || CrushingWheelControllerRepairDeduplicator.shouldSkip(serverLevel, wheel, wheelState, direction, wheelAxis))
                continue;

            // Each face not skipped gets the same per-direction controller update.
            wheelBlock.updateControllers(wheelState, level, wheelPos, direction);
        }
    }
}
