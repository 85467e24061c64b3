// Stand-in for Create's CrushingWheelBlockEntity (com.simibubi.create.content.kinetics.crusher): called members only.
package com.simibubi.create.content.kinetics.crusher;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CrushingWheelBlockEntity extends KineticBlockEntity {
    public CrushingWheelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        fixControllers();
    }

    /**
     * Empty, unlike Create's, which calls updateControllers on each side.
     */
    public void fixControllers() {
    }
}
