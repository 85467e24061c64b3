// Stand-in for Create's BeltHelper (com.simibubi.create.content.kinetics.belt): getBeltVector computed for real.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class BeltHelper {
    // One segment step along the belt: facing for flat and sideways belts, plus one up or down on
    // slopes, and straight up or down on vertical belts.
    public static Vec3 getBeltVector(BlockState state) {
        BeltSlope slope = state.getValue(BeltBlock.SLOPE);
        Direction facing = state.getValue(BeltBlock.HORIZONTAL_FACING);
        int step = facing.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;
        if (slope == BeltSlope.VERTICAL) {
            return new Vec3(0, step, 0);
        }
        int vertical = slope == BeltSlope.UPWARD ? 1 : slope == BeltSlope.DOWNWARD ? -1 : 0;
        return new Vec3(facing.getStepX(), vertical, facing.getStepZ());
    }
}
