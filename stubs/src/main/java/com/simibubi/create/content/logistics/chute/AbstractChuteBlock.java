// Stand-in for Create's AbstractChuteBlock (com.simibubi.create.content.logistics.chute): called members only.
package com.simibubi.create.content.logistics.chute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractChuteBlock extends Block implements EntityBlock {
    /**
     * Does nothing, where Create tells the chute when the block below changes.
     */
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos,
            boolean movedByPiston) {
    }
}
