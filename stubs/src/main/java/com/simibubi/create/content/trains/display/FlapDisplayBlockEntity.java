// Stand-in for Create's FlapDisplayBlockEntity (com.simibubi.create.content.trains.display): called members only; layout fields held for real.
package com.simibubi.create.content.trains.display;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FlapDisplayBlockEntity extends KineticBlockEntity {
    public List<FlapDisplayLayout> lines = new ArrayList<>();
    public boolean isController;
    public int xSize = 1;
    public int ySize = 1;

    public FlapDisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<FlapDisplayLayout> getLines() {
        return lines;
    }

    /**
     * Fixed white here; Create keeps a colour per line.
     */
    public int getLineColor(int line) {
        return 0xFFFFFF;
    }

    /**
     * Fixed false; Create tracks glow per line.
     */
    public boolean isLineGlowing(int line) {
        return false;
    }

    public boolean isSpeedRequirementFulfilled() {
        return true;
    }
}
