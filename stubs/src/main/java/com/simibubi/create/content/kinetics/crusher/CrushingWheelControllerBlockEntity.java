// Stand-in for Create's CrushingWheelControllerBlockEntity (com.simibubi.create.content.kinetics.crusher): called members only.
package com.simibubi.create.content.kinetics.crusher;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CrushingWheelControllerBlockEntity extends SmartBlockEntity {
    public float crushingspeed;

    public CrushingWheelControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // Crushing particles are client work; none outside the game.
    protected void spawnParticles(ItemStack stack) {
    }

    @Override
    public void tick() {
        super.tick();
    }
}
