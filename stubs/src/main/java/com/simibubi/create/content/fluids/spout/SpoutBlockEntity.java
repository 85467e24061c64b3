// Stand-in for Create's SpoutBlockEntity (com.simibubi.create.content.fluids.spout): called members only.
package com.simibubi.create.content.fluids.spout;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no fluid tank or filling logic, unlike Create's spout.
 */
public class SpoutBlockEntity extends SmartBlockEntity {
    public SpoutBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
