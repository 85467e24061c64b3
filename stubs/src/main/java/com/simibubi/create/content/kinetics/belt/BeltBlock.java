// Stand-in for Create's BeltBlock (com.simibubi.create.content.kinetics.belt): the block-state properties.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BeltBlock extends Block {
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("horizontal_facing");
    public static final EnumProperty<BeltSlope> SLOPE = EnumProperty.create("slope", BeltSlope.class);
    public static final EnumProperty<BeltPart> PART = EnumProperty.create("part", BeltPart.class);
}
