// Stand-in for Create's IRotate (com.simibubi.create.content.kinetics.base): called members only.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    Direction.Axis getRotationAxis(BlockState state);
}
