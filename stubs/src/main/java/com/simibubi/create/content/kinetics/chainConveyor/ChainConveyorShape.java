// Stand-in for Create's ChainConveyorShape (com.simibubi.create.content.kinetics.chainConveyor): called members only.
package com.simibubi.create.content.kinetics.chainConveyor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public abstract class ChainConveyorShape {
    public static class ChainConveyorBB extends ChainConveyorShape {
        public ChainConveyorBB(Vec3 center) {
        }
    }

    /**
     * Both constructors drop their arguments; Create's shapes keep them.
     */
    public static class ChainConveyorOBB extends ChainConveyorShape {
        public ChainConveyorOBB(BlockPos connection, Vec3 start, Vec3 end) {
        }
    }
}
