// Stand-in for Create's ChuteBlock (com.simibubi.create.content.logistics.chute): called members only.
package com.simibubi.create.content.logistics.chute;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class ChuteBlock extends AbstractChuteBlock {
    public static final Property<Shape> SHAPE = EnumProperty.create("shape", Shape.class);
    public static final DirectionProperty FACING = BlockStateProperties.FACING_HOPPER;

    public enum Shape {
        INTERSECTION, WINDOW, NORMAL, ENCASED
    }
}
