// Stand-in for Create's PoweredShaftBlockEntity (com.simibubi.create.content.kinetics.steamEngine): called members only.
package com.simibubi.create.content.kinetics.steamEngine;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PoweredShaftBlockEntity extends KineticBlockEntity {
    public PoweredShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Always false, where Create allows a free or matching engine slot.
     */
    public boolean canBePoweredBy(BlockPos globalPos) {
        return false;
    }
}
