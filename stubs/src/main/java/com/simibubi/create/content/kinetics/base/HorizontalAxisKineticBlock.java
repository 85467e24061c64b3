// Stand-in for Create's HorizontalAxisKineticBlock (com.simibubi.create.content.kinetics.base): the horizontal axis property.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Adds no placement or state-definition logic, unlike Create's class, which chooses the axis when
 * placed.
 */
public abstract class HorizontalAxisKineticBlock extends KineticBlock {
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(HORIZONTAL_AXIS);
    }
}
