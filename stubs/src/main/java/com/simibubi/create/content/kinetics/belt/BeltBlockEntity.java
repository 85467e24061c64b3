// Stand-in for Create's BeltBlockEntity (com.simibubi.create.content.kinetics.belt): called members only.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class BeltBlockEntity extends KineticBlockEntity {
    // Belt topology as Create keeps it: the controller holds the length, every segment its index.
    public Map<Entity, Object> passengers = new HashMap<>();
    public Optional<DyeColor> color = Optional.empty();
    public int beltLength;
    public int index;
    protected BlockPos controller;

    public BeltBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos getController() {
        return controller == null ? getBlockPos() : controller;
    }

    public void setController(BlockPos controller) {
        this.controller = controller;
    }

    public boolean isController() {
        return getBlockPos().equals(getController());
    }

    // Start and end segments carry a pulley.
    public boolean hasPulley() {
        return getBlockState().hasProperty(BeltBlock.PART) && getBlockState().getValue(BeltBlock.PART) != BeltPart.MIDDLE;
    }

    public void clearKineticInformation() {
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
    }

    // Create sizes the box by the belt length; the stand-in answers the block's own box.
    protected AABB createRenderBoundingBox() {
        return new AABB(getBlockPos());
    }

    public void invalidateRenderBoundingBox() {
    }
}
