// Stand-in for Create's MechanicalCrafterBlockEntity (com.simibubi.create.content.kinetics.crafter): called members only.
package com.simibubi.create.content.kinetics.crafter;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalCrafterBlockEntity extends KineticBlockEntity {
    public MechanicalCrafterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
