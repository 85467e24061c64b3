/*
 * Checks when the linked-outline batch renderer discards its baked geometry, observed through a
 * generation number that changes on each discard. Each begin and end pair opens and closes a batch
 * for a level, a frequency, the player's block position and a colour.
 */
package org.quatelor.stellarcreateoptimization.client.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LinkedOutlineBatchRendererTest {
    @AfterEach
    void reset() {
        LinkedOutlineBatchRenderer.clear();
    }

    @Test
    void bakedGeometryIsDroppedOnlyWhenTheBatchContextChanges() {
        ClientLevel level = new ClientLevel();
        UUID frequency = UUID.randomUUID();
        BlockPos player = new BlockPos(10, 64, 10);

        LinkedOutlineBatchRenderer.begin(level, frequency, player, 0x708DAD);
        LinkedOutlineBatchRenderer.end();
        long generation = LinkedOutlineBatchRenderer.cacheGeneration();
        // Moving 490 blocks along x and changing the colour leave the generation alone, so neither
        // one forces a rebake.
        LinkedOutlineBatchRenderer.begin(level, frequency, new BlockPos(500, 64, 10), 0x90ADCD);
        LinkedOutlineBatchRenderer.end();
        assertEquals(generation, LinkedOutlineBatchRenderer.cacheGeneration());

        // A new frequency and then a new level each discard the geometry.
        generation = next(level, UUID.randomUUID(), player, generation);
        ClientLevel second = new ClientLevel();
        generation = next(second, frequency, player, generation);
        // The origin is rebased once the player is more than 1024 blocks from it.
        generation = next(second, frequency, new BlockPos(10, 64, 1100), generation);
        LinkedOutlineBatchRenderer.clear();
        // clear also advances the generation.
        assertNotEquals(generation, LinkedOutlineBatchRenderer.cacheGeneration());
    }

    /**
     * Runs one batch, asserts that the generation moved, and returns it so the next step compares
     * against the new value.
     */
    private static long next(ClientLevel level, UUID frequency, BlockPos player, long previous) {
        LinkedOutlineBatchRenderer.begin(level, frequency, player, 0x708DAD);
        LinkedOutlineBatchRenderer.end();
        long generation = LinkedOutlineBatchRenderer.cacheGeneration();
        assertNotEquals(previous, generation);
        return generation;
    }
}
