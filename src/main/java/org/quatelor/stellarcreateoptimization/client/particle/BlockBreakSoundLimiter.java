package org.quatelor.stellarcreateoptimization.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class BlockBreakSoundLimiter {
    private static final int RING_SIZE = 128;
    private static final int DEDUPE_TICKS = 4;

    private static final long[] positions = new long[RING_SIZE];
    private static final long[] ticks = new long[RING_SIZE];
    private static final BlockState[] states = new BlockState[RING_SIZE];

    private static long gameTime = Long.MIN_VALUE;
    private static int countThisTick;
    private static int ringCount;
    private static int cursor;

    private BlockBreakSoundLimiter() {
    }

    public static boolean allow(ClientLevel level, BlockPos pos, BlockState state) {
        StellarClientConfig.BlockBreakSoundSettings settings =
                StellarClientConfig.blockBreakSound();
        if (!settings.enabled()) {
            return true;
        }
        if (settings.maxPerTick() <= 0) {
            return false;
        }

        long now = level.getGameTime();
        if (now < gameTime) {
            // Game time went backwards: drop the remembered sounds.
            clear();
        }
        if (now != gameTime) {
            gameTime = now;
            countThisTick = 0;
        }

        long packed = pos.asLong();
        for (int i = 0; i < ringCount; i++) {
            if (positions[i] == packed && states[i] == state
                    && now - ticks[i] < DEDUPE_TICKS) {
                return false;
            }
        }

        if (countThisTick >= settings.maxPerTick()) {
            return false;
        }

        positions[cursor] = packed;
        ticks[cursor] = now;
        states[cursor] = state;
        cursor = (cursor + 1) % RING_SIZE;
        if (ringCount < RING_SIZE) {
            ringCount++;
        }
        countThisTick++;
        return true;
    }

    public static void clear() {
        gameTime = Long.MIN_VALUE;
        countThisTick = 0;
        cursor = 0;
        for (int i = 0; i < ringCount; i++) {
            states[i] = null;
        }
        ringCount = 0;
    }
}
