// Stand-in for Create's BasinBlockEntity (com.simibubi.create.content.processing.basin): the fields and methods the basin mixins name.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.IntAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

public class BasinBlockEntity extends SmartBlockEntity {
    private List<IntAttached<ItemStack>> visualizedOutputItems = new ArrayList<>();
    private List<IntAttached<FluidStack>> visualizedOutputFluids = new ArrayList<>();

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        tickVisualizedOutputs();
    }

    /**
     * Empty here; Create counts down each visualized output and drops spent ones.
     */
    private void tickVisualizedOutputs() {
    }
}
