// Stand-in for Create's MillstoneBlockEntity (com.simibubi.create.content.kinetics.millstone): called members only.
package com.simibubi.create.content.kinetics.millstone;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no inventory or milling timer, unlike Create's millstone.
 */
public class MillstoneBlockEntity extends KineticBlockEntity {
    public MillstoneBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
