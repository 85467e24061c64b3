// Stand-in for Create's LargeWaterWheelBlockEntity (com.simibubi.create.content.kinetics.waterwheel): called members only.
package com.simibubi.create.content.kinetics.waterwheel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LargeWaterWheelBlockEntity extends WaterWheelBlockEntity {
    public LargeWaterWheelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
