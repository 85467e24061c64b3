// Stand-in for Create's MechanicalPressBlockEntity (com.simibubi.create.content.kinetics.press): called members only.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no pressing behaviour or head offset, unlike Create's.
 */
public class MechanicalPressBlockEntity extends KineticBlockEntity {
    public MechanicalPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
