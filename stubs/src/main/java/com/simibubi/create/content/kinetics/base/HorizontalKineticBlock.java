// Stand-in for Create's HorizontalKineticBlock (com.simibubi.create.content.kinetics.base): the horizontal facing property.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Has no placement, rotation or mirroring logic, unlike Create's class.
 */
public abstract class HorizontalKineticBlock extends KineticBlock {
    public static final Property<Direction> HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;
}
