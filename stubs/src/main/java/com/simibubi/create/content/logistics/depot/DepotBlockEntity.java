// Stand-in for Create's DepotBlockEntity (com.simibubi.create.content.logistics.depot): called members only.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DepotBlockEntity extends SmartBlockEntity {
    /**
     * Create adds a DepotBehaviour; this stub adds none.
     */
    public DepotBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
