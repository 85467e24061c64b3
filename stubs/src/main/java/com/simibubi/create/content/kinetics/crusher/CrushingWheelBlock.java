// Stand-in for Create's CrushingWheelBlock (com.simibubi.create.content.kinetics.crusher): called members only.
package com.simibubi.create.content.kinetics.crusher;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

public class CrushingWheelBlock extends RotatedPillarKineticBlock implements EntityBlock {
    // Places or fixes the controller between this wheel and its partner; no controllers outside the game.
    public void updateControllers(BlockState state, Level world, BlockPos pos, Direction side) {
    }
}