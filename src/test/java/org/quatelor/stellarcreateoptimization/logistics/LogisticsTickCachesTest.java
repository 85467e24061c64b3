/*
 * Tests two logistics caches. UnloadedLinkTickCache calls its counter once per network and tick
 * and reuses the result. CachedPromisedTotal is valid only for the epoch passed to its last
 * update.
 */
package org.quatelor.stellarcreateoptimization.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

import org.junit.jupiter.api.Test;

class LogisticsTickCachesTest {
    @Test
    void unloadedLinkCountIsComputedOncePerNetworkAndTick() {
        UnloadedLinkTickCache cache = new UnloadedLinkTickCache();
        UUID first = new UUID(0, 1);
        UUID second = new UUID(0, 2);
        List<UUID> asked = new ArrayList<>();
        // The counter returns how many times it has been asked so far, so each returned value
        // shows which call produced it.
        ToIntFunction<UUID> counter = network -> {
            asked.add(network);
            return asked.size();
        };

        assertEquals(1, cache.get(100, first, counter));
        assertEquals(1, cache.get(100, first, counter));
        assertEquals(2, cache.get(100, second, counter));
        assertEquals(List.of(first, second), asked);

        // The next tick counts again.
        assertEquals(3, cache.get(101, first, counter));
        assertEquals(3, cache.get(101, first, counter));
        // A panel without a network shares one count too.
        assertEquals(4, cache.get(101, null, counter));
        assertEquals(4, cache.get(101, null, counter));
    }

    @Test
    void promisedTotalIsValidOnlyInTheEpochItWasStoredIn() {
        CachedPromisedTotal cached = new CachedPromisedTotal();
        // A fresh cache is invalid before any update.
        assertFalse(cached.isValid(600, 0));

        cached.update(48, 7);
        assertTrue(cached.isValid(600, 7));
        assertEquals(48, cached.getTotal());
        // The first argument stays 600 throughout, so only the epoch decides validity here.
        assertFalse(cached.isValid(600, 8));

        cached.update(12, 8);
        assertTrue(cached.isValid(600, 8));
        assertEquals(12, cached.getTotal());
    }
}
