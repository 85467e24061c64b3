// Stand-in for Create's SawBlockEntity (com.simibubi.create.content.kinetics.saw): called members only.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SawBlockEntity extends BlockBreakingKineticBlockEntity {
    public com.simibubi.create.content.processing.recipe.ProcessingInventory inventory =
            new com.simibubi.create.content.processing.recipe.ProcessingInventory();

    public SawBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Runs only the base tick, while Create's saw also processes its inventory here.
     */
    @Override
    public void tick() {
        super.tick();
    }
}
