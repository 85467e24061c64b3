// Stand-in for Create's FrogportBlockEntity (com.simibubi.create.content.logistics.packagePort.frogport).
package com.simibubi.create.content.logistics.packagePort.frogport;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Create's class extends PackagePortBlockEntity, not SmartBlockEntity directly.
 */
public class FrogportBlockEntity extends SmartBlockEntity {
    public FrogportBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
