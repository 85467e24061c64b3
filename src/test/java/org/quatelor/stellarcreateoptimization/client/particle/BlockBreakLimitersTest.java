/*
 * Checks the block-break limiters. The effect limiter caps dust bursts and particles per tick and
 * live particles overall, counting live ones under a generation that clear advances. The sound
 * limiter drops repeats at one position and state and caps sounds per tick. Both keep static state
 * and read config only after a load event, so cleanup restores the defaults, reloads them and
 * clears both limiters.
 */
package org.quatelor.stellarcreateoptimization.client.particle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class BlockBreakLimitersTest {
    /**
     * Its tickTime advances the game time that the per-tick budgets follow.
     */
    private final ClientLevel level = new ClientLevel();

    @AfterEach
    void reset() {
        StellarClientConfig.SPEC.resetToDefaults();
        reload();
        BlockBreakEffectLimiter.clear();
        BlockBreakSoundLimiter.clear();
    }

    @Test
    void dustBurstsAndParticlesStayWithinTheTickBudgets() {
        set("blockBreakEffects.enabled", true);
        set("blockBreakEffects.maxParticlesPerTick", 6);
        reload();
        // Four bursts at distinct positions in one tick are each admitted, and isSpawning holds
        // between beginSpawn and endSpawn.
        for (int burst = 0; burst < 4; burst++) {
            assertTrue(BlockBreakEffectLimiter.beginSpawn(level, new BlockPos(burst, 0, 0)));
            assertTrue(BlockBreakEffectLimiter.isSpawning());
            BlockBreakEffectLimiter.endSpawn();
        }
        // A fifth burst in the same tick is refused, and no spawn is left open.
        assertFalse(BlockBreakEffectLimiter.beginSpawn(level, new BlockPos(5, 0, 0)));
        assertFalse(BlockBreakEffectLimiter.isSpawning());

        // On the next tick the budgets start again.
        level.tickTime();
        assertTrue(BlockBreakEffectLimiter.beginSpawn(level, BlockPos.ZERO));
        for (int i = 0; i < 6; i++) {
            assertTrue(BlockBreakEffectLimiter.allowParticle());
            BlockBreakEffectLimiter.noteAdmitted();
        }
        // After six admitted particles, the per-tick cap of 6 is spent.
        assertFalse(BlockBreakEffectLimiter.allowParticle());
        BlockBreakEffectLimiter.endSpawn();
        // With the particle budget spent, a new burst in that tick is also refused.
        assertFalse(BlockBreakEffectLimiter.beginSpawn(level, BlockPos.ZERO));
    }

    @Test
    void liveDustIsReleasedOnlyByItsOwnGeneration() {
        set("blockBreakEffects.enabled", true);
        set("blockBreakEffects.maxLiveParticles", 2);
        reload();
        // noteAdmitted returns the generation the particle belongs to.
        long generation = BlockBreakEffectLimiter.noteAdmitted();
        BlockBreakEffectLimiter.noteAdmitted();
        level.tickTime();
        // Two live particles fill the cap of 2, which refuses even a burst in a fresh tick.
        assertFalse(BlockBreakEffectLimiter.beginSpawn(level, BlockPos.ZERO));
        BlockBreakEffectLimiter.noteRemoved(generation);
        // Removing one particle under its generation frees room.
        assertTrue(BlockBreakEffectLimiter.allowParticle());

        BlockBreakEffectLimiter.noteAdmitted();
        // clear resets the count and starts a new generation, so the stored generation no longer
        // matches, and -1 does not match either.
        BlockBreakEffectLimiter.clear();
        assertFalse(BlockBreakEffectLimiter.isCurrentGeneration(generation));
        assertFalse(BlockBreakEffectLimiter.isCurrentGeneration(-1L));
        long current = BlockBreakEffectLimiter.noteAdmitted();
        BlockBreakEffectLimiter.noteAdmitted();
        // A particle from before the clear leaves the new count alone.
        BlockBreakEffectLimiter.noteRemoved(generation);
        // The removal under the stale generation was ignored, so two live particles still fill the
        // cap.
        assertFalse(BlockBreakEffectLimiter.allowParticle());
        BlockBreakEffectLimiter.noteRemoved(current);
        assertTrue(BlockBreakEffectLimiter.allowParticle());
    }

    @Test
    void disabledLimitersLetEverythingThrough() {
        for (int i = 0; i < 10; i++) {
            // Both limiters are disabled by default, so every call is admitted, even with a null
            // block state, and no spawn is marked open.
            assertTrue(BlockBreakEffectLimiter.beginSpawn(level, BlockPos.ZERO));
            assertTrue(BlockBreakSoundLimiter.allow(level, BlockPos.ZERO, null));
        }
        assertFalse(BlockBreakEffectLimiter.isSpawning());
    }

    @Test
    void breakSoundsAreDedupedForFourTicksAndCappedPerTick() {
        set("blockBreakSound.enabled", true);
        set("blockBreakSound.maxPerTick", 2);
        reload();
        BlockState stone = new Block().defaultBlockState();
        BlockPos pos = new BlockPos(1, 2, 3);
        assertTrue(BlockBreakSoundLimiter.allow(level, pos, stone));
        // Two sounds at one position with different block states both pass, so the state is part
        // of the repeat key.
        assertTrue(BlockBreakSoundLimiter.allow(level, pos, new Block().defaultBlockState()));
        // A third sound, at a new position, is over the per-tick cap of 2.
        assertFalse(BlockBreakSoundLimiter.allow(level, pos.above(), stone));
        for (int tick = 1; tick < 4; tick++) {
            level.tickTime();
            // On ticks 1 to 3 the repeat at the same position and state is still dropped.
            assertFalse(BlockBreakSoundLimiter.allow(level, pos, stone));
        }
        level.tickTime();
        // Four ticks after the first sound, the repeat passes again.
        assertTrue(BlockBreakSoundLimiter.allow(level, pos, stone));

        set("blockBreakSound.maxPerTick", 0);
        reload();
        // A cap of 0 refuses even a position not heard before.
        assertFalse(BlockBreakSoundLimiter.allow(level, pos.below(), stone));
    }

    private static void set(String path, Object value) {
        StellarClientConfig.SPEC.getValues().get(path).set(value);
    }

    private static void reload() {
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization")));
    }
}
