// Stand-in for Create's ChainConveyorInteractionHandler (com.simibubi.create.content.kinetics.chainConveyor): called members only.
package com.simibubi.create.content.kinetics.chainConveyor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;

public class ChainConveyorInteractionHandler {
    public static WorldAttached<Map<BlockPos, List<ChainConveyorShape>>> loadedChains = new WorldAttached<>($ -> new HashMap<>());
}
