package org.quatelor.stellarcreateoptimization.client.displayboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class DisplayBoardCullingTest {
    @Test
    void cogBehindTheBoardShellIsOccluded() {
        assertTrue(DisplayBoardOcclusionPolicy.isFullyOccluded(5.5, 64.5, -10, 5, 64, 5, Direction.Axis.Z, 0, 11, 60, 66));
    }

    @Test
    void cogStaysVisibleFromItsSlabOrPastTheBoardEdges() {
        assertFalse(DisplayBoardOcclusionPolicy.isFullyOccluded(5.5, 64.5, 5.5, 5, 64, 5, Direction.Axis.Z, 0, 11, 60, 66));
        assertFalse(DisplayBoardOcclusionPolicy.isFullyOccluded(5.5, 64.5, -10, 5, 64, 5, Direction.Axis.Z, 5, 6, 64, 65));
        // An X-normal board runs along Z: the same cog seen along X.
        assertTrue(DisplayBoardOcclusionPolicy.isFullyOccluded(-10, 64.5, 5.5, 5, 64, 5, Direction.Axis.X, 0, 11, 60, 66));
    }

    @Test
    void distanceToBoundsIsZeroInsideAndSquaredOutside() {
        AABB bounds = new AABB(2, 0, 0, 5, 0, 0);
        assertEquals(25.0, DisplayBoardRenderState.distanceSquaredToBounds(10, 0, 0, bounds));
        assertEquals(0.0, DisplayBoardRenderState.distanceSquaredToBounds(3, 0, 0, bounds));
        assertEquals(9.0 + 16.0, DisplayBoardRenderState.distanceSquaredToBounds(-1, 4, 0, bounds));
    }
}
