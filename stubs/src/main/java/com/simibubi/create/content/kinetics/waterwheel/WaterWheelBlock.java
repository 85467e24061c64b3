// Stand-in for Create's WaterWheelBlock (com.simibubi.create.content.kinetics.waterwheel): the facing property.
package com.simibubi.create.content.kinetics.waterwheel;

import com.simibubi.create.content.kinetics.base.KineticBlock;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WaterWheelBlock extends KineticBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    @Override
    public net.minecraft.core.Direction.Axis getRotationAxis(net.minecraft.world.level.block.state.BlockState state) {
        return state.getValue(FACING).getAxis();
    }
}
