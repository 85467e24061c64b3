package org.quatelor.stellarcreateoptimization.logistics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * Unloaded-link counts of one level, kept per logistics network for a single game tick. Every
 * factory panel of a network asks in the same tick, so the count is computed once.
 */
public final class UnloadedLinkTickCache {
    private final Map<UUID, Integer> counts = new HashMap<>();
    private long gameTime = Long.MIN_VALUE;

    public int get(long gameTime, UUID network, ToIntFunction<UUID> counter) {
        // A new tick drops every count from the previous one.
        if (gameTime != this.gameTime) {
            this.gameTime = gameTime;
            counts.clear();
        }
        return counts.computeIfAbsent(network, counter::applyAsInt);
    }
}
