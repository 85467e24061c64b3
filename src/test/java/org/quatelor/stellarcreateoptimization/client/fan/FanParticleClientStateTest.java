/*
 * Checks the per-tick fan particle queue. Requests gathered after beginClientTick are spawned by
 * flush up to a cap, and the chosen set and its order do not depend on the order of queueing.
 * Requests from an earlier tick are dropped, and a light cache keyed by two longs keeps colours.
 * The state is static, so clear runs after each test.
 */
package org.quatelor.stellarcreateoptimization.client.fan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FanParticleClientStateTest {
    /**
     * Any particle type works here, because only the spawn positions are recorded.
     */
    private static final ParticleOptions AIR = new ParticleOptions() {
    };

    @AfterEach
    void reset() {
        FanParticleClientState.clear();
    }

    @Test
    void aTickEmitsAtMostTheCapAndTheSameWinnersInAnyOrder() {
        // The same 200 requests are queued in opposite orders.
        List<Spawn> forward = emit(false);
        List<Spawn> backward = emit(true);
        // 200 requests, about 80 percent sampled in, and the default cap of 96.
        assertEquals(96, forward.size());
        // Lists compare element by element, so the spawn order must match as well as the set of
        // winners.
        assertEquals(forward, backward);
    }

    @Test
    void requestsFromAnEarlierClientTickAreDiscarded() {
        RecordingLevel level = new RecordingLevel();
        FanParticleClientState.beginClientTick();
        for (int i = 0; i < 20; i++) {
            FanParticleClientState.queue(level, AIR, i, 0, 0, 0, 0, 0);
        }
        // Starting a new tick before flushing throws away the twenty queued requests.
        FanParticleClientState.beginClientTick();
        FanParticleClientState.flush(level);
        assertTrue(level.spawned.isEmpty());
    }

    @Test
    void lightColoursLiveForOneGameTime() {
        ClientLevel level = new ClientLevel();
        // Nothing is stored yet, so the lookup returns the miss marker.
        assertEquals(FanParticleClientState.LIGHT_CACHE_MISS, FanParticleClientState.getCachedLightColor(level, 5L, 42L));
        FanParticleClientState.cacheLightColor(level, 5L, 42L, 0xF000F0);
        assertEquals(0xF000F0, FanParticleClientState.getCachedLightColor(level, 5L, 42L));
        // Changing either long misses, so an entry serves only that exact pair.
        assertEquals(FanParticleClientState.LIGHT_CACHE_MISS, FanParticleClientState.getCachedLightColor(level, 5L, 43L));
        assertEquals(FanParticleClientState.LIGHT_CACHE_MISS, FanParticleClientState.getCachedLightColor(level, 6L, 42L));
    }

    private static List<Spawn> emit(boolean reversed) {
        RecordingLevel level = new RecordingLevel();
        FanParticleClientState.beginClientTick();
        for (int i = 0; i < 200; i++) {
            int index = reversed ? 199 - i : i;
            // Each request gets a distinct position (x = index times 0.25, y = 64, z = minus
            // index) and an upward speed of 0.1, so the winners can be told apart by position.
            FanParticleClientState.queue(level, AIR, index * 0.25, 64, -index, 0, 0.1, 0);
        }
        FanParticleClientState.flush(level);
        return level.spawned;
    }

    private record Spawn(double x, double y, double z) {
    }

    /**
     * A level whose addParticle only records the spawn position, which lets the test see what
     * flush emitted.
     */
    private static final class RecordingLevel extends ClientLevel {
        private final List<Spawn> spawned = new ArrayList<>();

        @Override
        public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
            spawned.add(new Spawn(x, y, z));
        }
    }
}
