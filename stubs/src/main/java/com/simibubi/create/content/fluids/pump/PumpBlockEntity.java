// Stand-in for Create's PumpBlockEntity (com.simibubi.create.content.fluids.pump): called members only.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PumpBlockEntity extends KineticBlockEntity {
    public PumpBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // The pump's endpoint search, which the pump mixin hands off; no pipes are searched here.
    protected boolean searchForEndpointRecursively(Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> pipeGraph,
            Set<BlockFace> targets, Map<Integer, Set<BlockFace>> validFaces, BlockFace currentFace, boolean pull) {
        return false;
    }
}
