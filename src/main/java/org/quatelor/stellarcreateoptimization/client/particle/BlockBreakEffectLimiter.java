package org.quatelor.stellarcreateoptimization.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class BlockBreakEffectLimiter {
    private static final long SAMPLE_SALT = -6752110988234923001L;

    private static long gameTime = Long.MIN_VALUE;
    private static int burstsThisTick;
    private static int particlesThisTick;
    private static int liveParticles;
    private static int spawnDepth;
    private static long generation;

    private BlockBreakEffectLimiter() {
    }

    public static boolean beginSpawn(ClientLevel level, BlockPos pos) {
        StellarClientConfig.BlockBreakEffectSettings settings =
                StellarClientConfig.blockBreakEffects();
        if (!settings.enabled()) {
            return true;
        }

        long currentTime = level.getGameTime();
        if (gameTime != currentTime) {
            gameTime = currentTime;
            burstsThisTick = 0;
            particlesThisTick = 0;
        }

        if (burstsThisTick >= settings.maxBurstsPerTick()
                || particlesThisTick >= settings.maxParticlesPerTick()
                || liveParticles >= settings.maxLiveParticles()) {
            return false;
        }

        if (!ParticleThrottle.passesDeterministicSample(
                pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
                currentTime / 20L, settings.retainPercent(), SAMPLE_SALT)) {
            return false;
        }

        burstsThisTick++;
        spawnDepth++;
        return true;
    }

    public static void endSpawn() {
        if (spawnDepth > 0) {
            spawnDepth--;
        }
    }

    public static boolean isSpawning() {
        return spawnDepth > 0;
    }

    public static boolean allowParticle() {
        StellarClientConfig.BlockBreakEffectSettings settings =
                StellarClientConfig.blockBreakEffects();
        return particlesThisTick < settings.maxParticlesPerTick()
                && liveParticles < settings.maxLiveParticles();
    }

    public static long noteAdmitted() {
        particlesThisTick++;
        liveParticles++;
        return generation;
    }

    public static boolean isCurrentGeneration(long particleGeneration) {
        return particleGeneration >= 0L && particleGeneration == generation;
    }

    public static void noteRemoved(long particleGeneration) {
        if (!isCurrentGeneration(particleGeneration)) {
            return;
        }
        if (liveParticles > 0) {
            liveParticles--;
        }
    }

    public static void clear() {
        gameTime = Long.MIN_VALUE;
        burstsThisTick = 0;
        particlesThisTick = 0;
        liveParticles = 0;
        spawnDepth = 0;
        generation++;
    }
}
