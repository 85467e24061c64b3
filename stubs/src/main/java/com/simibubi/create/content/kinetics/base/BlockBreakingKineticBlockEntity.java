// Stand-in for Create's BlockBreakingKineticBlockEntity (com.simibubi.create.content.kinetics.base): called members only.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockBreakingKineticBlockEntity extends KineticBlockEntity {
    public BlockBreakingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Only calls super in this stub; the game's tick also advances breaking the target block.
     */
    @Override
    public void tick() {
        super.tick();
    }
}
