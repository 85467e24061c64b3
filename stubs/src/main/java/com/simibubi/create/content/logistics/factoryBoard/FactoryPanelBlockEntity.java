// Stand-in for Create's FactoryPanelBlockEntity (com.simibubi.create.content.logistics.factoryBoard): called members only.
package com.simibubi.create.content.logistics.factoryBoard;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FactoryPanelBlockEntity extends SmartBlockEntity {
    public boolean restocker;

    /**
     * Create adds a panel behaviour per slot; none here.
     */
    public FactoryPanelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
