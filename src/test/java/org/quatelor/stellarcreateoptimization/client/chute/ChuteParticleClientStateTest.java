package org.quatelor.stellarcreateoptimization.client.chute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleOptions;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class ChuteParticleClientStateTest {
    private static final ParticleOptions ITEM = new ParticleOptions() {
    };

    @BeforeEach
    void cameraAtOrigin() {
        Minecraft.getInstance().gameRenderer = new GameRenderer();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().gameRenderer = null;
        ChuteParticleClientState.clear();
        StellarClientConfig.SPEC.resetToDefaults();
        load();
    }

    @Test
    void aTickSpawnsOnlyTheNearestUpToTheCap() {
        RecordingLevel level = new RecordingLevel();
        // Farthest first, so every near request has to displace an earlier far one.
        for (int distance = 20; distance >= 1; distance--) {
            ChuteParticleClientState.queue(level, ITEM, distance, 0, 0, 0, 0, 0);
        }
        ChuteParticleClientState.flush(level);

        List<Double> expected = new ArrayList<>();
        for (int distance = 1; distance <= 16; distance++) {
            expected.add((double) distance);
        }
        level.spawned.sort(null);
        assertEquals(expected, level.spawned);

        // The queue is emptied by the flush.
        ChuteParticleClientState.flush(level);
        assertEquals(16, level.spawned.size());
    }

    @Test
    void theLimitIsReadAgainWhenFlushingAndZeroTurnsParticlesOff() {
        RecordingLevel level = new RecordingLevel();
        ChuteParticleClientState.queue(level, ITEM, 1, 0, 0, 0, 0, 0);
        setMaxPerTick(0);
        ChuteParticleClientState.flush(level);
        ChuteParticleClientState.queue(level, ITEM, 2, 0, 0, 0, 0, 0);
        ChuteParticleClientState.flush(level);
        assertTrue(level.spawned.isEmpty());

        // Requests left from an earlier game tick are dropped by the first request of the next.
        setMaxPerTick(16);
        ChuteParticleClientState.queue(level, ITEM, 3, 0, 0, 0, 0, 0);
        level.gameTime++;
        ChuteParticleClientState.queue(level, ITEM, 4, 0, 0, 0, 0, 0);
        ChuteParticleClientState.flush(level);
        assertEquals(List.of(4.0), level.spawned);
    }

    private static void setMaxPerTick(int max) {
        StellarClientConfig.SPEC.getValues().get("chuteParticles.maxPerTick").set(max);
        load();
    }

    private static void load() {
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization")));
    }

    private static final class RecordingLevel extends ClientLevel {
        private final List<Double> spawned = new ArrayList<>();
        private long gameTime;

        @Override
        public long getGameTime() {
            return gameTime;
        }

        @Override
        public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
            spawned.add(x);
        }
    }
}
