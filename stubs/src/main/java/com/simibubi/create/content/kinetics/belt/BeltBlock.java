// Stand-in for Create's BeltBlock (com.simibubi.create.content.kinetics.belt): the block-state properties.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class BeltBlock extends HorizontalKineticBlock {
    public static final Property<BeltSlope> SLOPE = EnumProperty.create("slope", BeltSlope.class);
    public static final Property<BeltPart> PART = EnumProperty.create("part", BeltPart.class);

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        if (state.getValue(SLOPE) == BeltSlope.SIDEWAYS)
            return Direction.Axis.Y;
        return state.getValue(HORIZONTAL_FACING).getClockWise().getAxis();
    }
}
