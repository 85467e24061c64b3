// Stand-in for Create's WaterWheelBlockEntity (com.simibubi.create.content.kinetics.waterwheel): called members only; material held for real.
package com.simibubi.create.content.kinetics.waterwheel;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WaterWheelBlockEntity extends GeneratingKineticBlockEntity {
    /**
     * Starts null here, while Create starts it as spruce planks.
     */
    public BlockState material;

    public WaterWheelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
