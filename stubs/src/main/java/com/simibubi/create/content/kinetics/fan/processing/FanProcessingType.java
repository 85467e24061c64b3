// Stand-in for Create's FanProcessingType (com.simibubi.create.content.kinetics.fan.processing): called members only.
package com.simibubi.create.content.kinetics.fan.processing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface FanProcessingType {
    boolean isValidAt(Level level, BlockPos pos);
}