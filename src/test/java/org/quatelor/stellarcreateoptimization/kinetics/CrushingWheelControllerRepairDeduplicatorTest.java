/*
 * Checks CrushingWheelControllerRepairDeduplicator.shouldSkip on Z-axis wheels placed along x in
 * one shared ServerLevel. Within a game tick, the first wheel of a facing pair to ask gets false
 * and its partner gets true. level.tickTime() starts a new round. A lone wheel, or a partner on
 * another axis, never leads to a skip.
 */
package org.quatelor.stellarcreateoptimization.kinetics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class CrushingWheelControllerRepairDeduplicatorTest {
    private final ServerLevel level = new ServerLevel(null);
    private final BlockState wheelState = AllBlocks.CRUSHING_WHEEL.getDefaultState()
            .setValue(CrushingWheelBlock.AXIS, Direction.Axis.Z);

    /**
     * The block state and the block entity are both placed at (x,0,0), so shouldSkip can look up
     * the partner by position.
     */
    private CrushingWheelBlockEntity wheel(int x, BlockState state, float speed) {
        BlockPos pos = new BlockPos(x, 0, 0);
        CrushingWheelBlockEntity wheel = new CrushingWheelBlockEntity(null, pos, state);
        wheel.setSpeed(speed);
        level.setBlock(pos, state, 3);
        level.setBlockEntity(wheel);
        return wheel;
    }

    private boolean skip(CrushingWheelBlockEntity wheel, Direction towardsPartner) {
        return CrushingWheelControllerRepairDeduplicator.shouldSkip(level, wheel, wheel.getBlockState(),
                towardsPartner, Direction.Axis.Z);
    }

    @Test
    void secondWheelOfAPairSkipsInTheSameTickOnly() {
        CrushingWheelBlockEntity first = wheel(0, wheelState, 16);
        // This wheel stands two blocks east of the first and turns the opposite way. Each wheel
        // asks in the direction of the other.
        CrushingWheelBlockEntity second = wheel(2, wheelState, -16);

        assertFalse(skip(first, Direction.EAST));
        assertTrue(skip(second, Direction.WEST));

        level.tickTime();
        assertFalse(skip(second, Direction.WEST));
        // The order is decided per tick: here the second wheel asked first, so the first wheel is
        // the one skipped.
        assertTrue(skip(first, Direction.EAST));

        // A pair that changed since the first wheel looked at it is repaired again.
        level.tickTime();
        assertFalse(skip(first, Direction.EAST));
        second.setSpeed(-32);
        // Only the second wheel's speed differs from what the first wheel saw this tick, and that
        // is enough for it not to skip.
        assertFalse(skip(second, Direction.WEST));
    }

    @Test
    void noPairNoSkip() {
        CrushingWheelBlockEntity lone = wheel(0, wheelState, 16);
        assertFalse(skip(lone, Direction.EAST));
        // Asking twice in one tick still gives false when no wheel stands to the east.
        assertFalse(skip(lone, Direction.EAST));

        // A partner turning about another axis does not form a pair.
        wheel(10, wheelState.setValue(CrushingWheelBlock.AXIS, Direction.Axis.Y), 16);
        // Looking west from x=12 finds the Y-axis wheel at x=10, which does not count as a
        // partner.
        CrushingWheelBlockEntity other = wheel(12, wheelState, -16);
        assertFalse(skip(other, Direction.WEST));
        assertFalse(skip(other, Direction.WEST));
    }
}
