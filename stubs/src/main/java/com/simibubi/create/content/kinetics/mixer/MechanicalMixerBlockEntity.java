// Stand-in for Create's MechanicalMixerBlockEntity (com.simibubi.create.content.kinetics.mixer): called members only.
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalMixerBlockEntity extends KineticBlockEntity {
    public MechanicalMixerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Always 0 here, while Create scales the speed by its running state.
     */
    public float getRenderedHeadRotationSpeed(float partialTicks) {
        return 0.0F;
    }
}
