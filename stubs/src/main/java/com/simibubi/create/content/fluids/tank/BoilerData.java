// Stand-in for Create's BoilerData (com.simibubi.create.content.fluids.tank): the members the boiler mixin names.
package com.simibubi.create.content.fluids.tank;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BoilerData {
    public boolean needsHeatLevelUpdate;

    public void tick(FluidTankBlockEntity controller) {
    }

    public void queueSoundOnSide(BlockPos pos, Direction side) {
    }
}