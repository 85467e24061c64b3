// Stand-in for Create's CogWheelBlock (com.simibubi.create.content.kinetics.simpleRelays): size held for real.
package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

public class CogWheelBlock extends RotatedPillarKineticBlock implements ICogWheel, EntityBlock {
    protected final boolean isLarge;

    /**
     * Takes only the size, while Create's constructor and factories also take block Properties.
     */
    protected CogWheelBlock(boolean large) {
        this.isLarge = large;
    }

    public static CogWheelBlock small() {
        return new CogWheelBlock(false);
    }

    public static CogWheelBlock large() {
        return new CogWheelBlock(true);
    }

    @Override
    public boolean isLargeCog() {
        return isLarge;
    }

    // Awards Create's shifting-gears advancement; nothing to award outside the game.
    protected void triggerShiftingGearsAdvancement(Level level, BlockPos pos, BlockState state, Player player) {
    }
}
