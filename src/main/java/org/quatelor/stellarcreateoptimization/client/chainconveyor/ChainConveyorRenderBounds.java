package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Exact render boxes of one chain conveyor. The base box holds the wheel and guards; the complete
 * box also holds every span and the packages hanging below them, and replaces Create's own box.
 */
public record ChainConveyorRenderBounds(AABB baseBounds, AABB completeBounds) {
    /**
     * Packages hang below the chain; this matches the 1.5 pad that shouldCullPackage uses.
     */
    private static final double PACKAGE_DROP = 1.5D;

    public static ChainConveyorRenderBounds create(BlockPos pos, ChainConveyorRenderConnection[] connections) {
        // One block around the wheel, which is Create's own box for a conveyor with no connections.
        AABB base = new AABB(pos).inflate(1.0D);
        AABB complete = base;
        for (ChainConveyorRenderConnection connection : connections) {
            complete = complete.minmax(connection.chainBounds());
        }
        return new ChainConveyorRenderBounds(base, complete.expandTowards(0.0D, -PACKAGE_DROP, 0.0D));
    }
}
