/*
 * Tests the client tracker that links each blaze burner to the block above it, along with the
 * distance rules for its periodic particles and its level-of-detail bands. A change one block
 * above a tracked burner, in that burner's own level, makes the tracker call
 * stellar$invalidateBlockAbove once. Other positions, other levels and removed burners lead to no
 * call. The tracker is static, so each test clears it and gives the burner a fresh client level
 * first.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlazeBurnerClientStateTest {
    /** A burner carrying the cache interface the blaze mixin adds in game. */
    static final class CachingBurner extends BlazeBurnerBlockEntity implements BlazeBurnerBlockAboveCacheAccess {
        /**
         * Counts calls, so tests can see whether and how often the tracker invalidated this
         * burner.
         */
        int invalidations;

        CachingBurner(BlockPos pos) {
            super(null, pos, null);
        }

        @Override
        public void stellar$invalidateBlockAbove() {
            invalidations++;
        }
    }

    private final ClientLevel level = new ClientLevel();
    private final CachingBurner burner = new CachingBurner(new BlockPos(3, 64, -7));

    @BeforeEach
    void reset() {
        // Clearing first stops a burner tracked by an earlier test from reacting to this test's
        // changes.
        BlazeBurnerClientState.clear();
        burner.setLevel(level);
    }

    @Test
    void changeAboveTrackedBurnerInvalidatesItsCacheOnce() {
        assertTrue(BlazeBurnerClientState.trackBlockAbove(burner));
        // The watched position is the burner's own plus one in y: (3, 64, -7) watches (3, 65, -7).
        BlazeBurnerClientState.blockAboveChanged(level, new BlockPos(3, 65, -7));
        assertEquals(1, burner.invalidations);
    }

    @Test
    void onlyTheWatchedPositionInTheTrackedLevelInvalidates() {
        BlazeBurnerClientState.trackBlockAbove(burner);
        // The burner's own position, the position two above it, and the right position in another
        // level all leave the count at 0.
        BlazeBurnerClientState.blockAboveChanged(level, new BlockPos(3, 64, -7));
        BlazeBurnerClientState.blockAboveChanged(level, new BlockPos(3, 66, -7));
        BlazeBurnerClientState.blockAboveChanged(new ClientLevel(), new BlockPos(3, 65, -7));
        assertEquals(0, burner.invalidations);
    }

    @Test
    void burnerOutsideAClientLevelIsNotTracked() {
        burner.setLevel(null);
        assertFalse(BlazeBurnerClientState.trackBlockAbove(burner));
    }

    @Test
    void removedBurnerIsPrunedInsteadOfInvalidated() {
        BlazeBurnerClientState.trackBlockAbove(burner);
        // After setRemoved the tracker drops the entry on the next change instead of invalidating
        // it.
        burner.setRemoved();
        BlazeBurnerClientState.blockAboveChanged(level, new BlockPos(3, 65, -7));
        assertEquals(0, burner.invalidations);
    }

    @Test
    void particleBandsSpawnAllNearQuarterMidNoneFar() {
        // The first argument is a squared distance: 256 (16²) spawns whatever the tick and phase,
        // and 1025, just past 32², does not spawn.
        assertTrue(BlazeBurnerClientState.shouldSpawnPeriodicParticles(256.0D, 7L, 5));
        assertFalse(BlazeBurnerClientState.shouldSpawnPeriodicParticles(1025.0D, 0L, 0));
        // In the middle band only one tick in four spawns, picked by tick and phase: tick 3 spawns
        // with phase 1 but not with phase 2.
        assertTrue(BlazeBurnerClientState.shouldSpawnPeriodicParticles(500.0D, 3L, 1));
        assertFalse(BlazeBurnerClientState.shouldSpawnPeriodicParticles(500.0D, 3L, 2));
        // A negative phase still lands on one tick in four.
        assertTrue(BlazeBurnerClientState.shouldSpawnPeriodicParticles(500.0D, 1L, -5));
    }

    @Test
    void lodBandsChangeOnlyPastTheHysteresis() {
        // Leaving NEAR takes more than 320 (330 moves to MID, 320 stays), while returning from MID
        // takes less than 200 (190 returns, 200 stays). The gap between these limits keeps a
        // burner near one edge from switching bands back and forth.
        assertEquals(BlazeBurnerClientState.LOD_MID, BlazeBurnerClientState.updateLod(330.0D, BlazeBurnerClientState.LOD_NEAR));
        assertEquals(BlazeBurnerClientState.LOD_NEAR, BlazeBurnerClientState.updateLod(320.0D, BlazeBurnerClientState.LOD_NEAR));
        assertEquals(BlazeBurnerClientState.LOD_MID, BlazeBurnerClientState.updateLod(200.0D, BlazeBurnerClientState.LOD_MID));
        assertEquals(BlazeBurnerClientState.LOD_NEAR, BlazeBurnerClientState.updateLod(190.0D, BlazeBurnerClientState.LOD_MID));
        // A large enough distance jumps straight from NEAR to FAR, and FAR still holds at 950.
        assertEquals(BlazeBurnerClientState.LOD_FAR, BlazeBurnerClientState.updateLod(1200.0D, BlazeBurnerClientState.LOD_NEAR));
        assertEquals(BlazeBurnerClientState.LOD_FAR, BlazeBurnerClientState.updateLod(950.0D, BlazeBurnerClientState.LOD_FAR));
        // With no previous band (-1), 300 is placed in MID, although a burner already NEAR stays
        // NEAR up to 320.
        assertEquals(BlazeBurnerClientState.LOD_MID, BlazeBurnerClientState.updateLod(300.0D, -1));
    }
}
