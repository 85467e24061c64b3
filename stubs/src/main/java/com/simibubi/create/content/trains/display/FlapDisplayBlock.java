// Stand-in for Create's FlapDisplayBlock (com.simibubi.create.content.trains.display): called members only.
package com.simibubi.create.content.trains.display;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class FlapDisplayBlock extends Block {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;
}
