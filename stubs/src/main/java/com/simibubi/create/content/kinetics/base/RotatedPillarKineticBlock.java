// Stand-in for Create's RotatedPillarKineticBlock (com.simibubi.create.content.kinetics.base): the axis property.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Adds no placement or rotation logic, unlike Create's class, which chooses the axis when placed.
 */
public abstract class RotatedPillarKineticBlock extends KineticBlock {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    @Override
    public Direction.Axis getRotationAxis(net.minecraft.world.level.block.state.BlockState state) {
        return state.getValue(AXIS);
    }
}
