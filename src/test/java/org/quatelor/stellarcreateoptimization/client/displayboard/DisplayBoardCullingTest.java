/*
 * Checks the display-board render helpers: a sight-line test that decides whether a cog is hidden
 * behind a board, a squared point-to-box distance, and a render-type cache that a resource reload
 * empties. In the occlusion calls, the first three values place the viewer and the next three the
 * cog's block. After those come the board's normal axis and its extents across and up.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class DisplayBoardCullingTest {
    @Test
    void cogBehindTheBoardShellIsOccluded() {
        // The viewer at z -10 and the cog block at z 5 lie on opposite sides of a Z-normal board
        // spanning 0 to 11 across and 60 to 66 up. The sight line at x 5.5, y 64.5 falls inside
        // both ranges, so the cog counts as hidden.
        assertTrue(DisplayBoardOcclusionPolicy.isFullyOccluded(5.5, 64.5, -10, 5, 64, 5, Direction.Axis.Z, 0, 11, 60, 66));
    }

    @Test
    void cogStaysVisibleFromItsSlabOrPastTheBoardEdges() {
        // A viewer at z 5.5 lies inside the cog block's own z slab, from 5 to 6, so no board face
        // stands between them.
        assertFalse(DisplayBoardOcclusionPolicy.isFullyOccluded(5.5, 64.5, 5.5, 5, 64, 5, Direction.Axis.Z, 0, 11, 60, 66));
        // Here the board covers only 5 to 6 across and 64 to 65 up, the cog block's own footprint,
        // so sight lines can pass beyond its edges.
        assertFalse(DisplayBoardOcclusionPolicy.isFullyOccluded(5.5, 64.5, -10, 5, 64, 5, Direction.Axis.Z, 5, 6, 64, 65));
        // An X-normal board runs along Z: the same cog seen along X.
        assertTrue(DisplayBoardOcclusionPolicy.isFullyOccluded(-10, 64.5, 5.5, 5, 64, 5, Direction.Axis.X, 0, 11, 60, 66));
    }

    @Test
    void distanceToBoundsIsZeroInsideAndSquaredOutside() {
        // A flat box from x 2 to 5, at y 0 and z 0, keeps each case down to simple per-axis gaps.
        AABB bounds = new AABB(2, 0, 0, 5, 0, 0);
        // x 10 is 5 past the max face, giving 5 squared.
        assertEquals(25.0, DisplayBoardRenderState.distanceSquaredToBounds(10, 0, 0, bounds));
        assertEquals(0.0, DisplayBoardRenderState.distanceSquaredToBounds(3, 0, 0, bounds));
        // x -1 is 3 short of the min face and y 4 is 4 above the flat box, so the squared gaps add
        // as 9 plus 16.
        assertEquals(9.0 + 16.0, DisplayBoardRenderState.distanceSquaredToBounds(-1, 4, 0, bounds));
    }

    @Test
    void cogRenderTypeIsRememberedPerRenderedStateForPlainBoardsOnly() {
        BlockState state = new Block().defaultBlockState();
        FlapDisplayBlockEntity board = new FlapDisplayBlockEntity(new BlockEntityType<>(), BlockPos.ZERO, state);
        FlapDisplayBlockEntity addonBoard = new FlapDisplayBlockEntity(new BlockEntityType<>(), BlockPos.ZERO, state) {};
        // The cache is static, so it is emptied first; otherwise an entry left by another test
        // could make the first lookup hit.
        DisplayBoardRenderState.onResourceReload();
        assertNull(DisplayBoardRenderState.cachedRenderType(board, state));
        DisplayBoardRenderState.rememberRenderType(board, state, RenderType.solid());
        assertSame(RenderType.solid(), DisplayBoardRenderState.cachedRenderType(board, state));
        // A different block state misses, even for the same board.
        assertNull(DisplayBoardRenderState.cachedRenderType(board, new Block().defaultBlockState()));
        // The anonymous subclass gets no cached type for the same state.
        assertNull(DisplayBoardRenderState.cachedRenderType(addonBoard, state));
        // A reload drops the remembered type.
        DisplayBoardRenderState.onResourceReload();
        assertNull(DisplayBoardRenderState.cachedRenderType(board, state));
    }
}
