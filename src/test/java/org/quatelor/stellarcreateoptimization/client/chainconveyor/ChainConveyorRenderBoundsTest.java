/*
 * Tests the chain conveyor's render box. The box is the block's base box, joined with a padded box
 * for every connection span and extended 1.5 downward for hanging packages, checked with two
 * connections and with none.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity.ConnectionStats;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ChainConveyorRenderBoundsTest {
    @Test
    void completeBoundsHoldTheWheelEverySpanAndTheHangingPackages() {
        BlockPos pos = new BlockPos(10, 64, -3);
        ChainConveyorRenderConnection east = ChainConveyorRenderConnection.compile(pos, new BlockPos(6, 0, 0),
                new ConnectionStats(0.0F, 6.0F, new Vec3(11.5, 64.5, -2.5), new Vec3(16.5, 64.5, -2.5)));
        ChainConveyorRenderConnection up = ChainConveyorRenderConnection.compile(pos, new BlockPos(0, 4, -5),
                new ConnectionStats(0.0F, 6.0F, new Vec3(10.5, 64.5, -3.5), new Vec3(10.5, 68.5, -8.5)));

        // Traced: the east span ends at x 16.5 and the up span at y 68.5 and z -8.5, each padded
        // by 0.1875 to 16.6875, 68.6875 and -8.6875; the base minY of 63 drops 1.5 to 61.5.
        ChainConveyorRenderBounds bounds = ChainConveyorRenderBounds.create(pos, new ChainConveyorRenderConnection[] {east, up});

        // Create's own box for a conveyor without connections.
        assertEquals(new AABB(9, 63, -4, 12, 66, -1), bounds.baseBounds());
        // The base box joined with both span boxes (padded 0.1875), then 1.5 lower for packages.
        assertEquals(new AABB(9, 61.5, -8.6875, 16.6875, 68.6875, -1), bounds.completeBounds());

        // With no connections, only the 1.5 drop changes the base box.
        ChainConveyorRenderBounds alone = ChainConveyorRenderBounds.create(pos, new ChainConveyorRenderConnection[0]);
        assertEquals(new AABB(9, 61.5, -4, 12, 66, -1), alone.completeBounds());
    }
}
