// Stand-in for Create's FlapDisplayBlock (com.simibubi.create.content.trains.display): called members only.
package com.simibubi.create.content.trains.display;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class FlapDisplayBlock extends HorizontalKineticBlock {
    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getClockWise().getAxis();
    }
}
