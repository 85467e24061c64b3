// Stand-in for Create's ArmBlockEntity (com.simibubi.create.content.kinetics.mechanicalArm): the fields and methods the arm mixins name.
package com.simibubi.create.content.kinetics.mechanicalArm;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ArmBlockEntity extends KineticBlockEntity {
    ItemStack heldItem = ItemStack.EMPTY;
    Phase phase = Phase.SEARCH_INPUTS;
    boolean goggles;
    LerpedFloat lowerArmAngle = LerpedFloat.linear();
    LerpedFloat upperArmAngle = LerpedFloat.linear();
    LerpedFloat baseAngle = LerpedFloat.linear();
    LerpedFloat headAngle = LerpedFloat.linear();

    public ArmBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Covers only the arm's own block, while Create's box is widened.
     */
    protected AABB createRenderBoundingBox() {
        return new AABB(getBlockPos());
    }

    /**
     * Reads nothing, so held item and phase keep their defaults, while Create loads them here.
     */
    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public enum Phase {
        SEARCH_INPUTS, MOVE_TO_INPUT, SEARCH_OUTPUTS, MOVE_TO_OUTPUT, DANCING
    }
}
