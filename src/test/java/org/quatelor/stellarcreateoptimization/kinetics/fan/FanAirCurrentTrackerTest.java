package org.quatelor.stellarcreateoptimization.kinetics.fan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

class FanAirCurrentTrackerTest {
    private final ServerLevel level = new ServerLevel(null);

    /** A fan facing east at the given spot, speed 8: its current reaches 4 blocks. */
    private EncasedFanBlockEntity fan(int x) {
        EncasedFanBlockEntity fan = new EncasedFanBlockEntity(null, new BlockPos(x, 64, 0),
                new Block().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST));
        fan.setSpeed(8);
        level.setBlockEntity(fan);
        return fan;
    }

    /** One fan tick as the mixin runs it: returns whether the current was rebuilt. */
    private static boolean tick(EncasedFanBlockEntity fan) {
        if (!FanAirCurrentTracker.shouldRebuild(fan)) {
            return false;
        }
        fan.airCurrent.rebuild();
        FanAirCurrentTracker.afterRebuild(fan);
        return true;
    }

    @Test
    void rebuildsOnlyWhenPathOrSpeedChanges() {
        EncasedFanBlockEntity fan = fan(0);
        assertTrue(tick(fan));
        assertFalse(tick(fan));

        FanAirCurrentTracker.blockChanged(level, new BlockPos(2, 64, 0));
        assertTrue(tick(fan));
        // Horizontal currents also watch the block under each segment.
        FanAirCurrentTracker.blockChanged(level, new BlockPos(2, 63, 0));
        assertTrue(tick(fan));
        // Past the current's reach and beside it: nothing to do.
        FanAirCurrentTracker.blockChanged(level, new BlockPos(9, 64, 0));
        FanAirCurrentTracker.blockChanged(level, new BlockPos(2, 64, 1));
        assertFalse(tick(fan));

        fan.setSpeed(16);
        assertTrue(tick(fan));
        assertFalse(tick(fan));
    }

    @Test
    void chunkEventsMarkPathChunksAndDropTheFansOwnChunk() {
        // At x=14 the current crosses into chunk 1.
        EncasedFanBlockEntity fan = fan(14);
        tick(fan);

        FanAirCurrentTracker.chunkLoaded(level, new ChunkPos(1, 0));
        assertTrue(FanAirCurrentTracker.shouldRebuild(fan));
        fan.airCurrent.rebuild();
        // Same current as before: a marked fan reports no change.
        assertFalse(FanAirCurrentTracker.afterRebuild(fan));

        FanAirCurrentTracker.chunkUnloaded(level, new ChunkPos(1, 0));
        assertTrue(FanAirCurrentTracker.shouldRebuild(fan));
        assertFalse(FanAirCurrentTracker.afterRebuild(fan));

        FanAirCurrentTracker.chunkUnloaded(level, new ChunkPos(5, 5));
        assertFalse(FanAirCurrentTracker.shouldRebuild(fan));

        // Unloading the fan's own chunk forgets it: it comes back as a new fan.
        FanAirCurrentTracker.chunkUnloaded(level, new ChunkPos(0, 0));
        assertTrue(FanAirCurrentTracker.shouldRebuild(fan));
        assertTrue(FanAirCurrentTracker.afterRebuild(fan));
    }

    @Test
    void copycatInPathKeepsPeriodicRebuilds() {
        EncasedFanBlockEntity plain = fan(0);
        level.setBlock(new BlockPos(102, 64, 0), new CopycatBlock() {
        }.defaultBlockState(), 3);
        EncasedFanBlockEntity blocked = fan(100);
        tick(plain);
        tick(blocked);
        assertFalse(tick(plain));
        assertFalse(tick(blocked));

        // Interval 20 is raised to Create's fan check rate (30): game time 40 is off the beat.
        FanAirCurrentTracker.tickPeriodicFallback(level, 40, 20);
        assertFalse(tick(blocked));
        FanAirCurrentTracker.tickPeriodicFallback(level, 60, 20);
        assertTrue(tick(blocked));
        assertFalse(tick(plain));
        // A periodic fan always reports its rebuild as a change, so clients get its data.
        blocked.airCurrent.rebuild();
        assertTrue(FanAirCurrentTracker.afterRebuild(blocked));

        // Interval 0 turns the fallback off.
        FanAirCurrentTracker.tickPeriodicFallback(level, 90, 0);
        assertFalse(tick(blocked));
    }
}
