// Stand-in for Create's FluidTankBlockEntity (com.simibubi.create.content.fluids.tank): controller link held for real; the members the tank mixins and the plugin probe name.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidTankBlockEntity extends SmartBlockEntity {
    protected BlockPos controller;
    protected int luminosity;
    protected boolean forceFluidLevelUpdate;
    protected int width = 1;
    protected int height = 1;
    protected LerpedFloat fluidLevel;
    public BoilerData boiler = new BoilerData();

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isController() {
        return controller == null || worldPosition.equals(controller);
    }

    @Override
    public void tick() {
        super.tick();
    }

    public FluidTankBlockEntity getControllerBE() {
        if (isController()) return this;
        BlockEntity blockEntity = level == null ? null : level.getBlockEntity(controller);
        return blockEntity instanceof FluidTankBlockEntity tank ? tank : null;
    }

    public BlockPos getController() {
        return isController() ? worldPosition : controller;
    }

    public void setController(BlockPos controller) {
        this.controller = controller;
    }

    /**
     * Only clears the link in this stub, and keepFluids is ignored; the game's also resets width
     * and height to 1.
     */
    public void removeController(boolean keepFluids) {
        controller = null;
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    protected void onFluidStackChanged(FluidStack newFluidStack) {
    }

    /**
     * Always 0 in this stub; the game's gives the stored fluid amount over the tank's capacity.
     */
    public float getFillState() {
        return 0;
    }

    public LerpedFloat getFluidLevel() {
        return fluidLevel;
    }
}
