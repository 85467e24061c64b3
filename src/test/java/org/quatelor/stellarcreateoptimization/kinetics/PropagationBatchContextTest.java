/*
 * Tests PropagationBatchContext, whose scopes nest. While any scope is open, deferSendData queues
 * a block entity's data send and returns true. Duplicates are ignored, and the queue is flushed in
 * first-deferral order only when the outermost scope closes. Outside a scope it returns false. The
 * second test covers the neighbour cache. It drops neighbours that were replaced or removed,
 * forgets a centre whose block state changed, and is empty once the scope ends.
 */
package org.quatelor.stellarcreateoptimization.kinetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.SimpleKineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedCogwheelBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class PropagationBatchContextTest {
    /** Records every block update that sendData asks for. */
    private final List<BlockPos> sent = new ArrayList<>();
    private final ServerLevel level = new ServerLevel(null) {
        @Override
        public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
            sent.add(pos);
        }
    };

    /**
     * The block entity is registered with the level by position, so a second call with the same x
     * replaces the earlier entity. The cache test relies on this.
     */
    private KineticBlockEntity kinetic(int x, BlockState state) {
        KineticBlockEntity blockEntity = new SimpleKineticBlockEntity(null, new BlockPos(x, 0, 0), state);
        level.setBlockEntity(blockEntity);
        return blockEntity;
    }

    @Test
    void deferredDataIsSentOnceAtOuterCloseInFirstDeferralOrder() {
        BlockState state = new Block().defaultBlockState();
        KineticBlockEntity a = kinetic(1, state);
        KineticBlockEntity b = kinetic(2, state);
        KineticBlockEntity c = kinetic(3, state);

        assertFalse(PropagationBatchContext.deferSendData(a));
        // The list is emptied here so that only sends caused by the batch are counted below.
        sent.clear();
        try (PropagationBatchContext.Scope outer = PropagationBatchContext.enter()) {
            try (PropagationBatchContext.Scope inner = PropagationBatchContext.enter()) {
                assertTrue(PropagationBatchContext.deferSendData(b));
                // b was already deferred, so its second deferral is ignored and the order stays b,
                // a.
                PropagationBatchContext.deferSendData(a);
                PropagationBatchContext.deferSendData(b);
            }
            // Closing the inner scope sends nothing while the outer one is still open.
            assertTrue(sent.isEmpty());
            PropagationBatchContext.deferSendData(c);
            outer.close();
            // With the automatic close at the end of the try, the outer scope is closed three
            // times. The assertion below still finds each position once, so extra closes do not
            // send again.
            outer.close();
        }
        assertEquals(List.of(b.getBlockPos(), a.getBlockPos(), c.getBlockPos()), sent);
        // The batch is gone: sends go out at once again.
        assertFalse(PropagationBatchContext.deferSendData(a));
    }

    @Test
    void cachedNeighboursDropReplacedEntitiesAndStateChanges() {
        BlockState cog = new EncasedCogwheelBlock().defaultBlockState();
        KineticBlockEntity centre = kinetic(0, cog);
        KineticBlockEntity east = kinetic(1, cog);
        KineticBlockEntity west = kinetic(-1, cog);

        try (PropagationBatchContext.Scope scope = PropagationBatchContext.enter()) {
            // Nothing is cached yet, which gives null rather than an empty list.
            assertNull(PropagationBatchContext.getCachedNeighbours(centre));
            PropagationBatchContext.cacheNeighbours(centre, List.of(east, west));
            assertEquals(List.of(east, west), PropagationBatchContext.getCachedNeighbours(centre));

            // The new entity at x=1 takes east's place in the level, so east is dropped from the
            // cached list while west stays.
            KineticBlockEntity replacement = kinetic(1, cog);
            assertEquals(List.of(west), PropagationBatchContext.getCachedNeighbours(centre));
            west.setRemoved();
            // Once every neighbour has gone, the answer is an empty list, not null: the entry for
            // centre is still held.
            assertEquals(List.of(), PropagationBatchContext.getCachedNeighbours(centre));

            PropagationBatchContext.cacheNeighbours(centre, List.of(replacement));
            // A state from a fresh block instance counts as a changed state, so the whole entry
            // for centre is discarded.
            centre.setBlockState(new EncasedCogwheelBlock().defaultBlockState());
            assertNull(PropagationBatchContext.getCachedNeighbours(centre));
        }
        assertNull(PropagationBatchContext.getCachedNeighbours(centre));
    }
}
